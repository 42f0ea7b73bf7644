package com.brisalio.guggenheim;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

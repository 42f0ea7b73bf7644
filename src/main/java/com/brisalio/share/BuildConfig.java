package com.brisalio.share;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

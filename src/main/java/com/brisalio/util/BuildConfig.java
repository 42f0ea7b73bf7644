package com.brisalio.util;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

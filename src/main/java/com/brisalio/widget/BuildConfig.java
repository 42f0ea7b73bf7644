package com.brisalio.widget;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

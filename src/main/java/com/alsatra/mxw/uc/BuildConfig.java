package com.alsatra.mxw.uc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

package com.welsatix.analytics.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

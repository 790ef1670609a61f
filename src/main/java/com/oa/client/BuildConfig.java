package com.oa.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.oa.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "binary";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}

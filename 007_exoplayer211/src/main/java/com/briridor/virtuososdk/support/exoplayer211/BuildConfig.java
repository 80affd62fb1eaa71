package com.briridor.virtuososdk.support.exoplayer211;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuososdk.support.exoplayer211";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 40002;
    public static final String VERSION_NAME = "4.0.2";
}

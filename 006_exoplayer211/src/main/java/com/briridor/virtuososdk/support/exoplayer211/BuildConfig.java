package com.briridor.virtuososdk.support.exoplayer211;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuososdk.support.exoplayer211";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 40000;
  public static final String VERSION_NAME = "4.0.0-ressupport2";
}

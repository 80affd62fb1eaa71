package com.briridor.virtuososdk.client.bitmovin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuososdk.client.bitmovin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40000;
  public static final String VERSION_NAME = "4.0.0-ressupport";
}

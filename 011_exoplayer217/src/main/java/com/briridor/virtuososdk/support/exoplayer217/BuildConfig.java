package com.briridor.virtuososdk.support.exoplayer217;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuososdk.support.exoplayer217";
  public static final String BUILD_TYPE = "release";
}

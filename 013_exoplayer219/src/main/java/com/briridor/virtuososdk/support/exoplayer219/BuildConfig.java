package com.briridor.virtuososdk.support.exoplayer219;

public final class BuildConfig {

	public static final String LIBRARY_PACKAGE_NAME = "com.briridor.virtuososdk.support.exoplayer219";
	public static final String BUILD_TYPE = "release";

	public static final boolean DEBUG = false;

}

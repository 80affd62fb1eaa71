package com.briridor;

import android.content.Context;
import android.content.res.Resources;

import com.briridor.virtuososdk.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Class used to access the Virtuoso SDK library version information.
 */
final public class VirtuosoSDK {
	/**
	 * SDK version text name
	 */
	static public String VERSION;
	/**
	 * SDK version number
	 */
	static public int CODE;
	/**
	 * SDK full version string
	 */
	static public String FULL_VERSION;
	/**
	 * SDK build version string
	 */
	static public String BUILD_VERSION;
	/**
	 * SDK build date string
	 */
	static public String BUILD_DATE;
	/**
	 * SDK comments
	 */
	static public String COMMENT;

	/**
	 * Not to be instantiated
	 */
	private VirtuosoSDK() {
	}
	
	/**
	 * Guards initVersionInfo so the resources are read only once; later calls keep the values read
	 * through the first context.
	 */
	private static boolean initialized = false;
	
	/**
	 * @hide
	 * Reads the version information from the resources, falling back to the SDK defaults.
	 * @param context context used to access the resources
	 */
	public static void initVersionInfo(Context context) {
		if (initialized)
			return;
			
		int id = 0;
		Resources res = context.getResources();
		// getIdentifier returns 0 when the hosting package has no such resource, so each value
		// then falls back to the SDK's own default resource.
		id = res.getIdentifier("release_version", "string", context.getPackageName());
		if (id <= 0)
			id = R.string.default_version;
		VERSION = res.getString(id);
		
		id = res.getIdentifier("release_version_code", "integer", context.getPackageName());
		if (id <= 0)
			id = R.integer.default_version_code;
		CODE = res.getInteger(id);
		
		id = res.getIdentifier("release_full_version", "string", context.getPackageName());
		if (id <= 0)
			id = R.string.default_full_version;
		FULL_VERSION = res.getString(id);
		
		id = res.getIdentifier("release_build_version", "string", context.getPackageName());
		if (id <= 0)
			id = R.string.default_build_version;
		BUILD_VERSION = res.getString(id);
			
		id = res.getIdentifier("release_build_date", "string", context.getPackageName());
		// With no release_build_date resource, the date is the current day in the default locale's
		// medium format, not a fixed build time.
		if (id <= 0)
			BUILD_DATE = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
		else
			BUILD_DATE = res.getString(id);
			
		id = res.getIdentifier("release_comment", "string", context.getPackageName());
		if (id <= 0)
			id = R.string.default_comment;
		COMMENT = res.getString(id);
		
		// Set only after every field is filled, so an exception midway makes the next call start
		// over.
		initialized = true;
	}
}

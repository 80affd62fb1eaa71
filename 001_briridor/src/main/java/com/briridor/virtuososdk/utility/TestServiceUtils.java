package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class provides configuration options that may be useful for facilitating testing of the SDKs behaviour
 */
public final class TestServiceUtils {
    /**
     * Name of shared preferences to access
     */
    public static final String TEST_PREFS = "test_preferences";
    /**
     * Identifier of shared preference to communicate startup behaviour of service
     */
    public static final String DISABLE_SERVICE_STARTUP = "disable_startup";
    /**
     * Only static members; no instances.
     */
    private TestServiceUtils() {}
    /**
     * Reads the test flag that disables service startup
     * @return the value of the flag, false if it is not set
     */
    public static boolean testWorkmanagerMode() {
        // The flag is read from the application's private "test_preferences" file, and a missing
        // key reads as false.
        Context c = CommonUtil.getApplicationContext();
        SharedPreferences testPrefs = c.getSharedPreferences(TEST_PREFS, Context.MODE_PRIVATE);
        return testPrefs.getBoolean(DISABLE_SERVICE_STARTUP, false);
    }
}

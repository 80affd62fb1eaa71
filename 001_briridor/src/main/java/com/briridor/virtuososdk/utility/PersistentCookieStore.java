package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simple class to persist cookies to {@link SharedPreferences}
 *
 */

public class PersistentCookieStore {

    /**
     * Only the context is kept here; the preferences file is opened lazily by getPreferences on
     * first use.
     */
    private Context context;
    private SharedPreferences preferences;

    public PersistentCookieStore(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Opens the private "virtuosoCookieStore" file once and caches it, so every load, save and
     * remove works on the same instance.
     */
    @NonNull private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("virtuosoCookieStore",  Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Load all cookies from {@link SharedPreferences}
     * @return the stored cookies that could be recovered and have not expired, keyed by their unique name
     */
    @NonNull public Map<String, HttpCookie> loadAllFromPersistence() {
        Map<String, HttpCookie> allCookies = new ArrayMap<>();
        List<String> expiredCookies = new ArrayList<>();
        // Every entry in the file is treated as one encoded cookie, keyed by the cookie's unique
        // name.
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            try {
                // A value that is not a String makes this cast throw, so the catch below deletes
                // that key like any cookie that cannot be decoded.
                String decoded = (String) entry.getValue();
                HttpCookie cookie = new SerializableHttpCookie().decode(decoded);
                if (cookie == null) {
                    // cookie could not be recovered -> delete preference
                    expiredCookies.add(entry.getKey());
                } else if (cookie.hasExpired()) {
                    // cookie has expired -> delete preference
                    expiredCookies.add(entry.getKey());
                } else {
                    // add cookie to memory cache
                    allCookies.put(entry.getKey(), cookie);
                }
            }
            catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Could not recover cookie for key: " + entry.getKey());
                }
                // Undecodable entries are deleted so they are not retried and logged on every
                // load.
                expiredCookies.add(entry.getKey());
            }
        }
        // clean up any expired keys from preferences
        if (expiredCookies.size() > 0) {
            // Deletion is done after the loop ends, in one batch through a single editor.
            removeFromPersistence(expiredCookies);
        }
        return allCookies;
    }

    /**
     * Save the supplied cookie to {@link SharedPreferences}
     * @param uriLookup unique name associated with the cookie
     * @param encodedCookie The cookie, serialized and encoded as a string
     */
    public void saveToPersistence(@NonNull String uriLookup, @NonNull String encodedCookie) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(uriLookup, encodedCookie);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a failed disk write is not reported here.
        editor.apply();
    }

    /**
     * Remove any supplied cookies from store
     * @param cookiesUniqueNamesToRemove List of unique names of cookies to remove
     */
    public void removeFromPersistence(@NonNull List<String> cookiesUniqueNamesToRemove) {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String cookieName : cookiesUniqueNamesToRemove) {
            // All removals are queued on one editor and applied together, not one write per key.
            editor.remove(cookieName);
        }
        editor.apply();
    }
}

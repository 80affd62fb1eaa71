/*
 * Holds DRM properties as a string-to-string map and converts it to and from a flat JSON object.
 * Parsing and serialization failures are logged as warnings instead of being thrown.
 */
package com.briridor.virtuososdk.database.impl.provider;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRM property settings, encoded as a string-string map and stored as JSON.
 */
public class DrmPropertySettings {
    private Map<String, String> properties;

    DrmPropertySettings(Map<String, String> properties) {
        // Keeps the given map itself, so later changes to it show up in getProperties and toJson.
        this.properties = properties;
    }

    /**
     * Malformed JSON logs a warning and leaves an empty map; non-string values are turned into
     * text by optString, so a value of 5 becomes "5".
     */
    DrmPropertySettings(String json) {
        properties = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                String key = iter.next();
                String value = obj.optString(key);
                if (value != null) {
                    properties.put(key, value);
                }
            }
        } catch (JSONException jse) {
            CnCLogger.Log.w("Issue loading json for drm properties: " + jse.getMessage());
        }
    }

    Map<String, String> getProperties() {
        return properties;
    }

    String toJson() {
        try {
            JSONObject obj = new JSONObject();
            for (String key : properties.keySet()) {
                obj.put(key, properties.get(key));
            }
            return obj.toString();
        } catch (JSONException jse) {
            CnCLogger.Log.w("Issue serializing drm properties: " + jse.getMessage());
            // Returns an empty string on failure; passing that back to the JSON constructor yields
            // an empty map.
            return "";
        }
    }
}

/*
 * Keeps cookies as encoded strings in a private SharedPreferences file, each stored under the
 * string key given to saveToPersistence. Both loaders decode every stored value and return only
 * the entries that decode to an unexpired cookie. Entries that fail are gathered during the scan
 * and then deleted in one batched edit, so preferences are never changed while being iterated. The
 * preferences object is opened lazily on first use and cached in a field.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.ArrayMap;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.SerializableHttpCookie;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages the persistence from the CookieStore to Shared Preferences
 * @suppress
 */
public class PersistentCookieStore {
    
    private Context context;
    private SharedPreferences prefs;
    
    public PersistentCookieStore(Context context) {
        this.context = context;
    }
    
    /**
     * Needs a non-null context on first call; later calls reuse the cached instance.
     */
    private SharedPreferences getPreferences() {
        if (prefs == null) {
            this.prefs = context.getSharedPreferences("virtuosoCookieStore", Context.MODE_PRIVATE);
        }
        return prefs;
    }
    
    public Map<String, String> loadAllFromPersistence() {
    	Map<String,String> map = new ArrayMap<>();
    	List<String> deletables = new ArrayList<>();
    	for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
    		try {
    			// A value stored as a non-String type throws ClassCastException here, which the
    			// catch below turns into a deletion.
    			String value = (String) entry.getValue();
    			HttpCookie cookie = new SerializableHttpCookie().decode(value);
    			if (cookie == null) {
    				deletables.add(entry.getKey());
    				continue;
    			}
    			if (cookie.hasExpired()) {
    				deletables.add(entry.getKey());
    				continue;
    			}
    			map.put(entry.getKey(), value);
    		}
    		catch (Exception e) {
    			// remove then
    			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	    			CnCLogger.Log.d("Could not recover cookie for key: "+entry.getKey());
    			deletables.add(entry.getKey());
    		}
    	}
    	// Deletion is deferred until after the loop so getAll's snapshot is not mutated
    	// mid-iteration.
    	if (deletables.size()>0)
    		removeFromPersistence(deletables);
    	
    	return map;
    }
    
    public Map<String, String> loadFromPersistenceWithUri(String uri) {
    	Map<String,String> map = new ArrayMap<String,String>();
    	List<String> deletables = new ArrayList<String>();
    	
    	// find all cookies associated with this uri
    	for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
    		String key = entry.getKey();
    		String[] parts = key.split(PersistentCookies.SP_KEY_DELIMITER_REGEX, 2);
    		if (parts.length>0) {
    			// Exact string match on the uri part; no prefix or host matching is done.
    			if (parts[0].contentEquals(uri)) {
    				String value = (String) entry.getValue();
    				HttpCookie cookie = new SerializableHttpCookie().decode(value);
        			if (cookie == null) {
        				deletables.add(key);
        				continue;
        			}
        			if (cookie.hasExpired()) {
        				deletables.add(key);
        				continue;
        			}
        			map.put(key, value);
    			}
    		}
    	}
    
    	if (deletables.size()>0)
    		removeFromPersistence(deletables);
    	
    	return map;
    }
    
    /**
     * apply() writes asynchronously and replaces any value already under the same key.
     */
    public void saveToPersistence(String key, String value) {
       	SharedPreferences.Editor ed = getPreferences().edit();
    	ed.putString(key, value);
    	ed.apply();
    }
    
    public void removeFromPersistence(List<String> keys) {
       	SharedPreferences.Editor ed = getPreferences().edit();
    	for (String key: keys) {
    		ed.remove(key);
    	}
    	ed.apply();
    }
}

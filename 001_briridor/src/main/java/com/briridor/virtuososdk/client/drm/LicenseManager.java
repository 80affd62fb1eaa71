/*
 * Resolves which asset a set of DRM keys belongs to, sends key and provisioning requests to a
 * license server by HTTP POST, and stores, fetches and deletes Base64-encoded keys through the
 * license content provider. getInstance picks the client's manager or a new default one, and
 * withAsset or withAssetId then sets the asset state that resolveAssetUuid reads. saveKey, getKeys
 * and removeKeys need that state: without it they log and return false, return an empty list, or
 * delete nothing. getKey and removeKey work by cache id alone, across every asset. Each storage
 * method first needs a non-empty provider authority from CommonUtil and gives up early without
 * one.
 */
package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.database.impl.provider.License;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default LicenseManager implementation class.
 * Provides default implementation of ILicenseManager that can manage multiple keys per asset UUID.
 * <p>
 * Keys are stored in the client database through the license content provider.
 * The license acquisition URL must be provided by overriding {@link #getLicenseAcquistionUrl()}
 * when the key request does not carry a default URL.
 * </p>
 * @see ILicenseManager
 */
public class  LicenseManager implements ILicenseManager {

    /**
     * Returns the license manager provided by the client, if any, otherwise
     * builds an instance of the default license manager.
     *
     * @param context current context
     * @return implementation of a license manager
     */
    @SuppressWarnings("all")
	static public ILicenseManager getInstance(Context context) {
    	// The client's manager is used when CommonUtil has one; otherwise each call builds a new
    	// default manager with no asset set.
    	ILicenseManager instance = CommonUtil.getLicenseManager(context);
    	if(instance == null)
    		instance = new LicenseManager();
    	return instance;
    }

    /**
     * The asset is set on whichever instance getInstance returns, so the chained result is ready
     * for the asset-scoped methods.
     */
    static public ILicenseManager buildWithAsset(Context context, IAsset asset) {
    	return getInstance(context).withAsset(asset);
    }
    
    static public ILicenseManager buildWithAssetId(Context context, String asset) {
    	return getInstance(context).withAssetId(asset);
    }
    
    /**
     * Asset state set by withAsset or withAssetId; resolveAssetUuid prefers mAsset, so once
     * withAsset has run, a later withAssetId call does not change the UUID used.
     */
    protected IAsset mAsset = null;
    protected String mAssetId = null;

    /**
     * Gets the Unique identifier of the {@link IAsset} being played. 
     * Uses the asset provided by {@link #withAsset(IAsset)} if available, otherwise uses the {@link #withAssetId(String)}, or null.
     * @return unique asset identifier
     */
    private String resolveAssetUuid() {
    	// withAsset gives the asset's UUID, while withAssetId alone makes the raw asset id string
    	// serve as the UUID.
    	String uuid = null;
    	if (mAsset != null)
    		uuid = mAsset.getUuid();
    	else if (mAssetId != null)
    		uuid = mAssetId;
    	return uuid;
    }

    /**
     * Helper to convert binary key data to a string of printable hex digits
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops a negative byte from sign-extending; byte -1 becomes 255,
            // giving 'F' then 'F', so {0x0A, 0xFF} yields "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

	/**
	 * Posts the data to the given url
	 * @param url
	 * @param data
	 * @param requestProperties
	 * @return byte array of the result
	 * @throws IOException
	 */
	private byte[] postRequest(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        return Util.executePost(url, data, requestProperties);
    }
	 
   /**
    * Returns true only after a row carrying uuid, Base64 key and cache_id is inserted; a missing
    * authority, cache id or asset, or a null insert URI, returns false.
    */
   private boolean saveKeyRecord(Context context, String cacheId, byte[] key) {
        String authority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
        	CnCLogger.Log.e("Cannot save without authority");
        	return false;
        }
        if (TextUtils.isEmpty(cacheId)) {
        	CnCLogger.Log.e("Cannot save without cacheId");
        	return false;
        }
        String uuid = resolveAssetUuid();
    	if (uuid != null) {
    		try {
    			// encode key data as Base64 for storage
        		String sKey = Base64.encodeToString(key, Base64.NO_WRAP);
        		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        			CnCLogger.Log.d("Saving " + toHexString(key) + " as " + sKey + " for " + uuid + " : " + cacheId);
        		// save to client database
        		ContentResolver resolver = context.getContentResolver();
    			ContentValues values = new ContentValues();
    			values.put("uuid", uuid);
				values.put("key", sKey);
				values.put("cache_id", cacheId);
    			Uri uri = resolver.insert(License.LicenseColumns.CONTENT_URI(authority), values);
    			if (uri == null) {
    				CnCLogger.Log.e("save failed for " + uuid + " with " + sKey);
    				return false;
    			}
    		} catch (Throwable e) {
    			return false;
			}
    	} else {
			CnCLogger.Log.w("asset or assetId not set");
			return false;
    	}	
    	return true;
	}
	
	/**
	 * Returns the key from the first row matching cacheId, or null when there is no match or no
	 * authority or cache id; exceptions are not caught here, and the finally block only closes the
	 * cursor.
	 */
	private byte[] fetchKey(Context context, String cacheId) {
		if (TextUtils.isEmpty(cacheId)) {
        	CnCLogger.Log.e("Cannot retrieve without cacheId");
        	return null;
        }
		String authority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
        	CnCLogger.Log.e("Cannot retrieve without authority");
        	return null;
        }
		
        // retrieve any stored keys by bound-URI
        byte[] key = null;
        Cursor cursor = null;
        try {
        	ContentResolver resolver = context.getContentResolver();
        	cursor = resolver.query(License.LicenseColumns.CONTENT_URI(authority), new String[] { "key" }, "cache_id=?", new String[] { cacheId }, null);
        	if (cursor != null && cursor.moveToFirst()) {
        		// decode the stored Base64 key data
        		int keyIndex = cursor.getColumnIndex("key");
        		String sKey = cursor.getString(keyIndex);
        		key = Base64.decode(sKey, Base64.NO_WRAP);
        		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        			CnCLogger.Log.d("fetchd " + toHexString(key) + " as " + sKey + " for " + cacheId);
        	} else {
        		// At debug level a miss dumps every stored row and flags any cache id that matches
        		// ignoring case, which the exact cache_id query would have missed.
        		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("fetch failed for " + resolveAssetUuid() + " with cacheID " + cacheId + " db content:");
					// The first cursor is closed before the variable is reused, because the
					// finally block can close only the cursor it still holds.
					if (cursor != null && !cursor.isClosed()) cursor.close();
					cursor  = resolver.query(License.LicenseColumns.CONTENT_URI(authority), null, null, null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							int keyIndex = cursor.getColumnIndex("key");
							int cache_Index = cursor.getColumnIndex("cache_id");
							int uuid_Index = cursor.getColumnIndex("uuid");

							String sKey = cursor.getString(keyIndex);
							byte[] temp = Base64.decode(sKey, Base64.NO_WRAP);
							String rowCacheId = cursor.getString(cache_Index);
							CnCLogger.Log.d(cursor.getString(uuid_Index) + " , " + sKey + " , " + toHexString(temp) + " , " + rowCacheId);

							if (rowCacheId != null && rowCacheId.equalsIgnoreCase(cacheId)) {
								CnCLogger.Log.d("FOUND CACHE ID !!");
							}
						}
					}
				}
        		else
					CnCLogger.Log.w("fetch failed for " + resolveAssetUuid() + " with cacheID " + cacheId);
			}
    	} finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return(key);
	}

	/**
	 * Never returns null: a missing authority or asset, or a query failure, yields an empty list,
	 * and keys decoded before an exception stay in it.
	 */
	private List<byte[]> fetchAllKeys(Context context) {
		ArrayList<byte[]> keys = new ArrayList<byte[]>();
		String authority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
        	CnCLogger.Log.e("Cannot retrieve without authority");
        	return(keys);
        }
		String uuid = resolveAssetUuid();
    	if (uuid != null) {
    		Cursor cursor = null;
            try {
            	// The query goes to the per-UUID URI and also filters on uuid in the selection.
            	cursor = context.getContentResolver().query(buildUuidUri(authority, uuid), new String[] { "key" }, "uuid=?", new String[] { uuid }, null);
            	if (cursor != null) {
            		int keyIndex = cursor.getColumnIndex("key");
            		while (cursor.moveToNext()) {
	            		String sKey = cursor.getString(keyIndex);
						byte[] key = Base64.decode(sKey, Base64.NO_WRAP);
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	            			CnCLogger.Log.d("fetchd " + toHexString(key) + " as " + sKey + " for " + uuid);
	            		keys.add(key);
            		}
            	}
            } catch (Exception e) {
    			CnCLogger.Log.e("problem retrieving keys.",e);
    		} finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
    	} else {
			CnCLogger.Log.w("getKeys asset or assetId not set");
		}
        return keys;
	}
	
	/**
	 * Deletes rows matching cacheId for any asset, whether or not an asset has been set.
	 */
	private void deleteKey(Context context, String cacheId) {
		if (TextUtils.isEmpty(cacheId)) {
        	CnCLogger.Log.e("Cannot remove without cacheId");
        	return;
        }
		String authority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
        	CnCLogger.Log.e("Cannot remove without authority");
        	return;
        }

        // remove any stored keys by bound-URI
        int deleted = context.getContentResolver().delete(authorityUri(authority), "cache_id=?", new String[] { cacheId });
        if (deleted > 0) {
			CnCLogger.Log.w("deleted " + deleted + " keys for " + cacheId);
        }
	}

	/**
	 * With all true every stored key is removed; otherwise only the resolved asset's keys go, and
	 * with no asset set nothing is deleted or logged.
	 */
	private void deleteKeysInternal(Context context, boolean all) {
		String authority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(authority)) {
        	CnCLogger.Log.e("Cannot remove without authority");
        	return;
        }
		ContentResolver resolver = context.getContentResolver();
        if (all) {
            // remove all stored keys
            int deleted = resolver.delete(authorityUri(authority), null, null);
        	if (deleted > 0) {
    			CnCLogger.Log.w("deleted keys " + deleted);
            }
        } else {
	        // remove any stored keys by asset uuid
        	int deleted = 0;
        	String uuid = resolveAssetUuid();
        	if (uuid != null) {
        		deleted = resolver.delete(buildUuidUri(authority, uuid), null, null);
        	}
            if (deleted > 0) {
    			CnCLogger.Log.w("deleted " + deleted + " keys for " + uuid);
            }
        }
	}

    /**
     * Creates the URI of the key records stored for an asset UUID.
     * @param authority
     * @param uuid
     * @return A uri respresenting the key store data
     */
	private Uri buildUuidUri(String authority, String uuid) {
        return Uri.parse("content://" + authority + "/license/uuid/" + uuid);
    }

    private Uri authorityUri(String authority) {
    	return License.LicenseColumns.CONTENT_URI(authority);
    }

    
    @Override
	public ILicenseManager withAsset(IAsset asset) {
    	mAsset = asset;
		// asset must be non-null, since getAssetId is called on it, and the asset id is stored as
		// well.
		return withAssetId(asset.getAssetId());
	}
	
    @Override
	public ILicenseManager withAssetId(String assetId) {
    	mAssetId = assetId;
		return this;
	}
    
	@Override
	public String getLicenseAcquistionUrl() {
		// Reached only from executeKeyRequest when the request has no default URL, so the default
		// manager always throws in that case unless a subclass overrides this.
		throw new NotImplementedException("getLicenseAcquistionUrl must return the licensing server url.");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
	public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
		// The URL in the key request takes priority; the overridable acquisition URL is used only
		// when it is empty or null.
		String url = request.getDefaultUrl();
        if (TextUtils.isEmpty(url)) {
        	url = getLicenseAcquistionUrl();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        	CnCLogger.Log.d("executeKeyRequest "  + url + " , uuid:" + uuid.toString());
        // The request bytes are sent as the body, with the headers from getKeyRequestProperties.
        return postRequest(url, request.getData(), getKeyRequestProperties());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
	public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
		// The request data is turned into a String with the platform default charset and appended
		// as a signedRequest query parameter, so the POST body is empty and no headers are sent.
		String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("executeProvisionRequest "  + url + " , uuid:" + uuid.toString());
        return postRequest(url, new byte[0], null);
	}

    @Override
	public int supportedLicenseFlags() {
		// Only streaming licenses are reported as supported.
		return MediaDrm.KEY_TYPE_STREAMING;
	}

	@Override
	public Map<String, String> getKeyRequestProperties() {
		// A single-entry map, which cannot be modified, that sets the octet-stream content type
		// for key request bodies.
		return Collections.singletonMap("Content-Type", "application/octet-stream");
	}
	
	@Override
	public boolean saveKey(Context context, String cacheId, byte[] theKey) {
		// The public key-store methods below each pass straight to the private helper that does
		// the provider work.
		return saveKeyRecord(context, cacheId, theKey);
	}

	@Override
	public byte[] getKey(Context context, String cacheId) {
		return fetchKey(context, cacheId);
	}

	@Override
	public List<byte[]> getKeys(Context context) {
		return fetchAllKeys(context);
	}

	@Override
	public void removeKey(Context context, String cacheId) {
		deleteKey(context, cacheId);
	}

	@Override
	public void removeKeys(Context context) {
		// Scoped to the current asset's UUID, unlike removeAllKeys, which clears every asset's
		// keys.
		deleteKeysInternal(context, false);
	}
	
	@Override
	public void removeAllKeys(Context context) {
		deleteKeysInternal(context, true);
	}
}

package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.SerializableHttpCookie;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the persistence of cookies through the cookies content provider.
 * Changes made to the table storing them are observed and reported to the related update observer.
 */
public class PersistentCookies {
	
	static final Uri buildCookiesUri(String authority) {
		StringBuilder b = new StringBuilder ();
		b.append("content://").append(authority);
		b.append("/");
		b.append("cookies");
		return Uri.parse(b.toString());
	}

	public final static class Columns {

		private Columns() {}
		
		/**
		 * The composed key is the row's identity, so delete and insert address a cookie by uri
		 * plus name.
		 */
		public final static String _ID 			= "_id";	// key is uri+"|"+name
		public final static String COOKIE_VALUE	= "value";
		
		/** our projection - for consistency */
		public static final String[] FULL_PROJECTION() {
			// A fresh array each call, so no caller can alter a shared projection.
			return new String[] {
					 _ID, COOKIE_VALUE
			};
		}
		
	}
	
	public static interface CookieUpdateObserver {
		public void onChange();
	}
	
	/**
	 * Passed verbatim as the selection with the uri as its only argument; how it is matched is up
	 * to the provider.
	 */
	public static final String QUERY_URI_STRING 	= "WHERE URI =";
    public static final String SP_KEY_DELIMITER 	= "|";
    /**
     * split() takes a regex, and an unescaped bar would match the empty string and split between
     * every character.
     */
    public static final String SP_KEY_DELIMITER_REGEX = "\\|";
	
	private final String authority;
	private final Uri cookiesUri;
	private final ContentResolver resolver;
	private final Context context;
	private SerializableHttpCookie cookieCodec;
	private CookieUpdateObserver updateObserver;
	
	/**
	 * Rows queued for insertion; they accumulate across save calls until one bulk insert reports
	 * every row stored.
	 */
	private ArrayList<ContentValues> pendingValues;
	
	public PersistentCookies(Context context, String authority) {
		this.authority = authority;
		// A null context falls back to the application context, so the resolver is always
		// obtained.
		this.context = context==null? CommonUtil.getApplicationContext():context;
		this.resolver = this.context.getContentResolver();
		this.cookiesUri = buildCookiesUri(this.authority);
		this.pendingValues = new ArrayList<ContentValues>();
		this.cookieCodec = new SerializableHttpCookie();
	}
	
	CookieChangeObserver contentObserver;
	public void setObserver(CookieUpdateObserver observer) {
		// The old registration is dropped only when a previous callback was set; each call then
		// registers a new observer, and a null observer registers one that forwards nothing.
		if (this.updateObserver != null) {
			this.contentObserver.unregister();
			this.contentObserver = null;
		}
		
		this.updateObserver = observer;
		
		this.contentObserver = new CookieChangeObserver(this.context, this.updateObserver, this.resolver, authority);
	}
	
	/**
	 * Ensures the content observer registration is released when this object is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.contentObserver != null) {
			this.contentObserver.unregister();
			this.contentObserver = null;
		}
		
		this.updateObserver = null;
		super.finalize();
	}
	
	private static class CookieChangeObserver extends ContentObserver {
		private CookieUpdateObserver callback;
		private Context context;
		
		public CookieChangeObserver(Context context, CookieUpdateObserver callback, ContentResolver resolver, String authority) {
            // With no Handler, onChange runs on whatever thread delivers the notification.
            super(null);
            this.context = context;
            this.callback = callback;
            // notifyForDescendants is true, so changes to URIs below the cookies path also trigger
            // onChange.
            resolver.registerContentObserver(buildCookiesUri(authority), true, this);
        }

		public void unregister() {
			// Exceptions are swallowed, e.g. if the observer is already unregistered.
			try {
				this.context.getContentResolver().unregisterContentObserver(this);
			}
			catch (Exception e) {}
		}

        // only changes made by others are passed on
        @Override
        public void onChange(boolean selfChange) {
        	if (this.callback != null && selfChange == false) {
        		this.callback.onChange();
        	}
        }
    }
	
	/**
	 * Rows whose value fails to decode or whose uri part is malformed are skipped rather than
	 * deleted; any other exception ends the scan and returns what was gathered so far.
	 */
	public Map<URI,List<HttpCookie>> updateFromPersistence() {
		
		Map<URI,List<HttpCookie>> map = new HashMap<URI,List<HttpCookie>>();
		Cursor c = null;
		try {
			 // query the database
            c = resolver.query(cookiesUri, Columns.FULL_PROJECTION(),
                    null, null, null);

            if (c != null && c.getCount() > 0) {
            	// Column indices are resolved once per cursor rather than per row.
            	final int KEY_COLUMN 		= c.getColumnIndex(PersistentCookies.Columns._ID);
            	final int VALUE_COLUMN 		= c.getColumnIndex(PersistentCookies.Columns.COOKIE_VALUE);
            	
            	while (c.moveToNext()) {
            		String[] parts = c.getString(KEY_COLUMN).split(PersistentCookies.SP_KEY_DELIMITER_REGEX, 2);
            		
            		// parse value
            		String value = c.getString(VALUE_COLUMN);
            		
            		try {
            			URI uri = new URI(parts[0]);
            			
            			HttpCookie coo = this.cookieCodec.decode(value);
            			if (coo == null) {
            				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            					CnCLogger.Log.d("Issue with decoding cookie");
        					continue;
            			}
            			
            			// Cookies with the same uri part share one list, in cursor order.
            			List<HttpCookie> list =  map.get(uri);
            			if (list == null) {
            				list = new ArrayList<HttpCookie>();
            				map.put(uri, list);
            			}
            			
            			list.add(coo);
            			
            		} catch (URISyntaxException e) {
            			CnCLogger.Log.w("Syntax issue in cookie load: ", e);
            			continue;
            		}
            		
            	}
            }
		} catch (Exception e) {
			CnCLogger.Log.w("Could not update cookies from persistence: "+e.getMessage());
		} finally {
            // Runs on every path, including after an exception, so the cursor is not leaked.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
		
		return map;
	}
	
	/**
	 * Returns an empty list when the query yields nothing or throws; undecodable rows are only
	 * logged.
	 */
	public List<HttpCookie> fetchUriFromPersistance(String uri) {
		List<HttpCookie> list = new ArrayList<HttpCookie>();
		String[] param = {uri};
		
		Cursor c = null;
		try {
			 // query the database
            c = resolver.query(cookiesUri, Columns.FULL_PROJECTION(),
                    QUERY_URI_STRING, param, null);

            if (c != null && c.getCount() > 0) {
            	final int VALUE_COLUMN 		= c.getColumnIndex(Columns.COOKIE_VALUE);
            	
            	while (c.moveToNext()) {
            		// parse value
            		String value = c.getString(VALUE_COLUMN);
            		
            		HttpCookie coo = this.cookieCodec.decode(value);
        			if (coo != null) {
        				list.add(coo);
        			}
        			else {
        				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        					CnCLogger.Log.d("Issue decoding cookie");
        			}
            	}
            }
		} catch (Exception e) {
			CnCLogger.Log.w("Could not update cookies from persistence: "+e.getMessage());
		} finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
		
		return list;
	}
	
	public void saveToPersistence(URI uri, HttpCookie cookie) {
		StringBuilder b = new StringBuilder();
		b.append(uri.toString());
		b.append(SP_KEY_DELIMITER);
		b.append(cookie.getName());
		String key = b.toString();
		
		// A cookie that does not encode is neither written nor queued.
		String v = this.cookieCodec.encode(cookie);
		if (v == null) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Not saving cookie for uri: "+key);
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put(Columns._ID, key);
		values.put(Columns.COOKIE_VALUE, v);
		// Queued before the insert so earlier failed rows are retried together with this one.
		pendingValues.add(values);
		
		ContentProviderClient provider = null;
		try {
			try {
				provider = resolver.acquireContentProviderClient(cookiesUri);
				// With no provider client the rows simply stay queued for the next save.
				if (provider != null) {
	            	ContentValues[] valueArray = new ContentValues[pendingValues.size()];
	            	for (int i=0; i<pendingValues.size(); i++) {
	            		valueArray[i] = pendingValues.get(i);
	            	}
	            	// Partial success keeps the whole queue: with 3 pending and a count of 2, all
	            	// 3 are sent again next time.
	            	int count = provider.bulkInsert(cookiesUri, valueArray);
				
	            	// values stay pending until a complete insert succeeds
	            	if (count == pendingValues.size()) {
	            		pendingValues.clear();
	            	}
				}
			}
			catch (RemoteException e) {
				CnCLogger.Log.w("Could not store cookies", e);
			}
		}
		finally {
			if (provider != null) {
				// ContentProviderClient.close() exists from API 24; release() is used on older
				// versions.
				if (Build.VERSION.SDK_INT >= 24) { 
					provider.close();
				}
				else
					provider.release();
			}
		}
	}
	
	/**
	 * Deletion is attempted once; on failure it is only logged and not queued.
	 */
	public void removeFromPersistence(URI uri, HttpCookie cookie) {
		StringBuilder b = new StringBuilder();
		b.append(uri.toString());
		b.append(SP_KEY_DELIMITER);
		b.append(cookie.getName());
		String key = b.toString();
		
		ContentProviderClient provider = null;
		try {
			try {
				provider = resolver.acquireContentProviderClient(cookiesUri);
				if (provider != null) {
	            	String[] params = { key };
	            	// The selection is empty and the composed key is the only argument; the
	            	// provider decides how it matches rows.
	            	provider.delete(cookiesUri, "", params);
				}
			}
			catch (RemoteException e) {
				CnCLogger.Log.w("Could not remove cookies", e);
			}
		}
		finally {
			if (provider != null) {
				if (Build.VERSION.SDK_INT >= 24) { 
					provider.close();
				}
				else
					provider.release();
			}
		}
	}
	
}

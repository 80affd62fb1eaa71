package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.googledai.AdPlayRefreshWorker;
import com.briridor.virtuososdk.database.impl.provider.AdImpression;
import com.briridor.virtuososdk.database.impl.provider.AdTrackingBeacon;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Object that encapsulates an ad impression, keeping track of important information
 * such as impression type, related advert id, etc.  This class can save itself 
 * to the database and reload itself using a cursor and perform cleanup.
 *
 */
public class VirtuosoAdImpression {


    private int dbId = -1; // Primary Key, negative indicates not in database
    private int impressionType;
    private int impressionId; // This depends on context - we keep track of the vending object before conversion into a url
    private long sentTime;
    private String url;

    private ContentResolver resolver;
    private String authority;



    /**
     * @param resolver the content resolver
     * @param authority authority to be used with AdImpression column 
     */
    private VirtuosoAdImpression(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    /**
     * Creates a new impression for the given type and related id.
     * @param resolver the content resolver
     * @param authority the authority string for AdTrackingBeacon
     * @param impressionType type for the ad impression
     * @param impressionId related id for impression based on type
     */
    public VirtuosoAdImpression(int impressionType, int impressionId, ContentResolver resolver, String authority) {
        this(resolver, authority);
        this.impressionType = impressionType;
        this.impressionId = impressionId;
        this.sentTime = System.currentTimeMillis();
        // Types 1 to 3 start without a url. getUrl resolves it later from the row named by
        // impressionId.
        this.url = null;
    }

    /**
     * Creates an impression for a server provided tracking url
     * @param url the uri to call
     * @param resolver the content resolver
     * @param authority the authority string for AdTrackingBeacon
     */
    public VirtuosoAdImpression(String url, ContentResolver resolver, String authority) {
        this(resolver, authority);
        // Type 4 carries a server-provided url and has no related row, so impressionId is -1 and
        // fetchUrl has nothing to look up.
        impressionType = 4;
        impressionId = -1;
        this.sentTime = System.currentTimeMillis();
        this.url = url;;
    }

    /**
     * Loading the object from a cursor of item from the DB
     * @param impressionCursor cursor containing the item from the database
     * @param resolver the content resolver
     * @param authority the authority string for AdTrackingBeacon
     */
    public VirtuosoAdImpression(Cursor impressionCursor, ContentResolver resolver, String authority) {
        this(resolver, authority);

        // These names must match the stored columns; getColumnIndex returns -1 for a missing one.
        dbId = impressionCursor.getInt(impressionCursor.getColumnIndex("_id"));
        impressionType = impressionCursor.getInt(impressionCursor.getColumnIndex("impType"));
        impressionId = impressionCursor.getInt( impressionCursor.getColumnIndex("impId"));
        sentTime = impressionCursor.getLong( impressionCursor.getColumnIndex("senttime"));
        url = impressionCursor.getString(impressionCursor.getColumnIndex("url"));
    }


    /**
     * Returns an empty list when there are no rows or the query returns null. The cursor is closed
     * even if building an impression throws.
     */
    static List<VirtuosoAdImpression> loadAll() {
        List<VirtuosoAdImpression> ret = new ArrayList<>();
        Context context = CommonUtil.getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        String authority = CommonUtil.getAuthority(context);
        Cursor impressionCursor = null;

        try {
            impressionCursor = resolver.query(AdImpression.Columns.CONTENT_URI(authority),
                    AdImpression.DEFAULT_PROJECTION, null, null, null);

            if (impressionCursor != null) {
                boolean found = impressionCursor.moveToFirst();
                while (found) {
                    VirtuosoAdImpression impression = new VirtuosoAdImpression(impressionCursor, resolver, authority);
                    ret.add(impression);
                    found = impressionCursor.moveToNext();
                }
            }
        } finally {
            if (impressionCursor != null && !impressionCursor.isClosed())
                impressionCursor.close();
        }

        return ret;
    }

    /**
     * Fills url from the database if it is unset and reports whether a non-empty url is now known.
     * Types 1 and 2 read url from the AdTrackingBeacon row with _id impressionId. Type 3 reads the
     * error column of the Advert row. Type 4 and unknown types return false.
     */
    private boolean fetchUrl() {
        Uri uri = null;
        Cursor c = null;
        String[] projection = null;


        // A url that is already set is used as is, with no query.
        if (!TextUtils.isEmpty(url)) {
            return !TextUtils.isEmpty(url);
        }
        switch (impressionType) {
            case 1:
                uri = ContentUris.withAppendedId(AdTrackingBeacon.Columns.CONTENT_URI(authority),
                        impressionId);;
                projection = new String[] {
                        "_id", "url", "adid"
                };
                break;

            case 2:
                uri = ContentUris.withAppendedId(AdTrackingBeacon.Columns.CONTENT_URI(authority),
                        impressionId);;
                projection = new String[] {
                        "_id", "url", "adid"
                };
                break;
            case 3:
                uri = ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(authority),
                        impressionId);;
                projection =  new String[]{
                        "_id", "error", "adid"};
                break;

            case 4:
                CnCLogger.Log.e("Server impression missing url");
                return false;

            default:
                return false;
        }

        try {
            c = resolver.query(uri,projection,null,null,null);
            if (c == null) {
                return false;
            }
            if (c.moveToFirst()) {
                // Column 1 is url for beacons and error for adverts, following the projections
                // above.
                url = c.getString(1);
                String adid = c.getString(2);
                // on play start and stop, schedule an ad played refresh for the advert if none exists yet
                if (impressionType == 1 || impressionType == 2) {
                    // Without an adid there is no advert to schedule a refresh for.
                    if (adid == null) return !TextUtils.isEmpty(url);
                    Cursor adCursor = null;
                    Cursor fileCursor = null;
                    try {
                        projection = new String[]{"_id", "assetid"};
                        adCursor = resolver.query(Advert.Columns.CONTENT_URI(authority),
                                projection, "adid=?", new String[]{adid}, null);
                        if (adCursor != null && adCursor.moveToFirst()) {
                            int advertId = adCursor.getInt(0); // _id
                            int fileId = adCursor.getInt(1); // assetid
                            // At most one played-refresh is scheduled per advert.
                            if (!AdPlayRefreshWorker.checkAdPlayedWorkerExists(advertId)) {
                                // get duration  and use it to generate delay
                                fileCursor = resolver.query(ContentUris.withAppendedId(File.FileColumns.CONTENT_URI(authority), fileId),
                                        new String[]{"durationSeconds"}, null, null, null);
                                if (fileCursor != null && fileCursor.moveToFirst()) {
                                    long seconds = fileCursor.getLong(0);
                                    // The delay is 1.5 times the duration, in milliseconds. The
                                    // cast truncates before multiplying: 120 s gives 180000 ms,
                                    // but 7 s gives 10000 ms, not 10500.
                                    AdPlayRefreshWorker.markAdPlayed(advertId, fileId, (long)(seconds*1.5)*1000);
                                }
                            }
                    }
                   } catch (Exception e) {
                        // the url is already loaded, failures here are ignored
                   } finally {
                        if (adCursor != null)
                            adCursor.close();
                        if (fileCursor != null)
                            fileCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // A query failure is only logged. The result then depends on whatever url already
            // holds.
            CnCLogger.Log.w("Caught exception loading url", e);
        }finally {
            if (c != null && !c.isClosed())
                c.close();;
        }

        return !TextUtils.isEmpty(url);
    }


    /**
     * Saves the object to the database.  If a new impression, will add it, otherwise it will update the record
     */
    public void save() {

        // dbId > 0 means the row exists, so it is updated. Otherwise a row is inserted and the new
        // id recorded. A null insert result leaves dbId at -1, so the next save inserts again.
        if (dbId > 0) {
    
            if (resolver.update(ContentUris.withAppendedId(AdImpression.Columns.CONTENT_URI(authority), dbId), 
                    getContentValues(), null, null) != 1) {
                CnCLogger.Log.w("Could not update ad impression");
            }
        } else {
            try {
                
                Uri result = resolver.insert(AdImpression.Columns.CONTENT_URI(authority), getContentValues());
                if (result != null) {
                    // The second path segment of the returned uri is parsed as the row id. A
                    // non-numeric segment is logged and dbId stays unset.
                    dbId = Integer.parseInt(result.getPathSegments().get(1));
                }
            } catch (NumberFormatException ex) {
                CnCLogger.Log.w("Caught error parsing dbid from ad impression");
            }
        }
    }


    /**
     * Removes the record from the database if it exists
     */
    public void delete() {
        // An impression that was never saved has no row, so this does nothing.
        if (dbId > 0) {
    
            if (resolver.delete(ContentUris.withAppendedId(AdImpression.Columns.CONTENT_URI(authority), dbId), null, null) != 1) {
                CnCLogger.Log.w("Could not delete ad impression");
            }
        }
    }

    /**
     * @return The ContentValues object used to add or update the record in the database
     */
    public ContentValues getContentValues() {
        ContentValues ret = new ContentValues();

        // _id is included only for an existing row, so an insert lets the database assign the id.
        if (dbId > 0)
            ret.put("_id", dbId);

        ret.put("impType", impressionType);
        ret.put("impId", impressionId);
        ret.put("senttime", sentTime);
        ret.put("url", url);


        return ret;
    }

    public int getImpressionType() {
        return impressionType;
    }

    public int getImpressionId() {
        return impressionId;
    }

    public String getUrl() {
        // Resolved lazily on first access. If the lookup finds nothing, null is returned and the
        // next call queries again.
        if (url == null)
            fetchUrl();
        return url;
    }

}

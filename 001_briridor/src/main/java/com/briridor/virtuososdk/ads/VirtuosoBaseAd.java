package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * @exclude
 */
public class VirtuosoBaseAd
{
    protected ContentResolver mContentResolver;

    /** Server representation of the ad id */
    protected String mAdId;

    /** Server compatible asset id value */
    protected int mAssetId;

    /** Server representation of the ad position in the list of ads */
    protected int mSequence;

    /** Server representation of the ad system */
    protected String mAdSystem;

    /** Server representation of the ad title */
    protected String mTitle;

    /** Server representation of the ad description */
    protected String mDescription;

    /** Server representation of the ad source */
    protected String mSourceUri;

    /** Client specific representation of the ad */
    protected int mId;

    /** Holds the authority string if the object has a provider backed instance */
    protected String mAuthority;

    /** One hour in milliseconds */
    public final static long MILLISECONDS_PER_HOUR = 60*60*1000;

    /** Number of hours between ad updates */
    public final static long AD_UPDATE_INTERVAL = 24;

    /** Ad level scheduling */
    protected VirtuosoAdScheduling mAdScheduling;

    /**
     * Update time for this instance in milliseconds
     */
    protected long mUpdateTime;

    /**
     * Tells us when this ad was last refreshed
     */
    protected long mRefreshTime;

    /**
     * Stored as 1 when inactive and 0 otherwise; when loading, any stored value other than 1 reads
     * as active.
     */
    protected boolean mInactive;

    /**
     * Needs CommonUtil's application context to be set up already. The id starts at -1 so the
     * first persist() inserts rather than updates.
     */
    public VirtuosoBaseAd()
    {
        Context c = CommonUtil.getApplicationContext();
        mContentResolver = c.getContentResolver();
        mAuthority = CommonUtil.getAuthority(c);
        mAdScheduling = new VirtuosoAdScheduling();
        mId = -1;
    }

    /**
     * Initializes instance with a database cursor
     * @param cursor a database cursor
     */
    public VirtuosoBaseAd(Cursor cursor)
    {
        this();
        refresh(cursor);
    }

    /*
     * Loads this instance from the advert columns of the current cursor row
     */
    protected void refresh(Cursor c)
    {
        // Reads the cursor's current row, which the caller positions. Every column read below must
        // be in the projection, since getColumnIndex returns -1 for a missing column.
        mId = c.getInt(c.getColumnIndex("_id"));
        mAssetId = c.getInt(c.getColumnIndex("assetid"));
        mAdId = c.getString(c.getColumnIndex("adid"));
        mSequence = c.getInt(c.getColumnIndex("seq"));
        mAdSystem = c.getString(c.getColumnIndex("adsystem"));
        mTitle = c.getString(c.getColumnIndex("title"));
        mDescription = c.getString(c.getColumnIndex("descript"));
        mSourceUri = c.getString(c.getColumnIndex("url"));
        mUpdateTime = c.getLong(c.getColumnIndex("modifyTime"));
        mRefreshTime = c.getLong(c.getColumnIndex("refreshTime"));
        mInactive = c.getInt(c.getColumnIndex("inactive")) == 1;
        mAdScheduling.mTimeOffset = c.getString(c.getColumnIndex("timeOffset"));
        mAdScheduling.mBreakType = c.getString(c.getColumnIndex("breakType"));
        mAdScheduling.mBreakId = c.getString(c.getColumnIndex("breakId"));
        mAdScheduling.mRepeatAfter = c.getString(c.getColumnIndex("repeatAfter"));
        mAdScheduling.mAdSourceId = c.getString(c.getColumnIndex("sourceId"));
        mAdScheduling.mAllowMultiple = c.getInt(c.getColumnIndex("allowMulti")) == 1;
        mAdScheduling.mFollowRedirects = c.getInt(c.getColumnIndex("followRedirects")) == 1;
        mAdScheduling.mVmapTracking = c.getString(c.getColumnIndex("vmapTracking"));
    }

    /**
     * Persists the object to the database, either by update or insert depending on
     * whether it has a valid id value.
     */
    public void persist()
    {
        // An id of 0 or less means the row has not been inserted yet.
        if (getId() > 0)
        {
            // Stamped before the values are built so the stored modifyTime matches this update.
            // Inserts keep whatever update time is already set.
            updateModifyTime();
            int v = mContentResolver.update(
                    ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(mAuthority),getId()),
                    getContentValues(),
                    null,
                    null);
            // A zero count, such as for a row deleted meanwhile, is only logged. The object keeps
            // its id and no insert is tried.
            if (v <= 0)
            {
                CnCLogger.Log.w("Could not update advert details");
            }
        }
        else
        {
            Uri value = mContentResolver.insert(Advert.Columns.CONTENT_URI(mAuthority), getContentValues());
            if (value != null)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("insert " + value);
                }
                // The returned row URI ends in <table>/<id>, so path segment 1 is the new row id.
                // On a null URI the id stays unset and a later persist() inserts again.
                setId(Integer.parseInt(value.getPathSegments().get(1)));
            }
        }
    }

    /**
     * Column names here must match the ones refresh() reads back.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();

        // Leaving _id out while unset lets the provider assign it on insert.
        if (mId > 0)
        {
            values.put("_id", mId);
        }
        values.put("adid", mAdId);
        values.put("assetid", mAssetId);
        values.put("seq", mSequence);
        values.put("adsystem", mAdSystem);
        values.put("title", mTitle);
        values.put("descript", mDescription);
        values.put("url", mSourceUri);
        values.put("modifyTime", mUpdateTime);
        values.put("refreshTime", mRefreshTime);
        values.put("inactive", (mInactive?1:0));
        // Without scheduling, the scheduling columns are left out, so an update keeps their stored
        // values.
        if (mAdScheduling != null)
        {
            values.put("timeOffset", mAdScheduling.mTimeOffset);
            values.put("breakType", mAdScheduling.mBreakType);
            values.put("breakId", mAdScheduling.mBreakId);
            values.put("repeatAfter", mAdScheduling.mRepeatAfter);
            values.put("sourceId", mAdScheduling.mAdSourceId);
            values.put("allowMulti", mAdScheduling.mAllowMultiple);
            values.put("followRedirects", mAdScheduling.mFollowRedirects);
            values.put("vmapTracking", mAdScheduling.mVmapTracking);
        }
        return values;
    }

    public String getAdId()
    {
        return mAdId;
    }

    public String getAdSystem()
    {
        return mAdSystem;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    /**
     * The position of the ad in the list of ads
     * @return the sequence value
     */
    public int getAdPosition()
    {
        return mSequence;
    }

    /**
     * The database id of this object
     * @return the id value, or -1 if not yet persisted
     */
    public int getId()
    {
        return mId;
    }

    /**
     * When the id is eventually known it can be set using this method
     * @param id the id value for this object based on the database
     */
    public void setId(int id)
    {
        mId = id;
    }

    /**
     * The modify time in milliseconds for this instance
     * @return the time in milliseconds
     */
    public long getModifyTime()
    {
        return mUpdateTime;
    }

    /**
     * Updates the modify time with the current milliseconds since 1970.
     */
    public void updateModifyTime()
    {
        mUpdateTime = System.currentTimeMillis();
    }

    /**
     * The refresh time in milliseconds for this instance
     * @return the time in milliseconds
     */
    public long getRefreshTime()
    {
        return mRefreshTime;
    }

    /**
     * Updates the refresh time.
     * @param time time in milliseconds
     */
    public void updateRefreshTime(long time)
    {
        mRefreshTime = time;
    }

    /**
     *
     * @param a VirtuosoAdScheduling
     */
    public void setAdScheduling(VirtuosoAdScheduling a)
    {
        mAdScheduling = a;
    }

    /**
     *
     * @return a VirtuosoAdScheduling
     */
    public VirtuosoAdScheduling getAdScheduling()
    {
        return mAdScheduling;
    }

    /**
     * Use to determine a default time in milliseconds based on the update time.
     * This value should be used whenever the server response does not contain an update period.
     * @return a refresh time in milliseconds
     */
    public long calculateDefaultRefreshTime()
    {
        // Example: an update time of 1,000,000 gives 1,000,000 + 24 × 3,600,000 = 87,400,000.
        return mUpdateTime +( AD_UPDATE_INTERVAL * MILLISECONDS_PER_HOUR);
    }

    /**
     * determined whether this ad is considered inactive
     * @return if inactive then true; if active then false
     */
    public boolean isInactive()
    {
        return mInactive;
    }

    /**
     * Updates the inactive flag on the ad.
     * @param val if inactive then true; if active then false
     */
    public void setInactive(boolean val)
    {
        mInactive = val;
    }
}

package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IFeed;

/**
 * Feed record that is stored in database columns and carried across processes in a Parcel.
 */
public class VirtuosoFeed extends VirtuosoIdentifier implements IFeed
{   
    long mCreationTime;
    long mUpdateTime;
    int mMaxItems;
    int mBitRate;
    int mCanDelete;
    int mPendingItems;
    
    String mType;
    
    boolean mAutoDeleteAfterDownload;
    boolean mDownloadInSequence;

    public VirtuosoFeed()
    {
        super(5, 5);
        
        // Times are kept in seconds since the epoch.
        mCreationTime = System.currentTimeMillis()/1000;
        
        mUpdateTime = mCreationTime;
        
        // Integer.MAX_VALUE stands for no limit, matching setMaxItems.
        mMaxItems = Integer.MAX_VALUE;
        
        mBitRate = 1;
        
        mCanDelete = 1;
        
        mPendingItems = 0;
        
        // By default a new feed auto-deletes after download and downloads in sequence.
        setAutoDeleteAfterDownload(true);
        setDownloadInSequence(true);
    }
    
    VirtuosoFeed(Cursor c)
    {
        this();
        // Every default set by this() is overwritten from the row. maxItems is taken as stored,
        // with no normalization.
        refresh(c);
    }
    
    public VirtuosoFeed(Parcel in)
    {
        // this() does not run here, so every field comes from the parcel.
        readFromParcel(in);
    }
    
    /**
     * Sets the feed identifier.
     * 
     * @param aFeedIdentifier the feed identifier
     */
    public VirtuosoFeed(String aFeedIdentifier)
    {
        this();
        iUuid = aFeedIdentifier;
    }
    
    @Override
    protected void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        
        // Read order must match writeToParcel exactly: two longs, four ints, the type string, then
        // two flags.
        mCreationTime = in.readLong();
        
        mUpdateTime = in.readLong();
        
        mMaxItems = in.readInt();
               
        mBitRate = in.readInt();
        
        mCanDelete = in.readInt();
        
        mPendingItems = in.readInt();
        
        mType = readStringProperty(in);
        
        int autoDelete = in.readInt();
        boolean autoDBool = false;
        // Only 1 becomes true; any other value becomes false.
        if(autoDelete == 1)
        {
            autoDBool = true;
        }
        
        setAutoDeleteAfterDownload(autoDBool);
        
        boolean sequDownload = false;
        int sequInt = in.readInt();
        if(sequInt == 1) 
            sequDownload = true;
    
        setDownloadInSequence(sequDownload);
        
    }
    
    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        // Any change here must be mirrored in readFromParcel.
        super.writeToParcel(out, flag);
        
        out.writeLong(mCreationTime);
        
        out.writeLong(mUpdateTime);
        
        out.writeInt(mMaxItems);
        
        out.writeInt(mBitRate);
        
        out.writeInt(mCanDelete);
        
        out.writeInt(mPendingItems);
        
        writeStringProperty(out, mType);
        
        out.writeInt(mAutoDeleteAfterDownload ? 1 : 0);
        
        out.writeInt(mDownloadInSequence ? 1 : 0);
    }
    
    void refresh(Cursor c)
    {
        iId = c.getInt(c.getColumnIndex("_id"));
        
        mCreationTime = c.getLong(c.getColumnIndex("creationTime"));
               
        // The column name is spelled "udpateTime", the same as in getContentValues. Both must stay
        // in step.
        mUpdateTime = c.getLong(c.getColumnIndex("udpateTime"));
        
        mBitRate = c.getInt(c.getColumnIndex("bitRate"));
        
        mMaxItems = c.getInt(c.getColumnIndex("maxItems"));
        
        mCanDelete = c.getInt(c.getColumnIndex("deleteItems"));
                
        mPendingItems = c.getInt(c.getColumnIndex("pendingItems"));
        
        iUuid = c.getString(c.getColumnIndex("feedUuid"));
        
        mType = c.getString(c.getColumnIndex("feedType"));
           
        int autoDelete = c.getInt(c.getColumnIndex("deleteItemsAfter"));
        boolean autoDBool = false;
        if(autoDelete == 1)
            autoDBool = true;
    
        setAutoDeleteAfterDownload(autoDBool);
        
        boolean sequDownload = false;
        int sequInt = c.getInt(c.getColumnIndex("downloadSequentially"));
        if(sequInt == 1) 
            sequDownload = true;
    
        setDownloadInSequence(sequDownload);
    }
    

    public void setAutoDeleteAfterDownload(boolean aBool)
    {
        mAutoDeleteAfterDownload = aBool;
    }

    /**
     * @return Whether auto-deletion for this feed is before downloads for assets within it are processed
     */
    public boolean getAutoDeletePrior()
    {
        // Prior and after are two views of one flag; prior is always the negation of after.
        return !mAutoDeleteAfterDownload;
    }
    
    /**
     * @return Whether auto-deletion for this feed is after downloads for assets within it are processed
     */
    public boolean getAutoDeleteAfter()
    {
        return mAutoDeleteAfterDownload;
    }
    
    @Override
    public boolean getDownloadInSequence()
    {
        return mDownloadInSequence;
    }

    @Override
    public void setDownloadInSequence(boolean download)
    {
        mDownloadInSequence = download;
    }

    /**
     * @return The creation time
     */
    @Override
    public long getCreationTime()
    {
        return mCreationTime;
    }

    /**
     * @return The last time the feed was updated
     */
    @Override
    public long getUpdateTime()
    {
        return mUpdateTime;
    }
    
    /**
     * Reset feeed update time to current time
     */
    public void setUpdated()
    {
        mUpdateTime = System.currentTimeMillis()/1000;
    }
    
    /**
     * @return The maximum items to allow in this Feed 
     */
    @Override
    public int getMaxItems()
    {
        return mMaxItems;
    }
    
    /**
     * Sets the maximum items to allow in this feed. Value <= 0 means no limit
     * @param aMax maximum count
     */
    @Override
    public void setMaxItems(int aMax)
    {
        // A value of 0 or less becomes Integer.MAX_VALUE, so this setter never stores a limit of 0
        // or less.
        if (aMax <= 0)
        {
            aMax = Integer.MAX_VALUE;
        }
        mMaxItems = aMax;
    }
    
    /**
     * @return The quality to download when obtaining assets from this Feed
     */
    @Override
    public int getMaxBitRate()
    {
        return mBitRate;
    }
    
    /**
     * Set the maximum quality to download from this Feed
     * @param aBitRate the maximum bit rate
     */
    @Override
    public void setMaxBitRate(int aBitRate)
    {
        mBitRate = aBitRate;
    }
    
    /**
     * @return auto-delete
     */
    @Override
    public boolean getAutoDelete()
    {
        // Any positive stored value counts as enabled. The setter writes only 1 or 0.
        return mCanDelete > 0 ? true : false;
    }

    /**
     * Set whether auto-delete is enabled for this feed
     * @param aBool whether auto-delete is enabled
     */
    @Override
    public void setAutoDelete(boolean aBool)
    {
        mCanDelete = aBool ? 1 : 0;
    }
    
    /**
     * @return true if the feed has pending items to download
     */
    @Override
    public boolean getHasPendingItems()
    {
        // A stored count is reduced to a flag here. The setter writes 1 or 0, so a count of 3
        // becomes 1.
        return mPendingItems > 0 ? true : false;
    }
    
    /**
     * Set whether the feed has pending items to download
     * @param aBool whether there are pending items
     */
    @Override
    public void setHasPendingItems(boolean aBool)
    {
        mPendingItems = aBool ? 1 : 0;
    }
    
    @Override
    public boolean isNew()
    {
        // An id of 0 or less means the feed has not been stored yet.
        return iId > 0 ? false : true;
    }
    
    public ContentValues getContentValues()
    {
        // Keys match the columns read by refresh. The id is not written.
        ContentValues cv = new ContentValues();
        
        cv.put("creationTime", mCreationTime);
        
        cv.put("udpateTime", mUpdateTime);
        
        cv.put("deleteItems", mCanDelete);
        
        cv.put("bitRate", mBitRate);
        
        cv.put("maxItems", mMaxItems);
        
        cv.put("pendingItems", mPendingItems);

        cv.put("feedUuid", iUuid);
        
        cv.put("feedType", mType);
        
        int autoDel = 0;
        if(mAutoDeleteAfterDownload)
            autoDel = 1;
        
        cv.put("deleteItemsAfter", autoDel);
        
        int downloadSequential = 0;
        if(mDownloadInSequence)
            downloadSequential = 1;
        
        cv.put("downloadSequentially", downloadSequential);
        
        return cv;
    }

    @Override
    public String getFeedType()
    {
        return mType;
    }

    @Override
    public void setFeedType(String aType)
    {
        mType = aType;
    }

}

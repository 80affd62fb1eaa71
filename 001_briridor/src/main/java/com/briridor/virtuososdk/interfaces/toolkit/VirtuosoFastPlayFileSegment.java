/*
 * A download segment for a fast-play row that adds each completion to the owning
 * VirtuosoFastPlayFile's fast-play state rather than its regular one. Rows with fast-play type 2
 * keep their size and completion entirely inside this object, while other types delegate to the
 * parent class. updatevalues builds the row to write back, including the fast-play type and bit
 * rate.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;

public class VirtuosoFastPlayFileSegment extends VirtuosoSegmentedFile.VirtuosoFileSegment
{
    VirtuosoSegmentedFile.SegmentedFileState mParentFPFileState;
    private int retryCount = 0;
   
    public VirtuosoFastPlayFileSegment(Cursor cursor, VirtuosoSegmentedFile parent)
    {
        super(cursor, parent);
        // The parent must be a VirtuosoFastPlayFile, or the cast throws ClassCastException. The
        // state object is captured once, so a later re-initialisation of the parent is not seen
        // here.
        mParentFPFileState = ((VirtuosoFastPlayFile) parent).iFastPlayFileState;
    }

    @Override
    public ContentValues updatevalues(boolean includeStatistics)
    {
        ContentValues cv = new ContentValues();
        cv.put("currentSize", mCurrentSize);
        cv.put("expectedSize", mExpectedSize);
        cv.put("contentLength", mContentLength);
        cv.put("errorType", mDownloadStatus);
        cv.put("httpStatusCode", mStatusCode);
        cv.put("filePath", mPath);
        cv.put("pending", mPending ? 1 : 0);
        cv.put("fileType", mType);
        cv.put("fileSubtype", mSubtype);
        cv.put("mimeType", mSegmentMimeType);

        // Leaves completeTime out of the values unless it was set, so an update does not overwrite
        // the stored time.
        if(mCompleteTime > 1)
            cv.put("completeTime", mCompleteTime);

        //for fast-play we also store the fast play type and fast play bit rate.
        cv.put("fastplay", mFastPlayType);
        cv.put("fpBitRate", mFastPlayRate);

        return cv;
    }
    
    @Override
    public double getCurrentSize()
    {
        return mCurrentSize;
    }
    
    @Override
    public void setCurrentSize(double size)
    {
  
        // A fast-play only fragment just records its size locally.
        if(mFastPlayType == 2)
        {
            mCurrentSize = size;
        }
        else 
        {
            super.setCurrentSize(size);
        }
         
    }
    
    @Override
    public void markComplete()
    {
        // Counted before the branch, so every completion increments the fast-play state whichever
        // path follows.
        mParentFPFileState.iCompletedCount.incrementAndGet();
        if(mFastPlayType == 2)
        {
            mCompleteTime = System.currentTimeMillis()/1000;
            mDownloadStatus = 10;
            mPending = false;
            mMarkedComplete = true;
            
            if(mExpectedSize > -1)
            {
                // With an unknown expected size of -1, the current size is left as downloaded.
                mCurrentSize = mExpectedSize;
            }
        }
        else
        {
            super.markComplete();
        }
    }
}

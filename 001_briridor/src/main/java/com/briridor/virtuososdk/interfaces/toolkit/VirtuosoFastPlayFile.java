/*
 * Tracks download progress for a media file's fast-play segments in its own SegmentedFileState,
 * kept apart from the parent's iFileState. The constructor counts the stored fast-play rows into
 * that state, and the count, completion and weighting getters then read it.
 * initDownloadSegmentProvider creates a cache and getNextDownloadSegment fills it from the content
 * provider, handing out one segment per call until finalizeDownloadSegmentProvider closes the
 * cursor and drops the cache. Segments built here are VirtuosoFastPlayFileSegment instances, which
 * update iFastPlayFileState directly. Status, status code and retry count live in local fields,
 * permission setters do nothing, and the permission response always allows the download.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtuosoFastPlayFile extends VirtuosoSegmentedFile
{
    Cursor mFastPlayCursor = null; 
    List<IEngVirtuosoFileSegment> mFastPlayCache = null;
    /**
     * Counters for fast-play segments only. Each VirtuosoFastPlayFileSegment keeps a reference to
     * the object that was current when it was built.
     */
    SegmentedFileState iFastPlayFileState;
    int iFPLastStatusCode = 0;
    int iFPDownloadStatus = 0;
    private int retryCount = 0;
    /**
     * Has no initializer, so a value stored by the setPending override while super(aCursor) runs
     * is not reset afterwards.
     */
    private boolean iInitialPendingState;
    double iExpectedSize = 0.0;
    double iContentLength = -1.0;
    /**
     * Running byte total read by getExpectedSize. It is atomic so reads and writes from different
     * threads see whole values.
     */
    CommonUtil.AtomicDouble iCurrentSize = new CommonUtil.AtomicDouble(0.0);
    
    public VirtuosoFastPlayFile(Context context, Cursor aCursor)
    {
        // Calling super.setPending and super.internalUpdateDownloadStatus directly bypasses this
        // class's setPending override, so the pending flag actually reaches the parent.
        super(aCursor);
        initializeFPFileState(context);
        super.setPending(iInitialPendingState);
        super.internalUpdateDownloadStatus(iFPDownloadStatus);
    }

    /**
     * Internal method to count the fast play segments and completions of this file
     */
    private void initializeFPFileState(Context context)
    {
        // Replaces the state with a new object, discarding earlier counts including the segment
        // error count. Segments built before this call keep updating the old object.
        iFastPlayFileState = new SegmentedFileState();
        ISegmentQueryResult result = null;
        try
        {
            // The filter also matches raw rows; these are skipped below. Only non-raw fast-play
            // segments of type 2 count as video fragments.
            result = querySegments(context, "fastplay!=0", null);
            while(result.hasNext())
            {
                ISegment segment = result.next();
                if(segment == null)
                {
                    // A null segment ends the scan early, leaving the counts at what was tallied
                    // so far.
                    break;
                }
                VirtuosoFileSegment fileSegment = (VirtuosoFileSegment) segment;
                if(fileSegment.isRawDataSegment())
                {
                    continue;
                }
                iFastPlayFileState.iFragmentCount++;
                boolean isVideo = fileSegment.getType() == 2;
                if(isVideo)
                {
                    iFastPlayFileState.iVideoFragmentCount++;
                }
                if(!fileSegment.isPending())
                {
                    iFastPlayFileState.iCompletedCount.incrementAndGet();
                    if(isVideo)
                    {
                        iFastPlayFileState.iVideoCompletedCount.incrementAndGet();
                    }
                }
            }
        }
        catch(Exception e)
        {
            CnCLogger.Log.w("Issue fetching segments on FP file state initialisation: " + e.getMessage());
        }
        finally
        {
            if(result != null)
            {
                result.close();
            }
        }
    }
    
    //we use the FP file state instead of hls file state.
    @Override
    public int getType()
    {
        return 10;
    }
        
    @Override
    public int incrementAndGetSegmentErrorCount()
    {
        return iFastPlayFileState.mSegmentErrorCount.incrementAndGet();
    }

    @Override
    public void resetSegmentErrorCount()
    {
        iFastPlayFileState.mSegmentErrorCount.set(0);
    }

    @Override
    public double getExpectedSize()
    {
        // The field is read once, so the status test and the branch below work on the same value.
        int downloadStatus = iFPDownloadStatus;
        if(10 == downloadStatus)
        {
            // With status 10 the bytes already fetched are treated as the full size.
            return iCurrentSize.get();
        }
        else
        {
            int completedFrags = iFastPlayFileState.iVideoCompletedCount.get();
            if(completedFrags == 0)
            {
                // Until a video fragment completes there is no average to project from, so the
                // stored estimate is returned.
                return iExpectedSize;
            }
            else
            {
                double cur = iCurrentSize.get();
                // Projects the total from the average size per completed video fragment. For
                // example, 30 MB over 3 completed fragments is 10 MB each; times a video fragment
                // count of 10 from the parent's iFileState gives 100 MB.
                double ratio = cur/(double)completedFrags;
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("cur(" + cur + ") comp(" + completedFrags + ") exp(" + ratio*iFileState.iVideoFragmentCount +")");
                }
                return ratio*iFileState.iVideoFragmentCount;
            }
        }
    }

    @Override
    public void setPending(boolean pend)
    {
        // Only records the value locally and does not write through to the parent.
        iInitialPendingState = pend;
    }

    @Override
    public int getTotalSegments()
    {
        return iFastPlayFileState.iFragmentCount;
    }
    
    @Override
    public int getSegmentErrorCount()
    {
        return iFastPlayFileState.mSegmentErrorCount.get();
    }

    @Override
    public int getTotalSegmentsComplete()
    {
        return iFastPlayFileState.iCompletedCount.get();
    }
    
    @Override
    public void setCompletedCount(int count)
    {
        iFastPlayFileState.iCompletedCount.set(count);
    }
    
    @Override
    public int getVideoCompletedCount()
    {
        return iFastPlayFileState.iVideoCompletedCount.get();
    }
    
    @Override
    public void setVideoCompletedCount(int count)
    {
        iFastPlayFileState.iVideoCompletedCount.set(count);
    }

    @Override
    public double getFractionComplete()
    {
        // This is double division, so a zero expected size gives Infinity or NaN rather than an
        // exception.
        return getCurrentSize()/getExpectedSize();
    }

    @Override
    public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment aFragment)
    {
        // Only completed fragments change counters here. Every fragment is then persisted by
        // update, and its result is returned.
        if(aFragment.isMarkedComplete())
        {
            //if this is a fast play only fragment, we still need to update our video count
            if(!aFragment.isFastPlayOnly())
            {
                // Regular fragments bump the fast-play video count and then go through the
                // parent's own completion handling.
                if(aFragment.getType() == 2)
                {
                    iFastPlayFileState.iVideoCompletedCount.getAndIncrement();
                }
                super.downloaderUpdateSegment(context, aFragment);
            }
            else
            {
            	/*
            	 * the actual fast play only segment has already been marked complete by the segment itself, do this so
            	 * we don't double count completions.
            	 */
            	aFragment.setMarkedComplete(false);
                if(aFragment.getType() == 2)
                {
                    iFastPlayFileState.iVideoCompletedCount.getAndIncrement();
                }
            }
        }
        return aFragment.update(context, false);
    }
    
    @Override
    int completedCount(ContentResolver cr)
    {
        // The resolver is only checked for null. The count comes from memory, not from a query.
        if(cr == null) throw new IllegalArgumentException("Invalid cr");
        return iFastPlayFileState.iCompletedCount.get();
    }
    
    @Override
    public List<ISegment> getDownloadSegments(Context context)
    {
        // This filter has no pending or error conditions, so it also returns finished and failed
        // fast-play rows.
        return getSegments(context, "isRaw=0 AND fastplay!=0", null);
    }
    
    @Override
    public ISegmentQueryResult queryDownloadSegments(Context context)
    {
        return querySegments(context, "isRaw=0 AND fastplay!=0", null);
    }
    
    @Override
    public void initDownloadSegmentProvider()
    {
        if(mFastPlayCache == null)
        {
            // DOWNLOAD_CACHE is also the row LIMIT in refreshFastPlayCache, so the initial
            // capacity matches the most rows one refresh can add.
            mFastPlayCache = new ArrayList<IEngVirtuosoFileSegment>(DOWNLOAD_CACHE);
        }
    }
    
    @Override
    public void finalizeDownloadSegmentProvider()
    {
        closeFastPlayCursor();
        if(mFastPlayCache != null)
        {
            mFastPlayCache.clear();
            mFastPlayCache = null;
        }
    }
    
    /**
     * Gets the next segment to download from the fast play segment cache
     * Refresh the cache if it is empty. 
     * if the fast play cache size ever exceeds the number of fast play fragments 
     * we originally detected, go and re-initialize the fast play states to capture
     * information about newly added streams. Basically we only re-initialize the
     * fast play file state if there is fast play fragments in new streams that 
     * we've since discovered.
     */
    @Override
    public IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> loadedids)
    {
        if(mFastPlayCache == null || mFastPlayCache.isEmpty())
        {
            // Throws IllegalArgumentException for a null context. Otherwise the cache exists
            // afterwards, even if it is empty.
            refreshFastPlayCache(context, loadedids);
            if(!mFastPlayCache.isEmpty())
            {
                //now recalculate the fp file state if there are new streams
                if(mFastPlayCache.size() > iFastPlayFileState.iFragmentCount)
                {
                    initializeFPFileState(context);
                }
            }
        }    
        IEngVirtuosoFileSegment nextSegment = null;
        if(!mFastPlayCache.isEmpty())
        {
            // Taking from the head hands segments out in the query's order: lowest errorType
            // first, then by _id.
            nextSegment = mFastPlayCache.remove(0);
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            {
                if(CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE))
                {
                    CnCLogger.Log.v("Fastplay sending segment with ID [" + nextSegment.getId() +"]");
                }
            }
            
        }
        return nextSegment;
    }
    
    /**
     * Internal method to load the fast play cache
     */
    private void refreshFastPlayCache(Context context, Set<Integer> loadedids)
    {
        // Any cursor from an earlier refresh is released before a new query replaces it.
        closeFastPlayCursor();
        if(context != null)
        {
            ContentResolver cr = context.getContentResolver();
            if(mFastPlayCache == null)
            {
                initDownloadSegmentProvider();
            }
            
            if(mFastPlayCache.size() > 0)
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("ERROR ERROR ERROR FastPlay Cache should be empty!!!!!!!!!! ");
                
                mFastPlayCache.clear();
            }
            
            try
            {
                // The sort string also carries the LIMIT clause, which caps each refresh at
                // DOWNLOAD_CACHE rows. With a cache size of 20, for example, the string ends
                // "LIMIT 0, 20".
                String name = "errorType ASC, _id ASC LIMIT 0, " + DOWNLOAD_CACHE;
                // Selects this file's rows by its uuid: non-raw, fast-play, still pending and with
                // an errorType other than 10.
                mFastPlayCursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + iUuid), null, 
                        "isRaw=0 AND fastplay!=0 AND errorType<>10 AND pending=1", null, name);

                if(mFastPlayCursor != null && mFastPlayCursor.moveToFirst())
                {
                    do
                    {
                        VirtuosoFastPlayFileSegment fileSegment = new VirtuosoFastPlayFileSegment(mFastPlayCursor, this);
                        
                        //check that we have not already requested this segment!
                        if(loadedids.contains(fileSegment.getId()))
                        {
                            //skip
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("segment : " + fileSegment.getId() + " for [" + iUuid + "] already loaded!! discarding...");
                            }
                        }
                        else
                        {
                            mFastPlayCache.add(fileSegment);
                        }
                    }while(mFastPlayCursor.moveToNext());
                }
            }
            catch(Exception e)
            {
                CnCLogger.Log.e("problem refreshCursor for [" + iUuid + "]", e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    /**
     * Internal method to close fast play cursor
     */
    private void closeFastPlayCursor()
    {
        if(mFastPlayCursor != null)
        {
            if(!mFastPlayCursor.isClosed())
            {
                mFastPlayCursor.close();
            }
            mFastPlayCursor = null;
        }
    }
    
    @Override
    public ContentValues getContentValues()
    {
        // Sizes come from this class's overrides, but the fragment counts and httpStatusCode come
        // from the parent's fields, not from the fast-play state or iFPLastStatusCode.
        ContentValues cv = new ContentValues();
        cv.put("currentSize", getCurrentSize());
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", getContentLength());
        cv.put("filePath", getLocalBaseDir());
        cv.put("hlsFragmentCompletedCount", super.iFileState.iCompletedCount.get());
        cv.put("hlsVideoFragmentCompletedCount", super.iFileState.iVideoCompletedCount.get());
        cv.put("hlsFragmentCount", super.iFileState.iFragmentCount);
        cv.put("hlsVideoFragmentCount", super.iFileState.iVideoFragmentCount);
        cv.put("httpStatusCode", iLastStatusCode);
        cv.put("protected", super.mHasContentProtection);
        cv.put("unsupportedProtection", super.mHasUnsupportedContentProtection);
        cv.put("protectionUuid", super.mSupportedContentProtectionUuid);
        cv.put("hasAllLicenses", super.mLicensesHaveBeenDownloaded);
        // Stores the fraction's IEEE-754 bit pattern as a long. Readers must convert it back with
        // Double.longBitsToDouble.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(getFractionComplete()));
        cv.put("fastplay", usesFastPlay());
        cv.put("fastPlayReady", fastPlayReady());
        return cv;
    }
    
 // Overrides to avoid propogating write calls when updating status codes and such.
    @Override
    public void setDownloadStatus(int aError)
    {
        // Kept only in this object. Nothing is written to the parent or the database.
        iFPDownloadStatus = aError;
    }

    @Override
    public int retryCount()
    {
        return retryCount;
    }

    @Override
    public void setRetryCount(int aTimes)
    {
        retryCount = aTimes;
    }

    /**
     * Ignored. getErrorCount reports the retry count instead.
     */
    @Override
    public void setErrorCount(long aErrorCount)
    {
    }

    @Override
    public void setDownloadPermissionCode(int code)
    {
    }

    @Override
    public int getDownloadPermissionCode()
    {
        // The permission code is fixed at 0 because setDownloadPermissionCode stores nothing.
        return 0;
    }

    @Override
    public void setPermissionResponse(IAssetPermission resp)
    {
    }

    @Override    
    public String getPermissionResponseString()
    {
        return null;
    }

    @Override    
    public String getBase64AssetPermission()
    {
        return null;
    }

    @Override    
    public double percentWeighting()
    {
        // Weights progress by the fast-play counts, not by the parent's file state.
        return VirtuosoSegmentedFile.segmentWeight(iFastPlayFileState);
    }

    @Override
    public void setMetadata(String metadata)
    {
    }

    @Override    
    public long getErrorCount()
    {
        return retryCount;
    }
    
    @Override
    public int getDownloadStatus()
    {
        return iFPDownloadStatus;
    }
    
    @Override    
    public int getLastStatusCode()
    {
        return iFPLastStatusCode;
    }
    
    @Override
    public void setStatusCode(int aStatusCode)
    {
        iFPLastStatusCode = aStatusCode;
    }
    
    @Override
    public IAssetPermission getLastPermissionResponse()
    {
        // A new instance on every call. Its answers never change, so the instances are
        // interchangeable.
        return new PermanentPermission();
    }
    
    /**
     * A fixed permission answer: permitted, not denied, response code 200, Integer.MAX_VALUE for
     * each limit, zero for the download totals, and empty per-device lists.
     */
    static class PermanentPermission implements IAssetPermission
    {
        @Override        
        public int getResponseMaxDownloadsPerAccount()
        {
            return Integer.MAX_VALUE;
        }
        
        @Override        
        public int getResponseMaxAssetDownloads()
        {
            return Integer.MAX_VALUE;
        }
        
        @Override        
        public int getResponseMaxAssetCopies()
        {
            return Integer.MAX_VALUE;
        }
        
        @Override        
        public int getResponseCode()
        {
            return 200;
        }
        
        @Override        
        public int getPermission()
        {
            return 0;
        }
        
        @Override        
        public boolean isPermitted()
        {
            return true;
        }
        
        @Override        
        public boolean isDenied()
        {
            return false;
        }
        
        @Override        
        public int getTotalDownloadsOnAccount()
        {
            return 0;
        }
        
        @Override        
        public int getTotalDownloadsOfAssetAcrossAccount()
        {
            return 0;
        }
        
        @Override        
        public List<IDownloadsPerDevice> getAccountDownloadsPerDevice()
        {
            return new ArrayList<IDownloadsPerDevice>();
        }
        
        @Override        
        public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice()
        {
            return new ArrayList<IAssetDownloadsPerDevice>();
        }
        
        @Override        
        public int getAssetStatus()
        {
            return 1; 
        }

        @Override
        public String friendlyName() {
            return "Permitted";
        }
    }
}

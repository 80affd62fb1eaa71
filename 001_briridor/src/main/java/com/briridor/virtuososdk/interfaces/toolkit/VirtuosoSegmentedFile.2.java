package com.briridor.virtuososdk.interfaces.toolkit;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of the {@link IEngVSegmentedFile} interface
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    public static final class SegmentedFileState  {
        /**
         * Number of segments added for download
         */
        int iFragmentCount = 0;
        /**
         * Number of video segments added for download
         */
        int iVideoFragmentCount = 0;
        /**
         *  Completed download count of segments.
         */
        AtomicInteger iCompletedCount = new AtomicInteger(0);

        /**
         *  Completed download count of video segments.
         */
        AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
        /**
         *  The fraction of our parent we have downloaded.
         */
        CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
        /**
         *  Segment error count.
         */
        AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
        /**
         * Weight of the segment as a part of the total asset.
         */
        CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();

        /**
         * Percent of the segment which is complete
         */
        CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
    }
    
    
    /**
     * The number of fragments to load into memory when doing the downloads
     */
    protected static final int DOWNLOAD_CACHE = DownloadSpec.Instance().getDownloadCacheSize();
    
 

    List<IEngVirtuosoFileSegment> mDownloadCache = null;
  
    private static class FragDescriptor {
        String iRemoteUrl;
        long iDuration;
        boolean iIsEncryption;
        String iEncryptionMethod;
        String iExtra;
        boolean iIsRaw = false;
        String iRawTag;
        String iRawData;
        int iFileType;
        String iFileSubtype;
        String iRawAttributes;
        int iRawParent;
        int iRawId;
        boolean iLicenseRetrieved = false;
        int iFastPlayType = 0;
        int iFastPlayRate = 0;
        long iExpectedSize = -1;
        int iIndex = 0;
    }
    
    SegmentedFileState iFileState;
    
    /** private method: Handle inserting fragment URLs into a file.
     *
     * This only called internally by various other methods.
     * The fragments are inserted in batches of 250 to keep memory use low
     * for large manifests.
     *
     * @param aFragments the fragment descriptors to insert
     * @return the number of fragment descriptors added
     */
    private int addSegmentDescriptors(@NonNull List<FragDescriptor> aFragments, boolean incrementFragCount,
                                      @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) {
        // Null fragments or a null app context both end in IllegalArgumentException rather than
        // returning 0. Only a failed verifyCanAdd check returns 0 quietly.
        if( aFragments != null ) {
            Context context = CommonUtil.getDIAssetHelper().getAppContext();
            if( context != null ) {
                ContentResolver cr = context.getContentResolver();
                int ret = 0;
                // Rows go in as batches of 250 over one provider client. For 600 descriptors the
                // windows are [0,250), [250,500) and [500,600).
                int batchSize = 250;
                int totalFragCount = 0;
                int totalVideoFragCount = 0;
                if( verifyCanAdd(cr) ) {
                    int length = aFragments.size();
                    int start = 0;
                    int end = Math.min (batchSize, length);
                    // if we have a live observer registered it is called back
                    // for each segment before it is inserted
                    boolean observer = false;
                    if (populateObserver != null && populateObserver.manifestObserverRegistered())
                        observer = true;
                    
                    // One wrapper is shared by every observer callback; only its descriptor field
                    // changes between calls.
                    FDWrapper fat = new FDWrapper();
                    fat.parentUUid = iUuid;

                    ContentProviderClient client = null;
                    try {
                        client = cr.acquireContentProviderClient(clientProviderAuth());
                        // The loop advances by the count bulkInsert reports rather than the batch
                        // size. A short insert stops all later batches.
                        while( start < length ) {
                            ContentValues[] values;
                            int fragCount = 0;
                            int videoFragCount = 0;
                            int count = 0;

                            List<FragDescriptor> descriptors = aFragments.subList(start, end);
                            values = new ContentValues[descriptors.size()];
                            for( int i = 0; i< descriptors.size(); i++ ) {
                                FragDescriptor fd = descriptors.get(i);
                                
                                // only do this when an observer is registered
                                if (!fd.iIsRaw && observer) {
                                    fat.descriptor = fd;                            
                                    // if the remote URL has changed by going through the callback
                                    // modify the descriptor to use the new one
                                    String newURL = populateObserver.addingSegment(fat);
                                    // An empty or unchanged URL from the observer leaves the
                                    // descriptor as it was.
                                    if (!TextUtils.isEmpty(newURL) && !newURL.equals(fd.iRemoteUrl)) {
                                        fd.iRemoteUrl = newURL;
                                    }
                                }
                                
                                values[i] = generateContentValues(fd, context, cr);
                                if(Log.shouldLog(CnCLogLevel.VERBOSE)) {
                                    String logString = "Adding Segment Values: ";
                                    logString += values[i].toString();
                                    Log.v("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: " + logString);
                                }
                                // Only non-raw descriptors count as fragments. Those with file
                                // type 2 also count as video fragments.
                                if(!((FragDescriptor)descriptors.get(i)).iIsRaw) {
                                    fragCount++;
                                    // file type 2: video segment
                                    if(((FragDescriptor)descriptors.get(i)).iFileType == 2) {
                                        videoFragCount++;
                                    }
                                }
                            }
                            count = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), values);
                            start += count;
                            ret += count;
                            // The batch's fragment tally is added whatever bulkInsert returned, so
                            // a partly inserted batch still counts in full.
                            totalFragCount += fragCount;
                            totalVideoFragCount += videoFragCount;
                            if( count != values.length ) {
                                if(Log.shouldLog(CnCLogLevel.INFO)) {
                                    String message = "Could not add fragments for asset";
                                    Log.i(message);
                                }
                                // Forces the loop to end, skipping all remaining batches after a
                                // short insert.
                                start = length;
                            }
                            end = Math.min(start + batchSize, length);

                        }
                    }
                    catch(Exception e) {
                        if(Log.shouldLog(CnCLogLevel.ERROR)) {
                            String message = "failure bulk insert on fragment list";
                            Log.e(message, e);
                        }
                    }
                    finally {
                        // Released in finally so the provider client is freed whether the loop
                        // ended normally, early or by exception.
                        if (client != null) {
                            client.release();
                        }
                    }
                }
                else{
                    if(Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        String message = "Failed to pass verifyCanAdd() check!";
                        Log.d(message);
                    }
                }
                // Runs even when verifyCanAdd failed or an exception occurred. In that case only
                // the fragments counted so far are added, and the counts are still persisted.
                if (incrementFragCount) {
                    iFileState.iFragmentCount += totalFragCount;
                    iFileState.iVideoFragmentCount += totalVideoFragCount;
                    
                    if(Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        String message = "AssetUuid" + getUuid().toString() +
                                " addSegmentDescriptors: Added total frags " + totalFragCount + " of which video are " + totalVideoFragCount;
                        Log.d(message);
                    }
                    persistSegmentCounts();
                }
                return ret;
            }
            else{
                throw new IllegalArgumentException("Invalid Context");
            }
        }
        throw new IllegalArgumentException("aFragments cannot be null");
    }
    
    private void persistSegmentCounts() {
        CommonUtil.getDIAssetHelper().getAssetManager().updateFromParser(this);
    }
    
    private int updateSegmentDescriptorsForFastPlay(List<FragDescriptor> aFragments) {
        int ret = 0;
        Context context = CommonUtil.getDIAssetHelper().getAppContext();
        ContentResolver cr = context.getContentResolver();
        String[] args;
        String where;
        Uri target = FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth());
        // Rows are matched by parent and remote URL. Encrypted fragments must also match the
        // enc_data value taken from iExtra.
        for(FragDescriptor fd : aFragments) {
            if(!fd.iIsRaw) {
                if(fd.iIsEncryption) {
                    where = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
                    args = new String[]{iUuid, fd.iRemoteUrl, fd.iExtra};
                } else {
                    where = "parentUuid=? AND isRaw=0 AND assetUrl=?";
                    args = new String[]{iUuid, fd.iRemoteUrl};
                }
            } else {
                // only raw segments of file type 7 are updated
                if(fd.iFileType != 7) {
                    continue;
                }
                where = "parentUuid=? AND isRaw=1 AND assetUrl=?";
                args = new String[]{iUuid, fd.iRemoteUrl};
            }
            ContentValues values = new ContentValues();
            values.put("fastplay", fd.iFastPlayType);
            values.put("fpBitRate", fd.iFastPlayRate);
            // The default of -1 is never written, so an unknown size leaves the stored
            // expectedSize as it was.
            if (fd.iExpectedSize > 0){
            	values.put("expectedSize", fd.iExpectedSize);
            }

            int count = cr.update(target, values, where, args);
            ret += count;
            // Any match count other than one is logged, including zero.
            if(count!=1) {
                if(Log.shouldLog(CnCLogLevel.WARN)) {
                    String message = "Fastplay segment update matched more than one segment!";
                    Log.w(message);
                }
            }
        }
        // Observers of the fastplay URI are told only when at least one row changed.
        if (ret > 0) {
        	Uri fastplayUpdate = Uri.parse("content://"+clientProviderAuth()+"/assets/fastplay");
        	cr.notifyChange(fastplayUpdate, null);
        }
        return ret;
    }
    
    /**
     * mDownloadCache must be non-null here; it is cleared and refilled with at most DOWNLOAD_CACHE
     * pending segments not already in loadedids.
     */
    private void refreshDownloadCache(Context context, Set<Integer> loadedids)
    {
        if(context != null)
        {
            ContentResolver cr = context.getContentResolver();
            if(mDownloadCache.size()>0) {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                    String message = "ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ";
                    Log.d(message);
                }
            }
            Cursor downloadCursor = null;
            boolean complete = false;
            int count = 1;
            while(!complete){
                try{
                    mDownloadCache.clear();
                    // Lower errorType values come first, then segment index, then row id. The
                    // LIMIT widens with each retry: with a cache size of 20 it reads 20, then 40,
                    // and so on up to 160 rows.
                    String downOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + DOWNLOAD_CACHE*count;
                    // Selects pending, non-raw segments, excluding fastplay type 2 and errorType
                    // 10.
                    String segWhere = "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1";

                    downloadCursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + iUuid),
                            null, segWhere, null, downOrder);
                    int reject = 0;
                    if(downloadCursor!=null && downloadCursor.moveToFirst()){
                        int segColumn = downloadCursor.getColumnIndex("_id");
                        do{
                            int segment = downloadCursor.getInt(segColumn);
                            if(loadedids.contains(segment))
                            {
                                reject++;
                                if (Log.shouldLog(CnCLogLevel.VERBOSE)) {
                                    Log.v("segment : " + segment + " for [" + iUuid + "] already loaded!! discarding...");
                                }
                            }else{
                            	VirtuosoFileSegment segFactory = new VirtuosoFileSegment(downloadCursor, this);
                                mDownloadCache.add(segFactory);
                            }
                            
                          }while(downloadCursor.moveToNext() && (mDownloadCache.size() < DOWNLOAD_CACHE));

                        // all rows were already loaded: widen the window and query again
                        if(reject==downloadCursor.getCount() && count<8) {
                            count++;
                            // Closed here because the finally block closes the cursor only once
                            // the loop is complete.
                            downloadCursor.close();
                        }
                        else {
                            complete = true;
                        }
                        if (Log.shouldLog(CnCLogLevel.DEBUG)) {
                            Log.d("Reject count / returned on download cursor: " + reject + " / " + mDownloadCache.size());
                        }
                    }
                    else {
                        complete = true;
                    }
                }
                catch(Exception e){
                    if(Log.shouldLog(CnCLogLevel.ERROR)) {
                        String message = "problem refreshCursor for [" + iUuid + "]";
                        Log.e(message, e);
                    }
                    // A query failure ends the refresh with whatever the cache holds; it is not
                    // retried.
                    complete = true;
                }
                finally {
                    if (complete) {
                        if(downloadCursor != null && !downloadCursor.isClosed()) {
                            downloadCursor.close();
                        }
                    }
                }   
            }
        }
        else{
            throw new IllegalArgumentException("Invalid Context");
        }
    }
    
    /** Generate a query string to be used for  querying the database with type queries
     *
     * @param type attribute value for 'type' of file (cannot be null, not empty if subtype is)
     * @param subType attribute value for sub type
     * @return the query string
     */
    private static String queryFromTypeInfo(String type, String subType)
    {
        // Must stay in step with argsFromTypeInfo so the number of placeholders matches the number
        // of arguments.
        String ret = "fileType=?"; // Default is find all matching just based on type with 1 arg
        
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType)) {
            // Case where both type and subtype provided - 2 args
            ret = "fileType=? AND fileSubtype=?"; 
        }
        else if (!TextUtils.isEmpty(subType)) {
            // Case where only sub type provided - 1 arg
            ret = "fileSubtype=?";
        }
        
        return ret;
    }
    
    /** Generates a list of arguments for the type info query
     *
     * @param type attribute value for 'type' of file (cannot be null, not empty if subtype is)
     * @param subType attribute value for sub type
     * @return array of arguments for the query
     */
    private static String[] argsFromTypeInfo(String type, String subType)
    {
        String[] ret;
        
        // Type "2" with subtype "x" gives {"2","x"}. With an empty type only the subtype is
        // passed. With an empty subtype the type is passed, even if it is empty too.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType)) {
            ret = new String[2];
            ret[0] = type;
            ret[1] = subType;
        }
        else if (!TextUtils.isEmpty(subType)) {
            ret = new String[1];
            ret [0] = subType;
        }
        else {
            ret = new String[1];
            ret [0] = type;
        }
        
        return ret;
    }
    
    /** Method to create a path for local storage of a segmented file.
     *
     * @param fragmentUrl remote url of the segment file
     * @param fragmentId the id for the segment to be downloaded
     * @param parentBasepath the base path for the parent asset
     * @param subtype the file sub type
     * @param isEncryptedSegment flag indicating whether or not the segment url is encrypted
     * @param fastplayType value of the fastplay property from the file
     * @param containsAd flag indicating that one of the segments is a dynamically inserted ad.
     * @return path to be used for downloading the segment
     */
    public static String generateSegmentFilePath(String fragmentUrl, int fragmentId, String parentBasepath, String subtype, boolean isEncryptedSegment, int fastplayType, boolean containsAd) {
        String folderChunk = VirtuosoFileSegment.fullSubtypePath(subtype);
         
        // Fastplay type 2 segments are stored under an "fp" folder. A subtype path "a/b" becomes
        // "fp/a/b", and a null one becomes just "fp".
        if (fastplayType == 2) {
        	folderChunk = "fp" + (folderChunk != null ? ("/" + folderChunk) : "");
        }
        
        String path = generatePathForSegmentInFile(fragmentUrl, folderChunk, fragmentId, parentBasepath, containsAd);
        
        // Encrypted segments keep the directory but swap the file name. For example ".../5-seg.ts"
        // becomes ".../key5.key".
        if (path != null && isEncryptedSegment) {
            path = path.substring(0, path.lastIndexOf("/")) + "/key" + fragmentId + ".key";
        }
        
        return path;  
    }
    
    private static String generatePathForSegmentInFile(String aFragmentUrl, String subfolder, int aFragmentId, String parentBasepath, boolean containsAd) {
        // An empty fragment URL returns null, as does any exception while building the path,
        // including a malformed URL.
        if( TextUtils.isEmpty(aFragmentUrl) ) 
            return null;
        String filename = null;
        try {
            StringBuilder buf = new StringBuilder();
            buf.append(parentBasepath);
            if(subfolder != null)
            {
                // The subfolder is appended directly after parentBasepath with no separator of its
                // own.
                buf.append(subfolder);
                buf.append("/");
                // must create the directory before we return, or writes will fail
                java.io.File dir = new java.io.File(buf.toString());
                if (!dir.exists()) { 
                    if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                        Log.d("Creating directory: " + buf.toString());
                    }
                    try {
                        // catch permission security exception
                        if (!dir.mkdirs()) {
                            if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                                Log.d("Did not create directory: " + buf.toString());
                            }
                        }
                    }
                    catch (java.lang.SecurityException ex) {
                        if(Log.shouldLog(CnCLogLevel.ERROR)) {
                            String message = "This exception has been handled gracefully.  Logging for tracking purposes.";
                            Log.e(message, ex);
                        }
                    }
                }
            }
            
            filename = Integer.toString(aFragmentId);
            // Ad segments get a random part in their name to avoid name collisions.
            if (containsAd) {
                // The UUID string has 36 characters, so substring(14) adds 22 random characters.
                // Id 12 then gives "ad-<22 chars>-12".
                filename = "ad-" + UUID.randomUUID().toString().substring(14)+"-"+filename;
            }
            java.net.URL furl = new java.net.URL(aFragmentUrl);
            String fpath = furl.getPath();
            int offset = fpath.lastIndexOf("/");
            offset++;
            String fstr = null;
            if(offset >= 0)
                fstr = fpath.substring(offset);
            
            // The last URL path segment is appended after the id. For example, id 12 with
            // ".../v/seg3.ts" gives "12-seg3.ts". A path ending in "/" gives "12.ts".
            if (!TextUtils.isEmpty(fstr)) {
                filename = filename + "-" + fstr;
            }
            else {
                filename = filename + ".ts";
            }
            buf.append(filename);
            
            filename = buf.toString();
        }
        catch (Exception ex) {
            if(Log.shouldLog(CnCLogLevel.ERROR)) {
                String message = "This exception was eaten with no action.  Logging for tracking purposes.";
                Log.e(message, new Object[]{ex});
            }
            filename = null;
        }
        return filename;    
    }
}

package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An asset whose content is a list of segment rows. The rows are kept in the segment provider
 * under CONTENT_URI + "/parent/" + iUuid, and their counts are mirrored in iFileState.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
    /**
     * Per-asset download progress. The fragment counts are plain ints, while the completion and
     * progress values are atomic.
     */
    public static final class SegmentedFileState {
        int iFragmentCount = 0;
        int iVideoFragmentCount = 0;
        AtomicInteger iCompletedCount = new AtomicInteger(0);
        AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
        AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();
        CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
    }

	/**
	 * Read once when the class loads. It only sets the initial capacity of the download cache.
	 */
	protected static final int DOWNLOAD_CACHE = DownloadSpec.Instance().getDownloadCacheSize();

	SegmentedFileState iFileState;
	List<IEngVirtuosoFileSegment> mDownloadCache = null;

    @Override
    public int addSegments(Context context, List<String> aFragmentUrls) {
        int segmentsAdded = 0;
        if (aFragmentUrls != null) {
            if (context != null) {
                ContentResolver cr = context.getContentResolver();
                if (verifyCanAdd(cr)) {
                    // Inserts in slices of at most 500. For example, 1200 URLs go in as [0,500),
                    // [500,1000) and [1000,1200).
                    int addBatch = 500;
                    ContentProviderClient client = null;
                    int processedSegments = 0;
                    int sublength = aFragmentUrls.size();
                    int rangeStart = 0;
                    int rangeEnd = Math.min(addBatch, sublength);

                    try {
                        client = cr.acquireContentProviderClient(clientProviderAuth());

                        // insert the urls in batches; stop once a batch is not fully inserted
                        while (processedSegments < sublength) {

                            List<String> stringsToAdd = aFragmentUrls.subList(rangeStart, rangeEnd);

                            ContentValues[] segmentContentValues = new ContentValues[stringsToAdd.size()];

                            for (int i = 0; i < stringsToAdd.size(); i++) {
                                segmentContentValues[i] = generateContentValues(stringsToAdd.get(i));
                                // Every added URL is stored with fileType 2. That is the type
                                // downloaderUpdateSegment counts as video and removeSegments
                                // filters on, so both fragment counters grow together below.
                                segmentContentValues[i].put("fileType", 2);
                            }

                            int recordsAdded = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), segmentContentValues);
                            processedSegments += recordsAdded;
                            segmentsAdded += recordsAdded;
                            // A batch that inserts fewer rows than it was given ends the loop by
                            // forcing processedSegments to sublength. Later URLs are never tried,
                            // and segmentsAdded counts only the rows that went in.
                            if (recordsAdded != stringsToAdd.size()) {
                                processedSegments = sublength;
                            }
                            rangeStart = processedSegments;
                            rangeEnd = Math.min((processedSegments + addBatch), sublength);
                        }
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                            CnCLogger.Log.e("failure bulk insert on fragment list", ex);
                        }
                    } finally {
                        if (client != null) {
                            client.release();
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid Context");
            }
        } else {
            throw new IllegalArgumentException("aFragmentUrls cannot be null");
        }

        // Runs on every path that gets past the argument checks: when verifyCanAdd refuses, when
        // the list is empty, and after a caught failure. In those cases the counts grow by only
        // what was inserted, which may be 0, and are still persisted.
        iFileState.iFragmentCount += segmentsAdded;
        iFileState.iVideoFragmentCount += segmentsAdded;
        persistSegmentCounts();
        return segmentsAdded;
    }

    @Override
    public void removeSegments(ContentResolver cr) {
        if (cr != null) {
            try {
                cr.delete(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                        + "/parent/" + iUuid), null, null);
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("failed removing segments", new Object[]{ex});
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid Resolver");
        }
    }

    @Override
    public void removeSegments(Context context, String where, String[] args) {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            try {
                int changedRows = cr.delete(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                        + "/parent/" + iUuid), where, args);
                // Counts are re-read from the provider only when rows were deleted. They are
                // persisted either way, and a failure skips both steps.
                if (changedRows > 0) {
                    iFileState.iFragmentCount = getSegmentCount(context, "isRaw=0", null);
                    int videoSegCount = getSegmentCount(context, "isRaw=0 AND fileType=2", null);
                    iFileState.iVideoFragmentCount = videoSegCount;
                }
                persistSegmentCounts();
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("failed removing segments", new Object[]{ex});
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment vfr) {
        // The marked-complete flag is cleared as it is consumed, so one completion adds to
        // iVideoCompletedCount only once. Only type 2 segments are counted, and iCompletedCount is
        // not touched here.
        if (vfr.isMarkedComplete()) {
            vfr.setMarkedComplete(false);
            if (vfr.getType() == 2) {
                iFileState.iVideoCompletedCount.getAndIncrement();
            }
        }
        return vfr.update(context, false);
    }

    @Override
    public int getCompletedCount(Context context) {
        int rval = 0;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            rval = completedCount(cr);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
        return rval;
    }

    /* package */ int completedCount(ContentResolver cr) {
        // The resolver is only null-checked. The count comes from the in-memory counter, not from
        // a query.
        if (cr != null) {
            return iFileState.iCompletedCount.get();
        } else {
            throw new IllegalArgumentException("Invalid cr");
        }
    }

    @Override
    public void initDownloadSegmentProvider() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d(" INITIALIZING SEGMENT PROVIDER");
        }
        // The cache is created lazily here and in getNextDownloadSegment, and it is dropped by
        // finalizeDownloadSegmentProvider.
        if (mDownloadCache == null) {
            mDownloadCache = new ArrayList<>(DOWNLOAD_CACHE);
        }
        boolean hasBeenDownloaded = isPending();
        if (hasBeenDownloaded) {
            // fastplay DASH asset (content type 8)
            if (super.iSupportFastPlay && super.iFastPlayReady && iContentType == 8) {
                Context context = CommonUtil.getApplicationContext();
                if (context != null) {
                    ContentResolver cr = context.getContentResolver();
                    Cursor cursor = null;
                    String errorTypeString = "errorType";
                    String segWhereStr = "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0";
                    try {
                        Uri parentUrl = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid);
                        cursor = cr.query(parentUrl, new String[]{"_id"}, segWhereStr, null, null);
                        // when no such segments exist, mark the fastplay segments pending again,
                        // reset the progress and hand the asset back to the download queue
                        if (cursor != null && cursor.getCount() == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("pending", 1);
                            cv.put(errorTypeString, 1);
                            cv.put("expectedSize", -1);
                            cv.put("contentLength", -1);
                            String segWhereStrUpdate = "isRaw=0 AND fastplay!=0";
                            cr.update(parentUrl, cv, segWhereStrUpdate, null);
                            iFileState.iVideoCompletedCount.set(0);
                            iFileState.iCompletedCount.set(0);
                            iFileState.FractionOfParentDownloaded.set(0.0);
                            iFileState.iSegmentPercent.set(0.0);
                            iFileState.iSegmentWeight.set(0.0);
                            // now update the assets in downloader
                            CommonUtil.getDIAssetHelper().getAssetManager().getDownloadQueue()
                                    .updateFromDownloader(this, true);

                        }
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                            CnCLogger.Log.w("Issue with checking segments on fastplay DASH asset prior to download" + ex.getMessage());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void finalizeDownloadSegmentProvider() {
        if (mDownloadCache != null) {
            mDownloadCache.clear();
            mDownloadCache = null;
        }
    }

    @Override
    public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context) {
        // A fresh empty set, so no segment ids are excluded.
        return getNextDownloadSegment(context, new HashSet<>());
    }

    @Override
    public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> loadedids) {
        if (mDownloadCache == null || mDownloadCache.isEmpty()) {
            if (mDownloadCache == null) {
                mDownloadCache = new ArrayList<>(DOWNLOAD_CACHE);
            }
            refreshDownloadCache(context, loadedids);

            //while the download cache is empty and no download error is set, keep
            // waiting for parsing to provide segments to download
            while (mDownloadCache.isEmpty() && super.iDownloadErrorType == -1) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.dev("checking in early downloading");
                }
                try {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.v("Waiting on parsing complete to check next download segment");
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CnCLogger.Log.w("Failed to delay on waiting for parsing to complete during request for next segment");
                }
                refreshDownloadCache(context,loadedids);
                updateDownloadStatusFromDB(context);
            }
        }
        IEngVirtuosoFileSegment rval = null;
        if (!mDownloadCache.isEmpty()) {
            // Takes from the head, so segments come out in the order refreshDownloadCache loaded
            // them.
            rval = mDownloadCache.remove(0);
        }
        return rval;
    }

    @Override
    public List<IEngVirtuosoFileSegment> pendingFragments(Context context) {
        if (context != null) {
            List<IEngVirtuosoFileSegment> rval = new ArrayList<>();
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            int offset = 0;
            int limit = 1000;
            // SQLite "LIMIT offset, count" form, starting as "0, 1000".
            String limitPaging = "" + offset + ", " + limit;
            String segWhereStr = "pending=1";
            try {
                cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid), null,
                        segWhereStr, null, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                // Reads pages of 1000 rows, ordered by segIndx then _id so that page boundaries
                // are stable. With 2500 pending rows, the offsets are 0, 1000 and 2000, and the
                // empty page at 3000 ends the loop.
                while (cursor != null && cursor.getCount() > 0) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.i("retrieving paged fragment results: [" + cursor.getCount() + ", " + limitPaging + "]");
                            }
                    if (cursor.moveToFirst()) {
                        do {
                            VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                            rval.add(vfs);
                        }
                        while (cursor.moveToNext());
                    }
                    //iterate paging up
                    offset += limit;
                    limitPaging = "" + offset + ", " + limit;
                    cursor.close();
                    cursor = null;
                    cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                    + "/parent/" + iUuid), null,
                            segWhereStr, null, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                }
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
            return rval;
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public int addSegments(List<String> aFragmentUrls) {
        int rval = addSegments(CommonUtil.getDIAssetHelper().getAppContext(), aFragmentUrls);
        // Adding segments resets the stored segment weight to zero.
        iFileState.iSegmentWeight.setAndGet(0.0);
        return rval;
    }

    @Override
    public List<ISegment> getSegments() {
        return getSegments(CommonUtil.getDIAssetHelper().getAppContext());
    }

    @Override
    public List<ISegment> getAllSegments(Context context) {
        return getSegments(context, null, null);
    }

    /**
     * Returns the lowest-_id matching row of this asset, or null when nothing matches or the query
     * fails.
     */
    @Override
    public ISegment getSingleSegment(Context context, String where, String[] args) {
        VirtuosoFileSegment rval = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                            + "/parent/" + iUuid), null,
                    where, args, "_id ASC LIMIT 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                rval = vfs;
            }
        } catch (Exception ex) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return rval;
    }

    /**
     * Returns a segment by a database id
     * @param context the context
     * @param id the database id of the segment
     * @return the segment
     */
    @Override
    public ISegment getSegmentById(Context context, int id) {
        // Yields null when this asset has no segment with that id.
        String where = "_id=?";
        String[] args = new String[]{Integer.toString(id)};
        return getSingleSegment(context, where, args);
    }

    /**
     * Returns the segments of this asset matching the selection, read in pages.
     *
     * @param context the context used to query the segments
     * @param where the selection
     * @param args the selection arguments
     * @return A list of the segmented files that make up the asset.
     */
    @Override
    public List<ISegment> getSegments(Context context, String where, String[] args) {
        if (context != null) {
            List<ISegment> rval = new ArrayList<ISegment>();
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            int offset = 0;
            int limit = 1000;
            String limitPaging = "" + offset + ", " + limit;
            try {
                cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid), null,
                        where, args, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                // Same paging as pendingFragments, with the caller's selection. A null where
                // returns every segment of the asset.
                while (cursor != null && cursor.getCount() > 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("retrieving paged fragment results: [" + cursor.getCount() + ", " + limitPaging + "]");
                    }
                    if (cursor.moveToFirst()) {
                        do {
                            VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                            rval.add(vfs);
                        }
                        while (cursor.moveToNext());
                    }
                    //iterate paging up
                    offset += limit;
                    limitPaging = "" + offset + ", " + limit;
                    cursor.close();
                    cursor = null;
                    cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                    + "/parent/" + iUuid), null,
                            where, args, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                }
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
            return rval;
        } else {
            throw new IllegalArgumentException("Invalid Context");

        }
    }

}

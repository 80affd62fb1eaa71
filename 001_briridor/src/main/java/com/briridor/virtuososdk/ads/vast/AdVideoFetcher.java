/*
 * Keeps cached ad media in step with downloads by posting work to one background HandlerThread. A
 * refresh repeatedly hands the first row of the media download queue to the downloader as a
 * secondary item. It then prunes adverts whose files are unusable and cached media no creative
 * slot references. The running flag lets only one refresh be queued or in progress: update sets
 * it, and the handler clears it after refreshAdMediaCache returns. Downloader callbacks arrive
 * through downloadUpdate and write error counts, progress and completion back to the ad video
 * cache rows.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.briridor.virtuososdk.database.impl.provider.AdCreativeSlot;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdVideoFetcher implements DownloaderInterfaces.SecondaryDownloaderObserver {

    /**
     * Runs on the fetcher's own looper, so refreshes and cleanup checks execute one at a time in
     * posting order. Being static, it gets the fetcher instance from message.obj rather than
     * holding a reference.
     */
    private static class FetcherHandler extends Handler {
        public FetcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // refresh the ad media download queue
                case 1: {
                    if (message.obj == null) {
                        CnCLogger.Log.e("Fetcher message missing obj");
                        return;
                    }
                    AdVideoFetcher fetcher = (AdVideoFetcher) message.obj;
                    // Catching everything keeps one failed refresh from killing the looper thread,
                    // and it ensures the running flag below is still cleared.
                    try {
                        fetcher.refreshAdMediaCache();
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Caught exception in refresh Ad media", ex);
                        }
                    }
                    // Clearing the flag only after the refresh returns lets the next update() call
                    // post a new refresh. update() set the flag before posting, so getAndSet is
                    // expected to see true.
                    if (!fetcher.running.getAndSet(false)) {
                        CnCLogger.Log.e("Stopping ad fetcher which is already marked not running");
                    }
                    break;
                }
                // ad cleanup check
                case 2: {
                    if (message.obj == null) {
                        CnCLogger.Log.e("Fetcher message missing obj");
                        return;
                    }
                    AdVideoFetcher fetcher = (AdVideoFetcher) message.obj;
                    try {
                        // A cleanup check runs only the pruning step; it neither drains the
                        // download queue nor touches the running flag.
                        fetcher.removeExpiredAds();
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Caught exception in ad cleanup check", ex);
                        }
                    }
                    break;
                }
                default:
                    CnCLogger.Log.e("Unrecognised message");
            }
        }
    }

    private final HandlerThread handlerThread;
    private final FetcherHandler handler;
    private DownloaderInterfaces.IDownloader downloader;
    private Context context;
    private ContentResolver contentResolver;
    private String authority;
    /**
     * True from the moment update() posts a refresh until the handler thread finishes it.
     */
    private AtomicBoolean running;
    /**
     * Columns of file rows that removeExpiredAds reads to decide whether an advert's asset is
     * still usable.
     */
    private static final String[] FILE_PROJECTION = {
            "_id",
            "contentState",
            "errorType"

    };

    public AdVideoFetcher(DownloaderInterfaces.IDownloader downloader) {
        this.downloader = downloader;
        // The thread is started before the handler is built because the handler binds to the
        // thread's looper, which exists only once the thread runs.
        handlerThread = new HandlerThread("DownloaderMessages");
        try {
            handlerThread.start();
        } catch (IllegalStateException ex) {
            CnCLogger.Log.a("Failed to start message handler thread on downloader. Nothing will download");
        }
        handler = new FetcherHandler(handlerThread.getLooper());
        context = CommonUtil.getApplicationContext();
        contentResolver = context.getContentResolver();
        // The context, resolver and authority are resolved once here and reused to build every
        // content URI below.
        authority = CommonUtil.getAuthority(context);
        running = new AtomicBoolean(false);
    }

    /**
     * Each pass re-queries the queue and starts the download of its first row. The loop ends when
     * the queue is empty, when the downloader refuses the item, or when any step throws. Pruning
     * then follows.
     */
    private void refreshAdMediaCache() {
        Cursor c = null;
        boolean cancelled = false;
        try {
            while (!cancelled) {
                try {
                    c =  contentResolver.query(AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority),
                            AdVideoCache.DEFAULT_PROJECTION,null,  null,null);
                    // start downloading ad media, or exit if there is nothing to download yet
                    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                        if (!startDownload(c)) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("Fetch video content failed on cancellation or missing data. Cancelling loop.");
                            }
                            cancelled = true;
                        }
                    } else {
                        cancelled = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("No ad media downloads outstanding");
                        }
                    }
                } catch (Exception ex) {
                    cancelled = true;
                    CnCLogger.Log.w("Completing refreshAdMediaCache with exception: " + ex.getMessage());
                } finally {
                    // Closing and nulling the cursor on every pass stops each new query from
                    // leaking the previous cursor. It also keeps the outer finally from closing it
                    // twice.
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
            // Runs however the loop ended. An exception thrown here propagates to the handler's
            // catch.
            removeExpiredAds();

        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Removes adverts whose files are no longer usable, then removes cached ad media files that are no longer
     * referenced by any creative slot.
     */
    private void removeExpiredAds() {
        Cursor c = null;
        Cursor files = null;

        try {
            c = contentResolver.query(Advert.Columns.CONTENT_URI(authority), Advert.DEFAULT_PROJECTION, null, null, null);
            if (c != null && c.getCount() > 0) {
                // Maps each asset id to the advert row ids that use it. Several adverts can share
                // one asset, so ids are collected in a list per asset.
                ArrayMap<Integer, ArrayList<Integer>> assets = new ArrayMap<>();
                int adID = c.getColumnIndex("_id");
                int assetID = c.getColumnIndex("assetid");
                boolean more = c.moveToFirst();

                // step 1, list all asset ids locally listed
                while (more) {
                    int id = c.getInt(adID);
                    int asset = c.getInt(assetID);
                    ArrayList<Integer> ids = assets.get(asset);
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(id);
                    assets.put(asset, ids);
                    more = c.moveToNext();
                }

                // Step two - list files with ad support
                files = contentResolver.query(File.FileColumns.CONTENT_URI(authority), FILE_PROJECTION, "adSupport>0", null, null);
                // If no ad-supported file rows exist, more is false and every advert listed above
                // is deleted.
                more = files != null && files.moveToFirst();
                int idIndex = 0;
                int statusIndex = 0;
                int errorIndex = 0;
                if (more) {
                    idIndex = files.getColumnIndex("_id");
                    statusIndex = files.getColumnIndex("contentState");
                    errorIndex = files.getColumnIndex("errorType");
                }

                // Ads of files in content state 0 without error type 11 or 14 are kept
                while (more) {
                    int id = files.getInt(idIndex);
                    if (assets.containsKey(id)) {
                        int eType = files.getInt(errorIndex);
                        int status = files.getInt(statusIndex);

                        // Example: adverts 5 and 6 both use asset 12. If file 12 has contentState
                        // 0 and errorType 3, key 12 is removed and both adverts survive. If file
                        // 12 is missing, has another state, or has errorType 11, both are deleted.
                        if (status == 0 && eType != 11 && eType != 14) {
                            assets.remove(id);
                        }
                    }
                    more = files.moveToNext();
                }

                // Anything still in map is old and needs to be cleaned up
                if (assets.size() > 0) {
                    for (ArrayList<Integer> al : assets.values()) {
                        for (Integer id : al) {
                            // Each advert is deleted by its own row id. A count other than 1 is
                            // only logged, and the remaining deletions continue.
                            int deleted = contentResolver.delete(ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(authority), id), null, null);
                            if ( deleted != 1) {
                                CnCLogger.Log.w("Deleted " + deleted + " rows in ad expiry checks");
                            }
                        }
                    }
                }
            }
        } finally {
            // Both cursors are closed here because the second phase reuses c for a different
            // query.
            if (files!=null && !files.isClosed()) {
                files.close();
            }
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }

        /**
         * Second step: iterate over all advert media rows and look for a matching creative slot. If it's missing,
         * delete the file it's pointing to and remove the row.
         */
        c = null;
        Cursor slots = null;
        HashSet<Integer> seen = new HashSet<>();
        try {
            // Only mfid is projected, so it is read at column 0. The seen set holds every media
            // file id referenced by a creative slot.
            slots = contentResolver.query(AdCreativeSlot.Columns.CONTENT_URI(authority), new String[]{"mfid"}, null, null, null);
            boolean more = slots != null && slots.moveToFirst();

            // step 1, list all media files referenced in ad slots
            while (more) {
                int mid = slots.getInt(0);
                seen.add(mid);
                more = slots.moveToNext();
            }

            // Cache rows are matched against seen by their _id, so a cache row id stands for the
            // media file id a slot points to.
            c = contentResolver.query(AdVideoCache.Columns.CONTENT_URI(authority), AdVideoCache.DEFAULT_PROJECTION, null, null, null);
            more = c != null && c.moveToFirst();
            int adID = 0;
            int fileCol = 0;
            // step 2, parse ad video elements. If we have it in the set, nothing further to do, otherwise delete the file and row
            if (more) {
                adID = c.getColumnIndex("_id");
                fileCol = c.getColumnIndex("filePath");
            }

            while (more) {
                int id = c.getInt(adID);
                // Example: slots reference 3 and 7, and the cache holds rows 3, 4 and 7. Only row
                // 4 has its file removed from disk and then its row deleted.
                if (!seen.contains(id)) {
                    deleteFile(c.getString(fileCol));
                    contentResolver.delete(ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), id), null, null);
                }
                more = c.moveToNext();
            }
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
            if (slots!=null && !slots.isClosed()) {
                slots.close();
            }
        }
    }

    private boolean startDownload(Cursor c) {
        // The cursor must already be on a row; the media file is built from the row's current
        // position.
        VirtuosoAdMediaFile file = new VirtuosoAdMediaFile(c);
        boolean newItem = false;

        Bundle b = new Bundle();
        b.putParcelable("download_file_data", file);
        // Passes the file under "download_file_data" with this fetcher as observer, so progress
        // comes back through downloadUpdate. A false result ends the refresh loop. After cleanup()
        // the downloader is null, and the resulting exception ends the loop through its catch.
        newItem = downloader.NewSecondaryItem(b, this);
        return newItem;
    }

    private void updateFile(VirtuosoAdMediaFile vFile, boolean complete) {
        // On completion, pending is cleared and the completion time is stored in whole seconds,
        // e.g. 1500 ms becomes 1. The row is then updated by the file's id with its download
        // content values.
        if ( complete ) {
            vFile.setPending(false);

            long now = new Date().getTime();
            vFile.setCompletionTime(now/1000);
        }
        contentResolver.update(ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), vFile.getId()), vFile.getDownloadUpdateContentValues(), null, null);
    }

    private void deleteFile(String path) {
        // A null or empty path is ignored.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        java.io.File file = new java.io.File(path);

        if (!file.canWrite()) {
            CnCLogger.Log.w("File deletion failed for: " + path + " not writable");
        }
        if ("/".equalsIgnoreCase(path)) {
            CnCLogger.Log.w("File deletion failed for: " + path + " cannot delete root");
        }
        // Directories are emptied first via deleteDirectory because File.delete removes only empty
        // directories.
        if (file.isDirectory()) {
            deleteDirectory(file);
        }
        if (!file.delete()) {
            CnCLogger.Log.w("File deletion failed for: " + path);
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("File deletion succeeded for: " + path);
        }
    }


    private void deleteDirectory(java.io.File directory) {
        // listFiles returns null when the path is not a readable directory, so nothing is removed
        // in that case.
        java.io.File[] contents = directory.listFiles();
        if (contents == null) {
            return;
        }
        // Recurses depth-first, so each subdirectory is emptied before its own delete is
        // attempted. A failure is logged and the remaining entries are still processed.
        for (int i = 0; i<contents.length;i++) {
            String value = contents[i].getPath();
            if ( contents[i].isDirectory()) {
                deleteDirectory(contents[i]);
            }
            if (!contents[i].delete()) {
                CnCLogger.Log.w("File deletion failed for: " + value);
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("File deletion succeeded for: " + value);

            }
        }
    }


    public void cleanup() {
        // Only the downloader reference is dropped; the handler thread keeps running, and later
        // refreshes end at startDownload.
        downloader = null;
    }

    /**
     * Schedules a refresh of the ad media download queue.
     * @return true if the call started the update, false otherwise
     */
    public synchronized boolean update() {
        boolean success = false;

        // compareAndSet admits one caller at a time. Calls made while a refresh is queued or
        // running return false and post nothing.
        if (running.compareAndSet(false, true)) {
            Message m = handler.obtainMessage(1);
            m.obj = this;
            handler.sendMessage(m);

            success = true;
        }
        return success;
    }

    public void checkAssetUpdate() {
        // Unlike update(), no flag is checked, so several cleanup checks can be queued. They run
        // in order with refreshes on the same thread.
        Message m = handler.obtainMessage(2);
        m.obj = this;
        handler.sendMessage(m);
    }

    @Override
    public void downloadUpdate(DownloaderInterfaces.IDownloader downloader,final int type, Parcelable data) {
        switch (type) {
            case 0:

                Bundle dle = (Bundle) data;
                VirtuosoEngineStatus es = dle.getParcelable("download_update_data");
                VirtuosoAdMediaFile adFile = null;
                // For engine status 5, the file carried in the status extras gets one more error.
                // Example: if the limit were 3, a file at count 2 goes to 3 and stops being
                // pending, so it is saved as no longer awaiting download.
                if ( es.status() == 5 ) {
                    adFile = es.extras().getParcelable("virtuoso_file");
                    if ( adFile != null ) {
                        long err = adFile.getErrorCount()+1;
                        adFile.setErrorCount(err);
                        if ( err >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue() ) {
                            adFile.setPending(false);
                        }
                        updateFile(adFile, false);
                    }
                }
                break;

            // These callback types need no change to the cache rows and are ignored.
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                break;

            // Progress updates, and the file states the downloader saves (under "virtuoso_file"),
            // persist the file state without marking it complete. Failures are logged and do not
            // stop callback handling.
            case 2:
            case 37:

                Bundle progressBundle = (Bundle) data;
                VirtuosoAdMediaFile file = progressBundle.getParcelable(progressBundle.containsKey("virtuoso_file") ? "virtuoso_file" : "download_update_data");
                try {
                    updateFile(file, false);
                }catch(Exception ex) {
                    CnCLogger.Log.w("Handled exception in saving ad progress update, " + ex.getMessage());
                }
                break;

            case 3:
                Bundle completeData = (Bundle) data;
                VirtuosoAdMediaFile completed = completeData.getParcelable("download_update_data");

                Cursor c = null;
                try {
                    // The row is re-read by id, and the completed state is written only if the row
                    // still exists. The media file built from the cursor is not kept; the values
                    // of completed are the ones saved.
                    c = contentResolver.query(ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), completed.getId()),
                            AdVideoCache.DEFAULT_PROJECTION, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        new VirtuosoAdMediaFile(c);
                        updateFile(completed, true);
                    }
                } catch (Exception ex) {
                    // Any failure, including a missing completed file, is logged with an empty
                    // message and does not propagate to the downloader.
                    CnCLogger.Log.e("");
                 }finally {
                    if (c!=null && ! c.isClosed()) {
                        c.close();
                        c = null;
                    }
                }
                break;

            default:
                CnCLogger.Log.e("unhandled download callback type " + type);
        }
    }
}

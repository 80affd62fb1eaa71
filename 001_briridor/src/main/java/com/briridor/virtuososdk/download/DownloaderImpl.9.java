package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the downloader, as the download control and as the rejection handler for its executors.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl,
        RejectedExecutionHandler {

    /**
     * The maximum number of download attempts for a file before failing the download.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;


    VirtuosoEngineStatus engineStatus = null;
    private Bundle extras = new Bundle();

    private IEventInstance eventInstance;

    ExecutorService executor;
    ExecutorService backgroundExecutor;

    //thread pools

    CnCThreadPoolExecutor threadPool;

    /**
     * The download thread instance if downloading or null.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    
    /**
     * A pending thread instance
     */
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    private CnCReentrantLock downloadLock;

    private DownloaderInterfaces.DownloadProvider downloadProvider;

    private IInternalBackplaneSettings backplaneSettings;


    /**
     * Object used to synchronize thread methods
     */
    private final Object syncLock = new Object();

    private HandlerThread handlerThread;




    /**
     * Holds a stop request flag that is checked before each file segment,
     * together with two counters that are passed on when a download is stopped.
     */
    public static class DownloadStop {
        /**
         * The flag is volatile and its accessors are synchronized. blockCount and failureCount are
         * plain fields, cleared only by reset().
         */
        private volatile boolean stopRequested = false;
        int blockCount = 0;
        int failureCount = 0;

        public synchronized void stop(boolean value) {
            stopRequested = value;
        }

        public synchronized boolean isSet() {
            return stopRequested;
        }

        synchronized void reset() {
            stopRequested = false;
            blockCount = 0;
            failureCount = 0;
        }
    }

    /**
     * This structure contains a total bytes count field that
     * is used to update the current size in an asset.
     */
    private static class ByteCounter {
        /**
         * Only addBytes is synchronized. The other fields, and reads of totalBytes, are accessed
         * directly.
         */
        boolean active = false;
        long totalBytes = 0;
        int count = 0;

        public synchronized void addBytes(long bytesIn) {
            totalBytes += bytesIn;
        }
    }

    /**
     * Our predicate class that tests for dependencies
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>
    {
        private List<DownloadTask> dependencies;
        public DependencyPredicate( List<DownloadTask>dependencies ) 
        { 
            this.dependencies = dependencies;
        }

        @Override
        public boolean complete( DownloadTask testTask )
        {
            // Non-interruptible tasks always count as complete. An interruptible task is complete
            // only when it supersedes none of the listed tasks, so an empty list yields true.
            if ( testTask.isInterruptible() == true ) 
            {
                for( DownloadTask currentTask : dependencies )
                {
                    // an interruptible task is not complete while it supersedes one of the listed tasks
                    if ( ( testTask.supersedes( currentTask ) == true ) )
                    {
                        CnCLogger.Log.dev("Dependancy : " + currentTask + " not yet complete for " + testTask );
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + testTask  + "completed ");
            }
            return true;
        }
    }

    /**
     * Thread that downloads a file asset or the segments of a segmented asset.
     */
    static class DownloadThread extends Thread {
        private IEngVAsset asset;
        private final DownloadState state;
        private final IDownloaderControl control;
        private final DownloadStop stop;
        private final ByteCounter progress;
        private Bundle requestHeaders;
        private AtomicInteger attempts = new AtomicInteger();
        private DownloaderImpl owner;
        private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
        private Integer killCode = null;
        private List<Integer> failureCodes = new ArrayList<>();
        private final Object killLock = new Object();
        private boolean done = false;

        /**
         * Downloads a single segment, retrying on network and storage errors.
         * @param asset asset
         * @param segment segment
         * @param options options
         * @param abortRequested abort requested
         * @return status
         */
        private int downloadFileSegment(IEngVSegmentedFile asset, IEngVirtuosoFileSegment segment, int options, AtomicBoolean abortRequested) {
            // Returns 0 on success. Any other status gives the segment the failure status from
            // statusForFailure and posts a segment update message instead of a completion message.
            boolean retry=false;
            int status = 0;
            int retrycnt=0,tocnt=0;
            int segstatus=segment.getDownloadStatus();
            boolean unknownHostRetried=false;
            // When encryption keys are not downloaded, an encryption segment gets zero sizes and
            // never touches the network. Its status stays 0, so it is marked complete below.
            if(asset.downloadEncryptionKeys()==false&&segment.isEncryptionSegment())
            {
                segment.setExpectedSize(0);
                segment.setCurrentSize(0);
                segment.setContentLength(0);

            }
            else {

                // when in stopping state initiate the killing process and
                // log out
                if (stop.isSet()) {
                    int blockCount = stop.blockCount;
                    int blockFailures = stop.failureCount;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("download fragment (): Download being stopped: " + blockCount);
                    control.removeHandlerPermissionCheck();
                    return abortDownload(blockCount, blockFailures);
                }

                // check whether checkPermissions matches download mode
                // if it is not allowed break out
                if (owner.checkPermissions() != 0) {
                    int allow = owner.checkPermissions();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Downloads " + "(fragment ) not permitted: " + allow);
                    control.removeHandlerPermissionCheck();
                    return rejectDownload(allow);
                }

                // create file if needed
                if (TextUtils.isEmpty(segment.internalFilePath())) {
                    segment.generateFilePath();
                }
                // Set before the first attempt. Every later exit replaces it, either by
                // markComplete or by a status from statusForFailure.
                segment.setDownloadStatus(2);

                // open a connection and attempt read from it (with retries for network errors)

                do {
                    // partial size of file so far
                    double partial = segment.getCurrentSize();
                    double total=0;

                    if (retry) {
                        CnCLogger.Log.w("downloadFrag(): Network failure -- trying again for fragment: "
                                + segment.getRemotePath());
                        CnCLogger.Log.w("downloadFrag(): bytes read on the previous attempt: "
                                + progress.totalBytes);
                        retry = false;
                    }
                    try {
                        status = downloadSegment(segment, options, abortRequested);
                        // Status 513 gets one extra attempt before the shared retry loop below.
                        // The flag is never cleared, so this happens only once per call of this
                        // method.
                        if(513==status && !unknownHostRetried) {
                            unknownHostRetried=true;
                            //retry once
                            status = downloadSegment(segment, options, abortRequested);
                        }
                        //retry a few more times on these statuses
                        if(10==status||9==status||513==status||6==status) {
                            // With MAX_DOWNLOAD_ERRORS at 3, count starts at 1 and the loop breaks
                            // when it reaches 3, so at most two more attempts follow. A first
                            // result of 513 can therefore lead to four calls of downloadSegment in
                            // one pass.
                            int count=1;
                            while(10==status||9==status||513==status||6==status) {
                                if (count >= DownloaderImpl.MAX_DOWNLOAD_ERRORS)
                                    break;
                                status = downloadSegment(segment, options, abortRequested);
                                count++;
                            }

                        }

                    } catch (UnknownHostException exception) {
                        CnCLogger.Log.w("Network unavailable -- Received unknown host exception: "
                                + exception.getMessage());
                        //send the broadcast
                        CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST",
                                LocalWifiMonitor.class);
                        status = 7;
                        retry = true;
                        // give up after too many errors without any data downloaded
                        total = segment.getCurrentSize() - partial;
                        ++retrycnt;// increase the retry by 1
                        // The limit applies only when the last pass added no bytes. For example,
                        // on the third failure with the size unchanged, retry is cleared.
                        if (retrycnt >= DownloaderImpl.MAX_DOWNLOAD_ERRORS && !CommonUtil.DoubleCompare.greaterThan(total, 0)) {
                            retry = false;
                        }
                    } catch (SocketTimeoutException exception) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log
                                .dev("Socket timeout on: " + segment.getId() + " with count: " + tocnt);
                        status = 7;
                        retry = true;
                        // Timeouts have their own counter and do not add to retrycnt. Three
                        // timeouts end the retries whether or not bytes arrived.
                        ++tocnt;
                        if(tocnt>=DownloaderImpl.MAX_DOWNLOAD_ERRORS)
                            retry=false;
                    } catch (FileNotFoundException exception) {
                        retry = true;
                        //check for no space left on device and if found alter error
                        //type
                        boolean nofile=false;
                        ExternalStorageInfo ext=ExternalStorageInfo.getInstance();
                        ext.update();
                        if(ext.isMounted())
                        {
                            double spaceLeft = ext.getBytesFree();
                            // Less than 8192 free bytes on mounted storage is treated as out of
                            // space and reported as status 5. When storage is not mounted, this
                            // check is skipped.
                            if(spaceLeft<8192)
                            {
                                nofile=true;
                            }
                        }

                        if(nofile==true) {
                            status = 5;
                            // total is not recomputed in this branch, so it is still 0 and retry
                            // is cleared.
                            retry = CommonUtil.DoubleCompare.greaterThan(total, 0);
                        }
                        else
                        {

                            //file not found on the system, check if the
                            // directory is readable and writable
                            boolean blocked=true;
                            // Test to ensure we can read and write to this directory
                            try {
                                // Any exception while probing the directory leaves blocked true,
                                // which ends the retries with status 25.
                                File hl=new File(((ISegmentedAsset) asset).getLocalBaseDir());
                                if (hl.exists())
                                    if (hl.canRead())
                                        if (hl.canWrite())
                                            blocked=false;

                            } catch (Exception e) {
                                //Nothing to do here.. We'll just assume that write is not allowed
                            }

                            if(blocked){
                                status = 25;
                                retry=false;
                            }
                            else
                            {
                                //we still get a FNF exception so keep trying anyway
                                status = 8;
                                ++retrycnt;// increase the retry by 1
                                if(retrycnt>=DownloaderImpl.MAX_DOWNLOAD_ERRORS&&!CommonUtil.DoubleCompare.greaterThan(total, 0))
                                    retry=false;
                            }
                        }
                    } catch (IOException exception) {
                        // An internal abort is reported as 519 and leaves retry unset, so the loop
                        // ends.
                        if (abortRequested.get()) {
                            // the connection was aborted internally
                            status = 519;
                        } else {
                            CnCLogger.Log.w("downloadFrag(): IOException: " + exception.getMessage());
                            status = 7;
                            String message = exception.getMessage();
                            // The error text is matched for ENOENT (status 8) and ENOSPC (status
                            // 5) before falling back to a free space check.
                            if (message != null && message.contains("ENOENT")) {
                                status = 8;
                                CnCLogger.Log.w("Blocked on file access: ", exception);
                            } else if(message != null && message.contains("ENOSPC")) {
                                status = 5;
                                CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 1");
                            } else {
                                // we did not run out of space, but let's check the
                                // amount of physical memory left on device
                                try {
                                    //Use our cache here
                                    ExternalStorageInfo ext=ExternalStorageInfo.getInstance();
                                    ext.update();
                                    double spaceLeft = ext.getBytesFree();
                                    if (spaceLeft < 8192) {
                                        status = 5;
                                        CnCLogger.Log.w("downloadFrag(): IOException: NO SPACE CHECK 2");
                                    }
                                } catch (Throwable ex) {
                                    // assume no space if can't find amount
                                    status = 5;
                                }
                            }

                            retry = true;
                            ++retrycnt;// increase the retry by 1
                            if(retrycnt>=DownloaderImpl.MAX_DOWNLOAD_ERRORS&&!CommonUtil.DoubleCompare.greaterThan(total, 0))
                                retry=false;
                        }

                    } catch (Throwable throwable) {
                        CnCLogger.Log.w("Network problem -- unknown error: " + throwable.getMessage());
                        status = 7;
                        retry = true;
                        // give up after too many errors without any data downloaded
                        total = segment.getCurrentSize() - partial;
                        ++retrycnt;// increase the retry by 1
                        if (retrycnt >= DownloaderImpl.MAX_DOWNLOAD_ERRORS && !CommonUtil.DoubleCompare.greaterThan(total, 0)) {
                            retry = false;
                        }
                    }

                    // too many errors: report the failed state of the segment
                    if (retrycnt >= DownloaderImpl.MAX_DOWNLOAD_ERRORS||tocnt >= DownloaderImpl.MAX_DOWNLOAD_ERRORS) {
                        CnCLogger.Log.e("c[ " + this.state.name + "] No internet connection: connection not usable");
                        segment.setDownloadStatus(statusForFailure(status, true));
                        owner.addSegmentUpdateMessage(asset, segment, this);

                        if(status!=7)
                            return status;
                        if (segstatus == 7)
                            return 518;
                    }
                } while (retry && (!abortRequested.get()));
            }
            // if status indicates success then we succeeded and return OK status
            if (status == 0) {
                segment.markComplete();
            } else {
                segment.setDownloadStatus(statusForFailure(status, true));
            }
            // clear the file path when storage ran out before anything was written
            if (segment.getDownloadStatus() == 5) {
              // Only a segment left with status 5 and no bytes written loses its file path. A
              // partly written file keeps its path.
              if( segment.getCurrentSize() <= 0)
                    segment.setFilePath(null);
            }
            if (status == 0) {
                // A size mismatch is only logged; the segment stays complete.
                if(!owner.isSegmentSizeValid(segment))
                    CnCLogger.Log.w("Fragment marked complete wrong size");
                owner.addSegmentMessage(asset, segment, this);
            } else {
                owner.addSegmentUpdateMessage(asset, segment,  this);
            }

            return status;
        }

        /**
         * Fetches the remote size of a segment with a HEAD request so that completion can be
         * checked against it.
         */
        private void prefetchSize(IEngVirtuosoFileSegment segment)
        {
            //we need to load content length in order to check when download is complete
            if(segment.getExpectedSize()>0||segment.isEncryptionSegment())
                return;

            // we need to get the file size here
            HttpURLConnection connection = null;
            try {

                URL url = new URL(segment.getRemotePath());
                connection = this.openConnection(url);
                // apply all the custom header properties
                applyExtraHeaders(connection, requestHeaders);
                applyExtraHeaders(connection, ((IAsset) asset).getCustomHeaders());
                applyExtraHeaders(connection, segment.getCustomHeaders());
                // we do a head request to get the remote size
                connection.setRequestMethod("HEAD");
                connection.connect();
                int responseCode = 0;
                responseCode = connection.getResponseCode();
                // Only a 2xx reply sets the expected size. Other replies and any exception leave
                // it unchanged, and the connection is disconnected in every case.
                if (responseCode >= 200 && responseCode < 300) {
                    double remotesize = getRemoteSize(connection, true);
                    segment.setExpectedSize(remotesize);
                    owner.addSegmentUpdateMessage((IEngVSegmentedFile) asset, segment, this);
                }
            } catch (Exception ex)
            {
                CnCLogger.Log.w("Encountered issue while trying to prefetch size on low segment count asset: " + ex.getMessage());
            }
            finally {
                if (connection!=null) connection.disconnect();
            }

        }


        /**
         * Downloads the segments of a segmented file, one after another when the
         * asset has few segments, otherwise through a segment downloader.
         * @param asset the asset to download
         * @param options download options
         * @param latch countdown latch for finish
         */
        private void downloadAllSegments(IEngVSegmentedFile asset, int options, CountDownLatch latch)
                throws IOException {
            ISegmentQueryResult p = null;
            int segCount = ((ISegmentedAsset) asset).getTotalSegments();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Segmented asset has segment count of:  " + segCount);

            // && binds tighter than ||, so type 10 assets always take the sequential path, and
            // type 8 assets only with fewer than 8 segments. Every other asset goes to
            // SegmentDownloader.
            if (((ISegmentedAsset) asset).segmentedFileType() == 8 && segCount < 8 || ((IIdentifier) asset).getType() == 10) {
                asset.initDownloadSegmentProvider();
                done = true;

                attempts.set(0);
                int fstatus = 0;
                AtomicBoolean abortRequested = new AtomicBoolean(false);
                try {
                    try
                    {
                        // mark the segments pending and fetch their expected sizes
                        p = asset.queryDownloadSegments(state.context);

                        // A null segment ends the prefetch early, and segments of other types are
                        // skipped. Failures here are logged and do not prevent the downloads
                        // below.
                        while (p.hasNext()) {
                            ISegment s = p.next();
                            if (s == null) break;
                            if (s instanceof IEngVirtuosoFileSegment) {
                                IEngVirtuosoFileSegment seg = (IEngVirtuosoFileSegment) s;
                                seg.setDownloadStatus(2);
                                prefetchSize(seg);
                            }
                        }
                    } catch (Exception ex) {
                        CnCLogger.Log.w("Encountered issue while iterating segments in low segment count asset to prefetch sizes: " + ex.getMessage());
                    } finally {
                        if (null != p)
                            p.close();
                    }
                    // download the segments one at a time
                    IEngVirtuosoFileSegment segment;
                    while ((segment = (IEngVirtuosoFileSegment) asset.getNextDownloadSegment(CommonUtil.getApplicationContext())) != null) {
                        fstatus = 0;
                        // A 516 result restarts the same segment with no limit. A stop request
                        // replaces the result with killCode, which ends the repeat unless killCode
                        // is 516.
                        do {
                            // a throughput drop restarts the segment download
                            if (fstatus == 516 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
                            fstatus = downloadFileSegment(asset, segment, options, abortRequested);
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("fragment download returned  mstatus: " + this.attempts.get() + " fstatus: " + fstatus);
                            if(stopRequested2.get())
                                fstatus = killCode;
                        }while (fstatus == 516) ;
                        // attempts holds the last segment status here, not a count. It was reset
                        // to 0 before the loop.
                        this.attempts.set(fstatus);
                        if (fstatus != 0) {
                            // stop at the first failed segment
                            abortRequested.compareAndSet(false, true);
                            break;
                        } else {
                            ((IEngVAsset) asset).setStatusCode(segment.getLastStatusCode());
                        }
                    }
                    // Reached only when the loop ends without an exception.
                    progress.count = 0;
                } catch (Exception e) {
                    CnCLogger.Log.e("exception on fragment ", e);
                } finally {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("worker finished with abort " + abortRequested.get() + " mstatus: " + this.attempts.get());
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("Signalling complete");
                    // Counted down in finally, so a waiter is released even when the sequential
                    // path throws. Exceptions there are logged, not rethrown.
                    latch.countDown();
                }

            } else {
                new SegmentDownloader(asset, options, latch).startDownload();
            }
        }

        /**
         * Segment updates are posted through the owning downloader.
         */
        private void addSegmentUpdate(IEngVSegmentedFile asset, IEngVirtuosoFileSegment segment) {
            owner.postSegmentUpdate(asset, segment, this);
        }

        /**
         * Apply extra (custom) headers stored in the provides bundle to the
         * connection.
         * @param conn the url connection
         * @param headers the custom headers
         */
        private void applyExtraHeaders(HttpURLConnection conn, Bundle headers) {
            applyRequestProperties(conn, headers);
        }

        private void logHeaders(String label, Set<Map.Entry<String, List<String>>> headers) {
            // The string is built only at DEBUG level, so nothing is formatted otherwise.
            if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
                StringBuilder sb = new StringBuilder();
                sb.append(label);
                sb.append(":\r\n");
                for (Map.Entry<String, List<String>> entry : headers) {
                    sb.append("\t");
                    sb.append(entry.getKey());
                    sb.append(":[\r\n");
                    for (String val : entry.getValue()) {
                        sb.append("\t\t");
                        sb.append(val);
                        sb.append("\r\n");
                    }
                    sb.append("]\r\n");
                }
                CnCLogger.Log.dev(sb.toString());
            }
        }

    }
}

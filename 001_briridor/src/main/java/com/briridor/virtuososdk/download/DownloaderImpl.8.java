package com.briridor.virtuososdk.download;
import android.os.Bundle;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler{

    /**
     * Pairs a downloader with one of its download threads.
     */
    private static class DownloaderThreadPair {
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    public static class DownloadStop
    {

        private volatile boolean stopRequested = false;

        int blockCount = 0;
        int failureCount = 0;

        public synchronized void stop(boolean stop)
        {
            stopRequested = stop;
        }

        public synchronized boolean isSet()
        {
            return stopRequested;
        }

        /**
         * The flag and both counters are cleared together under the monitor.
         */
        synchronized void reset()
        {
            stopRequested = false;
            blockCount = 0;
            failureCount = 0;
        }
    }

    /**
     * Counters associated with an item's download progress.
     */
    private static class ByteCounter {
        boolean active = false;
        /** number of bytes counted for the current attempt */
        long totalBytes = 0;
        /** number of failed attempts since the last successful one */
        int  count = 0;

        public synchronized void addBytes(long value)
        {
            totalBytes += value;
        }
    }

    /**
     * Thread that runs the download of one asset.
     */
    static class DownloadThread extends Thread
    {

        /**
         * Controls progress of the download
         */
        private final IDownloaderControl control;

        /**
         * Keeps track of the byte count and failures of the current download
         */
        private final ByteCounter progress;

        /**
         * Receives download events
         */
        private final DownloaderInterfaces.DownloaderObserver observer;

        /**
         * Notification that this item can stop downloading, holds state around
         * blocks downloaded and failures
         */
        private final DownloadStop stop;

        /**
         * The backplane extension as required
         */
        private VSInternalExtension extension;

        /**
         * Backplane settings, checked before the backplane is initialized
         */
        private final IInternalBackplaneSettings backplaneSettings;

        /**
         * Allows to determine if we should run in fast or standard mode
         */
        private boolean fastPlay;

        /**
         * Holds the status reported by the segmented download
         */
        private AtomicInteger attempts = new AtomicInteger();

        private IEngVAsset asset;

        /**
         * State tracking
         */
        private final DownloadState state;

        private AtomicBoolean stopRequested2 = new AtomicBoolean(false);

        private List<Integer> failureCodes = new ArrayList<>();

        private DownloaderImpl owner;
        private boolean backplaneInitialized;

        /**
         * Retries one non-segmented asset until an attempt needs no retry, the connection is
         * judged unusable, stop is requested, or a budget runs out. Timeouts count in
         * timeoutCounter; unknown host, IO failures, a writable but unopenable file and any other
         * Throwable count in totalCounter. With MAX_DOWNLOAD_ERRORS at 3, the third failure of
         * either kind ends the loop.
         */
        private int downloadWithRetries(int connectionType, AtomicBoolean stopRequested) throws Exception{
            int statusCode;
            int totalCounter =0;
            boolean isReact = false;
            boolean connectionSuccess = false;
            int timeoutCounter = 0;
            while (true) {
                // Taken before each attempt so a failed attempt can record how much it added. For
                // example, 1,000,000 before and 1,250,000 after gives totalBytes 250,000. The
                // variable then holds that difference.
                double currentSize = ((IAsset)asset).getCurrentSize();
                boolean isReTry = false;
                try{
                    statusCode = downloadItem3((IEngVFile)asset, connectionType, stopRequested);
                    // isReact lives for the whole call, so this immediate second attempt happens
                    // at most once per call, not once per outer pass.
                    if( 513 == statusCode && !isReact ){
                        // this failure gets one immediate second attempt
                        isReact = true;
                        statusCode = downloadItem3((IEngVFile)asset, connectionType, stopRequested);
                    }
                    if( statusCode == 10 || statusCode == 9 || statusCode == 6 ){
                        // Run through retry attempts until successful
                        int innerHttpCounter=1;
                        // The loop is entered only for 10, 9 or 6, but it also keeps going on 513.
                        // The counter starts at 1, so with MAX_DOWNLOAD_ERRORS at 3 there are at
                        // most two more attempts. An exception thrown here goes to the catches
                        // below.
                        while( (statusCode == 10 || statusCode == 9 || statusCode == 513 || statusCode == 6)
                                &&( innerHttpCounter < MAX_DOWNLOAD_ERRORS ) ){
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                                CnCLogger.Log.d( "received a http error or file size error retry attempt "+ innerHttpCounter);
                            }
                            statusCode = downloadItem3((IEngVFile)asset, connectionType, stopRequested);
                            innerHttpCounter++;
                        }
                    }

                    // Any attempt that returns without throwing clears the failure count, whatever
                    // status code it gave.
                    progress.count = 0;
                }  catch (UnknownHostException ex) {
                    CnCLogger.Log.w("Received unknown host excpetion: "+ex.getMessage());
                    CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.UNKNOWN_HOST", LocalWifiMonitor.class);

                    statusCode = 7;
                    isReTry = true;

                    totalCounter++;
                    double newSize = ((IAsset)asset).getCurrentSize();
                    currentSize = newSize - currentSize;
                    progress.totalBytes = (long) currentSize;

                    connectionSuccess = totalCounter < MAX_DOWNLOAD_ERRORS
                            || CommonUtil.DoubleCompare.greaterThan(currentSize, 0.0);
                }
                catch(SocketTimeoutException ex ){
                    statusCode = 7;
                    isReTry = true;
                    // Timeouts use their own budget and leave totalBytes untouched, so they never
                    // count as progress.
                    timeoutCounter++;
                    connectionSuccess = timeoutCounter < MAX_DOWNLOAD_ERRORS;
                }
                catch(FileNotFoundException ex)
                {
                    // either the disk is full or the file cannot be accessed; check for space to tell them apart
                    ExternalStorageInfo info = ExternalStorageInfo.getInstance();
                    info.update();
                    // On mounted storage, less than 8192 bytes free is treated as a full disk
                    // rather than a file access problem.
                    if (info.isMounted() && (info.getBytesFree() < 8192.0)) {
                        statusCode = 5;
                        connectionSuccess = CommonUtil.DoubleCompare.greaterThan(0.0, 0);
                    }
                    else {
                        // The file counts as writable only if it exists and can be read and
                        // written. A missing file, a failed check or an exception during the
                        // checks gives status 25, which is never retried.
                        boolean canWriteToFile = true ;
                        try{
                            File file = new File(((IEngVFile)asset).getFilePath());
                            if (file.exists())
                            {
                                if (file.canRead())
                                {
                                    canWriteToFile = file.canWrite();
                                }
                                else
                                    canWriteToFile = false;
                            }
                            else
                                canWriteToFile = false ;
                        }
                        catch (Exception ignored) {
                            canWriteToFile = false;
                        }
                        if (canWriteToFile)
                        {
                            // The file is usable, so the failure counts against the shared budget
                            // and is retried like an IO failure.
                            statusCode = 8;
                            totalCounter++;
                            connectionSuccess = totalCounter < MAX_DOWNLOAD_ERRORS
                                    || CommonUtil.DoubleCompare.greaterThan(0.0, 0);
                        }
                        else {
                            statusCode = 25;
                            connectionSuccess = false;
                        }
                    }
                    isReTry = true;
                }
                catch (IOException ex) {
                    // An IOException during a requested stop is reported as 519. isReTry stays
                    // false, so it is returned at once and not counted.
                    if (stopRequested.get()) {
                        statusCode = 519;
                    }
                    else
                    {
                        CnCLogger.Log.w("IOException: " + ex.getMessage());
                        String msg = ex.getMessage();
                        statusCode = 7;
                        //If we get an ENOENT error just bail
                        if ((msg != null) && msg.contains("ENOENT"))
                        {
                            CnCLogger.Log.w("Blocked on file access: ", ex);
                            statusCode = 8;

                        }
                        else if ((msg != null) && msg.contains("ENOSPC"))
                        {
                            statusCode = 5;
                            CnCLogger.Log.w("IOException: NO SPACE CHECK 1");

                        }
                        else
                        {
                            // an IOException may still be caused by a full disk, so check the free space
                            try {
                                ExternalStorageInfo info = ExternalStorageInfo.getInstance();
                                info.update();
                                if (info.getBytesFree() < 8192.0) {
                                    statusCode = 5;
                                    CnCLogger.Log.w("IOException: NO SPACE CHECK 2");
                                }
                            } catch (Throwable th) {
                                statusCode = 5;
                            }
                        }

                        isReTry = true;
                        totalCounter++;
                        double newSize = ((IAsset)asset).getCurrentSize();
                        currentSize = newSize - currentSize;
                        progress.totalBytes = (long) currentSize;

                        connectionSuccess = totalCounter < MAX_DOWNLOAD_ERRORS
                                || CommonUtil.DoubleCompare.greaterThan(currentSize, 0.0);
                    }
                }
                catch (Throwable ex) {
                    CnCLogger.Log.w("Network problem -- unknown error: "+ex.getMessage());
                    // Only this branch raises the failure count inside the loop. The success path
                    // clears it.
                    progress.count++;
                    statusCode = 7;
                    isReTry = true;
                    totalCounter++;
                    double newSize = ((IAsset)asset).getCurrentSize();
                    currentSize = newSize - currentSize;
                    progress.totalBytes = (long) currentSize;
                    connectionSuccess = totalCounter < MAX_DOWNLOAD_ERRORS
                            || CommonUtil.DoubleCompare.greaterThan(currentSize, 0.0);
                }

                // Both budgets are checked before the return test below, so once either counter
                // reaches MAX_DOWNLOAD_ERRORS the loop always ends in the exhausted path, even
                // when stop is requested or no retry was wanted.
                if( (totalCounter >= MAX_DOWNLOAD_ERRORS) || (timeoutCounter >= MAX_DOWNLOAD_ERRORS) ){
                    break;
                }
                if( !isReTry || !connectionSuccess || stopRequested.get() ){
                    return statusCode;
                }
            }

            // Reached only when a budget is used up. The asset status is set from the last code,
            // status 7 is returned as 518, and the failure count goes up once more.
            CnCLogger.Log.e("c[ " + state.name + "] No internet connection: connection not usable");
            asset.setDownloadStatus(statusFor(statusCode, true));
            if (statusCode == 7)
                statusCode = 518;
            progress.count++;
            return statusCode;
        }

        /**
         * Main download call for each item
         * @return the download status code at the end of the call
         */
        private int downloadItem2() throws Exception {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("c[ " + state.name + "] DownloadItem");
            }
            progress.active = true;

            control.requestPermissionChecks();

            // get the type of connection we're using and log it
            boolean usingMobile = CommonUtil.NetworkHelpers.isCell(state.context);
            CommonUtil.NetworkHelpers.logNetwork(state.context);
            // 0 for a cell connection, 1 otherwise
            int connType = usingMobile ? 0 : 1;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                if (connType == 0) {
                    CnCLogger.Log.d("USING CELL NETWORK");
                } else {
                    CnCLogger.Log.d("USING WIFI NETWORK");
                }
            }
            // Check at the outset that we are not stopping
            if (stop.isSet()) {
                int blocks = stop.blockCount;
                int failures = stop.failureCount;


                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("downloadItem(): Download being stopped: "
                            + blocks);
                }

                control.removeHandlerPermissionCheck();
                return handleStop(blocks, failures);
            }
            // Download allowed at this time
            if (owner.checkPermissions() != 0) {
                // checkPermissions is called again, and this second value is the one that is
                // logged and mapped.
                int status = owner.checkPermissions();

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {

                    CnCLogger.Log.i("Downloads not permitted: " + status);

                }
                control.removeHandlerPermissionCheck();
                return permissionDeniedStatus(status);
            }
            // Make sure if we chose fast play that state is cleared
            if(fastPlay){
                ((CnCDependancyExecutor)owner.threadPool).ResetPlacementTracker();
            }
            try {
                if (fastPlay) {
                    state.recentThroughput.markStart();
                    state.windowThroughput.markStart();
                    state.currentThroughput.reset();
                    state.currentThroughput.markStart();
                }

                // Initialize the backplane once for this thread if the feature is enabled
                if (!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneInitialized) {
                    // The flag is set before the call, so a failing initBackplane is not tried
                    // again on this thread.
                    backplaneInitialized = true;
                    initBackplane();
                }

                switch (((IIdentifier) asset).getType()) {
                    case 1: // Fall through
                    case 9:
                        // Content Video PROGRESSIVE
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            long downloadStart = (new Date().getTime()) / 1000;
                            CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + downloadStart);
                        }
                        // Starts at 0 so the throughput message is skipped on the first pass. Each
                        // 516 result reruns downloadWithRetries with fresh budgets and a new stop
                        // flag.
                        int resultCode = 0;
                        do {
                            // 516 is the throughput drop status
                            if (resultCode == 516) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("file download returned THROUGHPUT_DROP");
                                }
                            }
                            resultCode =  downloadWithRetries(connType, new AtomicBoolean(false));
                        }while(resultCode == 516);
                        // Clears the flag together with the block and failure counts, so the next
                        // item does not start stopped.
                        if (stop.isSet()) {
                            stop.reset();
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            long downloadEnd = (new Date().getTime()) / 1000;
                            CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + downloadEnd);
                        }
                        return resultCode;

                    case 4:
                    case 10:
                        // Content Video Segmented
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            long downloadStart = (new Date().getTime()) / 1000;
                            CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + downloadStart);
                            Date start = new Date();
                            CnCLogger.Log.d("DWLDMonitor Start HLS " + start);
                        }
                        // With a count of 1, this thread waits until the latch is counted down
                        // once. An interrupt only ends the wait early and is logged, and the
                        // thread goes on.
                        CountDownLatch latch = new CountDownLatch(1);
                        downloadSegmented((IEngVSegmentedFile) asset, connType, latch);
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("Handled exception " + e.getClass().getSimpleName());
                            }
                        }
                        if (stop.isSet()) {
                            stop.reset();
                        }
                        // The current value of attempts is returned as the result of the segmented
                        // download.
                        int completedSegments = attempts.get();
                        progress.active = false;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {

                            long downloadEnd = (new Date().getTime()) / 1000;
                            CnCLogger.Log.d("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + downloadEnd);
                            Date end = new Date();
                            CnCLogger.Log.d("DWLDMonitor END HLS " + end);
                            CnCLogger.Log.d(
                                    "END DOWNLOAD total reserved storage unaccounted " +
                                            this.state.averageSpeed);
                            CnCLogger.Log.d(
                                    "END DOWNLOAD total reserved cell unaccounted" +
                                            this.state.cellLimitSnapshot);
                        }
                        return completedSegments;
                    default:
                        CnCLogger.Log.e("c[ " + state.name + "] downloadItem invalid contentType[" + ((IIdentifier) asset).getType() + "]");
                        // Unknown content types throw, and the finally still removes the
                        // permission check.
                        throw new RuntimeException("Invalid item for download");
                }
            } finally {
                control.removeHandlerPermissionCheck();
            }
        }
    }

    /**
     * One shared limit for the outer retry budgets and the inner HTTP retry loop. Changing it
     * changes all of them.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;
    VirtuosoEngineStatus engineStatus = null;
    private Bundle extras = new Bundle();
    /* Components */
    /** the thread executor for download requests */
    ExecutorService executor;
    /** backplane executor */
    ExecutorService backgroundExecutor;
    /** executor with dependant task support */
    CnCThreadPoolExecutor threadPool;

    // Current downloads
    private  final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    private Bundle stateBundle = new Bundle();

    /** Tracks state for the downloader */
    private Condition stateCondition;
    CnCReentrantLock lock2;

    /** battery monitor */
    private IBatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private IEventInstance eventInstance;
    private Bundle pendingBundle = null;

    static class DependantSubmitter implements Runnable
    {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantSubmitter(Runnable r, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = r;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            // unwrap the dependant task, flag its runnable and submit it directly
            if(task instanceof CnCDependancyExecutor.DependantTask){
                try{
                    lock.lock();
                    DownloadProgressRunnable cnVtoDaemon =
                            (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask)task).Runnable();
                    cnVtoDaemon.setDeferred(true);
                    executor.submit(cnVtoDaemon);
                }finally {
                    lock.unlock();
                }
            }
        }
    }

}

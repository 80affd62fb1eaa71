package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the downloading mechanism
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{
    /**
     * Upper bound compared with ByteCounter.count when deciding whether to turn reason 7 into 518.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    private Bundle extras = new Bundle();
    static class DownloadThread extends Thread
    {
        private IEngVAsset asset;
        private DownloaderImpl owner;
        private Integer killCode = null;
        private AtomicInteger attempts = new AtomicInteger();
        private boolean requestPending = false;
        private final DownloadState state;
        private final IDownloaderControl control;
        private final ByteCounter progress;
        private final DownloadStop stop;
        private Bundle requestHeaders;
        private List<Integer> failureCodes = new ArrayList<>();
        private long lastReportTime = 0;
        private IEventInstance eventInstance;
        private final Object killLock  = new Object();
        private MemoryMonitor memoryMonitor;
        private final IInternalBackplaneSettings backplaneSettings;
        private IInternalSettings settings;
        private CountDownLatch doneLatch;
        private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
        private boolean completed = false;

        /**
         *
         * @param asset - the asset being downloaded
         * @param owner - the owner of the downloadThread we are running on.
         * @param state - the state of the downloader this thread is running on
         * @param control - the control objct for the downloader this thread is running on
         * @param stop - the stop flag for the downloader this thread is running on.
         * @param progress - the progress counter for the downloader this thread is running on
         */
        DownloadThread(IEngVAsset asset,DownloaderImpl owner, DownloadState state, IDownloaderControl control,
                       DownloadStop stop, ByteCounter progress,IEventInstance instance, MemoryMonitor aMonitor,IInternalBackplaneSettings backplaneSettings, CountDownLatch doneLatch) {
            this.asset = asset;
            this.owner = owner;
            this.state = state;
            this.eventInstance = instance;
            this.control = control;
            this.stop = stop;
            this.progress = progress;
            this.memoryMonitor = aMonitor;
            this.backplaneSettings = backplaneSettings;
            this.doneLatch = doneLatch;
        }

        // call to kill a download perform some common checks to abort the downloads.
        // kick off the next download and let the current download complete.
        void killDownload(int reason,DownloaderImpl owner) {

            // Held under killLock so concurrent kill requests see a consistent completed flag,
            // stop flag and kill code. Any reason not listed below throws IllegalArgumentException
            // before any state changes.
            synchronized (killLock) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("c[ " + state.name + "] kill Download: " + " uuid -> " + asset.getUuid() + " Reason -> "+ reason);
                }

                int id;
                switch (reason) {
                    case 0:
                    case 2:
                    case 15:
                    case 18:
                    case 517:
                    case 519:
                        break;
                    // For these three codes the asset's content state is refreshed from the
                    // download queue before the stop is recorded. The other listed codes only
                    // record the stop.
                    case 16:
                    case 17:
                    case 515:
                        id = asset.getId();
                        asset.setContentState(state.assetManager.getDownloadQueue().contentstate(id));
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + reason);
                }

                boolean stopWasSet = this.stopRequested2.get();
                // If completion has already run, the kill is applied immediately through
                // completeDownload(0, owner) instead of waiting for the download loop to notice
                // the stop flag.
                if (this.completed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("c[ " + state.name + "] kill file completion already run received code " + reason);
                    }
                    this.failureCodes.add(reason);
                    completeDownload(0,owner);
                    killCode = reason;
                } else {
                    // Only the first non-zero reason received before the stop flag was set becomes
                    // the kill code. Later kills are only appended to failureCodes. Reason 0 never
                    // sets the kill code on this path.
                    if (!stopWasSet && reason != 0)
                        killCode = reason;
                    failureCodes.add(reason);
                    this.stopRequested2.set(true);
                }

                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name +"] kill Download: " + "code -> " + this.killCode);
                }
            }
        }

        /**
         * Synchronized on the thread, so the accumulator and timestamp change together. The bytes
         * accumulate in state.errorCount until a flush.
         */
        private synchronized void reportQuota(int bytes, boolean force)
        {
            state.errorCount += bytes;
            // toSeconds truncates, so a flush needs at least 31 whole seconds since the last one.
            // For example, 30.9 s becomes 30 and does not flush. A forced call always flushes.
            if(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.lastUpdate) > 30 || force)
            {
                state.lastUpdate = System.nanoTime();

                // send the observer callback on a non-UI thread
                final int quotaBytes = state.errorCount;
                // The counter is zeroed before the observer check. If the observer is gone, the
                // bytes gathered so far are not carried into the next report.
                state.errorCount = 0;
                final DownloaderInterfaces.DownloaderObserver observer = state.observer;
                if(observer == null)
                {
                    CnCLogger.Log.w("Cannot send a quota update, observer removed!");
                    return;
                }

                // The observer is called on a new thread, so a slow observer cannot hold this
                // synchronized method or the download thread.
                Thread notifyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // update quota
                        Bundle quotaUpdate = new Bundle();
                        quotaUpdate.putInt("bearer", 2);
                        quotaUpdate.putInt("bearer_action", 1);
                        quotaUpdate.putInt("bearer_data_usage", quotaBytes);
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Sending cell quota update: " + quotaBytes);
                        }
                        observer.quotaUpdate(owner, quotaUpdate);
                    }
                });
                notifyThread.start();
            }
        }

        /**
         * Updates the asset's current size and queues an asset message.
         */
        private void updateCurrentSize(double currentSize)
        {
            // Only assets of type 1 or 9 have their size updated and a message queued. All other
            // types are left untouched.
            if(asset.getType() == 1
                    || asset.getType() == 9)
            {
                asset.setCurrentSize(currentSize);
                owner.addAssetMessage(asset, this);
            }
        }

        private void beginDownload() {
            asset.setDownloadStatus(1);
            lastReportTime = System.currentTimeMillis();
            sendDownloadUpdate(37, (Parcelable) asset);
        }

        private void updateStatus(int status) {
            asset.setDownloadStatus(status);
            notifyUpdated();
        }

        private void notifyUpdated() {
            lastReportTime = System.currentTimeMillis();
            sendDownloadUpdate(2, (Parcelable) asset);
        }

        public boolean isCancelled()
        {
            return state.flushing;
        }

        public CountDownLatch getFinishedLatch()
        {
            return doneLatch;
        }

        public void signalFinished()
        {
            // While a request is pending, the next message is not requested and owner is kept. The
            // latch is counted down in both cases.
            if(!requestPending) {
                control.requestNextMessage();
                owner = null;
            }
            doneLatch.countDown();
        }

        public void setExtras(Bundle extras){
            requestHeaders = extras;
        }
        volatile boolean stopRequested = false;

        // extract the filename from the Content-Disposition header if it is present
        private String parseFilename(URLConnection conn)
        {
            String content = conn.getHeaderField("Content-Disposition");
            if(TextUtils.isEmpty(content))
            {
                return null;
            }
            final String filenameToken =  "filename=";
            int filenameIndex = content.indexOf(filenameToken);
            // Requires "filename=" after the start of the header, so a value beginning with the
            // token returns null. The +10 skips the 9-character token plus an opening quote. For
            // example, in attachment; filename="a.mp4" the token is at 12, the substring from 22
            // is a.mp4", and the result is a.mp4. This assumes the name is wrapped in double
            // quotes.
            if(filenameIndex > 0)
            {
                // skip the token and the opening quote
                if((filenameIndex + 10) < content.length())
                {
                    String filename = content.substring(filenameIndex + 10).trim();
                    int lastQuote = filename.indexOf('"');
                    return filename.substring(0,lastQuote);
                }
            }
            return null;
        }

        // fixes URL encoding errors by re-encoding the query parameters.
        private String fixUrl(String url)
        {
            try{
                // Both URL parsing and URI conversion must succeed for the string to be returned
                // unchanged.
                new URL(url).toURI();
                // so far so good
                return url;
            } catch (Exception e)
            { }
            // we have a problem - try to fix
            CnCLogger.Log.w("Illegal URL attempting to fix: " + url);
            try{
                // Rebuilds the URL from scheme, authority, path and query parameters. Each value
                // is decoded first, then re-encoded by appendQueryParameter. If the rebuild
                // throws, the original string is returned.
                Uri urlUri = Uri.parse(url);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(urlUri.getScheme()).authority(urlUri.getAuthority()).path(urlUri.getPath());
                for(String param : getQueryParameterNames(urlUri))
                {
                    String fixedParam = Uri.decode(urlUri.getQueryParameter(param));
                    builder.appendQueryParameter(param,fixedParam);
                }
                url = builder.toString();
                CnCLogger.Log.w("Fixed URL: " + url);
                return url;
            }catch(Exception e)
            {    // keep the original url
            }
            return url;
        }

        // collects the names of the query parameters of the uri
        private Set<String> getQueryParameterNames(Uri uri) {
            // Names are kept in a set, so a repeated parameter name is listed once. A null uri or
            // a missing query gives an empty set.
            Set<String> names = new HashSet<>();
            if(uri == null) {
                return names;
            }
            String query = uri.getQuery();
            if(query == null) {
                return names;
            }
            String[] parts = query.split("&");
            if(parts == null) {
                return names;
            }
            for (String part : parts) {
                String[] a = part.split("=");
                if(a!= null) {
                    names.add(a[0]);
                }
            }
            return names;
        }

        @Override
        @SuppressLint("NewApi")
        public void run()
        {
            try {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("c[ " + state.name +"] Download thread started");
                }
                // Steps before the download, in order: refresh memory totals, set the process-wide
                // connection properties, skip already finished assets, reset the control status,
                // then evaluate permission.
                memoryMonitor.updateTotals(state.context);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("Start run download Memory on " + asset.getUuid()+ "  " + memoryMonitor.toString());
                }
                int currentThreads =  DownloadSpec.Instance().getMaxDownloadThreads(settings);
                configureMaxConnections(currentThreads);
                // Status 11 is reported with code 13 and returns without a permission check or any
                // network work.
                if(asset.getDownloadStatus() == 11){
                    // the asset has already completed. do not download
                    owner.addAssetCompleteMessage(asset, 13, this);
                    return;
                }
                if(control.getStatus().status() != 0) {
                    control.setStatus(0, null);
                }
                int downloadAllowed = asset.getDownloadPermissionCode();
                IAssetPermission newPermission = null;
                boolean allowed = true;
                int permissionResponseCode;
                if (owner.downloadsOkay()) {
                    // The backplane permission path runs only when the backplane feature is
                    // enabled and either handleNextMessage() is true or the asset has a download
                    // limit.
                    if(!backplaneSettings.getBackplaneFeatureDisabled() && (handleNextMessage() || asset.getAssetDownloadLimit() > -1))
                    {
                        // The server is asked again only when the stored code is -1 or lower and
                        // an earlier response exists. Otherwise the last stored response decides.
                        if (downloadAllowed <= -1 && null != asset.getLastPermissionResponse()) {
                            // re check permission
                            DownloadStartPermissionRequest req = new DownloadStartPermissionRequest(asset.getAssetId(), asset.getUuid(),asset.getAssetDownloadLimit());
                            req.executeToJson(state.context, new Bundle());
                            allowed = req.downloadPermitted();
                            permissionResponseCode = req.getPermissionResponseCode();
                            newPermission = req.getAssetPermission();
                        } else {
                            IAssetPermission p = asset.getLastPermissionResponse();
                            allowed = p.isPermitted();
                            permissionResponseCode = p.getResponseCode();
                        }
                    }
                    else
                    {
                        permissionResponseCode = downloadAllowed;
                    }
                }
                else
                {
                    allowed = false;
                    // When downloads are not okay and the asset held a permission code above -1,
                    // an outstanding download-end row is inserted and a request is scheduled. A
                    // failure here is only logged, and the permission code still becomes -301.
                    if( downloadAllowed > -1)
                    {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("assetId", asset.getAssetId());
                            values.put("uuid", asset.getUuid());
                            values.put("reason", "DOWNLOAD ERROR:MPD");
                            state.context.getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(state.name), values);
                            ScheduledRequestWorker.scheduleDownloadEndPermissionRequest(state.context);
                        }catch(Exception e){
                            CnCLogger.Log.e("could not add a Download End Permission request for " + asset.getAssetId() );
                        }
                    }
                    permissionResponseCode = -301;
                }
                // The permission code is stored before the update with code 1 is sent, so
                // observers see the new value.
                asset.setDownloadPermissionCode(permissionResponseCode);
                int startingStatus = asset.getDownloadStatus();

                if(newPermission != null){
                    asset.setPermissionResponse(newPermission);
                }
                sendDownloadUpdate(1, (Parcelable) asset);
                if(!allowed)
                {
                    int downloadPermissionCode;
                    switch(permissionResponseCode)
                    {
                        case -301:
                            downloadPermissionCode = 19;
                            //  do not set permission code if we fail and it it was not already set. so that we can check on next dl attempt.
                            if (newPermission == null) {
                                asset.setDownloadPermissionCode(-1);
                            } else {
                                asset.setDownloadPermissionCode(downloadAllowed);
                            }
                            break;
                        case -300:
                            downloadPermissionCode = 23;
                            break;
                        case -64:
                            downloadPermissionCode = 24;
                            break;
                        case -63:
                            downloadPermissionCode = 520;
                            // Reset to -1 so the next attempt asks the server again.
                            asset.setDownloadPermissionCode(-1);
                            break;
                        case -62:
                            downloadPermissionCode = 21;
                            break;
                        case -61:
                            downloadPermissionCode = 20;
                            break;
                        default:
                            // Unmapped positive response codes give 23. Zero and negative codes
                            // give 22.
                            if(permissionResponseCode > 0) {
                                downloadPermissionCode = 23;
                            }
                            else{
                                downloadPermissionCode = 22;
                            }
                            break;
                    }

                    // failed to get permission
                    owner.addAssetCompleteMessage(asset,downloadPermissionCode, this);
                    return;
                }
                // progress.count is zeroed here, so the MAX_DOWNLOAD_ERRORS comparison below only
                // counts this attempt.
                progress.count = 0;

                // Cleared before requestDownload so a stop left over from an earlier run does not
                // end this one.
                stopRequested = false;
                state.throttle.setThrottleFactor(owner.getThrottleDownload(CommonUtil.getApplicationContext(), state.name));
                int reason = requestDownload();
                // get any leftover usage deficits that have not been transmitted
                reportQuota(0, true);
                // Once a kill has been requested, its code replaces whatever requestDownload
                // returned.
                if(stopRequested2.get()){
                    reason = killCode;
                }
                if((reason == 7 || reason == 518))
                {
                    int localAllowed = owner.checkPermissions();
                    // 518 becomes 7 when no stop is set and checkPermissions returns 7 or 1.
                    if(reason == 518 && stop.isSet() == false && (localAllowed == 7 || localAllowed == 1) ){
                        reason = 7;
                    }
                    // 7 becomes 518 when no stop is set, permissions return 0, the asset started
                    // with status 4, and fewer than MAX_DOWNLOAD_ERRORS (3) were counted.
                    if(reason == 7 && stop.isSet() == false && localAllowed == 0 && startingStatus == 4 && progress.count < MAX_DOWNLOAD_ERRORS)
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Downloader overriding completion state due to previous repetitive network errors on asset: " + asset.getAssetId());
                        }
                        reason = 518;
                    }
                }
                // The stop is reset before the sanity check is queued, so the next download starts
                // with it cleared.
                stop.reset();
                owner.addAssetSanityCheck(asset,reason,this);
            }catch (Exception e)
            {
                CnCLogger.Log.e("c[ " + state.name +"] Uncaught exception in Download Thread: ",e);
            }
            finally{
                // Runs on every exit, including the early returns and exceptions, so waiters on
                // the latch are always released.
                doneLatch.countDown();
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("VirtuosoDownloadThread run finished");
                }
            }
        }

        protected void setDefaultRequestHeaders(HttpURLConnection conn)
        {
            conn.setRequestProperty("Accept-Encoding","identity");
            conn.setRequestProperty("Connection", "Keep-Alive");
        }

        protected void applyRequestProperties(HttpURLConnection conn, Bundle headers)
        {
            // copy each header in the bundle onto the connection
            if(headers != null)
            {
                for(String key : headers.keySet()){
                    String value = headers.getString(key);
                    setRequestProperty(conn,key,value);
                }
            }
        }
        protected void setRequestProperty(HttpURLConnection conn, String key, String value)
        {
            conn.setRequestProperty(key,value);
        }
        /**
         * These are JVM-wide system properties read by HttpURLConnection, so they affect every
         * connection in the process. A non-numeric existing value makes Integer.valueOf throw, and
         * run() catches that.
         */
        void configureMaxConnections(int maxConnections)
        {
            int current = 0;
            String maxConnectionsP = System.getProperty("http.maxConnections");
            if(!TextUtils.isEmpty(maxConnectionsP))
            {
                current = Integer.valueOf(maxConnectionsP);
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("checking http.maxConnections current=" + current + " want=" + maxConnections);
            }
            if(current != maxConnections)
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("attempting to update http.maxConnections to " + maxConnections);
                }
                System.setProperty("http.maxConnections", "" + maxConnections);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("after set the property http.maxConnections is: " + System.getProperty("http.maxConnections"));
                }
            }
            else
            {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("property http.maxConnections is already good at " + current);
                }
            }
            maxConnectionsP = System.getProperty("http.keepAlive");
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("property http.keepAlive is  " + maxConnectionsP);
            }
            // keep-alive is forced on only when the property is unset, empty or "false". Any other
            // value is left as is.
            if(TextUtils.isEmpty(maxConnectionsP) || "false".equalsIgnoreCase(maxConnectionsP)){
                System.setProperty("http.keepAlive", "true");
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("property http.keepAlive is  now set as: " + System.getProperty("http.keepAlive"));
                }
            }
        }

        public void requestStop() {
            stopRequested = true;
        }

        public void setRequestPending(boolean b){
            requestPending = b;
        }

        /**
         * Drops references held by the thread. Members that dereference owner, asset or the
         * monitor depend on these fields being non-null.
         */
        public void release3(){
            owner = null;
            asset = null;
            memoryMonitor = null;
            settings = null;
        }
    }

    ExecutorService executor;
    CnCThreadPoolExecutor threadPool;
    OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
    ExecutorService backgroundExecutor;

    VirtuosoEngineStatus engineStatus = null;

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);
    private CnCReentrantLock lock;
    private boolean paused = false;
    CnCReentrantLock lock2;
    ExecutorHook executorHook;
    long lastTimestamp = 0;
    private DownloaderInterfaces.DownloadProvider provider;
    private IRegistryInstance registry;
    private IInternalBackplaneSettings backplaneSettings;
    private IEventInstance eventInstance;

    /**
     * addBytes is synchronized, but count and active are plain fields written directly by callers.
     */
    private static class ByteCounter{
        boolean active = false;
        long totalBytes = 0;
        int count = 0;

        public synchronized void addBytes(long size)
        {
            totalBytes += size;
        }
    }

    // class to hold values important to download operation
    protected static final class DownloadState
    {
        Context context;
        String name;
        IInternalAssetManager assetManager;
        DownloaderInterfaces.DownloaderObserver observer;
        ThrottleSettings throttle;
        boolean flushing = false;
        int maxSegmentErrors = 0;
        double allowedStorage = 0;
        double lastSpeed = 0;
        double storageUsed = 0;
        double averageSpeed = 0;
        double cellUsed = 0;
        double cellLimitSnapshot = 0;
        int errorCount = 0;
        long startTime;
        long lastUpdate = 0;
        /**
         * The condition belongs to this lock, so await and signal on it must be called while
         * holding it.
         */
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        AtomicBoolean cancelled = new AtomicBoolean(false);

        ThroughputMeter currentThroughput = new ThroughputMeter();
        ThroughputMeter recentThroughput = new ThroughputMeter();
        /**
         * Resets after 15 000 ms of accumulated time. The other two meters never reset on their
         * own.
         */
        ThroughputMeter windowThroughput = new ThroughputMeter(15000);

        protected DownloadState()
        {
        }
    }

    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastSampleTime = 0;
        private long windowLimit = Long.MAX_VALUE;

        ThroughputMeter() { }

        ThroughputMeter(long millis)
        {
            this.windowLimit = millis;
        }

        /**
         * Call this before the first addBytes. Otherwise the first interval is measured from time
         * 0.
         */
        public void markStart(){
            this.lastSampleTime = new Date().getTime();
        }

        public synchronized void addBytes(long nextBytes)
        {
            long nextSampleTime = new Date().getTime();
            // Once the window is full, the next call clears the totals and drops that call's
            // bytes. Counting resumes from the following call.
            if(this.elapsedMillis >= this.windowLimit)
            {
                this.totalBytes = 0.0;
                this.elapsedMillis = 0;
            }
            else
            {
                this.elapsedMillis += (nextSampleTime - this.lastSampleTime);
                this.totalBytes += nextBytes;
            }
            this.lastSampleTime = nextSampleTime;
        }

        @Override
        public double mbs()
        {
            double speed = 0.0;
            long elapsedSeconds = this.elapsedMillis / 1000;
            if(this.elapsedMillis > 0)
            {
                // Bytes / 131072 is megabits, so the result is megabits per whole elapsed second.
                // For example, 1 048 576 bytes over 2000 ms gives 8 / 2 = 4.0.
                speed = this.totalBytes / 128.0 / 1024.0 / elapsedSeconds;
            }
            return speed;
        }

        public void reset()
        {
            this.elapsedMillis = 0;
            this.totalBytes = 0.0;
        }
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>
    {
        private List<DownloadTask> dependencies;
        public DependencyPredicate(List<DownloadTask> dependencies) { this.dependencies = dependencies; }
        @Override
        public boolean complete(DownloadTask item)
        {
            // Non-interruptible tasks always pass. Interruptible ones pass only when they
            // supersede none of the listed dependencies.
            if(item.isInterruptible())
            {
                for(DownloadTask task : this.dependencies)
                {
                    if(item.supersedes(task))
                    {
                        CnCLogger.Log.dev("Dependancy : " + task + " not yet complete for " + item);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + item + "completed ");
            }
            return true;
        }
    }

    private final Object syncLock = new Object();

    private VSInternalExtension extension = null;

    List<DownloadTask> activeTasks = new ArrayList<>();

    List<DownloadTask> completedDependencies = new ArrayList<>();


}

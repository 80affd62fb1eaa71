package com.briridor.virtuososdk.download;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{    private CnCReentrantLock lock;
    private Condition stateCondition;
    
    private final Object syncLock = new Object();
    CnCReentrantLock lock2;
		CnCReentrantLock.AwaitableCondition awaitCondition;

    private DownloadState state;

    /* Store the status so we can easily get it later for APIs */
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Cached battery threshold setting used by the power status check.
     */
    private Bundle extras = new Bundle();
    /**
     * Storage for fields modifiable for unit test
     */
    private Bundle stateBundle = new Bundle();
    
    /**
     * The active download thread.
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);

    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    /**
     * The paused state for the downloader, restored from the registry on initialization.
     */
    private boolean paused = false;

    ExecutorService executor;
    CnCThreadPoolExecutor threadPool;
    ExecutorService backgroundExecutor;
    private IRegistryInstance registry;
    private IInternalSettings settings;
    private IInternalBackplaneSettings backplaneSettings;
    private IEventInstance eventInstance;
    private IBatteryMonitor batteryMonitor;

    private DownloaderInterfaces.DownloadProvider downloadProvider;

    private HandlerThread handlerThread;
    private Handler handler;
    ExecutorHook hook;
    
    @Override
    public void Pause() {
        enqueueMessage(obtainWhatMessage(4));
    }

    @Override
    public void Resume() {
        enqueueMessage(obtainWhatMessage(5));
    }

    @Override
    public void ItemRemoved(boolean remoteDelete) {
			// Pending tasks are drained before the removal message is enqueued, so that message is
			// handled after the drain.
			this.drainPendingTasks(remoteDelete);
        if(!remoteDelete)
            enqueueMessage(obtainWhatMessage(1));
        else
            enqueueMessage(obtainWhatMessage(7));
    }

    @Override
    public void PauseItem(int id) {
        enqueueMessage(obtainArg1Message(11, id));
    }

    @Override
    public void FlushBegin() {
        // The flag is set before the message is queued, so the handler already sees it when the
        // message runs. FlushEnd clears it in the same order.
        state.flushing = true;   
        enqueueMessage(obtainWhatMessage(9));
    }

    @Override
    public void FlushEnd() {
        state.flushing = false;    
        enqueueMessage(obtainWhatMessage(10));
    }

    @Override
    public void InternalResume() {
        synchronized (syncLock) {
						// Runs under syncLock so the sleep check and the enqueue happen together.
						// While a sleep message is pending, only a "next" message is requested
						// instead of a resume.
						boolean sleepMsg = hasPendingSleepMessage();
						if (!sleepMsg) {
								enqueueMessage(obtainWhatMessage(2));
						} else {
								requestNextMessage();
						}
				}
    }

    @Override
    public void delayedInternalResume() {
        synchronized (syncLock) {
            boolean sleepMsg = hasPendingSleepMessage();
            if (!sleepMsg) {

                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("ADDING DELAYED RESUME MESSAGE " );
                // Nothing is enqueued while a sleep message is pending.
                Message msg = obtainArg1Message(2, 1000);
                enqueueMessage(msg);
            }
        }
    }

    @Override
    public String authority() {
        return state.name;
    }

    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() {
        return state.recentThroughput;
    }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() {
        return state.currentThroughput;
    }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() {
        return state.windowThroughput;
    }

    @Override
    public void RetryOnStorageChange() {
        enqueueMessage(obtainWhatMessage(2));
    }

    @Override
    public void verifyState() {
        enqueueMessage(obtainArg1Message(8, -1));
    }

    @Override
    public void deletionComplete(int id) {
        enqueueMessage(obtainArg1Message(8, id));    
    }

    public boolean isPaused() { return paused; }

    @Override
    public synchronized void registerExternalSegmentDownload(IAsset asset,
            Bundle args) {

            //retrieve the segment or partial download portion information
            long size = args.getLong(
                    "virtuoso_file_segment_size",
                    0L);

            boolean complete = args
                    .getBoolean(
                            "virtuoso_file_complete",
                            false);

            //if the download thread matches up then the asset is the active download
            if (this.downloadThread.get() != null
                    && this.downloadThread.get().asset != null &&
                    this.downloadThread.get().asset.getUuid().equals(asset.getUuid())) {

                if (asset instanceof ISegmentedAsset) {
                    IEngVSegmentedFile obj = (IEngVSegmentedFile) this.downloadThread.get().asset;
                    // For the active download the size is added to the running total. The path
                    // that looks the asset up instead sets the size outright.
                    long newSize = obj.getCurrentSize() + size;
                    obj.setCurrentSize(newSize);
                    int totalSegments = ((ISegmentedAsset) obj).getTotalSegments();
                    
                    
                    //count one more completed segment, capped at the total
                    int updated = Math.min(((ISegmentedAsset) obj).getTotalSegmentsComplete() + 1, totalSegments);
                    obj.setCompletedCount(updated);
                }
            } else {// not the active download, so look the asset up from the asset manager
                IIdentifier obj = state.assetManager.get(asset.getId());
                if (asset instanceof ISegmentedAsset) {

                    // When the bundle carries no segment id, -1 is looked up. The update is
                    // skipped whenever no segment is returned.
                    int segmentToUpdate = - 1;

                    segmentToUpdate = args
                            .getInt(
                                    "virtuoso_file_segment",
                                    segmentToUpdate);

                    IEngVirtuosoFileSegment seg = (IEngVirtuosoFileSegment) ((IEngVSegmentedFile) obj)
                            .getSegmentById(state.context, segmentToUpdate);

                    if (seg != null) {
                        if (complete) seg.markComplete();

                        ((IEngVSegmentedFile) obj)
                                .downloaderUpdateSegment(state.context, seg);

                        // need call to update the download queue with this
                        // data
                        state.assetManager.getDownloadQueue()
                                .updateFromDownloader(
                                        (IEngVSegmentedFile) obj, false);
                    }
                } else {

                    IEngVFile dFile = (IEngVFile) obj;
                    dFile.setCurrentSize( size);

                    // need call to update the download queue with this data
                    state.assetManager.getDownloadQueue()
                            .updateFromDownloader((IEngVFile) obj, false);

                    // mark the download as complete once the current size
                    // matches the expected size
                    if (CommonUtil.DoubleCompare.equals(dFile.getCurrentSize(),
                            dFile.getExpectedSize())) {
                        state.assetManager.getDownloadQueue().markComplete(
                                (IEngVFile) obj);
                    }
                }
            }

    }

    /**
     * Runs a new secondary download item, blocking until its thread releases control
     * 
     * @param request
     *            a secondary download request
     * @return true if the item was started successfully
     */
    @Override
    public boolean NewSecondaryItem(Bundle request, DownloaderInterfaces.SecondaryDownloaderObserver observer) {

        if (request != null) {
            IEngVAsset file = (IEngVAsset) request
                    .getParcelable("download_file_data");

            if (file != null) {

                // Segmented files are rejected unless their type is 10.
                if (file instanceof IEngVSegmentedFile && file.getType() != 10) {
                    throw new IllegalArgumentException("Secondary downloads cannot be used for segmented files");
                } else {
                    try {
                        lock.lock();

                        // wrap the passed observer with our
                        // implementation
                        ObserverImpl wrappedObserver = new ObserverImpl(observer,
                                state.observer);
                        final CountDownLatch downloadComplete = new CountDownLatch(
                                1);
                        SecondaryDownloadControl control = new SecondaryDownloadControl(
                                downloadComplete, observer, this);
                        
                        // need to create a new state and steal the observer
                        DownloadState newState = new DownloadState();

                        // first copy the elements needed from the main
                        // download state
                        newState.context = state.context;
                        newState.name = state.name;
                        newState.assetManager = state.assetManager;
                        newState.observer = wrappedObserver;
                        // The throttle is created lazily on the main state and the same object is
                        // shared with every secondary state.
                        if (state.throttle == null) state.throttle = new ThrottleSettings(this.getThrottleDownload(state.context, state.name));
                        newState.throttle = state.throttle;
                        
                        //wait for any other secondary download thread to finish first
                        while (pendingThread.get() != null) {
                            // Awaiting releases the lock until another caller signals from its
                            // finally block. Only one secondary thread is ever pending, and a
                            // later caller blocks here until the earlier one has released control.
                            stateCondition.await();
                        }
                        
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("c[ " + this.state.name
                                    + "] Creating secondary download thread for " + file.getUuid());

                        // compareAndSet cannot fail here, because the wait loop above runs under
                        // the lock and pendingThread is only filled while the lock is held, so it
                        // is still null at this point.
                        pendingThread.compareAndSet(null,
                                new DownloadThread(file, this, newState, control,
                                        wrappedObserver, wrappedObserver.getThroughput(),
                                        wrappedObserver.getDownloadStop()));
                        pendingThread.get().setPriority(newState.throttle.getThreadPriority());
                        // and run
                        pendingThread.get().start();
                        // and wait until the thread releases control
                        downloadComplete.await();

                    } catch (InterruptedException e) {
                        // the item failed to be added
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("Secondary download queued item failed to start. Interrupted.");
                        return false;
                    }
                    finally {
                        // Runs on the interrupted path as well, so pendingThread is always cleared
                        // and waiting callers are woken. Any failure during this cleanup is only
                        // logged.
                        try {
                            pendingThread.set(null);
                            stateCondition.signalAll();
                            lock.unlock();                           
                        }
                        catch (Exception e) {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("Exception caught and handled in SecondaryDownloadThread cleanup");
                        }
                    }


                    // True only means the thread was started and released control. The outcome of
                    // the download itself is not reflected.
                    return true;
                }
            }

        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Secondary download request missing details");
        return false;
    }

    @Override
    public void requestNextMessage() {
        // Any earlier "next" message from this downloader is dropped first, so repeated calls
        // collapse into a single pending message.
        handler.removeMessages(1, this);
        final Message msg = new Message();
        msg.what = 1;
        msg.obj = this;
        handler.sendMessage(msg);
    }

    public int getThrottleDownload(Context context, String name) {
        // Both parameters are ignored, and the value always comes from the settings.
        return  this.settings.getDownloadThrottle();
    }

    protected void addSegmentUpdateMessage(IEngVSegmentedFile file, IEngVirtuosoFileSegment segment, DownloadThread thread) {
        // skip updates from a thread that has been stopped for good
        if (thread != null && thread.stopRequested2.get() && (thread.killCode.intValue() == 17
                || thread.killCode.intValue() == 16 || thread.killCode.intValue() == 515)) {
            CnCLogger.Log.dev("Skipping message add as thread killed");
            return;
        }
        enqueueMessage(new DownloadMessage(8, file, segment, thread, this));
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        CnCLogger.Log.dev("Rejected Execution for " + runnable.toString());
        // Once the handler is cancelled, rejected work is dropped. Otherwise it is handed to the
        // background executor to be resubmitted.
        if (((MessageHandler) handler).isCancelled()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
        } else {
            backgroundExecutor.submit(new ResubmitRunnable(runnable, executor, lock2));
        }
    }

    @Override
    public VirtuosoEngineStatus getStatus() {
        return engineStatus;
    }

    public void setStatus(int aNewStatus) {
        setStatus(aNewStatus, null);
    }

    @Override
    public void setStatus(int aNewStatus, Bundle aExtras) {
        updateStatus(aNewStatus, aExtras, false);
    }

    int getFeatureFlags() {
        String flags = registry.get("sdkfeatureflags");
        if (TextUtils.isEmpty(flags)) {
            return 0;
        }
        // A value that is not numeric makes parseInt throw NumberFormatException.
        return Integer.parseInt(flags);
    }

    @Override
    public void reportErrorStatus(Bundle aExtras) {
        // With bit 1 set, the error status is kept. Without it, status 5 is reported and then
        // immediately replaced by idle without a stop notification.
        if (1 == (getFeatureFlags() & 1)) {
            setStatus(4, aExtras);
        } else {
            setStatus(5, aExtras);
            setIdleNoStopNotification();
        }
    }

    @Override
    public void setIdleNoStopNotification() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
        setStatus(1, bundle);
    }

    public void setAuthFailure() {
        setStatus(6);
    }

    public void clearAuthFailure() {
        // The status object is changed directly, so updateStatus is not called for this change.
        if (engineStatus.status() == 6) {
            engineStatus.setStatus(1);
        }
    }

    @Override
    public void setTestSettings(Bundle testSettings) {
        boolean powerConnected = false;
        boolean powerDisconnected = false;
        boolean levelChanged = false;
        if (testSettings != null) {
            // Old and new values are compared before the merge. A key that was absent before
            // counts as a change whenever it is supplied.
            if (stateBundle.containsKey("battery_charging") && testSettings.containsKey("battery_charging")) {
                boolean wasCharging = stateBundle.getBoolean("battery_charging");
                boolean charging = testSettings.getBoolean("battery_charging");
                if (charging != wasCharging) {
                    if (!charging) {
                        powerDisconnected = true;
                    } else {
                        powerConnected = true;
                    }
                }
            } else if (testSettings.containsKey("battery_charging")) {
                if (!testSettings.getBoolean("battery_charging")) {
                    powerDisconnected = true;
                } else {
                    powerConnected = true;
                }
            }
            if (stateBundle.containsKey("battery_level") && testSettings.containsKey("battery_level")) {
                int previousLevel = stateBundle.getInt("battery_level");
                levelChanged = testSettings.getInt("battery_level") != previousLevel;
            } else if (testSettings.containsKey("battery_level")) {
                levelChanged = true;
            }
            // Merged before the callbacks run, so they read the new values. Wi-Fi is switched
            // whenever the merged bundle holds the key, even if this call did not supply it.
            stateBundle.putAll(testSettings);
            if (stateBundle.containsKey("enable_download_wifi")) {
                WifiManager wifiManager = (WifiManager) CommonUtil.getApplicationContext().getSystemService("wifi");
                if (wifiManager != null) {
                    wifiManager.setWifiEnabled(stateBundle.getBoolean("enable_download_wifi"));
                }
            }
        }
        // A null bundle fires none of these callbacks.
        if (powerConnected) {
            onPowerConnected();
        }
        if (powerDisconnected) {
            onPowerDisconnected();
        }
        if (levelChanged) {
            onBatteryLevelChanged(stateBundle.getInt("battery_level"));
        }
    }

    @Override
    public void clearTestSettings() {
        stateBundle.clear();
    }

    @Override
    public void BatterySettingChanged() {
        extras.putInt("battery_threshold", settings.getBatteryThresholdAsInt());
        onBatteryLevelChanged(-1);
    }

    @Override
    public void InitializationComplete() {
        extras.putInt("battery_threshold", settings.getBatteryThresholdAsInt());
        setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
        String initState = registry.get("downloader_init_state");
        int status = 1;
        try {
            // A missing or unparsable value leaves status at 1 and leads to the idle setup.
            status = Integer.parseInt(initState);
        } catch (Exception e) {
            CnCLogger.Log.w("error parsing state defaulting to IDLE");
        }
        if (status != 1) {
            // Only a stored status of 2 restores the paused flag.
            paused = status == 2;
            setStatus(status);
        } else {
            initializeIdleState();
        }
        // Queues the first "next" message once the state has been restored.
        requestNextMessage();
    }

    @Override
    public synchronized void cleanup(final DownloaderInterfaces.IDownloaderCleanupObserver observer) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Called cleanup on downloader");
        }
        if (state.observer == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Downloader already shutting down");
            }
            if (observer != null) {
                observer.cleanupComplete();
            }
            return;
        }
        // The handler is cancelled before the pools are stopped, so rejectedExecution drops tasks
        // that are refused during shutdown instead of resubmitting them.
        removeHandlerPermissionCheck();
        ((MessageHandler) handler).cancel();
        ExecutorHook executorHook = this.hook;
        if (executorHook != null) {
            executorHook.shutdown();
        }
        final DownloadThread thread = downloadThread.get();
        if (thread != null) {
            try {
                // The thread is marked as shutting down before it is stopped. Any exception is
                // ignored, because the thread may already be gone.
                thread.setShuttingDown(true);
                thread.stopDownload(519, this);
            } catch (Exception e) {
                // best effort: the thread may already have finished
            }
        }
        // The background executor is only stopped when the main executor still exists.
        if (this.executor != null) {
            backgroundExecutor.shutdownNow();
            this.executor.shutdownNow();
        }
        // wait for the pools and the download thread off the caller's thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as cleanup and registerExternalSegmentDownload, so those
                // calls wait here until shutdown finishes. The waits below can add up to about 130
                // seconds (60 + 10 + 60).
                synchronized (DownloaderImpl.this) {
                    if (DownloaderImpl.this.executor != null) {
                        try {
                            DownloaderImpl.this.executor.awaitTermination(60L, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            CnCLogger.Log.w("Exception while awaiting thread pool termination");
                        } catch (NullPointerException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                CnCLogger.Log.v("NPException while trying to wait on download thread pool termination");
                            }
                        }
                    }
                    DownloaderImpl.this.executor = null;
                    if (thread != null) {
                        try {
                            thread.getExitLatch().await(10L, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            CnCLogger.Log.w("Exception while awaiting download thread termination");
                        }
                    }
                    DownloaderImpl.this.downloadThread.set(null);
                    if (DownloaderImpl.this.threadPool != null) {
                        DownloaderImpl.this.threadPool.setHook(null);
                        DownloaderImpl.this.threadPool.shutdown();
                        try {
                            DownloaderImpl.this.threadPool.awaitTermination(60L, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            CnCLogger.Log.w("Exception while awaiting thread pool termination");
                        } catch (NullPointerException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                CnCLogger.Log.v("NPException while trying to wait on update thread pool termination");
                            }
                        }
                    }
                    DownloaderImpl.this.threadPool = null;
                    if (DownloaderImpl.this.hook != null) {
                        DownloaderImpl.this.hook.release();
                    }
                    DownloaderImpl.this.hook = null;
                    // Clearing the observer last marks shutdown as done. A later cleanup call sees
                    // null and reports completion straight away.
                    DownloaderImpl.this.state.observer = null;
                    // No obj filter is given here, so every queued message of these kinds is
                    // removed, whichever sender posted it.
                    DownloaderImpl.this.handler.removeMessages(1);
                    DownloaderImpl.this.handler.removeMessages(2);
                    DownloaderImpl.this.handlerThread.quit();
                    if (thread != null) {
                        thread.release();
                    }
                    if (observer != null) {
                        observer.cleanupComplete();
                    }
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Downloader shutdown complete");
                    }
                }
            }
        }).start();
    }

    @Override
    public void removeHandlerPermissionCheck() {
        handler.removeMessages(2, this);
    }

    @Override
    public void requestPermissionChecks() {
        final Message msg = new Message();
        msg.what = 2;
        msg.obj = this;
        // Unlike requestNextMessage, earlier check messages are not removed, so repeated calls
        // queue several checks.
        handler.sendMessageDelayed(msg, 3000L);
    }

    void scheduleDownloadThreadCheck(DownloaderImpl downloader, DownloadThread thread) {
        final Message msg = new Message();
        msg.what = 3;
        // The delayed check carries both the downloader and the thread, so the handler can match
        // it against the current download.
        DownloadThreadRef ref = new DownloadThreadRef();
        ref.downloader = downloader;
        ref.thread = thread;
        msg.obj = ref;
        handler.sendMessageDelayed(msg, 10000L);
    }

    @Override
    public boolean powerStatusOK() {
        // Until InitializationComplete or BatterySettingChanged stores a threshold, the default of
        // -1 makes this check fail.
        int threshold = extras.getInt("battery_threshold", -1);
        if (threshold < 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Negative value for battery limit");
            }
            return false;
        }
        // Test values in stateBundle take precedence over the battery monitor.
        boolean charging = stateBundle.getBoolean("battery_charging", batteryMonitor.isCharging());
        int level = stateBundle.getInt("battery_level", batteryMonitor.getLevel());
        // A threshold of 0 always passes, and so does charging at level 10 or above. Otherwise the
        // threshold is capped at 100. For example, threshold 50 fails at level 40 even while
        // charging below 10, and a threshold of 150 needs level 100.
        if (threshold != 0 && (!charging || level < 10)) {
            return Math.min(100, threshold) <= level;
        }
        return true;
    }

    public boolean networkStatusOK(boolean cellQuotaOk) {
        return CommonUtil.NetworkHelpers.networkStatusOK(state.context, cellQuotaOk);
    }

    protected static final class DownloadState
    {
        Context context;
        String name;
        IInternalAssetManager assetManager;
        /**
         * Our settings to control the throttling of the downloader.
         */
        ThrottleSettings throttle;

        /**
         * Set between FlushBegin and FlushEnd.
         */
        boolean flushing = false;
        DownloaderInterfaces.DownloaderObserver observer;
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
        AtomicBoolean cancelled = new AtomicBoolean(false);

        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        ThroughputMeter currentThroughput = new ThroughputMeter();
        ThroughputMeter recentThroughput = new ThroughputMeter();
        ThroughputMeter windowThroughput = new ThroughputMeter(15000L);

        protected DownloadState()
        {
        }
    }

    /**
     * Payload of the delayed download thread check message.
     */
    private static class DownloadThreadRef {
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    /**
     * Accumulates a byte count; additions are synchronized.
     */
    private static class ByteCounter {
        boolean finished = false;
        long total = 0L;
        int count = 0;

        /**
         * Only add is synchronized. The finished and count fields are read and written without the
         * monitor.
         */
        public synchronized void add(long amount) {
            total += amount;
        }
    }

    /**
     * Resubmits a runnable rejected by an executor, under the given lock.
     */
    static class ResubmitRunnable implements Runnable {
        private final Runnable runnable;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        ResubmitRunnable(Runnable runnable, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.runnable = runnable;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Only dependant tasks are resubmitted, and any other rejected runnable is dropped.
            // The wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
            if (runnable instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable progressRunnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) runnable).Runnable();
                    progressRunnable.setRescheduled(true);
                    executor.submit(progressRunnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /*
     * Checks a task against its dependencies: an interruptible task is not complete
     * while it supersedes any of them.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>{

        private List<DownloadTask> dependencies;

        public DependencyPredicate(List<DownloadTask> dependencies) {
            this.dependencies = dependencies;
        }

        /**
         * Tasks that cannot be interrupted always count as complete. An interruptible task waits
         * while it supersedes any dependency, so an empty list lets it through.
         */
        @Override
        public boolean complete(final DownloadTask t) {
            if(t.isInterruptible()) {
                for (DownloadTask d: dependencies) {
                    if(t.supersedes(d)) {
                        CnCLogger.Log.dev("Dependancy : " + d + " not yet complete for " + t);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + t + "completed ");
                return true;
            }
            return true;
        }
    }

}

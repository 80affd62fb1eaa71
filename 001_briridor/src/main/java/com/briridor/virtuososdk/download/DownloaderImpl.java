package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The downloader used by other SDK classes. Operations are queued as messages
 * and handled one at a time on a separate handler thread.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

    private static class DownloadThreadRef {
        public DownloadThread thread;
        public DownloaderImpl downloader;
    }

    private static class DownloadCounter {
        boolean active = false;
        long bytes = 0L;
        int count = 0;

        public synchronized void addBytes(long amount) {
            bytes += amount;
        }
    }

    /**
     * Resubmits a rejected dependant download progress task to the given executor.
     */
    static class RequeueRunnable implements Runnable {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        RequeueRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Only dependant tasks are resubmitted; any other rejected task is dropped. The
            // wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    runnable.setRequeued(true);
                    executor.submit(runnable);
                } finally {
                    // The lock is released even when the cast or the submit throws.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Complete when none of the listed tasks is still a dependency of the checked task.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {
        private List<DownloadTask> tasks;

        public DependencyPredicate(List<DownloadTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public boolean complete(DownloadTask task) {
            // A task without dependencies is always complete. A task with dependencies is complete
            // only when none of the listed tasks is one of them.
            if (task.hasDependencies()) {
                for (DownloadTask other : tasks) {
                    if (task.dependsOn(other)) {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + task);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + task + "completed ");
            }
            return true;
        }
    }

    protected static final class DownloadState {
        Context context;
        String name;
        IInternalAssetManager assetManager;
        DownloaderInterfaces.DownloaderObserver observer;
        DownloadThrottle throttle;
        boolean stopped = false;
        int maxSegmentErrors = 0;
        double allowedStorage = 0.0;
        double lastSpeed = 0.0;
        double currentSize = 0.0;
        double expectedSize = 0.0;
        double lastProgress = 0.0;
        double currentThroughput = 0.0;
        int errorCount = 0;
        long startTime;
        long bytesDownloaded = 0L;
        AtomicBoolean running = new AtomicBoolean(false);
        final ReentrantLock stateLock;
        final Condition stateChanged;
        ThroughputMonitor throughput;
        ThroughputMonitor segmentThroughput;
        ThroughputMonitor windowedThroughput;

        protected DownloadState() {
            stateLock = new ReentrantLock();
            stateChanged = stateLock.newCondition();
            throughput = new ThroughputMonitor();
            segmentThroughput = new ThroughputMonitor();
            windowedThroughput = new ThroughputMonitor(15000L);
        }
    }

    /**
     * state of the current download operation
     */
    private DownloadState state;

    private Bundle extras = new Bundle();

    private Bundle stateBundle = new Bundle();

    /**
     * utility for providing data
     */
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    private IRegistryInstance registry;

    private IInternalSettings settings;

    private IInternalBackplaneSettings backplaneSettings;

    private IEventInstance eventInstance;

    private VSInternalExtension extension = null;

    VirtuosoEngineStatus engineStatus = null;

    private IConnectivityMonitor.INetworkInfo networkInfo;

    private long lastTimestamp = 0L;

    /**
     * thread currently in use by the downloader
     */
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    private CnCReentrantLock lock;
    private Condition stateCondition;
    private boolean paused = false;

    ExecutorHook hook;

    CnCThreadPoolExecutor threadPool;
    ExecutorService backgroundExecutor;
    ExecutorService executor;
    OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    List<DownloadTask> activeTasks = new ArrayList<>();
    List<DownloadTask> completedDependencies = new ArrayList<>();
    CnCReentrantLock lock2;
    long expiryTime = 0;

    private IBatteryMonitor batteryMonitor;

    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    // separate message handler thread used to serialize requests to the downloader
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private Bundle pendingBundle = null;

    DownloadCounter counter = new DownloadCounter();

    public static class DownloadStop {
        private volatile boolean stopRequested = false;
        public synchronized void stop(boolean stop) { stopRequested = stop; }
        public synchronized boolean isSet() { return stopRequested; }

        int blockCount = 0;
        int failureCount = 0;
        /**
         * Clears the stop flag and both counters in one synchronized step, so no synchronized
         * caller sees them half reset.
         */
        synchronized void reset() {
            stopRequested = false;
            blockCount = 0;
            failureCount = 0;
        }
    }

    DownloadStop downloadStop = new DownloadStop();

    /**
     * Starts the message handler thread used for processing commands and sets up the download state.
     *
     * @param context application context
     * @param clientAuth client auth token for tagging client requests
     * @param downloadObserver observe to notify on download updates
     * @param downloadProvider DownloadProvider
     * @param batteryMonitor interface for monitoring battery
     * @param settings app settings inteface
     * @param backplaneSettings backplane
     * @param registryInstance registry instance reference
     * @param eventInstance event instance reference
     * @param assetManager IinternalAsset Manager
     */
    public DownloaderImpl(Context context,
                          String clientAuth,
                          DownloaderInterfaces.DownloaderObserver downloadObserver,
                          DownloaderInterfaces.DownloadProvider downloadProvider,
                          IBatteryMonitor batteryMonitor,
                          IInternalSettings settings,
                          IInternalBackplaneSettings backplaneSettings,
                          IRegistryInstance registryInstance,
                          IEventInstance eventInstance,
                          IInternalAssetManager assetManager ) {

        handlerThread = new HandlerThread("DownloaderMessages");
        try {
            handlerThread.start();
        } catch (IllegalStateException e) {
            CnCLogger.Log.a("Failed to start message handler thread on downloader. Nothing will download");
        }

        handler = new MessageHandler(handlerThread.getLooper());

        state = new DownloadState();
        state.assetManager = assetManager;
        state.observer = downloadObserver;
        this.downloadProvider = downloadProvider;
        state.name = clientAuth;
        state.context = context;

        engineStatus = new VirtuosoEngineStatus();
        this.registry = registryInstance;
        this.settings = settings;
        this.backplaneSettings = backplaneSettings;
        this.eventInstance = eventInstance;
        this.networkInfo  = CommonUtil.getDIAssetHelper().getConnectivityMonitor().getUpdatedNetworkInfo(state.context);

        this.batteryMonitor = batteryMonitor;

        taskQueue = new OrderedBlockingDeque<>();

        lock2 = new CnCReentrantLock();
        // The predicate holds the activeTasks list itself, not a copy, so it sees tasks added or
        // removed later.
        awaitCondition = lock2.newCondition(new DependencyPredicate(activeTasks));
        lock = new CnCReentrantLock();
        stateCondition = lock.newCondition();

        // extension stays null until the registry reports that it has loaded. It also stays null
        // if the keystore cannot be opened.
        registry.addObserver(new IRegistryInstance.RegistryLoadedObserver() {
            @Override
            public void registryLoaded() {
                try {
                    extension = new VSInternalExtension(registry.get("root_keystore_dir_path"), state.name);
                } catch (KeyStoreException e) {
                    CnCLogger.Log.e("problem loading security", e);
                }
            }
        });
    }


    /**
     * Creates all executors together on the first call. A non-null executor is the only guard, so
     * later calls change nothing even if the settings have changed since.
     */
    private void ensureExecutors() {
        if (executor == null) {
            final DownloadSpec downloadSpec = DownloadSpec.Instance();
            int maxDownloadThreads = downloadSpec.getMaxDownloadThreads(settings);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Starting up downloader with params: %s, and max download threads: %d",
                        downloadSpec.toString(), maxDownloadThreads );
            }
            // The download pool is fixed-size: core and maximum are both maxDownloadThreads.
            executor = new CnCThreadPoolExecutor(maxDownloadThreads, maxDownloadThreads, new CnCThreadFactory("downld"));
            // The update pool uses the shared taskQueue. The hook below shares lock2, activeTasks
            // and awaitCondition with it, so dependency tracking is a single set of state.
            threadPool = new CnCDependancyExecutor(downloadSpec.getMinimumUpdateThreads(), downloadSpec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), taskQueue);
            hook = new ExecutorHook(lock2, activeTasks, completedDependencies, awaitCondition, (CnCDependancyExecutor)threadPool, taskQueue);
            threadPool.setHook(hook);
            backgroundExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
            // Rejected update tasks are passed to this object's rejectedExecution.
            threadPool.setRejectedExecutionHandler(this);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // MESSAGE PROCESSING
    // The downloader uses a thread with a message handler to process requests in a serial manner.
    // This is a list of the message processing functions
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final int MSG_NONE = 0;
    private static final int MSG_REMOVE = 1;
    private static final int MSG_RESUME = 2;
    private static final int MSG_SWITCH = 3;

    private static final int MSG_PAUSE = 4;

    private static final int MSG_RESUME_EXTERNAL = 5;

    private static final int MSG_APPLY_CONFIG_CHANGES = 6;

    private static final int MSG_REMOVE_EXTERNAL = 7;

    private static final int MSG_ON_DELETE = 8;
    private static final int MSG_FLUSH_START = 9;

    private static final int MSG_FLUSH_END = 10;

    private static final int MSG_PAUSE_ITEM = 11;

    // a list we can process quickly and a message handler to drive the logic
    private final List<Message> pendingMessages = new ArrayList<Message>();
    private final Object syncLock = new Object();


    /** adds a request to the end of the pending messages and asks for the next message to be processed.
     * @param msg - the message to enqueue*/
    private void enqueueMessage(Message msg) {
        // Appending and requesting the next message happen under the same lock, so every added
        // message is followed by a request.
        synchronized (syncLock) {

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("ADDING  MESSAGE " + msg);

            pendingMessages.add(msg);
            requestNextMessage();
        }
    }

    /**
     * whether a resume request is waiting in the pending messages
     */
    private boolean hasPendingSleepMessage() {
        for (Message msg : pendingMessages) {
            // Matches any MSG_RESUME, whatever delay it carries in arg1.
            if (msg.what == MSG_RESUME) {
                return true;
            }
        }
        return false;
    }


    /**
     * helper to build a message with only a what value
     */
    private Message obtainWhatMessage(int what) {
        return buildMessage(what, null, 0, 0);
    }

    /**
     * helper to build a message with an arg1 value
     */
    private Message obtainTimedMessage(int what, int delay) {
        return buildMessage(what, null, delay, 0);
    }

    /**
     * helper to build a message with an arg1 value
     */
    private Message obtainArg1Message(int what, int arg1) {
        // arg1 and the resume delay are the same field, so an arg1 message built with MSG_RESUME
        // would also sleep for that many milliseconds.
        return obtainTimedMessage(what, arg1);
    }

    /**
     * helper to build a message with an object
     */
    private Message obtainObjMessage(int what, Object obj) {
        return buildMessage(what, obj, 0, 0);
    }

    private Message buildMessage(int what, Object obj, int argOne, int argTwo) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = argOne;
        msg.arg2 = argTwo;
        return msg;
    }

    /**
     * handle next message is called by the handler to process the first pending message.
     * The message is only removed from the pending list if its handler reports it as done.
     */
    private synchronized void handleNextMessage() {
        // The head is read under syncLock but handled outside it, so enqueueMessage can keep
        // appending meanwhile. Appends only go to the tail, so the message removed at index 0
        // afterwards is still the one just handled. With an empty list, what stays 0 and the call
        // goes to handleNone, the same as MSG_NONE.
        Message msg = null;
        int what = 0;
        synchronized (syncLock) {
            if (!pendingMessages.isEmpty()) {
                msg = pendingMessages.get(0);
                what = msg.what;
            }
        }

        boolean remove = false;

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Handling  MESSAGE " + msg);

        switch (what) {
            case MSG_NONE: handleNone(); break;
            case MSG_REMOVE_EXTERNAL: remove = doRemove(true);break;
            case MSG_REMOVE: remove = doRemove(false); break;
            case MSG_RESUME:
                // arg1 is a delay in milliseconds, set through obtainTimedMessage. The sleep runs
                // on the handler thread, so every other queued request waits behind it. An
                // interrupt only ends the wait early, and the resume still runs.
                if (msg.arg1 > 0) {
                    try {
                        Thread.sleep(msg.arg1);
                    } catch (InterruptedException e) {
                    }
                }
                remove = resume(true);
                break;
            case MSG_RESUME_EXTERNAL: remove = resume(false); break;
            case MSG_SWITCH: remove = doSwitch(false); break;
            case MSG_PAUSE: remove = pause(); break;
            case MSG_APPLY_CONFIG_CHANGES: remove = applyConfigChanges(msg.arg1); break;
            case MSG_ON_DELETE: remove = onDeletionComplete(msg.arg1); break;
            case MSG_FLUSH_START: remove = onFlushStart(); break;
            case MSG_FLUSH_END: remove = onFlushEnd(); break;
            case MSG_PAUSE_ITEM: remove = pauseItem(msg.arg1); break;
            default:
                CnCLogger.Log.e("UNHANDLED MESSAGE " + msg);
                break;
        }

        // A handler that returns false leaves its message at the head, so the next call handles
        // the same message again instead of moving on.
        if (remove) {
            synchronized (syncLock) {
                pendingMessages.remove(0);
            }
        }

    }

    private boolean applyConfigChanges(int flags) {
        // Bits 1 or 2 reload the storage quota and restart the start time. Each test checks a
        // single bit, so flags 0x3 and 0x1 do the same work here.
        if ((flags & 2) > 0 || (flags & 1) > 0) {
            state.allowedStorage = downloadProvider.getAllowedStorageQuota(this);
            state.startTime = System.nanoTime();
        }

        // Bit 0x8000 reloads the maximum segment error count.
        if ((flags & 0x8000) > 0) {
            state.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
        }

        // Bits 4 or 8 refresh the cell quota, which is kept in state.lastSpeed.
        if ((flags & 8) > 0 || (flags & 4) > 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage from %.0f", state.lastSpeed));
            state.lastSpeed = downloadProvider.getAllowedCellQuota(this);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d(String.format(Locale.US, "Setting quota changed. Updating allowed usage to %.0f", state.lastSpeed));
        }

        // Bits 0x100 or 0x200 reload the progress update settings. These only take effect on an
        // existing throttle; without one, the fetched bundle is dropped.
        if ((flags & 0x200) > 0 || (flags & 0x100) > 0) {
            Bundle extras = downloadProvider.getProgressUpdateConfiguration(this);
            if (null != state.throttle) {
                state.throttle.setUpdateInterval(extras.getLong("virtuososdk.progressupdate.onMillisecond"), extras.getInt("virtuososdk.progressupdate.onPercent"));
            }
        }

        // Bit 0x1000 reapplies the throttle factor, again only to an existing throttle.
        if ((flags & 0x1000) > 0 && null != state.throttle) {
            int throttleDownload = getThrottleDownload(state.context, state.name);
            state.throttle.setThrottleFactor(throttleDownload);
        }

        // When not downloading, any configuration change triggers a resume
        if ( engineStatus.status() != 0 ) {
            InternalResume();
        } else {
            // While downloading, only bits 0x20 and 0x800000 act. With a valid session, 0x800000
            // sends a kill only if 0x20 is also set, using reason 15. With an invalid session it
            // always kills with reason 18. Bit 0x20 alone always kills with reason 15.
            if ( (flags & 0x20) > 0 ||
                    (flags & 0x800000) > 0 ) {
                boolean stopDownload = true;
                // Any exception, from the session check or from the kill, is swallowed, so the
                // change is still reported done and the next message is still requested.
                try {
                    if ( (flags & 0x800000) > 0 ) {
                        stopDownload = backplaneSettings.hasValidDownloadSession();
                        if ( !stopDownload && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("Sending kill because of license failure or shutdown");
                    }

                    if ( (flags & 0x20) > 0 ||
                            !stopDownload) {
                            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("Sending kill so enablement is rechecked");
                            removeHandlerPermissionCheck();

                            DownloadThread dt = downloadThread.get();
                            if (null != dt) {
                                dt.killDownload(stopDownload ? 15 : 18, this);
                            }
                    }
                } catch (Exception ignore) {
                }
            }
        }

        // Unlike a remove, a config change always moves the queue on, even after a kill.
        requestNextMessage();
        return true;
    }

    /**
     * Handles a remove request: kills the current download if it is still queued,
     * otherwise signals the removal to the observer.
     *
     * @return boolean , always true
     */
    private boolean doRemove(boolean internal) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + internal);

        boolean sendUpdate = true;
        boolean requestNext = true;
        // Status 0 is the downloading state. If there is no download thread or asset, the cast
        // below throws and the exception is only logged. Both flags then stay set, so the removal
        // is reported directly below.
        if (engineStatus.status() == 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] checking current download");
            try {
                int downloadId = ((IIdentifier) downloadThread.get().asset).getId();
                int downloadState = state.assetManager.getDownloadQueue().contentstate(downloadId);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + downloadId + " state: " + downloadState);
                // Only a nonzero content state sends a kill. State 0 leaves both flags set, so the
                // removal is reported below without stopping the download.
                if (downloadState != 0) {

                    removeHandlerPermissionCheck();

                    // content state 3 gets its own kill reason; internal removals override both
                    int killReason = (downloadState == 3) ? 17 : 16;
                    if ( internal )
                        killReason = 515;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + killReason);

                    // we are downloading this file right now, call the thread to kill the download
                    DownloadThread dt = downloadThread.get();
                    if (null != dt) {
                        dt.killDownload(killReason, this);
                    }

                    // After a kill, neither the removal update nor a request for the next message
                    // comes from here.
                    sendUpdate = false;
                    requestNext = false;

                    drainPendingTasks(internal);
                }
                else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                }
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + sendUpdate + " req " + requestNext, e);
            }
        }
        else if ( engineStatus.status() == 2) {
            // In the paused state, the paused status is published again for the current item with
            // failure reason 2. If the provider returns no bundle, nothing is published. The next
            // message is not requested in this branch.
            Bundle bundle = downloadProvider.getItemBundle(this);
            if ( null != bundle ) {
                Bundle errorBundle = new Bundle();
                errorBundle.putInt("failure_reason", 2);
                IEngVAsset file = bundle.getParcelable("download_file_data");
                if (null != file) {
                    errorBundle.putParcelable("virtuoso_file", file);
                }

                setStatusInternal(2, errorBundle, true);
            }
            requestNext = false;
        }
        else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] no current download or state not downloading");
        }

        if (sendUpdate) {
            /**
             * if we don't have one running or the running one is stopped signal removal of the file right now
             */
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
            // Reached only when no kill was sent. INTERNAL_FILE_REMOVED_REMOTE is added only for
            // internal removals.
            Bundle extras = new Bundle();
            if ( internal ) {
                extras.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
            }
            state.observer.downloadUpdate(this, 16, extras);
        }

        if (requestNext) {
            requestNextMessage();
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doRemove-");

        return true;

    }

    /**
     * Stops the current download when it is no longer the next one in the queue, or resumes
     * from blocked, errored and unlicensed states.
     *
     * @return boolean , always true
     */
    private boolean doSwitch(boolean internal) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("doSwitch+ " + internal);

        // In the downloading branch, no next message is requested from here, whether or not a kill
        // is sent.
        if (engineStatus.status() == 0) {
            try {
                // get current download
                String downloadUuid = ((IIdentifier) downloadThread.get().asset).getUuid();
                // get next download
                IIdentifier next = state.assetManager.getDownloadQueue().getNextDownload();
                // A kill is sent when the queue has no next item or its next item is a different
                // one. UUIDs compare case-insensitively. A missing thread or asset throws, and the
                // exception is only logged.
                boolean sendKill = next == null || !next.getUuid().equalsIgnoreCase(downloadUuid);
                if (sendKill || internal) {

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Sending kill");

                    // if it isn't what we have or we specifically ask to stop then stop
                    removeHandlerPermissionCheck();
                    DownloadThread dt = downloadThread.get();
                    if (null != dt) {
                        dt.killDownload(15, this);
                    }
                }
            } catch (Exception e) {
                CnCLogger.Log.dev("Exception on switch", e);
            }
        }
        else if ( engineStatus.status() == 4) {
            // The blocked (4), errored (5) and unlicensed (6) states all recover the same way,
            // through an internal resume.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently blocked requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == 5 ) {
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently errored requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == 6 ) {
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently no license requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == 2) {
            // if we are paused refresh the paused state with the current item
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently paused updating notification");
            // This is the same paused refresh as in doRemove, except that here the next message is
            // still requested.
            Bundle bundle = downloadProvider.getItemBundle(this);
            if ( null != bundle ) {
                Bundle errorBundle = new Bundle();
                errorBundle.putInt("failure_reason", 2);
                IEngVAsset file = bundle.getParcelable("download_file_data");
                if (null != file) {
                    errorBundle.putParcelable("virtuoso_file", file);
                }

                setStatusInternal(2, errorBundle, true);
            }

            requestNextMessage();

        }
        else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("requesting next");
            requestNextMessage();
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("doSwitch-");
        return true;

    }

}

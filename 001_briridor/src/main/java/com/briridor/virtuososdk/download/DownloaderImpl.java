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
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import java.util.Iterator;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.manager.PermissionManager;
import java.util.Date;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import android.os.Parcelable;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import javax.net.ssl.SSLSocketFactory;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import java.util.Map;
import java.util.Set;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import javax.net.ssl.SSLProtocolException;
import com.google.android.exoplayer2.util.MimeTypes;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import android.annotation.SuppressLint;
import java.io.BufferedInputStream;
import java.net.SocketException;
import android.content.ContentValues;
import android.net.Uri;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import java.util.HashSet;
import android.net.TrafficStats;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import android.os.Looper;

/**
 * The downloader used by other SDK classes. Operations are queued as messages
 * and handled one at a time on a separate handler thread.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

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

    DownloadStop downloadStop = new DownloadStop();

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
	/**
	 * Length of the window kept by windowThroughput. Once 15000 ms of samples have built up, the
	 * next sample starts that meter over, so it only reflects about the last 15 seconds.
	 */
	private static final long MAX_DOWNLOAD_WINDOW_MILLIS = 15000;

	ByteCounter byteCounter = new ByteCounter();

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
            CnCLogger.Log.e("Failed to start message handler thread on downloader. Nothing will download");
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


    // download threads (primary and secondary) still running, other than the calling thread
    int activeDownloadCount() {
        int count = 0;
        for (DownloadThread t : new DownloadThread[] {downloadThread.get(), pendingThread.get()}) {
            if (t != null && t != Thread.currentThread() && t.isAlive()) {
                count++;
            }
        }
        return count;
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
        if ( engineStatus.status() != Common.EngineStatus.DOWNLOADING ) {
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
        if (engineStatus.status() == Common.EngineStatus.DOWNLOADING) {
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
        else if ( engineStatus.status() == Common.EngineStatus.PAUSED) {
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
        if (engineStatus.status() == Common.EngineStatus.DOWNLOADING) {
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
        else if ( engineStatus.status() == Common.EngineStatus.BLOCKED) {
            // The blocked (4), errored (5) and unlicensed (6) states all recover the same way,
            // through an internal resume.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently blocked requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == Common.EngineStatus.ERROR ) {
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently errored requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == Common.EngineStatus.AUTH_FAILURE ) {
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Currently no license requesting resume");
            InternalResume();
        }
        else if ( engineStatus.status() == Common.EngineStatus.PAUSED) {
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

    private boolean pause() {
        boolean result = true;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doPause+");
        }
        // Set before the status check, so the pause is recorded even when status is already 2 and
        // the status does not change.
        paused = true;
        if(engineStatus.status() != Common.EngineStatus.DOWNLOADING && engineStatus.status() != Common.EngineStatus.PAUSED) {
            setStatus(Common.EngineStatus.PAUSED);
            requestNextMessage();
        } else if (engineStatus.status() == Common.EngineStatus.DOWNLOADING) {
            // already downloading: stop the running thread
            try {
              // The thread is read once into a local, so the null check and the kill see the same
              // thread. With no thread, the status stays at 0.
              DownloadThread thread = downloadThread.get();
              if (thread != null) {
                  thread.killDownload(2, this);
              }
            }
            catch (Exception e) {
              CnCLogger.Log.dev("Exception on pause download", e);
              // If the kill throws, status 2 is set directly instead.
              setStatus(Common.EngineStatus.PAUSED);
            }
        } else {
            // already paused: move on to any request queued behind this one
            requestNextMessage();
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doPause-");
        }
        return result;
    }


	private boolean resume(boolean internalRequest) {
		boolean result = true;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doResume+ " + internalRequest);
        }
        if(engineStatus.status() != 0){
                // The checks below depend on the current engine status, and each one can only
                // clear failureStatus to 0, never set a new failure.
                int failureStatus = checkPermissions();
                if (engineStatus.status() == 4)
                {
                    boolean haveValidStorage = false;
                    double cellQuota = downloadProvider.getAllowedCellQuota(this);
                    double storageQuota = downloadProvider.getAllowedStorageQuota(this);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("c[ " + state.name + "] New Storage Settings received store_usage[ " + String.format(Locale.US,"%1$,.2f",storageQuota) + " ] cell_usage[ " + String.format(Locale.US,"%1$,.2f",cellQuota) + " ]");
                    }
                    // Under status 4, a cell failure (1) is lifted by any positive cell quota and
                    // a storage failure (4) by any positive storage quota. Other failure codes are
                    // never lifted here.
                    switch (failureStatus) {
                        case 0:
                            haveValidStorage = true;
                            break;
                        case 1:
                            if (cellQuota > 0)
                               haveValidStorage = true;
                            break;
                        case 4:
                            if (storageQuota > 0)
                                haveValidStorage = true;
                            break;
                        default:
                            break;
                    }
                    // If storage is still exceeded, we keep you blocked!
                    if (haveValidStorage)
                        failureStatus = 0;
                }
                if(engineStatus.status() == 6) {
                    if(!backplaneSettings.hasValidDownloadSession()) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("AUTH FAILURE ");
                        }

                    } else {
                        failureStatus = 0;
                    }
                }
                if (engineStatus.status() == 5) {
                    // Resume is allowed while not every queued item has hit the error limit.
                    if (state.assetManager.getDownloadQueue().maxErroredCount() < state.assetManager.getDownloadQueue().size())
                        failureStatus = 0;
                }
                // An external resume clears a failure of 5 together with the paused flag. An
                // internal resume leaves both as they are.
                if (!internalRequest && failureStatus == 5) {
                    paused = false;
                    failureStatus = 0;
                }
			if(failureStatus == 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("on resume changing to idle");
                }
                setIdleNoStopNotification();
			} else
			{
                // If the backplane authentication status is above 0, an external resume first
                // clears paused, and then the auth failure state is set.
                if (failureStatus == 6 && backplaneSettings.getBackplaneAuthenticationStatus() > 0)
                {
                    if (!internalRequest && paused)
                        paused = false;
                    setAuthFailure();
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Cannot resume permissions do not allow " + failureStatus);
                }
                // Only an internal resume with a cell failure and items still queued moves to
                // status 4, carrying failure_reason 1 in the bundle.
                if (internalRequest && failureStatus == 1)
                {
                    if (downloadProvider.itemsQueued())
                    {
                            Bundle permsFailure = new Bundle();
                            permsFailure.putInt("failure_reason", 1);
                            setStatusInternal(4, permsFailure, true);
                    }

                }
			}
            // Requested on every path where status was not 0, whether or not the resume succeeded.
            requestNextMessage();
		} else {
			// While status is 0, resume acts only if paused, by killing the running thread with
			// code 0. The warning below is logged either way.
			if(paused) {
                try {
                  DownloadThread thread = downloadThread.get();
                  if (thread != null) {
                      thread.killDownload(0, this);
                  }
                }
                catch (Exception e) {
                  CnCLogger.Log.dev("Exception on pause download", e);
                  Resume();
                }
            }
            CnCLogger.Log.w("Currently downloading resume is pointless!");
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
          CnCLogger.Log.d("doResume-");
        }
		return result;
	}

    private boolean onDeletionComplete(int assetId){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+ status: " + engineStatus.status() + " received deletion for id: " + assetId);
        }
        switch(engineStatus.status()){
        case 0:
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
            }
            // Assumes a download thread is set whenever status is 0. This branch never calls
            // requestNextMessage, whether or not a kill is sent.
            int id = ((IIdentifier) downloadThread.get().asset).getId();
            if(assetId != id) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                }
                break;
            }
            CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + id + " performing state check");
            int downloadState = state.assetManager.getDownloadQueue().contentstate(id);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id + " state: " + downloadState);
            }
            if( downloadState != 0) {
                removeHandlerPermissionCheck();
                // pick the kill code from the queue state of the item
                int killCode = 16;
                if( downloadState == 3 )
                    killCode = 17;
                if( downloadState == 2 )
                    killCode = 515;
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + killCode);
                }
                DownloadThread thread = downloadThread.get();
                if(thread != null)
                    thread.killDownload(killCode,this);
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                }
            }
            break;
            case 1:
            case 2:
            case 3:
            case 6:
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling doStateVerification:" + engineStatus.status());
            }
                requestNextMessage();
            break;
        case 4:
            Bundle uninstallBundle = downloadProvider.getItemBundle(this);
            // With the JUST_MAX_ERRED_ITEMS key present the engine resumes internally. Without it,
            // or with no bundle at all, status becomes 1.
            if(uninstallBundle != null && uninstallBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                InternalResume();
            } else {

                CnCLogger.Log.dev("do deletionComplete in blocked state does not have valid items in queue.");
                setStatusInternal(1, new Bundle(), true);
            }
            requestNextMessage();
            break;
        case 5:
            Bundle errBundle = downloadProvider.getItemBundle(this);
            // With the JUST_MAX_ERRED_ITEMS key present the engine stays in status 5 and no next
            // message is requested.
            if(errBundle == null || !errBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {

                CnCLogger.Log.dev("do deletionComplete in error state does not have valid items to download");
                setIdleNoStopNotification();
                requestNextMessage();
            }
            break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        }
        return true;
    }

    private boolean onFlushEnd(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushEnd+");
        }
        int status = engineStatus.status();
        // Only statuses 0, 4 and 5 go idle after a flush. Other statuses keep their value and no
        // next message is requested.
        if( status == 0 ||
            status == 4 ||
            status == 5 ) {
                setIdleNoStopNotification();
                requestNextMessage();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushEnd-");
        }
        return true;
    }

    private boolean onFlushStart(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushStart+");
        }
        boolean requestNextMessageCalled = true;
        switch(engineStatus.status()){
        case 0:
            try {
                removeHandlerPermissionCheck();

                DownloadThread thread = downloadThread.get();
                if(thread != null)
                    thread.killDownload(517,this);
                // The flag is cleared even when no thread is set. An exception thrown before this
                // line leaves it set, so requestNextMessage still runs below.
                requestNextMessageCalled = false;
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", e);
                }
            }
            // fall through

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());
                }
                break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushStart-");
        }

        // Only request next message if we have not requested it via a kill() yet.
        if(requestNextMessageCalled) {
            requestNextMessage();
        }
        return true;
    }

    private void handleNone(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doNone+ status:" + engineStatus.status());
        }

        // The backplane requests are scheduled only when no flush is in progress.
        if( !state.flushing ) {
            ScheduledRequestWorker.scheduleDownloadEndPermissionRequest(state.context);
            ScheduledRequestWorker.scheduleDownloadRemovedRequest(state.context);
            ScheduledRequestWorker.scheduleAssetViewedRequest(state.context);
        }

        switch(engineStatus.status()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Not a valid state for requesting download. state:" + engineStatus.status());
                }
                break;
            // Only status 1 requests a new download.
            case 1:
                if (!requestDownload()) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("No file provided for download or still blocked");
                    }
                }
            break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doNone-");
        }
    }

    private boolean pauseItem(int assetId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doItemPause on asset id " + assetId);
        }
        // Only the asset currently downloading is handled. Pausing any other item, or pausing
        // while status is not 0, does nothing here and still returns true.
        if (engineStatus.status() == 0) {
            DownloadThread downloadThread1 = downloadThread.get();
            if (downloadThread1 != null && ((IIdentifier) downloadThread1.asset).getId() == assetId) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("doItemPause: asset is currently downloading: " + assetId);
                }

                try {
                    // Status 9 is set on the asset before the kill with code 519 is sent.
                    downloadThread1.asset.setDownloadStatus(9);
                    downloadThread1.killDownload(519, this);
                } catch (Exception e) {
                    CnCLogger.Log.w("Exception on killDownload: " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Any code not listed, such as 1 through 6, throws IllegalArgumentException.
     */
    static final String messageTypeName(int aType) {
        switch(aType) {
            case 0:
                return "NO_MESSAGE";
            case 7:
                return "ASSET_UPDATE";
            case 8:
                return "SEGMENT_UPDATE";
            case 9:
                return "SEGMENT_COMPLETE";
            case 10:
                return "SEGMENTED_ASSET_UPDATE";
            case 20:
                return "ASSET_COMPLETE";
            case 30:
                return "ASSET_SANITY_CHECK";
            case -1:
                return "NOT_SET";
            default:
                throw new IllegalArgumentException("Not  A DownloadMessage Type");
        }
    }



    private void addSegmentMessage(IEngVSegmentedFile file, IEngVirtuosoFileSegment segment, DownloadThread thread){
        boolean sendMessage = true;
        // Messages are dropped only when the stop used kill code 16, 17 or 515, the codes chosen
        // from the item's queue state. Stops with code 0, 2, 517 or 519 still let updates through.
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ){
            enqueue(new DownloadMessage(9,file,segment,thread,this));
        }
    }

    private void addSegmentUpdateMessage2(IEngVSegmentedFile file, IEngVirtuosoFileSegment segment, DownloadThread thread){
        boolean sendMessage = true;
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ) {
            enqueue(new DownloadMessage(10, file, segment, thread, this));
        }
    }

    private void addAssetMessage(IEngVAsset asset, DownloadThread thread){
        boolean sendMessage = true;
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ) {
            enqueue(new DownloadMessage(7, asset, -1, thread, this));
        }
    }

    /**
     * Never filtered by kill code, unlike the other add methods. During a flush, dispatchMessage
     * still lets type 20 through.
     */
    private void addAssetCompleteMessage( final IEngVAsset asset, int success, final DownloadThread thread){
        enqueue(new DownloadMessage(20, asset, success, thread, this));
    }

    private void addAssetSanityCheck( final IEngVAsset asset, int success, final DownloadThread thread){


            dispatchMessage(new DownloadMessage(30, asset, success, thread, this),
                new CnCDependancyExecutor.ITaskExecutionCompleteHandler() {
                    @Override
                    public <T, E> void onCompleted(T task, E taskResult) {

                        CnCLogger.Log.dev("COMPLETION CALLBACK - add asset sanity check");
                        // A completion from anything other than a DownloadProgressRunnable queues
                        // no asset complete message.
                        if (task instanceof DownloadProgressRunnable)
                        {
                            DownloadProgressRunnable theRunnable = (DownloadProgressRunnable) task;
                            try
                            {
                                // The completion message is queued while holding lock2, the same
                                // lock drainPendingTasks holds, so queuing and draining never
                                // interleave.
                                lock2.lock();
                                DownloadProgressRunnable.Result procResult = theRunnable.getResult();
                                int result;
                                // A flush forces 517. Otherwise the runnable's result is used
                                // unless it is missing or -1, and both of those become 514. For
                                // example, a result of 0 passes through as 0, and -1 becomes 514.
                                if (state.flushing)
                                    result = 517;
                                else
                                    result = procResult != null && ((Integer) procResult.result()).intValue() != -1 ? (Integer) procResult.result() : 514;
                                CnCLogger.Log.dev("ADD ASSET COMPLETE");
                                addAssetCompleteMessage(asset, result, thread);

                            }
                            finally
                            {
                                lock2.unlock();
                            }

                        }
                    }
                }
            );


    }

     private void dispatchMessage(DownloadMessage message, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler){
         // while flushing only asset complete and sanity check messages go through
         if (message != null) {
             if (!state.flushing || message.messageType == 20 || message.messageType == 30)
                 submitProgressTask(obtainObjMessage(message.messageType, message),handler);
         }
     }

    private void enqueue(DownloadMessage message){
        dispatchMessage(message, null);
    }

    private boolean isSegmentSizeValid(IEngVirtuosoFileSegment segment) {
        boolean result = true;

        double contentLen = segment.getContentLength();
        double actualSize = segment.getCurrentSize();

        // Any mismatch between current size and content length, larger or smaller, marks the
        // segment invalid.
        if( !CommonUtil.DoubleCompare.equals(actualSize, contentLen) ){
            result = false;
            CnCLogger.Log.w("Current size does not match content length: current size: " + actualSize + ", content length: " + contentLen);
        }

        return result;
    }

    private void drainPendingTasks(final boolean flushing) {

        try {
            lock2.lock();
            ArrayList<IPrioritizedRunnable> tasksToRemove = new ArrayList<IPrioritizedRunnable>(taskQueue.size());


           // Only tasks whose asset's queue state is no longer 0 and whose message is not asset
           // complete (20) or sanity check (30) are removed, and each also drops its matching
           // entry from activeTasks. Completion and sanity check messages stay queued but get a
           // stop code. Tasks that are not a DownloadProgressRunnable, either directly or wrapped,
           // are always kept.
           taskQueue.drainToConditonally(tasksToRemove,new Filter<Boolean,IPrioritizedRunnable>(){

               @Override
               public Boolean apply(IPrioritizedRunnable r) {
                       DownloadProgressRunnable runnable = null;
                       // The task is either a DownloadProgressRunnable itself
                       if (r instanceof DownloadProgressRunnable) {
                            runnable =(DownloadProgressRunnable)r;
                       } else if (r instanceof CnCDependancyExecutor.DependantTask) {
                           // or a Runnable wrapped by the dependency executor
                           Runnable runnable2 = ((CnCDependancyExecutor.DependantTask) r).Runnable();
                           if (runnable2 instanceof DownloadProgressRunnable) {
                               runnable = (DownloadProgressRunnable)runnable2;
                              }
                          }
                       if(runnable == null) {
                           return false;
                       }
                       DownloadMessage dm = runnable.context;
                       int cs = state.assetManager.getDownloadQueue().contentstate(((IIdentifier) dm.asset).getId());
                       if (cs != 0) {
                           if (dm.messageType != 30 && dm.messageType != 20) {
                               // Remove this one from active list
                               for (Iterator<DownloadTask> iterator2 = activeTasks.iterator(); iterator2.hasNext(); ) {
                                   DownloadTask value = iterator2.next();
                                   if (value.equals(runnable.TaskIdentifier())) {
                                       iterator2.remove();
                                       break;
                                   }
                               }
                               return true;
                           }

                           // The stop code follows the queue state: 3 gives 17 and any other
                           // non-zero state gives 16. A flush overrides both with 515.
                           int stopCode;
                           if (cs == 3)
                               stopCode = 17;
                           else
                               stopCode = 16;
                           if (flushing)
                               stopCode = 515;

                           // Only states -1, 1, 2 and 3 receive the stop code. Any other non-zero
                           // state is logged and the message state is left unchanged.
                           if (cs != -1 && cs != 1 && cs != 2 && cs != 3) {
                               CnCLogger.Log.e("invalid purge");
                           } else {
                               dm.state = stopCode;
                           }
                       }
                       return false;
               }});
        } finally {
            // awaitCondition is signalled even if the drain throws, and this happens before lock2
            // is released.
            CnCLogger.Log.dev("remaining dependency identifiers before signalling: " + activeTasks.size());
            awaitCondition.signalAwaitableConditon();
            lock2.unlock();
        }
    }

    private void submitProgressTask (Message message, CnCDependancyExecutor.ITaskExecutionCompleteHandler parent)
    {
        if (message != null && message.obj != null)
        {
            DownloadMessage msg = (DownloadMessage)message.obj;

            // The progress id falls back in order: segment id, then file id, then asset id. A null
            // message or a null obj submits nothing.
            int segmentId = 0;
            if (msg.segment != null) segmentId = msg.segment.getId();
            else
            {
                if (msg.file != null) segmentId = msg.file.getId();
                else segmentId = ((IIdentifier)msg.asset).getId();
            }

            int assetId = ((IIdentifier)msg.asset).getId();

            threadPool.submit (new DownloadProgressRunnable(message, new INamedRunnable.AssetDescriptor(segmentId, assetId), parent));
        }
    }

    /**
     * Restarts the thread pools if the given download thread is still the
     * active one while the engine is idle.
     */
    private void recoverHangingDownload (DownloadThread thread)
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("+checkRecoverDownloader");

        // only an idle engine with this thread still active gets recovered.
        if (engineStatus.status() == Common.EngineStatus.IDLE)
        {
            DownloadThread activeThread = downloadThread.get();
            // if it is null assume that the release flag finished things up normally.

            if (activeThread != null && activeThread.getId() == thread.getId())
            {
                CnCLogger.Log.w("Trying to clean up hanging download thread");
                // clean up the threadpools initialized.
                try
                {
                    // The reference is cleared before the pools are shut down, so the next
                    // requestDownload does not see this thread as active.
                    downloadThread.compareAndSet(downloadThread.get(), null);
                    executor.shutdownNow();
                    threadPool.shutdownNow();

                    activeThread.interrupt();
                }
                catch (Exception ex)
                {
                    CnCLogger.Log.e("checkRecoverDownload: Issue closing down old threadpools", ex);
                }

                // create new threadpools and let the old ones go.
                try
                {
                    DownloadSpec spec = DownloadSpec.Instance();
                    final int maxThreads = spec.getMaxDownloadThreads(settings);
                    executor = new CnCThreadPoolExecutor (maxThreads, maxThreads, new CnCThreadFactory("downld"));
                    // The new queue must exist before the update pool is built, because that pool
                    // takes it as its work queue.
                    taskQueue = new OrderedBlockingDeque<IPrioritizedRunnable> ();
                    // Update threads run at one above normal priority.
                    threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(),
                            new CnCThreadFactory("upd", Thread.NORM_PRIORITY+1), taskQueue);
                }
                catch (Exception ex)
                {
                    CnCLogger.Log.e("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", ex);
                }

                // request the next message.
                requestNextMessage();
            }
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("-checkRecoverDownloader");
    }

    private boolean requestDownload()
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload+");

        // if we are flushing do nothing
        if (state.flushing)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload- flush in progress: will wait..");
            return false;
        }
        else if (!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneSettings.getDownloadEnabled())
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("requestDownload- device is not download enabled.");
            return false;
        }

        // if there is already a thread operating then it has to be restarted.
        DownloadThread activeThread = downloadThread.get();
        // Only one download thread may exist at a time. A request that arrives while one is set
        // never starts a new one. It either kills the live thread and schedules a check, or clears
        // a dead one and asks for the next message.
        if (activeThread != null)
        {
            CnCLogger.Log.e ("requestDownload- Download Request while current download in progress. Forcing restart!!");
            if (activeThread.isAlive())
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload- thread still appears to be alive");
                // before we do anything remove the permission check callback
                removeHandlerPermissionCheck();
                // now send the kill and set a callback.
                activeThread.killDownload(15, this);
                scheduleDownloadThreadCheck(this, activeThread);
            }
            else
            {
                // the thread is dead.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload- thread dead, resetting state");
                removeHandlerPermissionCheck();
                downloadThread.compareAndSet(downloadThread.get(), null);
                // request the next message.
                requestNextMessage();
            }

            // either way we should go no further.
            return false;
        }


        double allowedSpeed = downloadProvider.getAllowedCellQuota (this);
        double allowedUsage = downloadProvider.getAllowedStorageQuota (this);
        
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("c[ "+state.name+"] New Storage Settings received store_usage[ "
                +String.format(Locale.US, "%1$,.2f", allowedUsage)+" ] "+"cell_usage["+" "
                +String.format(Locale.US, "%1$,.2f", allowedSpeed)+" ]");


        // blocked: continue only if the blocking reason is cell or storage and quota is available again
        if (engineStatus.status() == 4)
        {
            int reason = checkPermissions();
            // A reason of 0 means nothing blocks any more, so the download goes ahead. Reason 1
            // needs cellular quota and reason 4 needs storage quota. Any other reason keeps
            // spaceCheck false, so the engine stays blocked.
            if (reason != 0)
            {
                boolean spaceCheck = false;

                switch (reason)
                {
                    case 1:
                        spaceCheck = allowedSpeed > 0;
                        break;
                    case 4:
                        spaceCheck = allowedUsage > 0;
                        break;
                }

                if (!spaceCheck)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("requestDownload- still blocked "+reason);
                    return false;
                }
            }
        }

        if (engineStatus.status() == 6)
        {
            // Authentication status 4 keeps the engine blocked here. Otherwise the license must
            // verify with no error before a download can start.
            if (backplaneSettings.getAuthenticationStatus() == 4)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("requestDownload- still blocked shutdown");
                return false;
            }

            CommonUtil.LicenseVerifier licenseVerifier = new CommonUtil.LicenseVerifier();
            Common.LicenseError currentState = licenseVerifier.verify().getLicenseState();

            if (currentState.getError() != 0)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("requestDownload- still blocked " + currentState);
                return false;
            }
        }

        //
        // Is a file ready to be downloaded?
        //
        Bundle messageBundle = downloadProvider.getItemBundle(this);

        if (messageBundle != null)
        {
            // The throttle is built once and then reused. Values from an item's bundle overwrite
            // it and stay in place for later items that do not carry those keys.
            if (state.throttle == null)
                state.throttle = new ThrottleSettings(this.getThrottleDownload(state.context, state.name));

            if (messageBundle.containsKey("virtuososdk.progressupdate.onMillisecond"))
                state.throttle.setMinimumUpdateInterval(messageBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
            if (messageBundle.containsKey("virtuososdk.progressupdate.onPercent"))
                state.throttle.setUpdateIntervalPercent(messageBundle.getInt("virtuososdk.progressupdate.onPercent"));

            IEngVAsset asset = (IEngVAsset) messageBundle.getParcelable("download_file_data");
            if (asset != null)
            {
                // The per-item accounting is reset here because the same DownloadState is reused
                // for every asset.
                state.allowedStorage = allowedUsage;
                state.startTime = System.nanoTime();
                state.lastSpeed = allowedSpeed;
                state.storageUsed = 0;
                state.cellUsed = 0;
                state.averageSpeed = 0;
                state.cellLimitSnapshot = 0;
                state.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
                state.cancelled.set(false);

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[ "+state.name+"] Creating download thread for " + ((IIdentifier)asset).getUuid());
                // Create Download Thread
                DownloadThread thread = new DownloadThread(asset, this, state);
                // The thread is installed only if no other thread was set since the check above.
                // Losing that race throws instead of running two downloads.
                if (downloadThread.compareAndSet(null, thread))
                {
                    // Inform observers that something has been scheduled.
                    this.setStatus(0);
                    this.expiryTime = Long.MAX_VALUE;
                    this.expiryTime = PermissionManager.effectiveExpiry(
                            ((IAsset)asset).getEad(),
                            ((IAsset)asset).getEap(),
                            ((IAsset)asset).getEndWindow(),
                            ((IAsset)asset).getCompletionTime(),
                            ((IAsset)asset).getFirstPlayTime());

                    // The priority has to be set before start.
                    downloadThread.get().setPriority(state.throttle.getThreadPriority());
                    downloadThread.get().start();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload-");
                    return true;
                }
                else
                {
                    throw new UnhandledDownloadException("Download thread is still active");
                }
            }
            else if (messageBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA"))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided as queue only has erred and mda items.");
                this.setStatus(4);
            }
            else if (messageBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD"))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided as queue only has erred and mad items.");
                this.setStatus(4);
            }
            else if (messageBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC"))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided as queue only has erred and mac items.");
                this.setStatus(4);
            }
            else if (messageBundle.containsKey("JUST_BLOCKED_FP_ITEMS"))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided as queue only has blocked FP items.");
                // if the queue contains fp blocked items and the environment conditions allow downloaded they will
                // be active by now.
                if (checkPermissions() != 0)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("c[" + state.name + "] FP items blocked due to environmental conditions. Marking download blocked.");
                    this.setStatus(4);
                }
            }
            else if (messageBundle.containsKey("JUST_MAX_ERRED_ITEMS"))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided as queue only has erred items.");
                this.setStatus(5);
            }
            else
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[" + state.name + "] no file provided.");
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d ("requestDownload-");
        return false;
    }


    /**
     * Returns the name of an engine status.
     */
    private String statusName (int status)
    {
        // These names are used only in log output. Unknown codes map to INVALID.
        switch (status)
        {
            case 1: return "IDLE";
            case 4: return "BLOCKED";
            case 0: return "DOWNLOADING";
            case 2: return "PAUSED";
            case 3: return "DISABLED";
            case 5: return "ERROR";
            case 6: return "AUTH_FAILURE";
            default: return "INVALID";
        }
    }

    /**
     * Logs a status change for the harness.
     * @param newStatus
     */
    private void notifyStatusChange(int newStatus)
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER",
                    "OLD: " + statusName(engineStatus.status()) +
                            " NEW: " + statusName(newStatus));
        }
    }

    /**
     * Notify observers of new Status
     *
     * @param newStatus - new status
     * @param bundle - Passed from observed component, data may be null
     * @param forced - When true, sends poke to receiver even if status is the same
     */
    private void setStatusInternal(int newStatus, Bundle bundle, boolean forced)
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("c[ " + state.name + "] Engine changing status: from " + engineStatus.status() + " to " + newStatus);


        // When forced is true, observers are told even if the status has not changed.
        if (newStatus != engineStatus.status() || forced)
        {
            notifyStatusChange(newStatus);

            if (bundle == null)
                bundle = new Bundle();

            // going from idle to error: no stop notification is to be issued
            if (engineStatus.status() == 1 && newStatus == 5)
                bundle.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);

            // persist the status and extras on the engine status.
            engineStatus.setStatus(newStatus);
            engineStatus.setExtras(bundle);

            // Generate API object
            VirtuosoEngineStatus statusUpdate = new VirtuosoEngineStatus();
            statusUpdate.setExtras(bundle);
            statusUpdate.setStatus(newStatus);

            Bundle statusBundle = new Bundle();
            // Update type 0 marks a status change for observers.
            statusBundle.putInt("download_update_type", 0);
            statusBundle.putParcelable("download_update_data", statusUpdate);
            // send to all observers
            state.observer.downloadUpdate(this, 0, statusBundle);

        }
        else
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("Status is the same not sending status change");
        }
    }

    /**
     * Sets the engine status to idle.
     */
    private void setIdleStatus()
    {
        setStatus(Common.EngineStatus.IDLE);
    }



    /**
     * Reserves cellular quota for a planned download.
     * @param planned amount to reserve
     * @return true if the quota allows it and it was reserved
     */
    private synchronized boolean reserveCellQuota(int planned)
    {
        boolean result = false;

        // lastSpeed holds the cellular quota from getAllowedCellQuota, and cellLimitSnapshot holds
        // bytes already reserved. For example, with quota 1000, used 300 and reserved 200, a
        // request for 400 needs 900 and succeeds. A request for 600 needs 1100, is refused, and
        // reserves nothing.
        if (state.lastSpeed >= state.cellUsed + state.cellLimitSnapshot + planned)
        {
            result = true;
        }

        if (result)
        {
            state.cellLimitSnapshot += planned;
        }

        return result;
    }

    /**
     * This can go negative if usage already exceeds the quota.
     */
    private synchronized double availableCellQuota ()
    {
        return state.lastSpeed - state.cellUsed - state.cellLimitSnapshot;
    }

    /**
     * Used bytes move out of the reservation into cellUsed. The reservation is clamped at zero, so
     * recording more than was reserved does not go negative.
     */
    private synchronized void recordCellUsage(int bytes)
    {
        state.cellUsed += bytes;
        releaseCellReservation(bytes);
    }

    private synchronized void releaseCellReservation (int bytes)
    {
        state.cellLimitSnapshot -= bytes;

        if (state.cellLimitSnapshot < 0)
        {
            // never let the reservation go negative.
            state.cellLimitSnapshot = 0;
        }

    }

    private void commitStorage(int bytes)
    {
        // record the bytes as now used
        state.lock.lock();
        state.storageUsed += bytes;
        // it will already have been accounted for in averageSpeed
        // update this but ensure it doesn't go below zero
        state.averageSpeed -= bytes;

        if (state.averageSpeed < 0)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("safe increment storage reset reserved");
            state.averageSpeed = 0;
        }
        // wake any threads in storage check.
        state.condition.signalAll();
        state.lock.unlock();
    }

    private void releaseStorage(int bytes)
    {
        // release the reservation, making sure that it cannot go negative.
        state.lock.lock();
        state.averageSpeed -= bytes;
        if (state.averageSpeed < 0) {

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("clear reserved storage reset reserved");
            state.averageSpeed  =0;

        }

        // wake any threads in storage check.
        state.condition.signalAll();
        state.lock.unlock();
    }

    @Override
    public IVirtuosoDownloadEngineStatus status()
    {
        return this.engineStatus;
    }

    @Override
    public int state() {
        return this.engineStatus.status();
    }

    @Override
    public void broadcastStatus() {
        Bundle bundle = new Bundle();
        int status = engineStatus.status();
        // report idle rather than an authentication failure once logged out.
        if (status == 6) {
            if (backplaneSettings.getAuthenticationStatus() == 4)
            {
                status = 1;
            }
        }

        bundle.putInt("engineStatus",status);
        // The action is prefixed with the authority, so each engine instance gets its own
        // broadcast.
        String action = authority() + "." + "virtuoso.intent.action.ENGINE_STATUS_UPDATE";
        CommonUtil.Broadcasts.sendBroadcast(action, bundle, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public void NewItem() {
        // Message what 3 queues a new-item check.
        enqueueMessage(obtainWhatMessage(3));
    }

    @Override
    public void SettingChange(int flags) {
        // Message what 6 carries the changed setting flags in arg1.
        enqueueMessage(obtainArg1Message(6, flags));
    }
    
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
                    long newSize = (long) (obj.getCurrentSize() + size);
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
        enqueue(new DownloadMessage(8, file, segment, thread, this));
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        CnCLogger.Log.dev("Rejected Execution for " + runnable.toString());
        // Once the handler is cancelled, rejected work is dropped. Otherwise it is handed to the
        // background executor to be resubmitted.
        if (((MessageHandler) handler).isCancelled()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
        } else {
            backgroundExecutor.submit(new DependantSubmitter(runnable, executor, lock2));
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
        setStatusInternal(aNewStatus, aExtras, false);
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
        setStatus(Common.EngineStatus.IDLE, bundle);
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
            setIdleStatus();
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
                thread.killDownload(519, this);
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
                            thread.getFinishedLatch().await(10L, TimeUnit.SECONDS);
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
                        DownloaderImpl.this.hook.release2();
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
                        thread.release3();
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
    
    /**
     * Checks whether downloading may proceed.
     * @return 0 if downloads are allowed, otherwise the code of the blocking reason
     */
    int checkPermissions() {
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("CHECKING PERMISSIONS");
        if(engineStatus.status() == 6) return 6;

        if(!backplaneSettings.hasValidDownloadSession() && !backplaneSettings.getBackplaneFeatureDisabled()){
            Common.LicenseError licenseState = new CommonUtil.LicenseVerifier().verify().getLicenseState();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Blocked authentication. Licence check " + licenseState);
            return 6;
        }
        
        if(engineStatus.status() == 2 || paused) return 5;

        // Reaching expiry does not block downloading here. It only marks the adapter expired. An
        // expiryTime of 0 is at or before any clock reading, so every check then marks it.
        if (expiryTime <= CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().timeInSeconds()) {
            this.downloadProvider.SetExpired();
        }
        
        //check the connection and if connectivity has changed - update it
        IConnectivityMonitor.INetworkInfo info = CommonUtil.getDIAssetHelper().getConnectivityMonitor().getUpdatedNetworkInfo(state.context);
        if(info != null  && (networkInfo == null ||
                        networkInfo.getType() != info.getType() || networkInfo.isConnected() != info.isConnected())){// network info if we've changed connection type from wifi to 3G for example
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("Resetting network info from permissions check");
            }
            onConnectivityChange(info, !info.isAvailable());
        }
        else if(info == null && networkInfo != null){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("Resetting network info to NULL from permissions check");
            }
            onConnectivityChange(null, true);    
        }

        // Null network info counts as not mobile, so it falls to the wifi flag and then to the
        // no-network block below.
        boolean currentNetworkMobile = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

        if(currentNetworkMobile){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
            }
            // The release runs whether the quota or the enable_download_cell flag blocks, so a
            // unit reserved before a false flag is returned. A missing flag defaults to allowed.
            if(!reserveCellQuota(1) || !stateBundle.getBoolean("enable_download_cell", true)){   
                releaseCellReservation(1);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because of cellular considerations");
                    CnCLogger.Log.i("c[ " + state.name + "] " + String.format(Locale.US,"Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.lastSpeed,state.cellUsed));
                }
                return 1;
            }
        }else{
            if(!stateBundle.getBoolean("enable_download_wifi", true)){
                return 7;
            }
        }
        
        
        if(networkInfo != null && networkInfo.isAvailable()){
                
            if(!storageOkay(1)) {
                releaseStorage(1);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because storage not available");
                }
                return 4;
            }
            // The one-unit storage reservation is released right after a passing check as well, so
            // this only tests for space and holds nothing.
            releaseStorage(1);
            if(!downloadsOkay()){
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because download limit reached");
                }
                return 8;
            }
            // A missing battery_threshold reads as -1 and blocks with 2. A threshold of 0 turns
            // the battery check off, and values above 100 are treated as 100.
            int batteryThreshold = extras.getInt("battery_threshold", -1);
            if(batteryThreshold >= 0){
                if(batteryThreshold > 0){
                    // Values from the engine's state bundle take precedence over the battery
                    // monitor's readings. An unknown level below 0 is treated as full.
                    int batteryLevel = stateBundle.getInt("battery_level", batteryMonitor.getLevel());
                    if(batteryLevel < 0) {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                            CnCLogger.Log.i("c[ " + state.name + "] battery level not known, Setting as if full");
                        }
                        batteryLevel = 100;
                    }

                    batteryThreshold = Math.min(100, batteryThreshold);
                    boolean batteryCharging = stateBundle.getBoolean("battery_charging", batteryMonitor.isCharging());
                    // The threshold applies only when not charging or when the level is below 10.
                    // For example, threshold 20 and level 15 blocks when not charging but passes
                    // when charging. Level 5 blocks even while charging.
                    if(!batteryCharging || batteryLevel < 10){
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                            CnCLogger.Log.i("c[ " + state.name + "] battery level (" + batteryLevel + ") setting (" + batteryThreshold + ") charging = " +  batteryCharging);
                        }
                        if(batteryThreshold > batteryLevel){
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                CnCLogger.Log.i("c[ " + state.name + "] Blocking download because battery level (" + batteryLevel + ") < setting (" + batteryThreshold + ")");
                            }
                            return 2;
                        }
                    }
                }
            }else{
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download for battery because we could not get the setting from the bundle!!");
                }
                return 2;
            }
        }
        else {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                CnCLogger.Log.i("c[ " + state.name + "] Blocking download because of no network");
            }
            return 7;
        }
        return 0;
        
    }
    
    /**
     * Checks whether quotaChange more units fit in the storage quota and always reserves them in
     * state.averageSpeed, which is used here as the total of outstanding reservations. The allowed
     * quota is re-read from the adapter only when more than 30 seconds have passed since the last
     * refresh or the cached check fails. Runs under state.lock. Any exception returns false
     * without reserving.
     */
    public boolean storageOkay(int quotaChange){
        state.lock.lock();
        try{
	        try{
	        	long duration = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.startTime);
	        	double change = quotaChange;
	        	// Used plus change plus outstanding reservations must fit in the allowed quota,
	        	// for example allowed 100, used 40, reserved 0.5, change 1 gives 100 >= 41.5,
	        	// which is true.
	        	boolean result = (state.allowedStorage >= (state.storageUsed+change)+state.averageSpeed);
	        	if(duration > 30 || !result){
		        	CnCLogger.Log.dev("Previous allowed storage: " + Double.toString(state.allowedStorage));
		        	CnCLogger.Log.dev("Previous current storage: " + Double.toString(state.storageUsed));
		        	CnCLogger.Log.dev("Previous available storage: " + Double.toString((state.allowedStorage-state.storageUsed)));
		        
		        	double oldAllowed = state.allowedStorage;
		        	state.startTime = System.nanoTime();
		            state.allowedStorage = downloadProvider.getAllowedStorageQuota(this);
		        	// A shrinking quota lowers usage by the amount it shrank, clamped at zero, for
		        	// example old 100, new 80, used 30 gives used 10. A growing quota resets usage
		        	// to 0.
		        	if(state.allowedStorage <= oldAllowed) {
		        		state.storageUsed-=(oldAllowed-state.allowedStorage);
		        		if(state.storageUsed < 0) state.storageUsed = 0;
		        	}else  state.storageUsed = 0;
		        	
		        	CnCLogger.Log.dev("New allowed storage: " + Double.toString(state.allowedStorage));
		        	CnCLogger.Log.dev("New current storage: " + Double.toString(state.storageUsed));
		        	CnCLogger.Log.dev("New available storage: " + Double.toString((state.allowedStorage-state.storageUsed)));
		        	result = (state.allowedStorage >= (state.storageUsed+change)+state.averageSpeed);
	        	}
	        	// reserve the requested change
	        	state.averageSpeed+=change;
	        	return result;
	        }catch(Exception ex){
	        	if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
	                CnCLogger.Log.d("Issue in storageokay: " + ex.getMessage());
	            }
	        	return false;
	        }
        }finally{
            state.lock.unlock();
        }
        
    }
    
    /*
        remaining storage quota
    */
    double availableStorage(){
        double toreturn = 0;
        state.lock.lock();
        try{
        	toreturn = state.allowedStorage - state.storageUsed;
        	// Outstanding reservations count as used, so the result can be negative.
        	return toreturn - state.averageSpeed;
        }finally{
            state.lock.unlock();
        }
    }
    
    /**
     * Only the first caller proceeds, because cancelled is set to true here and never cleared in
     * this method. Later callers get false at once. The first caller waits up to 10 seconds, in
     * 100 ms steps, for all reservations to drop to zero. Interrupts are swallowed so the wait
     * continues.
     */
    boolean waitForStorageRelease(){
        //allow only one manager to waitforrelease at a time
        if(!state.cancelled.getAndSet(true)){
        	state.lock.lock();
	        try{
	        	long endTime = System.currentTimeMillis() + 10000L; 
	        	while(CommonUtil.DoubleCompare.greaterThan(state.averageSpeed,0.0) && System.currentTimeMillis()<endTime){
	        		try{
	        			//try for timeout
	        			state.condition.await(100, TimeUnit.MILLISECONDS);
	        		}catch (InterruptedException ex) {
	                    // keep waiting until the reservations clear or the timeout passes
	                }
	        	}
	        	return !CommonUtil.DoubleCompare.greaterThan(state.averageSpeed,0.0);
	        }finally{
	            state.lock.unlock();
	        }
        }
        else return false;
        
    }
    

    /**
     * A limit of 0 or less means unlimited and skips the query. Otherwise the downloaded-asset
     * cursor is closed even if counting throws.
     */
    public boolean downloadsOkay(){
        boolean toreturn = false;
        long downloadsLimit = backplaneSettings.getMaxPermittedDownloads();
        long downloadedCount = 0;
        if(downloadsLimit > 0){
        
	        Cursor downloadedFilesList = null;
	        try{
	            downloadedFilesList = state.assetManager.getDownloaded().getCursor();
	
	            downloadedCount =  downloadedFilesList.getCount();
	        }finally{
	            if (downloadedFilesList != null)
	                downloadedFilesList.close();
	        }
	        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){ 
                    CnCLogger.Log.d("c[ " + state.name + " ] Current Downloads[" + Long.toString(downloadedCount) + "] Allowed Downloads[" + Long.toString(downloadsLimit) + "]");
            }
	        toreturn = downloadedCount < downloadsLimit;
        }else{
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){ 
                CnCLogger.Log.d("c[ " + state.name + " ] Current Downloads[" + Long.toString(downloadedCount) + "] Allowed Downloads[" + "unlimited" + "]");
        }
        	toreturn = true;
        }
        
        return toreturn;
    }

    /**
     * When engine status is not 0, downloading resumes only if every permission check passes. When
     * status is 0, the running thread is asked to stop. onBatteryLevelChanged follows the same
     * rule.
     */
    @Override
    public void onPowerConnected() {
        if(engineStatus.status() != Common.EngineStatus.DOWNLOADING){
            if(checkPermissions() == 0) {
                InternalResume();
            }
        }
        else if(downloadThread.get() != null){
            downloadThread.get().requestStop();
        }
    }

    @Override
    public void onPowerDisconnected() {
    
    }

    @Override
    public void onBatteryLevelChanged(int level) {

        if(engineStatus.status() != Common.EngineStatus.DOWNLOADING){
            if(checkPermissions() == 0) {
                InternalResume();
            }
        }
        else if(downloadThread.get() != null){
            downloadThread.get().requestStop();
        }

    }
    
    /**
     * networkInfo still holds the previous network until the end of this method, so the type
     * comparison below sees old against new. A type change while downloading kills the current
     * download with 519. A new connection while not downloading schedules a delayed resume, unless
     * paused.
     */
    @Override
    public void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean killed) {
        CommonUtil.NetworkHelpers.dump(info);
        CommonUtil.NetworkHelpers.dump((WifiManager) CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        if(info != null && info.getState() == NetworkInfo.State.CONNECTED){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                CnCLogger.Log.i("c[ " + state.name + "] " + "onConnectivityChange(): Network gained - current status " + engineStatus.status());
            }
            if(!paused ){
                 if(engineStatus.status() != Common.EngineStatus.DOWNLOADING){
                     delayedInternalResume();
                 }else {
                     DownloadThread thr = downloadThread.get();
                     if(thr != null){
                         try{
                             if(info != null && networkInfo != null && info.getType() != networkInfo.getType()){
                                 if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                     CnCLogger.Log.i("c[ " + state.name + "] " + "onConnectivityChange(): Network type change causing download restart");
                                 }
                                 thr.killDownload(519, this);
                             }
                         }catch(Exception ex){
                             CnCLogger.Log.e("Unhandled exception in downloader connectivity change");
                         }
                         
                         
                     }else{
                         CnCLogger.Log.e("DOWNLOAD status but no download thread");
                     }
                 }
             }
        }
        
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("c[ " + state.name + "] " + "onConnectivityChange(): current connection type is: " + ((networkInfo != null)?networkInfo.getType():"unknown"));
        }
        
        // This is stored after the restart decision and also when info is null or not connected.
        networkInfo = info;
        lastTimestamp = System.currentTimeMillis();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("c[ " + state.name + "] " + "onConnectivityChange(): new connection type is: " + ((networkInfo != null)?networkInfo.getType():"unknown"));
        }
    }
    
    /**
     * set device type headers specific from client
     */
    @Override
    public void setClientConfiguration(Bundle bundle, int connectionTimeout, int socketTimeout) {
    	pendingBundle = bundle;
    	if (downloadThread.get() != null) {
    		
    		try {
    	    	downloadThread.get().setExtras(pendingBundle);
    	    	
          	} catch (Exception e) {
          		CnCLogger.Log.dev("Could not set headers on current download thread");
          	}
    	}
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
	 * Helper class to maintain throughput over a given period of time
	 */
	static class ThroughputMeter implements DownloaderInterfaces.IThroughput
	{
		private double totalBytes = 0;
		private long elapsedMillis = 0;
		private long lastSampleTime = 0;
		private long windowLimit = Long.MAX_VALUE;

		ThroughputMeter()
		{

		}

		ThroughputMeter(long window)
		{
			windowLimit = window;
		}

		/**
		 * Begin a new recording period
		 */
		public void markStart()
		{
			lastSampleTime = new Date().getTime();
		}

		/**
		 * Add bytes downloaded to the total, updates the elapsed time by the
		 * difference between the current time and the last sample time.
		 * Once the elapsed time reaches the window limit, the meter starts over.
		 * @param bytes number of bytes downloaded since the last sample
		 */
		public synchronized void addBytes(long bytes)
		{
			long timestamp = new Date().getTime();
			// When the window is full, this sample's bytes are dropped and counting starts again
			// from zero. With the default Long.MAX_VALUE limit this never happens. Call markStart
			// before the first addBytes; otherwise lastSampleTime 0 adds all the time since the
			// epoch.
			if (elapsedMillis >= windowLimit)
			{
				elapsedMillis = 0;
				totalBytes = 0;
			}
			else
			{
				elapsedMillis += timestamp - lastSampleTime;
				totalBytes += bytes;
			}
			lastSampleTime = timestamp;
		}

		/**
		 * Calculate the megabits per second (can return zero)
		 * @return megabits per second (can return zero)
		 */
		@Override
		public double mbs()
		{
			// Whole seconds are used, so under 1000 ms the result is 0. For example, 1,310,720
			// bytes over 2,500 ms gives 2 seconds, and 10 / 2 = 5.0.
			long elapsedSeconds = (elapsedMillis / 1000);
			if (elapsedSeconds > 0)
			{
				// 131072 bytes make one megabit
				return totalBytes / 131072.0 / elapsedSeconds;
			}
			return 0.0;
		}

		/**
		 * Reset the meter to zero
		 */
		public void reset()
		{
			// lastSampleTime is kept, so the next addBytes counts the time since the last sample.
			// Call markStart to start timing afresh.
			elapsedMillis = 0;
			totalBytes = 0;
		}
	}


	private static class ByteCounter
	{
		boolean active = false;
		long totalBytes = 0;
		int count = 0;

		public synchronized void addBytes(long bytes)
		{
			// Only totalBytes is updated under the monitor; active and count are plain fields.
			totalBytes += bytes;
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

	static class DependantSubmitter implements Runnable
	{
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;

		DependantSubmitter(final Runnable task, final ThreadPoolExecutor executor, final CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		@Override
		public void run()
		{
			// Runnables that are not DependantTask are never submitted. The wrapped runnable must
			// be a DownloadProgressRunnable or the cast throws.
			if(task instanceof CnCDependancyExecutor.DependantTask)
			{
				try
				{
					lock.lock();
					DownloadProgressRunnable r = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
					// The task is marked deferred before it is submitted, while the lock is held.
					r.setDeferred(true);
					executor.submit(r);
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}

    private static class DownloadThreadRef {
        public DownloadThread thread;
        public DownloaderImpl downloader;
    }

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

    private static class EncryptionHelper {

        static {
            "0123456789ABCDEF".toCharArray();
        }

        private static class KeyParams {
            String seed;
            byte[] salt;
        }

        protected static byte[] encrypt(KeyParams keys, byte[] message) throws Exception {
            return encryptAes(deriveKey(keys.seed.toCharArray(), keys.salt), message);
        }

        protected static KeyParams loadKeyParams(IRegistryInstance instance) {
            KeyParams keys = new KeyParams();
            keys.seed = loadSeed(instance);
            keys.salt = loadSalt(instance);
            return keys;
        }

        /**
         * The stored salt is Base64 without padding. A missing or empty value throws instead of
         * returning an empty salt.
         */
        private static byte[] loadSalt(IRegistryInstance instance) {
            String salt = instance.get("simpleWidgetTextLength");
            if (!TextUtils.isEmpty(salt)) {
                return Base64.decode(salt, Base64.NO_PADDING);
            }
            throw new RuntimeException("Invalid Salt");
        }

        /**
         * A missing or empty seed throws RuntimeException.
         */
        private static String loadSeed(IRegistryInstance instance) {
            String seed = instance.get("simpleWidgetLineLength");
            if (!TextUtils.isEmpty(seed)) {
                return seed;
            }
            throw new RuntimeException("Invalid Seed");
        }

        /**
         * Key length in bits is the salt length times 8, so a 16-byte salt yields a 128-bit AES
         * key. It uses 1000 iterations.
         */
        private static byte[] deriveKey(char[] passphraseOrPin, byte[] salt) throws Exception {
            int iterations = 1000;
            int keyLength = salt.length * 8;
            PBEKeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt,
                    iterations, keyLength);
            SecretKeyFactory keyFactory = getKeyFactory();

            try {
                return keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Tries the three factory names in order, and the first one available wins. If none is
         * available, the last NoSuchAlgorithmException is rethrown.
         */
        private static SecretKeyFactory getKeyFactory() throws Exception {
            SecretKeyFactory wrapKeyFactory = null;
            //try PBKDF2WithHmacSHA1
            try {
                wrapKeyFactory = SecretKeyFactory
                        .getInstance("PBKDF2WithHmacSHA1");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("PBKDF2WithHmacSHA1");
                }
            } catch (NoSuchAlgorithmException e) {
                //try PBEWITHHMACSHA1
                try {
                    wrapKeyFactory = SecretKeyFactory
                            .getInstance("PBEWITHHMACSHA1");
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.v("PBEWITHHMACSHA1");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    //try PBEWITHHMACSHA
                    try {
                        wrapKeyFactory = SecretKeyFactory
                                .getInstance("PBEWITHHMACSHA");
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                            CnCLogger.Log.v("PBEWITHHMACSHA");
                        }
                    } catch (NoSuchAlgorithmException exc) {
                        CnCLogger.Log.e("Exhausted algorithm attempts");
                        throw exc;
                    }
                }
            }
            return wrapKeyFactory;
        }

        private static byte[] encryptAes(byte[] raw, byte[] clear) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        }

    }

    /**
     * Downloader message.
     *
     * Each message is made up of an asset, an optional file segment of that asset and the message type.
     */
    static final class DownloadMessage
    {
        final int messageType;
        int state;
        final IEngVirtuosoFileSegment segment;
        final IEngVSegmentedFile file;
        final IEngVAsset asset;
        final DownloadThread thread;
        final DownloaderImpl owner;

        /**
         * Constructs a message that is not associated with a file segment.
         * @param messageType - The message type
         * @param asset - The asset associated with the message
         * @param state - A message state associated with the message
         * @param targetThread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVAsset asset, int state, DownloadThread targetThread,
                        DownloaderImpl myOwner) {
            // With no segment, messages() keys the task by the asset id.
            this(messageType, asset, null, state, targetThread, myOwner);
        }

        /**
         * Constructs a message for segmented file.
         * @param messageType - The message type
         * @param file - The segmented file to which the message applies
         * @param segment - the particular segment to which the message applies
         * @param targetThread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVSegmentedFile file, IEngVirtuosoFileSegment segment,
                        DownloadThread targetThread, DownloaderImpl myOwner) {
            // Segmented-file messages always carry state -1. The file is passed on as an asset,
            // and the file field is set only when its type is 4 or 10. Otherwise it stays null and
            // the hook does not track the message's tasks.
            this(messageType, file, segment, -1, targetThread, myOwner);
        }

        /**
         * Constructs the Download Message.
         * @param messageType - The message type
         * @param asset - The asset associated with the message
         * @param segment - the particular segment to which the message applies
         * @param state - A message state associated with the message
         * @param thread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVAsset asset, IEngVirtuosoFileSegment segment, int state, DownloadThread thread, DownloaderImpl myOwner) {
            this.messageType = messageType;
            // only asset types 4 and 10 are treated as segmented files
            this.file = ((IIdentifier) asset).getType() == 4 || ((IIdentifier) asset).getType() == 10 ? (IEngVSegmentedFile)asset: null;
            this.asset = asset;
            this.segment = segment;
            this.state = state;
            this.thread = thread;
            this.owner = myOwner;
        }

        /**
         * Returns the dependency tasks for this message.
         * @return an array of download tasks associated with this message
         */
        DownloadTask[] messages() {
            // A segment message is keyed by the segment id, otherwise by the asset id.
            int id = segment == null ? ((IIdentifier) asset).getId() : segment.getId();
            DownloadTask task = new DownloadTask(id, messageType);
            return messagesFor(task);
        }

        /**
         * Returns the dependency tasks for the given task, based on its message type.
         * @param task the task whose dependencies are wanted
         * @return an array of download tasks associated with this message
         */
        DownloadTask[] messagesFor(DownloadTask task)
        {
            // Every dependency shares the task's messageId, so a message waits only on tasks for
            // the same asset or segment id. The chains are: 9 waits on 8, and 8 waits on 10. 30
            // waits on 8, 9, 10, 7 and 15. 20 waits on all of those plus 30. Type 15 appears only
            // as a dependency and has no case here, so passing a type-15 task throws
            // IllegalArgumentException.
            switch (task.priority) {
                case -1:
                case 0:
                case 7:
                case 10:
                    return new DownloadTask[0];
                case 8:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 10)
                    };
                case 9:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                    };
                case 30:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                            new DownloadTask(task.messageId, 9),
                            new DownloadTask(task.messageId, 10),
                            new DownloadTask(task.messageId, 7),
                            new DownloadTask(task.messageId, 15)
                    };
                case 20:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                            new DownloadTask(task.messageId, 9),
                            new DownloadTask(task.messageId, 10),
                            new DownloadTask(task.messageId, 7),
                            new DownloadTask(task.messageId, 15),
                            new DownloadTask(task.messageId, 30),
                    };
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }
    }

    /**
     * Hook into the thread pool that tracks submitted download tasks as dependencies, holds back
     * execution until their dependencies are complete, and replaces duplicate submissions in the queue.
     */
    private static class ExecutorHook implements CnCThreadPoolExecutor.Hook {
        private CnCReentrantLock lock;
        private List<DownloadTask> dependencies;
        private CnCReentrantLock.AwaitableCondition dependencyCondition;
        private List<DownloadTask> retryList;
        private CnCThreadPoolExecutor executor;
        private OrderedBlockingDeque<IPrioritizedRunnable> queue;
        private boolean shuttingDown = false;

        public ExecutorHook(CnCReentrantLock mutex,
                            List<DownloadTask> myDeps,
                            List<DownloadTask> toRetry,
                            CnCReentrantLock.AwaitableCondition dependancyCondition,
                            CnCThreadPoolExecutor parent,
                            OrderedBlockingDeque<IPrioritizedRunnable> queue2) {
            lock = mutex;
            dependencies = myDeps;
            retryList = toRetry;
            dependencyCondition = dependancyCondition;
            executor = parent;
            queue = queue2;
        }

        private boolean contentSizeMatches(IEngVirtuosoFileSegment segment)
        {
            boolean size = true;
            double content = segment.getContentLength();
            double downloaded = segment.getCurrentSize();
            // Sizes are compared as doubles through DoubleCompare. A mismatch is only logged here,
            // and the caller decides what to do with false.
            if(!CommonUtil.DoubleCompare.equals(downloaded, content))
            {
                size = false;
                CnCLogger.Log.w("Current size does not match content length: current size: "+downloaded+", content length: "+content);
            }
            return size;
        }

        private boolean replaceTask(final DownloadProgressRunnable original, final DownloadTask taskId) {
            try {
                lock.lock();
                return queue.replace(original, new Filter<Runnable,Runnable>(){

                    @Override
                    public Runnable apply(Runnable runnable) {
                        // Every queued entry is cast to IDependancyRunnable and, on a match, to
                        // FutureTask, so the queue must only hold entries that are both.
                        IDependancyRunnable task = (IDependancyRunnable) runnable;
                        boolean match = task.TaskIdentifier().equals(taskId);
                        if(match)
                        {
                            FutureTask future = (FutureTask) runnable;
                            List<DownloadTask> taskDeps;
                            DownloadTask id;
                            // The first branch of shouldSubmit passes the original's own
                            // identifier and lands here, keeping the queued task's dependencies.
                            // The asReplacement path can differ in priority and falls to the else
                            // branch.
                            if(original.TaskIdentifier().priority == taskId.priority)
                            {
                                taskDeps = task.TaskDependancies();
                                id = taskId;
                            }
                            else
                            {
                                // the message type differs, so the replacement takes the original's identifier
                                id = original.TaskIdentifier();
                                // A queued DependantTask keeps its own dependencies plus the
                                // original's. Any other queued task gets none.
                                if(future instanceof CnCDependancyExecutor.DependantTask)
                                {
                                    // merge the queued task's dependencies with the original's
                                    CnCDependancyExecutor.DependantTask actResolved = (CnCDependancyExecutor.DependantTask) future;
                                    taskDeps = new ArrayList<DownloadTask>(task.TaskDependancies());
                                    taskDeps.addAll(original.TaskDependancies());
                                }
                                else
                                {
                                    taskDeps = Collections.emptyList();
                                }
                            }
                            return executor.createReplacementTask(future, original, id, taskDeps);
                        }
                        // Entries with a different identifier get null from the filter. Only the
                        // matching entry receives a replacement task.
                        return null;
                    }
                });

            }
            finally{
                lock.unlock();
            }
        }

        /**
         * Create tag for diagnostic logging
         * @return the tag holding the current thread id
         */
        private String threadTag()
        {
            return " ThreadId: (" + Thread.currentThread().getId() + ") ";
        }

        /**
         * Marks the hook as shutting down.
         */
        public void shutdown()
        {
            // From now on, an interrupted wait in allowExecution lets the task run rather than
            // refusing it.
            shuttingDown = true;
        }

        /**
         * Release the references to the executor and its queue.
         */
        public void release2()
        {
            // replaceTask uses both the executor and the queue, so this must come after the last
            // submission that can reach shouldSubmit.
            executor = null;
            queue = null;
        }

        @Override
        public void onStartRun(Runnable r, Thread thread) {
            if(r instanceof INamedRunnable)
            {
                CnCLogger.Log.dev(threadTag()+"Starting Run for "+((INamedRunnable)r).Name()+" thread : "+thread.getName());
            }
        }

        @Override
        public boolean onEndRun(Runnable r, Throwable t) {
            if (r instanceof INamedRunnable) {
                INamedRunnable p = (INamedRunnable) r;
                CnCLogger.Log.dev(threadTag() + "Ending Run for " + p.Name());
            }
            return false;
        }

        /**
         * Called from the threadpool to check if there's any reason to prevent execution of a task.
         * @return true if the task should be allowed to execute, false otherwise.
         * @param runnable - The task to run
         */
        @Override
        public boolean allowExecution(Runnable runnable) {
            // Tasks that are not DependantTask wrappers are never held back.
            if(!(runnable instanceof CnCDependancyExecutor.DependantTask))
            {
                return true;
            }
            boolean toReturn = true;
            String tag = threadTag();
            try
            {
                lock.lock();
                CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) runnable;
                DownloadProgressRunnable progressTask = (DownloadProgressRunnable) task.Runnable();

                CnCLogger.Log.dev(tag+" - "+"Permit Execution request for " + progressTask);
                CnCLogger.Log.dev(tag+" - "+"Permit Execution dependencies list :  " + dependencies);

                try
                {
                    CnCLogger.Log.dev(tag+"awaiting dependancyCondition");
                    // For message types 30 and 20 whose download thread has been asked to stop
                    // with kill code 17, 16 or 515, the task runs at once without waiting for its
                    // dependencies. Any other kill code still waits.
                    if(progressTask.context.thread != null && progressTask.context.thread.stopRequested2.get()
                            && (progressTask.context.messageType == 30 || progressTask.context.messageType == 20))
                    {
                        // the thread is stopping with one of these codes: let the task run without waiting
                        if(progressTask.context.thread.killCode.intValue() == 17)
                        {
                            return true;
                        }
                        else if(progressTask.context.thread.killCode.intValue() == 16)
                        {
                            return true;
                        }
                        else if(progressTask.context.thread.killCode.intValue() == 515)
                        {
                            return true;
                        }
                    }
                    // Blocks until the dependency condition accepts this identifier.
                    // onAfterExecute signals the condition whenever a DownloadProgressRunnable
                    // finishes, so the check is repeated after every completion.
                    dependencyCondition.awaitUntil(progressTask.TaskIdentifier());
                    CnCLogger.Log.dev(tag+"dependancyCondition okay");
                } catch (InterruptedException e) {
                    // An interrupt refuses execution, except after shutdown(), when the task is
                    // let through instead.
                    if(!shuttingDown)
                    {
                        CnCLogger.Log.e(tag+" Permit Execution request interrupted .");
                        e.printStackTrace();
                        toReturn = false;
                    }
                    else
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v(tag+" Permit execution request interrupted for shutdown");
                        }
                        toReturn = true;
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
            CnCLogger.Log.dev(tag+" Permit Execution request okay = "+toReturn);
            return toReturn;

        }

        @Override
        public void onBeforeExecute(Thread t, Runnable r) {
            if(!(r instanceof CnCDependancyExecutor.DependantTask))
            {
                return;
            }
            CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) r;
            CnCLogger.Log.dev(threadTag()+"Starting Execution for "+ task.TaskIdentifier() + " named: "+((INamedRunnable)task.Runnable()).Name()+" in thread : "+t.getName());
        }

        /**
         * After the run is executed, removes the task from the dependencies and signals waiting tasks.
         * @param r The runnable task
         * */
        @Override
        public void onAfterExecute(Runnable r, Throwable t) {
            if(!(r instanceof CnCDependancyExecutor.DependantTask))
            {
                return;
            }
            try {
                lock.lock();
                CnCDependancyExecutor.DependantTask taskWrapper = (CnCDependancyExecutor.DependantTask) r;
                Runnable task = taskWrapper.Runnable();

                // This runs whether or not t is set, so a task that threw still releases the tasks
                // waiting on it. Only tasks with a segmented file are removed from the list, but
                // every DownloadProgressRunnable signals the condition.
                if(task instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable progressTask = (DownloadProgressRunnable) task;
                    if(progressTask.context.file != null)
                    {
                        CnCLogger.Log.dev(threadTag()+"Ending Execution  for "+progressTask.TaskIdentifier()+" named: "+progressTask.Name() + " of type "+messageTypeName(progressTask.messageType));
                        // indexOf and remove drop only the first equal entry. A duplicate left by
                        // a failed replacement stays listed until another run with that identifier
                        // ends.
                        int index = dependencies.indexOf(progressTask.TaskIdentifier());
                        if(index >= 0)
                        {
                           dependencies.remove(index);
                           CnCLogger.Log.dev(threadTag()+" Removed "+progressTask.TaskIdentifier()+" from dependency list.");
                        }
                        else
                        {
                           CnCLogger.Log.w(threadTag()+" could NOT remove "+progressTask.TaskIdentifier()+" from dependency list index less than 0.");
                        }
                        // The size check for type 9 only logs. A mismatch does not change the
                        // dependency list.
                        if(progressTask.messageType == 9)
                        {
                            if(progressTask.context.segment != null && progressTask.context.thread != null)
                            {
                                CnCLogger.Log.dev(threadTag()+"onEndRun Unregistering  " + progressTask.context.segment.getId()+" from loaded set");
                                if(!contentSizeMatches(progressTask.context.segment))
                                {
                                    CnCLogger.Log.e(threadTag()+"onEndRun of  SEGMENT_COMPLETE "+ progressTask.context.segment.getId() +" is not  correct size");
                                }
                            }
                        }
                        CnCLogger.Log.dev(threadTag()+" onAfterExecute Removing tracker of  "+progressTask.Name());
                        CnCLogger.Log.dev(threadTag()+"onAfterExecute Tracking Progress Runnables  "+dependencies.size());
                    }
                    CnCLogger.Log.dev(threadTag()+"onAfterExecute Signalling conditions for continue");
                    // Signals even when nothing was removed, so waiting tasks re-evaluate their
                    // dependencies.
                    this.dependencyCondition.signalAwaitableConditon();
                }
            }finally
            {
                lock.unlock();
            }
        }


        /**
         * Called by the threadpool to check if there is any reason to stop a task from being submitted.
         *
         * A DownloadProgressRunnable that matches a task already submitted tries to replace the queued task instead.
         *
         * @param r The runnable task
         * @return true if okay to submit, false to prevent submission
         */
        @Override
        public boolean shouldSubmit(Runnable r) {
            boolean toAdd = true;
            String tag = threadTag();
            try
            {
                lock.lock();

                if (r instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable t = (DownloadProgressRunnable) r;
                    if(t.context.file != null) {
                        // An identifier that is already tracked is folded into the queued task.
                        // Only when that replacement fails is the task submitted, and its
                        // identifier is then added a second time, so the list can hold duplicates.
                        if(dependencies.contains(t.TaskIdentifier()))
                        {
                            DownloadTask taskId = t.TaskIdentifier();
                            boolean rforce = replaceTask(t, taskId);
                            toAdd = !rforce;//if replacement was ok, then we don't want to add this task
                            CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" one already submitted for processing. Tried replace with result "+rforce);
                        }
                        else if(retryList.contains(t.TaskIdentifier()))
                        {
                            if(!t.isDeferred())
                            {
                                toAdd = false;
                                CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" one already awaiting retry.");
                            }
                            else
                            {
                                CnCLogger.Log.dev(tag+" Storing submission of Retry : "+t.Name());
                                retryList.remove(t.TaskIdentifier());
                            }
                        }
                        else if(t.TaskIdentifier().isReplaceable() && dependencies.contains(t.TaskIdentifier().asReplacement()))
                        {
                            DownloadTask alt = t.TaskIdentifier().asReplacement();
                            boolean rforce = replaceTask(t, alt);
                            toAdd = !rforce;//if replacement was ok, then we don't want to add this task, we should instead replace it and swap out its dependencies.
                            if(rforce)
                            {
                                int idx = dependencies.indexOf(alt);
                                if(idx >= 0)
                                {
                                    dependencies.remove(idx);
                                }
                                dependencies.add(new DownloadTask(t.TaskIdentifier()));
                            }
                            CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" upgrading already submitted task for processing. Tried replace with result "+rforce);
                        }
                        else
                        {
                            CnCLogger.Log.dev(tag+" Storing submission of : "+t.Name());
                        }

                        // Only tasks with a segmented file are recorded here. Every other runnable
                        // is submitted without being tracked as a dependency.
                        if(toAdd)
                        {
                            dependencies.add(new DownloadTask(t.TaskIdentifier()));
                        }
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
            return toAdd;
        }

        @Override
        public void onSubmitted(Runnable r, Future<?> f) {
            if(r instanceof INamedRunnable)
            {
                CnCLogger.Log.dev(threadTag()+"Submitted "+((INamedRunnable)r).Name()+" for Execution");
            }
        }
    }

    /**
     * While a task is pending in the thread pool queue it must determine if compatible
     * with other tasks and if it should be superseded and can or cannot be interrupted.
     *
     * This is an immutable object.
     */
    static class DownloadTask{
        public final int messageId;
        public final int priority;

        DownloadTask(DownloadTask message){
            this(message.messageId,message.priority);
        }

        DownloadTask(int messageId, int priority){
            this.messageId = messageId;
            this.priority = priority;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null ) return false;
            if (o instanceof DownloadTask == false) return false;
            DownloadTask that = (DownloadTask) o;

            return messageId == that.messageId && priority == that.priority;
        }

        /**
         * Whether a task of this priority may be interrupted.
         */
        public boolean isInterruptible(){
            // Types -1, 0, 7 and 10 may not be interrupted. Every other value may be, including
            // unknown ones.
            switch(priority){
                case -1:
                case 0:
                case 7:
                case 10:{
                    return false;
                }
            }
            return true;
        }

        /**
         * Decides whether a challenger task supersedes this task.
         * @param challenger
         * @return true if the challenger supercedes(in which case blockers should be cleared to avoid circular dependencies).
         */
        public boolean supersedes(DownloadTask challenger){
            // A receiver of type -1 or 0 is never superseded. Type 20 yields to 7, 8, 9, 10 and
            // 30, and type 30 yields to 7, 8, 9 and 10. Types 7 and 10 never yield. Type 8 yields
            // only to a type 10, and type 9 only to a type 8, with the same messageId. Any other
            // receiver priority, such as 1, throws IllegalArgumentException, so a new message type
            // needs a case here.
            if (priority == -1 || priority == 0) return false;
            switch(priority) {
                case 20: {
                    switch (challenger.priority) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 30: {
                            return true;
                        }
                    }
                    return false;
                }
                case 30: {
                    switch (challenger.priority) {
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            return true;
                        }
                    }
                    return false;
                }
                case 7:
                case 10:{
                    return false;
                }
                case 8:{
                    return challenger.priority == 10 && challenger.messageId == messageId;
                }
                case 9:{
                    return challenger.priority == 8 && challenger.messageId == messageId;
                }
                default:{
                    throw new IllegalArgumentException ("Not  A DownloadMessage Type");
                }
            }
        }

        /**
         * Replacing is the process of inserting new information into a currently pending task that has yet to start, allowing for combining of
         * like functions, or modifying a pending task prior to execution.
         * @return
         */
        public boolean isReplaceable(){
            // Only type 9 tasks accept replacement. asReplacement turns one into type 8 with the
            // same messageId and throws for any other priority.
            if (priority != 9) {
                return false;
            }
            return true;
        }

        public DownloadTask asReplacement(){
            if (priority == 9) {
                return new DownloadTask(messageId, 8);
            }
            throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);
        }

        @Override
        public String toString() {
            return "_id : " + messageId + ", Priority : " + priority;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + messageId;
            result = 31 * result + priority;
            return 31 * result + super.hashCode();
        }
    }

    /**
     * Runs a single download progress message as a dependant task.
     */
    static class DownloadProgressRunnable
            extends CnCDependancyExecutor.DependantRunnable< DownloadTask, DownloadProgressRunnable>
        implements RunnableHook.Hookable{
        private RunnableHook hook;
        Result result;
        private boolean deferred = false;

        private final String runName;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        final int messageType;
        final DownloadMessage context;
        private final DownloadState state;
        public DownloadProgressRunnable(Message message, final INamedRunnable.AssetDescriptor assetDescriptor, CnCDependancyExecutor.ITaskExecutionCompleteHandler onComplete ){
            // The task identity is built from the asset id and the message type. Here
            // DownloadTask.messageId holds an asset id and priority holds message.what, so tasks
            // for the same asset and type compare equal. message.obj must be a DownloadMessage, or
            // the cast throws ClassCastException.
            super(message.what,onComplete,new DownloadTask(assetDescriptor.Asset_Id,message.what),((DownloadMessage)message.obj).messages());
            this.assetDescriptor=assetDescriptor;
            // Example: asset 12, parent 3 and message 9 give "update_12_3_9_" followed by the type
            // name.
            runName = "update_" + assetDescriptor.Asset_Id + "_" + assetDescriptor.Parent_Id + "_" + message.what+"_" + DownloaderImpl.messageTypeName(message.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: "+ Name() + "with _id " + TaskIdentifier());
            this.messageType = message.what;
            this.context = (DownloadMessage)message.obj;
            this.state = context.thread.state;
        }

        /**
         * This is an unchecked cast. If T does not match the value stored by run(), a
         * ClassCastException arises where the value is used.
         */
        public <T> Result<T> getResult(){
            return (Result<T>) result;
        }

        public static class Result<T> {
            Result(DownloadTask identifier, T result){
                this.identifier=identifier;
                this.result=result;
            }
            public DownloadTask identifier(){return identifier;}
            public T result(){return result;}
            public Throwable throwable(){return throwable;}
            Throwable throwable;
            DownloadTask identifier;
            T result;
        }

        public void setDeferred(boolean deferred){
            this.deferred=deferred;
        }

        public boolean isDeferred(){
            return deferred;
        }

        private boolean checkProgress(){
            ISegmentedAsset file = (ISegmentedAsset)context.file;
            double expectedSize = file.getExpectedSize();
            double currentSize = Math.min(context.file.getCurrentSize(), expectedSize);
            boolean repeat=true;
            // currentSize is capped at expectedSize, so progress never exceeds 100. Example:
            // expected 2000 bytes and current 500 give progress 25; with minimumUpdateIntervalPercent 5 and
            // updateCounter 20 the gap is 5, so 25 is claimed. An expectedSize of 0 gives a
            // progress that is not positive, so nothing is claimed.
            int progress = (int)(currentSize*100/expectedSize);
            // An interval of 100 or more disables interval reporting, and every call then reports
            // with repeat left true.
            if(state.throttle.minimumUpdateIntervalPercent < 100) {
                if (progress > 0 ) {
                    if (progress % state.throttle.minimumUpdateIntervalPercent == 0) { //report at interval percentage
                        int lastProgress = context.thread.updateCounter.get();
                        if(progress - lastProgress >= state.throttle.minimumUpdateIntervalPercent) {
                            // false if another thread got here first
                            repeat = !context.thread.updateCounter.compareAndSet(lastProgress, progress);
                        }
                    }
                }
            }
            // repeat is false only for the thread that won the compareAndSet, and only that call
            // stamps lastReportTime in notifyUpdate. This method always returns true.
            notifyUpdate(repeat);

            return true;

        }

        private boolean updateSegment(){
            // Progress is reported only when the thread asks for it, and always with isComplete
            // and downloadSuccess false.
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            if (context.thread.shouldReportProgress()) {
                notifyHlsProgress(context.file, false, false);
            }
            return true;

        }

        /**
         * userInitiated is false for type 10 messages and for checkProgress winners, and only
         * those calls stamp lastReportTime. The same flag is passed on as isComplete to
         * hlsProgressUpdate, with downloadSuccess always true.
         */
        private boolean notifyUpdate(boolean userInitiated){
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            if (!userInitiated) {
                context.thread.lastReportTime = System.currentTimeMillis();

            }
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            notifyHlsProgress(context.file, userInitiated, true);
            return true;

        }

        private boolean flush(){
            context.thread.notifyUpdated();
            return true;
        }


        /**
         * The checks run only when the incoming message state is 0 and the thread is not
         * cancelled. Otherwise the incoming state is returned unchanged. The return value becomes
         * the Integer result of a type 30 task.
         */
        private int sanityCheck(){


            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("++ doNewAssetSanityCheck");
            DownloadMessage work = context;
            int result = work.state;
            if (result == 0 && !work.thread.isCancelled()) {
                SanityChecker checker = new SanityChecker(work.asset, state, work.thread);
                // Content lengths are validated only after the segment count passes, and both
                // checks take state.maxSegmentErrors.
                boolean passed = checker.checkCount(state.maxSegmentErrors);
                if(!passed){
                    CnCLogger.Log.i("doAssetSanityCheck manifest incomplete");
                }
                else {
                    passed = checker.validateContentLengths(state.maxSegmentErrors);
                    if(!passed){
                        CnCLogger.Log.i("doAssetSanityCheck invalid content length");
                    }
                }
                if (!passed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d(" doAssetSanityCheck failed handling invalid content");
                    // After a failure, the recovery result replaces the state. It is reset to 0
                    // only if both checks pass on the recheck; otherwise the value from
                    // handleInvalidContent is returned.
                    result = checker.handleInvalidContent(context.thread.owner);
                    // recheck
                    passed = checker.checkCount(state.maxSegmentErrors);
                    if(!passed){
                        CnCLogger.Log.w("doAssetSanityCheck manifest incomplete after attempted recovery");
                    }
                    else {
                        passed = checker.validateContentLengths(state.maxSegmentErrors);
                        if(!passed){
                            CnCLogger.Log.w("doAssetSanityCheck invalid content length after attempted recovery");
                        }
                        else {
                            // recovered
                            result = 0;
                        }
                    }
                }

                if (passed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    // Type 4 assets are cast to IEngVSegmentedFile, and the validated final size
                    // is stored only when the checks passed.
                    if (work.asset.getType() == 4) {
                        double total = checker.finalSize();
                        ((IEngVSegmentedFile) work.asset).setValidatedFinalSize(total);
                    }
                }
                // Segment pruning and licence fetching run only for type 4 assets whose result is
                // still 0.
                if (result == 0) {
                    if (work.asset.getType() == 4) {
                        IEngVSegmentedFile file = (IEngVSegmentedFile) work.asset;
                            if (file.getSegmentErrorCount() > 0) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                                int numRemoved = checker.removeIncompleteFragments(context.thread.owner);
                                CnCLogger.Log.w("Removed incomplete Segments : " + numRemoved);
                            }

                        // fetch drm if required
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("fetching licenses if needed");
                            boolean isProtected = file.isContentProtected();
                            boolean supportedProtection = file.contentProtectionTypeIsSupported();
                            boolean hasLicense = file.hasLicenses(state.context);
                            // Licences are fetched only for protected content of a supported
                            // protection type that has none yet. A failed fetch is only logged and
                            // does not change the returned result.
                            if (isProtected && supportedProtection && !hasLicense) {
                                if (!file.fetchLicenses(state.context)) {
                                    CnCLogger.Log.w("fetch failed for protected content. supported Protection: " + file.contentProtectionTypeIsSupported());
                                } else {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                        CnCLogger.Log.d("Licenses Fetched");
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supportedProtection + ", hasLicenses:" + hasLicense);
                            }
                        }

                }
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return result;
        }

        private boolean completeAsset(){
            CnCLogger.Log.dev("c[ " + state.name + "] ++ doNewAssetComplete");

            synchronized (context.thread.killLock) {
                try {
                    // Only types 1, 4, 9 and 10 get file completion handling. Any other type is
                    // logged, and killDownload still runs for every type.
                    switch(context.asset.getType()) {
                        case 1:
                        case 4:
                        case 9:
                        case 10:
                            CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete handle completion");
                            context.thread.handleFileCompletion(context.state, context.asset);
                            break;
                        default:
                            CnCLogger.Log.e("c[ " + state.name + "] doAssetComplete invalid contentType[" + context.asset.getType() + "] completion reason -> " + context.state);
                            break;
                    }
                    CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete handle kill");
                    context.thread.killDownload(context.state, context.thread.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + state.name + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    // assign this back to null.
                    DownloadThread oldThread = context.thread;
                    context.owner.downloadThread.compareAndSet(oldThread, null);
                    if(context.file != null) context.file.finalizeDownloadSegmentProvider();
                    CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete requesting next");
                    context.thread.signalFinished();
                }
            }
            CnCLogger.Log.dev("c[ " + state.name + "] -- doNewAssetComplete");
            return true;
        }

        private void notifyHlsProgress (final IEngVSegmentedFile file, final boolean isComplete, final boolean downloadSuccess) {
            Bundle b = new Bundle();
            b.putParcelable("virtuoso_file", file);
            b.putBoolean("download_success", downloadSuccess);
            Bundle data = b;
            state.observer.hlsProgressUpdate(context.owner, data, isComplete);
        }



        @Override
        public String toString() {
            return "{ super={ " + super.toString() +
                    " },\r\n" +
                    "DownloadProgressRunnable={" +
                    ", name='" + runName + '\'' +
                    ", assetDescriptor=" + assetDescriptor +
                    "}" +
                    '}';
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook=hook;
        }

        @Override
        public String Name() {
            return runName;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        @Override
        /*
        @return the runnable to hook into said api
         */
        public DownloadProgressRunnable Runnable() {
            return this;
        }

        @Override
        public boolean requiresHook() {
            return true;
        }

        @Override
        public void run() {
            Throwable t = null;
            try {
                if (hook != null ) hook.onStartRun(this,Thread.currentThread());
                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                );

                // While flushing, only sanity check (30) and completion (20) run. Every other type
                // is skipped with a result of -1 and no side effects.
                if (state.flushing && (messageType != 30 && messageType != 20)) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name()  +
                            " not running because of flush :" + state.flushing + " and Message: "+DownloaderImpl.messageTypeName(messageType));
                    result = new Result(this.TaskIdentifier(),-1);
                    return;
                }

                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                        + " Starting " + DownloaderImpl.messageTypeName(messageType));


                // Result values differ by type: Boolean for 7, 10, 8, 9 and 20, and Integer for 30
                // and for skipped or unhandled messages. Callers of getResult must know which type
                // they asked for.
                switch (messageType) {
                        case 7:
                            result = new Result(this.TaskIdentifier(),flush());
                            break;
                        case 10:
                            result = new Result(this.TaskIdentifier(),notifyUpdate(false));
                            break;

                        case 8:
                            result = new Result(this.TaskIdentifier(),updateSegment());
                            break;
                        case 9:
                            result = new Result(this.TaskIdentifier(),checkProgress());
                            break;

                        case 30:
                           result = new Result(this.TaskIdentifier(),sanityCheck());
                        break;
                        case 20:
                            result = new Result(this.TaskIdentifier(),completeAsset());
                            break;

                    default: {
                        result = new Result(this.TaskIdentifier(),-1);
                        CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + context);
                    }
                }


                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                        + " completed " +DownloaderImpl.messageTypeName(messageType));

            } catch (Throwable thr) {
                t = thr;
            } finally {
                // A hook returning true from onEndRun consumes the throwable. The hook is dropped
                // after one run. Once run() returns, result is never null, and any remaining
                // throwable is attached to it.
                if(hook != null && hook.onEndRun(this,t)) t = null;
                hook=null;
                if(result==null)result=new Result(this.TaskIdentifier(),-1);
                if(t!=null) result.throwable=t;

            }
        }


    }


    private static class SecondaryDownloadControl implements IDownloaderControl {

        private final DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver;
        private VirtuosoEngineStatus status;
        private final DownloaderInterfaces.IDownloader downloader;
        private final CountDownLatch completionLatch;

        @Override
        public void requestPermissionChecks() {
        }

        @Override
        public void removeHandlerPermissionCheck() {

        }

        @Override
        public VirtuosoEngineStatus getStatus() {
            return status;
        }

        @Override
        public void requestNextMessage() {

        }

        @Override
        public void setStatus(int code, Bundle extras) {
            status.setStatus(code);
            status.setExtras(extras);
            VirtuosoEngineStatus s = new VirtuosoEngineStatus();
            s.setExtras(extras);
            s.setStatus(code);
            Bundle b = new Bundle();
            b.putInt("download_update_type", 0);
            b.putParcelable("download_update_data", s);
            secondaryObserver.downloadUpdate(downloader, 0, b);
            if (completionLatch!=null) completionLatch.countDown();
        }

        @Override
        public void setIdleNoStopNotification() {
            setStatus(1, null);
        }

        @Override
        public void reportErrorStatus(Bundle extras) {
            setStatus(5, extras);
        }


        public SecondaryDownloadControl(CountDownLatch completionLatch, DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver, DownloaderInterfaces.IDownloader subject) {
            this.secondaryObserver = secondaryObserver;
            this.downloader = subject;
            status = new VirtuosoEngineStatus();
            this.completionLatch= completionLatch;
            status.setStatus(0);
        }

        @Override
        public void InternalResume() {
        }

        @Override
        public void delayedInternalResume() {
        }
    }

    // filter class that should be used to gain access to the download control
    // and download state variables
    private static class ObserverImpl implements DownloaderInterfaces.DownloaderObserver {

        private final DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver;
        private final ByteCounter throughput;
        private final DownloadStop downloadStop;
        private final DownloaderInterfaces.DownloaderObserver observer;

        public ByteCounter getThroughput() {
            return throughput;
        }

        public DownloadStop getDownloadStop() {
            return downloadStop;
        }

        @Override
        public void downloadUpdate(DownloaderInterfaces.IDownloader subject, int message,
                                   Parcelable data) {
            // Download updates always go to the secondary observer, so it must not be null. Quota
            // updates reach the primary observer only when one was given.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.d("secondary download update " + message);
            secondaryObserver.downloadUpdate(subject, message, data);
        }

        @Override
        public void quotaUpdate(DownloaderInterfaces.IDownloader subject, Bundle updateParams) {
            if (observer != null) {
                observer.quotaUpdate(subject, updateParams);
            }
        }

        @Override
        public void segmentsComplete(DownloaderInterfaces.IDownloader subject, Bundle b) {
            // secondary downloads don't care about complete segments
        }

        public ObserverImpl (DownloaderInterfaces.SecondaryDownloaderObserver observer, DownloaderInterfaces.DownloaderObserver downloaderObserver) {
            this.secondaryObserver = observer;
            this.throughput = new ByteCounter();
            downloadStop = new DownloadStop();
            this.observer = downloaderObserver;
        }

        @Override
        public void hlsProgressUpdate(DownloaderInterfaces.IDownloader subject, Bundle updateParams, boolean isComplete) {
            // do nothing for secondary download
        }

        @Override
        public void saveFileState(DownloaderInterfaces.IDownloader subject, Bundle data,
                                  boolean recovery) {
            // forwarded as a download update instead of being saved
            secondaryObserver.downloadUpdate(subject, 2, data);
        }
    }

	// internal handler used to control operation of download messages
	static class MessageHandler extends Handler
	{
		private boolean cancelled = false;
		public void cancel()
		{
			cancelled = true;
		}

        public boolean isCancelled()
        {
            return cancelled;
        }

        public MessageHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * The cancelled flag is checked first, so messages still queued when cancel() is called
         * are dropped without touching the downloader.
         */
        @Override
		public void handleMessage(Message message)
		{	if (cancelled)
				return;
			switch ( message.what )
			{
			// process the next state message
			case 1 :
				DownloaderImpl dlmgr = (DownloaderImpl)message.obj;
				if ( dlmgr == null )
				{
					CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iMessageHandler");
					return;
				}
				// Exceptions are caught at each case so a failure is logged instead of propagating
				// out of the Looper.
				try
				{
					dlmgr.handleNextMessage();
				}
				catch (Exception e)
				{
					CnCLogger.Log.e("Exception in state messages at top level",e);
				}
				break;
			// check the download permissions
			case 2 :
				DownloaderImpl dl = (DownloaderImpl)message.obj;
				if ( dl == null )
				{
					CnCLogger.Log.e("Found NULL DownlaoderImpl handling message in iHandler");
					return;
				}
				try
				{
					// Returning without rescheduling is what ends the permission polling loop once
					// byte counting is inactive or a stop is already set.
					if (!dl.byteCounter.active || dl.downloadStop.isSet())
						return;
					boolean messageQueued = false;
					int permissions = dl.checkPermissions();
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Permission is: [" + permissions + "] - " + DownloadPermission.describe(permissions) );
					// Any nonzero value is a block reason named by DownloadPermission. It is
					// stored in blockCount, and messageQueued keeps the polling from being
					// rescheduled.
					if (permissions != 0)
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
							CnCLogger.Log.i("Downloads not permitted: " + permissions );
						dl.downloadStop.blockCount = permissions;
						dl.downloadStop.failureCount = 1;
						dl.downloadStop.stop(true);
						messageQueued = true;
					}
					// keep checking permissions while downloads are still permitted
					if (dl.byteCounter.active && !messageQueued )
						dl.requestPermissionChecks();
				}
				catch (Exception e)
				{
					CnCLogger.Log.e("Exception in check permissions at top level",e);
				}
				break;

			// recover a download thread left in an unknown state
			case 3:
				// The payload carries both the thread and its downloader so recovery is run on the
				// instance that owns the thread.
				DownloadThreadRef ref = (DownloadThreadRef)message.obj;
				if ( ref == null )
				{
					CnCLogger.Log.e("Found NULL payload handling message in iHandler");
					return;
				}
				DownloaderImpl downloaderRef = ref.downloader;
				if (downloaderRef == null)
				{
					CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iHandler");
					return;
				}
				try
				{
					downloaderRef.recoverHangingDownload(ref.thread);
				}
				catch (Exception e)
				{
					CnCLogger.Log.e("Exception while trying to recover downloader from unknown state");
				}
				break;

			default :
				CnCLogger.Log.e( "c[] Wrong message "+ message.what );
				break;
			}
		}
	}

/*
 * Names of the download permission values.
 */
public static final class DownloadPermission
{
    private DownloadPermission() {}

    static String describe(int permission)
    {
        switch (permission)
        {
            case 0:
                return "DOWNLOAD_ALLOWED";
            case 1:
                return "DOWNLOAD_BLOCKED_CELL";
            case 2:
                return "DOWNLOAD_BLOCKED_BATTERY";
            case 3:
                return "DOWNLOAD_BLOCKED_HEADROOM";
            case 4:
                return "DOWNLOAD_BLOCKED_STORAGE";
            case 5:
                return "DOWNLOAD_BLOCKED_PAUSED";
            case 6:
                return "DOWNLOAD_BLOCKED_AUTHENTICATION";
            case 7:
                return "DOWNLOAD_BLOCKED_WIFI";
            case 8:
                return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
            case 9:
                return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
        }
        return "INVALID_BLOCK";
    }
}

/**
 * internal class used for actual throttling.
 * Control is by varying thread priority, sleep value and buffer sizes.
 */
private static class ThrottleSettings
{
	// required throttle factor
	private int throttleFactor = 1;

	// internal thread priority
	private int threadPriority = android.os.Process.THREAD_PRIORITY_BACKGROUND;

	// sleep value between segment checks
	private int threadSleep = 1;

	// download buffer size
	private int downloadBufferSize = 102400;

	// minimum update interval (used to control notification sending to manager)
	private long minimumUpdateInterval = 3000L;

    // used to specify a percentage completion interval for notification
    private int minimumUpdateIntervalPercent = 1;

    //maximum number of concurrent workers that can be launched
    private int workerLimit = 10;


    //maximum number of concurrent workers for the downloader
    private int maxWorkerThreads = 5;

    //minimum number of concurrent workers for the downloader
    private int minWorkerThreads = 2;

	/**
	 * The factor goes through setThrottleFactor, so the derived fields are clamped and computed
	 * from the start rather than left at their defaults.
	 */
	ThrottleSettings(int itestThrottleFactor)
	{
		setThrottleFactor(itestThrottleFactor);
	}

    @Override
    public String toString()
    {
        return "mThrottleDownloadFactor: " + throttleFactor
            + " mThreadPriority: " + threadPriority
            + " mThreadSleep: " + threadSleep
            + " mDownloadBufferSize: " + downloadBufferSize
            + " mMinimumUpdateInterval: " + minimumUpdateInterval
            + " mMinimumUpdateIntervalPercent: " + minimumUpdateIntervalPercent
            + " mMaxWorkerThreads: " + maxWorkerThreads
            + " mMinWorkerThreads: " + minWorkerThreads;
    }

    /**
	 * Main throttle entry point. Sets up thread based on a simple integer value.
	 * @param value value from 1 - 100. Values outside this range are clamped to it.
	 */
	synchronized void setThrottleFactor(int value)
	{

		// Clamping first keeps tdivide at least 1, so the divisions below never divide by zero.
		if ( value <= 0 ) value = 1;
		if ( value > 100 ) value = 100;
		throttleFactor = value;
        // Integer division, so every factor from 1 to 19 yields 1 here.
        final int tsleep = Math.max(1, value / 10);
        final int tdivide = throttleFactor;

        // worker thread limits derived from the throttle factor
        maxWorkerThreads = 5 - (int) (-throttleFactor * 0.05f);
        // Casting truncates toward zero, so subtracting the negative product raises the limit:
        // factor 1 gives 5 - 0 = 5 and factor 100 gives 5 - (-5) = 10. The minimum below works the
        // same way, from 2 at factor 1 up to 2 - (-2) = 4 at factor 100. After the 1-100 clamp
        // neither Math.max to 1 ever changes the value.
        maxWorkerThreads = Math.max(1, maxWorkerThreads);
        minWorkerThreads = 2 - (int) (-throttleFactor * 0.02f);
        minWorkerThreads = Math.max(1, minWorkerThreads);

		threadPriority = 1;
		// Factor 1 gives 102400 + 1024 = 103424, which the next line caps at 102400. Factor 100
		// gives 1024 + 1024 = 2048 bytes.
		downloadBufferSize = 102400/(tdivide)+1024; //adjust so we get enough results but not too many
        downloadBufferSize = Math.min(downloadBufferSize, 102400);
        int progressDivide = Math.min(102400/(tdivide)+1024, 65536);
		// Sleep grows roughly with the square of the factor: factor 1 sleeps 1, factor 50 sleeps 5
		// * 50 = 250, factor 100 sleeps 10 * 100 = 1000.
		threadSleep = tsleep*(tdivide);

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
        {
            CnCLogger.Log.v(ThrottleSettings.class.getName(), "Setting Throttle Factor: " + this.toString());
        }
	}

    /**
     * Both values are stored as given, with no range check.
     */
    void setUpdateInterval(long time, int percent)
    {
        this.minimumUpdateInterval = time;
        this.minimumUpdateIntervalPercent = percent;
    }

    void setMinimumUpdateInterval(long interval)
    {
        // Keeps the current percentage unchanged.
        setUpdateInterval(interval, this.minimumUpdateIntervalPercent);
    }

    void setUpdateIntervalPercent(int percent)
    {
        // Keeps the current interval unchanged.
        setUpdateInterval(this.minimumUpdateInterval, percent);
    }

    int getThreadPriority()
    {
        return this.threadPriority;
    }

}

	public static final class StopReason
	{
		public static final int NONE = 0;
		public static final int BLOCKED = 1;
		public static final int PRIORITY_CHANGE = 2;
		public static final int FILE_REMOVED = 3;
		public static final int FILE_EXPIRED = 4;
	}

    /**
	 * Thread that downloads a single asset.
	 */
	static class DownloadThread extends Thread
	{
		private final DownloadState state;
		private final IDownloaderControl control;
		private final DownloadStop stop;
		private final ByteCounter progress;
		private final DownloaderInterfaces.DownloaderObserver observer;
		private IEngVAsset asset;
		private DownloaderImpl owner;
		private Bundle requestHeaders;

		private boolean fastPlay;
		private  AtomicBoolean stopRequested2 = new AtomicBoolean(false);

		private boolean completed = false;
		private String contentType;
		private Integer killCode = null;
		private final Bundle bundle;
		private IEventInstance eventInstance;
		private final IInternalBackplaneSettings backplaneSettings;
		private VSInternalExtension extension;
		private MemoryMonitor memoryMonitor;
		private List<Integer> failureCodes = new ArrayList<Integer>();
		private IInternalSettings settings;
		private IRegistryInstance registry;
		private AtomicInteger attempts = new AtomicInteger();
		private CountDownLatch doneLatch;
		private long lastReportTime = 0;
		private AtomicInteger updateCounter = new AtomicInteger();
		private final Object killLock = new Object();
		private boolean done = false;
		private SSLSocketFactory sslSocketFactory = null;

		volatile boolean stopRequested = false;
		private boolean requestPending = false;
		private boolean backplaneInitialized;
		/**
		 * TRUE to skip the short pause between segment reads
		 */
		private boolean skipPause = false;


		// constructor for the primary download thread, which uses the downloader itself as control and the state's observer
		DownloadThread(final IEngVAsset asset, final DownloaderImpl owner, final DownloadState state)
		{
			// The primary thread uses the owner as its control and shares the owner's byte counter
			// and stop flag. The secondary constructor takes these from the caller and leaves
			// fastPlay false.
			super("VirtuosoDownloadThread-" + asset.getId());
			owner.ensureExecutors();
			this.fastPlay = true;
			// Two countDown calls are needed before any await on this latch returns.
			this.doneLatch = new CountDownLatch(2);
			this.owner = owner;
			this.state = state;
			this.control = (IDownloaderControl)owner;
			this.observer = state.observer;
			progress = owner.byteCounter;
			stop = owner.downloadStop;
			requestHeaders = owner.pendingBundle;
			backplaneSettings = owner.backplaneSettings;
			settings = owner.settings;
			registry = owner.registry;
			bundle = owner.stateBundle;
			eventInstance = owner.eventInstance;
			lastReportTime = 0;
			updateCounter.set(0);
			this.asset = asset;
			completed = false;
            memoryMonitor = new MemoryMonitor(state.context);
            // The first thread to load the extension caches it on the owner, and later threads
            // reuse it. If loading throws, extension stays null and owner.extension stays null, so the
            // next thread tries again.
            if (owner.extension == null)
			{
				try
				{
					extension = new VSInternalExtension(owner.registry.get("root_keystore_dir_path"),state.name);
					owner.extension = extension;
				}
				catch (KeyStoreException e)
				{
					CnCLogger.Log.e("problem loading security for downloader", e);
				}
			}
			else
			{
				extension = owner.extension;
			}

		}

		// constructor for secondary download threads
		DownloadThread(final IEngVAsset asset, final DownloaderImpl owner, final DownloadState state, final IDownloaderControl control, final DownloaderInterfaces.DownloaderObserver observer, ByteCounter progress, DownloadStop stop)
		{
			super("VirtuosoSecondaryDownloadThread-" + asset.getId());
			owner.ensureExecutors();
			this.fastPlay = false;
			this.doneLatch = new CountDownLatch(2);
			this.owner = owner;
			this.state = state;
			this.control = control;
			this.observer = observer;
			this.progress = progress;
			this.stop = stop;
			requestHeaders = owner.pendingBundle;
			backplaneSettings = owner.backplaneSettings;
			settings = owner.settings;
			registry = owner.registry;
			bundle = owner.stateBundle;
			eventInstance = owner.eventInstance;
			lastReportTime = 0;
			updateCounter.set(0);
			this.asset = asset;
			completed = false;
			memoryMonitor = new MemoryMonitor(state.context);
			if (owner.extension == null)
			{
				try
				{
					extension = new VSInternalExtension(owner.registry.get("root_keystore_dir_path"), state.name);
					owner.extension = extension;
				}
				catch (KeyStoreException e)
				{
					CnCLogger.Log.e("problem loading security for downloader", e);
				}
			}
			else
			{
				extension = owner.extension;
			}
		}


		private void sendDownloadUpdate(int updateType, Parcelable data)
		{
			// A new bundle is used for each update, so one update never overwrites an earlier one.
			final Bundle bundle = new Bundle();
			bundle.putInt("download_update_type", updateType);
			bundle.putParcelable("download_update_data", data);
			observer.downloadUpdate(owner, updateType, bundle);
		}

		/**
         * Determine if our progress reporting interval has passed.
         *
         * @return {@code true} if new progress should be reported
         */
        private synchronized boolean shouldReportProgress()
		{
			// lastReportTime starts at 0, so the first call reports. With a 500 ms interval, calls
			// at t and t+300 give true and then false. Because the method is synchronized,
			// concurrent callers get one true per interval.
			final boolean result = (System.currentTimeMillis() - lastReportTime) >= state.throttle.minimumUpdateInterval;
			if (result) {
				lastReportTime = System.currentTimeMillis();
			}
			return result;
		}

		/**
		 * Handles the end of the download of an asset and reports the outcome according to the completion reason.
		 *
		 * @param reason the reason the download finished
		 * @param asset the asset whose download finished
		 */
		private void handleFileCompletion(int reason, IEngVAsset asset)
		{
			// Reasons 25, 8 and 7 are checked against the queue's content state first. Any nonzero
			// state replaces the reason: state 3 becomes 17, and every other nonzero state becomes
			// 16.
			if (reason == 25 || reason == 8 || reason == 7)
			{
				int contentState = state.assetManager.getDownloadQueue().contentstate(asset.getId());
				if (contentState != 0) {
					if (contentState == 3) {
						reason = 17;
					} else {
						reason = 16;
					}
				}
			}
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("c[ " + state.name + "] HandleFileCompletion (HLS): url -> " + asset.getAssetURL() + " uuid -> " + asset.getUuid() + " Reason -> " + reason
                        + " [" + CommonUtil.FileDownloadCompletion.FriendlyReason(reason) + "]");
			}

			memoryMonitor.updateTotals(state.context);
           if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("HandleFileCompletion Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());
			}
			// While flushing, or for reason 517, nothing is reported and completed stays false.
			// The memory totals above are still refreshed and logged.
			if (state.flushing || 517 == reason)
			{
				return;
			}
			// Set before the switch, so it is also true for reasons the switch does not handle.
			completed = true;
			IEngVSegmentedFile segFile = null;
			IEngVFile file = null;
			// Types 1 and 9 are treated as plain files. Every other type is cast to
			// IEngVSegmentedFile, and that cast throws if the asset does not implement it.
			boolean isFile = asset.getType() == 1 || asset.getType() == 9;
			if(isFile) {file = (IEngVFile) asset;} else {segFile = (IEngVSegmentedFile)asset;}
			switch (reason)
			{
				case 0:
				case 13:
				case 17:
				{
					if (reason == 13)
					{
						CnCLogger.Log.e("Expired File should not have appeared in the downloader - marking as complete");
					}
					if(isFile)
					{
						// len counts the dot. For "a/video.mpeg", ind is 7 and len is 12 - 7 = 5,
						// so the extension is kept. A path without a dot gives ind -1, so len
						// becomes the length plus one.
						final int ind = file.internalFilePath().lastIndexOf(".");
						final int len = file.internalFilePath().length() - ind;
						// only apply the reported content type when the path has no usable extension
						if ((len > 5 || len < 2) && TextUtils.isEmpty(((IFile)asset).getExpectedMimeType()) && !TextUtils.isEmpty(contentType))
						{
							file.setMimeType(contentType);
						}
					}
					asset.setPending(false);
					asset.setDownloadStatus((reason == 0) ? 10 : 11);
					if(!isFile)
					{
						segFile.setCompletedCount(segFile.getTotalSegments());
					}
					if (reason == 0)
					{
						// Only a normal completion is reported. Expired (13) and reason 17 are
						// marked complete without it.
						reportDownloadComplete(reason);
					}
					this.sendDownloadUpdate(3, asset);
					control.setIdleNoStopNotification();
					break;
				}
				case 1:
				case 4:
				case 5:
				case 14:
				case 25:
				case 26:
				{
					reportDownloadError((long) reason);
					updateStatus(1);
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(4, b);
					break;
				}
				case 2:
				{
					// Reason 2 restarts the download before status 2 is sent, and no failure is
					// recorded.
					beginDownload();
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(2, b);
					break;
				}
				case 3:
				{
					reportDownloadError((long) reason);
					updateStatus(1);
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(4, b);
					// A pending stop request is used up here. The downloader resumes only if no
					// other download is active.
					if (stopRequested)
					{
						stopRequested = false;
						if (owner.activeDownloadCount() == 0)
						{
							control.InternalResume();
						}
					}
					break;
				}
				case 6:
				case 8:
				case 9:
				case 10:
				case 27:
				case 518:
				{
					reportDownloadError((long) reason);
					// 518 is sent as 7, but reportDownloadError and mapStatusCode still receive 518.
					int sendStatus = reason;
					if (reason == 518)
					{
						sendStatus = 7;
					}
					asset.setDownloadStatus(mapStatusCode(reason, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", sendStatus);
					b.putParcelable("virtuoso_file", asset);
					control.reportErrorStatus(b);
					break;
				}
				case 7:
				case 12:
				{
					asset.setDownloadStatus(mapStatusCode(reason, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(4, b);
					// If there is no active network, or it is not connected, only the failure is
					// recorded.
					NetworkInfo activeNetworkInfo = ((ConnectivityManager) state.context.getSystemService("connectivity")).getActiveNetworkInfo();
					if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
					{
						// The system reports a connection but the owner's monitor does not. The
						// resume waits until no download is active, and the switch exits either
						// way.
						if (owner.networkInfo != null && !owner.networkInfo.isConnected())
						{
							if (activeNetworkInfo.isConnected() && owner.activeDownloadCount() == 0)
							{
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								{
									CnCLogger.Log.d("Completion with network block and available network - trying internal resume");
								}
								control.delayedInternalResume();
							}
							break;
						}
						// A connectivity change within the last 30000 ms is treated as temporary,
						// so only a delayed resume is requested. In that path no failure is
						// recorded.
						if (!activeNetworkInfo.isConnected() && !activeNetworkInfo.isAvailable()
								|| System.currentTimeMillis() - owner.lastTimestamp <= 30000L)
						{
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							{
								CnCLogger.Log.d("Completion with network block and working network - trying internal resume");
							}
							control.delayedInternalResume();
							break;
						}
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						{
							CnCLogger.Log.d("Long term network availability issue - requesting wifi reset on eng file");
						}
						// The network has been up for more than 30 seconds and downloads still
						// fail, so a wifi reset is requested and the failure is recorded.
						CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
						LocalWifiMonitor.reset();
						reportDownloadError((long) reason);
						break;
					}
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
					}
					reportDownloadError((long) reason);
					break;
				}
				case 15:
				case 514:
				case 519:
				{
					int downloadStatus = asset.getDownloadStatus();
					// The status moves to 1 only from -1 or 2. Any other status is left as it is.
					if (downloadStatus == -1 || downloadStatus == 2)
					{
						updateStatus(1);
					}
					Bundle b = new Bundle();
					b.putParcelable("virtuoso_file", asset);
					observer.saveFileState(owner, b, true);
					// failure_reason is added after saveFileState has received the bundle. 519 is
					// reported as 15.
					b.putInt("failure_reason", (reason == 519) ? 15 : reason);
					control.setStatus(1, b);
					break;
				}
				case 16:
				case 515:
				{
					reportDownloadError((long) reason);
					Bundle b = new Bundle();
					b.putParcelable("virtuoso_file", asset);
					// 515 is reported as 16, flagged as removed remotely. The same bundle goes to
					// the observer and then to setStatus.
					b.putInt("failure_reason", (reason == 515) ? 16 : reason);
					if (reason == 515)
					{
						b.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
					}
					observer.downloadUpdate(owner, 16, b);
					control.setStatus(1, b);
					break;
				}
				case 18:
				{
					reportDownloadError((long) reason);
					updateStatus(1);
					Bundle b = new Bundle();
					b.putParcelable("virtuoso_file", asset);
					observer.saveFileState(owner, b, true);
					b.putInt("failure_reason", reason);
					control.setStatus(6, b);
					break;
				}
				case 19:
				case 20:
				{
					reportDownloadError((long) reason);
					asset.setDownloadStatus(mapStatusCode(reason, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(4, b);
					break;
				}
				case 21:
				case 23:
				case 24:
				{
					reportDownloadError((long) reason);
					asset.setDownloadStatus(mapStatusCode(reason, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.reportErrorStatus(b);
					break;
				}
				case 22:
				{
					updateStatus(1);
					Bundle b = new Bundle();
					b.putInt("failure_reason", reason);
					b.putParcelable("virtuoso_file", asset);
					control.setStatus(4, b);
					// No failure is recorded for 22, and a resume is always requested.
					control.InternalResume();
					break;
				}
				case 520:
				{
					reportDownloadError((long) reason);
					updateStatus(1);
					// 520 is recorded as 520, but both the stored status and the reported reason
					// use 23.
					asset.setDownloadStatus(mapStatusCode(23, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", 23);
					b.putParcelable("virtuoso_file", asset);
					control.reportErrorStatus(b);
					break;
				}
				default:
					break;
			}
		}
		
		private int mapStatusCode(int code, boolean forService) {
			// codes without an entry here map to 1
			switch (code) {
			case 0:
				return 10;
			case 6:
			case 518:
				return 4;
			case 8:
			case 16:
			case 515:
				return 5;
			case 9:
				return 6;
			case 10:
				return 7;
			case 12:
				return 3;
			case 13:
			case 17:
				return 11;
			case 19:
				return 12;
			case 20:
				return 13;
			case 21:
				return 14;
			case 23:
				return 16;
			case 24:
				return 17;
			case 27:
				return 18;
			default:
				return 1;
			}
		}
		
		/**
		 * The status is always 1 here, so reason 0 always maps to 18.
		 */
		private int mapStatus(int code) {
			return toKillCode(code, 1);
		}
		
		/**
		 * Reason 0 maps status 2, 3 and 4 to 15, 16 and 17. Reason 0 with any other status, and
		 * reason 6, fall through to 18. Reasons above 8 map to 14.
		 */
		private int toKillCode(int downloaderReason, int status) {
			switch (downloaderReason) {
			case 0:
				if (status == 2) {
					return 15;
				}
				if (status == 3) {
					return 16;
				}
				if (status == 4) {
					return 17;
				}
				break;
			case 1:
				return 1;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 2;
			case 6:
				break;
			case 7:
				return 7;
			case 8:
				return 19;
			default:
				return 14;
			}
			
			return 18;
		}

		/**
		 * Handle the failure codes hash once a download was stopped or completed
		 * 
		 * @param code the kill code
		 * @param owner the downloader that ran this thread
		 */
		private void handleKillCodes(int code, DownloaderImpl owner) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("c[ " + state.name + "] ++ handleKillCodes");
			}
			// Kill codes are handled only when the state is not flushing and the ending code is
			// not 517; otherwise the list is left as it is, without being cleared.
			if (!state.flushing && code != 517) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.i("c[ " + state.name + "] handleKillCodes:  size -> " + failureCodes.size());
				}
				// The head entry is dropped when it equals the code that ended this download. The
				// exception is a list of exactly [0] with code 0: that entry is kept, so a paused
				// downloader still gets its resume call.
				if (!failureCodes.isEmpty() &&
						failureCodes.get(0).intValue() == code &&
						(!(failureCodes.size() == 1 &&
						code == 0 &&
						failureCodes.get(0).intValue() == 0))) {
					// drop the entry for the code that ended this download
					failureCodes.remove(0);
				}
				for (int k : failureCodes ) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("c[ " + state.name + "] handlecode:  " + k);
					}
					switch(k) {
					case 0:
						if (owner.isPaused()) {
							owner.Resume();
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("c[ " + state.name + "] requesting resume");
							}
						} else {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("c[ " + state.name + "] kill code on complete, do nothing");
							}
						}
						break;
					case 16:
					case 17:
					case 515:
						// Removal is reported only while the asset manager still holds this asset
						// id.
						if (state.assetManager.get(((IIdentifier) asset).getId()) != null) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("c[ " + state.name + "] download thread completed remove requested");
							}
							Bundle extras = new Bundle();
							// For 17, the asset is saved as not pending with status 11 before the
							// removal update is sent.
							if (k == 17) {
								asset.setPending(false);
								asset.setDownloadStatus(11);
								Bundle b = new Bundle();
								b.putParcelable("virtuoso_file", asset);
								observer.saveFileState(owner, b, true);
							}
							extras.putParcelable("virtuoso_file", asset);
							// 515 is reported as failure reason 16, with the remote-removal flag
							// set, so observers see one removal reason.
							extras.putInt("failure_reason", (k == 515 ? 16 : k));
							if (k == 515) {
								extras.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
							}
							observer.downloadUpdate(owner, 16, extras);
						} else {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("c[ " + state.name + "] download thread completed remove requested - file not found");
							}
						}							
						break;
					case 2:
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
							CnCLogger.Log.i("c[ " + state.name + "] setting paused state");
						}
						owner.setStatus(2);
						break;
					case 18:
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
							CnCLogger.Log.i("c[ " + state.name + "] setting paused state");
						}
						owner.setStatus(6);
						break;
					case 15:
					case 519:
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
							CnCLogger.Log.i("c[ " + state.name + "] do nothing");
						}
						break;
					// An unlisted code throws here, before the clear below, so the remaining codes
					// stay in the list.
					default:
						throw new IllegalArgumentException("Invalid kill code " + k);	
					}
				}
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("c[ " + state.name + "] handleKillCodes clear");
				}
				failureCodes.clear();
			}
		}

		/**
		 * See if the client requires a permissions system check at the backplane to
		 * download an asset
		 * 
		 */
		private boolean needsPermissionCheck() {
			// A limit of -1 means no limit. Any limit of 0 or more, or a setting that always asks,
			// requires the check.
			if (backplaneSettings.getMaxDownloadsPerAccount() > -1 || backplaneSettings.getMaxDownloadsPerAsset() > -1 ||
					backplaneSettings.getMaxCopiesPerAsset() > -1 || settings.alwaysRequestPermission())
				return true;
			return false;
		}

		/**
		 * This method loops over download attempts while failed attempts still read bytes,
		 * until the error limit is reached.
		 * @return the resulting download status code.
		 */
		private int runDownloadAttempts() {
			boolean exceptionOccurred = false;
			this.backplaneInitialized = false;
			int ret;
			// The loop repeats only while the last attempt threw and had read some bytes. A failed
			// attempt that read nothing returns its code (7, or 8 for file access) straight away.
			do {					
				if (exceptionOccurred) {
					exceptionOccurred = false;
					CnCLogger.Log.w("Network failure -- trying again for item: " + ((IAsset) asset).getAssetURL() + 
							" bytes read on the previous attempt: " + progress.totalBytes);
				}
				// The error count is not reset in this method, so it carries across calls. Once
				// two errors are counted, the pause runs before each further attempt.
				if (progress.count == 2) {
					// wait a little before the next attempt
					pauseBeforeRetry();
				}

				// This is cleared per attempt, so the loop condition sees only the bytes from the
				// attempt that just failed.
				progress.totalBytes = 0;
				exceptionOccurred = false;
				try {
						ret = downloadItem2();
				} catch (IOException e) {
					CnCLogger.Log.w("tryDownloadItem(): " +
							"IOException: " + e.getMessage());
					e.printStackTrace();
					ret = 7;
					exceptionOccurred = true;
					
					String strSD = CommonUtil.Directory.getRoot(state.context, settings.getDestinationPath(), 
							settings.destinationPathIsAbsolute());
					
					if (e.getMessage() != null && (e.getMessage().contains("ENOENT") || 
							e.getMessage().contains(strSD))) {
						// We have an error with the file, either an SD card issue, or a mount issue.
						ret = 8;				
						CnCLogger.Log.w("Blocked on file access: ", e);
					} else {
						/* check to see if there's an I/O error from space running out */
						try {
							ExternalStorageInfo storage_info = ExternalStorageInfo.getInstance();
							storage_info.update();
							// Fewer than 8192 free bytes, or a failure while checking, ends the
							// loop with 5 no matter how many bytes were read.
							if (storage_info.getBytesFree() < 8192) {
								CnCLogger.Log.w("tryDownloadItem(): " +
										"IOException: NO SPACE CHECK");
								return 5;
							}
						} catch (Throwable e2) {
							CnCLogger.Log.e("tryDownloadFile(): " +
									" IOException: got exception ", e2);
							return 5;
						}
					}
					progress.count++;
				} catch (Throwable t) {
					CnCLogger.Log.w("tryDownloadItem(): " +
							"Network problem -- unknown error: " + t.getMessage());
					ret = 7;
					exceptionOccurred = true;
					progress.count++;
				}

				// With the limit at 3, the third counted error returns 12 in place of the
				// attempt's own code. The limit is read on every check.
				if (progress.count >= MAX_DOWNLOAD_ERRORS) {
					CnCLogger.Log.e("c[ " + state.name + "] No internet connection: connection not usable");
					return 12;
				}
			} while ((exceptionOccurred && progress.totalBytes > 0));
			return ret;
		}

		/**
		 * Methods to report various download events.
		 */
		private void reportDownloadStart() {
			// Events are sent only when fastPlay is true.
			if (!this.fastPlay) {
				return;
			}
			// Any connection that is not cellular is reported as wifi.
			String conn = CommonUtil.NetworkHelpers.isCell(state.context)? "cellular" : "wifi";
			IEngVEvent event =
					InterfaceFactory.virtuosoEvent("download_start",
							((IAsset)asset).getAssetId(), ((IIdentifier)asset).getUuid(), conn);
			event.setData((long) ((IAsset)asset).getCurrentSize());
			eventInstance.addEvent(event);
		}

		private void reportDownloadComplete(int status) {
			if (!this.fastPlay) {
				return;
			}
			String evtName = "download_complete";
			String conn = CommonUtil.NetworkHelpers.isCell(state.context)? "cellular" : "wifi";
			IEngVEvent event =
					InterfaceFactory.virtuosoEvent(evtName,
							((IAsset)asset).getAssetId(), ((IIdentifier)asset).getUuid(), conn);
			event.setData((long) ((IAsset)asset).getCurrentSize());
			// Segmented assets also carry their duration as a string payload.
			if (asset instanceof ISegmentedAsset) {
				HashMap<String, String> payload = new HashMap<String, String>();
				payload.put("asset_duration", "" + ((ISegmentedAsset)asset).getDuration());
				event.setData(payload);
			}
			eventInstance.addEvent(event);
		}

		private void reportDownloadError(long failureCode) {
			if (!this.fastPlay) {
				return;
			}
			String evtName = "download_error";
			String conn = CommonUtil.NetworkHelpers.isCell(state.context)? "cellular" : "wifi";
			IEngVEvent event =
					InterfaceFactory.virtuosoEvent(evtName,
							((IAsset)asset).getAssetId(), ((IIdentifier)asset).getUuid(), conn);
			event.setData((long) ((IAsset)asset).getCurrentSize());
			// Codes not listed below add no text to the event; it then carries only the size.
			switch ((int)failureCode) {
			case 23:
				event.setData("Blocked on External: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 0:
				event.setData("Download Complete: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 1:
				event.setData("Blocked Cell: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 2:
				event.setData("Blocked On Paused Engine: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 3:
				event.setData("Blocked Battery: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 4:
				event.setData("Blocked On Headroom: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 5:
				event.setData("Blocked On Storage: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 6:
				event.setData("HTTP Error: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 7:
				event.setData("Network Error: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 8:
				event.setData("Error On File: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 9:
				event.setData("Invalid MIME: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 10:
				event.setData("Invalid Size: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 12:
				event.setData("Blocked Max Errors: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 13:
				event.setData("Asset Expired: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 14:
				event.setData("Blocked Unknown: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 15:
				event.setData("Asset Priority Change: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 16:
				event.setData("Asset Removed: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 17:
				event.setData("Asset Expired: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 18:
				event.setData("Blocked Authentication: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 19:
				event.setData("Blocked On Max Downloads: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 512:
				event.setData("Start Code: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 513:
				event.setData("HTTP Retry: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 514:
				event.setData("Asset Sanity Check Failure: Downloader(" + Long.toString(failureCode) + ")");
				break;
			case 515:
				event.setData("Asset Removed Completely: Downloader(" + Long.toString(failureCode) + ")");
				break;
			default:
				break;
			}
			eventInstance.addEvent(event);
		}

		/**
		 * Sleeps briefly before the next download attempt
		 */
		private void pauseBeforeRetry() {
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.i("pauseDownload: " +
							"Delaying before next download attempt: " + System.currentTimeMillis());
				}
				// An interrupt ends the wait early, and the next attempt goes ahead anyway.
				Thread.sleep(2500);
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.i("pauseDownload: Resuming download: " + System.currentTimeMillis());
				}
			} catch (InterruptedException e) {
				// do nothing, just carry on...
			}
		}

		/**
		 * get the ssl socket factory
		 * @return sslSocketFactory
		 */
		private SSLSocketFactory getSslSocketFactory() {
			// The factory is made once per thread and cached. If the extension throws, the
			// platform default is cached in its place for the life of this thread.
			if (sslSocketFactory == null) {
				SocketFactory fac;
				try {
					fac = extension.getSSLSocketFactory();
				} catch (Exception e) {
					CnCLogger.Log.e("problem loading socket factory for downloader", e);
					fac = SSLSocketFactory.getDefault();
				}
				sslSocketFactory = (SSLSocketFactory)fac;
			}
			return sslSocketFactory;
			
		}
		
		/**
		 * consistently opens all connections with our updated ssl policy
		 * @param url the url to connect to
		 * @return the connection
		 * @throws IOException
		 */
		private HttpURLConnection openConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Only HTTPS connections get the custom factory. Timeouts and default headers are
			// applied to every connection.
			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection sslc = (HttpsURLConnection)connection;
				sslc.setSSLSocketFactory(getSslSocketFactory());
			}
			connection.setConnectTimeout(DownloadSpec.Instance().getSocketTimeout());
			connection.setReadTimeout(DownloadSpec.Instance().getConnectionReadTimeout());
			setDefaultRequestHeaders(connection);
			return connection;
			
		}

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
            asset.setDownloadStatus(mapStatusCode(statusCode, true));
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
            reportDownloadStart();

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
                return toKillCode(blocks, failures);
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
                return mapStatus(status);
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
                        downloadAllSegments((IEngVSegmentedFile) asset, connType, latch);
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
            // mapStatusCode and posts a segment update message instead of a completion message.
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
                    return toKillCode(blockCount, blockFailures);
                }

                // check whether checkPermissions matches download mode
                // if it is not allowed break out
                if (owner.checkPermissions() != 0) {
                    int allow = owner.checkPermissions();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Downloads " + "(fragment ) not permitted: " + allow);
                    control.removeHandlerPermissionCheck();
                    return mapStatus(allow);
                }

                // create file if needed
                if (TextUtils.isEmpty(segment.internalFilePath())) {
                    segment.generateFilePath();
                }
                // Set before the first attempt. Every later exit replaces it, either by
                // markComplete or by a status from mapStatusCode.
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
                        segment.setDownloadStatus(mapStatusCode(status, true));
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
                segment.setDownloadStatus(mapStatusCode(status, true));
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
                    while ((segment = asset.getNextDownloadSegment(CommonUtil.getApplicationContext())) != null) {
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
            owner.addSegmentUpdateMessage2(asset, segment, this);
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

        /**
         * Returns 0 for a null connection or when neither header is present. With fromHeader2
         * false, the total after the slash in Content-Range wins over Content-Length. With true,
         * only Content-Length counts. For example, "Content-Range: bytes 400-999/1000" with
         * "Content-Length: 600" gives 1000 for false and 600 for true.
         */
        private long getRemoteSize(URLConnection connection, boolean fromHeader2) {
            if (connection == null) {
                return 0L;
            }
            long ret = 0L;
            long headersize = 0L;
            String contentLength = connection.getHeaderField("Content-Length");
            String contentRange = connection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(contentLength)) {
                ret = Long.parseLong(contentLength.trim());
            }
            if (!TextUtils.isEmpty(contentRange)) {
                String range[] = contentRange.split("/");
                if (range.length == 2) {
                    String total = range[1];
                    try {
                        // A non-numeric total leaves headersize at 0, so Content-Length is used
                        // instead.
                        headersize = Long.parseLong(total.trim());
                    } catch (NumberFormatException e) {
                        // We'll just return the default 0.
                    }
                }
            }
            if (!fromHeader2 && headersize > 0L) {
                ret = headersize;
            }
            return ret;
        }

        /**
         * Result codes: 0 when the segment is already on disk or recovered after a 416. 519 when a
         * stop is requested before connecting. 6 for a 5xx or unmapped error, 9 for a rejected
         * MIME type and 10 for a fast-play size mismatch. 513 when a 416 cannot be recovered.
         * Otherwise the code comes from downloadFile2.
         */
        private int downloadSegment(IEngVirtuosoFileSegment virtuosoFragment, int maxretries, AtomicBoolean stopRequested2) throws Exception {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("c[ " + state.name + "] downloadFragment(HLS): [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] url -> " + virtuosoFragment.getRemotePath());
            InputStream is = null;
            File file = new File(virtuosoFragment.internalFilePath());
            // Opening in append mode creates the file if it is absent and keeps any bytes already
            // there.
            FileOutputStream f = new FileOutputStream(file, true);
            // lock() blocks while another process holds a lock on this file. The lock is released
            // straight away.
            FileLock flock = f.getChannel().lock();
            flock.release();
            f.close();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("c[ " + state.name + "] downloadFragment(HLS): [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] path -> " + file.getAbsolutePath());
            URL url = new URL(virtuosoFragment.getRemotePath());
            HttpURLConnection connection = openConnection(url);
            // Headers are applied at three levels in this order: request-wide, then asset, then
            // segment.
            applyRequestProperties(connection, requestHeaders);
            applyRequestProperties(connection, ((IAsset) asset).getCustomHeaders());
            applyRequestProperties(connection, virtuosoFragment.getCustomHeaders());
            long fileLength = CommonUtil.FileHelpers.getFileSize(file);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.v("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] current length of file: " + fileLength);
            // Add partial content request if some bytes have already been downloaded and file is not full.
            if (fileLength > 0) {
                double fsize = fileLength;
                // This is an exact double comparison against the expected size.
                if (fsize == virtuosoFragment.getExpectedSize()) {
                    // In fast-play mode, a file matching the fast-play expected size is only the
                    // head of the segment, so the remainder is requested from the current end.
                    if (fastPlay && virtuosoFragment.isFastPlay()) {
                        virtuosoFragment.setCurrentSize(fsize);
                        String rangeVal = "bytes=" + file.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("c[ " + state.name + "] previous fastplay [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                        setRequestProperty(connection, "Range", rangeVal);
                    } else {
                        CnCLogger.Log.w("c[ " + state.name + "] File [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] already full downloaded: " + file.getName());
                        virtuosoFragment.setCurrentSize(fsize);
                        return 0;
                    }
                } else {
                    // A partial encrypted segment is never resumed. Its sizes are reset to -1 so
                    // the next response supplies them.
                    if (virtuosoFragment.isEncryptionSegment()) {
                        // We don't want partial files on encrypted segments.
                        // abandon the old file and start fresh.
                        boolean deleted = file.delete();
                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] partial encrypted file was deleted: " + deleted);
                        fileLength = 0;
                        virtuosoFragment.setCurrentSize(0.0);
                        virtuosoFragment.setContentLength(-1.0);
                        virtuosoFragment.setExpectedSize(-1.0);
                    } else {
                        virtuosoFragment.setCurrentSize(fsize);
                        String rangeVal = "bytes=" + file.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                        setRequestProperty(connection, "Range", rangeVal);
                    }
                }
            } else if (!this.fastPlay && virtuosoFragment.hasFastPlayExpectedSize()) {
                String rangeVal = "bytes=0-" + (long) virtuosoFragment.getExpectedSize();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[ " + state.name + "] Fastplay [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                setRequestProperty(connection, "Range", rangeVal);
            } else {
                CnCLogger.Log.dev("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] no range request");
            }

            logHeaders("Request Properties", connection.getRequestProperties().entrySet());
            // Checked before connect(), so a stop costs no network round trip.
            if (stopRequested2.get()) {
                // Jump out immediately
                return 519;
            }
            try {
                int responseCode = 0;
                try {
                    connection.connect();
                    logHeaders("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Response Properties", connection.getHeaderFields().entrySet());
                    responseCode = connection.getResponseCode();
                } catch (SSLProtocolException e) {
                    // A TLS protocol failure is handled as a 403. It then falls into the generic
                    // error branch and its custom-error check.
                    responseCode = 403;
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Http response for download: " + responseCode);

                virtuosoFragment.setStatusCode(responseCode);
                if (responseCode >= 500) {
                    CnCLogger.Log.w("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HTTP Server error: " + Integer.toString(responseCode));
                    return 6;
                } else if (responseCode >= 200 && responseCode < 300) {
                    String contentType = connection.getContentType();
                    if (!isMimeAcceptable(virtuosoFragment, asset, contentType)) {
                        return 9;
                    }
                    virtuosoFragment.setMimeType(contentType);

                    boolean fileLengthSet;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        CnCLogger.Log.v("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                    // Forcing -1 sends encrypted segments into the branch that adopts the
                    // server-reported size.
                    if (virtuosoFragment.isEncryptionSegment()) {
                        virtuosoFragment.setExpectedSize(-1.0);
                        // Expected Length changed
                    }

                    fileLengthSet = false;
                    // This is the full resource size when Content-Range carries a total. Otherwise
                    // it is the body length.
                    double expectedLength = getRemoteSize(connection, false);
                    double expected = virtuosoFragment.getExpectedSize();
                    if (expected > -1.0) {
                        if (fileLength > 0) {
                            // Check for and Handle Ranged Response
                            if (responseCode == 206) {
                                // A resumed 206 must add up: 400 bytes on disk plus a 600-byte
                                // body must equal a total of 1000. If not, the reported size
                                // becomes -1.
                                long rangedRemote = getRemoteSize(connection, true);
                                if (!CommonUtil.DoubleCompare.equals((double) rangedRemote + fileLength, expectedLength)) {
                                    expectedLength = -1.0;
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Range request not supported, deleting partial file");
                                // A non-206 reply carries the body from byte 0, so the partial
                                // file is dropped and the local length reset.
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        CnCLogger.Log.w("Could not delete file when range request returned " + responseCode);
                                    } else {
                                        fileLength = 0;
                                        virtuosoFragment.setCurrentSize(0.0);
                                    }
                                } else {
                                    // ensure value is correct
                                    fileLength = 0;
                                    virtuosoFragment.setCurrentSize(0.0);
                                }
                            }
                        }

                        // The reported size has to match the expected size for fastplay
                        if (fastPlay && expectedLength != expected) {
                            if (file.exists()) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                if (!file.delete()) {
                                    CnCLogger.Log.w("Could not delete file when reported size fails to match previously expected");
                                }
                            }
                            virtuosoFragment.setCurrentSize(0.0);
                            CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) expectedLength + " , expected: " + (long) expected);
                            return 10;
                        }

                    } else {
                        // no expected size yet, therefore take the reported one
                        virtuosoFragment.setExpectedSize(expectedLength);
                        fileLengthSet = true;
                    }

                    // If the content length is not set yet, use the reported length;
                    // for a fastplay range it is capped at the expected size.
                    if (CommonUtil.DoubleCompare.lessThan(virtuosoFragment.getContentLength(), 0.0)
                            || CommonUtil.DoubleCompare.equals(virtuosoFragment.getContentLength(), 0.0)) {
                        // For a fast-play head fetch, the content length is the smaller of the
                        // reported size and the fast-play expected size.
                        if (!fastPlay && virtuosoFragment.hasFastPlayExpectedSize()) {
                            if (CommonUtil.DoubleCompare.lessThan(expectedLength, virtuosoFragment.getExpectedSize())) {
                                virtuosoFragment.setContentLength(expectedLength);
                            } else {
                                virtuosoFragment.setContentLength(virtuosoFragment.getExpectedSize());
                            }
                        } else {
                            virtuosoFragment.setContentLength(expectedLength);
                        }
                        fileLengthSet = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Setting content length: contentLength = " + virtuosoFragment.getContentLength());
                    }

                    // An update message is sent only when one of the sizes above changed.
                    if (fileLengthSet) {
                        // publish the updated segment sizes
                        owner.addSegmentUpdateMessage((IEngVSegmentedFile) asset, virtuosoFragment, this);
                    }

                    is = connection.getInputStream();
                    int retval = downloadFile2(is, virtuosoFragment, file, virtuosoFragment.getExpectedSize(), maxretries, true, stopRequested2);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] DownloadFragment: finished url -> " + virtuosoFragment.getRemotePath() + ", Expected size -> " + virtuosoFragment.getExpectedSize() + ", Size -> " + file.length());
                    // Counts only the bytes added by this call. After a deleted partial file,
                    // fileLength is 0 and the whole file counts.
                    progress.addBytes(file.length() - fileLength);
                    return retval;

                } else { // otherwise error that we are trying to handle
                    CnCLogger.Log.w("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HTTP other error: " + responseCode);
                    boolean recovered = false;
                    // 416 means the requested range lies outside the resource, typically because
                    // the local file already reaches or passes its end.
                    if (responseCode == 416) {
                        if (file.exists()) {
                            long expected = (long) virtuosoFragment.getExpectedSize();
                            long length = (long) virtuosoFragment.getContentLength();
                            long remoteSize = getRemoteSize(connection, false);
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                            CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 reported[" + remoteSize + "] expected[" + expected + "] content[" + length + "]");
                            // Without a length in the 416 reply, a HEAD with the same three header
                            // sets is tried. Its Content-Length is used, and any failure keeps the
                            // size at 0.
                            if (remoteSize == 0) {
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 no length reported from server trying head");
                                HttpURLConnection lconnection = null;
                                try {
                                    URL lurl = new URL(virtuosoFragment.getRemotePath());
                                    lconnection = openConnection(lurl);
                                    lconnection.setRequestMethod("HEAD");
                                    applyRequestProperties(lconnection, requestHeaders);
                                    applyRequestProperties(lconnection, ((IAsset) asset).getCustomHeaders());
                                    applyRequestProperties(lconnection, virtuosoFragment.getCustomHeaders());
                                    logHeaders("HEAD Request Properties", lconnection.getRequestProperties().entrySet());
                                    lconnection.connect();
                                    logHeaders("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HEAD Response Properties", lconnection.getHeaderFields().entrySet());
                                    remoteSize = getRemoteSize(lconnection, true);
                                    CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 head reported[" + remoteSize + "]");
                                } catch (Exception ex) {
                                    // keep the size reported so far
                                } finally {
                                    if (lconnection != null)
                                        lconnection.disconnect();
                                }
                            }
                            if (remoteSize > 0) {
                                // Recovery happens only when the file on disk equals the remote
                                // size and no expected size was stored. All three sizes are then
                                // set to the remote size and the call returns 0.
                                if (fileLength == remoteSize) {
                                    if (expected < 0) {
                                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] 416 expected not set updating to " + remoteSize);
                                        double fullSize = remoteSize;
                                        virtuosoFragment.setExpectedSize(fullSize);
                                        // the whole segment is already on disk
                                        virtuosoFragment.setCurrentSize(fullSize);
                                        virtuosoFragment.setContentLength(fullSize);
                                        recovered = true;
                                    } else {
                                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] 416 expected already set " + expected);
                                    }
                                }
                            } else {
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 no length reported from server");
                            }
                            // Otherwise the file is deleted and the sizes reset for a fresh start.
                            // The expected size is kept unless in fast-play mode.
                            if (!recovered) {
                                boolean deleted = file.delete();
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 file deletion was " + deleted);
                                virtuosoFragment.setCurrentSize(0.0);
                                if (this.fastPlay)
                                    virtuosoFragment.setExpectedSize(-1.0);
                                virtuosoFragment.setContentLength(-1.0);
                            }
                        }
                        // If the file does not exist, nothing is deleted and 513 is returned.
                        return recovered ? 0 : 513;
                    }
                    // A positive custom server error is mapped to its own completion code.
                    // Otherwise it falls back to 6.
                    int customError = CommonUtil.checkCustomServerErrors(connection);
                    if (customError > 0) {
                        return CommonUtil.getFileDownloadCompletionForCustomError(customError);
                    }
                    return 6;
                }
            } finally {
                // Runs on every exit from the outer try, including the early returns for errors
                // and size mismatches.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
		
		/**
		 * this used to check the response headers received when items are downloaded
		 * 
		 * @param interrupt the segment being downloaded
		 * @param asset the asset the segment belongs to
		 * @param mime the content type of the response
		 * @return true if the content type is accepted
		 */
		private boolean isMimeAcceptable(IEngVirtuosoFileSegment interrupt, IEngVAsset asset, String mime) {
			boolean rval = false;
			//encryption segments are containers sometimes, so any type is accepted here.
			if (interrupt.isEncryptionSegment()) return true;

			if(TextUtils.isEmpty(mime)){
				return true;
			}
			
			int segmentType = interrupt.getType();
			int parentType = -1;
			if (asset instanceof IEngVSegmentedFile) parentType = ((IEngVSegmentedFile)asset).segmentedFileType();
			String mimeType = mime.toLowerCase(Locale.US);
			if(mimeType.contains("application/binary") || mimeType.contains("binary/octet-stream") || mimeType.contains("application/octet-stream"))
				rval = true;

			// If we still have not decided yet, we need to look at the segment type.
			if (!rval){
			
				// perform matching according to type of segment
				switch (segmentType){
				
					case 2:
					case 3:
						if(mimeType.contains("audio/") || mimeType.contains("video/") || mimeType.contains("text/vtt") || mimeType.contains("application/ttml+xml"))
							rval = true;
						
						if (!rval){
							// The settings are consulted only when the asset is a segmented file,
							// because only then is a parent type available.
							if (parentType != -1)
								rval = settings.getMimeTypeSettings().isValidMimeTypeForSegment(parentType, segmentType, mime);
						}
						
						break;
						
					case 4:
					case 5:
						rval = MimeTypes.isText(mime);
						if (!rval){
							if (parentType != -1)
								rval = settings.getMimeTypeSettings().isValidMimeTypeForSegment(parentType, segmentType, mime);
						}
						
						break;
						
					default:
						rval = true; // we don't have enough data to say it is invalid;
						break;
				}
			}
				
			// A mismatch is still accepted after a download_warning event, unless the type is
			// text/html or text/xml. Those two stay rejected. The error is logged in both cases.
			if (!rval)
			{
				if(!mimeType.contains("text/html") && !mimeType.contains("text/xml")) {
					IEngVEvent event = InterfaceFactory.virtuosoEvent("download_warning",asset.getAssetId(), asset.getUuid(), (CommonUtil.NetworkHelpers.isCell(state.context))? "cellular" : "wifi");
					event.setData((long)asset.getCurrentSize());
					
					String EVT_INVALID_MIME = "Invalid MIME: Downloader(";
					event.setData(EVT_INVALID_MIME + Long.toString(9L) + ")");
					
					eventInstance.addEvent(event);
					rval = true;
				} 
				CnCLogger.Log.e("[parent: "+interrupt.getParentUuid()+", id: "+interrupt.getId()+"] Returning MIME-MISMATCH for fragment of type "+FileSegment.FileSegmentTypes.SegmentTypeToString(interrupt.getType())+" with "+mime);

			}
			
			return rval;
		}
		
		private int downloadItem3(IEngVFile item,
				int retries, AtomicBoolean stopFlag) throws Exception {
			HttpURLConnection conn = null;
			int httpErrorCode;
			// Make sure we have an destination for the file on the device
			File outFile = null;
			long downloaded = 0;
			InputStream in = null;
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					CnCLogger.Log.i("c[ "+ state.name + "] DownloadItem: url -> "
							+ item.getAssetURL() + " uuid -> "
							+ item.getUuid());
				outFile = new File(item.internalFilePath());
				
				// Open a connection to the URL
				String useStr = fixUrl(item.getAssetURL());
				URL url = new URL(useStr);
				conn = openConnection(url);
				// we should have the file path already, but could be overridden by HTTP response
				long current_size = 0;

				//Add in the request headers
				applyRequestProperties(conn, requestHeaders);
				applyRequestProperties(conn, item.getCustomHeaders());
				
				// if there's any data already on disk, resume after it
				current_size = CommonUtil.FileHelpers.getFileSize(outFile);
				// Keep the starting size so that the finally block reports only the bytes added by
				// this attempt.
				downloaded = current_size;
				if (current_size > 0) {
					// A file already at the expected size is complete, so return 0 without reading
					// the response.
					if (current_size == ((IAsset)asset).getExpectedSize()) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
							CnCLogger.Log.i("c[ "+ state.name + "] File already full downloaded: "
							+ outFile.getName());
						}
						return 0;
					} else {
						asset.setCurrentSize(current_size);
						// resume with a range request
						setRequestProperty(conn, "Range", "bytes=" + outFile.length() + "-");
					}
				}

				if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
					logHeaders("Request Properties", conn.getRequestProperties().entrySet());
				}
				
				try {
					conn.connect();
					// See if the response headers if available:
					logHeaders("[file: "+((IIdentifier) item).getId()+"] Response Properties", conn.getHeaderFields().entrySet());

					httpErrorCode = conn.getResponseCode();
				} catch (SSLProtocolException ex) { // treated as forbidden
					httpErrorCode = HttpURLConnection.HTTP_FORBIDDEN;
				}
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Http response for download: " + httpErrorCode);
				}
				((IEngVAsset) item).setStatusCode(httpErrorCode);
				// Any 5xx returns 6 before the body or sizes are touched, so a partial file on
				// disk is kept for the next attempt.
				if (httpErrorCode >= 500) {
					CnCLogger.Log.w("c[ " + state.name + "] HTTP Server error: "
							+ Integer.toString(httpErrorCode));
					return 6;
				} else if (httpErrorCode >= HttpURLConnection.HTTP_OK
						&& httpErrorCode < 300) {
					// reject a content type that differs from the expected one
					contentType = conn.getContentType();
					String mimeType = ((IFile) item).getExpectedMimeType();
					// This applies only when an expected MIME is set. The content type must then
					// match it exactly, ignoring case.
					if (!TextUtils.isEmpty(mimeType) && !mimeType.equalsIgnoreCase(contentType)) {
						return 9;
					}
					
					// CHECK TO MAKE SURE THAT THE FILE EXTENSION IS
					// PROPER. Otherwise, check to see if a valid file
					// extension is available in the HTTP header.
					int idx = item.internalFilePath().lastIndexOf(".");
					// suffixLen includes the dot, so an extension of 1 to 4 characters passes. For
					// example, ".mp4" gives 4. With no dot, idx is -1 and suffixLen is the path
					// length plus 1.
					int suffixLen = item.internalFilePath().length() - idx;

					if ((suffixLen > 5) || (suffixLen < 2))
					{
						String filename = parseFilename(conn);

						if (!TextUtils.isEmpty(filename)) {
							idx = filename.lastIndexOf(".");
							String ext = null;
							if (idx >= 0) {
								ext = filename.substring(idx);
							}

							if (!TextUtils.isEmpty(ext)) {
								item.setFilePath(item.internalFilePath() + ext);
								File renamed = new File(item.internalFilePath());
								// Only existing bytes are moved. An empty file is simply replaced
								// by the new path, so the finally block measures the renamed file.
								if (outFile.length() > 0L) {
									outFile.renameTo(renamed);
								}
								outFile = renamed;
							}
						}
					}

					double remoteSize = getRemoteSize(conn, false);
					boolean deleteFileWithResponse = false;

					// A negative content length means none is known yet. Take it from the response
					// rather than comparing.
					if(CommonUtil.DoubleCompare.lessThan(item.getContentLength(), 0.0)) {
						((IEngVAsset)item).setContentLength(remoteSize);
						if (item.getType() != 9) {
							state.assetManager.getDownloadQueue().updateFromDownloader(item, true);
						}
					} else {
						if (!CommonUtil.DoubleCompare.equals(item.getContentLength(), remoteSize)) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("downloadItem: Resetting download and deleting file on reported size change");
							}
							deleteFileWithResponse = true;
						}
					}
					
					// We need to do some validation from the server response.
					if (!deleteFileWithResponse && ((IAsset)asset).getExpectedSize() > -1){
						// we need to validate a couple of things.  First off, if we have tried a range
						// request, that we have got a 206 from our range request.  Additionaly    
						// the remaining length specified in the Content-Length should add up to the overall
						// length as defined by our expected size (if we have one).
						
						if (current_size > 0){
							if (httpErrorCode == HttpURLConnection.HTTP_PARTIAL){
								if (!CommonUtil.DoubleCompare.equals((current_size + getRemoteSize(conn, true)), remoteSize)){
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
									}
									deleteFileWithResponse = true;
								}
							}
							else{
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("downloadItem: Resetting download and deleting file on range request not returning range response");
								}
								deleteFileWithResponse = true;
							}
						}
						
						if (!CommonUtil.DoubleCompare.equals(((IAsset)asset).getExpectedSize(), remoteSize)){
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
							}
							deleteFileWithResponse = true;
						}
					}
					else if (!deleteFileWithResponse){
						asset.setExpectedSize(remoteSize);
					}
					
					// if there was a problem with the reported or stored size, get rid of the file - we can't continue with these
					// values.
					if (deleteFileWithResponse){
						if (outFile.exists()) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("deleted file: " + outFile.getName());
							}
							outFile.delete();
						}
						current_size = 0;
						((IEngVAsset)item).setCurrentSize(current_size);
						return 10;
					}
					
					in = conn.getInputStream();
					httpErrorCode = downloadStream(in, item, outFile, ((IAsset)asset).getExpectedSize(), retries, 
							stopFlag);
					
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("c[ " + state.name + "] DownloadItem: "
								+ "finished url -> " + ((IAsset)asset).getAssetURL()
								+ ", Expected size -> "
								+ ((IAsset)asset).getExpectedSize()
								+ ", Size -> " + outFile.length()
								+ ", Status -> " + httpErrorCode);
					}
				} else {
					CnCLogger.Log.w("c[ " + state.name + "] HTTP other error: "
							+ httpErrorCode);
					// On 416, clear the sizes to -1 so that the next attempt sends no Range header
					// and learns the sizes again. If the delete fails, the sizes are left as they
					// were, but 513 is still returned.
					if (httpErrorCode == 416)
					{
						if (outFile.exists())
						{
							if (outFile.delete())
							{
								((IEngVAsset)item).setCurrentSize(0);
								item.setExpectedSize(-1);
								((IEngVAsset)item).setContentLength(-1);
							}
							else
							{
								CnCLogger.Log.w("Could not delete file on 416");
							}
						}
						else
						{
							((IEngVAsset)item).setCurrentSize(0);
							item.setExpectedSize(-1);
							((IEngVAsset)item).setContentLength(-1);
						}
						
						// tell the manager that the asset needs to be reset
						return 513;
					}
					else
					{
						// Every other non-2xx status returns 6.
						httpErrorCode = 6;
					}
				}
				
				return httpErrorCode;

			} finally {

				// This runs on every exit, including early returns and exceptions. It records this
				// attempt's bytes and marks the counter inactive.
				progress.totalBytes = outFile.length() - downloaded;
				
				progress.active = false;

				if (in != null) {
					
					try {
						
						in.close();
						
					} catch (IOException ex) {
						
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							
							CnCLogger.Log.d("Ignored ioexception on close.");
						}
					}
				}
				
				if (conn != null) {
					
					conn.disconnect();
				}
			}
		}
		
		private int downloadStream(InputStream in, Object item, File target,
				double expectedSize, int maxFailures, AtomicBoolean stopFlag)
				throws Exception {
			return downloadFile2(in, item, target, expectedSize, maxFailures,
					false, stopFlag);
		}

		/**
		 * @param in - InputStream being saved to local storage
		 * @param item - Object in the database that represents this downloadable asset
		 * @param ostream - the file written to disk
		 * @param expectedSize The expected size - either the segment size or the asset size.
		 * @param requestedPriority requested priority of the download
		 * @param segmentDownload TRUE if this download is a segment - required to perform quota management correctly
		 * @param halt a flag used to halt an operation in progress. Once set to true the downloader will cease the current 
		 * download.
		 * @return the completion status of this download task. 0 means it completed successfully.
		 * @throws Exception - downloadFile throws a number of errors which are handled by downloadItem()
		 */
		@SuppressLint("NewApi")
		private int downloadFile2(InputStream in, Object item, File ostream, double expectedSize, int requestedPriority, boolean segmentDownload, AtomicBoolean halt) throws Exception {
			boolean regularDownload = !segmentDownload;
			IEngVFile asset = null;
			IEngVirtuosoFileSegment seg = null;
			if(segmentDownload){
				seg = (IEngVirtuosoFileSegment)item;
			}
			if(regularDownload)
				asset = (IEngVFile)this.asset;
			FileOutputStream ostream2;
			// The file is opened in append mode so an interrupted download resumes after the bytes
			// already on disk. On FileNotFoundException it waits 100 ms and retries once; a second
			// failure propagates to the caller.
			try{
				ostream2 = new FileOutputStream(ostream, true);
			}catch(FileNotFoundException e1) 
			{
				CnCLogger.Log.w("wait and retry - file not found: " + ostream.getName());
				try {
					Thread.sleep(100);
					// A stop or halt during the retry wait returns 519 without opening the file.
					if (stopRequested2.get() || halt.get())
						return 519;
					// retry fileoutputstream
					ostream2 = new FileOutputStream(ostream, true);
				} catch (InterruptedException e) {
					CnCLogger.Log.e("file not found: " + ostream.getName() + " " + e.getMessage());
					return 8;
				} 
			}
			boolean done = false;
			InputStream istream = new BufferedInputStream(in, DownloadSpec.Instance().getBufferSize());
			// the bytes of an encryption key are collected whole and encrypted before they are written
			boolean padding = segmentDownload && seg.isEncryptionSegment() && ostream.getPath().endsWith(".key");
			// Key bytes are buffered here and written once, encrypted, when at least expectedSize
			// bytes have arrived. If the stream ends first, nothing is written to the key file.
			byte[] killArray = new byte[0];
			int keyOffset = -1;
			if (padding) {
				killArray = new byte[(int) expectedSize];
				keyOffset = 0;
			}
			long currentDownloaded = ostream.length();
			int updateCumulative = 0, checkCumulative = 0, cumulative = 0;
			// if it is an encrypted key file we do not want to pickup any existing bytes
			if (padding && currentDownloaded > 0) {
				CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
				currentDownloaded = 0;
			}
			long refreshThreshold;
			if (segmentDownload) {
				ISegmentedAsset as = (IEngVSegmentedFile) this.asset;
				if (as.segmentedFileType() == 8 && as.getTotalSegments() < this.state.throttle.workerLimit) {
					// For example, an expectedSize of 10,000,000 and a
					// minimumUpdateIntervalPercent of 2 give (long)100,000 * 2 = 200,000 bytes
					// between size updates. The other segment branch uses 0.5% of the whole
					// asset's expected size.
					refreshThreshold = ((long) (expectedSize * 0.01)) * this.state.throttle.minimumUpdateIntervalPercent;
				} else {
					refreshThreshold = ((long) (as.getExpectedSize() * 0.005)) * this.state.throttle.minimumUpdateIntervalPercent;
				}
			}else{
				refreshThreshold = ((long) (expectedSize * 0.01)) * this.state.throttle.minimumUpdateIntervalPercent;
			}
			// The report interval is 1% of the expected size, but segments use a fixed 128 KiB.
			// Priority 0 is also capped at 128 KiB, so a 50,000,000-byte file reports every
			// 131,072 bytes instead of every 500,000.
			int reportIncrement = (int) (expectedSize * 0.01);
			if (segmentDownload)
				reportIncrement = 128 * 1024;
			// Stop requests are polled every half of the expected size below 192 KiB (100,000
			// gives 50,000), and every 196,608 bytes otherwise.
			int checkValue = (expectedSize < 192 * 1024) ? (int) (expectedSize * .5): 192 * 1024;
			if ((requestedPriority == 0) && (reportIncrement > 128 * 1024))
				reportIncrement = 128 * 1024;
			if (regularDownload)
				this.asset.setCurrentSize(currentDownloaded);
			else
				seg.setCurrentSize(currentDownloaded);
			long maxSpeed = -1;
			// set once a segment download has waited for storage to be released
			boolean windowWaited = false;
			int stopResult = 0;
			boolean stopped = false;

			/************************** DOWNLOAD DATA ****************************************/
			try {
				try {
					while (!done) {
						// Halt ends the loop, unless this segment thread has already waited for
						// storage to be released. In that case the download continues.
						if (halt.get() && !windowWaited)
							break;
						if (stopRequested2.get()) {
							stop.reset();
							stopResult = killCode;
							stopped = true;
							break;
						}
						int limit;
						// enforce segment size for encryption key
						if (padding) {
							limit = 4096;
						} else {
							limit = DownloadSpec.Instance().getBufferSize();
						}
						// handle the final bytes of the file
						int want = (int) Math.min(limit, Math.max(0.0, expectedSize - currentDownloaded));
						if (want <= 0) want = limit;

						if (requestedPriority  == 0) {
							if (!this.bundle.getBoolean("enable_download_cell", true)) {			
								stopResult = 1;
								stopped = true;
								break;
							}
							// If the full amount cannot be reserved, the thread reserves whatever
							// cell quota remains and shrinks the read to fit. Key files cannot
							// take a partial grant, so they end with status 1.
							if (!this.owner.reserveCellQuota(want)) {
								int granted = (int) this.owner.availableCellQuota();
								if (granted > 0 && !padding && this.owner.reserveCellQuota(granted)) {
									if (granted < want) 
										want = granted; 
								} else {
									granted = 0;
								}
								if (granted <= 0)  {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
										String cnclog = "c[ " + this.state.name + "] ";
										String s = String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f",
												this.state.lastSpeed, this.state.cellUsed);
										cnclog += s;
										cnclog += " next expected:" + want;
										CnCLogger.Log.i(cnclog);
									}
									// abort
									stopResult = 1;
									stopped = true;
									break;
								}
							}
						} else if (requestedPriority == 1 && !this.bundle.getBoolean("enable_download_wifi", true)) {
							stopResult = mapStatus(7);
							stopped = true;
							break;
						}

						// check storage BEFORE reading from the input stream
						boolean storageOkay = this.owner.storageOkay(want);
						int granted;
						if (!storageOkay) {
							if (!padding) {
								this.owner.releaseStorage(want);
								// A segment thread waits for a storage release only once per file.
								// Setting windowWaited also makes later loops ignore halt.
								if (segmentDownload && !windowWaited && this.owner.waitForStorageRelease()) {
									windowWaited = true;
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
										CnCLogger.Log.d("segment download thread await on reserve complete");
								}
								// attempt to get what is available
								if ((granted = (int) this.owner.availableStorage()) > 0) {
									if (granted > want)
										granted = want;
									if (!this.owner.storageOkay(granted))
										this.owner.releaseStorage(granted);
								}
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									StringBuilder sb = new StringBuilder();
									sb.append("Storage reported not okay ");
									sb.append("- {\"storage_data\":{\"allowed_storage\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.allowedStorage));
									sb.append(", \"allowed_cell\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.lastSpeed));
									sb.append(", \"current_storage\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.storageUsed));
									sb.append(", \"current_cell\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.cellUsed));
									sb.append("}, \"storage_increase_calc_data\" : { ");
									sb.append("\"buffer_size\" : ");
									sb.append(limit);
									sb.append(", \"expected_size\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", expectedSize));
									sb.append(", \"total_bytes\" : ");
									sb.append(currentDownloaded);
									sb.append(", \"next_expected_storage\" : ");
									sb.append(want);
									sb.append(" } }");
									CnCLogger.Log.d(sb.toString());
								}
								// no storage available - stop here
								if (granted <= 0) {
									this.owner.releaseCellReservation(want);
									if (regularDownload)
										this.asset.setCurrentSize((double) currentDownloaded);
									else
										seg.setCurrentSize((double) currentDownloaded);
									stopResult = 5;
									stopped = true;
									break;
								}
								if (granted < want) {
									// release the cell quota we won't need
									this.owner.releaseCellReservation(want - granted);
								}
							} else {
								// encryption key file - continue without the storage window
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.d("Storage reported not okay on encryption key segment - continuing");
								granted = want;
							}
						} else {
							granted = want;
						}
						// Key files always read in 4096-byte blocks, whatever was granted.
						if (padding)  {
							granted = limit; 
						}
						// A zero grant falls back to one buffer, reserving both storage and cell
						// quota for it.
						if (granted == 0) {
							granted = DownloadSpec.Instance().getBufferSize();
							this.owner.storageOkay(granted);
							this.owner.reserveCellQuota(granted);
						}
						long speed = (long) this.state.currentThroughput.mbs();
						// stop if we have dropped to less than 2/3 of the max speed
						long checkSpeed = (long) (maxSpeed * 0.66);
						if ((maxSpeed > 0) && checkSpeed > speed) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.v("throughput dropped max = " + maxSpeed + " check = " + checkSpeed + " current = " + speed);
							}
							this.owner.releaseStorage(granted);
							stopResult = 516;
							stopped = true;
							break;
						}
						// A new buffer is allocated for every read, and read may fill only part of
						// it.
						byte[] data = new byte[granted];
						int read = istream.read(data);

						if (read > 0) {
							updateCumulative += read;
							checkCumulative += read;
							cumulative += read;
							currentDownloaded += read;
							if (padding) {
								if (keyOffset >= 0) {
									int keySize = (int) expectedSize;
									int filled = keyOffset + read;
									if (filled > keySize) {
										byte[] previous = killArray;
										CnCLogger.Log.w("encryption key bytes > expected size");
										killArray = new byte[filled];
										System.arraycopy(previous, 0, killArray, 0, keyOffset);
									}
									System.arraycopy(data, 0, killArray, keyOffset, read);
									keyOffset = filled;
									// the whole key has arrived - encrypt and write it
									if (filled >= keySize) {
										ostream2.write(EncryptionHelper.encrypt(EncryptionHelper.loadKeyParams(registry), killArray));
										keyOffset = -1;
									}
								}
							} else {
								ostream2.write(data, 0, read);
							}
							// release the difference between what we wanted and what we received
							int r = granted - read;
							if (requestedPriority == 0) {
								this.owner.recordCellUsage(read);
								this.owner.releaseCellReservation(r);
							}
							this.owner.commitStorage(read);
							if (read != granted)
								this.owner.releaseStorage(r);
							this.state.windowThroughput.addBytes(read);
							this.state.currentThroughput.addBytes(read);
							this.state.recentThroughput.addBytes(read);

							speed = (long) this.state.currentThroughput.mbs();
							if (speed < Long.MAX_VALUE && maxSpeed < speed)
								maxSpeed = speed;

							// Quota is reported in reportIncrement steps. Any remainder is flushed
							// after the loop, or in the Throwable handler.
							if (cumulative >= reportIncrement) {
								if (requestedPriority == 0)
									reportQuota(cumulative, false);
								cumulative = 0;
							}
							// The stored size is refreshed every refreshThreshold bytes. Between
							// those points, a time-based progress update runs only when
							// minimumUpdateInterval is finite.
							if (updateCumulative >= refreshThreshold) {
								if (regularDownload){
									// a complete file gets its size set directly
									if(currentDownloaded >= (long) expectedSize){
										this.asset.setCurrentSize(currentDownloaded);
									}else
										updateCurrentSize((double) currentDownloaded);
								}
								else {
									seg.setCurrentSize(currentDownloaded);
									if (!stopRequested2.get())
										addSegmentUpdate((IEngVSegmentedFile)this.asset, seg);
								}
								updateCumulative = 0;
							} else if (this.state.throttle.minimumUpdateInterval < Long.MAX_VALUE && shouldReportProgress()) {
								if (regularDownload) {
									updateCurrentSize((double) currentDownloaded);
								} else {
									seg.setCurrentSize(currentDownloaded);
									if (!stopRequested2.get())
										addSegmentUpdate((IEngVSegmentedFile)this.asset, seg);
								}
							}
							// Regular downloads clear the stop flag before handling it, while
							// segment downloads leave it set.
							if (checkCumulative >= checkValue) {
								if (stop.isSet()) {
									int blockCount = stop.blockCount;
									int failureCount = stop.failureCount;
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
										CnCLogger.Log.i("downloadItem(): Download being stopped: " + blockCount + " reason: " + failureCount);
									}
									if (!segmentDownload)
										stop.reset();
									stopResult = toKillCode(blockCount, failureCount);
									stopped = true;
									break;
								}
								checkCumulative = 0;
							}
							// Segment downloads pause 1 ms after each read unless skipPause is
							// set.
							if (segmentDownload && !skipPause) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
								}
							}
							// Without fastPlay, a segment is finished as soon as its current size
							// reaches the expected size, without waiting for EOF.
							if (!fastPlay && segmentDownload) {
								double check = seg.getCurrentSize();
								if (check >= seg.getExpectedSize()) {
									done = true;
								}
							}
						} else {
							// nothing was read - release what was reserved
							this.owner.releaseStorage(granted);
							this.owner.releaseCellReservation(granted);

							// A negative read is EOF and ends normally. A zero-byte read is
							// treated as a corrupt stream and returns 8.
							if (read < 0) {
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
									CnCLogger.Log.i("c[ " + this.state.name + "] reached EOF");
								done = true;
							} else {
								CnCLogger.Log.e("File corrupt: End of stream not found");
								stopResult = 8;
								stopped = true;
								break;
							}
						}
					}
				} catch (IOException e) {
					// a failed read or write may mean the device ran out of space
					boolean storageFull = false;
					// An IOException becomes status 5 only when mounted external storage has under
					// 8192 bytes free. Otherwise it is rethrown.
					try {
						ExternalStorageInfo info = ExternalStorageInfo.getInstance();
						info.update();
						if (info.isMounted())
							storageFull = info.getBytesFree() < 8192.0;
					} catch (Exception e2) {
						// storage state unknown - the original error is rethrown
					}
					if (!storageFull)
						throw e;
					stopResult = 5;
					stopped = true;
				}
			} catch (Throwable t) {
				if (cumulative > 0 && requestedPriority == 0)
					reportQuota(cumulative, false);
				try {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.v("c[ " + this.state.name + "] DownloadThread: closing istream");
					}
					istream.close();
				} catch (SocketException e) {
				}
				catch (IOException e) {
					CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing istream: ", e);
				}
				try {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.v("c[ " + this.state.name + "] downloadFile(): closing ostream");
					}
					ostream2.close();
				} catch (IOException e) {
					CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing ostream: ", e);
				}
				throw t;
			}

			// flush the quota
			if (cumulative > 0 && requestedPriority == 0)
				reportQuota(cumulative, false);
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.v("c[ " + this.state.name + "] DownloadThread: closing istream");
				}
				istream.close();
			} catch (SocketException e) {
			}
			catch (IOException e) {
				CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing istream: ", e);
			}
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.v("c[ " + this.state.name + "] downloadFile(): closing ostream");
				}
				ostream2.close();
			} catch (IOException e) {
				CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing ostream: ", e);
			}
			if (stopped)
				return stopResult;

			// The final size comes from the file on disk, which includes bytes from earlier
			// sessions.
			long taken = ostream.length();			// save file size in database
			if (regularDownload) {
				double size = taken;
				((IEngVAsset) asset).setCurrentSize(size);
				// when no content length is known, the file size becomes the expected size
				if (!halt.get() && ((IAsset) asset).getContentLength() <= 0) {
					asset.setExpectedSize(size);
					((IEngVAsset) asset).setContentLength(size);
				}
				// The asset stops being pending only when its expected and current sizes match.
				if (!halt.get() && CommonUtil.DoubleCompare.equals(((IAsset)asset).getExpectedSize(),((IAsset)asset).getCurrentSize())){
					((IEngVAsset) asset).setPending(false);
				}
			}else{
				seg.setCurrentSize((double) taken);
				// A segment's expected size and content length are overwritten with the file size
				// for key files, for unknown lengths, and always when fastPlay is off.
				if ((padding || (!halt.get() && seg.getContentLength() <= 0)) || !fastPlay) {
					seg.setExpectedSize((double)taken);
					seg.setContentLength((double)taken);
				}
			}
			// Returns 519 if halted, otherwise 0.
			return halt.get() ? 519 : 0;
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
                // handleKillCodes(0, owner) instead of waiting for the download loop to notice
                // the stop flag.
                if (this.completed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("c[ " + state.name + "] kill file completion already run received code " + reason);
                    }
                    this.failureCodes.add(reason);
                    handleKillCodes(0, owner);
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
            return state.flushing || shuttingDown;
        }

        // set while the downloader shuts down: the thread counts as cancelled from then on
        private volatile boolean shuttingDown;

        public void setShuttingDown(boolean shuttingDown)
        {
            this.shuttingDown = shuttingDown;
        }

        // one-time backplane set-up for this thread: the security extension its connections use
        private void initBackplane()
        {
            if (extension == null)
            {
                try
                {
                    extension = new VSInternalExtension(owner.registry.get("root_keystore_dir_path"), state.name);
                    owner.extension = extension;
                }
                catch (KeyStoreException e)
                {
                    CnCLogger.Log.e("problem loading security for downloader", e);
                }
            }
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
            // token returns null. The 9-character token is skipped, then an opening quote if one
            // is present. For example, in attachment; filename="a.mp4" the token is at 12, the
            // substring from 21 is "a.mp4", and the result is a.mp4. An unquoted name ends at the
            // next semicolon or at the end of the header.
            if(filenameIndex > 0)
            {
                // skip the token and any opening quote
                if((filenameIndex + 10) < content.length())
                {
                    String filename = content.substring(filenameIndex + 9).trim();
                    if (filename.startsWith("\"")) filename = filename.substring(1);
                    int lastQuote = filename.indexOf('"');
                    if (lastQuote < 0) lastQuote = filename.indexOf(';');
                    return lastQuote >= 0 ? filename.substring(0,lastQuote).trim() : filename;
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
                    if(!backplaneSettings.getBackplaneFeatureDisabled() && (needsPermissionCheck() || asset.getAssetDownloadLimit() > -1))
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
                int reason = runDownloadAttempts();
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

        /**
		 * SegmentDownloader class manages download of 1 asset at a time.
		 *
		 */
		private class SegmentDownloader
		{
			/**
			 * Sized for twice the number of prepared tasks allowed at once.
			 */
			private final HashSet<Integer> loadedSegments = new HashSet<Integer>(DownloadSpec.Instance().getMaxPreparedThreads()*2);
			private IEngVSegmentedFile segmentFile;
			private int sequence;
			private AtomicBoolean aborted = new AtomicBoolean(false);
			private CountDownLatch completionLatch;
			private final ReentrantLock queueLock = new ReentrantLock();
			private final Condition queueReady = queueLock.newCondition();
			public SegmentDownloader(IEngVSegmentedFile file, int sequence, CountDownLatch latch)
			{
				this.segmentFile = file;
				// The error count is shared by every segment task of this file, so it starts from
				// zero for each downloader.
				segmentFile.resetSegmentErrorCount();
				this.sequence = sequence;
				segmentFile.initDownloadSegmentProvider();
				// record whether the file has fewer segments than worker threads
				done = ((ISegmentedAsset)segmentFile).getTotalSegments() < state.throttle.maxWorkerThreads;
				
				completionLatch = latch;
			}
			/**
			 * Only statuses 6, 8, 9 and 10 count toward the file's retryable error limit. Any
			 * other non-zero status aborts the whole file at once.
			 */
			private boolean isRetryableStatus(int status) {
				switch (status) {
					case 6:
					case 8:
					case 9:
					case 10:
						return true;
					default:
						return false;
				}
			}
			private final AtomicInteger activeWorkers = new AtomicInteger(0);
			private final AtomicInteger createdCount = new AtomicInteger(0);
			private final AtomicInteger queuedCount = new AtomicInteger(0);
			public void downloadSegments()
			{
				CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + ((ISegmentedAsset)segmentFile).getTotalSegments());
				// The calling thread counts itself as an active worker. This keeps finishing tasks
				// from counting down the latch before all segments have been handed out.
				activeWorkers.incrementAndGet();

				IEngVirtuosoFileSegment segment; 
				
				while ((segment = nextSegment()) != null && !aborted.get() && !stopRequested2.get())
				{
					// Ids already handed out are skipped, so each segment gets at most one task
					// per downloader.
					if(loadedSegments.contains(segment.getId()))
					{
						CnCLogger.Log.dev(" Fragment already in loaded set :" + segment.getId() );
						continue;
					}
					else
					{
						CnCLogger.Log.dev(" Fragment not loaded adding " + segment.getId() + " to loaded set");

                        loadedSegments.add(segment.getId());
                        createdCount.incrementAndGet();
                        final String taskName = "Segment-dwld_" + ((IIdentifier)segmentFile).getId() + "_" + segment.getId() +"_" + createdCount.get();
						CnCLogger.Log.dev(taskName + " loading Download runnable " + createdCount.get());
						submitSegment(segment, taskName);
						CnCLogger.Log.dev(taskName + " loaded Download runnable " + createdCount.get());
					}
				}
				// Whichever finishes last, this thread or a task, counts down the latch, and only
				// when no task is still queued.
				if (activeWorkers.decrementAndGet() <= 0)
				{
					int size = queuedCount.get();
					CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + size);
					if (size <= 0)
					{
						CnCLogger.Log.d("Signalling complete from main thread");
						completionLatch.countDown();
					}
				}
				// Covers the case where no segment was submitted, so the waiter is not left
				// blocked.
				if (createdCount.get() == 0)
				{
					completionLatch.countDown();
				}
			}
			public void submitSegment(IEngVirtuosoFileSegment segment, String taskName)
			{
				// Back-pressure: no more than getMaxPreparedThreads() tasks are queued or running
				// at once. Each finishing task decrements queuedCount and signals queueReady.
				queueLock.lock();
				try {
					while (queuedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
						CnCLogger.Log.dev(taskName + " waiting max created = " + queuedCount.get());
						queueReady.await();
					}
					CnCLogger.Log.dev(taskName + " creating = " + createdCount.get());
					queuedCount.incrementAndGet();
					final SegmentDownloadTask task = new SegmentDownloadTask(
							completionLatch,segment,segmentFile,createdCount.get(),
							new INamedRunnable.AssetDescriptor(segment.getId(), ((IIdentifier)segmentFile).getId()),
							aborted, stopRequested2, attempts, queueReady, queuedCount);
					// The entry is listed before the task is submitted, so the task's own removal
					// in its finally block can never run first.
					owner.lock2.lock();
					owner.activeTasks.add(new DownloadTask(segment.getId(), 15));
					owner.lock2.unlock();
					owner.executor.submit(task);
				}
				catch(Exception e) {} 
				finally {
					queueLock.unlock();
				}
			}
			public void startDownload()
            {
                // sample initial memory
                memoryMonitor.updateTotals(state.context);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                {
                    CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());
                }

				attempts.set(0);
    			downloadSegments();
			}
			/**
			 * Synchronized so two callers cannot be given the same next segment.
			 */
			synchronized IEngVirtuosoFileSegment nextSegment()
			{
    			return segmentFile.getNextDownloadSegment(CommonUtil.getApplicationContext(), loadedSegments);
			}

			class SegmentDownloadTask extends NamedRunnable<SegmentDownloadTask>
			{
				final CountDownLatch doneLatch;
				final IEngVirtuosoFileSegment segment;
				final IEngVSegmentedFile segmentFile;
				final int workerId;
				final AtomicBoolean abortFlag;
				final AtomicBoolean stopFlag;
				final AtomicInteger statusCode;
				final String taskName;
				final Object lock;
				final AtomicInteger activeCount;
				protected SegmentDownloadTask(CountDownLatch latch,IEngVirtuosoFileSegment segment,IEngVSegmentedFile segmentFile, 
						int current, INamedRunnable.AssetDescriptor descriptor, AtomicBoolean abortFlag, AtomicBoolean stopFlag, AtomicInteger status, 
						Object queueLock, AtomicInteger activeCount) {
					// queueLock is the queueReady condition, and activeCount is the shared
					// queuedCount.
					super("Segment-dwld_" + descriptor.Parent_Id + "_" + descriptor.Asset_Id +"_" + current +"_", 2, descriptor, null);
					this.doneLatch = latch;
					this.segment = segment;
					this.segmentFile = segmentFile;
					this.workerId = current;
					this.abortFlag = abortFlag;
					this.taskName = Name();
					this.statusCode = status;
					this.stopFlag = stopFlag;
					this.lock = queueLock;
					this.activeCount = activeCount;
				}
	
				@Override
				public SegmentDownloadTask Runnable() {
					return null;
				}
		
				@Override
				public void run() {
					int actives = activeWorkers.incrementAndGet();
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
					{
						CnCLogger.Log.v(taskName + " starting runnable actives = " + actives + " current: " + workerId);
						CnCLogger.Log.dev(taskName + " download start free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
					}
					// hold back while the thread pool queue is overloaded
					while (owner.threadPool.getQueue().size() > 300 && !abortFlag.get() && !stopFlag.get())
					{
						try{ Thread.sleep(100); }
						catch(InterruptedException e) {}
					}

					// Tags this thread's sockets for Android per-tag traffic accounting.
					TrafficStats.setThreadStatsTag(0xee000000);

					int status = 0;
					try {
				        if (!abortFlag.get())
				        {
				        	// Status 516 is logged as a throughput drop. The attempt is repeated
				        	// until another status comes back or the file is aborted or stopped.
				        	do{
					        	if (status == 516 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								{
					        		CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
								}
					        	status = downloadFileSegment(SegmentDownloader.this.segmentFile, segment, sequence, abortFlag);
	
	    						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
	    						{
	    							CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: " 
	    									+ statusCode.get() + " fstatus: " + status);
	    						}
				        	} while (status == 516 && (!abortFlag.get() && !stopRequested2.get()));


                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.dev(taskName + " download end free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
                                CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: "
                                        + statusCode.get() + " fstatus: " + status);
                            }
	    					
	    					if (stopFlag.get())
	    					{
	    						status = DownloadThread.this.killCode;
	    					}
	    					
	    					if (!abortFlag.get())
	    					{
	        					CnCLogger.Log.dev(taskName + " Updating Download runnable status : " + status);
	    						if (status != 0)
	    						{
    								// Worked example: with maxSegmentErrors = 3, the fourth
    								// retryable failure (count 4 > 3) aborts the file. A failure
    								// on an encryption segment aborts it at the first error.
    								int errorCount = ((ISegmentedAsset)segmentFile).getSegmentErrorCount();
    								boolean isRetryable = isRetryableStatus(status);
	    							if (isRetryable)
	    							{
	    								errorCount = segmentFile.incrementAndGetSegmentErrorCount();
	    							}

	    							if ((segment.isEncryptionSegment() || !isRetryable || 
										state.maxSegmentErrors < errorCount))
									{
    									// Only the first failing task records its status. Setting
    									// abortFlag then makes the remaining tasks skip their
    									// downloads.
    									if (statusCode.compareAndSet(0, status))
    									{
	    									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("Aborting Updating Download runnable "
	    											+ taskName + " status : " + statusCode.get());
	    									if (abortFlag.compareAndSet(false, true))
	    									{
	    										if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
												{
	    											CnCLogger.Log.d("Aborting Updating Download runnable status : " + taskName);
												}
	    									}
	    									((IEngVAsset)segmentFile).setStatusCode(segment.getLastStatusCode());
    									}
    								}
	    						}     			
	    					}    					
				        }
				        else
				        {
    						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("Skipping download on abort");
				        }
				        
					} catch (Exception e) {
						CnCLogger.Log.e("exception on fragment ", e);
					} 
					finally {
						owner.lock2.lock();
						owner.activeTasks.remove(new DownloadTask(segment.getId(), 15));
						owner.lock2.unlock();
						// This is queuedCount, so a submitter blocked in submitSegment may now
						// proceed.
						activeCount.decrementAndGet();
						if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
							int free = activeWorkers.get();
							CnCLogger.Log.v("finally for " + taskName + " active workers @ " + (free-1));
							CnCLogger.Log.dev("worker finished with abort " + abortFlag.get() + " mstatus: (" 
							+ statusCode.get() + ") " + CommonUtil.FileDownloadCompletion.FriendlyReason(statusCode.get()));
						}
						
						queueLock.lock();
						try {
							queueReady.signalAll();
						}
						finally {
							queueLock.unlock();
						}
						
						// Last worker out with nothing queued releases the latch. This mirrors the
						// check at the end of downloadSegments.
						if (activeWorkers.decrementAndGet() <= 0)
						{
							int size = activeCount.get();
							CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + size);
							if (size <= 0)
							{
								CnCLogger.Log.d("Signalling complete from " + taskName);
								doneLatch.countDown();
							}
						}
					}
				}

				// throws any throwable without declaring it
				private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
					throw (T) thrown;
				}
			}
		}
    }
}

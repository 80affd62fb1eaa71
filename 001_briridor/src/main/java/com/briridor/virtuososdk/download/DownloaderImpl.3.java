package com.briridor.virtuososdk.download;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Implementation of the download engine.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{
    /**
     * Pairs a downloader with one of its download threads.
     */
    private static class DownloadThreadRef {
        /**
         * Both fields are public and set by whoever creates the pair.
         */
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    /**
     * Implements IThroughput to provide a measure of the download speed.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {

        ThroughputMeter ()
        {
            super ();
        }

        /**
         * Time window in milliseconds that throughput measurements are taken within
         */
        ThroughputMeter (long throughputWindowMillis)
        {
            this.windowLimit = throughputWindowMillis;
        }

        /**
         * This sets the start of the first interval that addBytes measures. It is not synchronized
         * with addBytes.
         */
        public void markStart()
        {
            this.lastSampleTime = new Date().getTime();
        }

        /** Add a number of bytes counted into the throughput measurement */
        public synchronized void addBytes(long count)
        {
            long currentTime = new Date().getTime();

            // if we have previously exceeded the allowed window we reset the values
            // and force mbs() to report zero.
            if (this.elapsedMillis >= this.windowLimit)
            {
                this.totalBytes = 0;
                this.elapsedMillis = 0;
            }
            else
            {
                this.elapsedMillis += (currentTime - this.lastSampleTime);
                this.totalBytes += count;
            }

            this.lastSampleTime = currentTime;
        }

        /**
         * Report the current throughput
         * @return Throughput as megabits per second
         */
        @Override
        public double mbs()
        {
            long totalSeconds = elapsedMillis / 1000;
            // The divisor is 1024/8*1024 = 131072 bytes per megabit, and totalSeconds is whole
            // seconds from integer division. For example, 2,621,440 bytes over 10,500 ms gives
            // 2,621,440 / 131072 = 20 megabits over 10 s, which is 2.0. Anything under one second
            // reports zero.
            if (totalSeconds > 0) return totalBytes / (1024 / 8 * 1024) / totalSeconds;
            return 0;
        }

        /**
         * lastSampleTime is kept, so the next addBytes measures from the last sample taken.
         */
        public void reset()
        {
            this.elapsedMillis = 0;
            this.totalBytes = 0;
        }

        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastSampleTime = 0;
        private long windowLimit = Long.MAX_VALUE;
    }

    /**
     * Counts bytes.
     */
    private static class ByteCounter {
        public synchronized void addBytes(long count) { totalBytes += count; }

        boolean active = false;
        long totalBytes = 0;
        int count = 0;
    }

    static class DependantSubmitter implements Runnable {

        private final ThreadPoolExecutor executor;
        private final Runnable task;
        private final CnCReentrantLock lock;

        DependantSubmitter(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            // Only DependantTask instances are resubmitted, and anything else is ignored. The
            // wrapped runnable must be a DownloadProgressRunnable or the cast throws. It is marked
            // deferred before it is submitted, and the lock is held across the submit.
            if (task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
                    runnable.setDeferred(true);
                    this.executor.submit(runnable);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>
    {
        private List<DownloadTask> dependencies;

        public DependencyPredicate (List<DownloadTask> dependencies)
        {
            this.dependencies = dependencies;
        }

        @Override
        public boolean complete(DownloadTask testValue)
        {
            boolean result = true;
            // Interruptible tasks always count as complete. An uninterruptible task waits while it
            // supersedes any dependency still in the list.
            if (testValue.isUninterruptible())
            {
                // not interruptible so check if any of the dependencies supersede this task type
                for (DownloadTask task : dependencies)
                {
                    if (testValue.supersedes(task))
                    {
                        result = false;
                        CnCLogger.Log.dev("Dependancy : " + task + " not yet complete for " + testValue);
                        break;
                    }
                }

                if (result)
                {
                    CnCLogger.Log.dev("Dependancies for " + testValue + "completed ");
                }
            }

            return result;
        }
    }

    protected static final class DownloadState
    {
        //
        // fields for keeping state of the downloader
        //

        // the context of the component/process.
        Context context;

        // the authority of the downloader, also used in log messages.
        String name;

        // the asset manager for the downloader
        IInternalAssetManager assetManager;

        // An event handler for the downloader to send events to
        DownloaderInterfaces.DownloaderObserver observer;

        // progress update settings and thread priority for downloads.
        ThrottleSettings throttle;

        // While this flag is true no new download is requested.
        boolean flushing = false;

        /**
         * This is loaded from the provider for each new asset.
         */
        int maxSegmentErrors = 0;


        // the storage quota allowed for the current download
        double allowedStorage = 0.0;

        // the cellular quota allowed for the current download
        double lastSpeed = 0.0;

        // the storage used so far.
        double storageUsed = 0.0;

        // storage reserved but not yet used.
        double averageSpeed = 0.0;

        // the cellular quota used so far.
        double cellUsed = 0.0;

        // cellular quota reserved but not yet used.
        double cellLimitSnapshot = 0.0;

        int errorCount = 0;

        // the system time when the download started.
        long startTime;

        long lastUpdate = 0;

        AtomicBoolean cancelled = new AtomicBoolean(false);

        // the monitor lock for the state condition variable.
        final ReentrantLock lock = new ReentrantLock();

        // the condition to signal storage levels have changed.
        final Condition condition = lock.newCondition();

        ThroughputMeter currentThroughput = new ThroughputMeter();

        ThroughputMeter recentThroughput = new ThroughputMeter();

        // measurements are taken within a 15 second window.
        ThroughputMeter windowThroughput = new ThroughputMeter(15 * 1000);

        protected DownloadState()
        {
        }
    }


    //
    // fields to track state on the current item being downloaded.
    //

    private DownloadState state;
    CnCReentrantLock lock2;
    CnCReentrantLock.AwaitableCondition awaitCondition;

    private DownloaderInterfaces.DownloadProvider downloadProvider;
    CnCThreadPoolExecutor threadPool;
    ExecutorService executor;
    private IInternalSettings settings;
    private IInternalBackplaneSettings backplaneSettings;
    private IEventInstance eventInstance;

    OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
    ExecutorService backgroundExecutor;

    VirtuosoEngineStatus engineStatus = null;
    private Bundle extras = new Bundle();
    private Bundle stateBundle = new Bundle();
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    private CnCReentrantLock lock;
    private Condition stateCondition;
    private boolean paused = false;

    long expiryTime = 0;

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
        if (engineStatus.status() == 1)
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
                scheduleDelayedThreadCheck(this, activeThread);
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
        setStatus(1);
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
}

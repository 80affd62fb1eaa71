package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"TryFinallyCanBeTryWithResources", "JavaDoc"})
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{
	// Downloader locks and conditions -
	// these are single instance objects that lock the manager when it is processing etc.
	// -->When accessing any lock or condition you should use the lock instance field as otherwise
	// this may be a different lock from the one assigned.
	CnCThreadPoolExecutor threadPool;
	ExecutorService executor;
	ExecutorService backgroundExecutor;
	@SuppressWarnings("FieldCanBeLocal")
    VirtuosoEngineStatus engineStatus = null;

	// state class keeps information about the current / last download thread.
	protected static final class DownloadState
	{
		protected DownloadState()
		{
			// Field initializers run before this body, so lock is already set and the condition is
			// bound to this state's own lock.
			cancelCondition = lock.newCondition();
            currentThroughput = new ThroughputMeter();
            recentThroughput = new ThroughputMeter();
            windowThroughput = new ThroughputMeter(15000L);

		}
		// context provided on creation, used to instantiate other classes
		Context context = null;

		// name of downloading asset
		String name;
		// the asset manager reference
		IInternalAssetManager assetManager = null;

		// the observer - if any
		DownloaderInterfaces.DownloaderObserver observer = null;
		// the throttle class that controls speed and behavior
		ThrottleSettings throttle = null;
		// the start time
		long startTime;
		boolean flushing = false;
		// max segment errors before failing download
		int maxSegmentErrors = 0;
		// amount of bytes available on the storage device
		double allowedStorage = 0;
		// last download speed calculated in kilobytes / second
		double lastSpeed = 0;
		// amount of file storage used for asset
		double storageUsed = 0.0;
		// average download speed for this "session"
		double averageSpeed = 0.0;
		// amount of downloaded / fileChecked data (in bytes)
		double sessionDownloaded = 0.0;
		// amount of cellular data used for asset
		double cellUsed = 0.0;
		// the last time at which we pushed an update
		long lastUpdate = 0;
		// the number of errors encountered by the downloader
		int errorCount = 0;
		// this controls shutdown for the download thread
		AtomicBoolean cancelled = new AtomicBoolean(false);
        // threading for non-interrupting cancel
        final ReentrantLock lock = new ReentrantLock();
        final Condition cancelCondition;
		// these are the bytes we will use for rate calculations
        ThroughputMeter currentThroughput;
		ThroughputMeter recentThroughput;
		ThroughputMeter windowThroughput;

	}

	private Bundle stateBundle = new Bundle();
	// Condition we use to await value changes instead of blocking wait



	private CnCReentrantLock lock;
	CnCReentrantLock.AwaitableCondition awaitCondition;

    private static class ByteCounter
    {
        boolean active = false;
        long totalBytes = 0;
        int count = 0;


        /**
         * Synchronized so that concurrent callers adding bytes do not lose updates to the total.
         */
        public synchronized void addBytes(long value)
        {
            this.totalBytes += value;
        }

    }
    DownloadStop downloadStop = new DownloadStop();
    ByteCounter byteCounter = new ByteCounter();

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

	private static class DownloadThreadRef
	{
		public DownloadThread thread;
		public DownloaderImpl downloader;
	}

    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {

        private List<DownloadTask> dependencies;

        public DependencyPredicate(List<DownloadTask> dependencies)
        {
            this.dependencies = dependencies;
        }

        @Override
        public boolean complete(DownloadTask message) {
            // Non-interruptible tasks never wait on dependencies.
            if (!message.isInterruptible())
            {
                return true;
            }
            // An interruptible task is held back while it supersedes any listed task. An empty
            // list lets it through at once, and a null list throws NullPointerException here.
            for(DownloadTask dep : dependencies)
            {
                if (message.supersedes(dep))
                {
                    CnCLogger.Log.dev("Dependancy : " + dep + " not yet complete for " + message);
                    return false;
                }
            }
            CnCLogger.Log.dev("Dependancies for "+message+"completed ");
            return true;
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

}

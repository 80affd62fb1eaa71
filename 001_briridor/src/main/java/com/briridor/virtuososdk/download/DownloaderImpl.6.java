package com.briridor.virtuososdk.download;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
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
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{
	/**
	 * Length of the window kept by windowThroughput. Once 15000 ms of samples have built up, the
	 * next sample starts that meter over, so it only reflects about the last 15 seconds.
	 */
	private static final long MAX_DOWNLOAD_WINDOW_MILLIS = 15000;

	ExecutorService executor;
	OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
	CnCThreadPoolExecutor threadPool;
	ExecutorService secondaryExecutor;
	VirtuosoEngineStatus engineStatus = null;

	private Bundle extras = new Bundle();
	private Bundle stateBundle = new Bundle();

	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);
	private CnCReentrantLock lock;
	private Condition stateCondition;

	private boolean paused = false;

	CnCReentrantLock lock2;
	ExecutorHook hook;
	CnCReentrantLock.AwaitableCondition awaitCondition;
	long expiryTime = 0;

	private IBatteryMonitor batteryMonitor;
	private DownloaderInterfaces.DownloadProvider downloadProvider;

	private IRegistryInstance registry;
	private IInternalSettings settings;
	private IInternalBackplaneSettings backplaneSettings;
	private IEventInstance eventInstance;

	private VSInternalExtension ext = null;

	private final List<Message> pendingMessages = new ArrayList<Message>();

	List<DownloadTask> activeTasks = new ArrayList<DownloadTask>();

	private Bundle pendingBundle = null;

	DownloadStop downloadStop = new DownloadStop();

	ByteCounter byteCounter = new ByteCounter();

	/**
	 * Holds the state shared by the download threads.
	 */
	protected static final class DownloadState
	{
		Context context;
		String name;
		IInternalAssetManager assetManager;
		DownloaderInterfaces.DownloaderObserver observer;
		ThrottleSettings throttle;
		boolean flushing = false;

		int maxSegmentErrors = 0;
		double allowedStorage = 0.0;
		double lastSpeed = 0.0;
		double storageUsed = 0.0;
		double averageSpeed = 0.0;

		double cellUsed = 0.0;
		double cellLimitSnapshot = 0.0;

		int errorCount = 0;

		long startTime;
		long lastUpdate = 0;
		AtomicBoolean cancelled = new AtomicBoolean(false);
		final ReentrantLock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();

		ThroughputMeter currentThroughput = new ThroughputMeter();
		ThroughputMeter recentThroughput = new ThroughputMeter();
		ThroughputMeter windowThroughput = new ThroughputMeter(MAX_DOWNLOAD_WINDOW_MILLIS);

		protected DownloadState()
		{
		}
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
            // reuse it. If loading throws, extension stays null and owner.ext stays null, so the
            // next thread tries again.
            if (owner.ext == null)
			{
				try
				{
					extension = new VSInternalExtension(owner.registry.get("root_keystore_dir_path"),state.name);
					owner.ext = extension;
				}
				catch (KeyStoreException e)
				{
					CnCLogger.Log.e("problem loading security for downloader", e);
				}
			}
			else
			{
				extension = owner.ext;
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
			if (owner.ext == null)
			{
				try
				{
					extension = new VSInternalExtension(owner.registry.get("root_keystore_dir_path"), state.name);
					owner.ext = extension;
				}
				catch (KeyStoreException e)
				{
					CnCLogger.Log.e("problem loading security for downloader", e);
				}
			}
			else
			{
				extension = owner.ext;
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
						reportCompletion(reason);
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
					recordFailure((long) reason);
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
					recordFailure((long) reason);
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
					recordFailure((long) reason);
					// 518 is sent as 7, but recordFailure and downloadStatusFor still receive 518.
					int sendStatus = reason;
					if (reason == 518)
					{
						sendStatus = 7;
					}
					asset.setDownloadStatus(downloadStatusFor(reason, false));
					Bundle b = new Bundle();
					b.putInt("failure_reason", sendStatus);
					b.putParcelable("virtuoso_file", asset);
					control.reportErrorStatus(b);
					break;
				}
				case 7:
				case 12:
				{
					asset.setDownloadStatus(downloadStatusFor(reason, false));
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
						if (owner.networkMonitor != null && !owner.networkMonitor.isConnected())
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
								|| System.currentTimeMillis() - owner.lastConnectivityTime <= 30000L)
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
						recordFailure((long) reason);
						break;
					}
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
					}
					recordFailure((long) reason);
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
					recordFailure((long) reason);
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
					recordFailure((long) reason);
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
					recordFailure((long) reason);
					asset.setDownloadStatus(downloadStatusFor(reason, false));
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
					recordFailure((long) reason);
					asset.setDownloadStatus(downloadStatusFor(reason, false));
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
					recordFailure((long) reason);
					updateStatus(1);
					// 520 is recorded as 520, but both the stored status and the reported reason
					// use 23.
					asset.setDownloadStatus(downloadStatusFor(23, false));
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


	static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>
	{
		private List<DownloadTask> dependencies;

		public DependencyPredicate(List<DownloadTask> dependancies)
		{
			this.dependencies = dependancies;
		}

		@Override
		public boolean complete(DownloadTask d)
		{
			// Non-interruptible tasks never wait. An interruptible task stays blocked while it
			// supersedes any task in the list.
			if (d.isInterruptible())
			{
			    for (DownloadTask task : dependencies)
				{
					if (d.supersedes(task))
					{
						CnCLogger.Log.dev("Dependancy : " + task + " not yet complete for " + d);
						return false;
					}
				}
				CnCLogger.Log.dev ("Dependancies for " + d +  "completed ");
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

	private static class DownloadThreadRef
	{
		public DownloaderImpl downloader;
		public DownloadThread thread;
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

	public static class DownloadStop
	{
		private volatile boolean stopRequested = false;
		int blockCount = 0;
		int failureCount = 0;


		/**
		 * stop(false) clears only the flag. Use reset to clear the block and failure counts as
		 * well.
		 */
		public synchronized void stop(boolean stopped)
		{
            stopRequested = stopped;

		}

		public synchronized boolean isSet()
		{
			return stopRequested;
		}

		synchronized void reset()
		{
			stopRequested = false;
			blockCount = 0;
			failureCount = 0;
		}

	}
}

package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.os.Handler;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{
	public static Integer MAX_DOWNLOAD_ERRORS = 3;

	private Handler handler;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private IEventInstance eventInstance;
	ExecutorService executor;
	CnCThreadPoolExecutor threadPool;
	ExecutorService backgroundExecutor;
	VirtuosoEngineStatus engineStatus = null;
	private Bundle extras = new Bundle();
	private Bundle stateBundle = new Bundle();
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	private IBatteryMonitor batteryMonitor;
    private Bundle pendingBundle = null;
    private CnCReentrantLock lock;
    private Condition stateCondition;
    private boolean paused = false;

    CnCReentrantLock lock2;

    long expiryTime = 0L;


	/**
	 * Provides a simple downloader speed measurement.  This
	 * class is event based, with two events - @ref markStart() and
	 * @ref addBytes().  It is expected that the addBytes() is
	 * called as bytes are read to write.
	 *
	 * This implementation maintains a time span within which
	 * the speed is averages.  A higher span throws out bursts,
	 * while a lower span (eg 1 second) would be more responsive.
	 */
	static class ThroughputMeter implements DownloaderInterfaces.IThroughput
	{
		/// number of bytes in window
		private double totalBytes = 0;
		/// number of milliseconds in window
		private long elapsedMillis = 0;
		/// start of most recent window
		private long lastSampleTime = 0;
		/// measurement window size in milliseconds
		private long windowLimit = Long.MAX_VALUE;


		/**
		 * Ctor.
		 *
		 * Uses a window of Long.MAX_VALUE milliseconds.
		 */
		ThroughputMeter()
		{
		}

		/**
		 * Ctor.
		 *
		 * Constructs a meter with a specific averaging window.
		 *
		 * @param millis window size in millisends.
		 */
		ThroughputMeter(long millis)
		{
			windowLimit = millis;
		}

		/**
		 * Call just before the starting some operation.
		 *
		 * This method can be repeatedly called to 'restart' without
		 * losing cummulative state.
		 */
		public void markStart()
		{
			this.lastSampleTime = new Date().getTime();
		}

		/**
		 * Add bytes to the most recent window.
		 *
		 * This method accumulates the amount of bytes as well
		 * as the number of elapsed milliseconds in the current
		 * time window.
		 *
		 * The measurement window is tracked by accumulated duration
		 * instead of using calendar time.  Thus if the window
		 * limit is 1000 millis, there will be 1000 milliseconds
		 * of actual work/addBytes() activity before the speed is updated.
		 *
		 * @param byteCount the most recent amount of bytes.
		 */
		public synchronized void addBytes(long byteCount)
		{
			long newSampleTime = new Date().getTime();
			
			// Once the window is full, the next call clears the window and does not count its own
			// bytes or the time since the last sample. With a 1000 ms window, the sample that
			// starts a new window is lost.
			if (elapsedMillis >= windowLimit) {
				totalBytes = 0;
				elapsedMillis = 0;
			} else {
				// markStart() must run before the first call. Otherwise the last sample time is
				// still 0 and the elapsed time covers the whole epoch.
				elapsedMillis += newSampleTime - lastSampleTime;
			
				totalBytes += (double)byteCount;
			}
			
			lastSampleTime = newSampleTime;
		}

		/**
		 * Determine download speed.
		 *
		 * Returns the approximate download speed in megabits per second.
		 * @return number of megabits per second; 0 if no sample.
		 */
		@Override
		public double mbs()
		{
			double kbs = 0;
			long seconds = elapsedMillis/1000;

			if (elapsedMillis > 0) {
				// Dividing by 128 and then by 1024 turns bytes into megabits (8 / 1048576 = 1 /
				// 131072). For example, 1310720 bytes over 10000 ms gives 10 megabits / 10 s = 1
				// Mbit/s. Seconds use integer division, so 2500 ms counts as 2 s.
				kbs = totalBytes/128/1024/seconds;
			}

			return kbs;
		}

		public void reset() {
			elapsedMillis = 0;
			totalBytes = 0;
		}
	}

	/** Reference wrapper for managing running instance of download thread */
	private static class DownloadThreadRef {
		/**
		 * This holds a running thread together with the downloader that owns it.
		 */
		public DownloadThread thread;
		public DownloaderImpl downloader;
	}

	/**
	 * Provides a simple (uninteresting) reference to a primitive long.
	 *
	 * Java used call by value so to maintain state we occasionally need
	 * to allocate some structure to hold a mutable value.
	 */
	private static class ByteCounter
	{
		boolean active = false;
		long totalBytes = 0;
		int count = 0;

		/**
		 * Increment the count.
		 * @param delta the number of bytes.
		 */
		public synchronized void addBytes(long delta)
		{
			totalBytes += delta;
		}
	}

	/**
	 * Puts a progress runnable taken from a dependant task back on an executor,
	 * holding the given lock while doing so.
	 */
	static class RequeueRunnable implements Runnable
	{
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;

		RequeueRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		@Override
		public void run()
		{
			// Only dependant tasks are requeued; any other task is dropped. The wrapped runnable
			// must be a DownloadProgressRunnable, or the cast throws.
			if (task instanceof CnCDependancyExecutor.DependantTask) {
				try {
					lock.lock();
					DownloadProgressRunnable runnable =
							(DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
					// The runnable is marked as requeued before it is submitted, and both happen
					// under the lock.
					runnable.setRequeued(true);
					executor.submit(runnable);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Completes only once none of the pending dependencies is still
	 * required by the checked item.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate<ProgressDependency>
	{
		private List<ProgressDependency> pending;

		public DependencyPredicate(List<ProgressDependency> pending)
		{
			// The list is held by reference, so later changes to it affect the result of
			// complete().
			this.pending = pending;
		}

		@Override
		public boolean complete(ProgressDependency item)
		{
			// Items without dependencies complete at once. Otherwise, one pending item that this
			// one depends on is enough to keep it waiting.
			if (item.hasDependencies()) {
				for (ProgressDependency other : pending) {
					if (item.dependsOn(other)) {
						CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + item);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + item + "completed ");
			}
			return true;
		}
	}

    /**
	 * Download thread execution source class to pass in to Threads.
	 * 
	 * Based on the {@link DownloadState} passed to it, this class
	 * will execute a download.
	 */   
	static class DownloadThread extends Thread 
	{
		private AtomicInteger attempts = new AtomicInteger();
		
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

		/** Reference to the state used by each download thread. */
		private final DownloadState state;
		/** Reference to the control object for each download thread. */
		private final IDownloaderControl control;
		/** Reference to the observer of the download that communicates progress and state changes to the engine. */
		private final DownloaderInterfaces.DownloaderObserver observer;
		/** Byte count and error count of the current download attempts. */
		private final ByteCounter progress;
 		/** Bundle containing headers to be applied to all new connections. */
		private Bundle requestHeaders;
 		/** Reference to an extension that can create socket factories. */
		private VSInternalExtension extension;
 		/** Receives the download events. */
		private IEventInstance eventInstance;
		/** Reference to access backplane settings. */
		private final IInternalBackplaneSettings backplaneSettings;
		/** Our current internal settings. */
		private IInternalSettings settings;
		/** Reference to the asset we are downloading. */
		private IEngVAsset asset;
		/** Whether this download event should fire virtuoso events */
		private boolean fastPlay;
		
		private DownloaderImpl owner;
		/** Flag indicating that the thread should stop */
		private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
		
		private List<Integer> failureCodes = new ArrayList<Integer>();
		private SSLSocketFactory sslFactory = null;
		private boolean backplaneInitialized;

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
						ret = performDownload();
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
		 * @return sslFactory
		 */
		private SSLSocketFactory getSslSocketFactory() {
			// The factory is made once per thread and cached. If the extension throws, the
			// platform default is cached in its place for the life of this thread.
			if (sslFactory == null) {
				SocketFactory fac;
				try {
					fac = extension.getSSLSocketFactory();
				} catch (Exception e) {
					CnCLogger.Log.e("problem loading socket factory for downloader", e);
					fac = SSLSocketFactory.getDefault();
				}
				sslFactory = (SSLSocketFactory)fac;
			}
			return sslFactory;
			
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
	}
}

/*
 * Runs the SDK's Android service. It owns the download engine (a DownloaderImpl wrapped by a
 * FastPlayDownloadManager) and supplies it with queued items through the DownloadProvider
 * callbacks. It turns the engine's callbacks in DownloaderEventListener into queue updates, events
 * and client broadcasts. onCreate injects dependencies, builds the engine and the content
 * observers on the provider authority, and registers the broadcast handlers; handleStart then
 * processes start intents and sets foreground state, which every path shares through the static
 * foregroundActive flag and foregroundUsers counter so that startForeground and stopForeground
 * stay paired. Backplane work runs on background threads serialized by backplaneLock; failures are
 * recorded in syncFailureFlags and retried when connectivity returns.
 */
package com.briridor.virtuososdk.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.R;
import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.vast.AdVideoFetcher;
import com.briridor.virtuososdk.backplane.DeregisterDeviceRequest;
import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.backplane.LogEvents;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.backplane.SubscribeRequest;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.backplane.SyncRequest;
import com.briridor.virtuososdk.backplane.UnsubscribeRequest;
import com.briridor.virtuososdk.backplane.ValidateRequest;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.download.FastPlayDownloadManager;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.VirtuosoNetworkInfo;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.subscriptions.SubscriptionsWorker;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.Pinger;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.json.JSONObject;

/** Service hosting the download engine, the backplane communication and the foreground notification. */
public class VirtuosoService extends Service implements DownloaderInterfaces.DownloadProvider{

	/** Count of plain sync requests, used to decide if a sync should be forced */
	private static long syncRequestCount = 0L;
    
    
    /**
     * Whether this service counts itself as one foreground user. It is flipped with compareAndSet,
     * so a path only increments or decrements foregroundUsers when it actually changes the flag.
     * It is static, so it outlives a single service instance in the same process.
     */
    private static final AtomicBoolean foregroundActive = new AtomicBoolean(false);
    /**
     * Number of holders of foreground mode. The path that moves it from 0 to 1 calls
     * startForeground, and the path that brings it to 0 or below calls stopForeground. A value of
     * -1 is clamped back to 0. Example: at 0, stopForegroundIfIdle decrements to -1, stops
     * foreground and resets the counter to 0, so a later increment again starts from 0 and calls
     * startForeground.
     */
    private static final AtomicInteger foregroundUsers = new AtomicInteger(0);
    
    /** Foreground notice passed in on startup */
    private static Notification startupNotification = null;
    
    /**
     * Sync failure flag for sync failing due to bad connection
     */
    public static final int BACKPLANE_SYNC_FAILURE = 1;
    /**
     * Sync failure flag for sync with a valid lock instance
     */
    public static final int BACKPLANE_SYNC_WITH_LOCK = 2;    
    
    /**
     * Handler for retrying requests
     */
    private static Handler retryHandler = null;
    
    /** broadcast handler */
    private static final BroadcastReceiverMessageHandler broadcastHandler = new BroadcastReceiverMessageHandler();
    
    /**
     * Number of milliseconds to elapse between each Backplane sync. 
     */	
    public static final long BACKPLANE_SYNC_REPEAT_INTERVAL = 7200000L; // (2 hours)
    
    /** reference to wakelock used for SDK */
    public static PowerManager.WakeLock iWakeLock = null;
    
    /**
     * Running tally of acquireWakeLock calls minus successful releases in releaseWakeLock; it is
     * only written to the debug log, while the wakelock itself does the real reference counting.
     */
    private static int wakeLockCount = 0;

    
	// Primary Service Components
    private final ServiceBinder binder = new ServiceBinder();

	/**
	 * Filled by diComponent.inject in onCreate; releaseResources releases it and then sets it to
	 * null, which ConnectivityObserver.isOkay checks before use.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	IConnectivityMonitor connectivityMonitor;

	/**
	 * Injected in onCreate and handed to every DownloaderImpl; ConnectivityObserver instances are
	 * added to it and removed from it as the engine is rebuilt.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	IBatteryMonitor batteryMonitor;
	/**
	 * The engine instance in use. A destination-path setting change replaces it with a new
	 * DownloaderImpl once the old one reports cleanup complete, and every observer bound to it is
	 * rebuilt at the same time. releaseResources sets it to null.
	 */
	private DownloaderInterfaces.IDownloader downloader;
    /**
     * Wraps the current downloader and is rebuilt with it. getItemBundle calls newItem on it
     * whenever the main queue has no next download.
     */
    private DownloaderInterfaces.IFastPlayDownloadManager fastPlayManager;

	/**
	 * Resumed in onCreate and paused in releaseResources. Completion times and playlist completion
	 * use it, and ConnectivityObserver reports connection changes to it.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	IVirtuosoClock clock;
	
	/** Class to detect connection on a local interface */
	private LocalWifiMonitor localWifiMonitor = null;
	/**
	 * Used by setProviderFromNetwork to name the provider when the active network is not a mobile
	 * one.
	 */
	private Pinger pinger;
    /** Internal copy of the current provider */
    private String providerName = null;
	
	// Observers are recreated when a destination change resets the downloader.
	private ConnectivityObserver connectivityObserver;
	/**
	 * One listener instance is passed to the first DownloaderImpl and to each rebuilt one, so its
	 * cached currentAsset and observer thread survive engine resets.
	 */
	private DownloaderEventListener downloaderObserver;
	/**
	 * Created lazily by scheduleCellQuotaReset once the registry has loaded, then reposted weekly
	 * by resetCellQuotaStart.
	 */
	private CellQuotaResetTask cellQuotaResetTask;

	@SuppressWarnings("WeakerAccess")
	@Inject
	IInternalSettings settings;

	/**
	 * update() is called before each read of available space, so getAvailable reflects the storage
	 * state at that moment.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	ClientStorageInfo storageInfo;

	/**
	 * Key-value store. The keys read or written here include lsync, provider, cell_quota_used and
	 * downloader_init_state.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	IRegistryInstance registry;

	/**
	 * Provider authority read from the manifest settings in onCreate. Every content URI, observer
	 * registration and service broadcast action built here is prefixed with it, and onCreate
	 * throws when it is empty.
	 */
	String authority;
	/**
	 * Runs the file removals built by DownloaderEventListener.removeFile; its content observer is
	 * registered and unregistered together with the other observers.
	 */
	private FileManager fileManager = null;
	/**
	 * Content observers on provider URIs, each bound to the downloader that was current when it
	 * was built. They are registered in registerReceivers, unregistered in unregisterReceivers,
	 * and recreated after a destination change.
	 */
	private DownloadQueueObserver downloadQueueObserver;
	private RemoteRemovalObserver remoteRemovalObserver;
	private QueueEventObserver queueEventObserver;
	private FlushStartObserver flushStartObserver;
	private FlushCompleteObserver flushCompleteObserver;
	private AssetContentObserver assetContentObserver;

	/**
	 * Ad components exist only when the manifest enables ads, so every use is guarded by
	 * adsEnabled or a null check.
	 */
	private AdVideoContentObserver adVideoObserver;
	private AdVideoFetcher adVideoFetcher;
	private AdImpressionSender adImpressionSender;

	/**
	 * Event store used for limit, error, blocked and reset events, and read by the LogEvents
	 * uploads.
	 */
	@SuppressWarnings("WeakerAccess")
	@Inject
	IEventInstance eventInstance;
	
	@SuppressWarnings("WeakerAccess")
	@Inject
	IInternalAssetManager assetManager;
	// notification handed to startForeground() in preference to the startup notice
    private Notification foregroundNotification = null;
    /**
     * Builder of foreground notices supplied by the client app. handleStart creates it once on a
     * background thread while holding the service monitor. Until it exists, updateForegroundNotice
     * only reposts the current notice.
     */
    private IForegroundNotificationProvider foregroundNotificationProvider = null;
    /**
     * Single worker thread that runs the delayed license retries from handleLicenseError and
     * LicenseRecheckTask.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set by handleStart. While it is still false, onBind asks the app's service starter class to
     * start the service with a DOWNLOAD_UPDATE broadcast.
     */
    private boolean serviceStarted = false;

	@SuppressWarnings("WeakerAccess")
	@Inject
	IInternalBackplaneSettings backplaneSettings;

    /**
     * Copied from the manifest settings helper in onCreate and fixed for the life of the service.
     */
    private boolean subscriptionsEnabled = false;
    private boolean adsEnabled = false;

	@SuppressWarnings("WeakerAccess")
	@Inject
	IParsingManager parsingManager;
	/**
	 * Created on the first OBSERVE_PARSER bind and reused for every later one, so all parser
	 * observers share one Messenger.
	 */
	private Messenger observerMessenger;
    
    /**
     * Held by BackplaneSyncTask, by the unregister and registration threads and by the remote-wipe
     * register request, so these backplane exchanges never overlap.
     */
    private CnCReentrantLock backplaneLock; 	// lock used for backplane communications
    /**
     * 0 after a successful sync. Otherwise it holds BACKPLANE_SYNC_FAILURE, ORed with
     * BACKPLANE_SYNC_WITH_LOCK when the failed sync held the wakelock. ConnectivityObserver.isOkay
     * retries while it is non-zero; for example, value 3 retries both locked and forced.
     */
    private int syncFailureFlags = 0;			// indicates an sync failure and relevant re-attempt strategy
    /**
     * Set just before a registration or unregistration thread starts and cleared by that thread's
     * first statement. doStartup and doUnregister return early while it is set.
     */
    private volatile Thread registrationThread;
    
	private ContentResolver resolver;
    /**
     * Created in onCreate on the thread that runs it, the service's main thread. It carries the
     * weekly cell quota task, the backplane alarm retry and the delayed IntegrityStarter.
     */
    private Handler handler = null;
	// dependency injection component
	private VirtuosoContextComponent diComponent;

	/**
	 * A single permit held across a downloader cleanup. The destination-change path and
	 * ShutdownReceiver each take it before cleanup and give it back in their cleanupComplete
	 * callbacks, so two cleanups cannot run at the same time.
	 */
	final Semaphore cleanupSemaphore = new Semaphore(1);

    /**
     * Per-topic handlers that registerReceivers attaches to the shared static broadcastHandler;
     * intents reach them through ServiceMessageReceiver.
     */
    private ServiceReceiverHandler serviceReceiverHandler;
    private ClientReceiverHandler clientReceiverHandler;
    private SubscriptionsReceiverHandler subscriptionsReceiverHandler;
    private BackplaneReceiverHandler backplaneReceiverHandler;
    
	/**
     * Runs the expiry worker now.
     */
    @Override
    public void SetExpired()
    {
        // Runs the expiry worker on the caller's thread, unlike handleStart, which starts the same
        // worker on a new thread.
        ExpiryWorker.runExpiryNow(this.getApplicationContext());
    }
    
    /**
     * Notify the client current bundle data
     * return null if no items queued
     */
    @Override
    public Bundle getItemBundle(DownloaderInterfaces.IDownloader downloader){

		// Next eligible item from the persisted download queue. Null means nothing can download
		// now, which makes this call count as idle.
		IIdentifier file = assetManager.getDownloadQueue().getNextDownload();
		Bundle asset = null;
        boolean idle = true;
        
        // are there no more files
		if (file == null)
		{
            // Gives the fast-play manager a chance to start its own work whenever the main queue
            // has nothing left.
            fastPlayManager.newItem();

			// check if every queued file has errored out or been denied
			int qSize = assetManager.getDownloadQueue().size();
			// Each count covers queued items that cannot download for one reason. When together
			// they cover the whole queue, the downloader gets flags instead of a file, so it can
			// report why it stopped.
			int errorCount = assetManager.getDownloadQueue().maxErroredCount();
            int accountDeniedCount = assetManager.getDownloadQueue().deniedAccountCount();
            int assetDeniedCount = assetManager.getDownloadQueue().deniedAssetCount();
            int copiesDeniedCount = assetManager.getDownloadQueue().deniedAssetCopiesCount();
			int blockedFastPlayCount = assetManager.getDownloadQueue().unavailableFastPlayDownloadsCount();
            
            // Example: qSize 4, errorCount 2, accountDeniedCount 1 and blockedFastPlayCount 1 give
            // 4 <= 4, so a bundle carrying JUST_MAX_ERRED_ITEMS, the MDA flag and
            // JUST_BLOCKED_FP_ITEMS is returned. An empty queue (qSize 0) fails the second test
            // and returns null.
            if (qSize <= errorCount + accountDeniedCount + assetDeniedCount + copiesDeniedCount + blockedFastPlayCount && qSize != 0) // there are no new downloads there are just errors.
			{
                CnCLogger.Log.w("no downloads or all errored, qsize: " + qSize + " errored: " + errorCount);
				asset = new Bundle();
                asset.putBoolean("JUST_MAX_ERRED_ITEMS", true);
                // Each extra flag marks one kind of denial that is present, so the receiver can
                // tell account, asset and copies denials apart.
                if( accountDeniedCount > 0 ) {
                	asset.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MDA", true);
                }
                if( assetDeniedCount > 0 ) {
                	asset.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAD", true);
                }
                if( copiesDeniedCount > 0 ) {
                    asset.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAC", true);
                }
                if (blockedFastPlayCount > 0)
                {
                	asset.putBoolean("JUST_BLOCKED_FP_ITEMS", true);
                }
            }
		}
		else
		{
            // idle stays true only in the no-file branch; below, it decides whether this service
            // gives up or takes foreground mode.
            idle = false;
            // refresh the file path and persist it
            if (file.getType() == 1) {
                IEngVFile ovFile = (IEngVFile)file;
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("updating file path.");
                ovFile.regenerateFilePath(settings, registry, getApplicationContext());
                assetManager.getDownloadQueue().updateFromDownloader(ovFile, true);
            } else if (file.getType() == 4) {
                IEngVSegmentedFile segmentedAssset = (IEngVSegmentedFile)file;
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("updating file path hls.");
                segmentedAssset.regenerateFilePath(settings, registry, getApplicationContext());
                assetManager.getDownloadQueue().updateFromDownloader(segmentedAssset, true);
            }
            // Refreshes the storage figures so max_download_size matches the free space at this
            // moment.
            storageInfo.update();
            asset = new Bundle();
            asset.putAll(getProgressUpdateConfiguration(downloader));
            asset.putParcelable("download_file_data", file);
            // A negative cellular quota means unlimited and is reported as Double.MAX_VALUE;
            // otherwise the remaining quota is computed from the registry and settings.
            // getAllowedCellQuota uses the same rule.
            asset.putDouble("max_download_size_cellular", ((settings.getCellularDataQuota() < 0L) ? Double.MAX_VALUE : CommonUtil.availableCellQuota(registry, settings)));
            asset.putDouble("max_download_size", storageInfo.getAvailable());
		}
		
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("-getItemBundle: done " + idle);

		// Foreground changes happen here only from Lollipop on, and only when the start intent
		// supplied a startup notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && startupNotification != null)
		{
	        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	        	CnCLogger.Log.d("-getItemBundle: in foreground check" );

			// An idle engine gives up this service's foreground user. The notice built from
			// download events is dropped, so the next start falls back to the startup notice, and
			// foreground stops when no user remains.
			if (idle)
			{
				clearForegroundNotice();
				
				// compareAndSet limits the decrement to one per true-to-false transition, even
				// when idle bundles are requested repeatedly.
				if (foregroundActive.compareAndSet(true,  false))
				{	 
	        		if (foregroundUsers.decrementAndGet() <= 0)
	        		{
	        			foregroundUsers.compareAndSet(-1,  0);

	        			stopForeground(true);
	        			
				        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				        	CnCLogger.Log.d("-getItemBundle: stop foreground" );
	        		}					
				}
			}
			else if (backplaneSettings.getAuthenticationStatus() == 1 && backplaneSettings.getDownloadEnabled())
			{
			    // An item to download brings the service into foreground only when the
			    // authentication status is 1 and downloads are enabled. Engine status 2 (the state
			    // handleStart sends to leaveForegroundOnPause) with remove-on-pause set stays out
			    // of foreground.
			    if(!(this.downloader.status().status() == 2 && settings.getRemoveNotificationOnPause()))
                {
				    if (foregroundActive.compareAndSet(false,  true))
				    {	 
					    // rather pedantic approach but it ensures that start and stop
					    // are balanced.
					    if (foregroundUsers.getAndIncrement() == 0)
					    {
						    // Id 101 is shared by every startForeground and notify call here, so
						    // each update replaces the same notice.
						    startForeground(101, (this.foregroundNotification != null ? this.foregroundNotification : startupNotification));

				            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				                CnCLogger.Log.d("-getItemBundle: start foreground" );
					    }					
				    }
                }
			}
		}
		
		// Null here means an empty queue. A bundle means either a file to fetch or the all-errored
		// flags.
		return asset;
    }
    
    /**
     * Returns true if a queued item is available for download
     */
    @Override
    public boolean itemsQueued() {

        // Same queue query as getItemBundle, but without its path updates or foreground changes.
        return (assetManager.getDownloadQueue().getNextDownload() != null);
    }

	/**
	 * Progress reporting configuration for the downloader
	 *
	 * @param downloader
	 * @return
	 */
	@Override
	public Bundle getProgressUpdateConfiguration(DownloaderInterfaces.IDownloader downloader) {

		// Both thresholds are read from settings on each call; getItemBundle merges this bundle
		// into every item bundle, so a settings change applies from the next item.
		Bundle b = new Bundle();
		b.putLong("virtuososdk.progressupdate.onMillisecond", settings.getProgressUpdateByTime());
		b.putInt("virtuososdk.progressupdate.onPercent", settings.getProgressUpdateByPercent());

		return b;
	}

	/**
     * Notify the client current allowed storage quota
     */
    @Override
    public double getAllowedStorageQuota(DownloaderInterfaces.IDownloader downloader)
    {
        // The storage figures are refreshed before they are read, so the engine gets current free
        // space.
        storageInfo.update();
        return storageInfo.getAvailable();
    }
    
    /**
     * Notify the client current allowed quota of cellular data
     */
    @Override
    public double getAllowedCellQuota(DownloaderInterfaces.IDownloader downloader)
    {
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("getAllowedCellQuota.");
        return ((settings.getCellularDataQuota() < 0L) ? Double.MAX_VALUE : CommonUtil.availableCellQuota(registry, settings));
    }
    
    /**
     * Notify the client how many successive errors to allow before deeming a specific
     * segment download as a file error
     */
    @Override
    public int getMaxSegmentErrors()
    {
        // Read from settings on every call, so changes apply without rebuilding the downloader.
        return settings.getMaxPermittedSegmentErrors();
    }

	/**
	 * Restarts the weekly cellular quota reset timer and notifies the downloader.
	 */
	public void clientResetCellQuotaStart(String aClientAuth) {

		// Moves the weekly reset to one full week from now (604800000 ms = 7 × 24 × 3600 × 1000).
		// The pending post is removed first so only one stays queued; the downloader is then told
		// with setting flag 4, the same flag resetCellQuotaStart sends.
		handler.removeCallbacks(cellQuotaResetTask);
		this.handler.postDelayed(cellQuotaResetTask, 604800000L);
		downloader.SettingChange(4);
	}

	@Override
	public IBinder onBind(Intent aIntent) {

		// A bind that arrives before any start request asks the app's service starter class to
		// start the service.
		if (!serviceStarted)
		{
		  Class[] classes = { CommonUtil.appsServiceStarterClass(getApplicationContext()) };
		  CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.DOWNLOAD_UPDATE", classes);
		}

		String action = aIntent.getAction();
		// Parser observers get a Messenger around the parsing manager's handler. Every other bind
		// gets the AIDL binder, after a status broadcast and a rescheduled expiry run on a new
		// thread.
		if (action.equals("android.intent.action.OBSERVE_PARSER")) {
			if (observerMessenger == null) {
				observerMessenger = new Messenger(parsingManager.getClientObserverHandler());
			}
			return observerMessenger.getBinder();
		} else {
			downloader.broadcastStatus();
			// reschedule the next expiry event off the main thread
			new Thread(new Runnable(){
				@Override
				public void run() {
					ExpiryWorker.scheduleNextExpiry(getApplicationContext());
				}
			}).start();
			return this.binder;
		}
	}
	
	@Override
    public void onCreate() {

        super.onCreate();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("In VirtuosoService onCreate");

		Log.w("cncsdk.init", "VirtuosoSDK Service version: " + getString(R.string.release_full_version) + " build date: " + getString(R.string.release_build_date));

		// Created before anything posts to it; the registry observer, scheduleBackplaneAlarm and
		// handleStart all use it.
		handler = new Handler();
		final Context context = getApplicationContext();

        VirtuosoSDK.initVersionInfo(context);

		// set up our main dependency injection components and inject everything necessary
		CommonUtil.setApplicationContext(context);
		// Injection must happen before any injected field (clock, settings, monitors, registry) is
		// touched below.
		diComponent = CommonUtil.getDIContextComponent();
		diComponent.inject(this);
		CnCLogger.Log.initialise(getApplicationContext());
		clock.onResume();

		// The receiver handlers must exist before registerReceivers registers their intents.
		serviceReceiverHandler = new ServiceReceiverHandler();
		clientReceiverHandler = new ClientReceiverHandler();
		
		// Binder calls reach this instance until releaseResources detaches it; after that they
		// return defaults.
		binder.attachService(this);

        // The lock is created here, before any sync or registration thread can start.
        backplaneLock = new CnCReentrantLock();
        backplaneLock.newCondition();

		// Authority and the two feature switches come from the manifest settings and decide which
		// components are built below.
		CommonUtil.ManifestSettingsHelper msh = CommonUtil.getSettingsHelper();
        authority = msh.currentAuthority;
        subscriptionsEnabled = msh.subscriptionsEnabled;
        adsEnabled = msh.adsFeatureEnabled;
        if (subscriptionsEnabled) {
			subscriptionsReceiverHandler = new SubscriptionsReceiverHandler();
		}

	    // Everything below needs the provider authority; without it the service cannot run, and
	    // onCreate throws.
	    if(!TextUtils.isEmpty(authority)){

	        fileManager = new FileManager(getApplicationContext(), authority, eventInstance);
	        resolver = getApplicationContext().getContentResolver();

			pinger = new Pinger();
			// Looks up the current network provider on a background thread so the registry
			// provider value is set early.
			updateProvider();

            downloaderObserver = new DownloaderEventListener();

            // The service passes itself as the DownloadProvider, so the engine calls back into
            // getItemBundle, itemsQueued and the quota methods.
            downloader = new DownloaderImpl(context, authority, downloaderObserver, this, batteryMonitor, settings, backplaneSettings, registry, eventInstance, assetManager);
            connectivityMonitor.addObserver(connectivityObserver);
            batteryMonitor.addObserver(connectivityObserver);
            // create the FastPlayDownloadManager.
            fastPlayManager = new FastPlayDownloadManager(downloader);
            // the monitor that checks for local wifi status
            localWifiMonitor = LocalWifiMonitor.instance();

            // The ad fetcher, the impression sender and the ad video observer are created together
            // and only when ads are enabled.
            if (adsEnabled) {
            	adVideoFetcher = new AdVideoFetcher(downloader);
            	adImpressionSender = new AdImpressionSender(context);
				adVideoObserver = new AdVideoContentObserver(context, adVideoFetcher, authority);
			}

            // Handles backplane result broadcasts; it copies the asset manager, settings and
            // registry from the injected service.
            backplaneReceiverHandler = new BackplaneReceiverHandler(authority, resolver, this);

            // create utility tasks that monitor the assets in the asset and download database tables
            downloadQueueObserver = new DownloadQueueObserver(context, downloader, fastPlayManager, authority, this, backplaneSettings);
            remoteRemovalObserver = new RemoteRemovalObserver(context, downloader, authority);
            queueEventObserver = new QueueEventObserver(context, downloader, authority);
            flushStartObserver = new FlushStartObserver(context, downloader, authority);
            flushCompleteObserver = new FlushCompleteObserver(context, downloader, authority, this);

            assetContentObserver = new AssetContentObserver(context, downloader, authority, this);

            // Deferred until the registry reports it has loaded. Only then are connectivity,
            // battery and local wifi events routed to the downloader, the engine told
            // initialisation is complete, the weekly cell quota reset scheduled, and the download
            // root directory created.
            registry.addObserver(new IRegistryInstance.RegistryLoadedObserver()
            {
                @Override
                public void registryLoaded()
                {
                    connectivityObserver = new ConnectivityObserver(context, downloader);
                    connectivityMonitor.addObserver(connectivityObserver);
                    batteryMonitor.addObserver(connectivityObserver);
                    localWifiMonitor.addObserver(connectivityObserver);
                    downloader.InitializationComplete();
                    // schedule the cell quota reset
                    scheduleCellQuotaReset();
                    CommonUtil.Directory.createRoot(CommonUtil.getApplicationContext(), settings.getDestinationPath(), settings.destinationPathIsAbsolute());
                }
            });

			// Static handler for delayed BACKPLANE_SYNC_FAILURE messages that carry this service;
			// it must exist before cancelRetry or sendRetryMessage can run.
			retryHandler = new ServiceMessageHandler();
	        registerReceivers();

	        // Sets up the repeating backplane sync alarm, retrying every second until the app's
	        // starter class is known.
	        scheduleBackplaneAlarm();
            // Starts a background check that ends the process when the service is not exported but
            // this package declares a service for Common.START_VIRTUOSO_SERVICE.
            checkExportedService();

            // kick off a thread to make the eager refreshes we do during startup so we don't logjam main
            new Thread(new Runnable(){
				@Override
				public void run() {
				    // Any exception from these startup refreshes is logged at debug level and
				    // swallowed, so startup carries on.
				    try {
                        CommonUtil.checkCookieHandler(getApplicationContext());
                        if (adsEnabled) {
                            AdRefreshWorker.reschedule(getApplicationContext());
                            adVideoFetcher.update();
                        }
                        // update our current DRM and fastplay status
                        DrmRefreshWorker.reschedule(getApplicationContext());
                        fastPlayManager.newItem();
                    } catch (Exception e) {
				        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Exception caught and handled during service startup refresh of ads, drm, and fastplay." + e.getMessage());
					}
				}}).start();

            // Subscription seeding waits for the registry to load, like the engine initialisation
            // above.
            if (subscriptionsEnabled) {
				registry.addObserver(new SubscriptionsSeedObserver(this));
			}
	    }
	    else{
	        // Reached only when the manifest gives no client authority.
	        throw new RuntimeException("cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
	    }
    }
	
	@Override
	public void onDestroy() {

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("onDestroy(): Entering the onDestroy method");
        // Receivers and observers are detached before resources are released, so no callback
        // reaches the fields set to null below.
        unregisterReceivers();

        releaseResources();
        super.onDestroy();
	}

	@Override
    public void onLowMemory()
    {
		CnCLogger.Log.w("Service: OnLowMemory()");
    	super.onLowMemory();
    }
	
	/**
	 * Returning false means the system does not call onRebind for later binds.
	 */
	public boolean onUnbind(Intent aIntent){

	    return false;
	}
	@Override
	public void onRebind(Intent aIntent){
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("onRebind");
	    super.onRebind(aIntent);
		// Same work as a normal bind: push a status broadcast and reschedule expiry off the main
		// thread.
		downloader.broadcastStatus();
		// reschedule the next expiry event off the main thread
		new Thread(new Runnable(){
			@Override
			public void run() {
				ExpiryWorker.scheduleNextExpiry(getApplicationContext());
			}}).start();
	}
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed; such a restart
     * reaches handleStart with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {   	
    	handleStart(intent);
	    return START_STICKY;
    }

    /**
     * Older entry point that shares the same startup path.
     */
    @SuppressWarnings("deprecation")
	public void onStart(Intent aIntent, int startId) {

    	handleStart(aIntent);
    }

    /** Consolidates startup handling */
	private void handleStart(Intent aIntent){
		
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("onStart(): Entering the onStart method");
        
        // handle manifest file parsing
        boolean isParsing = aIntent==null ? false : aIntent.getBooleanExtra("manifest_parsing", false);
        // Parsing requests are handled alone and skip all foreground, broadcast and startup work
        // below.
        if( isParsing )
        {
            handleManifestParsing(aIntent);
            return;
        }
        
        // Replaced on every non-parsing start with whatever notice the current intent carries.
        startupNotification = VirtuosoForegroundServiceHandler.getNotificationFromIntent(aIntent);
        
        // From now on, onBind no longer asks the starter to start the service.
        serviceStarted = true;
        
		// With a startup notice, every start enters foreground. foregroundUsers is only
		// incremented when this start flips foregroundActive, so repeated starts count as one
		// user.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && startupNotification != null)
		{
	        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
	        	CnCLogger.Log.v("+ onStart(): starting the Foreground service with notifications");

			if (foregroundActive.compareAndSet(false,  true))
			{
        		// rather pedantic approach but it ensures that start and stop
        		// are balanced.
	        	foregroundUsers.incrementAndGet();
	    	}

		    // The notice built from download events is preferred when present, so a restart keeps
		    // showing the latest progress.
		    startForeground(101, (this.foregroundNotification != null ? this.foregroundNotification : startupNotification));

	        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	        	CnCLogger.Log.d("- onStart(): started the Foreground service with notifications" );
        }
        else if (aIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
    	    // From O on, a start without a notice does not call startForeground and only logs an
    	    // error.
    	    CnCLogger.Log.e("- onStart(): Called to start service, but mStartupForegroundNotice is null.  Can't call startForeground!");
        }
        else if (aIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
    	    CnCLogger.Log.w("- onStart(): Could not start foreground service, mStartupForegroundNotice is null.");
        }
        
        // The provider class is loaded and prepared on a new thread. The synchronized recheck
        // stops two quick starts from both creating a provider.
        if (null == foregroundNotificationProvider && aIntent != null)
        {
    		final Intent myIntent = aIntent;
    		String classname = VirtuosoForegroundServiceHandler.getNotificationClassName(myIntent);
    		final String notificationClassName = classname;
        	Runnable r = new Runnable(){
				@Override
				public void run() {
					synchronized(VirtuosoService.this) {
						if (null == foregroundNotificationProvider)
						{
							// The class name comes from the start intent, so the provider is
							// created from the first non-null intent only.
							foregroundNotificationProvider = VirtuosoForegroundServiceHandler.createNotificationProvider(VirtuosoService.this,
								notificationClassName);
        			
							if (null != foregroundNotificationProvider)
							{
								foregroundNotificationProvider.prepareNotificationProvider(VirtuosoService.this);

                                // The existing startup notice is handed over so the provider can
                                // reuse it rather than start from nothing.
                                if (null != startupNotification)
                                {
                                	foregroundNotificationProvider.setExistingNotificationForReuse(startupNotification);
                                }
							}
						}
					}
				}        		
        	};
        	
            Thread t = new Thread(r);
            t.start();
        }
        	
		// force a status update to the client
		downloader.broadcastStatus();
		
		// Startup side work runs on separate threads. An IllegalThreadStateException from starting
		// them is only logged, and the intent is still processed below.
		try{
			// ensure we run the Removal worker in a new thread.
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					ExpiryWorker.runExpiryNow(getApplicationContext());
				}
				
			}).start();
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					settings.refresh();
					backplaneSettings.refresh();
				}
			}).start();
			
			// IntegrityStarter runs 5 seconds after the start, on the main handler.
			handler.postDelayed(new IntegrityStarter(this), 5000L);
			
			// Outstanding parsing work is resumed on every start, not only on parsing intents.
			parsingManager.checkOutstandingTasks(false);
			if ( adsEnabled ) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						adImpressionSender.batchCheckForUpdates();
					}
				}).start();
			}
		}
		catch(IllegalThreadStateException e){
			CnCLogger.Log.w("State exception caught while trying to dispatch startup actions", e);
		}

        // A null intent is a system restart of the sticky service. If the app's starter class is
        // known, a START_SERVICE broadcast carrying the authority goes to it. No action is
        // processed here.
        if(aIntent == null){
        	
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("c): Intent is null: not starting service");
            Class<?> cls = null;
            
            if((cls = CommonUtil.appsServiceStarterClass(getApplicationContext())) != null){
                // the service was restarted by the system without an intent, restart it through the starter
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Trying to restart the service with boot intent after restart by OS");
            	Bundle data = new Bundle();
            	data.putString("virtuoso.intent.extra.AUTHORITY", authority);

                Class[] classes = { cls };
                CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.START_SERVICE", data, classes);
            }
            return;
        }

        String action = aIntent.getAction();

        // Without an action nothing else is done, although the startup work above has already run.
        if(action == null){
            // no action found
            CnCLogger.Log.w("onStart(): No Action: not starting service");
            return;
        }
        else{
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("onStart(): action is " + action);
        }

        // Forwards the extras to the client and service receivers under the internal logging
        // action.
        if(action.equals("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"))
        {
        	CnCLogger.Log.always("setting log level");
            Bundle extras = aIntent.getExtras();
            Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class, ServiceMessageReceiver.class };
            CommonUtil.Broadcasts.sendBroadcast("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING", extras, classes);
        }

        // A push can carry download_available (clears MDA and MAC denials and resumes an engine
        // not in state 2), subscription_sync (schedules a playlist sync) and analytics_sync.
        if(action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE") == true){
        	String value = aIntent.getStringExtra("download_available");
            if (value != null) {

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Push Download Available");
                
                // ensure any previous MDA and MAC errors are reset in the database
                resetMdaPermissions();
                resetMacPermissions();
                
    	        if(downloader.state() != 2){
    	            downloader.Resume();
    	        }
    		}

            value = aIntent.getStringExtra("subscription_sync");
            // sync all the playlists if needed
            if (value != null && subscriptionsEnabled) {
				SubscriptionsWorker.scheduleSyncNow(getApplicationContext());
			}            
            
            value = aIntent.getStringExtra("analytics_sync");
            // With analytics_sync, or with no extras at all (the repeating alarm sets only an
            // action), a locked sync runs and releases the wakelock when done. Otherwise no locked
            // sync runs, so the wakelock is released right here.
            if(value != null || aIntent.getExtras() == null || aIntent.getExtras().size() == 0){
                backplaneSync(true);
            }
            else{
                VirtuosoService.releaseWakeLock(getApplicationContext(), "VirtuosoServiceStarter:handleDownloadAvailable");
            }
        }
        
        // Tells listeners that the service has handled a start, with the action prefixed by the
        // authority.
        broadcastServiceStarted();

        // Statuses 0, 4 and 2 never start downloading from here; with status 2 the service may
        // only leave foreground through leaveForegroundOnPause.
        int status = downloader.status().status();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("-onStart(): status is " + status);
        if ( status == 0 ||
        	 status == 4 ||
        	 status == 2)
        {
        	if (status == 2) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("-onStart(): run leaveForegroundOnPause" );
        		leaveForegroundOnPause();
        	}
        }
        else
        {
        	// before we start downloader check for enablement
        	if (backplaneSettings.getAuthenticationStatus() == 1 && backplaneSettings.getDownloadEnabled())
        	{
            	// Other statuses need authentication status 1 with downloads enabled. Status 1
            	// asks for the next item bundle on a posted runnable, which then settles
            	// foreground itself; any other status releases one foreground user.
            	if (status == 1) {
            		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            			CnCLogger.Log.d("-onStart(): check getItemBundle on idle" );

        			checkNextItemBundle();
                }
           		else if (stopForegroundIfIdle()) {
           			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
           				CnCLogger.Log.d("-onStart(): stop foreground" );
           		}
            } else {
        		// A disabled or unauthenticated device first clears foregroundActive and then
        		// releases one user, which stops foreground when none remain.
        		foregroundActive.compareAndSet(true, false);
	    		if (stopForegroundIfIdle()) {
	    			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	    				CnCLogger.Log.d("-onStart(): download disabled stop foreground" );
	    		}
            }
    	}
	}
	/**
	 * Lets the client provider rebuild foregroundNotification from a download event, passed as an
	 * intent with the event as action and the bundle as extras, then reposts whichever notice is
	 * current. Exceptions from the client code are logged and not passed on to the download
	 * callbacks. A null result makes refreshNotification fall back to the startup notice.
	 */
	private void updateForegroundNotice(String event, Bundle b, IAsset file)
	{
    	if (null != this.foregroundNotificationProvider)
    	{
    		try
    		{
    			Context context = CommonUtil.getApplicationContext();
    			Intent intent = new Intent();
    			intent.setAction(event);
    			if (null != b)
		        {
		        	intent.putExtras(b);
			    }
                
                if (this.foregroundNotificationProvider.shouldUpdateForegroundServiceNotificationOnIntent(context, intent))
                {
                    this.foregroundNotification = this.foregroundNotificationProvider.getForegroundServiceNotification(CommonUtil.getApplicationContext(), file, intent);
                    if (null == this.foregroundNotification)
                    {
                        CnCLogger.Log.w("service foreground notice is null, falling back to startup notice");
                    }
                }
    		}
    		catch (Throwable t)
    		{
    			CnCLogger.Log.w("Exception caught in generating service forground notification " + t.getMessage());
    		}
    	}
    	
    	refreshNotification();
	}
	/**
	 * After this, refreshNotification and every startForeground call fall back to
	 * startupNotification.
	 */
	private void clearForegroundNotice()
	{
		this.foregroundNotification = null;
    }
	/**
	 * Calls getItemBundle through CommonUtil.post only for its foreground side effects. The bundle
	 * is just logged and dropped, and exceptions are logged.
	 */
	private void checkNextItemBundle() {
		CommonUtil.post(new Runnable(){

			@Override
			public void run() {
				try{
					Bundle b = getItemBundle(downloader);
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						if (null != b)
							CnCLogger.Log.d("-onStart(): getItemBundle - not stop foreground" );
						else
							CnCLogger.Log.d("-onStart(): stop foreground on idle" );
					}
				} catch (Exception e) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Exception encountered while checking for next bundle", e);
				}
			}
		});
	}

	/**
	 * Posts the current notice under id 101 only while at least one foreground user exists, so an
	 * update never restores a notice after stopForeground.
	 */
	private void refreshNotification() {
		
		Notification notification = (this.foregroundNotification != null ? this.foregroundNotification : startupNotification);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (null != nm)
		{
			if (notification != null && foregroundUsers.get() > 0)
			{
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Updating notification in service");
				nm.notify(101, notification);
			}
		}
	}
	
	/** Releases one foreground user and stops foreground when none remain
	 * @return true if stop foreground 
	 */
	private boolean stopForegroundIfIdle() {
		// Below Lollipop nothing is counted and false is returned. Example: with two users a call
		// leaves 1 and returns false; with one user it leaves 0, stops foreground with the notice
		// removed, and returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			if (foregroundUsers.decrementAndGet() <= 0)
			{
				foregroundUsers.compareAndSet(-1,  0);

				stopForeground(true);
				return true;
			}
		}
		return false;
	}
	
	/** Remove notification if the downloader is paused and the setting to remove it on pause is true */
	private void leaveForegroundOnPause()
	{
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("-leaveForegroundOnPause");
		// Acts only when remove-on-pause is set and this service was counted as a user. The
		// compareAndSet stops repeated pause calls from decrementing twice.
		if (settings.getRemoveNotificationOnPause() && foregroundActive.compareAndSet(true, false))
		{
			if (stopForegroundIfIdle())
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("-leaveForegroundOnPause: stop foreground" );	
			}
        }
    }
	
	private void resumeForegroundOnResume()
	{
		// Mirror of leaveForegroundOnPause: the service re-enters foreground only if it left on
		// pause and a startup notice exists, and startForeground runs only when it becomes the
		// first user.
		if (settings.getRemoveNotificationOnPause() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				startupNotification != null && foregroundActive.compareAndSet(false, true))
		{
			if (foregroundUsers.getAndIncrement() == 0)
			{
	            startForeground(101, (this.foregroundNotification != null ? this.foregroundNotification : startupNotification));
	            
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("-resumeForegroundOnResume: start foreground" );
			}
        }
	}
	
	private void broadcastServiceStarted()
	{
        // Builds the action '<authority>.virtuosos.intent.action.SERVICE_STARTED'.
        final StringBuilder builder = new StringBuilder(authority);
        builder.append(".").append("virtuosos.intent.action.SERVICE_STARTED");
        CommonUtil.Broadcasts.sendBroadcast(builder.toString());
	}
	
    /** convenience method for handling manifest request only
     * @param aIntent
     */
    private void handleManifestParsing(Intent aIntent){
        
        // Asset parameters start one parsing task; without them, outstanding tasks are checked
        // with the flag set to true.
        AssetParams assetParams = aIntent.getParcelableExtra("asset_params");
        if( assetParams != null )
        {
            // start parsing task
            parsingManager.startParsingTask(assetParams);
        }
        else
        {
            // otherwise check for outstanding tasks
            parsingManager.checkOutstandingTasks(true);
        }
    }

    /** Counts the request and runs an unforced, non-reminder sync */
	private void backplaneSync(boolean aUsingLock){
        // Counts plain requests; once the count reaches 12, BackplaneSyncTask forces a real sync
        // and resets the count. The three-argument form called elsewhere does not add to it.
        syncRequestCount+=1;
    	backplaneSync(aUsingLock, false, false);
    }
    
    /** convenience function with lock and flag for determining if server should force backplane sync */
    private void backplaneSync(boolean aUsingLock, boolean aForceSync, boolean aReminder){
    	// Each call starts its own thread; the tasks run one at a time because each holds
    	// backplaneLock.
    	CnCLogger.Log.dev("backplaneSync usingLock: " + aUsingLock + " force: " + aForceSync + " reminder: " + aReminder);
    	new Thread(new BackplaneSyncTask(aUsingLock, aForceSync, aReminder, getApplicationContext(), authority, this)).start();
    }
    
    /**
     * One sync attempt run under backplaneLock. It stops early when the backplane is disabled or
     * the device is unregistered, decides whether a network sync is warranted, then sends it and
     * records any failure for a retry. When usingLock is set, every finished path releases one
     * wakelock hold; a failed attempt acquires an extra hold first, so the caller's hold remains
     * for the retry.
     */
    private static class BackplaneSyncTask implements Runnable {

    	/**
    	 * usingLock and reminderSync can be rewritten inside run; the other fields are fixed at
    	 * construction.
    	 */
    	private boolean usingLock;
    	private boolean forceSync;
    	private boolean reminderSync;
    	private Context context;
    	private String authority;
    	private VirtuosoService service;
    	
    	BackplaneSyncTask(boolean aUsingLock, boolean aForceSync, boolean aReminder, Context aContext, String aAuthority, VirtuosoService aService) {
    		this.usingLock = aUsingLock;
    		this.forceSync = aForceSync;
    		this.reminderSync = aReminder;
    		this.context = aContext;
    		this.authority = aAuthority;
    		this.service = aService;
    	}
    	
    	/** Checks if the response requests a remote wipe */
    	private boolean hasRemoteWipe(JSONObject aResponse) {

    		// Accepts remote_wipe as 1 or true, either at the top level or inside
    		// device_information. Example: {"device_information":{"remote_wipe":true}} returns
    		// true; a null response, or one with neither key, returns false.
    		if (aResponse == null) {
    			return false;
    		}
    		boolean hasWipe = false;
			if (aResponse.has("remote_wipe")) {
				if (aResponse.optInt("remote_wipe", 0) == 1 || aResponse.optBoolean("remote_wipe", false) == true) {
					hasWipe = true;
				}
			}
			
			if (aResponse.has("device_information")) {
				JSONObject o = aResponse.optJSONObject("device_information");
				if (o != null && o.has("remote_wipe")) {
					if (o.optInt("remote_wipe") == 1 || o.optBoolean("remote_wipe") == true) {
						hasWipe = true;
					}
				}
			}
			
			return hasWipe;
    	}
    	
    	@Override
    	public void run() {
            // The lock is taken inside try, and finally unlocks it on every path, including the
            // early returns below.
            try{           
                // claim our backplane handling lock
                service.backplaneLock.lock();
                
                // A disabled backplane never syncs, but a caller's wakelock is still released.
                if (service.backplaneSettings.getBackplaneFeatureDisabled()) {
	                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Backplane Disabled - no need to sync.");
                    if (usingLock) {
                        releaseWakeLock(context, "");
                    }
                    return;
                }
                // only continue if we are actually registered
                if (service.backplaneSettings.getBackplaneAuthenticationStatus() <= 0)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Not syncing as not registered");
                    if (usingLock) {
                        releaseWakeLock(context, "");
                    }
                    return;
                }
                
                // A reminder sync only counts if the last sync is at least 24 hours old.
                if (reminderSync) {
					// Example: an lsync 3 hours old is under 86400000 ms, so reminderSync becomes
					// false and the request is treated as plain. A missing or unparsable lsync
					// leaves it true.
					String syncsv = service.registry.get("lsync");
					if(syncsv != null) {
						try {
							long sync = Long.parseLong(syncsv);
							if ((System.currentTimeMillis()-sync) < 86400000L) {
								reminderSync = false;
							}
						}
						catch(NumberFormatException nfe) {
			                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			                	CnCLogger.Log.d("Issue reading last sync time for reminder");
						}
					}

					if (reminderSync) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.d("Running backplane sync on max interval rule");
					}
				}
				
                // Example: no subscriptions, syncRequestCount 5, no lock, not forced and no due
                // reminder gives doT false, so nothing is sent. With the count at 12, the same
                // request sends a sync and the count goes back to 0.
                Boolean doT = Boolean.valueOf(service.assetManager.getFeeds().hasSubscriptions());

                // sync when there are subscriptions, on every 12th plain request,
                // or when the sync uses the lock, is forced or is a due reminder.
                if(!doT && (syncRequestCount < 12 && (usingLock == false && forceSync == false && reminderSync == false)))
                {
                    doT = false;
                }
                else
                {
                    doT = true;
                }
                // The count resets whether or not it was what caused this sync.
                if( syncRequestCount >= 12 )
                {
                    syncRequestCount = 0L;
                }
                if( doT )
                {
                    // Tags this thread's socket traffic for TrafficStats; the other backplane
                    // request threads here set the same tag.
                    TrafficStats.setThreadStatsTag(-301989888);

                    SyncRequest request = new SyncRequest(service.eventInstance);
                    JSONObject response = request.executeToJson(context, new Bundle());
                    // A failure marks BACKPLANE_SYNC_FAILURE, so the next okay signal from the
                    // monitors retries with force.
                    if(!Request.isSuccess(response))
                    {
                        CnCLogger.Log.w("Backplane sync failed: " + Request.getResponseString(response));
                        service.syncFailureFlags = BACKPLANE_SYNC_FAILURE;
                        // do the wake lock
                        if(usingLock)
                        {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("will re-acquire wakelock and retry");
                            // This extra hold is balanced by the release at the end of this block,
                            // so the wakelock the caller held stays held until a later successful
                            // sync releases it.
                            acquireWakeLock(service, "VirtuosoService:BackplaneSync");
                            service.syncFailureFlags |= BACKPLANE_SYNC_WITH_LOCK;
                        }
                        else
                        {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("will retry on connection gain");
                        }
                        // reset wifi so the connection can be regained
                        CommonUtil.Broadcasts.sendLocalBroadcast( "virtuoso.intent.action.WIFI_RESET" );
                        // reset monitor
                        LocalWifiMonitor.reset();
                    }
                    else
                    {
                    	// Ensure we inherit usingLock from retry flag
                    	if ( (service.syncFailureFlags & BACKPLANE_SYNC_WITH_LOCK) == BACKPLANE_SYNC_WITH_LOCK && usingLock == false) {
                    		// Example: the flags were 3 and this is an unlocked retry. usingLock
                    		// becomes true, so the hold kept from the failed locked attempt is
                    		// released below.
                    		usingLock = true;
                    	}
                    	
                    	// Clearing the flags stops ConnectivityObserver from retrying further.
                    	service.syncFailureFlags = 0;

						// Commit response details and sync subscriptions if relevant
						request.commit(context, authority, response);
						// The response has already been committed; a subscription sync is
						// scheduled unless it asks for a remote wipe.
						if (!hasRemoteWipe(response) && service.subscriptionsEnabled) {
							SubscriptionsWorker.scheduleSyncNow(context);
						}
					}
					// Expiry is rescheduled after every sent attempt, whether it succeeded or
					// failed.
					ExpiryWorker.scheduleNextExpiry(context);

					// only release wakelock if we were the ones holding it
                    if(usingLock)
                    {
                        releaseWakeLock(context, "");
                    }
                }
                                
            }
            finally{
                // release the lock
                service.backplaneLock.unlock();
                // The task drops its service reference after running.
                service = null;
            }
            
    	}
    	
    }
    
    /**
     * Handler for delayed retry messages sent to the service.
     */
    private static class ServiceMessageHandler extends Handler{

        @Override
        public void handleMessage(Message aMsg)
        {
            // Only BACKPLANE_SYNC_FAILURE messages whose obj is the service are acted on;
            // handleRetryMessage then checks storage and retries the engine.
            if( aMsg.what != VirtuosoService.BACKPLANE_SYNC_FAILURE )
            {
                // wrong message type
                CnCLogger.Log.e("c[] Wrong message " + aMsg.what );
            }
            else
            {
                if( aMsg.obj != null && aMsg.obj instanceof VirtuosoService)
                {
                    ((VirtuosoService) aMsg.obj).handleRetryMessage(aMsg);
                }
            }
        }
    }
    
    /**
     * Reads the active network on a new thread and passes it to setProviderFromNetwork, which
     * moves on to the AsyncTask executor. A missing manager or network leaves the stored provider
     * unchanged.
     */
    private void updateProvider()
    {
    	Runnable r = new Runnable(){

			@Override
			public void run() {
		        // looked up on a background thread as accessing the provider can take a while.
			    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				// getSystemService may return null, in which case nothing is updated.
				if (null == cm)
					return;

				IConnectivityMonitor.INetworkInfo netInfo = VirtuosoNetworkInfo.wrapNetworkInfo(cm.getActiveNetworkInfo());
				if (null == netInfo)
					return;
				
				setProviderFromNetwork(netInfo);
			}
    	};
    	Thread t = new Thread(r);
    	t.start();
    }
    
	/** Updates the stored provider name on a background task */
	private void setProviderFromNetwork(final IConnectivityMonitor.INetworkInfo networkInfo){
		
		Runnable r = new Runnable(){

			@Override
			public void run() {
			    try {
                    // Cleared first, so a network that is not connected and available stores no
                    // provider name.
                    providerName = null;
                    if(networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.isAvailable())
                    {
                        // There is a network connection, attempt to get the providerName name
                        if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            // Mobile networks use the operator name from TelephonyManager; other
                            // networks ask the Pinger.
                            TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            if(telManager != null)
                            {
                                providerName = telManager.getNetworkOperatorName();
                            }
                        }
                        else if(pinger != null)
                        {
                            providerName = pinger.providerfromPing();
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Updated provider to: " + providerName);
                    }
                    // Written on every run, including when providerName is still null.
                    registry.set("provider", providerName);
                }
                catch (Exception e) {
			        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Exception handled in setProvider: " + e.getMessage(), e);
                }
			}
        };
        AsyncTask.execute(r);
	}
	/**
	 * Handles the authority-prefixed service actions routed from ServiceMessageReceiver. For most
	 * of them it holds a foreground user until handling ends.
	 */
	private class ServiceReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        final VirtuosoService service;
        
		public ServiceReceiverHandler() {
			super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class, new Intent[0]);
			service = VirtuosoService.this;
		}

		@Override
		public void handleMessage(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();
			// Actions arrive as '<authority>.<action>', and substring(length + 1) drops the prefix
			// and its dot. Example: authority 'com.x' turns
			// 'com.x.virtuoso.intent.action.SETTING_CHANGED' into
			// 'virtuoso.intent.action.SETTING_CHANGED'. An action without the prefix goes to the
			// null-action log instead.
			if(action != null && action.startsWith(authority))
			{
				action = action.substring(authority.length()+1);
				
	            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	                CnCLogger.Log.d("got action [" + action + "]");
	
	            // Set only when this call took a foreground user, so the finally block releases
	            // exactly that one.
	            boolean addedForegroundUser = false;
	    		if (null != startupNotification)
	    		{
	    	  	    // Reminder syncs and the device-management requests skip the foreground hold.
	    	  	    // Any other action, when a startup notice exists, counts as a user and starts
	    	  	    // foreground if it is the first.
	    	  	    if (!( (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE") &&
	    	  	    		aIntent.getBooleanExtra("reminder_backplane_sync", false)) ||
	    	  	    		action.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST") ||
							action.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST") ||
							action.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST") ||
							action.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST") ||
	    	  	    		action.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST") )
	    	  	    	)
	    	  	    {
	    	  	    	addedForegroundUser = true;
	    	  	    	// rather pedantic approach but it ensures that start and stop
	    	  	    	// are balanced.
	    	  	    	if (foregroundUsers.getAndIncrement() == 0)
	    	  	    	{
							Notification notification = (foregroundNotification != null ? foregroundNotification : startupNotification);
							startForeground(101, notification);
	    				
	    	  	    		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	    	  	    			CnCLogger.Log.d("+ApiReceiverHandler: start foreground" );
	    	  	    	}
	    	  	    }					
	    		}

	    		
	            try{
		            // The branch is chosen on the unprefixed action.
		            if(action.equals("virtuoso.intent.action.SETTING_CHANGED")){
		                Bundle data = aIntent.getExtras();
		                handleSettingChange(data);
		            }
		            else if (action.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
		                Bundle data = aIntent.getExtras();
		                handleBackplaneUpdate(data);
		            }
		            else if(action.equals("virtuoso.intent.action.ASSET_EXPIRED") || action.equals("virtuoso.intent.action.ASSET_DELETED")){
		                Bundle data = aIntent.getExtras();
		            	handleFileDeletionComplete(data);
		            }
		            else if(action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")){

		                Bundle b = aIntent.getExtras();
						boolean force = false;
						boolean reminder = false;
		                if( b != null )
						{
		                	// force is set by either force_backplane_sync or analytics_sync. An
		                	// intent without extras runs an unlocked sync that is neither forced
		                	// nor a reminder.
		                	force = b.getBoolean("force_backplane_sync") || b.getBoolean("analytics_sync");
							reminder = b.getBoolean("reminder_backplane_sync");
						}

		                backplaneSync( false, force, reminder );
		            }
		            else if(action.equals("virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST")){
		                doUnregister();
		            }
		            else if(action.equals("virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")){
		                Bundle b = aIntent.getExtras();
		                boolean reset = false;
		                if( b != null )
		                {
		                    // download_enabled doubles as the reset flag, which makes doStartup
		                    // resume downloads once registration is known.
		                    reset = b.getBoolean("download_enabled");
		                }
		                doStartup(reset);
		            }
		            else if(action.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST")){
		                requestNameChange(aIntent.getExtras());
		            }
		            else if (action.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST") || 
		            		 action.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")) {
		            	// Enable and disable share one request; only the list the device id is
		            	// placed in differs.
		            	boolean enable = action.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST");
		                requestDeviceEnablementChange(enable, aIntent.getExtras());
		            }
		            else if(action.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")){
		                requestDeregisterDevice(aIntent.getExtras());
		            }
		            else if(action.equals("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE")){
		                IAsset asset = aIntent.getParcelableExtra("virtuoso_file_group");
		                if(asset != null)
		                {
		                    // Hands a file downloaded by another component to the engine, with the
		                    // intent's extras.
		                    downloader.registerExternalSegmentDownload(asset, aIntent.getExtras());
		                }
		            }
		            else if(action.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")){
		                requestExternalDeviceIdChange(aIntent.getExtras());
		            }
		            else{
		                CnCLogger.Log.w("onReceive(): unknown action: " + action);
		            }
	            } finally {
		    		// This runs even when a handler above throws, keeping foregroundUsers
		    		// balanced.
		    		if (addedForegroundUser)
		    		{
		    			if (stopForegroundIfIdle())
		    			{
					        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					        	CnCLogger.Log.d("-ApiReceiverHandler: stop foreground" );	    				
		    			}
		    		}
	            }
			}
			else {
				CnCLogger.Log.e("onReceive(): null action");
			}
		}
    }
	
	/**
	 * Class for receiving messages from the service.
	 */
	public static final class ServiceMessageReceiver extends BroadcastReceiver
	{
        /**
         * goAsync keeps the broadcast alive while the shared static handler dispatches it to
         * whichever registered per-topic handler matches.
         */
        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.v("received message, handler is null = %s", broadcastHandler == null);
            broadcastHandler.onReceive(aContext, aIntent, goAsync());
        }
	}

	/**
	 * Handles notice updates sent by the client for the foreground service.
	 */
	private class ClientReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        final VirtuosoService service;

		public ClientReceiverHandler() {
			super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class, new Intent[0]);
			service = VirtuosoService.this;
		}

		@Override
		public void handleMessage(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();
			if (action == null) {
				CnCLogger.Log.e(" VirtuosoService-ClientMessageReceiver onReceive(): null action");
				return;
			}
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("VirtuosoService-ClientMessageReceiver got action [" + action + "]");

            if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"))
            {
				// The client's new notice replaces startupNotification only when one already
				// exists, so an update alone cannot start foreground use. The notice is reposted
				// only while foreground users exist.
				Notification n = VirtuosoForegroundServiceHandler.getNotificationFromIntent(aIntent);
				if (n != null)
				{
					/** Set the notice for the item provider if it isnt null */
					if (service.foregroundNotificationProvider != null)
						service.foregroundNotificationProvider.setExistingNotificationForReuse(n);

                    /** If we have a startup notification always store the new one */
                    if (startupNotification != null) {
                        // From O on, a change of notification channel is only logged; the new
                        // notice is still stored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            if (n.getChannelId() != null && startupNotification != null &&
								n.getChannelId().equalsIgnoreCase(startupNotification.getChannelId()) == false)
                            {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                    CnCLogger.Log.i("ChannelId changed on notification from intent!");
                            }
                        }
                        startupNotification = n;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            CnCLogger.Log.v("Copying new notification");
                        if (foregroundUsers.get() > 0) {
                            service.refreshNotification();
                        }
                    }
                }
            }
            else{
                CnCLogger.Log.w("onReceive(): unknown action: " + action);
            }
		}
	}

	private class SubscriptionsReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        final VirtuosoService service;

		public SubscriptionsReceiverHandler() {
			super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class, new Intent[0]);
			service = VirtuosoService.this;
		}

		@Override
		public void handleMessage(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();
        	if (action == null) {
        		CnCLogger.Log.e("VirtuosoService-SubsApiReceiver onReceive(): null action");
        		return;
        	}
        	
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("VirtuosoService-SubsApiReceiver got action [" + action + "]");
            // Every action needs extras that name the client package; otherwise the intent is
            // ignored.
            Bundle b = aIntent.getExtras();
            if (null == b)
            	return;

			String client = b.getString("com.briridor.virtuososdk.client.pckg");
			if (null == client)
				return;

            // The result broadcasts map to event keys 33 (subscribe) and 34 (unsubscribe) for
            // notifySubscriptionResult.
            if(action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"))
            {
            	notifySubscriptionResult(client, 33, b);
            }
            else if(action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"))
            {
            	notifySubscriptionResult(client, 34, b);
            } else if (action.equals(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS")) {
				// nothing
			} else if (action.equals(authority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")) {
            	// scan the queue for deferred subscription items
            	if (subscriptionsEnabled) {
            		// Deferred subscription items are scanned, and then the engine is woken if it
            		// is not in state 2.
            		SubscriptionsWorker.scheduleScanQueue(getApplicationContext());
				}
            	
            	// kick off download processing
		        if(downloader.state() != 2){
		            downloader.Resume();
		        }
			} else if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST")) {
				// The backplane call and the local save run on a new thread. The feed is stored
				// only after a successful response, and save exceptions are ignored.
				final VirtuosoFeed model = b.getParcelable("virtuoso_feed");
				if (model == null) {
					return;
				}
				new Thread(new Runnable(){
					@Override
					public void run() {
						Request request = new SubscribeRequest(model.getUuid());
						Bundle b = new Bundle();
						b.putBoolean("auto_delete", model.getAutoDelete());
						b.putBoolean("sequential_download", model.getDownloadInSequence());
						b.putInt("max_assets", model.getMaxItems());
						long limit = model.getMaxBitRate();
						// A negative max bit rate means no limit and is sent as 2147483647
						// (Integer.MAX_VALUE).
						b.putLong("max_bitrate", (limit < 0L ? 2147483647L : limit));
						JSONObject response = request.executeToJson(getApplicationContext(), b);
						if (Request.isSuccess(response)) {
							try {
								assetManager.getFeeds().save(model);
							} catch(Exception e)  {
							}
						}
					}
				}).start();
            } else if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST")) {
				// An empty or missing feed uuid ends handling with no request.
				final String uuid = b.getString("feedUuid");
				if (TextUtils.isEmpty(uuid)) {
					return;
				}
				new Thread(new Runnable(){
					@Override
					public void run() {
						Context context = CommonUtil.getApplicationContext();
						Request request = new UnsubscribeRequest(uuid);
						Bundle b = new Bundle();
						JSONObject response = request.executeToJson(getApplicationContext(), b);
						if (Request.isSuccess(response)) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
								CnCLogger.Log.i("unsubscribe success");
							// notification triggered by each asset delete
							VirtuosoFeed feed = assetManager.getFeeds().get(uuid);
							// On success every asset of the feed is deleted before the feed record
							// itself; a failed response leaves both in place.
							if (feed != null) {
								for (IIdentifier el : assetManager.getFeeds().getAssets(feed)) {
									assetManager.delete(el.getId());
								}
							}
							SubscriptionsManager.deleteFeed(context, authority, uuid);
						} else {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
								CnCLogger.Log.i("unsubscribe failure");
						}
					}
				}).start();
			} else if (action.equals(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST")) {
				// Runs the subscriptions listing request on a new thread, tagged like the other
				// backplane traffic; the response is not used here.
				new Thread(new Runnable(){
					@Override
					public void run() {
						TrafficStats.setThreadStatsTag(-301989888);
						Request request = new SubscriptionsRequest();
						Bundle b = new Bundle();
						request.executeToJson(getApplicationContext(), b);
					}
				}).start();
			}
        }
		
        /** Records a subscribe or unsubscribe event for a successful backplane response
         * @param aAuthority
         * @param key
         * @param aData
         */
        private void notifySubscriptionResult( String aAuthority, int key, Parcelable aData ) {

    		// Records an event only for keys 33 or 34, a zero failure code and a non-empty uuid,
    		// saving it under the client package passed as aAuthority. Example: did_fail true with
    		// failure_reason_code 0 still records, since only the code is tested.
    		if (aData != null && (key == 33 || key == 34))
    		{ 
    			Bundle aBundle = (Bundle) aData;
    			int failureCode = aBundle.getBoolean("did_fail") ? aBundle.getInt("failure_reason_code") : 0;
    			if (failureCode == 0 && aBundle.containsKey("uuid"))
    			{
    				String uuid = aBundle.getString("uuid");
    				if (!TextUtils.isEmpty(uuid))
    				{
    					String etype = (key == 33 ? "subscribe" : "unsubscribe");
    					InterfaceFactory.virtuosoEvent(etype, uuid, null).save(getApplicationContext(), aAuthority);
    				}
    			}
    		}
        }         
    }

    /** Handle update from server */
	private void handleBackplaneUpdate(Bundle b) {
      // flags is a bit mask; a missing key reads as 0, and then nothing happens.
      int value = b.getInt("flags");

      // nc is true when any of the listed bits is set; without it neither the permission resets
      // nor the downloader notice happen.
      boolean nc = ((value & 0x20) > 0) || ((value & 0x8) > 0) ||
    		  	   ((value & 0x4) > 0) || ((value & 0x2) > 0) ||
    		  	   ((value & 0x1) > 0) ||
    		  	   ((value & 0x10) > 0) ||
    		  	   ((value & 0x40) > 0) ||
    		  	   ((value & 0x100) > 0) ||
    		  	   ((value & 0x80) > 0) ||
    		  	   ((value & 0x200) > 0) ||
    		  	   ((value & 0x800000) > 0);

      if (nc) {
    	  // Handle permission change dispatch
    	  if ((value & 0x80) > 0 || (value & 0x40) > 0 ||
    		  (value & 0x200) > 0 || (value & 0x100) > 0)
    	  {
    		  // Permission resets need one of bits 0x40, 0x80, 0x100 or 0x200. Then bits
    		  // 0x1000000, 0x2000000 and 0x4000000 select the MDA, MAD and MAC resets, and all
    		  // three together use the single full reset. Example: 0x80 | 0x1000000 | 0x4000000
    		  // resets MDA and MAC only.
    		  if ((value & 0x1000000) > 0 &&
    			  (value & 0x2000000) > 0 &&
    			  (value & 0x4000000) > 0)
    		  {
    			  resetAllPermissions();
    		  }
    		  else
    		  {
    			  if ((value & 0x1000000) > 0)
    			  {
    				  resetMdaPermissions();
    			  }
    			  if ((value & 0x2000000) > 0)
    			  {
    				  resetMadPermissions();
    			  }
    			  if ((value & 0x4000000) > 0)
    			  {
    				  resetMacPermissions();
    			  }
    		  }
    	  }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
          CnCLogger.Log.d("doInterruptOnSettingChange");

		  // Only these bits reach the downloader, and the whole mask is passed on. Example: a
		  // value of 0x1 alone sets nc but makes no downloader call.
		  if ((value & 0x20) > 0 || (value & 0x10) > 0 ||
			  		(value & 0x40) > 0 ||
			  		(value & 0x80) > 0 ||
			  		(value & 0x200) > 0 ||
			  		(value & 0x800000) > 0)
		  {
		    downloader.SettingChange(value);
		  }
      }
    }
    
    /** Handle changes from settings change */
	private void handleSettingChange(Bundle data) {

      // The client package is only used when the cell quota bit is set.
      String client = data.getString("com.briridor.virtuososdk.client.pckg");
      int value = data.getInt("flags");
      
      // nc gates the engine notice; the header, quota and destination bits are checked separately
      // below.
      boolean nc = ((value & 0x2) > 0) ||
    		  ((value & 0x1) > 0) ||
    		  ((value & 0x8) > 0) ||
    		  ((value & 0x10) >0) ||
    		  ((value & 0x8000) > 0) ||
              ((value & 0x1000) > 0) ||
              ((value & 0x100) > 0) || 
              ((value & 0x200) > 0);
      if (nc) {
	      if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
	    	  CnCLogger.Log.d("doInterruptOnSettingChange");
	      
	      // Bit 0x10 gets a dedicated battery call and suppresses SettingChange for the other bits
	      // in the same mask. Example: 0x10 | 0x2 only calls BatterySettingChanged.
	      if((value & 0x10) >0)
	      {
	    	  downloader.BatterySettingChanged();
	      }
	      else
	      {
		      downloader.SettingChange(value);
	      }
      }

      // The header and timeout bits push the current values from settings into the engine without
      // a restart.
      if( ((value & 0x400) > 0) ||
          ((value & 0x2000) > 0) ||
          ((value & 0x800) > 0) )
      {
          downloader.setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
      }

      // Bit 0x4 restarts the weekly cell quota period from now.
      if ((value & 0x4) > 0) {
          clientResetCellQuotaStart(client);
      }
      
		// Destination change: rebuild the downloader and its observers once cleanup completes.
		if ((value & 0x200000) > 0) {
			// If the wait is interrupted, the cleanup still runs without the permit, and
			// acquiredFlag stops the callback from releasing a permit it never took.
			boolean hasLock = false;
			try {
				cleanupSemaphore.acquire();
				hasLock = true;
			}
			catch (InterruptedException e1) {
				// without the permit the semaphore is not released after cleanup.
			}
			
			final boolean acquiredFlag = hasLock;
	        // The rebuild happens in the cleanup callback, after the old engine has finished.
	        downloader.cleanup(new DownloaderInterfaces.IDownloaderCleanupObserver()
	        {
				@Override
				public void cleanupComplete() {
			        Context context = getApplicationContext();
	                try
	                {
	    			    // unregister some listeners
						connectivityMonitor.removeObserver(connectivityObserver);
						// The monitors stop feeding the old observer before the new engine is
						// created.
						batteryMonitor.removeObserver(connectivityObserver);
		                localWifiMonitor.removeObserver(connectivityObserver);

	    			    if (adVideoFetcher != null) {
	    			    	adVideoFetcher.cleanup();
						}
	    			    
	    			    // first recreate engine
				        downloader =  new DownloaderImpl(context, authority, downloaderObserver, 
				                VirtuosoService.this, batteryMonitor, settings, backplaneSettings, registry, eventInstance, assetManager);
				        // The fast-play manager and connectivity observer must be rebuilt around
				        // the new engine, or they would keep driving the old one.
				        fastPlayManager = new FastPlayDownloadManager(downloader);
		                connectivityObserver = new ConnectivityObserver(context, downloader);
		                
		                connectivityMonitor.addObserver(connectivityObserver);	
		                batteryMonitor.addObserver(connectivityObserver);
		                localWifiMonitor.addObserver(connectivityObserver);
		                downloader.InitializationComplete();

                        // unregister receivers that process db operations
						unregisterReceivers();
						
		                // Observers bound to the old engine have just been unregistered and are
		                // now replaced; registerReceivers then re-registers them and the broadcast
		                // intents.
		                downloadQueueObserver = new DownloadQueueObserver(context, downloader, fastPlayManager, authority, VirtuosoService.this, backplaneSettings);
		                remoteRemovalObserver = new RemoteRemovalObserver(context, downloader, authority);
		                queueEventObserver = new QueueEventObserver(context, downloader, authority);
		                flushStartObserver = new FlushStartObserver(context, downloader, authority);
		                flushCompleteObserver = new FlushCompleteObserver(context, downloader, authority, VirtuosoService.this);
		                assetContentObserver = new AssetContentObserver(context, downloader, authority, VirtuosoService.this);
		                
		                // register receivers for db operations
		                registerReceivers();
		                
						// The ad fetcher is rebuilt on the new engine, and its observer is
						// replaced; the registerReceivers call above registered the previous one.
						if (adsEnabled) {
							adVideoFetcher = new AdVideoFetcher(downloader);
							adVideoObserver = new AdVideoContentObserver(context, adVideoFetcher, authority);
						}
					}
					catch (NullPointerException e) {
						// An exception here means releaseResources set fields to null during the
						// rebuild; it is logged, and the permit is still returned below.
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.d("download restart occurred during service release, resulted in npe");
					}
					
					if (acquiredFlag) {
						cleanupSemaphore.release();
					}
				}
	        });
		}
	}
	
	/** Reset current API Receiver Handler list */
	private void registerReceivers(){
		
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Register Receivers");
		
		// Clearing first lets every call (onCreate and each destination rebuild) start from an
		// empty handler list.
		broadcastHandler.clear();
		
        // Client notice updates use an unprefixed action, unlike every service action below.
        clientReceiverHandler.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"));
		serviceReceiverHandler.registerIntent(
				new Intent(authority + "." + "virtuoso.intent.action.SETTING_CHANGED"),
				new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_UPDATED"),
				new Intent(authority + "." + "virtuoso.intent.action.ASSET_DELETED"),
				new Intent(authority + "." + "virtuoso.intent.action.ASSET_EXPIRED"),
				new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"),
				new Intent(authority + "." + "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"),
				new Intent(authority + "." + "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"),
				new Intent(authority + "." + "virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST"));
        
		// Backplane results are registered with the authority prefix, matching the comparisons in
		// BackplaneReceiverHandler.
		backplaneReceiverHandler.registerIntent(
		        new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE") );
		
		// Handlers are attached to the shared static dispatcher after their intents are
		// registered.
		broadcastHandler.registerMessageHandler(
		        serviceReceiverHandler,
		        backplaneReceiverHandler,
                clientReceiverHandler );
		
		// Subscription actions are registered only when the manifest enables subscriptions, so
		// subscriptionsReceiverHandler exists.
		if (subscriptionsEnabled) {
			subscriptionsReceiverHandler.registerIntent(
					new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"),
					new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"),
					new Intent(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS"),
					new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST"),
					new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST"),
					new Intent(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST"),
					new Intent(authority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS"));

			broadcastHandler.registerMessageHandler(subscriptionsReceiverHandler);
		}

		CnCLogger.Log.dev("Register Receivers complete");

        // The content observers are registered last, each adding its URIs to the resolver.
        fileManager.registerContentObserver();
		downloadQueueObserver.registerObserver();
		remoteRemovalObserver.registerObserver();
		queueEventObserver.registerObserver();
		flushStartObserver.registerObserver();
		flushCompleteObserver.registerObserver();
        assetContentObserver.registerObserver();
        if (adsEnabled) {
        	adVideoObserver.registerObserver();
        }
	}
	
	/** unregister all our receivers */
	private void unregisterReceivers(){
        
		// Each unregister is wrapped separately, so an exception from one does not skip the
		// others.
		broadcastHandler.clear();
		
		try{
            fileManager.unregisterContentObserver();
        }
        catch(Exception e){
        }
		try{
			downloadQueueObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		try{
			remoteRemovalObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		try{
			queueEventObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		try{
			flushStartObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		try{
			flushCompleteObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		try{
			assetContentObserver.unregisterObserver();
		}
		catch(Exception e){
		}
		if (adVideoObserver != null) {
			try{
				adVideoObserver.unregisterObserver();
			}
			catch(Exception e){
			}
		}
		// Pending storage retries are dropped together with the receivers.
		try{
			cancelRetry();
		}
		catch(Exception e){
		}
	}
	private void releaseResources(){

	    // Monitors and engine are released before their fields are set to null.
	    localWifiMonitor.release();
        connectivityMonitor.release();
        batteryMonitor.release();
	    if(this.adVideoFetcher != null)
        {
            this.adVideoFetcher.cleanup();
        }

        // A null observer means this cleanup neither takes the semaphore nor rebuilds anything.
        downloader.cleanup(null); 
        parsingManager.cleanup();
        
        localWifiMonitor = null;
        connectivityMonitor = null;
        batteryMonitor = null;
        downloader = null;
        fastPlayManager = null;
        connectivityObserver = null;
        // The weekly quota task and pending retries are cancelled before their references go.
        handler.removeCallbacks(cellQuotaResetTask);
        cancelRetry();
        retryHandler = null;
        cellQuotaResetTask = null;
        downloaderObserver = null;
        downloadQueueObserver = null;
        remoteRemovalObserver = null;
        queueEventObserver = null;
        flushStartObserver = null;
        flushCompleteObserver = null;
        assetContentObserver = null;
		adVideoObserver = null;
        backplaneReceiverHandler = null;
        // Detaching the binder makes later IPC calls return defaults rather than reach a released
        // service.
        binder.attachService(null);
        clock.onPause();
	}
	
	/** Schedules the repeating backplane sync alarm */
	private void scheduleBackplaneAlarm()
	{		
        Context context = getApplicationContext();
        Class<?> cls = null;
        
        // the service starter is needed for the alarm; retry later if it is not available yet
        if( (cls = CommonUtil.appsServiceStarterClass(getApplicationContext())) == null )
        {
			// Without the starter class the alarm cannot be built, so the setup is retried one
			// second later on the main handler until it succeeds.
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("service starter returned null in backplane sync alarm. Delaying initialisation");
			
			handler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					try
                    {
                        scheduleBackplaneAlarm();
                    }
                    catch (Exception e)
                    {
                        CnCLogger.Log.w("Backplane sync alarm initialisation delay failed");
                    }
				}
			}, 1000L);
			return;
        }
		
		// The alarm broadcasts BACKPLANE_SYNC_DEVICE to the app's starter class with no extras,
		// which handleStart later treats as a locked sync.
		Intent iKeepAlive = new Intent(context, cls);
		iKeepAlive.setAction("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns an existing matching PendingIntent without creating one, so a
		// non-null result means the alarm was already set and is left alone.
		boolean canSet = PendingIntent.getBroadcast(context, 0, iKeepAlive, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
		
		if (am != null && !canSet)
		{
			PendingIntent sender = PendingIntent.getBroadcast(context,0, iKeepAlive,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Wakes the device on elapsed realtime every BACKPLANE_SYNC_REPEAT_INTERVAL, firing
			// first one interval from now.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+BACKPLANE_SYNC_REPEAT_INTERVAL, 
					BACKPLANE_SYNC_REPEAT_INTERVAL, sender);
		}
	}
	
	/**
	 * Schedules the weekly cellular quota reset.
	 */
    private void scheduleCellQuotaReset()
    {
    	// Created on first use, so the weekly reposts and cancellations always refer to one
    	// runnable.
    	if (cellQuotaResetTask == null) {
    		cellQuotaResetTask = new CellQuotaResetTask();
    	}
    	
        // Times here are in seconds. Example: start 1000000 and now 1500000 give 500000 - 604800 <
        // 0, so the task is posted after (604800 + 1000000 - 1500000) × 1000 = 104800000 ms. At
        // now 1700000 a week has passed and the quota resets at once.
        long now = new Date().getTime()/1000L;
        long cellStart = settings.getCellularDataQuotaStart();
        if ( ((now-cellStart) - 604800L) >= 0 ) {
        	// a week has passed since the quota start, reset it now
        	resetCellQuotaStart(cellQuotaResetTask, true);
        } else {
            // reset needed time to period remaining.
        	handler.removeCallbacks(cellQuotaResetTask);
        	handler.postDelayed(cellQuotaResetTask, ((604800L + cellStart - now) * 1000L));
        }
    }
    
    /** Checks if the phone currently has some disk space, returns false if no disk space or 
     * if external storage is not mounted
     * @param authority
     * @return true if mounted and has > 0 space. false otherwise
     */
    private boolean isDiskAvailable(String authority)
    {
        // Storage must be mounted and have free space above the threshold below.
        String state = Environment.getExternalStorageState();
        
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("diskStatus is " + state);
        
        storageInfo.update();
        // Available space is converted with CommonUtil.toMbytes and must exceed 0.008 of that
        // unit.
        return state.equals(Environment.MEDIA_MOUNTED) && (CommonUtil.toMbytes(storageInfo.getAvailable()) > 0.008);
    }
	
	/**
	 * reset the cell quota and schedule the next reset
	 */
	private void resetCellQuotaStart(CellQuotaResetTask aRunnable, boolean fireNotification)
    {
        // ensure to clear any pending handlers
		handler.removeCallbacks(aRunnable);

    	// Removing the pending post first keeps a single weekly task queued. The quota start time
    	// is then reset and saved, and the used cellular quota set to "0".
    	settings.resetCellularDataQuotaStart().save();
    	registry.set("cell_quota_used", "0");
    	// Notify downloader if the clients quota has been reset
    	if (fireNotification) {
    		// With fireNotification set, the engine gets setting flag 4, the same one
    		// clientResetCellQuotaStart sends.
    		downloader.SettingChange(4);
    	}
    	// schedule the next one
        handler.postDelayed(aRunnable, 604800000L);
    }

	/**
	 * Weekly runnable; each run resets the quota and reposts itself one week later through
	 * resetCellQuotaStart.
	 */
	private class CellQuotaResetTask implements Runnable {

		final VirtuosoService service;

		private CellQuotaResetTask() {
			this.service = VirtuosoService.this;
		}

		@Override
		public void run() {
			service.resetCellQuotaStart(this, true);
		}
	}
	/**
	 * AIDL entry point. It reaches the service only between the attachService calls in onCreate
	 * and releaseResources; while it is detached, every method returns a default or does nothing.
	 */
	private static class ServiceBinder extends IVirtuosoService.Stub
	{
		private VirtuosoService service;
		public void attachService(VirtuosoService service){
			this.service = service;
		}
		
		/**
		 * Return the downloader state, reporting idle while waiting on the schedule
		 */
		@Override
		public int state() {

			if(service == null){
				return 0;
			}
			int state = service.downloader.state();
			// State 6 is reported as 1 when the authentication status is 4. If reading that status
			// throws, 6 is returned unchanged.
			if(state == 6)
			{
				int authstatus;
				try
				{
					authstatus = service.backplaneSettings.getAuthenticationStatus();
				}
				catch (Exception e)
				{
					return state;
				}
				if (authstatus == 4) {
					state = 1;
				}
			}
			return state;
		}

		/**
		 * Pause the downloader and persist the paused state
		 */
		@Override
		public void pauseDownloads() throws RemoteException {

			if(service == null){
				return;
			}
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("pauseDownloads");
			}
			// if downloads are paused we dont want a foreground notice.
			service.leaveForegroundOnPause();
			// Foreground is left before pausing, so with remove-on-pause set the notice disappears
			// as soon as the user pauses. downloader_init_state then records the choice.
			service.downloader.Pause();
			service.registry.set("downloader_init_state", "2");
		}

		/**
		 * Resume the downloader and persist the resumed state
		 */
		@Override
		public void resumeDownloads() throws RemoteException {

			if(service == null){
				return;
			}
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("resumeDownloads");
			}
			IInternalBackplaneSettings backplaneSettings = service.backplaneSettings;
			// Foreground is only taken back for an authenticated device with downloads enabled.
			if (backplaneSettings.getAuthenticationStatus() == 1 && backplaneSettings.getDownloadEnabled())
			{
				service.resumeForegroundOnResume();
			}
			
		    // Backplane status 3 with the backplane enabled forces an unlocked sync before the
		    // engine resumes.
		    if (backplaneSettings.getBackplaneAuthenticationStatus() == 3 && 
		    	!backplaneSettings.getBackplaneFeatureDisabled())
		    {
		    	service.backplaneSync(false, true, false);
		    }
 
			// The engine is resumed and state "1" stored whether or not foreground was taken.
			service.downloader.Resume();
			service.registry.set("downloader_init_state", "1");
		}
		
		/**
		 * Returns the current throughput
		 */
		@Override
		public double getCurrentThroughput() throws RemoteException {

			if(service == null){
				return 0.0;
			}
			return service.downloader.currentThroughput().mbs();
		}
		
		/**
		 * Returns the windowed throughput
		 */
		@Override
		public double getWindowedThroughput() throws RemoteException {

			if(service == null){
				return 0.0;
			}
			return service.downloader.windowedThroughput().mbs();
		}
		
		/**
		 * Returns the overall throughput
		 */
		@Override
		public double getOverallThroughput() throws RemoteException {

			if(service == null){
				return 0.0;
			}
			return service.downloader.overallThroughput().mbs();

		}
		
		/**
		 * Update test settings
		 */
		@Override
		public void setTestSettings(Bundle b) throws RemoteException {

			if(service == null){
				return;
			}
			service.downloader.setTestSettings(b);
		}
		
		/**
		 * Clear test settings
		 */
		@Override
		public void resetTestSettings() throws RemoteException {

			if(service == null){
				return;
			}
			service.downloader.clearTestSettings();
		}
	}

	/**
	 * Wakes the engine when the queue switch, queued-assets or fast-play URIs change, and forces a
	 * sync on every change while the backplane status is 3.
	 */
	private static class DownloadQueueObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private DownloaderInterfaces.IFastPlayDownloadManager fastPlayManager;
		private String authority;
		private VirtuosoService service;
		private IInternalBackplaneSettings backplaneSettings;
		
	    public DownloadQueueObserver(Context context, DownloaderInterfaces.IDownloader downloader, 
	    		DownloaderInterfaces.IFastPlayDownloadManager fastPlayManager, String authority, VirtuosoService service, 
	    		IInternalBackplaneSettings backplaneSettings) {
	        // A null handler means the resolver calls onChange on a binder thread, not on a
	        // looper.
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.fastPlayManager = fastPlayManager;
	        this.authority = authority;
	        this.service = service;
	        this.backplaneSettings = backplaneSettings;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {

	    	// Every change starts its own forced sync thread while the status is 3.
	    	if(backplaneSettings.getBackplaneAuthenticationStatus() == 3)
	    	{
			    CnCLogger.Log.dev("backplaneSync usingLock: false force: true");
	    		// try to get a sync going
	    		new Thread(new BackplaneSyncTask(false, true, false, context, authority, service)).start();
	    	}
            // Paths ending in fastplay go to the fast-play manager. queuedAssets only wakes an
            // engine in state 2. Any other path, such as dq/switch, always calls NewItem.
            if(uri.getPath().endsWith("fastplay")){
                fastPlayManager.newItem();
            }
            else if(uri.getPath().endsWith("queuedAssets"))
            {
            	if(downloader.state() == 2)
            	{
                    downloader.NewItem();
            	}
            }
            else
            {
                downloader.NewItem();
            }
	    }

	    /**
	     * notifyForDescendants is true, so a change to any child URI of these paths also triggers
	     * onChange.
	     */
	    void registerObserver()
	    {
	        context.getContentResolver().
	        	registerContentObserver(Uri.parse("content://" + authority + "/dq/switch"), true, this);
	        context.getContentResolver().
	            registerContentObserver(Uri.parse("content://" + authority + "/queue/queuedAssets"), true, this);
	        context.getContentResolver().
	        	registerContentObserver(Uri.parse("content://" + authority + "/assets/fastplay"), true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}
	
	private static class RemoteRemovalObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private String authority;
        
	    public RemoteRemovalObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.authority = authority;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
            // Remote removals call ItemRemoved with true; QueueEventObserver uses false for local
            // ones.
            downloader.ItemRemoved(true);
	    }
	    
	    void registerObserver()
	    {
	        context.getContentResolver().
	            registerContentObserver(Uri.parse("content://" + authority + "/dq/remoteremoval"), true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}

	
	private static class QueueEventObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private String authority;
        
	    public QueueEventObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.authority = authority;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	    	// A null uri counts as a removal. Changes under cancelparse match neither branch and
	    	// are ignored.
	    	if(uri == null || uri.toString().contains("removal"))
	    	{
                downloader.ItemRemoved(false);
	    	}
	    	else if (uri != null && uri.toString().contains("pause"))
	    	{
	    		try
	    		{
    				String id = uri.getPathSegments().get(2);
    				if (null != id)
    				{
    				    int vid = Integer.parseInt(id);
    				    downloader.PauseItem(vid);
    				}
	    		}
	    		catch (Exception e)
	    		{
	    			CnCLogger.Log.w("Exception handing pause item in content observer");
	    		}
	    	}
	    }
	    
	    void registerObserver()
	    {
	        context.getContentResolver().
	            registerContentObserver(Uri.parse("content://" + authority + "/dq/removal"), true, this);
	        context.getContentResolver().
	    		registerContentObserver(Uri.parse("content://" + authority + "/dq/pause"), true, this);
	        context.getContentResolver().
    			registerContentObserver(Uri.parse("content://" + authority + "/dq/cancelparse"), true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}
	
	private static class FlushStartObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private String authority;
        
	    public FlushStartObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.authority = authority;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
            downloader.FlushBegin();
	    }
	    
	    void registerObserver()
	    {
	        context.getContentResolver().
	            registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush"), true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}
	
	private static class FlushCompleteObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private String authority;
        private VirtuosoService service;
        
	    public FlushCompleteObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority, VirtuosoService service) {
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.authority = authority;
	        this.service = service;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
            // Ends the engine's flush and then releases one foreground user.
            downloader.FlushEnd();
            service.stopForegroundIfIdle();
	    }
	    
	    void registerObserver()
	    {
	        context.getContentResolver().
	            registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush_complete"), true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}
	
	/**
	 * Forwards battery, connectivity and local wifi events to the engine it was built with, and
	 * retries failed syncs. Each instance registers its own ShutdownReceiver in the constructor.
	 */
	private class ConnectivityObserver implements BatteryMonitor.IBatteryObserver, IConnectivityMonitor.IOnConnectivityChangeObserver, LocalWifiMonitor.IWifiCheckObserver
	{

        private final Context context;
        private final DownloaderInterfaces.IDownloader downloader;
        final VirtuosoService service;
        
		ConnectivityObserver(Context context, DownloaderInterfaces.IDownloader downloader)
        {
			this.service = VirtuosoService.this;
			this.context = context.getApplicationContext();
			this.downloader = downloader;
			// The shutdown filter covers the platform shutdown action and vendor quick power-off
			// actions.
			IntentFilter shutdownFilter = new IntentFilter();
		    shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
		    shutdownFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		    shutdownFilter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");
		    // The vendor power-off actions come from other apps, so the receiver is exported.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		        context.registerReceiver(new ShutdownReceiver(), shutdownFilter, Context.RECEIVER_EXPORTED);
		    } else {
		        context.registerReceiver(new ShutdownReceiver(), shutdownFilter);
		    }
        }
		
		@Override
		public void isOkay(boolean isOkay) {

			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
				CnCLogger.Log.v("received is okay from monitor [" + (isOkay ? "true]" : "false]"));
			// An okay signal re-reads the network and replays it as a connectivity change. A
			// recorded sync failure is then retried with the lock and force bits taken from
			// syncFailureFlags. Example: flags 1 retry unlocked and forced; flags 3 retry locked
			// and forced.
			if(isOkay)
			{				
                IConnectivityMonitor cm = service.connectivityMonitor;
                if (null == cm)
                	return;

                IConnectivityMonitor.INetworkInfo networkInfo = cm.getUpdatedNetworkInfo(context);
                if (null == networkInfo)
                    return;

                boolean isConnected = networkInfo.isAvailable();
                onConnectivityChange(networkInfo, isConnected);
                
                if (service.syncFailureFlags > 0)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("retrying sync due to previous failure");
                    boolean withLock = ((service.syncFailureFlags & BACKPLANE_SYNC_WITH_LOCK) == BACKPLANE_SYNC_WITH_LOCK);
                    boolean force = ((service.syncFailureFlags & BACKPLANE_SYNC_FAILURE) == BACKPLANE_SYNC_FAILURE);
                    service.backplaneSync(withLock, force, false);
                }
			}
		}
		
		@Override
		public void onConnectivityChange(IConnectivityMonitor.INetworkInfo networkInfo, boolean isConnected) {

			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
				CnCLogger.Log.v("sending onConnectivityChange to downloader");
		    // The engine hears about the change first; then the provider name, clock, sync and ad
		    // impressions follow.
		    downloader.onConnectivityChange(networkInfo, isConnected);
			service.setProviderFromNetwork(networkInfo);
            // The clock flag and the forced sync both use !isConnected with an available network.
            // The sync is only forced when no failure is pending (isOkay handles those) and the
            // backplane status is 3.
            service.clock.setConnected(!isConnected && networkInfo != null && networkInfo.isAvailable());
            if (!isConnected && networkInfo != null && networkInfo.isAvailable()) {
            	if (service.syncFailureFlags == 0 && service.backplaneSettings.getBackplaneAuthenticationStatus() == 3) {
            		service.backplaneSync(false, true, false);
            	}
			}
            // Ad impressions get the connectivity update only when ads are enabled.
            if (service.adsEnabled) {
				service.adImpressionSender.onConnectivityUpdate();
			}
		}
		
		@Override
		public void onPowerConnected() {

			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("sending onPowerConnected to downloader");
			downloader.onPowerConnected();
		}
		@Override
		public void onPowerDisconnected() {

			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("sending onPowerDisconnected to downloader");
			downloader.onPowerDisconnected();
		}
		@Override
		public void onBatteryLevelChanged(int aLevel) {

			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("sending onBatteryLevelChanged to downloader");
			downloader.onBatteryLevelChanged(aLevel);
		}

		class ShutdownReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent aIntent) {

				// Takes the cleanup permit, unregisters itself, and cleans up the engine; the
				// permit is returned in cleanupComplete only if it was taken.
				boolean hasLock = false;
				try {
					cleanupSemaphore.acquire();
					hasLock = true;
				}
				catch (InterruptedException e1) {
					// without the permit the semaphore is not released after cleanup.
				}

				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					CnCLogger.Log.i("shutdown broadcast recieved");
				
				try{
					// Unregistering here means this receiver handles at most one shutdown; an
					// exception from it is ignored.
					context.unregisterReceiver(this);
				}
				catch (Exception e){
					
				}
				
				try{
					final boolean acquiredFlag = hasLock;
		            downloader.cleanup(new DownloaderInterfaces.IDownloaderCleanupObserver()
		            {
						@Override
						public void cleanupComplete() {
							
							if (acquiredFlag) {
								cleanupSemaphore.release();
							}
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
								CnCLogger.Log.i("shutdown broadcast cleanup complete");
						}
		            });
				}
				catch (Exception e){
					
				}
			}
		}
	}
	/** Receives downloader callbacks and keeps the queue and the clients updated */
	class DownloaderEventListener implements DownloaderInterfaces.DownloaderObserver
	{
		/**
		 * Asset the engine is working on. QueuedAssetObserver refreshes it, and it is cleared when
		 * the engine goes idle or when an item completes or is removed.
		 */
		private IEngVAsset currentAsset;
		private QueuedAssetObserver queuedObserver;
		/**
		 * The thread and handler are created by the first registerQueueObserver and then reused
		 * for the listener's lifetime.
		 */
		private HandlerThread observerThread;
		private Handler observerHandler;
		final VirtuosoService service;
		
		DownloaderEventListener() {
			super();
			service = VirtuosoService.this;
			currentAsset = null;
			queuedObserver = null;
			observerThread = null;
			observerHandler = null;
		}
		
		// helper method to persist the downloader's view of an item
		private void updateQueueFromDownloader(IEngVIdentifier item, boolean downloaderIsIdle)
		{
			// Saves the engine's copy of an item; downloaderIsIdle is passed through to the queue.
			assetManager.getDownloadQueue().updateFromDownloader((IEngVAsset)item, downloaderIsIdle);
		}

		private void dispatchUpdate(IIdentifier file, boolean isFileComplete, Bundle data, DownloaderInterfaces.IDownloader downloader){
			dispatchUpdate(file, isFileComplete, data, downloader, false);
		}
		
		private void dispatchUpdate(IIdentifier file, boolean isFileComplete, Bundle data, 
				DownloaderInterfaces.IDownloader downloader, boolean skipNotification)
		{
			// Completion goes through handleFileComplete. skipNotification saves the engine copy,
			// marked idle when the engine is in state 2. Any other update only sends a change
			// notice on the queue URI.
			if (isFileComplete)
			{
				this.handleFileComplete(downloader, (IEngVAsset)file, data);
			}
			else if (skipNotification)
			{
				updateQueueFromDownloader((IEngVIdentifier)file, downloader.state() == 2);
			}
			else
			{
				// sync the provider with an oncontentchange event.
		        getApplicationContext().getContentResolver().notifyChange(assetManager.getQueue().CONTENT_URI(), null);
			}
		}
		
		private void handleFileComplete(DownloaderInterfaces.IDownloader downloader, IEngVAsset file, Bundle information) {
			
			// The item stops being pending and gets a completion time from the clock, reloaded if
			// needed, before it is marked complete.
			file.setPending(false);
			file.setCompletionTime(clock.reloadIfNeeded().timeInSeconds());
			assetManager.getDownloadQueue().markComplete(file);

			ExpiryWorker.scheduleNextExpiry(getApplicationContext());

			// record a download end for assets holding a download permission
			if (file.getDownloadPermissionCode() >= 0)
			{
				// A failed insert is logged, and the end request is scheduled either way.
				try {
			        ContentValues values = new ContentValues();
			        values.put("assetId", file.getAssetId());
			        values.put("uuid", file.getUuid());
			        values.put("reason", "COMPLETE");
			        getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), values);
				}
				catch (Exception e) {
					CnCLogger.Log.e("could not add a Download End Permission request for " + file.getAssetId());
				}
				
				// and make sure the request is scheduled
				ScheduledRequestWorker.scheduleDownloadEndPermissionRequest(getApplicationContext());
			}
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
			{
				CnCLogger.Log.dev("+handleFileComplete");
			}
			// if this file was created by a subscription, check for more files
			if (subscriptionsEnabled && file.autoCreated())
			{
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
				{
					CnCLogger.Log.dev("+handleFileComplete + file is autocreated, starting scan.");
				}
				SubscriptionsWorker.scheduleScanQueue(getApplicationContext());
			}

			if ( adsEnabled && file.adSupport() == 1 ) {
				AdRefreshWorker.processUpdatedAds(getApplicationContext(), file.getId());
			}
            // Stops watching this asset's row and clears currentAsset, since the engine moves on.
            unregisterQueueObserver();
		}

		private void handleDownloadStart(IIdentifier identifier) {
			IEngVAsset asset = (IEngVAsset) identifier;
			// The engine copy is saved with status -1 first, then compared with the stored record;
			// if the stored status differs, the copy takes it and the stored pending flag.
			asset.internalUpdateDownloadStatus(-1);
			assetManager.getDownloadQueue().updateFromDownloader(asset, false);
			IIdentifier stored = assetManager.get(identifier.getId());
			int downloadStatus = ((IAsset) stored).getDownloadStatus();
			if (asset.getDownloadStatus() != downloadStatus) {
				asset.internalUpdateDownloadStatus(downloadStatus);
				asset.setPending(((IEngVAsset) stored).isPending());
			}
			// Stored statuses 21 and 20 are logged as parse errors. The item stops being pending
			// and the engine is asked for another one.
			if (downloadStatus == 21 || downloadStatus == 20) {
				CnCLogger.Log.d("Parse error during download start, stopping");
				asset.setPending(false);
				service.downloader.NewItem();
			}
			if (currentAsset != null) {
				CnCLogger.Log.w("");
			}
			// currentAsset becomes the stored record, and a content observer is registered on its
			// row so later writes refresh it.
			if (stored != null && stored instanceof IEngVAsset) {
				currentAsset = (IEngVAsset) stored;
				registerQueueObserver();
			}
		}

		private void handleDownloadLimit(DownloaderInterfaces.IDownloader downloader, IEngVAsset asset) {
			int downloadStatus = asset.getDownloadStatus();
			// Statuses 12, 13, 14, 16 and 17 record a download_limit_reached event with the
			// network kind and a reason from limitReason; any other status records nothing.
			if (13 == downloadStatus || 17 == downloadStatus || 14 == downloadStatus || 16 == downloadStatus
					|| 12 == downloadStatus) {
				String network = CommonUtil.NetworkHelpers.isCell(getApplicationContext()) ? "cellular" : "wifi";
				IEngVEvent event = InterfaceFactory.virtuosoEvent("download_limit_reached", asset.getAssetId(),
						asset.getUuid(), network);
				event.setData(limitReason(downloadStatus));
				eventInstance.addEvent(event);
			}
		}

		private void handleDownloadError(DownloaderInterfaces.IDownloader downloader, IEngVAsset asset) {
			int downloadStatus = asset.getDownloadStatus();
			int downloadPermissionCode = asset.getDownloadPermissionCode();
			if (asset.getType() == 1 || asset.getType() == 4) {
				// For file types 1 and 4, an ordinary error adds one to the error count, while
				// permission codes -62 and -64 or status 18 set it straight to
				// MAX_DOWNLOAD_ERRORS. Example: count 1 with status 3 becomes 2; with code -62 it
				// jumps to the maximum, so the event below is recorded at once.
				if (downloadPermissionCode != -62 && downloadPermissionCode != -64 && downloadStatus != 18) {
					asset.setErrorCount(asset.getErrorCount() + 1L);
				} else {
					asset.setErrorCount(DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue());
				}
			}
			// A held download permission (code >= 0) queues a download end, schedules its request,
			// and the code is then reset to -1.
			if (downloadPermissionCode >= 0) {
				try {
					ContentValues values = new ContentValues();
					values.put("assetId", asset.getAssetId());
					values.put("uuid", asset.getUuid());
					values.put("reason", "COMPLETE");
					getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), values);
				} catch (Exception e) {
					CnCLogger.Log.e("could not add a Download End Permission request for " + asset.getAssetId());
				}
				ScheduledRequestWorker.scheduleDownloadEndPermissionRequest(getApplicationContext());
				asset.setDownloadPermissionCode(-1);
			}
			assetManager.getDownloadQueue().markErrored(asset);
			// The error event is recorded only once the count reaches the maximum. Its text names
			// the status, and limit statuses swap in a download_limit_reached event. The current
			// size is attached in every case.
			if (asset.getErrorCount() >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue()) {
				String network = CommonUtil.NetworkHelpers.isCell(getApplicationContext()) ? "cellular" : "wifi";
				IEngVEvent event = InterfaceFactory.virtuosoEvent("download_error", asset.getAssetId(),
						asset.getUuid(), network);
				switch (downloadStatus) {
					case -1:
					case 2:
						event.setData("Downloading: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 0:
						event.setData("Download Not Pending: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 1:
						event.setData("Download Pending: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 3:
					case 18:
						event.setData("Network Error: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 4:
						event.setData("Reachability Error(File or Network Not Reachable): VirtuosoService("
								+ Long.toString(downloadStatus) + ")");
						break;
					case 5:
						event.setData("File Copy Error: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 6:
						event.setData("MIME Mismatch: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 7:
						event.setData("File Size Mismatch: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 10:
						event.setData("Download Complete: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 11:
						event.setData("Asset Expired: VirtuosoService(" + Long.toString(downloadStatus) + ")");
						break;
					case 12:
					case 13:
					case 14:
					case 16:
					case 17:
						event = InterfaceFactory.virtuosoEvent("download_limit_reached", asset.getAssetId(),
								asset.getUuid(), network);
						event.setData(limitReason(downloadStatus));
						break;
					default:
						break;
				}
				event.setData((long) asset.getCurrentSize());
				eventInstance.addEvent(event);
			}
		}

		/**
		 * 12 and 13 map to account, 14 to asset and 17 to copies; anything else, such as 16, maps
		 * to external.
		 */
		private String limitReason(int downloadStatus) {
			String reason;
			switch (downloadStatus) {
				case 12:
				case 13:
					reason = "account";
					break;
				case 14:
					reason = "asset";
					break;
				case 17:
					reason = "copies";
					break;
				default:
					reason = "external";
					break;
			}
			return reason;
		}

		private void removeFile(IIdentifier identifier, String authority, boolean notify, boolean remote,
				boolean onCompleteSetRemoved, int state) {
			// createDeletionObject returns null for a null identifier, and that null is passed to
			// the file manager.
			fileManager.remove(createDeletionObject(identifier, authority, notify, remote, onCompleteSetRemoved, state));
		}

		private FileManager.FileDeletionObject createDeletionObject(IIdentifier identifier, String authority, boolean notify,
				boolean remote, boolean onCompleteSetRemoved, int state) {
			if (identifier == null) {
				return null;
			}
			String fileName = null;
			// Type 4 uses the segmented file's local base directory and type 1 its file path; any
			// other type leaves the file name null.
			if (identifier.getType() == 4) {
				fileName = ((IEngVSegmentedFile) identifier).getLocalBaseDir();
			} else if (identifier.getType() == 1) {
				fileName = ((IEngVFile) identifier).internalFilePath();
			}
			FileManager.FileDeletionObject object = fileManager.new FileDeletionObject();
			object.mAuthority = authority;
			object.mContext = getApplicationContext();
			object.mFileName = fileName;
			object.mId = identifier.getId();
			object.mNotify = notify;
			object.mUuid = identifier.getUuid();
			// remote selects the remote deletion reason; otherwise the user reason is used.
			object.mDeleteReason = remote ? FileManager.DELETION_REASON_REMOTE : FileManager.DELETION_REASON_USER;
			object.mState = state;
			object.mOnCompleteSetRemoved = onCompleteSetRemoved;
			object.mAssetId = ((IAsset) identifier).getAssetId();
			return object;
		}
		
		/**
		 * Main callback from the engine, chosen by callback type. Type 0 carries an engine status,
		 * 1 a download start, 2 and 37 progress, 3 a completion and 16 a removal. Types 4 and 6 to
		 * 15 are ignored, and any other type is logged.
		 */
		@Override
		public void downloadUpdate(DownloaderInterfaces.IDownloader downloader, int aCallbackType, Parcelable data) {
			switch(aCallbackType){
				case 0:
				{
                    Bundle b = (Bundle) data;
                    // The status object is read from the bundle; the same bundle is rewritten
                    // below before the status is broadcast.
                    VirtuosoEngineStatus status = (VirtuosoEngineStatus)b.getParcelable("download_update_data");
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("Got status " + status.status());
                    }
                    ((IInternalPlaylistManager) assetManager.getPlaylistManager()).handleEngineStatusChange(status);
                    // The playlist manager has already seen this status before the branches below
                    // act on it.
                    int engineStatus = status.status();
                    // IDLE drops the current asset. With the forced-idle extra, this callback
                    // returns before the status broadcast and before any stop notification.
                    if (engineStatus == Common.EngineStatus.IDLE)
                    {
                    	unregisterQueueObserver();
						currentAsset = null;
						if (status.extras().getBoolean("forceIdleOnNewItemAfterDeleteDuringIdle"))
						{
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("Got EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE");
							return;
						}
                    }
                    else if (engineStatus == Common.EngineStatus.BLOCKED || engineStatus == Common.EngineStatus.ERROR)
                    {
                    	// Blocked reasons 4 and 5, which sendDownloadBlockedEvent counts as disk
                    	// limits, post a 5-second storage retry through retryHandler.
                    	if (engineStatus == Common.EngineStatus.BLOCKED)
                    	{
                            Bundle extras = status.extras();
                            if (null != extras) {
                                int reason = extras.getInt("failure_reason");
                                if (reason == 5 || reason == 4) {
								   scheduleDefaultRetry();
                                }
                            }
                    	}
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Got error status");
                    	IAsset asset = (IAsset)status.extras().getParcelable("virtuoso_file");
                    	IIdentifier file = null;
                        if(asset == null)
                        {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                CnCLogger.Log.v("Null File sent when reporting update");
                        }
                        else
                        {
                        	// Status 5 with nothing downloaded empties the stored path or base
                        	// directory; getItemBundle regenerates paths before each download.
                        	if(asset.getDownloadStatus() == 5 && asset.getCurrentSize() <= 0.0)
                        	{
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("***** Resetting file path");
                                if (asset.getType() == 1) {
		                            ((IEngVFile)asset).setFilePath("");
	                        	}
                                else if (asset.getType() == 4) {
		                            ((IEngVSegmentedFile)asset).setLocalBaseDir("");
	                        	}
                        	}
                        	// The stored record decides whether the error or limit handling below
                        	// runs; an unknown asset skips it.
                        	file = assetManager.get(asset.getId());
                        }
                        if(file != null)
                        {
                        	// ERROR goes through error handling. BLOCKED records any limit
                        	// event and persists the copy as not idle.
                        	if(Common.EngineStatus.ERROR == status.status())
                        	{
                        		// ERROR goes through the error-count and event handling.
                        		this.handleDownloadError(downloader, (IEngVAsset)asset);
                        	}
                        	else
                        	{
                        		// catch any cases of recoverable errors.
                        		this.handleDownloadLimit(downloader, (IEngVAsset)asset);
			    		        this.updateQueueFromDownloader((IEngVIdentifier)asset, false);
                        	}
				
			    		    // The record is read again after the update, so currentAsset and the
			    		    // outgoing status carry the saved copy.
			    		    file = assetManager.get(asset.getId());
			    		    currentAsset = (IEngVAsset) file;
                        }
                        // The status extras are rewritten with that record, or null if the asset
                        // was not found, before they are broadcast.
                        status.extras().putParcelable("virtuoso_file", file);
                        b.putParcelable("download_update_data", status);
                    }

					// Every status that gets past the forced-idle return is broadcast to clients
					// here.
					downloader.broadcastStatus();

					// Status 6 runs a license check unless the authentication status is 4. An
					// invalid license marks the backplane settings (when the backplane is enabled)
					// and goes to handleLicenseError; a valid one restarts both managers.
					if (status.status() == 6 && service.backplaneSettings.getAuthenticationStatus() != 4)
					{
					    // check our license for validity
						Common.LicenseError licenseError = new CommonUtil.LicenseVerifier().verify().getLicenseState();
					    if(licenseError.getError() != 0)
					    {
					    	if (!service.backplaneSettings.getBackplaneFeatureDisabled())
					    	{
					    		service.backplaneSettings.setInvalidLicense();
					    	}
					    	service.handleLicenseError(licenseError.getError());
					    }
					    else
					    {
						    // try a restart
                            service.downloader.NewItem();
                            service.fastPlayManager.newItem();
					    }
					}
					switch(status.status())
                    {
                        case Common.EngineStatus.IDLE:
                        case Common.EngineStatus.PAUSED:
                        case Common.EngineStatus.DISABLED:
                        case Common.EngineStatus.BLOCKED:
                        case Common.EngineStatus.ERROR:
                        case Common.EngineStatus.AUTH_FAILURE:
                        {
                            // notify any interested listeners of stopped status
                            Bundle bundle = new Bundle();
                            Bundle extras = status.extras();
							String fileId = "";
							boolean doNotify = true;
							int reason = 14;
                            // DO_NOT_ISSUE_STOP_NOTIFICATON in the extras suppresses the client
                            // notice. With null extras, doNotify stays true and the default reason
                            // 14 is used for the blocked event.
                            if( extras != null && (doNotify = !extras.containsKey("DO_NOT_ISSUE_STOP_NOTIFICATON")) )
                            {
								IIdentifier identity = (IIdentifier) extras.getParcelable("virtuoso_file");
								if(identity != null)
								{
									fileId = identity.getUuid();
									bundle.putParcelable("notification_file", identity);										
								}
                                bundle.putInt("notification_download_stop_reason", extras.getInt("failure_reason"));
                                reason = extras.getInt("failure_reason");
                            }
							// Every status but IDLE records a blocked event for currentAsset. Status
							// IDLE cleared currentAsset above, and a null asset records nothing.
							if (status.status() != Common.EngineStatus.IDLE)
							{
								VirtuosoService.sendDownloadBlockedEvent(status.status(), reason, currentAsset, 
										getApplicationContext(), authority);
							}
    						if( doNotify )
    						{
    	                        // The queue length is read at notice time so clients see how many
    	                        // items remain.
    	                        int queueLength = assetManager.getDownloadQueue().size();
    	                        bundle.putInt("notification_num_queued_files", queueLength);
    	                        bundle.putInt("notification_engine_status", status.status());
    	                        // Only a blocked status with a failure reason adds the translated
    	                        // blocked reason.
    	                        if (status.status() == Common.EngineStatus.BLOCKED && extras != null && extras.containsKey("failure_reason")) {
                            		bundle.putInt("notification_engine_blocked_reason", CommonUtil.FileDownloadCompletion.EngineBlockedReason(status.extras().getInt("failure_reason")));
    	                        }
    	                        String stopped = ".NOTIFICATION_DOWNLOAD_STOPPED";
    	                        // PAUSED is reported to clients as paused rather than stopped.
    	                        if (status.status() == Common.EngineStatus.PAUSED) {
                                	stopped = ".NOTIFICATION_DOWNLOADS_PAUSED";
                                }
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                    CnCLogger.Log.v("com.briridor.virtuososdk.NOTIFICATION SEND notification: [" + downloader.authority() + stopped + "] for file [" + fileId + "]");
                                Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
                                // Broadcast as '<engine authority>.NOTIFICATION_DOWNLOAD_STOPPED'
                                // or '.NOTIFICATION_DOWNLOADS_PAUSED' to the client receiver; the
                                // same event then updates the foreground notice.
                                CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + stopped, bundle, classes);
                                
								IAsset f = (extras != null) ? (IAsset) extras.getParcelable("virtuoso_file") : null;
                                updateForegroundNotice(downloader.authority() + stopped, bundle, f);
    						}
    						break;
                        }
                        default:
                        	break;
                    }
					return;
                }

				case 1:
				{
					Parcelable parcel = ((Bundle)data).getParcelable("download_update_data");
					IAsset file = (IAsset) parcel;
					// The start is processed only for items the asset manager still knows.
					IIdentifier identifier = assetManager.get(file.getId());
					if(identifier != null)
					{
						this.handleDownloadStart(file);
						// Clients hear about a start only for items with content state 0.
						if(identifier instanceof IEngVAsset && ((IEngVAsset)identifier).getContentState() == 0)
                    	{
	    	                int queueLength = assetManager.getDownloadQueue().size();

	    	                Bundle bundle = new Bundle();
	    	                bundle.putParcelable("notification_file", parcel);
	    	                bundle.putInt("notification_num_queued_files", queueLength);
	    	                Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
	    	                CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + ".NOTIFICATION_DOWNLOAD_START", bundle, classes);
							updateForegroundNotice(downloader.authority() + ".NOTIFICATION_DOWNLOAD_START", bundle, file);
						}
					}
					return;
				}

				case 2:
				case 37:
				{
					Bundle b = (Bundle) data;
					Parcelable parcel = b.getParcelable("download_update_data");
					IAsset file = (IAsset) parcel;
	                // Progress is handled only for items with content state 0. Type 37 only saves
	                // the update; type 2 saves it and notifies clients unless the engine is in
	                // state 2.
	                if (file != null && ((IInternalQueue)assetManager.getQueue()).contentstate(file.getId()) == 0 ) {
	                	if( 37 == aCallbackType )
	                	{
                            dispatchUpdate(file, false, b, downloader, true);
	                	}
	                    else if( downloader.state() != 2)
	                    {
	                    	dispatchUpdate(file, false, b, downloader, true);
							// send notice of update as if it was from the manager
							IEngVAsset found = findAsset( file.getId() ); 
							if(found != null && found instanceof IEngVAsset && found.getContentState() == 0)
		                    {
		                    	int queueLength = assetManager.getDownloadQueue().size();
								Bundle bundle = new Bundle();
								bundle.putParcelable("notification_file", parcel);
			                    bundle.putInt("notification_num_queued_files", queueLength);
			                    Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
			                    CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", bundle, classes);
								updateForegroundNotice(downloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", bundle, file);
		                    }				
	                    }
	                }
				    return;
				}

				case 3:
				{
					Bundle b = (Bundle) data;
					Parcelable parcel = b.getParcelable("download_update_data");
					IAsset a = (IAsset) parcel;
					IAsset stored = (IEngVAsset)assetManager.get(a.getId());
	                if(stored != null)
	                {
                        // If either the stored record or the engine copy is expired (status 11),
                        // the engine copy is marked expired, its size is zeroed when it is a plain
                        // file, and its files are removed with state 3 before completion is
                        // handled.
                        if(stored.getDownloadStatus() == 11 || a.getDownloadStatus() == 11)
                        {
                            // an expired file is removed from disk
                            ((IEngVAsset)a).setDownloadStatus(11);
                            if (a.getType() == 1) {
								((IEngVFile)a).setCurrentSize(0.0);
							}
                            this.removeFile(a, downloader.authority(), true, false, true, 3);
                        }
                        // Completion is saved before clients are told, so receivers find the
                        // completed record.
                        this.dispatchUpdate(a, true, b, downloader);
                        Bundle bundle = new Bundle();

						bundle.putParcelable("notification_file", parcel);
                        Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
                        CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + ".NOTIFICATION_DOWNLOAD_COMPLETE", bundle, classes);
                        ((IInternalPlaylistManager) assetManager.getPlaylistManager()).processAssetDownloadComplete(stored.getAssetId(), clock.time());
                        // The foreground notice is updated last, from the same completion event.
                        updateForegroundNotice(downloader.authority() + ".NOTIFICATION_DOWNLOAD_COMPLETE", bundle, a);
	                }
	                // Runs even when the asset was not found, so the engine never keeps watching a
	                // finished row.
	                unregisterQueueObserver();
					return;
				}

				// These callback types carry nothing this listener acts on.
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					return;
					
				case 16:
                { 
                    Bundle b = (Bundle) data;
					IIdentifier id = (IIdentifier) b.getParcelable("virtuoso_file");
					if(id == null)
					{
						// without a file signal a deletion run instead
						CnCLogger.Log.w("EItemDownloadRemoved called with no file as extra data. signalling deletion run");
						// Without a file, listeners on the assets/deletion URI are notified
						// instead, and nothing is removed here.
						resolver.notifyChange(Uri.parse("content://" + authority + "/assets/deletion"), null);
						return;
					}
					boolean deleteFile = true;
                    IAsset file = (IEngVAsset)id;
                    // tag 2 marks a remote removal and 1 a local one; an expired file switches it
                    // to 3.
                    int tag = (b.containsKey("INTERNAL_FILE_REMOVED_REMOTE")) ? 2 : 1;
                    // Statuses -2 and 21 keep their files, and the listed statuses remove them.
                    // Any unlisted status is logged as illegal and returns without removing
                    // anything or unregistering.
                    switch (file.getDownloadStatus())
                    {
                        // we don't delete these files
                        case -2: 
                        case 21: 
                        	deleteFile = false;
                        	break;
                        case -1:
                        case 1:
                        case 2:
                        case 15:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("no error on file removing it from disk");
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 18:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("Download Completed with error removing file as requested");
                            break;
                        case 10: 
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("Download Completed removing file on disk");
                            break;
                        case 11:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("expired file removing it only from disk");
                            tag = 3;
                            break;
                        case 13: 
                        case 14: 
                        case 16: 
                        case 17: 
                        case 19:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.i("asset permission denied on file removing it from disk");
                            break;
                        default:
                            CnCLogger.Log.e("ILLEGAL STATE: unhandled file error condition.");
                            return;
                    }
                    
                    // The notify and on-complete-set-removed flags are always set; only the remote
                    // reason and the state tag vary.
                    if(deleteFile)
                    {
                        removeFile(id, downloader.authority(), true, b.containsKey("INTERNAL_FILE_REMOVED_REMOTE"), true, tag);
                    }
                    // The asset row stops being watched once the item is removed.
                    unregisterQueueObserver();
                    return;
                }
					
				default:
					CnCLogger.Log.e("unhandled download callback type " + aCallbackType);
					return;
			}
		}
		
        @Override
        public void quotaUpdate(DownloaderInterfaces.IDownloader downloader, Bundle aBundle)
        {
            if (aBundle == null)
            {
                return;
            }
            // Only bearer mode 2 counts towards the cellular quota; other modes and a null bundle
            // change nothing.
            int mode = aBundle.getInt("bearer", 0);
            if (2 == mode)
            {
                // add to the cell quota
                double val = CommonUtil.usedCellQuota(registry) + aBundle.getInt("bearer_data_usage", 0);
                // Stored as text from a double sum. Example: 1500 already used plus
                // bearer_data_usage 500 stores "2000.0".
                registry.set("cell_quota_used", "" + val);
                CnCLogger.Log.dev("UPDATED CELLQUOTA USAGE");
                storageInfo.update();
            }
        }
        
        @Override
        public void segmentsComplete(DownloaderInterfaces.IDownloader downloader, Bundle info)
        {
            // just send a broadcast with the data
            if (downloader.state() != 2)
            {
	            // Not forwarded while the engine is in state 2; otherwise the info is tagged with
	            // the client package and broadcast to the client receiver.
	            info.putString("com.briridor.virtuososdk.client.pckg", downloader.authority());

	            String event = downloader.authority() + "." + "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK";
	            Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
	            CommonUtil.Broadcasts.sendBroadcast(event, info, classes);
            }
        }
        
        @Override
        public void hlsProgressUpdate(DownloaderInterfaces.IDownloader downloader, Bundle info, boolean fileComplete) 
        {
        	// refAsset is the engine's copy; asset is the stored record, or currentAsset when the
        	// ids match.
        	IEngVSegmentedFile refAsset = (IEngVSegmentedFile)info.getParcelable("virtuoso_file");
        	
        	IEngVAsset asset = findAsset(refAsset.getId());
        	if (asset != null)
        	{
	            // A successful segment while downloading (status 2 or -1) resets the copy's error
	            // count to 0.
	            if (info.getBoolean("download_success", false) &&
	            	(refAsset.getDownloadStatus() == 2 || refAsset.getDownloadStatus() == -1)) {
	            	refAsset.setErrorCount(0L);
	            }
        		// If the stored record is no longer pending or has status 21 or 19, the engine
        		// copy takes that status and the engine moves on to another item; status 19 sets
        		// the error count to 3, and other statuses clear pending.
        		if (asset.isPending() == false || asset.getDownloadStatus() == 21 || asset.getDownloadStatus() == 19) 
        		{
                    refAsset.setDownloadStatus(asset.getDownloadStatus());
                    if (asset.getDownloadStatus() == 19) {
                    	refAsset.setErrorCount(3L);
                    } else {
						refAsset.setPending(false);
					}
                    
					service.downloader.NewItem();
        		}
        		
        		if (asset instanceof IEngVSegmentedFile)
        		{
        			IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)asset;
                	// An engine copy still at -1 takes status 2 and the segment totals once the
                	// stored record shows 2.
                	if(refAsset.getDownloadStatus() == -1 && 
                		segmentedFile.getDownloadStatus() == 2 )
                	{
                		refAsset.setDownloadStatus(2);
                		refAsset.updateTotalCounts(segmentedFile.getTotalSegments(), segmentedFile.getTotalVideoSegments());
                	}
                	
                	// correct an underestimated segment total
                	if((segmentedFile.getTotalSegments() > refAsset.getTotalSegments())
                	    || (segmentedFile.getTotalVideoSegments() > refAsset.getTotalVideoSegments()))
                	{
                		// Totals only grow here; a smaller stored total never overwrites the
                		// engine's count.
                		refAsset.updateTotalCounts(segmentedFile.getTotalSegments(), segmentedFile.getTotalVideoSegments());
                	}
    				// update the expected size
                	if (segmentedFile.getDownloadStatus() != -1 && !fileComplete)
    				{
    					// The expected size is copied only for a started, unfinished download, and
    					// the copy then recomputes it.
    					refAsset.setExpectedSize(segmentedFile.getExpectedSize());
    				    refAsset.updateExpectedSize();
    				}
        		}

        		// Completed updates are not saved here; the completion callback handles them.
        		if (!fileComplete)
        		{
        			// fileComplete is false inside this block, so the idle flag reduces to whether
        			// the engine is in state 2.
        			boolean updateCompleteOrIdle = (downloader.state() == 2 || fileComplete);
        			this.updateQueueFromDownloader(refAsset, updateCompleteOrIdle);
        		}
        		
    			// notify clients of the update unless paused
    			if (downloader.state() != 2 && !fileComplete)
                {
                	// Clients get progress only for items with content state 0, and only while the
                	// engine is not in state 2.
                	if (asset.getContentState() == 0)
                	{
                    	int queueLength = assetManager.getDownloadQueue().size();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("notification_file", refAsset);
                        bundle.putInt("notification_num_queued_files", queueLength);
						Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
                        CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", bundle, classes);
					    updateForegroundNotice(downloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", bundle, refAsset);
                	}
                }
        	}
        }
		
        @Override
		public void saveFileState(DownloaderInterfaces.IDownloader downloader, Bundle bundle, boolean storageOperations)
		{
            // storageOperations is passed through as the idle flag of the queue update.
            this.updateQueueFromDownloader((IEngVIdentifier)bundle.getParcelable("virtuoso_file"), storageOperations);
		}
		
		IEngVAsset findAsset(int id) {
			// Returns the cached currentAsset when the id matches; otherwise it returns the stored
			// record only if it is an IEngVAsset, else null.
			if (null != currentAsset && currentAsset.getId() == id)
			{
				return currentAsset;
			}
			else
			{
				// look for the asset
				IIdentifier file = assetManager.get(id);
				if (file instanceof IEngVAsset )
				{
					return (IEngVAsset)file;
				}
			}
			return null;
		}
		void registerQueueObserver()
		{
			// Any earlier registration is removed first, so the observer watches one asset row at
			// a time.
			if (null != queuedObserver)
			{
				queuedObserver.unregisterObserver();
			}
			if (null == observerHandler)
			{
				// create a message handler thread to support observer updates
				observerThread = new HandlerThread("VirtuosoServiceObserverUpdate");
				// Priority 8 sits between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10).
				observerThread.setPriority(8);
				try
				{
					observerThread.start();
				}
				catch (IllegalStateException e)
				{
					CnCLogger.Log.e("Failed to start message handler thread on service. Content observer will not update");
				}
				// The handler binds to the thread's looper, so observer callbacks run on that
				// thread.
				observerHandler = new Handler(observerThread.getLooper());
			}
			// One observer is created and then re-registered for each new asset.
			if (null == queuedObserver)
			{
				queuedObserver = new QueuedAssetObserver(observerHandler, service, service.authority, this);
			}
			if (null != currentAsset)
			{
				// With no current asset the observer stays unregistered.
				queuedObserver.registerForAsset(currentAsset.getId());
			}
		}
		void unregisterQueueObserver()
		{
			if (null != queuedObserver)
    		{
				queuedObserver.unregisterObserver();
        	}
			// Clearing here also stops findAsset from returning a stale cached record.
			currentAsset = null;
		}
		void refreshAsset()
		{
			// Synchronized on the listener. When the watched row changes, currentAsset is replaced
			// with the latest stored record.
			synchronized (this) {
				if (null != currentAsset)
				{
					// updated record, refresh items
					IIdentifier file = assetManager.get(currentAsset.getId());
					if (file != null && file instanceof IEngVAsset)
					{
							currentAsset = (IEngVAsset)file;
					}
				}
			}
		}
	}

	private static class QueuedAssetObserver extends ContentObserver
	{

		private Context context;
		private String authority;
		private DownloaderEventListener listener;
		
	    /**
	     * Built with the listener's HandlerThread handler, so refreshes run off the main thread.
	     */
	    public QueuedAssetObserver(Handler handler, Context context, String authority, DownloaderEventListener listener) {
	        super(handler);
	        this.context = context;
	        this.authority = authority;
	        this.listener = listener;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	    	this.listener.refreshAsset();
	    }

	    void registerForAsset(int assetId)
	    {
	        context.getContentResolver().
        		registerContentObserver(ContentUris.withAppendedId(Uri.parse("content://" + authority + "/queue/queuedAsset"), assetId), 
        				true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}

	private static class AssetContentObserver extends ContentObserver
	{

		private Context context;
        private DownloaderInterfaces.IDownloader downloader;
		private String authority;
        private VirtuosoService service;
        
	    public AssetContentObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority, VirtuosoService service) {
	        super(null);
	        this.context = context;
	        this.downloader = downloader;
	        this.authority = authority;
	        this.service = service;
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	    	
	    	service.resetMadPermissions();
	    	service.resetMadPermissions();
	    	
            // Any change clears MAD denials and resumes an engine not in state 2; only deletion
            // paths also make the ad fetcher re-check assets.
            if (service.adsEnabled && uri.getPath().endsWith("deletion")) {
          		service.adVideoFetcher.checkAssetUpdate();
          	}

	    	if(downloader.state() != 2){
	            downloader.Resume();
	        }
	    }

	    void registerObserver()
	    {
	        // Changes to downloaded assets and deletions both count as events that can unblock
	        // downloads.
	        context.getContentResolver().
	        	registerContentObserver((Uri.parse("content://" + authority + "/assets/downloaded")), 
	        			true, this);
	        context.getContentResolver().
	        	registerContentObserver((Uri.parse("content://" + authority + "/assets/deletion")), 
	        			true, this);
	    }
	    void unregisterObserver()
	    {
	        context.getContentResolver().unregisterContentObserver(this);
	    }
	}

	private static class AdVideoContentObserver extends ContentObserver
	{

		private Context context;
		private AdVideoFetcher adVideoFetcher;
		private String authority;

		public AdVideoContentObserver(Context context, AdVideoFetcher fetcher, String authority) {
			super(null);
			this.context = context;
			this.adVideoFetcher = fetcher;
			this.authority = authority;
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Every change to the ad media queue URI makes the fetcher update.
			adVideoFetcher.update();
		}

		void registerObserver()
		{
			context.getContentResolver().
				registerContentObserver(AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority),
					true, this);
		}
		void unregisterObserver()
		{
			context.getContentResolver().unregisterContentObserver(this);
		}
	}

	/** Handles backplane responses */
	private static final class BackplaneReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
	{
        /**
         * Handles backplane result broadcasts, prefixed with the authority, for registration,
         * unregistration, sync and remote wipe.
         */
        private final Context context = CommonUtil.getApplicationContext();
        private final String authority;
		private final IInternalAssetManager assetManager;
        private final VirtuosoService service;
		private final IInternalBackplaneSettings backplaneSettings;
		private final IRegistryInstance registry;
        
		/**
		 * The resolver argument is not kept; the handler reads the asset manager, settings and
		 * registry from the service.
		 */
		public BackplaneReceiverHandler(String authority, ContentResolver resolver, VirtuosoService service) {

			super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class, new Intent[0]);

			this.authority = authority;
			this.service = service;
            this.assetManager = service.assetManager;
            this.backplaneSettings = service.backplaneSettings;
            this.registry = service.registry;
		}

		private void handleUnregistered(final Bundle bundle)
		{
            // Runs on a new thread. A failed unregistration only forwards the result to clients,
            // and only when it was not a remote wipe. Success deletes all assets, resets the
            // backplane settings with authentication status -1 for a wipe or -2 otherwise, zeroes
            // the used cell quota, and sends REMOTE_KILL or DEVICE_UNREGISTRATION.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    bundle.getString("com.briridor.virtuososdk.client.pckg");
                    boolean remoteWipe = bundle.getBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote");
                    if(bundle.getBoolean("did_fail", false) == true)
                    {
                        if(remoteWipe == false)
                        {
                            // just send the message not clear anything
                            String event = authority + "." + "virtuoso.intent.action.DEVICE_UNREGISTRATION";
                            CommonUtil.Broadcasts.sendBroadcast(event, bundle, VirtuosoContentBox.ClientMessageReceiver.class);
                        }
                        return;
                    }

                    // clear all assets and reset the backplane state
                    assetManager.deleteAll();

                    ((BackplaneSettings) backplaneSettings.reset())
                                     .setAuthenticationStatus((remoteWipe) ? -1 : -2)
                                     .save();

                    // Used cellular quota starts again from "0" after unregistration.
                    registry.set("cell_quota_used", "0");

                    if(remoteWipe)
                    {
                        String event = authority + "." + "virtuoso.intent.action.REMOTE_KILL";
                        CommonUtil.Broadcasts.sendBroadcast(event, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                    else
                    {
                        String event = authority + "." + "virtuoso.intent.action.DEVICE_UNREGISTRATION";
                        CommonUtil.Broadcasts.sendBroadcast(event, bundle, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }
            }).start();
		}

		@Override
		public void handleMessage(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();
			if(action == null){
                CnCLogger.Log.e("VirtuosoService-BackplaneApiReceiver onReceive(): null action");
                return;
            }
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            	CnCLogger.Log.d("VirtuosoService-BackplaneApiReceiver got action [" + action + "]");

			final Bundle b = aIntent.getExtras();
			// Only intents with extras that name the client package are processed.
			if(b!=null)
			{
				if(b.getString("com.briridor.virtuososdk.client.pckg") != null)
				{
					// The device is already registered, so a forced sync starts on a new thread.
					if(action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY"))
					{
						new Thread(new BackplaneSyncTask(false, true, false, this.context, this.authority, this.service)).start();
					}
					else if(action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"))
					{
						// Authentication is only set on success, but clients are told the result
						// and a forced sync runs either way.
						if(!b.getBoolean("did_fail"))
						{
						    backplaneSettings.setAuthenticated();
						}

						String event = authority + "." + "virtuoso.intent.action.DEVICE_REGISTRATION";
	                    Class[] classes = { VirtuosoContentBox.ClientMessageReceiver.class };
	                    CommonUtil.Broadcasts.sendBroadcast(event, b, classes);

						service.backplaneSync(false, true, false);

						// Subscription seeding is checked after every registration result when
						// subscriptions are enabled.
						if (service.subscriptionsEnabled) {
							SubscriptionsWorker.checkSubscriptionsSeeded(this.context);
						}
					}
					else if(action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE"))
					{
                        handleUnregistered(b);
					}
					else if( action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"))
					{
					    // A failed sync with failure_reason_code 5 passes license_failure_reason
					    // to handleLicenseError; other failures are dropped.
					    if (b.getBoolean("did_fail"))
					    {
							if (b.getInt("failure_reason_code") == 5)
							{
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				                    CnCLogger.Log.d("Backplane Sync failed due to license failure.");
								service.handleLicenseError(b.getInt("license_failure_reason"));
							}
							return;
					    }

				        // set our last sync so we know that we have talked to the backplane
				        registry.set("lsync", Long.toString(System.currentTimeMillis()));
				        // lsync, written just above, is the time BackplaneSyncTask reads for the
				        // 24-hour reminder rule.
				        backplaneSettings.setAuthenticated();

						// Pending events are uploaded on a new thread after each successful sync.
						new Thread(new Runnable() 
						{
				            @Override
				            public void run() 
				            {
				            	TrafficStats.setThreadStatsTag(-301989888);
					            new LogEvents(service.eventInstance).executeToJson(context, new Bundle());
			              	}
				        }).start();

					    // deal with any file deletions.
					    if(b.containsKey("delete_asset_arr"))
					    {
					    	// One asset id can match several local records, and each of them is
					    	// remote-deleted.
					    	String [] assetIds = b.getStringArray("delete_asset_arr");
					    	for( String assetId : assetIds ){
					    		for (IIdentifier asset : assetManager.getByAssetId(assetId)) {
					                assetManager.remotedelete((IAsset)asset);
								}
					    	}
					    }
					}
        			else if(!action.equals("virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE"))
        			{
						// A remote wipe first uploads pending events and then sends a
						// RegisterRequest(false, true) under backplaneLock; other unknown actions
						// are logged.
						if(action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE"))
						{
							// send outstanding events, then run the remote wipe registration request
							new Thread(new Runnable()
							{
								@Override
								public void run() {
									b.getString("com.briridor.virtuososdk.client.pckg");
	        						new LogEvents(service.eventInstance).executeToJson(context, new Bundle());
	                        
									try {
										service.backplaneLock.lock();
										new RegisterRequest(false, true).executeToJson(context, new Bundle());
									}
									finally {
										service.backplaneLock.unlock();
									}
								}
							}).start();
						}
						else
						{
						    CnCLogger.Log.e("unhandled backplane action");
						}
        			}
				}
				else
				{
					CnCLogger.Log.e("no client in extras");
				}
			}
		}
	}
	/**
	 * Error 4 forces a sync after 40 seconds, and error 10 rechecks the license after 20 seconds;
	 * other codes are only logged.
	 */
	private void handleLicenseError(int error) {
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Handling the license error: " + error);
		switch (error) {
			case 4:
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Forcing a sync in 40 seconds due to previous license error :LICENSE_NO_LICENSE");
				scheduler.schedule(new BackplaneSyncTask(false, true, false, getApplicationContext(), this.authority, this), 40L, TimeUnit.SECONDS);
				break;
			case 10:
				// Check time and verify license again in 20 seconds.
				scheduler.schedule(new LicenseRecheckTask(), 20L, TimeUnit.SECONDS);
				break;
			default:
				CnCLogger.Log.w("SDK cannot handle license error: "+error);
				break;
		}
	}

	class LicenseRecheckTask implements Runnable {
		final VirtuosoService service;
		LicenseRecheckTask(){
			service = VirtuosoService.this;
		}
		@Override
		public void run() {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Verifying license due to previous license error :LICENSE_FAIL_NON_TRUSTED_TIME");
	    	// Checks only while the backplane status is 3. Error 10 again schedules another check
	    	// 20 seconds later; error 0 marks the device authenticated and restarts both managers,
	    	// the downloader only when its state is not 2.
	    	if (service.backplaneSettings.getBackplaneAuthenticationStatus() == 3) {
				Common.LicenseError licenseError = new CommonUtil.LicenseVerifier().verify().getLicenseState();
			    if(licenseError.getError() == 10)
			    {
			    	// force another check in 20 seconds.
			    	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("VSame error [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify in 20");
			    	
			    	service.scheduler.schedule(service.new LicenseRecheckTask(), 20L, TimeUnit.SECONDS);
			    }
			    else if( licenseError.getError() == 0){
			    	service.backplaneSettings.setAuthenticated();
			    	if (service.downloader != null && service.downloader.state() != 2) {
			    		service.downloader.NewItem();
					}
			    	if (service.fastPlayManager != null) {
			    		service.fastPlayManager.newItem();
					}
				}
			}
		}
	}

	/**
	 * Records a custom download_blocked event for an asset; a null asset records nothing.
	 */
	private static void sendDownloadBlockedEvent( int status, int errorReason, IEngVAsset asset, Context context, String authority ) {
		if (asset == null) {
			return;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		IEngVEvent event = InterfaceFactory.virtuosoEvent("download_blocked");
		event.setCustom();
		event.setAssetId(asset.getAssetId());
		event.setAssetUuId(asset.getUuid());
		// Each limit category is "1" only for its own reason codes. Example: reason 5 sets
		// disk_limits to "1" and every other category to "0".
		data.put("account_limits", (errorReason == 20 || errorReason == 21 || errorReason == 24) ? "1" : "0");
		data.put("authentication", (errorReason == 18) ? "1" : "0");
		data.put("device_limits", (errorReason == 19) ? "1" : "0");
		data.put("disk_limits", (errorReason == 5 || errorReason == 4) ? "1" : "0");
		data.put("network_limits", (errorReason == 7 || errorReason == 6) ? "1" : "0");
		data.put("battery_limits", (errorReason == 3) ? "1" : "0");
		data.put("cellular_limits", (errorReason == 1) ? "1" : "0");
		// Engine status 2 or 3 maps to "2", 4 to "3", 5 to "4" and 6 to "5"; any other status maps
		// to "3".
		switch(status){
		case 2:
		case 3:
			data.put("engine_status","2" );
		      break;
		case 4:
			data.put("engine_status", "3");
		      break;
		case 5:
			data.put("engine_status", "4");
			break;
		case 6:
			data.put("engine_status", "5");
			break;
        default: 
        	data.put("engine_status", "3");
        	break;
		}
		event.setData(data);
		event.save(context, authority);
	}
    private void resetMdaPermissions()
    {
    	assetManager.getDownloadQueue().resetMDAPermissionsOnAssets();
    }
    private void resetMadPermissions()
    {
    	assetManager.getDownloadQueue().resetMADPermissionsOnAssets();
    }
    private void resetAllPermissions()
    {
    	assetManager.getDownloadQueue().resetAllPermissionsOnAssets();
    }
    private void resetMacPermissions()
    {
    	assetManager.getDownloadQueue().resetMACPermissionsOnAssets();
    }
	private void cancelRetry()
	{
		// Removes only pending BACKPLANE_SYNC_FAILURE messages; releaseResources calls it before
		// setting retryHandler to null.
		retryHandler.removeMessages(BACKPLANE_SYNC_FAILURE);
	}
	private void rescheduleRetry(long timeout)
	{
		// Cancelling before sending leaves a single retry pending.
		cancelRetry();
		this.sendRetryMessage(timeout);
	}
	private void scheduleDefaultRetry()
	{
		// Default storage retry delay of 5000 ms.
		sendRetryMessage(5000L);
	}
	private void sendRetryMessage(long timeout)
	{
		// obj carries this service so the static handler can call back into it.
		Message msg = new Message();
		msg.what = VirtuosoService.BACKPLANE_SYNC_FAILURE;
		msg.obj = this;
		retryHandler.sendMessageDelayed(msg, timeout);
	}
	/** Retries the downloader once storage is available again, otherwise retries later */
	private void handleRetryMessage(Message aMsg)
	{
		// Without storage info, or with no space, another 5-second retry is posted; with any space
		// the engine retries at once.
		ClientStorageInfo info = storageInfo;
		if (info == null)
		{
			scheduleDefaultRetry();
			return;
		}
		info.update();
		if (storageInfo.getAvailable() > 0.0)
		{
			downloader.RetryOnStorageChange();
		}
		else
		{
			scheduleDefaultRetry();
		}
	}
	protected void doUnregister() {
		
    	// Another registration or unregistration in progress makes this call a no-op.
    	if(registrationThread != null){
            // do nothing.
            CnCLogger.Log.w("registration requst outstanding");
            return;
        }
        // Authentication status 0 or below means the client was never registered, so nothing is
        // sent.
        if(backplaneSettings.getAuthenticationStatus() <= 0){
            CnCLogger.Log.d("deregistering client not registered no point in going further");
            return;
        }

        Runnable r = new Runnable()
		{
            @Override
            public void run()
            {
        		// Cleared at the start of run, so a new request can be accepted while this one is
        		// still working.
        		registrationThread = null;

                // try to send an events before we unregister the client
        		new LogEvents(eventInstance).executeToJson(getApplicationContext(), new Bundle());

                // claim the lock for Backplane operations
                try
                {
                    // Pending events go out before the lock is taken; only the unregister request
                    // runs under it.
                    backplaneLock.lock();
                    RegisterRequest registration = new RegisterRequest(false, false);
                        
                    JSONObject result = registration.executeToJson(getApplicationContext(), new Bundle());
                    if(Request.isSuccess(result))
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("unregistration complete");
                    }
                    else
                    {
                        CnCLogger.Log.w("unregistration failure: " + Request.getResponseString(result));
                    }
                }
                finally
                {
                    backplaneLock.unlock();
                }
            }
        };
        registrationThread = new Thread(r);
        registrationThread.start();
	}
	/** Registers the client with the backplane */
	protected void doStartup( final boolean reset) {
		
        // do nothing if registration is outstanding.
        if(registrationThread != null)
        {
            // Only one registration thread is started at a time.
            CnCLogger.Log.w("registration requst outstanding");
            return;
        }
        Runnable r = null;
        int status = backplaneSettings.getBackplaneAuthenticationStatus();
        // Already registered (status > 0): downloads resume when reset is set, and
        // REGISTRATION_ALREADY is sent to ServiceMessageReceiver, which BackplaneReceiverHandler
        // answers with a forced sync.
        if (status > 0) {

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("client already registered");
			if (reset) {
				try {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Backplane startup success with clean start - resuming downloads to reset state");
					binder.resumeDownloads();
				} catch (RemoteException e) {
					CnCLogger.Log.w("Resume downloads on clean restart threw exception.", e);
				}
			}
			// reply as if the registration had completed
			Intent sm = new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY").putExtra("com.briridor.virtuososdk.client.pckg",
                    authority).setComponent(new ComponentName(getApplicationContext(),
                    ServiceMessageReceiver.class));

            getApplicationContext().sendBroadcast(sm);
			return;

		} else if (status != -2){
			// Status -2 (set after a normal unregistration) records no reset event. Status 0
			// records "install", and any other non-positive value, such as -1 after a remote wipe,
			// records "remote_wipe".
			IEngVEvent event = InterfaceFactory.virtuosoEvent("reset");
			event.setData((status == 0 ? "install" : "remote_wipe"));
			eventInstance.addEvent(event);
		}
		
		r = new Runnable()
		{
		    @Override
		    public void run()
		    {
	    		registrationThread = null;

		        // Validation runs first, outside the lock. Registration then runs under
		        // backplaneLock, and on success with reset the binder resumes downloads.
		        ValidateRequest validation = new ValidateRequest();
		        
		        JSONObject result = validation.executeToJson(getApplicationContext(), new Bundle());
		        if(Request.isSuccess(result))
		        {
		            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
		                CnCLogger.Log.i("validation complete");
		            try
		            {
			        	// claim the lock for Backplane operations
		            	backplaneLock.lock();
			            RegisterRequest registration = new RegisterRequest(true, false);
			            
                        result = registration.executeToJson(getApplicationContext(), new Bundle());
                        if(Request.isSuccess(result))
			            {
			                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			                	CnCLogger.Log.i("registration complete");

							if ( reset )
							{
								try {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
										CnCLogger.Log.d("Backplane startup success with clean start - resuming downloads to reset state");
									binder.resumeDownloads();
								} catch (RemoteException e) {
									CnCLogger.Log.w("Resume downloads on clean restart threw exception.", e);
								}
							}
			            }
			            else
			            {
			        		CnCLogger.Log.w("registration failure: " + Request.getResponseString(result));
			            }
                    }
		            finally
		            {
		            	backplaneLock.unlock();
		            }
		        }
		        else
		        {
		    		CnCLogger.Log.w("validation failure: " + Request.getResponseString(result));
		        }
		    }
		};
		
		registrationThread = new Thread(r);
	    registrationThread.start();
	}
	/** Requests the deregistration of a device */
	protected void requestDeregisterDevice(Bundle data)
	{
		
		// A missing bundle or device sends the request with a null id.
		final Parcelable device = (data == null) ? null : data.getParcelable("backplane_device");
		Runnable r = new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	String id = null;
		    	if (null != device)
		    	{
		    		id = ((IBackplaneDevice) device).id();
		    	}
		    	DeregisterDeviceRequest request = new DeregisterDeviceRequest(id);
		    	request.executeToJson(getApplicationContext(), new Bundle());
		    }
		};
		
		new Thread(r).start();		
	}
	/** Stores a changed external id and forces a sync */
	protected void requestExternalDeviceIdChange(Bundle b)
	{
		// store request
		this.backplaneSettings.setExternalDeviceId(b.getString("external_device_id")).save();
		// trigger a sync which will force the id change process
		this.backplaneSync(false, true, false);
	}
	/** Requests a nickname change for a device */
	protected void requestNameChange(Bundle data)
	{
		// Without a nickname key nothing is sent; an empty nickname still proceeds and falls back
		// to the device id.
		if(data == null || !data.containsKey("nickname"))
        {
		    return;
        }

		// get the device and parameters
        final String nickname = data.getString("nickname");
        final Parcelable device = data.getParcelable("backplane_device");

		Runnable r = new Runnable()
		{
		    @Override
		    public void run()
		    {
	    		Request b = new DeviceRequest(0);
	    		Bundle data = new Bundle();
	    		
	    		// With a device, its details are sent; without one, only this device's id is sent.
	    		// Both use the same nickname fallback.
	    		if (null != device)
	    		{
	    			IBackplaneDevice backplaneDevice = (IBackplaneDevice) device;
	    			data.putString("device_id", backplaneDevice.id());
	    			data.putString("device_model", backplaneDevice.deviceModel());
	    			data.putString("device_version", backplaneDevice.deviceVersion());
	    			data.putString("client_version", backplaneDevice.clientVersion());
	    			data.putString("protocol_version", backplaneDevice.deviceProtocol());
	    			data.putString("external_device_id", backplaneDevice.externalId()); 

	    			data.putString("nick_name", 
	    					       (TextUtils.isEmpty(nickname) ? backplaneDevice.id() : nickname));
	    		}
	    		else
	    		{
					data.putString("device_id", backplaneSettings.getDeviceId());
	    			data.putString("nick_name", 
	    					       (TextUtils.isEmpty(nickname) ? backplaneSettings.getDeviceId() : nickname));
	    		}
	    		
	    		b.executeToJson(getApplicationContext(), data);
		    }
		};
		
		new Thread(r).start();
	}

	/** Requests to enable/disable download for a device */
	protected void requestDeviceEnablementChange(final boolean enable, final Bundle data) {

		Runnable r = new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	// get the device and parameters
		        String deviceId = null;
		        if (null != data && data.containsKey("backplane_device"))
		        {
		        	deviceId = ((IBackplaneDevice) data.getParcelable("backplane_device")).id();
		        }
		        
		        // if no device, assume it is ourselves
		        if (TextUtils.isEmpty(deviceId))
		        {
					// An absent or empty device id means this device.
					deviceId = backplaneSettings.getDeviceId();
		        }
		        
	    		Request b = new DeviceRequest(1);
	    		ArrayList<String> enabled = new ArrayList<String>();
	    		ArrayList<String> disabled = new ArrayList<String>();

	    		// Exactly one of the two lists holds the id; the other is sent empty.
	    		if (enable) {
	    			enabled.add(deviceId);
	    		} else {
	    			disabled.add(deviceId);
	    		}
	    		
	    		Bundle b2 = new Bundle();
	    		b2.putStringArrayList("devices_enabled", enabled);
	    		b2.putStringArrayList("devices_disabled", disabled);
	    		
	    		b.executeToJson(getApplicationContext(), b2);
		    }
		};
		new Thread(r).start();
		
	}
	/** Handles the deletion of a file from the API */
	protected void handleFileDeletionComplete(Bundle data) {
        // Requests without an _id are ignored.
        if(data != null && data.containsKey("_id")){
        	int id = data.getInt("_id");
            // without disk space, retry shortly
            if(!isDiskAvailable(authority))
            {
                // With no disk space a storage retry is posted after 1 second, but the engine is
                // still told the deletion is complete.
                this.rescheduleRetry(1000L);
            }

            downloader.deletionComplete(id);
        }
	}
	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
		
		// Only on KitKat, a one-shot alarm restarts the service through the app's starter 4
		// seconds after the task is removed.
		if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
			
			Context context = getApplicationContext();
			Intent restartService = new Intent(context, CommonUtil.appsServiceStarterClass(getApplicationContext()));
			restartService.setPackage(getPackageName());
			restartService.setAction("virtuoso.intent.action.START_SERVICE");
			AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmService != null) {
				PendingIntent sender = PendingIntent.getService(context, 1, restartService, PendingIntent.FLAG_ONE_SHOT);
				alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 4000L, sender);
			}
		}
		
		// The superclass call is made only where onTaskRemoved exists, from Ice Cream Sandwich on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			super.onTaskRemoved(rootIntent);
		}
	}
	
	private void checkExportedService() {
		Runnable r = new Runnable()
		{
		    @Override
		    public void run() 
		    {
		    	// The check only runs when the service is not exported; finding this package among
		    	// the services for the start action then ends the process.
		    	if (!CommonUtil.isExported(getApplicationContext())) {
		    		Intent myIntent = new Intent();
		    		myIntent.setAction(Common.START_VIRTUOSO_SERVICE);
		    		for(ResolveInfo info : getApplicationContext().getPackageManager().queryIntentServices(myIntent, 0)) {
		    			String packageName = info.serviceInfo.packageName;
		    			if (packageName != null && packageName.equals(getApplicationContext().getPackageName())) {
		                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
		                    	CnCLogger.Log.i("Illegal: private virtuoso must not declare intent filter action + : " + Common.START_VIRTUOSO_SERVICE);
		    				System.exit(0);
		    			}
		    		}
		    	}
		    }
		};
		
		new Thread(r).start();
		
	}
	
	/** Put a partial wakelock on the CPU for this APP */
	private synchronized static PowerManager.WakeLock getWakeLock(Context context)
    {
        PowerManager pm;
    	// Created once per process, with a tag that includes the creation time, and shared by
    	// every acquire and release.
    	if( iWakeLock == null )
        {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            iWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VirtuosoService:WakeLock" + ":" + System.currentTimeMillis());
            // Reference counting makes each acquire need its own release before the CPU may sleep.
            iWakeLock.setReferenceCounted(true);
        }
        return iWakeLock;
    }
	/** Either obtain then acquire the wakelock or just acquire it if it already exists */
	public synchronized static void acquireWakeLock(Context aContext, String id)
	{
        // Every call adds one hold, even when the lock is already held.
        getWakeLock(aContext).acquire();
		wakeLockCount++;
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("acquireWakeLock(): id = " + id + ", count = " + wakeLockCount);
            CnCLogger.Log.dev(iWakeLock.toString());
        }
	}
	/** Release a wakelock assuming one exists */
	public synchronized static void releaseWakeLock(Context context, String id)
	{
        try
        {
            PowerManager.WakeLock wakelock = getWakeLock(context);
            // Releases only while the lock is held. Example: two acquires followed by one release
            // leave it held, and a second release frees it. Exceptions are logged and not passed
            // on.
            if (wakelock.isHeld()) 
            {
                wakelock.release();
    		    wakeLockCount--;
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("releaseWakeLock(): id = " + id + ", count = " + wakeLockCount);
                CnCLogger.Log.dev(iWakeLock.toString());
            }
        }
        catch (Exception e)
        {
            CnCLogger.Log.e("Caught exception releasing wakelock: " + e.getMessage());
        }
	}
}

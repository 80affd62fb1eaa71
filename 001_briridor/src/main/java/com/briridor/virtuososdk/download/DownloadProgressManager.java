package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProgressObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.INotificationUpdateObserver;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The intermediate level handler for download progress updates from the Network Layer
 * to the rest of the application stack. This class's primary responsibility is to
 * receive, condition and pass on events from the Network layer to notifications and
 * to the application.
 */
public class DownloadProgressManager implements IDownloaderObserver {
    /**
     * The application context
     */
    private final Context appContext;
    /**
     * The application authority.
     */
    private final String authority;
    /**
     * Application settings.
     */
    private final IInternalBackplaneSettings backplaneSettings;
	/**
	 * Handle on the asset manager.
	 */
	private final IInternalAssetManager assetManager;
    /**
     * Playlist manager for coordinating playlist asset events with the downloader
     */
    private final IInternalPlaylistManager playlistManager;
	/**
	 * Handle on the persistent event store.
	 */
	private final IEventInstance eventInstance;
	/**
	 * Handle on the registry instance.
	 */
	private final IRegistryInstance registryInstance;
	/**
	 * Virtuoso clock.
	 */
	private final IVirtuosoClock clock;
	/**
	 * Handle on the application content resolver.
	 */
	private final ContentResolver contentResolver;
	/**
	 * Is ads support enabled?
	 */
	private boolean adsEnabled = false;
	
	
	private IDownloadProgressObserver progressObserver = null;
	private INotificationUpdateObserver notificationObserver = null;
	
	/**
	 * Stores the asset that is currently reporting download progress, so lookups by id can be
	 * served without going back to the database.
	 */
	private IEngVAsset reportingAsset = null;
	
	/**
	 * The observer object.
	 */
	private AssetObserver contentObserver = null;
	
	/**
	 * Our message handling thread.
	 */
	private HandlerThread observerThread = null;
	/**
	 * Handler for our observer message thread.
	 */
	private Handler observerHandler = null;
	
	@Inject
	public DownloadProgressManager (
			@Named("ApplicationContext") Context context,
			@Named("AppAuthority") String authority,
			IInternalBackplaneSettings backplaneSettings,
			IRegistryInstance registry,
			IEventInstance eventInstance,
			IVirtuosoClock clock,
			IInternalAssetManager assetManager,
			IInternalPlaylistManager playlistManager
	) {
		this.appContext = context;
		this.authority = authority;
		this.backplaneSettings = backplaneSettings;
		this.registryInstance = registry;
		this.eventInstance =  eventInstance;
		this.clock = clock;
		this.assetManager = assetManager;
		this.playlistManager = playlistManager;
		// If the settings helper throws, ads stay disabled for the lifetime of this instance.
		try {
			adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
		} catch (RuntimeException ignored) {}
		this.contentResolver = context.getContentResolver();
	}
	

	private void updateDownloadQueue(IEngVIdentifier f, boolean saveFileOnly) {
        this.assetManager.getDownloadQueue().updateFromDownloader((IEngVAsset)f,saveFileOnly);
	}
	
	/**
	 * Progress updates that go through this path notify the queue observers instead of saving.
	 */
	private void dispatchUpdate(IIdentifier download, boolean markComplete, Bundle data, IDownloader downloader) {
		dispatchUpdateWithSave(download, markComplete, data, downloader, false);
	}

	/**
	 * Lets clients know there is an update through a content observer to the DB.  If there
	 * was get them to refresh their queue.
	 * @param download Downloadable object
	 * @param markComplete whether the download has completed
	 * @param data data from download
	 * @param downloader the downloader reporting the update
	 * @param silentSave save the asset to the download queue instead of notifying the queue observers
	 */
	private void dispatchUpdateWithSave(IIdentifier download, boolean markComplete, Bundle data, IDownloader downloader, boolean silentSave) {
		// Completion ignores silentSave and always goes through handleFileComplete.
		if (markComplete) {
			handleFileComplete(downloader , (IEngVAsset) download , data);
		} else {
			// A silent save persists the asset directly; when paused, only the file record is
			// saved.
			if (silentSave) {
				// downloader state 2: paused
				updateDownloadQueue((IEngVIdentifier)download, downloader.state() == 2);
			} else {
				// Passing a null observer notifies every observer registered on the queue URI.
				contentResolver.notifyChange(this.assetManager.getQueue().CONTENT_URI(), null);
			}

		}
	}
	
	
	/**
	 * The completion time and pending flag are set before markComplete so that the stored record
	 * includes them. Observing always stops at the end.
	 */
	private void handleFileComplete(IDownloader downloader, IEngVAsset file, Bundle data) {

			file.setPending(false);

			file.setCompletionTime(this.clock.reloadIfNeeded().timeInSeconds());
			assetManager.getDownloadQueue().markComplete(file);

			ExpiryWorker.scheduleNextExpiryRemote(appContext);

			// Queue an outstanding download end when a download permission code is present
			if (file.getDownloadPermissionCode() >= 0) {
				try {
					ContentValues values = new ContentValues();
					values.put("assetId", file.getAssetId());
					values.put("uuid", file.getUuid());
					values.put("reason", "COMPLETE");
					contentResolver.insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), values);
				} catch (Exception ex) {
					CnCLogger.Log.e("could not add a Download End Permission request for " + file.getAssetId());
				}
				ScheduledRequestWorker.runNowDownloadEndPermissionRequest(appContext);
			}

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
				CnCLogger.Log.dev("+handleFileComplete");
			}

			// If ads support is enabled, and the file supports ads, go ahead and create a refresh request for this asset now.
			if (adsEnabled && file.adSupport() == 1) {
				AdRefreshWorker.processUpdatedAds(appContext, file.getId());
			}

			stopObserving();
		}
	
	private void handleDownloadStart(IDownloader downloader, IEngVAsset file) {
		int downloadStatus;
		// reset the internal file download status
		file.internalUpdateDownloadStatus(-1);
		
		// Check the most-recent permission response.  If it is there and does not match the stored
		// permission response, put an entry into the ends request table.
		boolean updated = assetManager.getDownloadQueue().updateFromDownloader(file, false);
		// If the queue was not updated, compare the incoming permission with the stored one. A
		// missing stored response, or a different response code, records an outstanding download
		// end with the current status in the reason.
		if (!updated) {
			IAssetPermission lastPermission = file.getLastPermissionResponse();
			if (lastPermission != null) {
				IAssetPermission fileLastPermission = null;
				// get the actual asset and use it to see if the permission code has changed.  If it has,
				// write an outstanding download end.
				IIdentifier assetCheck = assetManager.get(file.getId());
				if (assetCheck != null) {
					fileLastPermission = ((IEngVAsset) assetCheck).getLastPermissionResponse();
				}


				if (fileLastPermission == null || fileLastPermission.getResponseCode() != lastPermission.getResponseCode()) {
					ContentValues values = new ContentValues();
					values.put("assetId", file.getAssetId());
					values.put("uuid", file.getUuid());
					values.put("reason", "DOWNLOAD REMOVED:" + file.getDownloadStatus());
					contentResolver.insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), values);
				}
			}
		}

		IIdentifier asset = assetManager.get(file.getId());
		downloadStatus = ((IAsset) asset).getDownloadStatus();
		
		if (file.getDownloadStatus() != downloadStatus) {
			// update the file status
			file.internalUpdateDownloadStatus(downloadStatus);
			file.setPending(((IEngVAsset) asset).isPending());
		}
		// Statuses 20 and 21 clear pending and ask the downloader for a different item, but
		// reporting still starts on the stored asset below.
		if ((downloadStatus == 21) || (downloadStatus == 20)) {
			CnCLogger.Log.d("Parse error during download start, stopping");
			file.setPending(false);
			// swap out the current asset with a different one
			downloader.NewItem();
		}
		if (this.reportingAsset != null) {
			CnCLogger.Log.w("Starting progress reporting on an asset while another asset is already reporting");
		}
		// The stored copy, not the downloader's object, becomes the reporting asset.
		if (asset != null && (asset instanceof IEngVAsset)) {
			this.reportingAsset = (IEngVAsset) asset;
			startObserving();
		}

	}
	
	/**
	 * Report to application, if the file has a limit reached error.
	 * @param downloader the downloader reporting the error
	 * @param fileDownload the asset in error
	 */
	private void reportLimitReached(IDownloader downloader, IEngVAsset fileDownload) {
		// Only statuses 12, 13, 14, 16 and 17 raise an event; every other status returns without
		// one.
		IEngVEvent event;
		String limitName;
		int downloadStatus = fileDownload.getDownloadStatus();
		// check for all the limit conditions and if
		// one of the condition is met save it.
		if ((13 == downloadStatus) ||
				(17 == downloadStatus) ||
				(14 == downloadStatus) ||
				(16 == downloadStatus) ||
				(12 == downloadStatus)) {
			
			// keep a system event
			event = InterfaceFactory.virtuosoEvent("download_limit_reached", fileDownload.getAssetId(), fileDownload.getUuid());
			// get the limit type and save it
			limitName =  limitReasonName(downloadStatus);
			event.setData(limitName);
			eventInstance.addEvent(event);
			
		}
	}
	
	
	
	/**
	 * Only types 1 and 4 count errors, so other types raise the event only if their count is
	 * already at the maximum. Example: with the maximum at 3 and a count of 2, one more error
	 * raises download_error. Response codes -62 and -64, or status 18, jump straight to the
	 * maximum.
	 */
	private void handleDownloadError(IDownloader downloader, IEngVAsset fileDownload) {
		String errorReason;
		IEngVEvent event;
		// get the download status
		int downloadStatus = fileDownload.getDownloadStatus();
		// get the permission response code - if there is one associated with this op
		int responseCode = fileDownload.getDownloadPermissionCode();
		// update the error count for single file (1) and segmented (4) assets
		if ((fileDownload.getType() == 1 ||
				fileDownload.getType() == 4)) {

			// permission errors -62 and -64 and download status 18 go straight to the error limit
			if ((responseCode == -62) ||
					(responseCode == -64) ||
					(downloadStatus == 18)) {
				fileDownload.setErrorCount(DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue());
			} else {
				fileDownload.setErrorCount(fileDownload.getErrorCount() + 1L);
			}
		}

		// The error state is persisted before the event check, whether or not the event is raised.
		assetManager.getDownloadQueue().markErrored(fileDownload);

		// only send the event once the maximum number of errors is reached
		if (fileDownload.getErrorCount() >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue()) {
			event = InterfaceFactory.virtuosoEvent("download_error", fileDownload.getAssetId(), fileDownload.getUuid());
			switch(downloadStatus) {
			case 1:
				errorReason = "Download Pending: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
				// Limit statuses replace the generic error event with a download_limit_reached
				// event for the same asset.
				event = InterfaceFactory.virtuosoEvent("download_limit_reached", fileDownload.getAssetId(), fileDownload.getUuid());
				String limitName = limitReasonName(downloadStatus);
				event.setData(limitName);
				break;
			case 4:
				errorReason = "Reachability Error(File or Network Not Reachable): VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 5:
				errorReason = "File Copy Error: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 10:
				errorReason = "Download Complete: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 6:
				errorReason = "MIME Mismatch: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 7:
				errorReason = "File Size Mismatch: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 2:
			case -1:
				errorReason = "Downloading: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 3:
			case 18:
				errorReason = "Network Error: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 0:
				errorReason = "Download Not Pending: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			case 11:
				errorReason = "Asset Expired: VirtuosoService(" + Long.toString(downloadStatus)+")";
				event.setData(errorReason);
				break;
			default:
				break;
			}
			// Each setData call fills a different part of the event: the reason text, the current
			// size, and the fastplay flag map. Unlisted statuses get no reason text.
			event.setData((long) fileDownload.getCurrentSize());
			HashMap<String,String> data = new HashMap<String,String>();
			data.put("fastplay", (fileDownload.usesFastPlay()) ? "1" : "0");
			event.setData(data);
			eventInstance.addEvent(event);
		}

	}
	/**
	 * A util method to convert a limit status constant to its string equivalent.
	 * @param status the download status
	 * @return the limit name
	 */
	private String limitReasonName(int status) {
		// Status 16, and any unlisted status, is reported as "external".
		switch (status) {
			case 12:
				return "device";
			case 13:
				return "account";
			case 14:
				return "asset";
			case 17:
				return "copies";
			default:
				return "external";
		}
	}

	/**
	 * Schedules the deletion of the asset's local files, using only the asset and the delete reason.
	 */
	private void scheduleAssetDelete2(IAsset asset, int reason) {
		// Only types 4 and 1 have a local path. For any other type, path stays null and no delete
		// is scheduled.
		String path = null;
		if (asset.getType() == 4) {
			//Segmented
			path = ((ISegmentedAsset) asset).getLocalBaseDir();
		} else if (asset.getType() == 1) {
			// Single file asset
			path = ((IEngVFile) asset).internalFilePath();
		}
		
		if (path != null) {
			WorkManagerTaskScheduler ts = new WorkManagerTaskScheduler(true);
			ts.scheduleAssetDelete(asset.getId(), asset.getUuid(), ((IAsset)asset).getAssetId(),path, reason, false);
		}


	}

	/**
	 * Passes the update on to the foreground notification observer, if there is one.
	 *
	 * @param action   the string broadcast to be sent
	 * @param content  the bundle containing specific information about the updated asset
	 * @param assetObj the asset (to confirm the ui being updated is for this asset)
	 */
	private void notifyForeground(String action, Bundle content, IAsset assetObj) {
		// Without a registered notification observer, foreground updates are dropped; the
		// broadcast is sent separately by the callers.
		if(this.notificationObserver != null)
			this.notificationObserver.updateForegroundNotification(action,content,assetObj);
	}

	/**
	 * Each flag is "1" or "0". Example: status 4 with blocked reason 5 gives disk_limits "1",
	 * every other flag "0", and engine_status "3".
	 */
	private void sendBlockedEvent(int status, int blockedReason, IEngVAsset progressAsset, Context context, String authority) {
		if (progressAsset == null)
			return;

		HashMap<String,String> values = new HashMap<String, String>();
		IEngVEvent e = InterfaceFactory.virtuosoEvent("download_blocked");
		e.setCustom();
		e.setAssetId(progressAsset.getAssetId());
		e.setAssetUuId(progressAsset.getUuid());

		values.put("account_limits",
				(blockedReason == 20 || blockedReason == 21 || blockedReason == 24) ? "1" : "0");
		values.put("authentication",
				(blockedReason == 18) ? "1" : "0");
		values.put("device_limits",
				(blockedReason == 19) ? "1" : "0");
		values.put("disk_limits",
				(blockedReason == 5 || blockedReason == 4) ? "1" : "0");
		values.put("network_limits",
				(blockedReason == 7 || blockedReason == 6) ? "1" : "0");
		values.put("battery_limits",
				(blockedReason == 3) ? "1" : "0");
		values.put("cellular_limits",
				(blockedReason == 1) ? "1" : "0");

		// Statuses 2 and 3 report "2", 5 reports "4", 6 reports "5", and everything else reports
		// "3".
		switch (status) {
			case 2:
			case 3:
				values.put("engine_status", "2");
				break;
			case 5:
				values.put("engine_status", "4");
				break;
			case 6:
				values.put("engine_status", "5");
				break;
			default:
				values.put("engine_status", "3");
				break;
		}
		e.setData(values);
		e.save(context, authority);

	}

	public void setDownloadProgressObserver(IDownloadProgressObserver progressObserver) {
        this.progressObserver = progressObserver;
    }

	public void setNotificationUpdateObserver(INotificationUpdateObserver updateObserver) {
	    this.notificationObserver = updateObserver;
    }
    // -------------------------------------------------------------------------------------------------
    // IDownloaderObserver methods

	@Override
	public void downloadUpdate(IDownloader downloader, int msgType, Parcelable data) {
		IAsset currentFile;
		IIdentifier fileServiceCopy;
		int status;
		Bundle notDownBundle;
		int numberOfQueued;
		int failureReason;
		IEngVAsset progressAsset;
		String removed_uuid = "";

		// Progress updates (2) and synced progress updates (37) only refresh items visible in the queue.
		switch (msgType) {
			case 2:
			case 37:
				Bundle backgroundBundle = (Bundle)data;
				IIdentifier backgroundDownload = (IIdentifier)backgroundBundle.getParcelable("download_update_data");

				if (backgroundDownload != null) {
					if (((IInternalQueue) assetManager.getQueue()).contentstate(backgroundDownload.getId()) == 0) {
						IEngVAsset perfAsset;

						// Type 37 is saved even while paused, while type 2 is skipped entirely
						// when paused.
						if (37 == msgType) {
							dispatchUpdateWithSave(backgroundDownload, false, backgroundBundle, downloader, true);
						} else {
							// downloader state 2: paused
							if (downloader.state() != 2) {
								dispatchUpdateWithSave(backgroundDownload, false, backgroundBundle, downloader, true);
								perfAsset = getAssetById(backgroundDownload.getId());
								if (perfAsset != null && perfAsset.getContentState() == 0) {
									// then data should be refreshed
									numberOfQueued = assetManager.getDownloadQueue().size();
									//generate notification
									notDownBundle = new Bundle();
									notDownBundle.putParcelable("notification_file", backgroundDownload);
									notDownBundle.putInt("notification_num_queued_files", numberOfQueued);
									CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_DOWNLOAD_UPDATE" , notDownBundle, VirtuosoContentBox.ClientMessageReceiver.class);
                                    notifyForeground(this.authority + ".NOTIFICATION_DOWNLOAD_UPDATE",notDownBundle,(IAsset) backgroundDownload);
								}
							}
						}
					}
				}
				return;
		}

		Bundle SegmentDownloadUpdatesBundle;

		// Types 4 and 6 to 15 are accepted without action; any other unlisted type is only logged.
		switch (msgType) {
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
				break;
			default:
				CnCLogger.Log.e("unhandled download callback type " + msgType);
				break;
			case 0: {
				// engine status change
				SegmentDownloadUpdatesBundle = (Bundle) data;
				VirtuosoEngineStatus engineStatus = (VirtuosoEngineStatus) SegmentDownloadUpdatesBundle.getParcelable("download_update_data");
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Got status " + engineStatus.status());
				playlistManager.handleEngineStatusChange(engineStatus);
				status = engineStatus.status();
				// Idle (status 1) ends progress reporting. With the forced-idle extra set, the
				// method returns before broadcastStatus and any notification.
				if (status == 1) {
					stopObserving();
					reportingAsset = null;
					if(engineStatus.extras().getBoolean("forceIdleOnNewItemAfterDeleteDuringIdle")) {
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.d("Got EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE");
						return;
					}
				} else if (status == 4 || status == 5) {
					if (status == 4) {
						// blocked on disk space or writability: ask the observer to check storage for a retry
						Bundle blockedExtras = engineStatus.extras();
						if (blockedExtras != null) {
							failureReason = blockedExtras.getInt("failure_reason");
							if ((failureReason == 5 || failureReason == 4) && progressObserver != null) {
								progressObserver.checkStorageForRetry();
							}
						}
					}
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Got error status");
					currentFile = (IAsset) engineStatus.extras().getParcelable("virtuoso_file");
					fileServiceCopy = null;

					if (currentFile == null) {
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
							CnCLogger.Log.v("Null File sent when reporting update");
					} else {
						// Clear the file path on a file copy error if nothing has been downloaded yet
						if (currentFile.getDownloadStatus() == 5) {
							// A file copy error with nothing downloaded yet clears the stored
							// path, so the next attempt does not reuse it.
							if (currentFile.getCurrentSize() <= 0.0) {
								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("***** Resetting file path");
								}
								if (currentFile.getType() == 1) {
									((IEngVFile)currentFile).setFilePath("");
								} else if (currentFile.getType() == 4) {
									((IEngVSegmentedFile)currentFile).setLocalBaseDir("");
								}
							}
						}

						fileServiceCopy = assetManager.get(currentFile.getId());
					}

					if (null != fileServiceCopy) {
						if (5 == engineStatus.status()) {
							// This will update the DQ record with the specified error
							handleDownloadError(downloader, (IEngVAsset)currentFile);
						} else {
							reportLimitReached(downloader, (IEngVAsset)currentFile);
							updateDownloadQueue( (IEngVIdentifier) currentFile , false);
						}

						// get back the stored copy as it may have additional stored information
						fileServiceCopy = assetManager.get(currentFile.getId());
						reportingAsset = (IEngVAsset) fileServiceCopy;
					}
					engineStatus.extras().putParcelable("virtuoso_file", fileServiceCopy);
					SegmentDownloadUpdatesBundle.putParcelable("download_update_data", engineStatus);
				}
				// Runs after the bundle's extras were swapped to the stored copy, so the broadcast
				// carries it.
				downloader.broadcastStatus();

				if(engineStatus.status() == 6) {

					// The license check only runs when the authentication status is not 4. A
					// license error marks the license invalid (unless the backplane feature is
					// disabled) and schedules a verifier; a valid license instead moves the
					// downloader to a new item.
					if (backplaneSettings.getAuthenticationStatus() != 4) {
						Common.LicenseError licenseError = new CommonUtil.LicenseVerifier().verify().getLicenseState();
						if (licenseError.getError() != 0) {
							// license is invalid and needs to be setup again.
							if (!backplaneSettings.getBackplaneFeatureDisabled()) {
								backplaneSettings.setInvalidLicense();
							}
							WorkManagerTaskScheduler ts = new WorkManagerTaskScheduler(true);
							ts.scheduleLicenseVerifier(licenseError.getError());
						} else {
							downloader.NewItem();

							// call back to notify that fastplay blocks the download
							if(progressObserver != null) {
								progressObserver.fastplayAssetBlocksDownload();
							}
						}
					}

					if(reportingAsset==null) {
						progressAsset = (IEngVAsset) engineStatus.extras().getParcelable("virtuoso_file");
						if (progressAsset != null)
							sendBlockedEvent(engineStatus.status(),18, progressAsset ,appContext, authority);
					}
				}

				// only engine states 1 to 6 issue notifications
				if (engineStatus.status() < 1 || engineStatus.status() > 6) {
					return;
				}

				Bundle bundle = new Bundle();
				// assume all stop/pause conditions require a notification
				boolean notify = true;

				// Used when there are no extras. Reason 14 matches none of the flags in
				// sendBlockedEvent, so every flag is "0".
				int blockedReason = 14;
				if (engineStatus.extras() != null) {
					// check whether we need to send a notification for this reason
					Bundle extraData = engineStatus.extras();
					blockedReason = extraData.getInt("failure_reason");
					// The key is matched exactly as spelled; the sender must use the same string.
					notify = !extraData.containsKey("DO_NOT_ISSUE_STOP_NOTIFICATON");
					if (notify) {
						IIdentifier f = (IIdentifier) extraData.getParcelable("virtuoso_file");
						if (f != null) {
							removed_uuid = f.getUuid();
							bundle.putParcelable("notification_file", f);
						}
						bundle.putInt("notification_download_stop_reason", extraData.getInt("failure_reason"));
						blockedReason = extraData.getInt("failure_reason");
					}
				}
				// Idle never produces a download_blocked event.
				if (engineStatus.status() != 1) {
					sendBlockedEvent(engineStatus.status(), blockedReason, reportingAsset, appContext, authority);
				}
				if (notify) {
					numberOfQueued = assetManager.getDownloadQueue().size();
					bundle.putInt("notification_num_queued_files", numberOfQueued);
					bundle.putInt("notification_engine_status", engineStatus.status());
					if (engineStatus.status() == 4 && engineStatus.extras().containsKey("failure_reason")) {
						bundle.putInt("notification_engine_blocked_reason",
								CommonUtil.FileDownloadCompletion.EngineBlockedReason(engineStatus.extras().getInt("failure_reason")));
					}

					// Only status 2 uses the paused action; every other status from 1 to 6 is
					// reported as stopped.
					String actionExt = ".NOTIFICATION_DOWNLOAD_STOPPED";
					if (engineStatus.status() == 2)
						actionExt = ".NOTIFICATION_DOWNLOADS_PAUSED";

					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
						CnCLogger.Log.v("com.briridor.virtuososdk.NOTIFICATION SEND notification: [" + this.authority + actionExt + "] for file [" + removed_uuid + "]");
					CommonUtil.Broadcasts.sendBroadcast(this.authority + actionExt,
							bundle, VirtuosoContentBox.ClientMessageReceiver.class);
                    Parcelable fileParcel = engineStatus.extras().getParcelable("virtuoso_file");
					notifyForeground(this.authority+actionExt,bundle,(IAsset)fileParcel);
				}
				break;
			}
			case 16: {
				// item download removed
				SegmentDownloadUpdatesBundle = (Bundle) data;
				fileServiceCopy = (IIdentifier) SegmentDownloadUpdatesBundle.getParcelable("virtuoso_file");
				if(null == fileServiceCopy)
				{
					// this file is lost, just jump to deletion run as it may already have been deleted
					CnCLogger.Log.w("EItemDownloadRemoved called with no file as extra data. signalling deletion run" );
					WorkManagerTaskScheduler ts = new WorkManagerTaskScheduler(true);
					ts.triggerDownloadDeleteActions(true);
					Uri uri = Uri.parse("content://" + authority +"/assets/deletion");
					contentResolver.notifyChange(uri, null);
					return;
				}

				currentFile = (IEngVAsset) fileServiceCopy;

				// The delete reason is 1 by default, 2 when the file was removed remotely, and 3
				// when expired. Status 11 overrides the remote flag, so an expired asset removed
				// remotely still uses 3.
				int variantType = 1;

				boolean deleteFile = true;


				if (SegmentDownloadUpdatesBundle.containsKey("INTERNAL_FILE_REMOVED_REMOTE")) {
					variantType = 2;
				}

				switch(currentFile.getDownloadStatus())
				{
				// These statuses keep the files on disk, but observing still stops below.
				case -2:
				case 21:
				{
					deleteFile = false;
					break;
				}
				case 1:
				case 2:
				case -1:
				case 15:
				{
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("no error on file removing it from disk");
					}
					break ;
				}
				case 6:
				case 7:
				case 4:
				case 3:
				case 18:
				case 5:
				{
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("Download Completed with error removing file as requested");
					}
					break;
				}
				case 10:
				{
					
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("Download Completed removing file on disk");
					}
					break;
				}
				case 13:
				case 14:
				case 16:
				case 17:
				case 19:
				{
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("asset permission denied on file removing it from disk");
					}
					break;
				}
				case 11:
				{
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("expired file removing it only from disk");
					}
					variantType = 3;
					break;
				}
				// An unknown status returns before stopObserving, so the observer stays registered
				// on this asset.
				default :
				{
					CnCLogger.Log.e("ILLEGAL STATE: unhandled file error condition.");
					return;
				}
				}// end switch

				if(deleteFile){
					scheduleAssetDelete2(currentFile, variantType);
				}

				stopObserving();
				break;
			}
			case 3: {
				// item download completed
				SegmentDownloadUpdatesBundle = (Bundle) data;
				IAsset response = (IAsset)SegmentDownloadUpdatesBundle.getParcelable("download_update_data");
				IAsset dFile = (IEngVAsset) assetManager.get(response.getId());

				// If the asset is no longer stored, no completion broadcast is sent, but observing
				// still stops.
				if (dFile != null) {
					// download status 11: expired
					if (dFile.getDownloadStatus() == 11 || response.getDownloadStatus() == 11) {
						((IEngVAsset) response).setDownloadStatus(11);
						if (response.getType() == 1)
							((IEngVFile) response).setCurrentSize(0.0);

						scheduleAssetDelete2(response, 3);
					}
					//Update download queue
					dispatchUpdate(response, true, SegmentDownloadUpdatesBundle, downloader);
					//Issue broadcast for client
					Bundle notamessage = new Bundle();
					notamessage.putParcelable("notification_file", response);
					CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_DOWNLOAD_COMPLETE", notamessage, VirtuosoContentBox.ClientMessageReceiver.class);
                    playlistManager.processAssetDownloadComplete(dFile.getAssetId(), this.clock.time());

                    notifyForeground(this.authority + ".NOTIFICATION_DOWNLOAD_COMPLETE",notamessage, response);
				}
				//Remove observer
				stopObserving();
				break;
			}
			case 1: {
				// item download start: start observing with this object
				SegmentDownloadUpdatesBundle = (Bundle) data;
				IAsset downloadableObj = (IAsset)SegmentDownloadUpdatesBundle.getParcelable("download_update_data");
				IIdentifier stateObj = assetManager.get(downloadableObj.getId());
				// A known asset starts progress reporting. The start notification is sent only
				// when its content state is 0.
				if (stateObj != null ) {
					handleDownloadStart(downloader, (IEngVAsset) downloadableObj);

					if (stateObj instanceof IEngVAsset && ((IEngVAsset) stateObj).getContentState() == 0) {
						numberOfQueued = assetManager.getDownloadQueue().size();
						Bundle notamessage = new Bundle();
						notamessage.putParcelable("notification_file", downloadableObj);
						notamessage.putInt("notification_num_queued_files", numberOfQueued);
						CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_DOWNLOAD_START", notamessage, VirtuosoContentBox.ClientMessageReceiver.class);
                        notifyForeground(this.authority + ".NOTIFICATION_DOWNLOAD_START",notamessage, (IAsset) downloadableObj);
					}
				}
				else {
					// The asset is no longer stored. If it holds a permission response, an
					// outstanding download end is recorded.
					IAssetPermission permission = downloadableObj.getLastPermissionResponse();
					Cursor cursor = null;
					if (permission != null) {

						try {
							cursor = contentResolver.query(OutstandingDownloadEnds.Columns.CONTENT_URI(authority),
									null, "uuid=?", new String[ ]{downloadableObj.getUuid()},null);

							// Inserts only when no row exists for this uuid, so repeated start
							// callbacks add at most one row.
							if (cursor == null || cursor.getCount() == 0) {
								ContentValues values = new ContentValues();
								values.put("assetId", downloadableObj.getAssetId());
								values.put("uuid", downloadableObj.getUuid());
								values.put("reason",
										"DOWNLOAD REMOVED:" + downloadableObj.getDownloadStatus());
								contentResolver
										.insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority),
												values);
							}
						} catch (Exception ex) {
							CnCLogger.Log.w("Download start, missing DB entry and request for outstanding download ends failed with error: " + ex.getMessage());
						} finally {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Only cellular usage (bearer 2) is counted. Each call adds to the stored total, for example
	 * 1000.0 plus 250 is stored as "1250.0".
	 */
	@Override
	public void quotaUpdate(IDownloader downloader, Bundle bundle) {
		if(null == bundle) {
			return;
		}

		int bearer =  bundle.getInt("bearer", 0);
		// bearer 2: cellular
		if(2 == bearer) {
			double quotaData = CommonUtil.usedCellQuota(this.registryInstance);
			quotaData += bundle.getInt("bearer_data_usage", 0);
			this.registryInstance.set("cell_quota_used", quotaData+"");
			CnCLogger.Log.dev("UPDATED CELLQUOTA USAGE");
			if(progressObserver != null)
			{
				progressObserver.updateStorage();
			}
		}
	}

	/**
	 * The stored asset decides the outcome. If it is no longer pending, or has status 21 or 19,
	 * its status replaces the downloader's and the downloader moves to a new item. Status 19 sets
	 * the error count to 3 and leaves pending unchanged.
	 */
	@Override
	public void segmentedAssetProgressUpdate(IDownloader downloader, Bundle extras, boolean performLastSave) {
		IEngVSegmentedFile podFileDownload = (IEngVSegmentedFile) extras.getParcelable("virtuoso_file");
		IEngVAsset progressAsset = getAssetById(podFileDownload.getId());
		if	(progressAsset != null) {

			// Reset the error count when a segment downloaded successfully while the asset is downloading
			if (extras.getBoolean("download_success", false)) {
				if (((IAsset)podFileDownload).getDownloadStatus() == 2 ||
						((IAsset)podFileDownload).getDownloadStatus() == -1){
					((IEngVAsset) podFileDownload).setErrorCount(0L);
				}
			}

			// take over the stored status when the stored asset is no longer pending or is flagged 21 or 19
			if (!progressAsset.isPending() || (((IAsset)progressAsset).getDownloadStatus() == 21) || ((IAsset)progressAsset).getDownloadStatus() == 19) {
				((IEngVAsset) podFileDownload).setDownloadStatus(((IAsset) progressAsset).getDownloadStatus());
				if(((IAsset) progressAsset).getDownloadStatus() == 19) {
					((IEngVAsset) podFileDownload).setErrorCount(3L);
				} else {
					((IEngVAsset) podFileDownload).setPending(false);
				}
				downloader.NewItem();
			}

			// The total number of segments may change during the download, so sanity check before updating
			if (progressAsset instanceof IEngVSegmentedFile) {
				IEngVSegmentedFile podProgressAsset = (IEngVSegmentedFile) progressAsset;

				if ((((IAsset)podFileDownload).getDownloadStatus() == -1) &&
						(((IAsset) podProgressAsset).getDownloadStatus() == 2)) {

					((IEngVAsset) podFileDownload).setDownloadStatus(2);
					podFileDownload.updateTotalCounts(((ISegmentedAsset) podProgressAsset).getTotalSegments(), podProgressAsset.getTotalVideoSegments());
				}
				// Segment totals only grow here; a smaller stored total never shrinks the
				// downloader's counts.
				if ((((ISegmentedAsset) podProgressAsset).getTotalSegments() > ((ISegmentedAsset) podFileDownload).getTotalSegments()) ||
						(podProgressAsset.getTotalVideoSegments() > podFileDownload.getTotalVideoSegments())) {
					podFileDownload.updateTotalCounts(((ISegmentedAsset) podProgressAsset).getTotalSegments(), podProgressAsset.getTotalVideoSegments());
				}

				// The expected size is copied from the stored asset only once it has left status
				// -1, and never on the last save.
				if ((((IAsset)podProgressAsset).getDownloadStatus() != -1) && !performLastSave) {

					((IEngVAsset) podFileDownload).setExpectedSize(((ISegmentedAsset) podProgressAsset).getExpectedSize());
					podFileDownload.updateExpectedSize();
				}
			}

			// downloader state 2: paused
			boolean saveFileOnly = downloader.state() == 2;
			// The last save skips both the queue update and the notification.
			if(performLastSave) {
				saveFileOnly = true;
			}

			if (!performLastSave) {
				this.updateDownloadQueue(podFileDownload , saveFileOnly);
			}

			// While paused, the queue is saved with file state only and no notification is sent.
			if(downloader.state() == 2 || performLastSave) {
				return;
			}

			// send update
			if (progressAsset.getContentState() == 0) {
				int numberOfQueued = assetManager.getDownloadQueue().size();
				//generate notification
				Bundle notDownBundle = new Bundle();
				notDownBundle.putParcelable("notification_file", podFileDownload);
				notDownBundle.putInt("notification_num_queued_files", numberOfQueued);
				CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_DOWNLOAD_UPDATE", notDownBundle,
						VirtuosoContentBox.ClientMessageReceiver.class);
                notifyForeground(this.authority + ".NOTIFICATION_DOWNLOAD_UPDATE",notDownBundle, (IAsset) podFileDownload);

			}

		}
	}

	/**
	 * Extras must carry the file under "virtuoso_file".
	 */
	@Override
	public void saveFileState(IDownloader downloader, Bundle extras, boolean silent) {
		updateDownloadQueue((IEngVIdentifier) extras.getParcelable("virtuoso_file"), silent);
	}

	@Override
	public void setExpired() {
		ExpiryWorker.runExpiryNowRemote(appContext);
	}
	
	// -------------------------------------------------------------------------------------------------
	// Accessors

	IEngVAsset getAssetById(int assetId) {
		IIdentifier fileServiceCopy;
		
		// The cached reporting asset is returned only when its id matches. Any other id goes to
		// the asset manager, and a result that is not an IEngVAsset becomes null.
		if (reportingAsset != null) {
			if (reportingAsset.getId() == assetId) {
				fileServiceCopy = reportingAsset;
				return (IEngVAsset) fileServiceCopy;
			}
		}
		
		fileServiceCopy = (IIdentifier)assetManager.get(assetId);
		if (fileServiceCopy instanceof IEngVAsset) {
			return (IEngVAsset) fileServiceCopy;
		}
		return null;
	}

	/**
	 * Starts the service listening to the new download progress object
	 */
	void startObserving() {
		// One observer is reused for every asset. Unregistering first means it only ever follows
		// the current reporting asset's row.
		if (contentObserver != null) {
			contentObserver.unregister();
		}
		// The handler thread is created on the first call only, and later calls reuse it.
		if (observerHandler == null) {
			observerThread = new HandlerThread("VirtuosoServiceObserverUpdate");
			observerThread.setPriority(Thread.MAX_PRIORITY - 2);
			try {
				observerThread.start();
			} catch(IllegalStateException e) {
				CnCLogger.Log.a("Failed to start message handler thread on service. Content observer will not update");
			}
			
			observerHandler = new Handler(observerThread.getLooper());
		}
		if (contentObserver == null) {
			contentObserver = new AssetObserver(observerHandler, appContext, this.authority, this);
		}
		// With no reporting asset the observer stays unregistered; handleDownloadStart sets
		// reportingAsset before calling this.
		if (reportingAsset != null) {
			contentObserver.register(reportingAsset.getId());
		}
	}
	/**
	 * Stops the service from listening to the new download progress object
	 */
	void stopObserving() {
		if (contentObserver != null) {
			contentObserver.unregister();
		}
		// After this, getAssetById no longer serves the cached object and always reads from the
		// asset manager.
		reportingAsset = null;
	}

	/**
	 * Called from the observer thread to update the reporting asset object.
	 */
	void refreshReportingAsset() {
		// Runs on the observer handler thread. A failed or non-IEngVAsset lookup keeps the
		// previous object instead of clearing it, so getAssetById keeps serving the last known
		// copy until stopObserving runs.
		synchronized (this) {
			IIdentifier asset = this.reportingAsset;
			if (asset != null) {
				asset = assetManager.get(asset.getId());
				if (asset != null && asset instanceof IEngVAsset) {
					this.reportingAsset = (IEngVAsset) asset;
				}
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	// ContentObserver
	/**
	 * This class observes changes to the queued asset being reported and refreshes the
	 * manager's reporting asset when it changes.
	 *
	 */
	private static class AssetObserver extends ContentObserver {
		/**
		 * Holds the manager, so every change to the observed asset triggers refreshReportingAsset
		 * on the handler's thread.
		 */
		private Context context;
		private String authority;
		private DownloadProgressManager manager;
		
		public AssetObserver(Handler handler, Context context, String authority, DownloadProgressManager manager) {
			super(handler);
			this.context = context;
			this.authority = authority;
			this.manager = manager;
		}
		
		@Override
		public void onChange(boolean selfUpdate, Uri uri) {
			manager.refreshReportingAsset();
		}

		@Override
		public void onChange(boolean selfUpdate) {
			this.onChange(selfUpdate, null);
		}
		
		void register(int assetId) {
			// Passing true also matches changes on URIs below this asset's queue URI.
			context.getContentResolver().registerContentObserver(ContentUris.withAppendedId(Uri.parse("content://" + authority + "/queue/queuedAsset"), assetId), true, this);
		}
		
		void unregister() {
			context.getContentResolver().unregisterContentObserver(this);
		}
		
	}
}

/*
 * Receives work requests as content provider update calls and turns each matched URI path into a
 * call on an expiry, DRM, ad, playlist, subscription or backplane worker. onCreate pulls the
 * authority, asset manager and sync manager from the dependency helper, registers the path table
 * and reads the ads and playlist feature flags; update relies on all of these having been set
 * first. Callers build the URIs and ContentValues keys with WorkManagerTasks. The three run-now
 * server requests take the sync manager's lock before the request and release it in finally.
 * Query, insert, delete and getType do no work.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.DownloadServerComms;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.subscriptions.SubscriptionsWorker;
import com.briridor.virtuososdk.utility.CommonUtil;

/** Content provider used to run Virtuoso work manager tasks.
 */
public class VirtuosoWorkManagerInitializer extends ContentProvider
{
	/**
	 * Authority from the asset helper, passed on to expiry scheduling; it stays null if the setup
	 * in onCreate throws. It is separate from the authority that addUris registers.
	 */
	private String authority;
	/**
	 * Maps each registered path to the integer code that update switches on; a URI that matches
	 * nothing gives NO_MATCH and reaches the default branch.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Provides the lock taken around the run-now server requests, and runs or externally locks
     * backplane syncs; set in onCreate.
     */
    private ISyncManager syncManager = null;
    /**
     * Feature flags read once in onCreate from the manifest settings; when one is false, its
     * branches in update do nothing but still return 1.
     */
    private boolean adsEnabled;
    private boolean playlistEnabled;
	/**
	 * Handed to expiry scheduling when no run-now key is given.
	 */
	private IInternalAssetManager assetManager;

	/**
	 * Deleting is not supported and always reports zero rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		return null;
	}

	/**
	 * A failure in the dependency helper is only logged, so the provider still registers its paths
	 * and reads its flags. Returns true, so the provider is always treated as loaded.
	 */
	@Override
	public boolean onCreate() 
	{
		try
		{
			GlobalAppContext.getInstance(getContext().getApplicationContext());
			CommonUtil.setApplicationContext(getContext().getApplicationContext());
			VirtuosoDIAssetHelper dbHelper = CommonUtil.getDIAssetHelper();
			authority = dbHelper.getAuthority();
			assetManager = dbHelper.getAssetManager();
			syncManager = dbHelper.getSyncManager();
		}
		catch (Exception e)
		{
			Logger.w("Initialize failed on virtuoso work manager provider: " + e.getMessage());
		}
		// Registers paths under the package name plus ".VirtuosoWorkManager", the same authority
		// WorkManagerTasks builds its URIs with, so the two must change together.
		addUris(getContext().getApplicationContext().getPackageName() + ".VirtuosoWorkManager");
		CommonUtil.ManifestSettingsHelper settings = CommonUtil.getSettingsHelper();
		adsEnabled = settings.adsFeatureEnabled;
		playlistEnabled = settings.playlistFeatureEnabled;
		return true;
	}


	/**
	 * The codes given here are the case labels in update; a path added here without a matching
	 * case falls to the default branch and returns 0.
	 */
	void addUris(String authority)
	{
		uriMatcher.addURI(authority, "expiry", 1);
		uriMatcher.addURI(authority, "drm", 2);
		uriMatcher.addURI(authority, "ad_refresh", 3);
		uriMatcher.addURI(authority, "ad_resched", 4);
		uriMatcher.addURI(authority, "ad_process", 6);
		uriMatcher.addURI(authority, "download_end_request", 8);
		uriMatcher.addURI(authority, "download_removed_request", 9);
		uriMatcher.addURI(authority, "assets_viewed_request", 10);
		uriMatcher.addURI(authority, "backplane_sync", 12);
		uriMatcher.addURI(authority, "sync_lock", 13);
		uriMatcher.addURI(authority, "playlist_process", 14);
		uriMatcher.addURI(authority, "background_request", 11);
		uriMatcher.addURI(authority, "subscriptions_seed", 15);
		uriMatcher.addURI(authority, "subscriptions_sync", 16);
		uriMatcher.addURI(authority, "subscriptions_scan", 17);
	}

	/**
	 * Nothing can be read back; requests go through update only.
	 */
	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		return null;
	}

	/**
	 * Runs the task matched by the URI and returns 1 for every recognised path, even when its
	 * feature is off; only an unmatched path returns 0. Any exception thrown in a branch is caught
	 * and logged and the method still returns 1, so a 1 does not mean the work ran.
	 */
	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs)
	{
		try
		{
			switch (uriMatcher.match(uri))
			{
				case 1: // expiry
				{
					// The presence of the run-now key, not its value, chooses running expiry at
					// once over scheduling the next pass.
					if (contentValues.containsKey(WorkManagerTasks.RUN_NOW_KEY))
					{
						ExpiryWorker.runExpiryNowInternal();
					}
					else
					{
						ExpiryWorker.scheduleNextExpiryInternal(getContext().getApplicationContext(), authority, assetManager);
					}
					return 1;
				}
				case 2: // drm
				{
					// DRM work only runs on API 18 (Jelly Bean MR2) and later; older devices get 1
					// with no work done.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						// A uuid key asks for a manual refresh of that one id; an empty or null
						// uuid is skipped and does not fall back to rescheduling.
						if (contentValues.containsKey(WorkManagerTasks.DRM_REFRESH_UUID))
						{
							String uuid = contentValues.getAsString(WorkManagerTasks.DRM_REFRESH_UUID);
							if (!TextUtils.isEmpty(uuid))
							{
								DrmRefreshWorker.manualRefreshInternal(uuid);
							}
						}
						else
						{
							DrmRefreshWorker.rescheduleInternal();
						}
					}
					return 1;
				}
				case 3: // ad_refresh
				{
					if (adsEnabled)
					{
						// No values ask for every asset.
						if (contentValues != null && contentValues.containsKey(WorkManagerTasks.PROCESS_ASSET_ID))
							AdRefreshWorker.refreshAdsForAssetInternal(contentValues.getAsInteger(WorkManagerTasks.PROCESS_ASSET_ID));
						else
							AdRefreshWorker.refreshAdsForAllAssetsInternal();
					}
					return 1;
				}
				case 4: // ad_resched
				{
					if (adsEnabled) AdRefreshWorker.rescheduleInternal(getContext().getApplicationContext());
					return 1;
				}
				case 6: // ad_process
				{
					if (adsEnabled)
					{
						// The asset id is required: a missing key unboxes null, throws, and is
						// caught by the outer handler.
						int assetId = contentValues.getAsInteger(WorkManagerTasks.PROCESS_ASSET_ID);
						AdRefreshWorker.processUpdatedAdsInternal(assetId);
					}
					return 1;
				}
				case 8: // download_end_request
				{
					// Without the run-now key, restart stays true and the request is only
					// scheduled. With it, the request is sent now under the sync lock and
					// scheduled again only when it did not succeed. Example: a cancelled response
					// sets endPermSuccess to true, so restart is false and nothing is scheduled.
					boolean restart = true;
					if (contentValues.containsKey(WorkManagerTasks.RUN_NOW_KEY))
					{
						boolean endPermSuccess = false;
						try
						{
							// The lock is released in finally, so a request that throws cannot
							// leave it held.
							syncManager.getSyncLock();
							ServerResponse res = DownloadServerComms.downloadComplete(getContext());
							// a cancelled request is not rescheduled
							endPermSuccess = res.getCancelled() || CommonUtil.downloadCompleteSuccessful(res);
						}
						catch (Exception e)
						{
							Logger.e("Error in run now request worker: " + e.getMessage(), e);
						}
						finally
						{
							syncManager.releaseSyncLock();
						}
						restart = !endPermSuccess;
					}
					if (restart) ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "END_PERMISSION");
					return 1;
				}
				case 9: // download_removed_request
				{
					boolean restart = true;
					if (contentValues.containsKey(WorkManagerTasks.RUN_NOW_KEY))
					{
						boolean removedSuccess = false;
						try
						{
							syncManager.getSyncLock();
							ServerResponse res = DownloadServerComms.downloadRemoved(getContext());
							if (!res.getCancelled())
							{
								// Success needs an OK request plus response data with code 0; any
								// other code, or missing data, leaves removedSuccess false and the
								// request is scheduled again.
								if (res.getRequestOk() && res.getServerError() != null && res.getServerError().getResponseData() != null)
								{
									removedSuccess = res.getServerError().getResponseData().getCode() == 0;
								}
							}
							else
							{
								// a cancelled request is not rescheduled
								removedSuccess = true;
							}
						}
						catch (Exception e)
						{
							Logger.e("Error in run now request worker: " + e.getMessage(), e);
						}
						finally
						{
							syncManager.releaseSyncLock();
						}
						restart = !removedSuccess;
					}
					if (restart) ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "REMOVED");
					return 1;
				}
				case 10: // assets_viewed_request
				{
					boolean restart = true;
					// Same run-now, lock and reschedule pattern as the removed request, here for
					// the VIEWED request.
					if (contentValues.containsKey(WorkManagerTasks.RUN_NOW_KEY))
					{
						boolean viewedSuccess = false;
						try
						{
							syncManager.getSyncLock();
							ServerResponse res = DownloadServerComms.assetsViewed(getContext());
							if (!res.getCancelled())
							{
								if (res.getRequestOk() && res.getServerError() != null && res.getServerError().getResponseData() != null)
								{
									viewedSuccess = res.getServerError().getResponseData().getCode() == 0;
								}
							}
							else
							{
								// a cancelled request is not rescheduled
								viewedSuccess = true;
							}
						}
						catch (Exception e)
						{
							Logger.e("Error in run now request worker: " + e.getMessage(), e);
						}
						finally
						{
							syncManager.releaseSyncLock();
						}
						restart = !viewedSuccess;
					}
					if (restart) ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "VIEWED");
					return 1;
				}
				case 12: // backplane_sync
				{
					// Defaults to 3600 when no interval key is given and is passed as is to the
					// scheduler. A negative value such as -1 takes the direct path below instead.
					long interval = 3600;
					boolean forced = false;
					if (contentValues.containsKey(WorkManagerTasks.SYNC_INTERVAL)) interval = contentValues.getAsLong(WorkManagerTasks.SYNC_INTERVAL);
					if (interval < 0)
					{
						// a negative interval runs the sync directly
						VirtuosoDIClockHelper clockHelper = new VirtuosoDIClockHelper();
						IVirtuosoClock clock = null;
						try
						{
							// On this direct path the lockheld, force and remind keys are
							// required; a missing one unboxes null, and the exception ends in the
							// outer catch with no sync run.
							boolean lockHeld = contentValues.getAsBoolean(WorkManagerTasks.SYNC_LOCK_HELD);
							clock = clockHelper.getClock();
							clock.onResume();
							// Only when the clock is untrusted and the caller does not already
							// hold the sync lock does it wait a single 500 ms; the sync runs
							// whether or not the clock became trusted.
							if (!clock.trusted() && !lockHeld)
							{
								// give the clock a moment to become trusted
								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException e)
								{
									// ignored
								}
							}
							boolean force = contentValues.getAsBoolean(WorkManagerTasks.SYNC_FORCE);
							boolean remind = contentValues.getAsBoolean(WorkManagerTasks.SYNC_REMINDER);
							syncManager.runSync(force, remind, lockHeld);
						}
						finally
						{
							// onPause pairs with the onResume above and runs even if the sync
							// throws; clock stays null if getClock failed.
							if (clock != null) clock.onPause();
						}
					}
					else
					{
						// Force defaults to false when the key is absent, which gives the plain
						// scheduled sync.
						if (contentValues.containsKey(WorkManagerTasks.SYNC_FORCE))
							forced = contentValues.getAsBoolean(WorkManagerTasks.SYNC_FORCE);

						if (forced)
						{
							ScheduledRequestWorker.runForceSyncRequestInternal(getContext().getApplicationContext(), interval);
						}
						else
						{
							ScheduledRequestWorker.runSyncRequestInternal(getContext().getApplicationContext(), interval);
						}
					}
					return 1;
				}
				case 13: // sync_lock
				{
					// Both keys are required; the hash is passed unchanged to both the lock and
					// the release call.
					boolean lock = contentValues.getAsBoolean(WorkManagerTasks.SYNC_LOCK);
					String lkhash = contentValues.getAsString(WorkManagerTasks.LOCK_HASH);
					if (lock) syncManager.externalSyncLock(lkhash);
					else
					{
						syncManager.externalReleaseSyncLock(lkhash);
					}
					return 1;
				}
				case 11: // background_request
				{
					// Schedules all three server requests without first trying any of them.
					ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "END_PERMISSION");
					ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "REMOVED");
					ScheduledRequestWorker.runRequestInternal(CommonUtil.getApplicationContext(), "VIEWED");
					return 1;
				}
				case 14: // playlist_process
				{
					if (playlistEnabled)
					{
						// The startup key must be present; the last argument is always false here.
						PlaylistWorker.internalProcessPlaylists(CommonUtil.getApplicationContext(), contentValues.getAsBoolean("startup"), false);
					}
					return 1;
				}
				case 15: // subscriptions_seed
				{
					// The subscription tasks ignore contentValues and have no feature check.
					SubscriptionsWorker.checkSubscriptionsSeededInternal();
					return 1;
				}
				case 16: // subscriptions_sync
				{
					SubscriptionsWorker.scheduleSyncNowInternal();
					return 1;
				}
				case 17: // subscriptions_scan
				{
					SubscriptionsWorker.scheduleScanQueueInternal();
					return 1;
				}
				default:
					// Any path not registered in addUris returns 0.
					Logger.w("Unrecognized update in work manager cp");
					return 0;
			}
		}
		catch (Exception e)
		{
			Logger.w("Virtuoso Work was not scheduled succesfully, exception caught: " + e.getMessage());
		}
		return 1;
	}

}

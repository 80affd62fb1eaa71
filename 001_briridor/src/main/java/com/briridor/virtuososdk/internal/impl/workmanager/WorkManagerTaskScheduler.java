/*
 * Turns SDK events into WorkManager requests. Each instance is bound at construction to either the
 * in-process WorkManager or the multiprocess RemoteWorkManager, and every scheduling method builds
 * a OneTimeWorkRequest and enqueues it under a fixed unique name on whichever manager is set. The
 * unique name plus the existing-work policy decide how requests combine: deletes and permission
 * resets are chained with APPEND, a new download starts with KEEP, and an ongoing download is
 * continued with APPEND_OR_REPLACE. Download scheduling first asks hasPendingDownloadWork, which
 * reads the asset manager's queue and its fast-play and ad counts. The playlist and ads flags are
 * read once, in the constructor.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.multiprocess.RemoteWorkManager;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.TestServiceUtils;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the SDK's tasks with WorkManager, through either the local or the remote work manager.
 */
public class WorkManagerTaskScheduler {

    @NonNull
    private final Context appContext;
    /**
     * After construction exactly one of workManager and remoteWorkManager is non-null. Every
     * enqueue below tries workManager first, so the remote manager is used only by instances built
     * with background set to true.
     */
    @Nullable
    private final WorkManager workManager;
    @NonNull
    private final VirtuosoDIAssetHelper diAssetHelper;
    /**
     * Copied once in the constructor, so later settings changes are not seen by an existing
     * instance. hasPendingDownloadWork, by contrast, reads the ads flag from the settings helper
     * on each call.
     */
    private final boolean playlistEnabled;
    private final boolean adsEnabled;
    @Nullable
    private final RemoteWorkManager remoteWorkManager;

    /**
     * Delete the download worker work for testing only.
     */
    public static void testCancelDownloadWorker() {
        // Being static, this looks up the local WorkManager from the helper's context rather than
        // using any instance field.
        WorkManager.getInstance(CommonUtil.getDIAssetHelper().getAppContext()).cancelUniqueWork("download_work");
    }


    /**
     * Returns false without touching the asset manager while the app is in the foreground, unless
     * test mode is on. Otherwise it checks the next queued download, then the pending fast-play
     * count, then pending ad downloads when ads are enabled, and stops at the first that reports
     * work. For example, an empty queue with two pending fast-play downloads returns true without
     * querying ads.
     */
    private boolean hasPendingDownloadWork() {
        boolean hasPendingWork = false;
        if(CommonUtil.appIsInBackground(appContext) || TestServiceUtils.testWorkmanagerMode()){
            IInternalAssetManager assetManager = diAssetHelper.getAssetManager();
            hasPendingWork = assetManager.getDownloadQueue().getNextDownload() != null;

            if (!hasPendingWork){
                hasPendingWork = assetManager.pendingFastPlayDownloadsCount() > 0;
            }
            if (!hasPendingWork && CommonUtil.getSettingsHelper().adsFeatureEnabled) {
                hasPendingWork = assetManager.hasPendingAdDownloads();
            }
        } else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("app in foreground, not scheduling workmanager download");
        }
        return hasPendingWork;
    }

    /**
     *  Schedule the download worker for testing only
     * @param background Schedule download through the remote work manager instead of the local one
     */
    public void testScheduleDownloadWorker(boolean background, boolean replace){
        // Builds its own context and manager instead of using the instance fields, so the
        // background flag chooses the manager independently of how this scheduler was constructed.
        // Unlike scheduleDownloadIfRequired, it skips the pending-work check and adds no
        // "download" tag.
        Context context = CommonUtil.getDIAssetHelper().getAppContext();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        if(background){
            // REPLACE cancels any existing "download_work" chain and starts this request in its
            // place. APPEND queues it after that chain, and if the chain already failed or was
            // cancelled, the new request ends the same way.
            RemoteWorkManager.getInstance(context).enqueueUniqueWork("download_work", replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, downloadWork);
        }
        else {
            WorkManager.getInstance(context).enqueueUniqueWork("download_work", replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, downloadWork);
        }
    }

    /**
     * default constructor, schedules through the local work manager
     */
    public WorkManagerTaskScheduler() {
        this(false);
    }

    /**
     * @param background schedule through the remote work manager instead of the local one
     */
    public WorkManagerTaskScheduler(boolean background) {
        // The context and both managers come from the helper returned by CommonUtil, so that
        // helper must be available before any scheduler is built.
        diAssetHelper = CommonUtil.getDIAssetHelper();
        appContext = diAssetHelper.getAppContext();
        if (background) {
            remoteWorkManager = androidx.work.multiprocess.RemoteWorkManager.getInstance(diAssetHelper.getAppContext());
            workManager = null;
        } else {
            workManager = WorkManager.getInstance(diAssetHelper.getAppContext());
            remoteWorkManager = null;
        }
        CommonUtil.ManifestSettingsHelper settingsHelper = CommonUtil.getSettingsHelper();
        playlistEnabled = settingsHelper.playlistFeatureEnabled;
        adsEnabled = settingsHelper.adsFeatureEnabled;
    }

    /**
     * Handles a license error returned by the server: error 10 schedules a license
     * verification in 60 seconds, error 4 forces a sync in 60 seconds.
     */
    public void scheduleLicenseVerifier(int lastError) {
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Handling the license error: "+lastError);
        switch(lastError) {
            // Queues a license verification worker with the error code as input, delayed 60
            // seconds and held until a network is connected. APPEND_OR_REPLACE chains it after any
            // queued verification, or starts a fresh chain if that one failed or was cancelled.
            case 10:
                final Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                final Data inputData = new Data.Builder().putInt("error", lastError).build();
                final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LicenseVerificationWorker.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setConstraints(constraints)
                        .setInitialDelay(60, TimeUnit.SECONDS)
                        .setInputData(inputData)
                        .build();
                if (workManager != null) {
                    workManager.enqueueUniqueWork("VirtuosoLicenseWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, work);
                } else if (remoteWorkManager != null) {
                    remoteWorkManager.enqueueUniqueWork("VirtuosoLicenseWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, work);
                }
                break;
            case 4: // LICENSE_NO_LICENSE
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Forcing a sync in 60 seconds due to previous license error :LICENSE_NO_LICENSE");
                // Handed to the sync worker rather than this instance's manager. It passes true
                // where scheduleStartupWorkers passes false, with the same delay of 60.
                ScheduledRequestWorker.scheduleDelayedSync(this.appContext,true,60);
                break;
            default:
                // Any other code is only logged as a warning, and nothing is scheduled.
                CnCLogger.Log.w("SDK cannot handle license error: "+lastError);
                break;
        }
    }

    /**
     * Add a reset permission APPEND work to the queue
     */
    public void schedulePushPermissionReset() {
        // Carries no input data, so the worker sees no withFlags key. It shares the
        // "VirtuosoPermReset" name with scheduleSettingsPermissionReset, so both kinds of reset
        // run one after another in the order they were enqueued.
        final OneTimeWorkRequest resetWork = new OneTimeWorkRequest.Builder(PermissionResetWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, resetWork);
        } else if (remoteWorkManager != null) {
            remoteWorkManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, resetWork);
        }
    }

    /**
     * Add a reset permission APPEND work to the queue if any of the relevant setting flags is set
     */
    public void scheduleSettingsPermissionReset(int flags) {
        // Enqueues only if at least one of the four bits is set. For example, flags 0x41 passes
        // the 0x40 test and is sent whole, as 65, under the "flags" key, while flags 0x20
        // schedules nothing. Each mask is a single positive bit, so > 0 here means the same as !=
        // 0.
        if ((flags & 0x80) > 0 || (flags & 0x40) > 0 || (flags & 0x200) > 0 || (flags & 0x100) > 0) {
            final Data data = new Data.Builder().putBoolean("withFlags", true).putInt("flags", flags).build();
            final OneTimeWorkRequest resetWork = new OneTimeWorkRequest.Builder(PermissionResetWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setInputData(data)
                    .build();
            if (workManager != null) {
                workManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, resetWork);
            } else if (remoteWorkManager != null) {
                remoteWorkManager.enqueueUniqueWork("VirtuosoPermReset", ExistingWorkPolicy.APPEND, resetWork);
            }
        }
    }

    /**
     * Add an AssetDelete APPEND work to the queue
     */
    public void scheduleAssetDelete() {
        // Has no input data and no delay. As with the other overload, APPEND under
        // "VirtuosoDeleteWorker" makes deletes run strictly one after another.
        final OneTimeWorkRequest deleteWork = new OneTimeWorkRequest.Builder(AssetDeleteWorker.class).build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, deleteWork);
        } else if (remoteWorkManager != null) {
            remoteWorkManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, deleteWork);
        }
    }
    /**
     * Packs the asset's ids, path and state into input data for AssetDeleteWorker. With backOff
     * the request waits 10 minutes before it may run, and because it joins the shared delete
     * chain, deletes appended after it also wait until it finishes.
     */
    public void scheduleAssetDelete(int dbId, String uuidAssetId, String assetId, String localFile, int state, boolean backOff) {
        // Create the Data object to pass the asset data
        final Data data = new Data.Builder().putInt("dbId", dbId)
                .putString("uuidId", uuidAssetId)
                .putString("assetId", assetId)
                .putString("path", localFile)
                .putInt("state", state).build();

        final OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(AssetDeleteWorker.class)
                .setInputData(data);

        if (backOff) {
            // Delay the deletion by 10 minutes
            work.setInitialDelay(10L,
                    TimeUnit.MINUTES);
        }

        final OneTimeWorkRequest deleteWork = work.build();
        if (workManager != null) {
            workManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, deleteWork);
        } else if (remoteWorkManager != null) {
            remoteWorkManager.enqueueUniqueWork("VirtuosoDeleteWorker", ExistingWorkPolicy.APPEND, deleteWork);
        }
    }

    /**
     * This will execute all the actions required for tasks on download and delete worker intervals.
     * @param cleanupAds Whether ADS are required to be cleaned up.
     */
    public void triggerDownloadDeleteActions(boolean cleanupAds) {
        // The permission reset and the download check run inside one posted task, reset first. Ads
        // cleanup and playlist processing below are not part of that task.
        CommonUtil.post(() -> {
            CommonUtil.getDIAssetHelper().getAssetManager().getDownloadQueue().resetMADPermissionsOnAssets();
            scheduleDownloadIfRequired();
        });
        if (cleanupAds) {
            scheduleAdsCleanup();
        }
        if (playlistEnabled) {
            // Passes false where scheduleStartupWorkers passes true to the same call.
            PlaylistWorker.processPlaylists(appContext, false );
        }
    }

    /**
     * schedules all the necessary workers on startup
     */
    public void scheduleStartupWorkers() {
        // Each startup worker schedules itself through its own static helper. Only the download
        // worker goes through this instance's manager, via scheduleDownloadIfRequired at the end.
        ScheduledRequestWorker.scheduleDelayedSync(appContext,false,60);
        ExpiryWorker.scheduleNextExpiry(appContext);
        // DRM refresh is rescheduled only on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            DrmRefreshWorker.reschedule(appContext);
        }
        if (adsEnabled) {
            AdRefreshWorker.reschedule(appContext);
            AdRefreshWorker.scheduleInactiveCleanup(appContext);
        }
        if (playlistEnabled) {
            PlaylistWorker.processPlaylists(appContext, true);
        }
        scheduleDownloadIfRequired();
    }

    /**
     * schedules appropriate download worker if required
     */
    public void scheduleDownloadIfRequired(){
        // With KEEP, a call made while "download_work" is already enqueued or running leaves that
        // work alone and drops the new request, so repeated calls do not pile up downloads. In the
        // foreground nothing is queued at all unless test mode is on.
        if (hasPendingDownloadWork()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Scheduling workmanager download in background");
            }
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .addTag("download")
                    .build();
            if (workManager != null) {
                workManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.KEEP, work);
            } else if (remoteWorkManager != null) {
                remoteWorkManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.KEEP, work);
            }
        }
    }

    /**
     * reschedules download with append or replace if a download is required
     * @param backoff if the work should be delayed by 30 minutes
     */
    public void rescheduleOngoingDownload(boolean backoff) {
        // Unlike scheduleDownloadIfRequired, APPEND_OR_REPLACE chains a new DownloadWorker after
        // the current one, so work in progress can queue its successor. If the existing chain
        // failed or was cancelled, a new chain is started instead. With backoff, the successor
        // waits 30 minutes before it may run.
        if ( hasPendingDownloadWork() ) {
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            final OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .addTag("download");
            if(backoff) {
                work.setInitialDelay(30L, TimeUnit.MINUTES);
            }
            final OneTimeWorkRequest downloadWork = work.build();
            if (workManager != null) {
                workManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWork);
            } else if (remoteWorkManager != null) {
                remoteWorkManager.enqueueUniqueWork("download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWork);
            }
        }
    }

    /**
     * Send the command to the ad cleanup worker
     */
    public void scheduleAdsCleanup() {
        // Uses the flag cached at construction. KEEP under "VirtuosoAdsCleanup" allows at most one
        // cleanup to be pending or running, so a call from triggerDownloadDeleteActions adds
        // nothing while one is still outstanding.
        if (adsEnabled) {
            final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdCleanupWorker.class)
                    .build();
            if (workManager != null) {
                workManager.enqueueUniqueWork("VirtuosoAdsCleanup", ExistingWorkPolicy.KEEP, work);
            } else if (remoteWorkManager != null) {
                remoteWorkManager.enqueueUniqueWork("VirtuosoAdsCleanup", ExistingWorkPolicy.KEEP, work);
            }
        }
    }
}

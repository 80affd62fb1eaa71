/*
 * Schedules and runs a background job that processes auto-download playlists. processPlaylists
 * chooses how to schedule it from the kind of process it is called in: it uses the remote or the
 * local WorkManager, or otherwise forwards the request to a content provider.
 * internalProcessPlaylists builds a single unique, delayed and constrained request whose input
 * carries the startup flag. When that request runs, doWork either does startup cleanup of the
 * playlist items or processes pending items, and it does nothing when the playlist feature is off.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteWorkManager;

import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A worker job to process requests to process any new auto-download playlists.
 */
public class PlaylistWorker extends VirtuosoBaseWorker {

    public static final String PLAYLISTS_ENABLED_FLAG = "com.briridor.virtuososdk.autodownload.enabled";
    /**
     * Key for the startup flag, used both in the worker's input Data and in the ContentValues
     * forwarded through the content resolver.
     */
    public static final String STARTUP_PROCESSING = "startup";

    private IInternalPlaylistManager playlistManager;
    private boolean playlistsEnabled;

    public PlaylistWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        playlistManager = CommonUtil.getDIAssetHelper().getPlaylistManager();
        // The feature flag is read once, when the worker is constructed, so doWork acts on this
        // snapshot and not on a later change to the setting.
        playlistsEnabled = CommonUtil.getSettingsHelper().playlistFeatureEnabled;
    }

    /**
     * Enqueue job to process any new playlists.
     * Outside the known processes the request is passed on through the content resolver.
     *
     * @param context       the context
     * @param startup       true to run the startup processing
     */
    public static void processPlaylists(Context context, boolean startup) {

        // Remote and main processes enqueue directly and differ only in which WorkManager is used;
        // every other result goes through the content provider.
        switch (CommonUtil.inMainAppProcess(context)) {
            case REMOTE_PROCESS:
                internalProcessPlaylists(context, startup, true);
                break;
            case MAIN_PROCESS:
                internalProcessPlaylists(context, startup, false);
                break;
            default:
                // The startup flag travels as a ContentValues entry in an update call on the
                // playlist-process URI, so no work is enqueued from this process.
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(STARTUP_PROCESSING, startup);
                resolver.update(WorkManagerTasks.PLAYLIST_PROCESS_URI(context), values, null, null);
                break;
        }
    }

    /**
     * Internal method used by the public method
     *
     * @param useRemote when true the RemoteWorkerManager is used. Otherwise the local implementation
     */
    public static void internalProcessPlaylists(Context context, boolean startup, boolean useRemote) {
        // The job waits until the battery is not low and an unmetered network is available, so it
        // may run well after the 5-second initial delay.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();
        Data inputData = new Data.Builder()
                .putBoolean(STARTUP_PROCESSING, startup)
                .build();
        // The tag checked in doWork and the unique work name below are the same string. REPLACE
        // cancels any queued request with that name, so repeated calls collapse into one run, and
        // the last call decides the startup flag.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PlaylistWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag("process_playlists")
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build();

        if (useRemote) {
            RemoteWorkManager.getInstance(context)
                    .enqueueUniqueWork("process_playlists", ExistingWorkPolicy.REPLACE, request);
        } else {
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("process_playlists", ExistingWorkPolicy.REPLACE, request);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // When the feature is disabled the job reports success, so WorkManager neither retries it
        // nor marks it failed.
        if (!playlistsEnabled) {
            return Result.success();
        }

        Set<String> tags = this.getTags();

        // Process playlists job
        if (tags.contains("process_playlists")) {
            Data d = getInputData();
            // A missing flag counts as false, so the pending-items pass is the default. Startup
            // first clears create-in-process markers and then repairs create-failed items.
            if (d.getBoolean(STARTUP_PROCESSING, false)) {
                playlistManager.clearAllCreateInProcess();
                playlistManager.fixCreateFailedItems(false);
            }
            else {
                playlistManager.processPendingItems();
            }
            return Result.success();
        }

        // Only requests tagged for playlist processing are handled; any other tag set fails the
        // job.
        return Result.failure();
    }
}

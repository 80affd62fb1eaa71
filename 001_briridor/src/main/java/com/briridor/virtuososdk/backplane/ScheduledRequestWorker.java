package com.briridor.virtuososdk.backplane;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A Worker for running scheduled requests.
 */
public class ScheduledRequestWorker extends Worker
{
    /**
     * These strings are both the WorkManager tags and the lock objects in doWork. Literals are
     * interned, so any code in the process that synchronizes on the same literal shares the lock.
     */
    public static final String DOWNLOAD_END_PERMISSION = "END_PERMISSION";
    public static final String DOWNLOAD_REMOVED = "REMOVED";
    public static final String ASSET_VIEWED = "VIEWED";
    /**
     * Under linear backoff the retry delay grows by this step on each attempt: 5, 10, 15 minutes
     * and so on.
     */
    public static final int BACKOFF_TIME_MINUTES = 5;
    /**
     * Tag and unique work name of the scheduled backplane sync; its input data says whether the
     * sync is forced or a reminder.
     */
    public static final String BACKPLANE_SYNC = "BACKPLANE_SYNC";

    /**
     * Responses received from the server, kept by ServerResponseQueue.
     */
    static List<ServerResponse> responseList;

    public ScheduledRequestWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    /**
     * Attempt to schedule the download end permission request through the content resolver.
     * @param appContext the application context, used to grab the content resolver for the db access.
     */
    public static void scheduleDownloadEndPermissionRequest(Context appContext)
    {
        try
        {
            // The values are empty and there is no selection, so the URI alone says which task to
            // schedule. Any failure is only logged and never reaches the caller.
            appContext.getContentResolver().update(WorkManagerTasks.DOWNLOAD_END_PERMISSION_URI(appContext), new ContentValues(), null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Scheduling download end permission request");
        }
        catch (Exception e)
        {
            CnCLogger.Log.w("Could not schedule download end permission request" + e.getMessage());
        }
    }

    /**
     * Attempt to schedule the download removed request through the content resolver.
     * @param appContext the application context, used to grab the content resolver for the db access.
     */
    public static void scheduleDownloadRemovedRequest(Context appContext)
    {
        try
        {
            // Same pattern as the end permission request: the URI picks the task, and a failure is
            // only logged.
            appContext.getContentResolver().update(WorkManagerTasks.DOWNLOAD_REMOVED_URI(appContext), new ContentValues(), null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Scheduling download removed request");
        }
        catch (Exception e)
        {
            CnCLogger.Log.w("Could not schedule download removed request" + e.getMessage());
        }
    }

    /**
     * Attempt to schedule the asset viewed request through the content resolver.
     * @param appContext the application context, used to grab the content resolver for the db access.
     */
    public static void scheduleAssetViewedRequest(Context appContext)
    {
        try
        {
            // Same pattern: the URI picks the task, and a failure is only logged.
            appContext.getContentResolver().update(WorkManagerTasks.ASSETS_VIEWED_URI(appContext), new ContentValues(), null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Scheduling asset viewed request");
        }
        catch (Exception e)
        {
            CnCLogger.Log.w("Could not schedule asset viewed request" + e.getMessage());
        }
    }

    /**
     * The tag must be one of the three constants above, or doWork finds no request and fails.
     * Because the tag is also the unique work name, calling this again for the same tag cancels
     * the pending or running work and enqueues a new one.
     */
    public static void runRequestInternal(@NonNull Context context, @NonNull String scheduledRequestTag)
    {
        WorkManager workManager = WorkManager.getInstance(context);
        // network connection is required for the request to run
        Constraints.Builder builder = new Constraints.Builder();
        Constraints constraints = builder.setRequiredNetworkType(NetworkType.CONNECTED).build();
        // linear backoff used when the request asks to be retried
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, BACKOFF_TIME_MINUTES, TimeUnit.MINUTES)
                .addTag(scheduledRequestTag)
                .build();
        // replacing to ensure we keep to a single schedule.
        workManager.enqueueUniqueWork(scheduledRequestTag, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Asks the work manager provider to report the outstanding download ends now; what can't be
     * sent is scheduled as usual.
     */
    public static void runNowDownloadEndPermissionRequest(Context appContext)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(WorkManagerTasks.RUN_NOW_KEY, true);
            appContext.getContentResolver().update(WorkManagerTasks.DOWNLOAD_END_PERMISSION_URI(appContext), values, null, null);
        }
        catch (Exception e)
        {
            CnCLogger.Log.w("Could not run download end permission request" + e.getMessage());
        }
    }

    /**
     * Runs a backplane sync at once on the calling thread, through the work manager provider,
     * which hands it to the sync manager.
     * @return false when the provider could not be reached
     */
    public static boolean scheduleSyncNow(Context appContext, boolean force, boolean reminder, boolean lockHeld)
    {
        ContentValues values = new ContentValues();
        values.put(WorkManagerTasks.SYNC_INTERVAL, -1L);
        values.put(WorkManagerTasks.SYNC_FORCE, force);
        values.put(WorkManagerTasks.SYNC_REMINDER, reminder);
        values.put(WorkManagerTasks.SYNC_LOCK_HELD, lockHeld);
        return updateSync(appContext, values);
    }

    /**
     * Schedules a backplane sync after the delay: a reminder sync, which the sync manager runs
     * only when the last one is old enough, or else a forced one.
     * @param delay seconds
     * @return false when the provider could not be reached
     */
    public static boolean scheduleDelayedSync(Context appContext, boolean isReminder, long delay)
    {
        ContentValues values = new ContentValues();
        values.put(WorkManagerTasks.SYNC_INTERVAL, Math.max(0L, delay));
        values.put(WorkManagerTasks.SYNC_FORCE, !isReminder);
        values.put(WorkManagerTasks.SYNC_REMINDER, isReminder);
        return updateSync(appContext, values);
    }

    private static boolean updateSync(Context appContext, ContentValues values)
    {
        try
        {
            return appContext.getContentResolver().update(WorkManagerTasks.BACKPLANE_SYNC_URI(appContext), values, null, null) > 0;
        }
        catch (Exception e)
        {
            CnCLogger.Log.w("Could not schedule backplane sync" + e.getMessage());
            return false;
        }
    }

    /**
     * Enqueues a reminder sync to run after the interval (seconds), replacing any sync scheduled.
     */
    public static void runSyncRequestInternal(Context appContext, long interval)
    {
        enqueueSync(appContext, interval, false);
    }

    /**
     * Enqueues a forced sync to run after the interval (seconds), replacing any sync scheduled.
     */
    public static void runForceSyncRequestInternal(Context appContext, long interval)
    {
        enqueueSync(appContext, interval, true);
    }

    private static void enqueueSync(Context appContext, long interval, boolean force)
    {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(interval, TimeUnit.SECONDS)
                .setInputData(new Data.Builder().putBoolean(WorkManagerTasks.SYNC_FORCE, force).build())
                .addTag(BACKPLANE_SYNC)
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(BACKPLANE_SYNC, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Cancels the scheduled backplane sync, if any.
     */
    public static void cancelSyncRequest(Context appContext)
    {
        WorkManager.getInstance(appContext).cancelUniqueWork(BACKPLANE_SYNC);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        // Work tagged with none of the known tags ends here as a failure and is not retried.
        Result result = Result.failure();
        VirtuosoDIClockHelper clockHelper = new VirtuosoDIClockHelper();
        IVirtuosoClock clock = null;
        try
        {
            Context appContext = getApplicationContext();
            clock = clockHelper.getClock();
            // This is paired with onPause in the finally block, which runs only if the clock was
            // obtained. If getClock throws, no pause is made.
            clock.onResume();
            Request request = null;
            JSONObject json = null;
            // we use a basic tag to identify, then synchronize on the tag when executing the request.
            if (getTags().contains(BACKPLANE_SYNC))
            {
                boolean force = getInputData().getBoolean(WorkManagerTasks.SYNC_FORCE, false);
                return scheduleSyncNow(appContext, force, !force, false) ? Result.success() : Result.retry();
            }
            if (getTags().contains(DOWNLOAD_END_PERMISSION))
            {
                // Runs of the same request type are serialized within the process, but different
                // types can run at the same time.
                synchronized(DOWNLOAD_END_PERMISSION)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Running scheduled download end permission request");
                    request = new DownloadEndPermissionRequest();
                    json = ((DownloadEndPermissionRequest)request).executeToJson(appContext, new Bundle());
                }
            }
            else if (getTags().contains(DOWNLOAD_REMOVED))
            {
                synchronized(DOWNLOAD_REMOVED)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Running scheduled download removed request");
                    request = new DownloadsRemovedRequest();
                    json = ((DownloadsRemovedRequest)request).executeToJson(appContext, new Bundle());
                }
            }
            else if (getTags().contains(ASSET_VIEWED))
            {
                synchronized(ASSET_VIEWED)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Running scheduled asset viewed request");
                    request = new AssetsViewedRequest();
                    json = ((AssetsViewedRequest)request).executeToJson(appContext, new Bundle());
                }
            }
            if (request != null)
            {
                // A cancelled request counts as done. Otherwise the end permission request reports its own
                // success, while the others are judged by the response; anything else is retried.
                boolean success;
                if (getTags().contains(DOWNLOAD_END_PERMISSION))
                    success = request.requestCancelled() || ((DownloadEndPermissionRequest) request).requestSuccessful();
                else
                    success = request.requestCancelled() || Request.isSuccess(json);
                result = success ? Result.success() : Result.retry();
            }
        }
        catch (Exception e)
        {
            CnCLogger.Log.e("Error in scheduled request worker: " + e.getMessage(), e);
            // Any exception, including one from getting the clock, leads to a retry rather than a
            // failure.
            result =  Result.retry();
        }
        finally
        {
            if (null != clock)
                clock.onPause();
        }
        return result;
    }
}

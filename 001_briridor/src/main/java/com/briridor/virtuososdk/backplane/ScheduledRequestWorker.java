package com.briridor.virtuososdk.backplane;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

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
    public static void runRequestInternal(@NonNull String scheduledRequestTag)
    {
        WorkManager workManager = WorkManager.getInstance();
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

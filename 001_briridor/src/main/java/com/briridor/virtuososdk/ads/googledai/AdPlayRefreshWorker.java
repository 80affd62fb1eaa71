/*
 * Records that an ad has played and later marks its stored advert row as due for refresh.
 * markAdPlayed hands the ids to RefreshFlagTask, which enqueues a delayed one-time WorkManager
 * request unless unfinished work tagged "adreset" plus the ad id already exists. When that request
 * runs, doWork sets the row's refreshTime through the content provider and, after a one-row
 * update, calls AdRefreshWorker.reschedule. checkAdPlayedWorkerExists runs the same tag lookup for
 * callers, so the per-ad tag is the key shared by scheduling, duplicate suppression and checking.
 */
package com.briridor.virtuososdk.ads.googledai;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @exclude
 */
public class AdPlayRefreshWorker extends Worker {

    /**
     * The feature flag is read once, when WorkManager constructs this worker, not each time doWork
     * runs.
     */
    private boolean adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;

    public AdPlayRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void markAdPlayed(int adid, int assetid, long delay)
    {
        // The ints are boxed as Long so that all three values fit the task's single Long varargs
        // type; the task converts them back with intValue.
        new AdPlayRefreshWorker.RefreshFlagTask().execute(Long.valueOf(adid), Long.valueOf(assetid), delay);
    }

    /**
     * Checks to see if there is a non finished refresh worker for an ad
     * @param adid the advert id
     * @return true if an unfinished refresh worker exists for the ad
     */
    public static boolean checkAdPlayedWorkerExists(int adid) {
        boolean retVal = false;
        // The tag, e.g. "adreset42" for ad 42, must match the per-ad tag added in RefreshFlagTask,
        // or no scheduled work would be found.
        String adidTag = "adreset" + Integer.toString(adid);
        ListenableFuture<List<WorkInfo>> adWorkers = WorkManager.getInstance().getWorkInfosByTag(adidTag);
        try {
            // get() blocks the calling thread until WorkManager answers the query.
            List<WorkInfo> adWorkerInfoList = adWorkers.get();
            if (adWorkerInfoList.size()>0) {
                for (WorkInfo workInfo : adWorkerInfoList){
                    WorkInfo.State state = workInfo.getState();
                    // Only work that is not finished counts; SUCCEEDED, FAILED or CANCELLED
                    // entries still held by WorkManager are ignored.
                    if (!state.isFinished())
                    {
                        retVal = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure of the lookup is logged only at debug level and reported as false, as if
            // no work existed.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Exception while checking for existing ad play refresh work items", e);
            }
        }
        return retVal;
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!adsEnabled) {
            // With ads disabled the work reports success, so WorkManager does not retry it and the
            // row stays unchanged.
            return Result.success();
        }
        Result result = Result.failure();
        Data inputData = getInputData();
        // The -1 defaults make missing input fail the positive-id check below, so the result stays
        // failure.
        int adid = inputData.getInt("adid", -1);
        int assetid = inputData.getInt("assetid", -1);

        if (adid > 0 && assetid > 0) {
            ContentValues values = new ContentValues();
            // Stores a time one second after now, e.g. 1,001,000 when now is 1,000,000 ms;
            // VirtuosoBaseAd.refresh reads this column back as mRefreshTime.
            values.put("refreshTime", System.currentTimeMillis() + 1000);
            try{
                Context ctx = getApplicationContext();
                ContentResolver contentResolver = ctx.getContentResolver();
                String authority = CommonUtil.getAuthority(ctx);
                // The row is addressed by its _id appended to the advert content URI, as in
                // VirtuosoBaseAd.persist; assetid is only checked, not used in the update.
                int rowsUpdated = contentResolver.update(ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(authority), adid), values, null, null);
                // Exactly one changed row counts as success; zero rows (no such ad) or more leaves
                // the result failure and skips rescheduling.
                if (rowsUpdated == 1) {
                    result = Result.success();
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Updating ad refresh time for adid " + adid + " to now");
                    }
                    // Called only after the row update succeeded.
                    AdRefreshWorker.reschedule(ctx);
                }
                else {
                    CnCLogger.Log.w("Update failed on updating refresh time, rows updated: " + rowsUpdated);
                }
            }
            catch (Exception e) {
                CnCLogger.Log.w("Error while updating ad refresh time " + e.getMessage());
                // A provider exception ends the work as failure rather than retry, so WorkManager
                // does not rerun it.
                result = Result.failure();
            }

        }
        return result;
    }

    /**
     * Arguments are positional: index 0 is the ad id, 1 the asset id and 2 the delay in
     * milliseconds; fewer than three values throws an index exception.
     */
    static class RefreshFlagTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... val) {
            WorkManager instance = WorkManager.getInstance();
            int adid = val[0].intValue();
            int assetid = val[1].intValue();
            long delay = val[2].longValue();
            boolean shouldSchedule = true;

            //First see if there is an existing refresh request for this ad. If so, do not overwrite or reshedule
            String adidTag = "adreset" + Integer.toString(adid);
            ListenableFuture<List<WorkInfo>> adWorkers = instance.getWorkInfosByTag(adidTag);
            try {
                List<WorkInfo> adWorkerInfoList = adWorkers.get();
                if (adWorkerInfoList.size()>0) {
                    for (WorkInfo workInfo : adWorkerInfoList){
                        WorkInfo.State state = workInfo.getState();
                        if (!state.isFinished()) {
                            // A pending request keeps its original delay; the new one is dropped
                            // rather than replacing it.
                            shouldSchedule = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // If the lookup throws, shouldSchedule stays true and a request is enqueued
                // anyway, possibly beside an existing one.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Exception while checking for existing ad play refresh work items", e);
                }
            }

            if (shouldSchedule) {
                if (delay <= 0) {
                    // A zero or negative delay becomes 1000 ms, e.g. markAdPlayed(7, 3, 0)
                    // schedules the work one second out.
                    delay = 1000;
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Adding refresh task for asset " + assetid + " and ad " + adid + " with delay " + delay);
                }


                // WorkManager holds the request while the battery is low, so the actual run can
                // come later than the delay.
                Constraints constraints = new Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .build();
                // The keys "adid" and "assetid" must match those read back in doWork.
                Data inputData = new Data.Builder().putInt("adid", adid)
                        .putInt("assetid", assetid).build();


                // The generic "adreset" tag groups all such work, while the per-ad tag is what
                // both duplicate checks query.
                OneTimeWorkRequest adResetTask = new OneTimeWorkRequest.Builder(AdPlayRefreshWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .addTag("adreset")
                        .addTag("adreset" + Integer.toString(adid))
                        .build();

                        instance.enqueue(adResetTask);
            }
            return null;
        }
    }
}

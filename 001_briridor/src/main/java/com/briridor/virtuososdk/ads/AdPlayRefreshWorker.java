/*
 * Pushes forward the refresh time of an asset's active ads after one of its ads has played, using
 * a delayed WorkManager job. markAdPlayed passes the ids and delay to an AsyncTask, which enqueues
 * a one-time request named per asset. When the job runs, doWork writes a new refresh time into
 * that asset's advert rows and, if any row changed, asks AdRefreshWorker to reschedule. The static
 * lastAdId is separate state, used only by checkAdPlayedWorkerExists.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.TimeUnit;

/**
 *  Worker that moves the refresh time of an asset's active ads forward after an ad was played.
 */
public class AdPlayRefreshWorker extends Worker {

    /**
     * Holds the last id passed to checkAdPlayedWorkerExists, and is -1 until the first call. It is
     * static and unsynchronized, so every caller in the process shares it.
     */
    private static int lastAdId = -1;
    private boolean adsEnabled;

    public AdPlayRefreshWorker(Context context, WorkerParameters workParams)
    {
        super(context, workParams);
        // The setting is read once, when WorkManager builds the worker, so doWork acts on the
        // value as it was at construction.
        adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
    }

    /**
     * Mark the ad as played and schedule the refresh of the asset's ads
     * @param adid the internal ad id
     * @param assetid the internal asset id
     * @param delay the delay in milliseconds before the refresh runs
     */
    public static void markAdPlayed(int adid, int assetid, long delay)
    {
        // The ids are widened to long because AsyncTask takes a single parameter type;
        // ScheduleRefreshTask narrows them back with intValue.
        new ScheduleRefreshTask().execute((long)adid,(long)assetid, delay);
    }

    /**
     * Check if a worker will be created for a given ad.
     *
     * @param adid the internal ad identifier
     * @return true if the ID is the same as the last checked id
     */
    public static boolean checkAdPlayedWorkerExists(int adid)
    {
        // Compares against the previous call's id and then stores this one, so the answer depends
        // on call order: calls with 5, 5, 7 return false, true, false.
        boolean result = lastAdId == adid;
        lastAdId = adid;
        return result;
    }


    @NonNull
    @Override
    public Result doWork()
    {
        // With ads switched off, the job reports success so WorkManager does not retry it, and
        // nothing is written.
        if (!adsEnabled)
        {
            return Result.success();
        }

        // The result stays failure when assetid is missing from the input (default -1) or is not
        // positive.
        Result result = Result.failure();

        final Data inputData = getInputData();
        int adId = inputData.getInt("adid", -1);
        int assetId = inputData.getInt("assetid", -1);

        if(assetId > 0) {
            // Set the refresh time of the asset's active ads
            ContentValues values = new ContentValues();
            // The new refresh time is the injected clock's current value plus 1000.
            values.put("refreshTime", new VirtuosoDIClockHelper().getClock().time() + 1000L);

            try {
                Context c = getApplicationContext();
                ContentResolver resolver = c.getContentResolver();

                // Only this asset's rows with inactive=0 are changed, and the asset id is bound as
                // a selection argument.
                int rowsUpdated = resolver.update(Advert.Columns.CONTENT_URI(CommonUtil.getAuthority(c)), values, "assetid=? AND inactive=0", new String[]{Integer.toString(assetId)});
                if (rowsUpdated > 0) {
                    result = Result.success();

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Updating ad refresh time for assetid " + assetId + " to now");
                    }
                    // Runs only after at least one row changed, so the refresh schedule is rebuilt
                    // around the new time.
                    AdRefreshWorker.reschedule(c);

                } else {
                    CnCLogger.Log.w("Update failed on updating refresh time, rows updated: " + rowsUpdated);
                }
            }
            catch (Exception e)
            {
                CnCLogger.Log.w("Error while updating ad refresh time " + e.getMessage());
                result = Result.failure();
            }
        }
        return result;
    }


    static class ScheduleRefreshTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(final Long... params) {
            // WorkManager is obtained from the application context while on the AsyncTask's
            // background thread.
            WorkManager workManager = WorkManager.getInstance(CommonUtil.getDIAssetHelper().getAppContext());

            int adid = params[0].intValue();
            int assetId = params[1].intValue();
            long delay = params[2];

            // The per-asset tag is also the unique work name; for example, asset 42 gives
            // adreset42.
            String tag = "adreset" + Integer.toString(assetId);
            // A delay of zero or less becomes 1000 ms.
            if(delay <= 0) delay = 1000;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Adding refresh task for asset " + assetId + " and ad " + adid + " with delay " + delay);
            }

            // The job also waits until the battery is not low, so it can start later than the
            // delay.
            Constraints constraints = new Constraints.Builder().setRequiresBatteryNotLow(true).build();
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putInt("adid", adid);
            dataBuilder.putInt("assetid", assetId);
            Data inputData = dataBuilder.build();

            OneTimeWorkRequest adRefreshRequest = new OneTimeWorkRequest.Builder(AdPlayRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag("adreset")
                    .addTag(tag)
                    .build();

            // REPLACE cancels any pending job with the same name. Repeated plays of one asset
            // therefore leave a single job, whose delay restarts from the latest call.
            workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, adRefreshRequest);
            return null;
        }

    }
}

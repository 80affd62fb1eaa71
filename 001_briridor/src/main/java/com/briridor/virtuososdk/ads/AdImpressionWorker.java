/*
 * Delivers queued ad impressions when WorkManager runs this job, which AdImpressionSender enqueues
 * with network and battery constraints. The ads feature flag is read at construction, and when it
 * is off the job succeeds without sending. Otherwise a fresh AdImpressionSender sends every stored
 * impression, and the result maps to success, retry or failure.
 */
package com.briridor.virtuososdk.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Workmanager worker class for delivery of queued ad impressions
 *
 */
public class AdImpressionWorker extends Worker {
	
    private boolean adsEnabled = false;

    /**
     * Public constructor for use by WorkManager
     * @param appContext Context of the application.
     * @param workerParams WorkerParameters for the worker class
     */
    public AdImpressionWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        // The flag is read once, when WorkManager builds the worker, so a later settings change
        // does not affect this run.
        adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
    }

    /**
     * Delivers the queued ad impressions
     */
    @NonNull
    @Override
    public Worker.Result doWork() {
        if (!adsEnabled) {
            return Worker.Result.success();
        }

        // Retry is the default, so WorkManager reschedules the job whenever a stored impression is
        // still waiting after the batch, such as after a 5xx.
        Worker.Result result = Worker.Result.retry();


        try {
            Context context = CommonUtil.getApplicationContext();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Running worker for ad impressions");
            
            AdImpressionSender sender = new AdImpressionSender(context);
            // This returns false only when a send failed and the impression was saved again. An
            // empty queue or an offline device counts as done.
            if (sender.batchProcessImpressions()) {
                result = Worker.Result.success();
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Completed worker for ad impressions");
        } catch (Exception e) {
            CnCLogger.Log.e("Error in worker for ad impressions: " + e.getMessage());
            // Failure ends the request without rescheduling. Because a finished job does not block
            // batchCheckForUpdates, a new job can be enqueued later.
            result = Worker.Result.failure();
        }

        return result;
    }

}

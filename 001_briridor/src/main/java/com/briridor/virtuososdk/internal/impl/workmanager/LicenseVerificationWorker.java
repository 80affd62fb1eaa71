/*
 * Re-checks the license after an earlier untrusted-time failure: it waits briefly for the clock to
 * become trusted, then verifies the license again if the backplane still reports that status. A
 * successful check marks the backplane authenticated, schedules downloads if needed and notifies
 * observers of the queue, while the same error asks WorkManager to retry.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Worker that re-verifies the license after a non-trusted time error, once the clock can be trusted.
 */
public class LicenseVerificationWorker extends VirtuosoBaseWorker {
    public final static String WORKER_NAME = "VirtuosoLicenseWorker";
    public final static String LICENSE_ERROR = "error";

    public LicenseVerificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {


        Result result = Result.failure();
        // This local clock, from VirtuosoDIClockHelper, hides the injected clock field of the base
        // class; it is declared outside the try so the finally block can pause it.
        IVirtuosoClock clock = null;
        try
        {
            // we need a trusted clock for this check. if it isn't already we should wait a small amount of time and see if it can be
            // trusted.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Verifying license due to previous license error :LICENSE_FAIL_NON_TRUSTED_TIME");
            VirtuosoDIClockHelper clockHelper = new VirtuosoDIClockHelper();
            clock = clockHelper.getClock();
            clock.onResume();
            // Waits at most five one-second intervals, leaving the loop as soon as the clock
            // becomes trusted or the sleep is interrupted; verification proceeds either way.
            if (!clock.trusted()) {
                clock.reloadIfNeeded();
                for (int i = 5; (i > 0); --i) {
                    try {
                        Thread.sleep(1000);
                        if (clock.trusted())
                            break;
                    } catch (InterruptedException e) {
                        CnCLogger.Log.d("Interrupt while waiting on trusted clock");
                        break;
                    }
                }
            }

            // authentication status 3: not authenticated because of untrusted time
            if (backplaneSettings.getBackplaneAuthenticationStatus() == 3)
            {
                // Error 0 completes the work, error 10 retries, and any other error leaves the
                // initial failure result.
                Common.LicenseError licenseState = new CommonUtil.LicenseVerifier().verify().getLicenseState();
                if (licenseState.getError() == 0)
                {
                    backplaneSettings.setAuthenticated();
                    new WorkManagerTaskScheduler().scheduleDownloadIfRequired();
                    // notifyChange on the queue's content URI lets registered content observers
                    // know the queue has changed.
                    appContext.getContentResolver().notifyChange(assetManager.getQueue().CONTENT_URI(), null);
                    result = Result.success();
                }
                else if (licenseState.getError() == 10)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("License - Same error after waiting for clock [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify");
                    result = Result.retry();
                }
            }
            else
                result = Result.success();



        } catch (Exception e) {
            CnCLogger.Log.e("Error in license verification: " + e.getMessage(), e);
            // Any exception, including one from the clock or the verifier, leads to a retry rather
            // than a failure.
            result = Result.retry();
        }
        finally {
            // Pairs with onResume above and runs even when verification throws.
            if (clock != null)
                clock.onPause();
        }
        return result;
    }
}

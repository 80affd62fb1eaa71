/*
 * A worker whose doWork only writes an error-level log line and touches none of the injected
 * managers; the base class constructor still initializes the SDK and performs injection.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Worker for permission checks; currently it only logs.
 */
public class PermissionCheckWorker extends VirtuosoBaseWorker {

    public PermissionCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        CnCLogger.Log.e("JORDAN - doing permission check work");
        return null;
    }
}

/*
 * WorkManager job that builds an AdVideoCleaner over the application's content resolver and the
 * inherited authority, has it expire old cached ad items, then reports success.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.ads.AdVideoCleaner;

/**
 * Worker that cleans up expired advertisement cache items.
 */
public class AdCleanupWorker extends VirtuosoBaseWorker {

    public static final String WORKER_NAME = "VirtuosoAdsCleanup";

    public AdCleanupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override @NonNull
    public Result doWork() {
        // The application context's resolver is used, and authority comes from VirtuosoBaseWorker.
        AdVideoCleaner c = new AdVideoCleaner(getApplicationContext().getContentResolver(), authority);
        c.expireOldCacheItems();
        // Success is returned without inspecting the outcome of the cleanup call.
        return Result.success();
    }
}

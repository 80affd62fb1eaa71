/*
 * Deletes downloaded asset files as background work: doWork reads the request from the input data
 * and hands it to the injected file manager, asking WorkManager to retry whenever removal reports
 * false.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

/**
 * Worker that removes asset files from the file system.
 */
public class AssetDeleteWorker extends VirtuosoBaseWorker {

    public final static String WORKER_NAME = "VirtuosoDeleteWorker";
    public final static String ASSET_DELETE_UUID = "uuidId";
    public final static String ASSET_DELETE_ASSETID = "assetId";
    public final static String ASSET_DELETE_STATE = "state";
    public final static String ASSET_DELETE_DBID = "dbId";
    public final static String ASSET_DELETE_PATH = "path";

    public AssetDeleteWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean b;
        // A missing dbId key yields -1, which selects the no-argument remove instead of a
        // single-asset removal.
        int dbId = getInputData().getInt(ASSET_DELETE_DBID, -1);
        if (dbId >= 0) {
            Data data = getInputData();
            b = fileManager.remove(dbId, data.getString(ASSET_DELETE_UUID), data.getString(ASSET_DELETE_ASSETID),
                    data.getString(ASSET_DELETE_PATH), data.getInt(ASSET_DELETE_STATE, 0));
        } else {
            b = fileManager.remove();
        }
        // A false result from either remove call leads to a retry, so the work runs again later
        // rather than failing.
        return b ? Result.success() : Result.retry();
    }
}

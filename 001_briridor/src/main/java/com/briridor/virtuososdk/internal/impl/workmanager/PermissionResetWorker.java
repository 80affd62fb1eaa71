/*
 * Resets download permissions on queued assets, then asks the scheduler to start downloads if
 * required. Without the withFlags input it resets the MDA and MAC permissions; with it, an integer
 * flags value selects which resets run. It also supplies the foreground notification used while
 * the work runs, built the same way as in the download worker but with a start-reason extra.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

public class PermissionResetWorker extends VirtuosoBaseWorker {

    public final static String WORKER_NAME = "VirtuosoPermReset";
    /**
     * When true, the worker reads an int under the key flags; when absent or false, no flags are
     * read.
     */
    public final static String CONTAINS_FLAGS = "withFlags";

    IForegroundNotificationProvider notificationProvider;

    public PermissionResetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        notificationProvider = CommonUtil.getNotificationProvider(getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {

        boolean withFlags = getInputData().getBoolean(CONTAINS_FLAGS, false);

        if (!withFlags) {
            assetManager.getDownloadQueue().resetMDAPermissionsOnAssets();
            assetManager.getDownloadQueue().resetMACPermissionsOnAssets();
        }
        else {
            int flags = getInputData().getInt("flags", 0);

            // Nothing is reset unless at least one of bits 64, 128, 256 or 512 is set; the bits
            // 0x1000000, 0x2000000 and 0x4000000 then pick the resets.
            boolean m_one = ((flags & 128) > 0);
            boolean m_two = ((flags & 64) > 0);
            boolean m_three = ((flags & 512) > 0);
            boolean m_four = ((flags & 256) > 0);
            if (m_one || m_two || m_three || m_four) {
                boolean mda = ((flags & 0x1000000) > 0);
                boolean mad = ((flags & 0x2000000) > 0);
                boolean mac = ((flags & 0x4000000) > 0);
                // Example: flags 0x7000080 sets bit 128 and all three selector bits, so one
                // resetAllPermissionsOnAssets call runs; flags 0x1000040 resets only MDA; flags
                // 0x1000000 alone resets nothing because no low bit is set.
                if (mda && mad && mac)
                    assetManager.getDownloadQueue().resetAllPermissionsOnAssets();
                else {
                    if (mda)
                        assetManager.getDownloadQueue().resetMDAPermissionsOnAssets();
                    if (mad)
                        assetManager.getDownloadQueue().resetMADPermissionsOnAssets();
                    if (mac)
                        assetManager.getDownloadQueue().resetMACPermissionsOnAssets();
                }
            }
        }

        // Runs on every path, including when no reset was selected, and the work always reports
        // success.
        new WorkManagerTaskScheduler().scheduleDownloadIfRequired();
        return Result.success();
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        if (notificationProvider == null) {
            CnCLogger.Log.e("Cannot start downloader service for long running operations. Notification provider is missing.");
            return super.getForegroundInfoAsync();
        }
        final SettableFuture<ForegroundInfo> future = SettableFuture.create();


        CommonUtil.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Common.START_VIRTUOSO_SERVICE);
                // Unlike the download worker's notification intent, this one carries
                // notification_start_reason set to 1.
                intent.putExtra("notification_start_reason", 1);
                final Notification notification = notificationProvider.getForegroundServiceNotification(
                        getApplicationContext(), null, intent);
                ForegroundInfo foregroundInfo = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    foregroundInfo = new ForegroundInfo(101, notification, -1);
                } else {
                    foregroundInfo = new ForegroundInfo(101, notification);
                }
                future.set(foregroundInfo);
            }
        });

        return future;

    }
}

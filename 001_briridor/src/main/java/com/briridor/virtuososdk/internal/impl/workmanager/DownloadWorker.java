/*
 * Runs asset downloading as WorkManager work by asking the remote downloader service, through
 * DownloaderServiceClient, to start a background download request, then turning the service's
 * result code into a WorkManager Result. Each instance takes a reference on the shared
 * single-thread executor from DownloadWorkerExecutor in its constructor and releases it once a
 * result has been mapped. Stopping the work sends a matching stop request over the same client,
 * and getForegroundInfoAsync builds the notification that lets the work run in the foreground.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.impl.service.VirtuosoServiceDispatcher;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.ExecutorService;

/**
 * Worker that performs all actions related to downloading assets.
 */
public class DownloadWorker extends ListenableWorker {

    public final static String WORKER_NAME = "download_work";
    public final static String WORKER_TAG = "download";

    /**
     * Shared with other download workers through reference counting; the service client and the
     * result listener both run on it.
     */
    final ExecutorService executor;
    DownloaderServiceClient serviceClient;
    /**
     * May be null; startWork still proceeds, while getForegroundInfoAsync then falls back to the
     * base implementation.
     */
    IForegroundNotificationProvider notificationProvider;

    public DownloadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        executor = DownloadWorkerExecutor.fetchInstance();
        serviceClient = new DownloaderServiceClient(appContext, executor);
        notificationProvider = CommonUtil.getNotificationProvider(getApplicationContext());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {

        if (notificationProvider == null)
            CnCLogger.Log.e("Cannot start downloader service for long running operations. Notification provider is missing.");

        // The dispatcher passes 101, the same number later used as the id of the foreground
        // notification.
        final ListenableFuture<DownloaderServiceClient.ServiceResult> future =
                serviceClient.execute(new VirtuosoServiceDispatcher<IVirtuosoService>() {
                    @Override
                    public void execute(@NonNull IVirtuosoService service, @NonNull IServiceRequestCallback callback) throws Throwable {
                        service.startBackgroundDownloadRequest(callback, 101);
                    }
                });

        // Returned to WorkManager right away and completed from the listener once the service call
        // finishes.
        final SettableFuture<Result> downloadResultFuture = SettableFuture.create();

        // Handle the callback.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    final DownloaderServiceClient.ServiceResult serviceResult = future.get();

                    // Without a failure the work completes, and code 7 also reschedules the
                    // ongoing download.
                    if (!serviceResult.failure) {
                        if (serviceResult.code == 7)
                            new WorkManagerTaskScheduler().rescheduleOngoingDownload(false);
                        downloadResultFuture.set(Result.success());
                    } else {
                        // Code 1 fails the work and reschedules the ongoing download with true;
                        // codes 2 and 3 retry after a debug log; codes 4, 5 and 8 count as
                        // success; code 6 and any other code retry.
                        switch (serviceResult.code) {
                            case 1:
                                downloadResultFuture.set(Result.failure());
                                new WorkManagerTaskScheduler().rescheduleOngoingDownload(true);
                                break;
                            case 2:
                            case 3:
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Remote service call failed with service side exception. Rescheduling. Original error: " + serviceResult.message);
                                downloadResultFuture.set(Result.retry());
                                break;
                            case 8:
                                downloadResultFuture.set(Result.success());
                                break;
                            case 4:
                            case 5:
                                downloadResultFuture.set(Result.success());
                                break;
                            case 6:
                            default:
                                downloadResultFuture.set(Result.retry());
                                break;
                        }
                    }
                    // Drops the reference this worker took through fetchInstance in its
                    // constructor; when it is the last one the executor is shut down.
                    DownloadWorkerExecutor.release(executor);

                } catch (Exception e) {
                    // future.get wraps a failure in an ExecutionException, so the cause is
                    // unwrapped to report the service's own error, and the returned future then
                    // completes exceptionally instead of staying pending.
                    Throwable throwable = e;
                    if (e.getCause() != null) {
                        throwable = e.getCause();
                    }
                    downloadResultFuture.setException(throwable);
                }
            }
        }, executor);

         return downloadResultFuture;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Asks the service to stop the background download request when WorkManager stops this
        // work; the future returned by this call is not awaited.
        serviceClient.execute(new VirtuosoServiceDispatcher<IVirtuosoService>() {
            @Override
            public void execute(@NonNull IVirtuosoService service, @NonNull IServiceRequestCallback callback) throws Throwable {
                service.stopBackgroundDownloadRequest(callback);
                CnCLogger.Log.d("Stop execute finished");
            }
        });
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {

        if (notificationProvider == null) {
            CnCLogger.Log.e("Cannot start downloader service for long running operations. Notification provider is missing.");
            return super.getForegroundInfoAsync();
        }
        // Completed by the posted runnable, so the foreground info becomes available only after
        // CommonUtil.post runs it.
        final SettableFuture<ForegroundInfo> future = SettableFuture.create();

        CommonUtil.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // The notification provider gets an intent carrying the START_VIRTUOSO_SERVICE
                // action and no extras.
                intent.setAction(Common.START_VIRTUOSO_SERVICE);
                final Notification notification = notificationProvider.getForegroundServiceNotification(
                        getApplicationContext(), null, intent);
                ForegroundInfo foregroundInfo = null;
                // On Q and later the three-argument ForegroundInfo, which also takes a foreground
                // service type, is used with -1; earlier versions take only the notification id
                // 101 and the notification.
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

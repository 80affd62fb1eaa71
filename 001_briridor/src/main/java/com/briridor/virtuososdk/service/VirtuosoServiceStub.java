/*
 * Binder stub through which clients control the downloader inside VirtuosoService: reading state,
 * pausing and resuming, starting and stopping a background download, and reading throughput. Most
 * calls use the service set through setService and do nothing, return 0 or report failure while it
 * is null. The background download is tracked in a static future guarded by a static lock, so at
 * most one is pending across all stub instances; a listener on that future reports the outcome to
 * the client callback on a single-thread executor and then clears the future.
 */
package com.briridor.virtuososdk.service;

import android.os.RemoteException;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binder stub exposing control of the downloader in the VirtuosoService.
 */
public class VirtuosoServiceStub extends IVirtuosoService.Stub {

    /**
     * Null until setService is called; state, pause, resume, start and the throughput getters
     * check it before use.
     */
    private VirtuosoService service;
    /**
     * Runs completion listeners of the background future one at a time, off the binder thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so shared by every stub in the process; assigned when a background download starts
     * and cleared by its completion listener, both under lock.
     */
    private static ListenableFuture<DownloaderServiceClient.ServiceResult> pendingDownload = null;
    private static final Object lock = new Object();

    /**
     * A RemoteException from the client callback, such as when the calling process has died, is
     * logged and swallowed here and in reportFailure, so result reporting never throws.
     */
    private void reportSuccess(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult result) {
        try {
            callback.onSuccess(result.code, result.message);
        } catch (RemoteException e) {
            CnCLogger.Log.e("Issue reporting success from worker callback: " + e.getMessage());
        }
    }

    private void reportFailure(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult result) {
        try {
            callback.onFailure(result.code, result.message);
        } catch (RemoteException e) {
            CnCLogger.Log.e("Issue reporting failure from worker callback: " + e.getMessage());
        }
    }

    /**
     * Only reached when the static foregroundMode flag is set; if the service reports its
     * foreground running, it is told the foreground is available and true makes the caller refuse
     * the background request.
     */
    private boolean stopForegroundIfRunning() {
        if (service.isForegroundRunning(false)) {
            service.onForegroundAvailable();
            return true;
        } else {
            return false;
        }
    }

    public void setService(VirtuosoService service) {
        this.service = service;
    }

    /**
     * Returns downloader state.
     */
    @Override
    public int state() {
        // Falls back to 0 with no service and 1 with a service but no downloader; otherwise the
        // downloader's own state is used.
        int state = service == null ? 0 : 1;
        IDownloader dl = (service == null) ? null : service.getDownloader();
        if (null != dl) {
            state = dl.state();
        }

        // State 6 is reported as 1 while the backplane authentication status is 4, so downloader
        // state 6 with status 4 returns 1; any exception while reading the status keeps 6. Service
        // is non-null here because a null service yields 0.
        if(state == 6)
        {
            try {
                if(service.backplaneSettings.getAuthenticationStatus()  == 4)
                {
                    state = 1;
                }
            } catch (Exception e) {
                // keep the downloader state
            }
        }

        return state;
    }

    /**
     * Pause downloads. Check state through {@link #state()} to confirm pause has happened.
     */
    @Override
    public void pauseDownloads() throws RemoteException {
        if (service == null) {
            return;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("pauseDownloads");
        // The service is told before the downloader pauses, and state 2 is persisted below even
        // when no downloader exists yet.
        service.onPauseRequested();
        IDownloader dl = service.getDownloader();
        if (null != dl) {
            dl.Pause();
        }
        // persist the requested downloader state
        service.settingsStore.set("downloader_init_state", "2");
    }

    /**
     * Resume downloads
     */
    @Override
    public void resumeDownloads() throws RemoteException {
        if (service == null) {
            return;
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("resumeDownloads");


        IInternalBackplaneSettings settings = service.backplaneSettings;

        // The service-level resume happens only when authentication status is 1 and downloads are
        // enabled; the downloader is resumed and state 1 persisted regardless.
        if (settings.getAuthenticationStatus() == 1 && settings.getDownloadEnabled()) {
                service.onResumeRequested();
        }

        // Independently, a backplane sync starts when the backplane authentication status is 3 and
        // the backplane feature is not disabled.
        if (settings.getBackplaneAuthenticationStatus() == 3 && !settings.getBackplaneFeatureDisabled()) {
                service.startBackplaneSync(true, false);

        }
        IDownloader dl = service.getDownloader();
        if (null != dl) {
            dl.Resume();
        }
        service.settingsStore.set("downloader_init_state", "1");
    }

    /**
     * Start a background downloading request. Fails if the service is unavailable, a foreground
     * service is available, or a background download is already running.
     * @param callback receives the result of the request
     * @param notificationId the notification id for the background download
     * @throws RemoteException if the background download could not be started
     */
    @Override
    public void startBackgroundDownloadRequest(IServiceRequestCallback callback, int notificationId) throws RemoteException {
        if (service == null) {
            CnCLogger.Log.e("BackgroundDownloadRequest arrived at binder interface without service access");
            reportFailure(callback, new DownloaderServiceClient.ServiceResult(3, "Service unavailable"));
            return;
        }
        // If we have a foreground service available then just fail and return to caller
        if (VirtuosoService.foregroundMode.get() && stopForegroundIfRunning()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Background download requested when foreground service available");
            reportFailure(callback, new DownloaderServiceClient.ServiceResult(4, "Foreground available"));
            return;
        }
        // The null check and the assignment happen under the static lock, so two concurrent
        // requests cannot both start a download; the later one gets code 5.
        synchronized (lock) {
            if (null == pendingDownload) {
                try {
                    pendingDownload = service.startBackgroundDownload(notificationId);
                    // If the future is already done the listener runs right away; it reports
                    // cancellation as success with code 7, a result as success with that result's
                    // own code, and an interrupted or failed fetch as failure with code 2.
                    pendingDownload.addListener(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pendingDownload.isCancelled()) {
                                    reportSuccess(callback, new DownloaderServiceClient.ServiceResult(7, "Cancelled"));
                                } else {
                                    DownloaderServiceClient.ServiceResult result = pendingDownload.get();
                                    reportSuccess(callback, result);
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                CnCLogger.Log.w("Issue fetching result for downloader worker" + e.getMessage());
                                reportFailure(callback, new DownloaderServiceClient.ServiceResult(2, e.getMessage()));

                            } finally {
                                // Clearing in finally, under the lock, lets a later request start
                                // after any outcome, including a failed report.
                                synchronized (lock) {
                                    pendingDownload = null;
                                }
                            }
                        }
                    }, executor);

                } catch (Throwable e) {
                    CnCLogger.Log.e("Exception handled in starting background downloading request. Background downloads will not work: " + e.getMessage());
                    // Any throwable from starting the download leaves as a RemoteException, with
                    // non-remote ones attached as the cause, so this method only throws the type
                    // its signature declares.
                    if(e instanceof RemoteException){
                        throw e;
                    }else{
                        RemoteException exception = new RemoteException();
                        exception.initCause(e);
                        throw exception;
                    }

                }

            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Background download requested when download already ongoing");
                // Reached while a background download is already pending; code 5 tells the caller
                // that.
                reportFailure(callback, new DownloaderServiceClient.ServiceResult(5, "Foreground available"));
            }
        }
    }

    /**
     * Stop the background download request. This will fail if no background download is
     * running. Otherwise will return success.
     * @param callback receives the result of the request
     */
    @Override
    public void stopBackgroundDownloadRequest(IServiceRequestCallback callback) throws RemoteException {
        boolean running = false;
        boolean cancelled = false;
        // The future is read and cancelled under the lock, but the callback is invoked only after
        // leaving it.
        synchronized (lock) {
            ListenableFuture backgroundRequest = pendingDownload;
            if (null != backgroundRequest) {
                // cancel(true) may interrupt the running work; its result is only logged, and
                // pendingDownload is left for the start request's listener, which reports code 7
                // to that request's callback once the future ends cancelled.
                cancelled = pendingDownload.cancel(true);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Background cancel request result: " + cancelled);
                running = true;
            }
        }
        // Success with code 0 means a request was pending, even if cancel returned false because
        // it had already finished; with none pending, failure code 6 is reported.
        if (running) {
            reportSuccess(callback, new DownloaderServiceClient.ServiceResult(0, "OK"));
        } else {
            reportFailure(callback, new DownloaderServiceClient.ServiceResult(6, "Cannot cancel download, not running"));
        }
    }

    /**
     * Get current timed throughput
     *  @return Throughput in Mb/s
     */
    @Override
    public double getCurrentThroughput() throws RemoteException {
        // Each throughput getter returns 0.0 instead of throwing when the service or its
        // downloader is absent, so a zero can also mean no downloader.
        if (service == null) {
            return 0.0;
        }
        IDownloader dl = service.getDownloader();
        if(dl == null) return 0.0;
        return dl.currentThroughput().mbs();
    }

    /**
     * Get windowed throughput average
     * @return Throughput in Mb/s
     */
    @Override
    public double getWindowedThroughput() throws RemoteException {
        if (service == null) {
            return 0.0;
        }
        IDownloader dl = service.getDownloader();
        if(dl == null) return 0.0;

        return dl.windowedThroughput().mbs();
    }

    /**
     * Get overall throughput average
     * @return Throughput in Mb/s
     */
    @Override
    public double getOverallThroughput() throws RemoteException {
        if (service == null) {
            return 0.0;
        }
        IDownloader dl = service.getDownloader();
        if(dl == null) return 0.0;

        return dl.overallThroughput().mbs();
    }

    /**
     * Always returns true and has no side effects.
     */
    public boolean notifyOngoingOperationComplete() {
        return true;
    }
}

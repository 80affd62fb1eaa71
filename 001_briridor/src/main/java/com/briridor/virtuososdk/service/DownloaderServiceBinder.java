/*
 * Serves the remote calls of the downloader service interface by forwarding them to the
 * VirtuosoService given to setService, and calls that need it return early or give a neutral value
 * while none is set. Pause and resume toggle the downloader, foreground mode and a registry key,
 * while the state and throughput calls read the current downloader. Background download requests
 * share one static pending future under a static lock, so across all binder instances only one
 * runs at a time. A listener on this binder's single-thread executor reports that request's
 * outcome to the caller's callback and then clears the slot.
 */
package com.briridor.virtuososdk.service;

import android.os.RemoteException;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binder interface for service based downloading
 */
class DownloaderServiceBinder extends IVirtuosoService.Stub {

	/**
	 * Null until setService runs; every method that uses it checks for null first.
	 */
	private VirtuosoService service;

	/**
	 * Static, like the pending future it guards, so the guard holds across binder instances.
	 */
	private static final Object LOCK = new Object();
	// cached result of any pending asynchronous download request
	private static ListenableFuture<DownloaderServiceClient.ServiceResult> pendingDownloadResult;
	// executor for async execution of notifications about result
	private ExecutorService executor;

	public DownloaderServiceBinder() {
		executor = Executors.newSingleThreadExecutor();
		service = null;
	}

	/**
	 * Report from callback success to client
	 * @param callback service callback
	 * @param result result of operation
	 */
	private void reportSuccess(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult result) {
		try {
			callback.onSuccess(result.code, result.message);
		} catch (RemoteException e) {
			Logger.e("Issue reporting success from worker callback: " + e.getMessage());
		}
	}
	
	/**
	 * Report from callback failure to client
	 * @param callback service callback
	 * @param errorResult result of operation
	 */
	private void reportFailure(IServiceRequestCallback callback, DownloaderServiceClient.ServiceResult errorResult) {
		try {
			callback.onFailure(errorResult.code, errorResult.message);
		} catch (RemoteException e) {
			Logger.e("Issue reporting failure from worker callback: " + e.getMessage());
		}
	}

	/**
	 * Ensure the service is not running in the foreground
	 * @return if service found to be in foreground
	 */
	private boolean releaseForeground() {
		// True only when startForegroundService(false) returns true, in which case the service
		// also leaves the foreground.
		if ( service.startForegroundService(false) ) {
			service.leaveForeground();
			return true;
		}
		return false;
	}

    public void setService(VirtuosoService service) {
		this.service = service;
	}

    @Override
	public int state() {
    	// Returns 0 before a service is attached, 1 when it has no downloader, and otherwise the
    	// downloader's own state.
    	if ( service == null ) return 0;

		IDownloader downloader = service.getDownloader();
		int state = downloader != null ? downloader.state() : 1;

		// State 6 is reported as 1 when the authentication status is 4; if reading that status
		// throws, 6 is returned unchanged.
		if (state == 6) {
			int auth;
			try {
				//ensure the authentication status is good
				auth = service.serverSettings.getAuthenticationStatus();
			} catch (Exception e) {
				return state;
			}
			if (auth == 4)
				state = 1;
		}
		return state;
	}

    @Override
	public void pauseDownloads() throws RemoteException {
    	if ( service == null ) return;

    	if ( Logger.shouldLog(Log.DEBUG) ) Logger.d("pauseDownloads");
    	// The registry value "2" written here and "1" written in resumeDownloads record the last
    	// pause or resume choice under one key.
    	service.leaveForegroundOnPause();
		IDownloader dldr = service.getDownloader(); 
		if ( dldr != null )
			dldr.Pause();

		service.registry.set("downloader_init_state", "2");
	}

    @Override
	public void resumeDownloads() throws RemoteException {
    	if ( service == null ) return;
    	if ( Logger.shouldLog(Log.DEBUG) ) Logger.d("resumeDownloads");

    	final IInternalServerSettings serverSettings = service.serverSettings;
    	// Foreground mode resumes only with authentication status 1 and downloads enabled; the
    	// downloader is resumed regardless.
    	if (1==serverSettings.getAuthenticationStatus() &&
    			serverSettings.getDownloadEnabled())
    		service.resumeForeground();

		if ( serverSettings.getBackplaneAuthenticationStatus() == 3 ) {
			// trigger a backplane sync on resume
			service.backplaneSync(true, false);
		}
    	IDownloader dldr = service.getDownloader(); 
    	if ( dldr != null )
    		dldr.Resume();

		service.registry.set("downloader_init_state", "1");
	}

	@Override
	public void startBackgroundDownloadRequest(final IServiceRequestCallback callback, int notificationId) throws RemoteException {
		// Refusals come back through onFailure rather than as exceptions: code 3 without a
		// service, 4 when foreground is enabled and releaseForeground returns true, and 5 while a
		// request is pending.
		if ( service == null ) {
			Logger.e("BackgroundDownloadRequest arrived at binder interface without service access");
			reportFailure(callback, new DownloaderServiceClient.ServiceResult(3, "Service unavailable"));
			return;
		}

		if ((VirtuosoService.foregroundEnabled.get() && releaseForeground())) {
			if ( Logger.shouldLog(Log.DEBUG) )
				Logger.d("Background download requested when foreground service available");
			reportFailure(callback, new DownloaderServiceClient.ServiceResult(4, "Foreground available"));
			return;
		}

		// Checking and setting the pending future under the lock keeps two concurrent requests
		// from both starting one.
		synchronized (LOCK) {
			if ( pendingDownloadResult != null ) {
				if ( Logger.shouldLog(Log.DEBUG) )
					Logger.d("Background download requested when download already ongoing");
				reportFailure(callback, new DownloaderServiceClient.ServiceResult(5, "Foreground available"));
				return;
			}
			// asynchronously invoke the download request without waiting for any response
			try {
				pendingDownloadResult = service.requestDownload(notificationId);
				pendingDownloadResult.addListener(new Runnable() {
					@Override
					public void run() {
						try {
							// A cancelled future is reported through onSuccess with code 7; an
							// exception from get goes to onFailure with code 2.
							if ( pendingDownloadResult.isCancelled() )
								reportSuccess(callback, new DownloaderServiceClient.ServiceResult(7, "Cancelled"));
							else {
								DownloaderServiceClient.ServiceResult result = pendingDownloadResult.get();
								reportSuccess(callback, result);
							}
						} catch (InterruptedException | ExecutionException e) {
							Logger.w("Issue fetching result for downloader worker" + e.getMessage());
							reportFailure(callback, new DownloaderServiceClient.ServiceResult(2, e.getMessage()));
						} finally {
							// Clearing the slot in finally is what lets the next request start;
							// otherwise every later one would fail with code 5.
							synchronized (LOCK) {
								pendingDownloadResult = null;
							}
						}
					}
				}, executor);
			} catch ( Throwable e ) {
				Logger.e("Exception handled in starting background downloading request. " +
						"Background downloads will not work: " + e.getMessage() );
				// RemoteException is the only checked type this method declares, so other
				// throwables are wrapped with the original kept as cause.
				if ( e instanceof RemoteException )
					throw e;
				else {
					RemoteException re = new RemoteException();
					re.initCause(e);
					throw re;
				}
			}

		}
	}

	@Override
	public void stopBackgroundDownloadRequest(IServiceRequestCallback callback) throws RemoteException {
		boolean stop = false;
		synchronized (LOCK) {
			if (pendingDownloadResult != null) {
				stop = true;
				// Code 0 is reported whenever a request was pending, even if cancel returns false.
				// The start listener then clears the slot and, if the cancel took effect, reports
				// code 7 to the original callback.
				boolean res = pendingDownloadResult.cancel(true);
				if ( Logger.shouldLog(Log.DEBUG) )
					Logger.d("Background cancel request result: " + res);
			}
		}
		if ( stop ) {
			reportSuccess(callback, new DownloaderServiceClient.ServiceResult(0, "OK"));
		} else {
			reportFailure(callback, new DownloaderServiceClient.ServiceResult(6, "Cannot cancel download, not running"));
		}
	}

	@Override
	public double getCurrentThroughput() throws RemoteException {
		// Each throughput getter returns 0 without a service or downloader, and otherwise the
		// measurement's mbs() value.
		if ( service == null) return 0;
		IDownloader dldr = service.getDownloader();
		if ( dldr == null ) return 0;
		return dldr.currentThroughput().mbs();
	}

	@Override
	public double getWindowedThroughput() throws RemoteException {
		if ( service == null) return 0;
		IDownloader dldr = service.getDownloader();
		if ( dldr == null ) return 0;
		return dldr.windowedThroughput().mbs();
	}

	@Override
	public double getOverallThroughput() throws RemoteException {
		if ( service == null) return 0;
		IDownloader dldr = service.getDownloader();
		if ( dldr == null ) return 0;
		return dldr.overallThroughput().mbs();
	}
}

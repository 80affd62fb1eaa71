package com.briridor.virtuososdk.internal.impl.service;

import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.interfaces.IServiceRequestCallback;

import java.util.NoSuchElementException;

/**
 * Callback passed to the service. Its future keeps the first result; later onSuccess, onFailure or
 * binder death calls are ignored.
 */
@SuppressWarnings("WeakerAccess")
public class ServiceCallback extends IServiceRequestCallback.Stub {

    /**
     * No issues.
     */
    public static final int SUCCESS = 0;

    /**
     * Error in client side code.
     */
    public static final int REMOTE_SERVICE_CLIENT_ERROR = 1;

    /**
     * Server exception when performing operation
     */
    public static final int REMOTE_SERVICE_EXCEPTION = 2;

    /**
     * Service is unavailable for binding
     */
    public static final int REMOTE_SERVICE_UNAVAILABLE = 3;

    public static final int REMOTE_SERVICE_IN_FOREGROUND = 4;

    /**
     * Service is unavailable because another task is running.
     */
    public static final int REMOTE_SERVICE_ALREADY_IN_USE = 5;

    /**
     * Service is not running
     */
    public static final int REMOTE_SERVICE_NOT_RUNNING = 6;

    /**
     * Service operation cancelled.
     */
    public static final int CANCELLED = 7;

    public static final int SWITCH_FOREGROUND = 8;

    private final SettableFuture<DownloaderServiceClient.ServiceResult> future;
    private IBinder binder = null;
    private final IBinder.DeathRecipient deathRecipient;

    /**
     * Create a service callback.
     */
    public ServiceCallback() {
        this.future = SettableFuture.create();
        // One recipient instance so the same object can later be unlinked.
        this.deathRecipient = new ServiceCallback.DeathRecipient(this);
    }

    /**
     * fail service callback.
     * @param error throwable error
     */
    private void failFuture(@NonNull Throwable error) {
        future.setException(error);

        unlinkFromBinder();
    }

    private void unlinkFromBinder() {
        if (binder != null) {
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (NoSuchElementException e) {
                // no need to get excited, the binder must have died so we don't care
            }
        }

    }

    /**
     * Future that will be called when result is complete.
     * @return future
     */
    @NonNull
    public ListenableFuture<DownloaderServiceClient.ServiceResult> getFuture() {
        return this.future;
    }

    /**
     * Set binder that will deliver the result.
     * @param binder binder object
     */
    public void setBinder(@NonNull IBinder binder) {
        this.binder = binder;

        try {
            // If the binder is already dead, linkToDeath throws RemoteException and the future
            // fails with it.
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            failFuture(e);
        }
    }

    @Override
    public void onSuccess(int code, String message) {
        future.set(new DownloaderServiceClient.ServiceResult(code, message));

        unlinkFromBinder();
    }

    @Override
    public void onFailure(int code, String message) {
        // Unlike onSuccess, this leaves the death link in place. A later binderDied cannot change
        // the already settled future.
        future.set(new DownloaderServiceClient.ServiceResult(code, message, true));
    }

    public static class DeathRecipient implements IBinder.DeathRecipient {
        private final ServiceCallback callback;

        public DeathRecipient(@NonNull ServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void binderDied() {
            // Reported as a failure result rather than an exception, so waiters get a
            // ServiceResult with failure true.
            callback.onFailure(REMOTE_SERVICE_CLIENT_ERROR, "Binder died");
        }
    }
}

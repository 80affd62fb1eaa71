package com.briridor.virtuososdk.internal.impl.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;

import java.util.concurrent.ExecutionException;

/**
 * Listener for when a future has completed and we are ready to execute our dispatch task.
 * We should also attach the binder to our callback to receive low-level binder events
 */
final class FutureBindingListener implements Runnable {

    final DownloaderServiceClient client;
    final ListenableFuture future;
    final ServiceCallback callback;
    final VirtuosoServiceDispatcher dispatcher;

    FutureBindingListener(DownloaderServiceClient client, ListenableFuture future, ServiceCallback callback, VirtuosoServiceDispatcher dispatcher) {
        this.client = client;
        this.future = future;
        this.callback = callback;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // Runs only after the connection future is done, so get() does not block. A failed bind
        // becomes a client-error failure on the callback.
        try {
            IVirtuosoService iVirtuosoService = (IVirtuosoService) future.get();
            // Linked before dispatch so a binder death during the request fails the callback.
            callback.setBinder(iVirtuosoService.asBinder());
            client.executor.execute(new ServiceExecuteTask(this, iVirtuosoService));
        } catch (ExecutionException | InterruptedException e) {
            Logger.e("Unable to bind to service", e);
            callback.onFailure(ServiceCallback.REMOTE_SERVICE_CLIENT_ERROR, e.getMessage());
        }
    }
}

/*
 * Runs as the listener on a service binding future and starts the requested operation. On success
 * it links the callback to the service binder's death and hands a ServiceRunTask to the client's
 * executor. On a binding failure it reports REMOTE_SERVICE_CLIENT_ERROR through the callback
 * instead.
 */
package com.briridor.virtuososdk.internal.impl.service;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.ExecutionException;

class ServiceBindTask implements Runnable {

    final DownloaderServiceClient client;
    final ListenableFuture future;
    final ServiceCallback callback;
    final VirtuosoServiceDispatcher dispatcher;

    ServiceBindTask(DownloaderServiceClient client, ListenableFuture future, ServiceCallback callback, VirtuosoServiceDispatcher dispatcher) {
        this.client = client;
        this.future = future;
        this.callback = callback;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        try {
            // When run as the listener added in DownloaderServiceClient.execute, the future is
            // already complete, so get returns at once. A failed binding comes through as
            // ExecutionException.
            final IVirtuosoService service = (IVirtuosoService) future.get();

            // Linking happens before dispatch, so if the service dies mid-call the callback still
            // fails.
            callback.setBinder(service.asBinder());

            client.executor.execute(new ServiceRunTask(this, service));
        } catch (ExecutionException | InterruptedException e) {
            CnCLogger.Log.e("Unable to bind to service", e);
            callback.onFailure(ServiceCallback.REMOTE_SERVICE_CLIENT_ERROR, e.getMessage());
        }
    }
}

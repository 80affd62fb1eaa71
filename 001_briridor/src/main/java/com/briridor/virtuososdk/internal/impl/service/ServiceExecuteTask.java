/*
 * Invokes the dispatcher against a bound service, scheduled on the client executor by
 * FutureBindingListener once binding resolves; any Throwable, even unchecked errors, becomes a
 * client-error failure on the callback.
 */
package com.briridor.virtuososdk.internal.impl.service;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;

/**
 * Runs the dispatcher against the bound service and reports any failure to the callback
 */
final class ServiceExecuteTask implements Runnable {

    final FutureBindingListener listener;
    final IVirtuosoService service;

    ServiceExecuteTask(FutureBindingListener listener, IVirtuosoService service) {
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Dispatcher and callback come from the listener that scheduled this task.
            listener.dispatcher.execute(service, listener.callback);
        } catch (Throwable e) {
            Logger.e("Unable to execute", e);
            listener.callback.onFailure(ServiceCallback.REMOTE_SERVICE_CLIENT_ERROR, e.getMessage());
        }
    }
}

/*
 * Calls the dispatcher against the bound service with the bind task's callback. Any Throwable it
 * throws becomes onFailure with REMOTE_SERVICE_CLIENT_ERROR and the throwable's message, so the
 * callback's future is completed rather than left pending.
 */
package com.briridor.virtuososdk.internal.impl.service;

import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

class ServiceRunTask implements Runnable {

    final ServiceBindTask bindTask;
    final IVirtuosoService service;

    ServiceRunTask(ServiceBindTask bindTask, IVirtuosoService service) {
        this.bindTask = bindTask;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            bindTask.dispatcher.execute(service, bindTask.callback);
        } catch (Throwable t) {
            CnCLogger.Log.e("Unable to execute", t);
            bindTask.callback.onFailure(ServiceCallback.REMOTE_SERVICE_CLIENT_ERROR, t.getMessage());
        }
    }
}

/*
 * Receives Amazon Device Messaging broadcasts and hands them to a service handler, plus a job
 * handler when the device's messaging library supports jobs.
 */
package com.briridor.virtuososdk.client.subscriptions;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMReceiver extends ADMMessageReceiver {

    public ADMReceiver() {
        // Wiring used by the no-argument constructor.
        this(ADMService.class, ADMJobMessageHandler.class);
    }

    public ADMReceiver(Class<? extends ADMMessageHandlerBase> aClass, Class<? extends ADMMessageHandlerJobBase> aJobClass) {
        super(aClass);
        // Skipped when the job base class is absent, so only the service handler is used.
        if (isJobServiceAvailable()) {
            registerJobServiceClass(aJobClass, 177177);
        }
    }

    private static boolean isJobServiceAvailable() {
        // A lookup by name returns false instead of failing when the class is missing.
        boolean isJobServiceAvailable = true;
        try {
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
        } catch (ClassNotFoundException e) {
            isJobServiceAvailable = false;
        }
        return isJobServiceAvailable;
    }
}

/*
 * STAND-IN for Amazon Device Messaging (ADM), whose SDK is not served by any registry here: the
 * service base class of an app's ADM message handler, with the callbacks the library overrides.
 * ADMMessageReceiver hands it the intents it receives.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        ADMMessageReceiver.dispatch(intent, new ADMMessageReceiver.Callbacks() {
            public void message(Intent i) { onMessage(i); }
            public void error(String id) { onRegistrationError(id); }
            public void registered(String id) { onRegistered(id); }
            public void unregistered(String id) { onUnregistered(id); }
        });
    }
}

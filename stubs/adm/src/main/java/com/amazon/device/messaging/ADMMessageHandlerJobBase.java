/*
 * STAND-IN for Amazon Device Messaging (ADM), whose SDK is not served by any registry here: the
 * job-based handler base class of an app's ADM message handler, with the callbacks the library
 * overrides. ADMMessageReceiver calls it when a job handler is registered.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistrationError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    final void handle(final Context context, Intent intent) {
        ADMMessageReceiver.dispatch(intent, new ADMMessageReceiver.Callbacks() {
            public void message(Intent i) { onMessage(context, i); }
            public void error(String id) { onRegistrationError(context, id); }
            public void registered(String id) { onRegistered(context, id); }
            public void unregistered(String id) { onUnregistered(context, id); }
        });
    }
}

/*
 * STAND-IN for Amazon Device Messaging (ADM), whose SDK is not served by any registry here: the
 * broadcast receiver an app declares for ADM. It passes each ADM intent to the registered job handler
 * (a new instance, called at once) or else starts the handler service. Intents: action RECEIVE with
 * the message extras; action REGISTRATION with extra registration_id, unregistered or error.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    interface Callbacks {
        void message(Intent intent);
        void error(String errorId);
        void registered(String registrationId);
        void unregistered(String registrationId);
    }

    private final Class<? extends ADMMessageHandlerBase> serviceClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (jobClass != null) {
            try {
                jobClass.getDeclaredConstructor().newInstance().handle(context, intent);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Intent service = new Intent(intent);
        service.setClass(context, serviceClass);
        context.startService(service);
    }

    static void dispatch(Intent intent, Callbacks callbacks) {
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            callbacks.message(intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR))
                callbacks.error(intent.getStringExtra(EXTRA_ERROR));
            else if (intent.hasExtra(EXTRA_UNREGISTERED))
                callbacks.unregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
            else
                callbacks.registered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
        }
    }
}

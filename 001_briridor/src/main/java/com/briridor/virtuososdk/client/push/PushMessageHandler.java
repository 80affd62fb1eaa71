/*
 * Turns ADM push events into SDK actions. Message extras are flattened into a string map and
 * handed to PushPayloadProcessor. Registration stores the token and then asks the token manager to
 * register it with the server. Unregistration clears the stored token and reports to the server on
 * a background thread, logging success or failure. Errors are only logged.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class for handling Amazon ADM push messages and registration.
 */
class PushMessageHandler
{
    private final Context appContext;
    private final IPushTokenManager tokenManager;

    public PushMessageHandler()
    {
        appContext = CommonUtil.getDIAssetHelper().getAppContext();
        tokenManager = CommonUtil.getDIAssetHelper().getPushTokenManager();
    }

    /**
     * Seeds the shared application context from the caller only when none is set yet. This runs
     * before the DI helper is read for the app context and token manager.
     */
    public PushMessageHandler(Context context)
    {
        if (CommonUtil.getApplicationContext() == null)
            CommonUtil.setApplicationContext(context);
        appContext = CommonUtil.getDIAssetHelper().getAppContext();
        tokenManager = CommonUtil.getDIAssetHelper().getPushTokenManager();
    }

    /**
     * Returns true only when the extras contain "analytics_sync" or "download_available". A null
     * intent, missing extras or empty extras yield false.
     */
    public boolean shouldHandleMessage(Intent intent)
    {
        boolean hasSyncDirective = false;
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty())
            {
                hasSyncDirective = extras.containsKey("analytics_sync")
                        || extras.containsKey("download_available");
            }
        }
        return hasSyncDirective;
    }

    public void handleADMMessage(Intent intent)
    {
        if (Logger.shouldLog(3))
            Logger.d("Received push message");
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty())
            {
                if (Logger.shouldLog(3))
                    Logger.d("got message ");

                // Copies every extra into the payload map with getString, so a key whose value is
                // not a String is still present but maps to null.
                Set<String> keys = extras.keySet();
                Map payloadBundle = new HashMap();
                for (String key : keys)
                {
                    String val = extras.getString(key);
                    payloadBundle.put(key, val);
                }
                // Tags the payload with the "amazon" source. The processor decides from the keys
                // alone what work to schedule.
                PushPayloadProcessor processor = new PushPayloadProcessor(appContext);
                processor.deliverPayload("amazon", payloadBundle);
                if (Logger.shouldLog(4))
                    Logger.i("Message sent");

            }
            else
            {
                if (Logger.shouldLog(3))
                    Logger.d("received message with no data.");
            }
        }
        else
        {
            if (Logger.shouldLog(3))
                Logger.d("got null message ");
        }
    }

    public void handleRegistrationError(String errorString)
    {
        Logger.e("onRegistrationError " + errorString);
    }

    public void handleADMRegistered(final String registrationToken)
    {
        if (Logger.shouldLog(3))
            Logger.d("onRegistered");
        // The token is stored before the server registration is triggered, and that call takes no
        // argument.
        tokenManager.storeRegistrationId(registrationToken);
        tokenManager.registerTokenWithServer();
    }

    public void handleUnregistered(final String registrationToken)
    {
        if (Logger.shouldLog(3))
            Logger.d("onUnregistered");
        // Remove any stored registration token
        tokenManager.storeRegistrationId(null);

        // Unregister with the server on a separate thread
        Thread unregisterThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on its own thread so the network call does not block the ADM callback.
                ServerResponse response = ServerComms.unregisterPush(appContext);
                // Success needs the request to be OK, and also a server error object whose
                // response data carries code 0. Anything else, including a missing error object,
                // only logs a warning.
                if (response.getRequestOk()
                        && response.getServerError() != null
                        && response.getServerError().getResponseData() != null
                        && response.getServerError().getResponseData().getCode() == 0)
                {
                    if (Logger.shouldLog(4))
                        Logger.i("ADM unregistration successfully delivered to server");
                } else
                {
                    Logger.w("ADM unregistration cannot be delivered to server -- retry later");
                }
            }
        });
        unregisterThread.start();
    }

}

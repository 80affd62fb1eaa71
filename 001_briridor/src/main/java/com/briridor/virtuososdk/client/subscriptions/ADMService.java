/*
 * Bridges ADM callbacks into the SDK. Each public callback delegates to one private handler.
 * Incoming message extras are flattened into a string map and passed to PushMessageHandler, tagged
 * with the ADM service name. A new registration is stored through the push-token manager and then
 * registered with the server. An unregistration clears the stored ID and sends an
 * UnregisterPushRequest to the backplane on a separate thread. The application context and the
 * token manager both come from the DI asset helper when the service is constructed.
 */
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.UnregisterPushRequest;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Entry point for receiving messages from the push provider.
 *
 */
public class ADMService extends ADMMessageHandlerBase  {

    /**
     * Used only by the unregistration thread to run the backplane request.
     */
    private final Context appContext;
    private final IPushTokenManager pushTokenManager;

    /**
     * The no-argument constructor passes the class name to the base class and fetches its
     * dependencies from the DI helper once.
     */
    public ADMService() {
        super(ADMService.class.getName());
        VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
        appContext = helper.getAppContext();
        pushTokenManager = helper.getPushTokenManager();
    }

    /**
     * A null intent and a bundle with no extras are only logged; neither reaches the message
     * handler.
     */
    private void handlePushIntent(Intent intent) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Received push message");
        }
        if (intent != null) {
            Bundle messageData = intent.getExtras();
            if (messageData != null && !messageData.isEmpty()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("got message ");
                }

                Set<String> keys = messageData.keySet();
                Map<String,String> payload = new HashMap<>();
                for(String key : keys) {
                    // Bundle.getString returns null for a value that is not a String, so such keys
                    // go into the payload with null values.
                    payload.put(key, messageData.getString(key));
                }
                // This uses the service's own application context, not the appContext field.
                PushMessageHandler handler = new PushMessageHandler(this.getApplicationContext());
                handler.onMessageReceived("amazon", payload);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Message sent");
                }
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("received message with no data.");
                }
            }
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("got null message ");
            }
        }
    }

    private void logRegistrationError(String errorId) {
        CnCLogger.Log.e("onRegistrationError " + errorId);
    }

    /**
     * The new ID is stored before registerTokenWithServer is called.
     */
    private void handleRegistered(String newRegistrationId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("onRegistered");
        }
        pushTokenManager.storeRegistrationId(newRegistrationId);
        pushTokenManager.registerTokenWithServer();
    }

    private void handleUnregistered(String oldRegistrationId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("onUnregistered");
        }
        // Passing null clears the stored ID; the old ID passed in is not used.
        pushTokenManager.storeRegistrationId(null);

        // Send the unregistration to the backplane directly on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request is sent with an empty query bundle.
                Bundle queryInfo = new Bundle();
                Request r = new UnregisterPushRequest();
                // The request runs off the callback thread. A failure is only logged as a warning,
                // and nothing here retries it.
                if (Request.isSuccess(r.executeToJson(appContext, queryInfo))) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("ADM unregistration successfully delivered to server");
                    }
                } else {
                    CnCLogger.Log.w("ADM unregistration cannot be delivered to server -- retry later");
                }
            }
        }).start();

    }

    @Override
    protected void onMessage(Intent intent) {
        handlePushIntent(intent);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        logRegistrationError(errorId);
    }

    @Override
    protected void onRegistered(String registrationId) {
        handleRegistered(registrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        handleUnregistered(registrationId);
    }

}

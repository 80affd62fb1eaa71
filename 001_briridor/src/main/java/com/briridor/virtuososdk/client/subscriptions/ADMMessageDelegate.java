/*
 * Relays ADM callbacks. A message's extras become a string map that goes to PushMessageHandler
 * tagged "amazon". A new registration id is stored and then registered with the server through the
 * push token manager. An unregistration clears the stored id and reports it to the backplane on a
 * background thread. Both dependencies are looked up through CommonUtil's DI asset helper on every
 * call, so this class keeps no state.
 */
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.UnregisterPushRequest;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles what the job based ADM handler receives, as ADMService does for the service based one:
 * messages go to the push message handler, registration ids to the push token manager and the
 * backplane.
 */
public class ADMMessageDelegate {

    private Context appContext() {
        return CommonUtil.getDIAssetHelper().getAppContext();
    }

    private IPushTokenManager pushTokenManager() {
        VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
        return helper.getPushTokenManager();
    }

    public void handleMessage(Intent intent) {
        // A null intent and a bundle with no extras are treated the same way: they are logged at
        // debug level and nothing is dispatched.
        Bundle messageData = intent != null ? intent.getExtras() : null;
        if (messageData == null || messageData.isEmpty()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("received message with no data.");
            }
            return;
        }
        Map<String, String> payload = new HashMap<>();
        // Bundle.getString returns null for a value that is not a String, so such keys reach the
        // handler with a null value.
        for (String key : messageData.keySet()) {
            payload.put(key, messageData.getString(key));
        }
        new PushMessageHandler(appContext()).onMessageReceived("amazon", payload);
    }

    public void handleRegistrationError(String errorId) {
        CnCLogger.Log.e("onRegistrationError " + errorId);
    }

    public void handleRegistrationId(String registrationId) {
        // The id is stored before registerTokenWithServer runs, so the manager has it when it
        // sends it.
        IPushTokenManager tokens = pushTokenManager();
        tokens.storeRegistrationId(registrationId);
        tokens.registerTokenWithServer();
    }

    public void handleUnregistered(String registrationId) {
        // The local id is cleared at once, before the server call, even if that call later fails.
        pushTokenManager().storeRegistrationId(null);
        final Context context = appContext();
        // The network request runs on its own thread and does not block the caller. Its result is
        // only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Request.isSuccess(new UnregisterPushRequest().executeToJson(context, new Bundle()))) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("ADM unregistration successfully delivered to server");
                    }
                } else {
                    CnCLogger.Log.w("ADM unregistration cannot be delivered to server -- retry later");
                }
            }
        }).start();
    }
}

/*
 * Receives FCM callbacks. A message whose data map is non-empty is passed to PushMessageHandler,
 * tagged "google", and a message with an empty or null data map is logged and dropped. A new
 * device token is stored through the push-token manager and then registered with the server.
 * Before that, the shared application context is filled in if it is missing.
 */
package com.briridor.virtuososdk.client.subscriptions;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Map;

/**
 * Entry point for GCM/FCM messages.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    private void handleRemoteMessage(RemoteMessage message) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Received push message from " + message.getFrom());
        }
        if (message != null) {
            Map<String, String> payload = message.getData();
            // Notification-only messages carry an empty data map and so end here as a debug log.
            if (payload != null && !payload.isEmpty()) {
                PushMessageHandler handler = new PushMessageHandler(this.getApplicationContext());
                handler.onMessageReceived("google", payload);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Message sent");
                }
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("received remote message with no data.");
                }
            }
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("received null remote message.");
            }
        }
    }

    private void handleNewToken(String deviceToken) {
        // The context is set before getDIAssetHelper is called on the following lines, so it is in
        // place when the helper is fetched.
        if (CommonUtil.getApplicationContext() == null) {
            CommonUtil.setApplicationContext(getApplicationContext());
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Received device token");
        }
        VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
        IPushTokenManager pushTokenManager = helper.getPushTokenManager();
        // The token is stored first, then registration with the server is requested.
        pushTokenManager.storeRegistrationId(deviceToken);
        pushTokenManager.registerTokenWithServer();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String deviceToken) {
        handleNewToken(deviceToken);
    }
}

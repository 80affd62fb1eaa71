/*
 * Turns FCM traffic into SDK actions. A message whose data carries an analytics_sync or
 * download_available key is forwarded, as its full data map, to a PushPayloadProcessor. A new
 * device token is checked for emptiness, stored through the push token manager and then registered
 * with the server. Messages without those keys are ignored and reported as unhandled through the
 * boolean result.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Map;

public class VirtuosoFCMMessageHandler {

  public class InvalidFCMTokenException extends Exception {
        public final String token;
        public final String reason;
        public InvalidFCMTokenException(String token, String reason) {
            super("Invalid FCM token: " + token + " " + reason);
            this.token = token;
            this.reason = reason;
        }
    }

  private final PushPayloadProcessor dispatcher;

  /**
   * Seeds CommonUtil with this context only when none is set yet, so an earlier context is kept;
   * the processor is built from the context passed in either way.
   */
  public VirtuosoFCMMessageHandler(Context applicationContext)
  {
      if(CommonUtil.getApplicationContext() == null){
          //then lets set application context
          CommonUtil.setApplicationContext(applicationContext);
      }
      this.dispatcher = new PushPayloadProcessor(applicationContext);
  }

  /**
   * Accepts a message only when it is non-null, its data map is non-empty and it has at least one
   * of the two known keys; for example, data {download_available: x} passes while {other: y}
   * returns false.
   */
  private boolean isSupportedMessage(RemoteMessage remoteMessage)
  {
    if ((remoteMessage != null && !remoteMessage.getData().isEmpty()) &&
            (remoteMessage.getData().containsKey("analytics_sync") || remoteMessage.getData().containsKey("download_available")))
  {
    return true;
    }
    return false;
  }

  /**
   * Called only from handleMessage after isSupportedMessage has passed, so the data map here is
   * non-empty; the whole map, not just the matched key, goes to deliverPayload under the "google"
   * label.
   */
  private void dispatchMessage(RemoteMessage remoteMessage) {
      if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
      {
          CnCLogger.Log.d("Received push message from " + remoteMessage.getFrom());
      }
      if (remoteMessage != null) {
          Map data = remoteMessage.getData();
          if (!data.isEmpty()) {
              dispatcher.deliverPayload("google", data);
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

    private void validateToken(String token) throws InvalidFCMTokenException {
        if (TextUtils.isEmpty(token)) {
            throw new InvalidFCMTokenException(token, "Token is null or empty");
        }
    }

    /**
     * Handle received FCM Message.
     *
     * @param remoteMessage The RemoteMessage that wraps the command details.
     *
     * @return true if handled by this method
     */
    public boolean handleMessage(RemoteMessage remoteMessage)
    {
        boolean handleMessage;
        if (handleMessage = isSupportedMessage(remoteMessage))
        {
            dispatchMessage(remoteMessage);
        }
        return handleMessage;
    }

  public void handleNewToken(String token) throws InvalidFCMTokenException {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Received device token: " + token);
        }
        // Validation comes before any storage, so a null or empty token throws
        // InvalidFCMTokenException and storeRegistrationId is never called with it.
        validateToken(token);

        final IPushTokenManager pushMgr = CommonUtil.getDIAssetHelper().getPushTokenManager();
        // The token is stored on the manager before registerTokenWithServer is called on that same
        // manager.
        pushMgr.storeRegistrationId(token);
        pushMgr.registerTokenWithServer();
  }
}

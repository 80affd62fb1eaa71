/*
 * Receives Firebase Cloud Messaging callbacks and forwards each incoming message and each new
 * registration token to a VirtuosoFCMMessageHandler built from the application context. Token
 * rejections are caught and printed, so they never escape the service callback.
 */
package com.briridor.virtuososdk.client.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmMessagingService extends FirebaseMessagingService
{
    private final Object lock = new Object();
    private VirtuosoFCMMessageHandler handler;

    /**
     * Creates the handler from the application context on the first call and reuses it afterwards.
     */
    private VirtuosoFCMMessageHandler getHandler()
    {
        if (handler == null)
        {
            synchronized(lock)
            {
                if (handler == null)
                {
                    handler = new VirtuosoFCMMessageHandler(getApplicationContext());
                }
            }
        }
        return handler;
    }

  private void processMessage(RemoteMessage message)
  {
      getHandler().handleMessage(message);
  }

  private void processNewToken(String token)
  {
      try
      {
          // A null or empty token throws InvalidFCMTokenException; the catch below only prints it,
          // so the service keeps running and nothing is stored.
          getHandler().handleNewToken(token);
      }
      catch (VirtuosoFCMMessageHandler.InvalidFCMTokenException e)
      {
          // log and continue.
          e.printStackTrace();
      }
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
  {
      processMessage(remoteMessage);
  }

    @Override
    public void onNewToken(@NonNull String s) {
        processNewToken(s);
    }
}

/*
 * Adapts Amazon Device Messaging callbacks to the shared PushMessageHandler base. Incoming intents
 * are screened by the base's shouldHandleMessage before being passed on. A registration token must
 * be non-empty before it reaches handleADMRegistered. Error and unregistration callbacks go
 * straight through to the base.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class VirtuosoADMMessageHandler extends PushMessageHandler
{
    /**
     * Non-static inner class, so it is created from a handler instance; it keeps the rejected
     * token and the reason for callers to inspect.
     */
    public class InvalidADMTokenException extends Exception {
        public final String token;
        public final String reason;
        public InvalidADMTokenException(String token, String reason) {
            super("Invalid ADM token: " + token + " " + reason);
            this.token = token;
            this.reason = reason;
        }
    }

    public VirtuosoADMMessageHandler(Context context)
    {
        super(context);
    }

    private void validateToken(String token) throws InvalidADMTokenException {
        if (TextUtils.isEmpty(token)) {
            throw new InvalidADMTokenException(token, "Token is null or empty");
        }
    }

    /**
     * Handle received ADM Message.
     *
     * @param intent The Intent that wraps the command details.
     *
     * @return true if handled by this method
     */
    public boolean handleMessage(Intent intent)
    {
        boolean handled;
        // The assignment inside the condition keeps the filter's answer, so false is returned and
        // nothing is dispatched when the intent is not accepted.
        if (handled = shouldHandleMessage(intent))
        {
            handleADMMessage(intent);
        }
        return handled;
    }

    @Override
    public void handleRegistrationError(String errorString) {
        super.handleRegistrationError(errorString);
    }

    /**
     * Handle successful registration of the device with ADM
     *
     * @param registrationToken as from Amazon
     */
    public void handleRegistered(String registrationToken) throws InvalidADMTokenException {
        // Runs first, so an empty token throws before handleADMRegistered is reached.
        validateToken(registrationToken);
        handleADMRegistered(registrationToken);
    }

    @Override
    public void handleUnregistered(String registrationToken) {
        super.handleUnregistered(registrationToken);
    }
}

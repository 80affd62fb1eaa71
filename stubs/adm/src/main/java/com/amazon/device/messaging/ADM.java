/*
 * STAND-IN for Amazon Device Messaging (ADM), whose SDK is not served by any registry here: only the
 * members the library calls. No Amazon device is present, so ADM is never supported and issues no
 * registration id; messages and registrations reach the app's handlers through ADMMessageReceiver.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

    public ADM(Context context) {
    }

    /** @return false: there is no ADM service on this device */
    public boolean isSupported() {
        return false;
    }

    /** @return null: no registration id was issued */
    public String getRegistrationId() {
        return null;
    }

    /** Asks for a registration id; without an ADM service no answer comes. */
    public void startRegister() {
    }
}

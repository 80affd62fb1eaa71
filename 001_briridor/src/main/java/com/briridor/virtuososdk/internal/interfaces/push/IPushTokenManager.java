package com.briridor.virtuososdk.internal.interfaces.push;

import android.content.Context;

import com.briridor.virtuososdk.client.IPushRegistrationObserver;

/**
 * One implementation per push token type, named by tokenType(); register reports its outcome
 * through the given observer.
 */
public interface IPushTokenManager {
    /*
    Registers with push server
     */
    public int register(IPushRegistrationObserver observer);
    /*
    Returns the type of the push token
     */
    public String tokenType();
    /*
    Checks and returns token for storage
     */
    public String getRegistrationId(Context context);
    /*
    Stores token
     */
    void storeRegistrationId(String registrationId);
    /*
    Registers token with server
     */
    void registerTokenWithServer();
}

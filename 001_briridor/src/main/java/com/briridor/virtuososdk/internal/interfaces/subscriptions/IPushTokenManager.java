package com.briridor.virtuososdk.internal.interfaces.subscriptions;

import android.content.Context;

import com.briridor.virtuososdk.client.IPushRegistrationObserver;

/**
 * PushTokenManager interface for interacting with different PushProvider 
 * supported e.g. GCM.
 */
public interface IPushTokenManager {
    /**
     * Attempt to register the token.
     */
    public int register(IPushRegistrationObserver observer);
	 
	/**
	 * Names the kind of push token this manager handles. Each push provider has its own
	 * implementation.
	 */
	public String tokenType();
    /**
     * Get the current token for this application.
     */
    public String getRegistrationId(Context context);
    /**
     * Store the token.
     */
    public void storeRegistrationId(String id);
    /**
     * Register the token with the server.
     */
    public void registerTokenWithServer();
}

/*
 * Declares the SDK-internal writable side of the server settings: setters for device ids,
 * authentication status, push token, download enablement and license and key data, plus counters
 * and timestamps for app-launch events and startup, and getters for session validity and event
 * buffering limits. A UserIdObserver can be registered to be told when a user id has loaded.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IServerSettings;

/**
 *
 * Internal interface to access {@link IServerSettings} which allows set/get on individual preferences.
 * This interface is available to all SDK code.<br/><br/>
 * 
 *
 * @see ISettings
 * @see IServerSettings
 * @see IInternalSettings
 *
 */
public interface IInternalServerSettings extends IServerSettings
{
	/**
	 * Single no-argument callback, registered through setUserIdObserver.
	 */
	interface UserIdObserver
	{
		void userIdLoaded();
	}

	IServerSettings refresh();
	void reset();
	/**
	 * Takes all four values in one call; each has a getter of matching name below.
	 */
	void saveBackplaneData(String licenseKey, String licenseSignature, String publicKey, String privateKey);
	
	void setExternalDeviceId(String deviceId);
	void setDeviceId(String deviceId);
	
	void setDownloadEnabled(boolean enabled);
	void setAuthenticationStatus(int authenticationStatus);
	void setDevicePushToken(String pushRegId);
    void setInvalidLicense();
    void incrementAppLaunchCount();
    void resetAppLaunchData();
	void setLastAppLaunchEventTime(long time);
    int getAppLaunchCount();
    long getLastAppLaunchEvent();
    boolean appLaunchEventDue();
    int getAppLaunchFrequency();
    String getLicenseKey();
    String getLicenseSignature();

	boolean hasValidDownloadSession();
	boolean getBackplaneFeatureDisabled();
	int getBackplaneAuthenticationStatus();
	
	String getPublicKey();
	String getPrivateKey();
	
	boolean hasValidSession();
	void cancelShutdown();
	void setAuthenticated();
	long getLastAuthentication();
	int getAuthenticationStatus();

    long getMDA();
    long getMAD();
    long getMAC();
	
	void setStartupTime();
	void resetStartupTime();
	long getStartupTime();
	
	int getEventMaxDefer();
	int getEventMaxBuffer();

	void setUserIdObserver(UserIdObserver observer);
}

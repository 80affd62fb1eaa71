package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.IBackplaneSettings;

import java.net.URL;

/**
 * Backplane settings with write access. Every setter returns this object so updates can be chained
 * in one expression; per save's contract, the chained changes reach persistent storage when save
 * commits them.
 */
public interface IInternalBackplaneSettings extends IBackplaneSettings, IPersistable {
	
	/**
	 * Returns the public IBackplaneSettings type, so chaining into the internal setters after
	 * refresh needs a cast or a separate reference.
	 */
	public IBackplaneSettings refresh();
	
	/**
	 * commits the latest batch of settings updates back to persistent storage.
	 */
	public IInternalBackplaneSettings save();
	
	public IInternalBackplaneSettings setURL(URL url);
	public IInternalBackplaneSettings setPublicKey(String pk);
	public IInternalBackplaneSettings setPrivateKey(String prk);
	public IInternalBackplaneSettings setUserId(String uid);
	public IInternalBackplaneSettings setExternalDeviceId(String deviceId);
	public IInternalBackplaneSettings setDownloadEnabled(boolean enabled);
	/**
	 * MDD, MOFF, EAD, EAP and MPD all take durations in seconds, not milliseconds.
	 */
	public IInternalBackplaneSettings setMDD(long seconds);
	public IInternalBackplaneSettings setMOFF(long seconds);
	public IInternalBackplaneSettings setEAD(long seconds);
	public IInternalBackplaneSettings setEAP(long seconds);
	public IInternalBackplaneSettings setMPD(long seconds);
	public IInternalBackplaneSettings setDeviceNickname(String deviceName);
	public IInternalBackplaneSettings setMaxDownloadsPerAccount(long downloads);
	public IInternalBackplaneSettings setMaxDownloadsPerAsset(long downloads);
	public IInternalBackplaneSettings setMaxCopiesPerAsset(long copies);
	/**
	 * Takes kilobytes, as the parameter name states. The method name is spelled Qouta, and callers
	 * and implementations must match that spelling.
	 */
	public IInternalBackplaneSettings setUsedDownloadQouta(long kb);
	public IInternalBackplaneSettings setLastAuthentication(long value);
	public IInternalBackplaneSettings setAuthenticationStatus(int backplaneStatus);
	public IInternalBackplaneSettings setDevicePushToken(String token);
	public IInternalBackplaneSettings setApplicationVersion(int versionCode);
	public IInternalBackplaneSettings setLicenseKey(String licenseKey);
	public IInternalBackplaneSettings setLicenseSignature(String licenseSignature);
	/**
	 * Takes no argument, unlike the license setters above it.
	 */
	public IInternalBackplaneSettings setInvalidLicense();

	public String getLicenseKey();
	public String getLicenseSignature();

	/**
	 * Checks for whether backplane settings allow download operations
	 * @return true if download operations may be started
	 */
	public boolean hasValidDownloadSession();
	
	/**
	 * Retrieves the last client application version code stored by the SDK.
	 * @return The client application version code
	 */
	public int getApplicationVersion();

	/**
	 * Returns the stored flag indicating whether backplane client operation
	 * should be disabled.
	 *
	 * @return true if the backplane is temporarily disabled
	 */
	public boolean getBackplaneFeatureDisabled();
	
	/**
	 * Returns the current authentication status of the Backplane.
	 * 
	 * @return the current authentication status
	 */
	public int getBackplaneAuthenticationStatus();
	
	/**
	 * Returns the configured public key for the digital signature of
	 * backplane communication.
	 *
	 * @return public key
	 */
	public String getPublicKey();

	/**
	 * returns the configured private key for the digital signature
	 * of backplane communications
	 * @return private key
	 */
	public String getPrivateKey();
	
	/**
	 * returns true if there is a current backplane session available for network
	 * operations.
	 *
	 * @return true if there is a current backplane session available
	 */
	public boolean hasValidSession();
	
	/** 
	 * returns the class to its default state. This will wipe out any saved settings
	 * @return IInternalBackplaneSettings
	 */
	IInternalBackplaneSettings reset();

	/**
	 * Clears the auto logout time so the next time download permission is checked it will always
	 * revalidate from the backplane.
	 */
	IInternalBackplaneSettings cancelShutdown();
	
	//the following methods deal with license validation and various permissions for assets
	public void setAuthenticated();
	/**
	 * These authentication setters return void, so they end a setter chain rather than continue
	 * it.
	 */
	public void setAuthenticatedWithInvalidLicense();
	public long getLastAuthentication();
	public int getAuthenticationStatus();
	
	public Context context();
	public String authority();
	
	public long getMDA();
	public long getMAD();
	public long getMAC();

	boolean checkDownloadPermission();

	/**
	 * The startup-time pair chains like the other setters; getStartupTime reads the stored value
	 * back as a long.
	 */
	IInternalBackplaneSettings setStartupTime();
	IInternalBackplaneSettings resetStartupTime();
	long getStartupTime();

	IInternalBackplaneSettings setRequirePermissionWhenQueued(boolean requirePermissionWhenQueued);
}

package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * Read-only view of the settings held for the backplane server. Limits and expiry values are
 * returned as long, while the used quota is an int. getExpiryAfterDownload and getExpiryAfterPlay
 * are a pair that reference each other. getRequirePermissionWhenQueued decides whether queueing an
 * asset first asks the server for permission.
 */
public interface IServerSettings {

	/**
	 * Get the server URL that is used for backplane communication
	 * @return URL
	 */
	URL getURL();

	/**
	 * Get the server defined user Id string.
	 * @return user Id string
	 */
	String getUserId();

	/**
	 * Get the device external ID if set
	 * @return device external ID
	 */
	String getExternalDeviceId();

	/**
	 * Get a friendly name for the device
	 * @return device friendly name
	 */
	String getDeviceNickname();

	/**
	 * Get the current push token for the device
	 * @return push token
	 */
	String getDevicePushToken();

	/**
	 * Can asset downloads be initiated from this device
	 * @return true if downloads are enabled for the device
	 */
	boolean getDownloadEnabled();

	/**
	 * Get the currently configured device id
	 * @return device id
	 */
	String getDeviceId();

	/**
	 * The maximum number of devices that can be associated with the
	 * download service for this account
	 * @return max number of devices that can download
	 */
	long getMaxDevicesAllowedForDownload();

	/**
	 * Number of assets that can be downloaded
	 * @return maximum downloads
	 */
	long getMaxOffline();

	/**
	 * Server configured expiry for assets after downloading. See {@link #getExpiryAfterPlay()}
	 */
	long getExpiryAfterDownload();

	/**
	 * Server configured expiry for assets after initial play. See {@link #getExpiryAfterDownload()}
	 */
	long getExpiryAfterPlay();

	/**
	 * Returns the used download quota.
	 */
	int getUsedDownloadQuota();

	/**
	 * Gets the maximum number of permitted downloads.
	 * @return the maximum number of permitted downloads
	 */
	long getMaxPermittedDownloads();

	/**
	 * Gets the maximum number of downloads per account.
	 * @return the maximum number of downloads for an account
	 */
	long getMaxDownloadsPerAccount();

	/**
	 * Gets the maximum number of downloads an asset may have across the account.
	 * @return the upper limit of downloads for an asset
	 */
	long getMaxDownloadsPerAsset();

	/**
	 * Gets the maximum number of copies of an asset.
	 * @return the asset copies upper limit
	 */
	long getMaxCopiesPerAsset();

	/**
	 * Determines if the engine policy is set to request permission from the server to download an asset when
	 * queueing.
	 * @return true if permission will be requested
	 */
	boolean getRequirePermissionWhenQueued();
}

/*
 * Read-only view of the backplane settings: server URL, user and device identity, push token,
 * download switches, used quota, and the limits on devices, offline time, expiry and download and
 * copy counts.
 */
package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * The backplane settings the host can read. Durations are in seconds.
 */
public interface IBackplaneSettings {

	URL getURL();

	String getUserId();

	String getExternalDeviceId();

	String getDeviceNickname();

	String getDeviceId();

	String getDevicePushToken();

	boolean getDownloadEnabled();

	boolean getRequirePermissionWhenQueued();

	int getUsedDownloadQuota();

	long getMaxDevicesAllowedForDownload();

	long getMaxOffline();

	long getExpiryAfterDownload();

	long getExpiryAfterPlay();

	long getMaxPermittedDownloads();

	long getMaxDownloadsPerAccount();

	long getMaxDownloadsPerAsset();

	long getMaxCopiesPerAsset();
}

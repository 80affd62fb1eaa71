package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISettings;

/**
 * Settings with internal-only accessors added to the public ISettings.
 */
public interface IInternalSettings extends ISettings {
	
	/**
	 * Returns the public ISettings type, so calling internal methods afterwards needs a cast.
	 */
	public ISettings refresh();
	
	/**
	 * Returns the battery threshold as an integer value.
	 */
	int getBatteryThresholdAsInt();

	/**
	 * Returns the duration in seconds by which the assets download workers are throttled.
	 *
	 * @return duration in seconds
	 */
	int getDownloadThrottle();

	/**
	 * Sets the duration in seconds by which the assets download workers are throttled.
	 *
	 * @param seconds integer setting in seconds
	 * @return ISettings
	 */
	ISettings setDownloadThrottle( int seconds );

	/**
	 * Returns true if the supplied destination path is an absolute path
	 * @return true if the supplied path is absolute
	 */
	boolean destinationPathIsAbsolute();

	/**
	 * The reset variant takes no argument, unlike the setter.
	 */
	public boolean QADRMRefreshTimeEnabled();
	public IInternalSettings setQADRMRefreshEnabled(boolean enabled);
	public IInternalSettings resetQADRMRefreshEnabled();

	/** Subscription defaults: at most this many assets a feed, and whether they auto delete. */
	int getMaxAssetsForSubscriptions();
	boolean getCanAutoDeleteForSubscriptions();

}

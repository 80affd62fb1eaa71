package com.briridor.virtuososdk.client.extensions;

import android.content.Context;

import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;

/**
 * @exclude
 */
public final class PrivateVirtuoso extends Virtuoso {

	/**
	 * Throttle value for full-speed downloading, for use with {@link #setDownloadThrottle(int)}.
	 */
	public static final int DOWNLOAD_THROTTLE_FULL_AHEAD = 1;

	/**
	 * Throttle value for slow downloading, for use with {@link #setDownloadThrottle(int)}.
	 */
	public static final int DOWNLOAD_THROTTLE_SLOW = 75;

	/**
	 * Constructor to initialise an instance of the Virtuoso SDK
	 * 
	 * @param context the Android application context
	 */
	public PrivateVirtuoso(Context context)
	{
		// All SDK setup is left to Virtuoso. This subclass only adds access to the download
		// throttle.
		super(context);
	}

	/**
	 * Sets the thread throttle value for download management.
	 * 
	 * @param value The throttling value to apply
	 * @throws ServiceException 
	 * 
	 * @see #getDownloadThrottle()
	 */
	public void setDownloadThrottle(int value) throws ServiceException
	{
		((VirtuosoContentBox)box()).throttleDownload(value);
	}

	/**
	 * Returns the thread throttle value for download management.
	 * 
	 * @return The throttle value in use
	 * 
	 * @throws ServiceException
	 * 
	 * @see #setDownloadThrottle(int)
	 */
	public int getDownloadThrottle() throws ServiceException
	{
		// This reads the value that setDownloadThrottle writes to the same content box. A
		// ClassCastException results if box() is not a VirtuosoContentBox.
		return ((VirtuosoContentBox)box()).getThrottleDownload();
	}
}

package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import java.util.Date;

/**
 * A device registered to the user's account on the backplane.
 */
public interface IBackplaneDevice extends Parcelable {

	/** @return the backplane's device id */
	String id();

	/** @return the id the host gave the device */
	String externalId();

	/** @return the device nickname */
	String nickname();

	/** @return true if downloads are enabled on the device */
	boolean downloadEnabled();

	/** @return true if this is the device the SDK runs on */
	boolean isCurrentDevice();

	String deviceModel();

	String deviceProtocol();

	String clientVersion();

	String deviceVersion();

	/** @return when the device last synced with the backplane */
	Date lastSync();

	/** @return when the device record last changed */
	Date lastModified();
}

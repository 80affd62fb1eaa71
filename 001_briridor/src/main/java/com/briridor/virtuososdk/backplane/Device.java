package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

import java.util.Date;

import org.json.JSONObject;

/**
 * Implementation of {@link IBackplaneDevice}.  This class parses device details from the backplane JSON in order to make them available to the 
 * VirtuosoClient or toolkit uses of the SDK 
 */

public class Device implements IBackplaneDevice 
{

	String devId = null;
	String nickName = null;
	String extId = null;
	boolean canDl = false;
	String deviceModel = null;
	String deviceProtocol = null;
	String clientVersion = null;
	String deviceVersion = null;
	/**
	 * No constructor reads this from JSON. It becomes true only through markCurrent() or when read
	 * from a parcel.
	 */
	boolean isCurrent = false;
	long lastSync = 0;
	long lastModified = 0;

	// The creator pattern for required use by a parcelable class that will be included in Parcels.

	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#CREATOR
	 */
	public static final Parcelable.Creator<IBackplaneDevice> CREATOR
	= new Parcelable.Creator<IBackplaneDevice>() {
		// The creator returns the interface type so callers can unparcel devices without naming
		// this class.
		public IBackplaneDevice createFromParcel(Parcel in) {
			return new Device(in);
		}

		public IBackplaneDevice[] newArray(int size) {
			return new Device[size];
		}
	};

	/**
	 * Instantiate the device based on details in JSON. See {@link com.briridor.virtuososdk.backplane.DeviceRequest} for details of fields included in JSON.
	 * @param deviceDetails the JSON returned from the backplane for this device.
	 */
	Device(JSONObject deviceDetails)
	{
		// A null JSON object leaves every field at its default: null strings, false flags and zero
		// times.
		if (deviceDetails != null)
		{
			// optString returns an empty string for a missing key, so id() is never null for a
			// device built from JSON.
			devId = deviceDetails.optString("device_id");
			extId = deviceDetails.optString("external_device_id");
			nickName = deviceDetails.optString("nick_name");
			// A missing or non-boolean download_enabled value counts as disabled.
			canDl = deviceDetails.optBoolean("download_enabled", false);
			deviceModel = deviceDetails.optString("device_model");
			deviceProtocol = deviceDetails.optString("protocol_version");
			clientVersion = deviceDetails.optString("client_version");
			deviceVersion = deviceDetails.optString("device_version");
			// Missing dates become 0. Stored values are seconds, which lastSync() and
			// lastModified() turn into milliseconds.
			lastSync = deviceDetails.optLong("last_sync_date");
			lastModified = deviceDetails.optLong("last_modified");
		}
	}

	/**
	 * Instantiate the device with only partial information
	 * @param id the device id
	 * @param extId the external device id
	 * @param nickName the user friendly device nickname
	 * @param canDl true if the device is enabled for downloads
	 */
	public Device(String id, String extId, String nickName, boolean canDl)
	{
		this.devId = id;
		this.extId = extId;
		this.nickName = nickName;
		this.canDl = canDl;
	}

	/**
	 * Instantiate device based on values supplied.
	 * @param id unique id of the device as relayed by backplane
	 * @param extId external device id
	 * @param nickName user friendly nickname of device configured in backplane
	 * @param deviceModel identifying the model of the user device e.g. GT-I9500
	 * @param deviceProtocol the protocol occupied by the device e.g. Android 44
	 * @param clientVersion the client version in the format e.g. 1.0-700-1234567
	 * @param deviceVersion the verison of the device e.g. "4.0.3"
	 * @param lastSyncDate the last sync time in seconds
	 * @param lastModifiedDate the last modified time in seconds
	 * @param canDl true if downloads are enable for this device
	 */
	public Device(String id, String extId, String nickName, 
			String deviceModel, String deviceProtocol, String clientVersion, String deviceVersion,
			long lastSyncDate, long lastModifiedDate, boolean canDl)
	{
		this.devId = id;
		this.extId = extId;
		this.nickName = nickName;
		this.canDl = canDl;

		this.deviceModel = deviceModel;
		this.deviceProtocol = deviceProtocol;
		this.clientVersion = clientVersion;
		this.deviceVersion = deviceVersion;

		this.lastSync = lastSyncDate;
		this.lastModified = lastModifiedDate;
	}

	/**
	 * Instantiate Device from a parcel.
	 * @param in the contained Device data.
	 */
	Device(Parcel in)
	{
		// The device is built entirely from the parcel, so a subclass override of readFromParcel
		// decides what gets read.
		readFromParcel(in);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#id()
	 */
	@Override
	public String id()
	{
		return devId;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#externalId()
	 */
	@Override
	public String externalId()
	{
		return extId;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#nickname()
	 */
	@Override
	public String nickname()
	{
		return nickName;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#downloadEnabled()
	 */
	@Override
	public boolean downloadEnabled()
	{
		return canDl;
	}

	/**
	 * Set whether downloads are enabled for this device.
	 * @param enabled true if downloads are enabled
	 */
	public void setDownloadEnabled(boolean enabled)
	{
		this.canDl = enabled;
	}


	/**
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#isCurrentDevice()
	 */
	@Override
	public boolean isCurrentDevice()
	{
		return isCurrent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mark the device as currently in use by the client.
	 */
	public void markCurrent()
	{
		this.isCurrent = true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field. Parcels carry no field names,
		// so reordering either side shifts every later value.
		writeStringProperty(dest,devId);
		writeStringProperty(dest, nickName);
		// Booleans travel as ints, 1 for true and 0 for false.
		dest.writeInt(canDl ? 1 : 0);
		writeStringProperty(dest, extId);
		dest.writeInt(isCurrent ? 1 : 0);
		writeStringProperty(dest, deviceModel);
		writeStringProperty(dest, deviceProtocol);
		writeStringProperty(dest, clientVersion);
		writeStringProperty(dest, deviceVersion);
		dest.writeLong(lastSync);
		dest.writeLong(lastModified);
	}

	/**
	 * Read device properties from a parcel
	 * @param in the parcel
	 */
	protected void readFromParcel(Parcel in)
	{
		devId = readStringProperty(in);
		nickName = readStringProperty(in);
		// The reader treats any non-zero int as true here but only 1 as true for isCurrent. Both
		// agree with values written as 1 or 0.
		canDl = in.readInt() != 0;
		extId = readStringProperty(in);
		isCurrent = in.readInt() == 1;
		deviceModel = readStringProperty(in);
		deviceProtocol = readStringProperty(in);
		clientVersion = readStringProperty(in);
		deviceVersion = readStringProperty(in);
		lastSync = in.readLong();
		lastModified = in.readLong();
	}

	/**
	 * Write a string to a parcel.  Ensures we never store null.
	 * @param dest the parcel
	 * @param val the string
	 */
	public void writeStringProperty(Parcel dest, String val)
	{
		// A null is written as the literal text "null" and turned back into null on read. As a
		// result, a real value of "null", in any letter case, also comes back as null.
		if (val == null)
			val = "null";
		dest.writeString(val);
	}

	/**
	 * Read the string from a parcel.  Ensures we never store null.
	 * @param source the parcel
	 * @return the String
	 */
	public String readStringProperty (Parcel source)
	{
		String str = source.readString();
		// The comparison ignores case, so "NULL" and "Null" are read back as null too.
		if ("null".equalsIgnoreCase(str))
			str = null;
		return str;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#deviceModel()
	 */
	@Override
	public String deviceModel() {
		return deviceModel;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#deviceProtocol()
	 */
	@Override
	public String deviceProtocol() {
		return deviceProtocol;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#clientVersion()
	 */
	@Override
	public String clientVersion() {
		return clientVersion;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#deviceVersion()
	 */
	@Override
	public String deviceVersion() {
		return deviceVersion;
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#lastSync()
	 */
	@Override
	public Date lastSync() {
		// Seconds are converted to milliseconds, for example 1400000000 becomes 1400000000000. A
		// stored 0 gives the epoch date, not null.
		return new Date(lastSync * 1000L);
	}


	/*
	 * (non-Javadoc)
	 * @see com.briridor.virtuososdk.client.IBackplaneDevice#lastModified()
	 */
	@Override
	public Date lastModified() {
		// Uses the same seconds-to-milliseconds conversion as lastSync().
		return new Date(lastModified * 1000L);
	}


}

/*
 * Bundles a Device with storage, cellular, battery and destination-path limits, each held twice: a
 * base value and an overridden value. fromSettings fills only the overridden set from
 * IInternalSettings. The setters clamp out-of-range input before writing the overridden field, and
 * the reset methods return that field to its unset value. writeToParcel and readFromParcel must
 * keep the same field order, because CREATOR relies on it to rebuild a copy.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.IBackplaneDeviceData;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

/**
 * Implementation for IBackplaneDevice data.
 *
 */
public class DeviceData implements IBackplaneDeviceData
{

	/**
	 * Stays null when fromSettings is given a null device.
	 */
	Device device = null;
	/**
	 * -1000 marks a value that has not been set; each numeric reset method restores this sentinel
	 * for its overridden field.
	 */
	long headroom = -1000L;
	long maxStorage = -1000L;
	long cellQuota = -1000L;
	long overriddenHeadroom = -1000L;
	long overriddenMaxStorage = -1000L;
	long overriddenCellQuota = -1000L;
	double batteryThreshold = -1000.0;
	double overriddenBatteryThreshold = -1000.0;
	String destinationPath = null;
	String overriddenDestinationPath = null;
	
	/**
	 * The creator pattern for a parcelable
	 */
	public static final Parcelable.Creator<IBackplaneDeviceData> CREATOR = new Parcelable.Creator<IBackplaneDeviceData>()
	{
		public IBackplaneDeviceData createFromParcel(Parcel in)
		{
			return new DeviceData(in);
		}
		public IBackplaneDeviceData[] newArray (int size)
		{
			return new DeviceData[size];
		}
	};

	/**
	 * Creates a DeviceData object from parcel data
	 * @param in the parcel
	 */
	DeviceData (Parcel in) 
	{ 
		readFromParcel(in);
	}

	/**
	 * Private, so outside callers get instances only from fromSettings or from a parcel.
	 */
	private DeviceData () { };
	
	/**
	 * Captures the Backplane Device Data from settings into a new object
	 * @param settings The settings object to get the details from
	 * @param device The device to associate with the data
	 * @return the captured object.
	 */
	public static DeviceData fromSettings(IInternalSettings settings, Device device)
	{
		DeviceData ret = new DeviceData();
		ret.device = device;
		// Only the overridden fields come from settings; headroom, maxStorage, cellQuota,
		// batteryThreshold and destinationPath keep their defaults.
		ret.overriddenHeadroom = settings.getHeadroom();
		ret.overriddenMaxStorage = settings.getMaxStorageAllowed();
		ret.overriddenCellQuota = settings.getCellularDataQuota();
		ret.overriddenBatteryThreshold = settings.getBatteryThreshold();
		ret.overriddenDestinationPath = settings.getDestinationPath();
		return ret;
	}

	@Override
	public IBackplaneDevice device()
	{
		return device;
	}
	
	@Override
	public long headroom()
	{
		return headroom;
	}
	

	@Override
	public long maxstorage()
	{
		return maxStorage;
	}

	@Override
	public long cellQuota()
	{
		return cellQuota;
	}

	@Override
	public double batteryThreshold()
	{
		return batteryThreshold;
	}

	@Override
	public String destinationPath()
	{
		return destinationPath;
	}

	@Override
	public long overriddenHeadroom()
	{
		return overriddenHeadroom;
	}
		

	@Override
	public long overriddenMaxstorage()
	{
		return overriddenMaxStorage;
	}

	@Override
	public long overriddenCellQuota()
	{
		return overriddenCellQuota;
	}

	@Override
	public double overriddenBatteryThreshold()
	{
		return overriddenBatteryThreshold;
	}

	@Override
	public String overriddenDestinationPath()
	{
		return overriddenDestinationPath;
	}

	@Override
	public void setHeadroom(long headroom)
	{
		// Negative headroom is stored as 0, e.g. setHeadroom(-5) leaves overriddenHeadroom at 0,
		// whereas maxStorage and cellQuota map negatives to -1.
		if(headroom < 0)
		{
			headroom = 0;
		}
		overriddenHeadroom = headroom;
	}

	@Override
	public void setMaxStorage(long maxstorage)
	{
		// Any negative limit becomes -1, so passing -1000 here does not restore the reset
		// sentinel.
		if(maxstorage < 0)
		{
			maxstorage = -1;
		}
		overriddenMaxStorage = maxstorage;
	}

	@Override
	public void setCellQuota(long cellquota)
	{
		if(cellquota < 0)
		{
			cellquota = -1;
		}

		overriddenCellQuota = cellquota;
	}

	@Override
	public void setBatteryThreshold(double expressedAsPercentage)
	{
		if(expressedAsPercentage < 0)
		{
			expressedAsPercentage = 0;
		}
		overriddenBatteryThreshold = expressedAsPercentage;
	}

	@Override
	public void setDestinationPath(String path)
	{
		// Null or empty paths are stored as "/".
		if(TextUtils.isEmpty(path))
		{
			path = "/";
		}
		overriddenDestinationPath = path;
	}

	@Override
	public void resetHeadroom(){
		overriddenHeadroom = -1000L;
	}
	@Override
	public void resetMaxStorage(){
		overriddenMaxStorage = -1000L;
	}
	@Override
	public void resetCellQuota(){
		overriddenCellQuota = -1000L;
	}
	@Override
	public void resetBatteryThreshold(){
		overriddenBatteryThreshold = -1000.0;
	}
	
	@Override
	public void resetDestinationPath(String path){
		// Returns the overridden path to null, its unset value.
		overriddenDestinationPath = null;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Read data from a parcel and populate this object
	 * @param in the parcel.
	 */
	protected void readFromParcel(Parcel in)
	{
		// Reads the fields in the order writeToParcel writes them: device, two paths, four base
		// values, four overridden values; changing one side alone misaligns every later field.
		this.device = (Device) in.readParcelable(Device.class.getClassLoader());
		this.destinationPath = readStringProperty(in);
		this.overriddenDestinationPath = readStringProperty(in);
		this.headroom = in.readLong();
		this.maxStorage = in.readLong();
		this.cellQuota = in.readLong();
		this.batteryThreshold = in.readDouble();
		this.overriddenHeadroom = in.readLong();
		this.overriddenMaxStorage = in.readLong();
		this.overriddenCellQuota = in.readLong();
		this.overriddenBatteryThreshold = in.readDouble();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The nested device is read back through Device's class loader.
		dest.writeParcelable(device, 0);
		writeStringProperty(dest, destinationPath);
		writeStringProperty(dest, overriddenDestinationPath);
		dest.writeLong(headroom);
		dest.writeLong(maxStorage);
		dest.writeLong(cellQuota);
		dest.writeDouble(batteryThreshold);
		dest.writeLong(overriddenHeadroom);
		dest.writeLong(overriddenMaxStorage);
		dest.writeLong(overriddenCellQuota);
		dest.writeDouble(overriddenBatteryThreshold);
	}
	

	/**
	 * Write a string to a parcel.  Ensures we never store null.
	 * @param dest the parcel
	 * @param val the string
	 */
	public void writeStringProperty(Parcel dest, String val)
	{
		// null is written as the literal "null" so readStringProperty can turn it back into null.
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
		// The match ignores case, so a stored string such as "NULL" also comes back as null.
		if ("null".equalsIgnoreCase(str))
			str = null;
		return str;
	}


}

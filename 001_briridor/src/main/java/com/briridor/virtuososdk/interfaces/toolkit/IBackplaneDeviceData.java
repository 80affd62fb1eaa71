/*
 * Declares a Parcelable view of one IBackplaneDevice's settings: headroom, max storage, cell
 * quota, battery threshold and destination path. Each setting has a getter, an overridden getter,
 * a reset and a setter. Unlike the other resets, resetDestinationPath takes a path argument.
 * Because the type extends Parcelable, implementations can be written to and read from a Parcel.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

public interface IBackplaneDeviceData extends Parcelable {
	public IBackplaneDevice device();
	public long           headroom();
	public long           maxstorage();
    public long           cellQuota();
    public double         batteryThreshold();
    public String         destinationPath();
	public long           overriddenHeadroom();
	public long           overriddenMaxstorage();
    public long           overriddenCellQuota();
    public double         overriddenBatteryThreshold();
    public String         overriddenDestinationPath();
	public void           resetHeadroom();
	public void           resetMaxStorage();
    public void           resetCellQuota();
    public void           resetBatteryThreshold();
    public void           resetDestinationPath(String path);
	public void           setHeadroom(long headroom);
	public void           setMaxStorage(long maxStorage);
    public void           setCellQuota(long cellQuota);
    public void           setBatteryThreshold(double threshold);
    public void           setDestinationPath(String path);
}

/*
 * Computes how much storage the app may still use from the file system holding the registry's base
 * destination path, the headroom and maximum-storage settings, and the bytes the asset manager
 * reports as used. update gathers those inputs and passes them to updateStorageInfo, which fills
 * the double byte fields the getters return. Unmounted storage, an empty path or a failed stat
 * zeroes every value. The getters only read the last computed values, so they stay zero after
 * construction until update runs.
 */
package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

/** @suppress */
public class ClientStorageInfo
{
	
	String authority;
	
	/**
	 * Byte counts from the last update; all are zero after construction or any reset.
	 */
	double usedByApp;
	double availableStorage;
	double availableLessMax;
	double availableLessHeadroom;
	double freeStorage;
	double totalStorage;
	
	@Inject
	public ClientStorageInfo(@Named("AppAuthority") String auth, @Named("ApplicationContext") Context context, IRegistryInstance registry, IInternalSettings settings, IInternalAssetManager assetManager)
	{
		resetStorageInfo();

		this.authority = auth;
		this.context = context;
		this.settings = settings;
		this.registry = registry;
		this.assetManager = assetManager;
	}

	private void updateStorageInfo(String path, double headroom, double maxStorage)
    {
        // The mount state is read for primary external storage as a whole, not for the volume
        // holding the path; an unmounted state or an empty path zeroes every value.
        if (this.isExternalStorageMounted() && !TextUtils.isEmpty(path)) //Only get the free space and external storage info if the external storage is mounted
        {
            if ( Logger.shouldLog(Log.DEBUG) )
            {
                // Logs the values from the previous update, before they are recomputed.
                Logger.d("+updateStorageInfo \"storage_info\":{\"free_storage\" : " + String.format(Locale.US, "%1$,.2f", this.freeStorage)
                        + ", \"total_storage\" : " + String.format(Locale.US, "%1$,.2f", this.totalStorage)
                        + ", \"app_storage\" : " + String.format(Locale.US, "%1$,.2f", this.usedByApp)
                        + ", \"available\" : " + String.format(Locale.US, "%1$,.2f", this.availableStorage)
                        + ", \"availableLessHeadroom\" : " + String.format(Locale.US, "%1$,.2f", this.availableLessHeadroom)
                        + ", \"available_storage\" : " + String.format(Locale.US,"%1$,.2f", this.availableLessMax)
                        + "}");
            }

            // Query the file system for its block counts
            StatFs stat;
            try
            {
            	stat = new StatFs(path);
            }
            catch (Exception e)
            {
            	Logger.w("could not run stat", e);
            	this.resetStorageInfo();
                return;
            }

            // Casting each factor to long before multiplying keeps the counts for large volumes
            // from overflowing int.
            long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
            long bytesTotal = (long)stat.getBlockCount() * (long)stat.getBlockSize();

            this.freeStorage = (double)bytesAvailable;
            this.totalStorage = (double)bytesTotal;
            this.usedByApp = this.queryUsedBytes();

            if ( Logger.shouldLog(Log.DEBUG) )
            {
                Logger.d("from stat \"storage_info\":{\"free_storage\" : " + String.format(Locale.US, "%1$,.2f", this.freeStorage)
                        + ", \"total_storage\" : " + String.format(Locale.US, "%1$,.2f", this.totalStorage)
                        + ", \"app_storage\" : " + String.format(Locale.US, "%1$,.2f", this.usedByApp)
                        + "}");
                Logger.d("max storage from registry [" + maxStorage + " ]");
                Logger.d("After parse - max storage [ " + String.format(Locale.US, "%1$,.2f", maxStorage)
                        + " ] headroom [ " + String.format(Locale.US, "%1$,.2f", headroom) + " ]");
            }

            // A negative maximum acts as no limit and is replaced by total space. Any maximum is
            // then capped at total space, and a negative headroom counts as zero.
            if (maxStorage < 0)
            {
                maxStorage = this.totalStorage;
            }

            maxStorage = Math.min(this.totalStorage, maxStorage);

            if (headroom < 0)
            {
                headroom = 0;
            }

            if ( Logger.shouldLog(Log.DEBUG) )
            {
                Logger.d("After checks for disabled -max storage [ " + String.format(Locale.US, "%1$,.2f", maxStorage)
                        + " ] headroom [ " + String.format(Locale.US, "%1$,.2f", headroom) + " ]");
                // available_storage makes no sense in the face of
                // an over that has used more that the max allocation
                // (we report actual allocation but then set available data to 0)
            }

            // Worked example in GB: total 64, free 10, headroom 1, maximum 5 and used 4 give
            // availableLessMax 1 and availableLessHeadroom 9, so available is 1. With used 6,
            // availableLessMax clamps to 0 and available is 0.
            this.availableLessMax = Math.max(0, maxStorage - this.usedByApp);

            this.availableLessHeadroom = Math.max(0, freeStorage - headroom);
            this.availableStorage = this.availableLessHeadroom;

            // When free space minus headroom is already 0, the min is skipped, because available
            // stays 0 either way.
            if (this.availableStorage > 0) // Only worry about our max if we have any actual freespace left
            {
                this.availableStorage = Math.min(this.availableLessHeadroom, this.availableLessMax);
            }


            if ( Logger.shouldLog(Log.DEBUG) )
            {
                Logger.d("-updateStorageInfo \"storage_info\":{\"free_storage\" : " + String.format(Locale.US, "%1$,.2f", this.freeStorage)
                        + ", \"total_storage\" : " + String.format(Locale.US, "%1$,.2f", this.totalStorage)
                        + ", \"app_storage\" : " + String.format(Locale.US, "%1$,.2f", this.usedByApp)
                        + ", \"available\" : " + String.format(Locale.US, "%1$,.2f", this.availableStorage)
                        + ", \"availableLessHeadroom\" : " + String.format(Locale.US, "%1$,.2f", this.availableLessHeadroom)
                        + ", \"available_storage\" : " + String.format(Locale.US, "%1$,.2f", this.availableLessMax)
                        + "}");
            }
        }
        else
        {
            if ( Logger.shouldLog(Log.DEBUG) )
                Logger.d("no path resetting storage");
            resetStorageInfo();
        }
		return;
	}


	private boolean isExternalStorageMounted() {
		String diskStatus = Environment.getExternalStorageState();
		if ( Logger.shouldLog(Log.DEBUG) ) Logger.d("diskStatus is " + diskStatus);
		return diskStatus.equals(Environment.MEDIA_MOUNTED);
	}

	public void update() 
	{
	    String path = this.registry.GetRegistryBaseDestinationPath(this.context, this.settings);

        if ( Logger.shouldLog(Log.DEBUG) )
            Logger.d("Retrieved Base Destination Path : " + path);
	    
		// Both settings pass through CommonUtil.toBytes so they are compared in the same unit as
		// the StatFs byte counts.
		this.updateStorageInfo(path, CommonUtil.toBytes(this.settings.getHeadroom()), CommonUtil.toBytes(this.settings.getMaxStorageAllowed()));
	}
	
	public double getAvailable() {
		// less than one megabyte is reported as nothing available
		return (Double.compare(this.availableStorage, (double)1048576) < 0) ? 0 : availableStorage;
	}
	
	public double getTotal() {
		return this.totalStorage;
	}

	public double getUsedByApp() {
		return this.usedByApp;
	}

	/**
	 * Zeroes every computed value, so callers see no available space rather than stale numbers
	 * after a failed or skipped update.
	 */
	void resetStorageInfo()
	{
		usedByApp = 0;
		freeStorage = 0;
		totalStorage = 0;
		availableStorage = 0;
		availableLessMax = 0;
		availableLessHeadroom = 0;
	}

	/**
	 * Reads the app's used bytes from the asset manager afresh on each update.
	 */
	double queryUsedBytes()
	{
		return this.assetManager.usedBytesStorage();
	}

    private IInternalSettings settings;
    private IRegistryInstance registry;
    IInternalAssetManager assetManager;

    Context context;

}

package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Bundle;

/**
 * This interface represents the methods exposed to the {@link IDownloader}.
 * IMPLEMENTERS SHOULD IMPLEMENT THIS 
 *
 */
public interface IDownloadProvider
{
	/**
	 * @return whether there are items queued
	 */
	public boolean itemsQueued();
	
	/**
	 * @return The next item to download.
	 */
	public Bundle getItemBundle();
	
	
	/**
	 * @return The allowed storage quota
	 */
	public double getAllowedStorageQuota();
	
	/**
	 * @return The allowed cellular quota
	 */	
	public double getAllowedCellQuota();
	
	/**
	 * @return the progress update configuration
	 */
	public Bundle getProgressUpdateConfiguration();
	
	/**
	 * @return the maximum number of segment level errors
	 */	
	public int getMaxSegmentErrors();
	
}

package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

/**
 * An interface to query and manage downloads
 */
public interface IDownloader extends BatteryMonitor.IBatteryObserver, IConnectivityMonitor.IOnConnectivityChangeObserver
{
    /**
     * Cleans up the downloader, notifying the optional observer.
     */
    public void cleanup(@Nullable IDownloaderCleanupObserver callback);

	/**
	 * Informs the downloader that initialization is complete.
	 */
	public void InitializationComplete();

	/**
	 * Informs the downloader that a battery setting changed.
	 */
	public void BatterySettingChanged();
	
	/**
	 * Sets the client configuration.
	 * 
	 * @param configuration
	 * @param enforceNetwork
	 * @param networkSetting
	 */
	public void setClientConfiguration(Bundle configuration, int enforceNetwork, int networkSetting);

	/**
	 * The downloader should send a broadcast status message immediately  
	 */
	public void broadcastStatus();
	
	/**
	 * The current state of the downloader service
	 * 
	 * @return current state of the download service
	 */
	public int state();
	
	/**
	 * Someone has added content to the download queue, and the downloader should 
	 * pick it up as soon as it is able
	 */
	public void NewItem();
	
	/**
	 * Tells queue to adjust its configuration to the input setting
	 * @param sIn setting
	 */
	public void SettingChange(int sIn);
	
	/**
	 * Tells downloader to pause downloads
	 */
	public void Pause();
	
	/**
	 * Tells the downloader to resume downloads
	 */
	public void Resume();
			
	/** 
	 * Tells the queue to pause the current item
	 */
	public void PauseItem(int attemptId);
	
	/**
	 * Tell queue an item has been removed
	 * @param fullDelete
	 */
	public void ItemRemoved(boolean fullDelete);
	
	/**
	 * Tells downloader service a deletion is complete.
	 */
	public void DeletionComplete(int state);
	
	/**
	 * Has to be called prior to beginning a DB flush while running
	 */
	public void FlushBegin();
	
	/**
	 * Called after a flush has been completed. Works in tandem with FlushBegin
	 */
	public void FlushEnd();
	
	/**
	 * Tells the downloader to retry because of a storage change
	 */
	public void RetryOnStorageChange();
	
	/**
	 * @return overall throughput information
	 */
	public IThroughput overallThroughput();

	/**
	 * @return current throughput information
	 */
	public IThroughput currentThroughput();

	/**
	 * @return windowed throughput information
	 */
	public IThroughput windowedThroughput();

	/**
	 * Registers an external segment download with the downloader
	 * @param externalDownload
	 * @param active
	 */
	public void	registerExternalSegmentDownload(IAsset externalDownload, Bundle active);
	
	/**
	 * Start a secondary download
	 * @param bundle
	 * @param observer
	 * @return the result of starting the secondary download
	 */
	public boolean NewSecondaryItem(Bundle bundle, ISecondaryDownloaderObserver observer);
}

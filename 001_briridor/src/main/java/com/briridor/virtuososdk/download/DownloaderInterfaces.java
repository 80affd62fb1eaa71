package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

/**
 * {@hide}<br>
 * Aggregates together all download interfaces used by the SDK.
 */
public final class DownloaderInterfaces
{
	/** Use the private constructor to prevent instantiation */
	private DownloaderInterfaces() {}
	
    /**
     * Throughput interface used to obtain information on download rates.
     */
    public interface IThroughput
    {
    	/**
    	 * Get the current rate
    	 * @return the rate
    	 */
        double mbs();
    }
	/**
	 * {@hide}<br>
	 * The interface of a manager for fast play downloads.
	 */
	public interface IFastPlayDownloadManager
	{
		/* called when a new item has been added to the downloader */
		public void newItem();
	}
	
	
	/**
	 * {@hide}<br>
	 * A IDownloader represents an instance of a downloader used to perform downloads in the SDK.  Most users
	 * of the SDK will not need to interact with this class.
	 */
	public interface IDownloader extends BatteryMonitor.IBatteryObserver, IConnectivityMonitor.IOnConnectivityChangeObserver
	{
	    /* Bring the downloader into a state where it can enter the main downloading state */
	    void InitializationComplete();
	    
		/* called when a new item has been added to the downloader.*/
		void NewItem();
		/* called when a new secondary item has been added with its own observer */
		boolean NewSecondaryItem(final Bundle aItemBundle, SecondaryDownloaderObserver aItemObserver);
		/* called when the download settings have changed */
		void SettingChange(int aNetworkChanged);
		/* called when the download should pause downloading */
		void Pause();
		/* called when the download should resume */
		void Resume();
		/* called when there is an item removed from the download manager */
		void ItemRemoved(boolean aDeleteAsset);
		/* called when a queue flush begins */
		void FlushBegin();
		/* called when a queue flush ends */
		void FlushEnd();
		/* Called when the downloader should retry after a storage change. */
		void RetryOnStorageChange();
		/* called when item should be paused. */
		void PauseItem(int aID);
		/* sends a downloader the update status */
		void broadcastStatus();
		/* verify the downloader state */ 
		void verifyState();
		/** 
		 * Get the status of this downloader
		 */
		IVirtuosoDownloadEngineStatus status(); 
		/** 
		 * Get the current download rate for the downloader
		 */
		IThroughput currentThroughput();
		/** 
		 * Get the download rate that has been calculated across the window of data
		 */
		IThroughput windowedThroughput();
		/** 
		 * Get the overall download rate for a given downloader.
		 */
		IThroughput overallThroughput();
		/** 
		 * Return the internal downloader state
		 */
		int state();
		/**
		 * Return the authority under which this downloader is running.
		 */
		String authority();
		/**
		 * Returns true if power status conditions for downloading files are true.
		 * @return true if power conditions are ok for downloading
		 */
		boolean powerStatusOK();
		/**
		 * Set conditions using the bundle values as override conditions for settings
		 * @param aBundle bundle holding overrides
		 */
		void setTestSettings(Bundle aBundle);
		/**
		 * Clears all overriden settings for testing
		 */
		void clearTestSettings();
		/**
		 * Call cleanup
		 */
		void cleanup(IDownloaderCleanupObserver aDownloaderCleanupObserver);	
		/**
		 * To be called when the client configuration bundle for a downloader changes.
		 */
		void setClientConfiguration(Bundle aBundle, int aMetadataDatabaseHashId, int aMetadataConfigurationHashId);
		/**
		 * Call when the battery saver mode changes
		 */
		void BatterySettingChanged();

		/**
		 * Called once a deletion has completed.
		 */
		void deletionComplete(int aQueueType);

		/**
         * Register a segment with the downloader that has been downloaded by an external API.
		 * @param aAsset the asset the segment belongs to
		 * @param aLoaderData the data describing the download
		 */
		void registerExternalSegmentDownload(final IAsset aAsset, final Bundle aLoaderData);
	}
	
	/** 
	 * Provides metadata and configuration information to the downloader to be queued
	 *
	 */
	public interface DownloadProvider 
	{
		/** Get the maximum allowed storage quota to use on this device.
		 * @param aDownloader the downloader requesting the value
		 */
		double getAllowedStorageQuota(IDownloader aDownloader);

		/** Get the maximum allowed quota to use on cellular connections for this device.
		 * @param aDownloader the downloader requesting the value
		 */
		double getAllowedCellQuota(IDownloader aDownloader);
	    
	    /**
	     * Get the metadata for an item in the queue.
	     * @param aDownloader the downloader requesting the item
	     * @return A Bundle that will then be used to create the downloadable item.
	     */
	    Bundle getItemBundle(IDownloader aDownloader);
		
		/**
		 * Determine what segment errors to use when determining whether an asset download should fail
		 * @return the max number of segment errors
		 */
		int getMaxSegmentErrors();

	    /**
	     * Get the configuration bundle used to define the progress update listener.
	     * @param aDownloader The Downloader requesting the configuration.
	     * @return the progress update configuration
	     */
	    Bundle getProgressUpdateConfiguration(IDownloader aDownloader);

		/** 
		 * Called to mark the provided items as expired.
		 */
		void SetExpired();
		
		/**
		 * Check if any items are pending download
		 * @return true if any items are queued
		 */
		boolean itemsQueued();
	}
	
	/**
	 * Observer for per download events. 
	 */
	public interface DownloaderObserver
	{
		/**
		 * The observer callback for downloader events.
		 * @param aDownloader the downloader sending the update
		 * @param type the download update type
		 * @param aBundle the download update data
		 */
		void downloadUpdate(IDownloader aDownloader, int type, Parcelable aBundle);
		
		/**
		 * Update on quotas
		 * @param aDownloader the downloader sending the update
		 * @param aPlaylistData the update data
		 */
		void quotaUpdate(IDownloader aDownloader, Bundle aPlaylistData);
		
		/**
		 * An update on the segments that have been downloaded for a given file
		 * @param aDownloader the downloader sending the update
		 * @param aSegmentList the segment data that has been downloaded.
		 */
		void segmentsComplete(IDownloader aDownloader, final Bundle aSegmentList);
		
		/**
		 * A progress update for segmented items.
		 * @param aDownloader the downloader sending the update
		 * @param aSegmentList segment data representing progress updates for segmented items
		 * @param aIsEndList whether this is the end of the list
		 */
		void hlsProgressUpdate(IDownloader aDownloader, final Bundle aSegmentList, boolean aIsEndList);
		
		/**
		 * Update the state of a file
		 * @param aDownloader the downloader sending the update
		 * @param data the file data
		 * @param markSegmentComplete whether to mark the segment complete
		 */
		void saveFileState(IDownloader aDownloader, Bundle data, boolean markSegmentComplete);
	}
    
    /** 
     * Observer for updates on secondary items added to a downloader.
     *
     */
    public interface SecondaryDownloaderObserver 
    {
    	 /**
    	  * A callback connecting the notification for the observer to the downloader.
    	  * @param aDownloader - the downloader calling this method.  
    	  * @param kind the update type
    	  * @param data the update data
    	  */
    	 void downloadUpdate(IDownloader aDownloader, int kind, Parcelable data);
    }
    
    /**
     * Observer for downloader cleanup completion action.
     */
    public interface IDownloaderCleanupObserver
    {
        /**
         * Called from within the cleanup function of the downloader once cleanup is complete.
         */
        void cleanupComplete();
    }
}

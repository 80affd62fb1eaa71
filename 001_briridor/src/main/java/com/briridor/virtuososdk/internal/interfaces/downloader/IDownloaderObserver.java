package com.briridor.virtuososdk.internal.interfaces.downloader;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * This observer interface represents the methods exposed to the {@link IDownloader}.
 *
 */
public interface IDownloaderObserver
{
	/**
	 * Called to pass on status of download(s).
	 * 
	 * @param userData The reporting {@link IDownloader}.
	 * @param type The type of status call.
	 * @param data Parcelable of download items.
	 */
	public void downloadUpdate(IDownloader userData, int type, Parcelable data);

	/**
	 * Passes on segmented download status updates
	 * @param userData The reporting {@link IDownloader}.
	 * @param progress
	 */
	public void segmentedAssetProgressUpdate(IDownloader userData, Bundle progress, boolean block);
	
	/**
	 * Called to save file state
	 * @param userData The reporting {@link IDownloader}.
	 * @param fileBundle Bundle containing the file state.
	 */
	public void saveFileState(IDownloader userData, Bundle fileBundle, boolean stopStatus);

	/**
	 * Called to pass on quota updates.
	 * @param userData The reporting {@link IDownloader}.
	 * @param quotaData Bundle containing the quota data.
	 */
	public void quotaUpdate(IDownloader userData, Bundle quotaData);
	
	/**
	 * Called to mark the SDK as expired.
	 */
	public void setExpired();
	
}

package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The asset interface, essentially represents the content to be downloaded by the SDK.
 */
public interface IAsset extends IIdentifier {
	/** @return true when the permission check allows playback of this asset. */
	boolean isPlayable();


	/**
	 * The asset url.
	 * @return the url string associated with an asset
	 */
	String getAssetURL();
	
	/**
	 * The asset id.
	 * @return the asset id string associated with an asset
	 */
	String getAssetId();	

	/**
	 * Any metadata associated with an asset
	 * @return the metadata string associated with this item by the user or the integration.
	 */
	String getMetadata();
	
	/**
	 * Changes the url associated with an asset
	 * @param url  a new asset URl
	 */
	void setAssetUrl(String url);
	
	/**
	 * Update the metadata associated with an asset
	 * @param metadata  a new metadata string to attach to the asset
	 */
	void setMetadata(String metadata);
	
	
	
	/**
	 * Size, in bytes, of the asset.  
	 * @return a value representing the number of bytes that are expected to be downloaded
	 * to complete this file.
	 */
	double getExpectedSize();
	
	/**
	 * Returns the size reported by the server in the "Content-Length" HTTP header.
	 * @return a value representing the number of bytes that the server
	 * returned in a HTTP header.
	 */
	double getContentLength();
	
	/**
	 * Size, in bytes, of the asset that has been completed.  
	 * @return a value representing the number of bytes that are complete.
	 */
	double getCurrentSize();
	
	/**
	 * Get a value representing the fraction of the asset that is downloaded.
	 * @return fraction of completion
	 */
	double getFractionComplete();
	
	/**
	 * Get a value representing the count of errors that have occurred for
	 * this file.
	 * @return error count
	 */
	public long getErrorCount();

	/**
	 * Service-applied maximum retries
	 * @return The maximum number of times to retry a download before aborting.
	 */
	public int getDownloadRetryLimit();
	
	/**
	 * Service-applied current retry count
	 * @return The current number of times the SDK has needed to retry.
	 */
	public int getDownloadRetryCount();
	
	/**
	 * Returns true if the maximum number of download retries has been exceeded
	 * otherwise false
	 * @return retry count status
	 */
	public boolean maximumRetriesExceeded();
	
	/**
	 * Returns an URL for the file that is compatible with playback APIs. 
	 * 
	 * @exception MalformedURLException if URL is invalid
	 * @returns URL
	 */
	public URL getPlaybackURL() throws MalformedURLException;
	
	/**
	 * Called by the application to set the earliest time at
	 * which the client can begin to playback the downloaded content.
	 * @param s start time in epoch milliseconds
	 */
	void setStartWindow(long s);
	
	
	/**
	 * Called by the application to set the last time at
	 * which the client can begin to playback the downloaded content.
	 * @param e end time in epoch milliseconds
	 */	
	void setEndWindow(long e);
	
	
	/**
	 * Called by the application to retrieve the earliest time at
	 * which the client can begin to playback the downloaded content.
	 * @return earliest time in epoch milliseconds in which the asset can be played
	 */
	long getStartWindow();
	
	/**
	 * The response to the last permission request.
	 * @return IAssetPermission record of the last permission retrieved from the Backplane
	 */
	IAssetPermission getLastPermissionResponse();
		
	/**
	 * Called by the application to retrieve the last time at
	 * which the client can begin to playback the downloaded content.
	 */
	long getEndWindow();
	
	
	/**
	 * Called by the application to determine whether the 
	 * current time of the client is within the playback window.
	 * @return if the download is currently within the window of playback
	 */
	boolean isWithinWindow();

	/**
	 * Called by the application to determine whether the 
	 * download is considered to be expired.
	 * @return true if the asset is expired, otherwise false
	 */
	public boolean isExpired();
	
	/**
	 * Returns the expire after playback value.
	 * @return value representing the expiry of the asset after playback.
	 */
	long getEap();
	
	
	/**
	 * Override for the expire after playback value.
	 * @param eap Value representing the expiry time of the asset after first playback.  
	 */
	void setEap(long eap);
	
	/**
	 * Returns the expire after download value.
	 * @return value representing the expiry of the asset after download.
	 */
	long getEad();
	
	/**
	 * Override for the expire after download value.
	 * @param ead Value representing the expiry of the asset after download.
	 */
	void setEad(long ead);

	/**
	 * Custom headers information.  
	 * These custom headers will be passed by the SDK in a download HTTP GET request.
	 * @param headers  the custom headers
	 */
	void setCustomHeaders(Bundle headers);
	
	/**
	 * Gets the custom header argument set previously from setCustomHeaders
	 * @return The current custom header arguments in use
	 */
	Bundle getCustomHeaders();
	
	/**
	 * Called by the application to return the time at which the
	 * download was completed.
	 * @return the time that the download was completed
	 */
	long getCompletionTime();
	
	/**
	 * First play time for this asset.
	 * @return the first play time of the asset
	 */
	long getFirstPlayTime();
	
	/**
	 * Indicates the download status of this asset.
	 * @return the download status of this asset
	 */
	int getDownloadStatus();
	
	/**
	 * Returns the processing status of this item.
	 * @return the processing status of an asset
	 */
	int getProcessingStatus();
	
	/**
	 * Returns the last status code of this asset.
	 * @return the last status code
	 */
	int getLastStatusCode();
	
	/**
	 * App can set its own download limit at an asset level.
	 * @param limit sets the number of times this asset can be downloaded
	 */
	public void setAssetDownloadLimit(int limit);
		
	/**
	 * Returns the app-defined download limits at an asset level.
	 * See {@code #setAssetDownloadLimit(int)}
	 * @return the asset-level download limit
	 */
	public int getAssetDownloadLimit();
	
	/**
	 * Override for client side ad support flag.
	 * @param useClientside
	 */
	public void setClientSideAdSupport(boolean useClientside);
	
	/**
	 * Client side ad support flag.
	 * @return the ad support mode of this asset
	 */
	public int adSupport();
	
	/**
	 * Indicates whether fastplay is supported by the segmented asset
	 * @return true if this asset was configured to use fast play, false otherwise 
	 */
	public boolean usesFastPlay();
	
	/**
	 * Indicates whether the fastplay segmented asset is ready for fastplay.
	 * @return true if fastplay is ready, false otherwise
	 */
	public boolean fastPlayReady();
	

}

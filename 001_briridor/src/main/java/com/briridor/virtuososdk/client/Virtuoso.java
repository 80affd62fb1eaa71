package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.security.KeyStoreException;
import java.util.Date;

/**
 * Main entry point of the SDK. Create it with a Context, start it up and forward the
 * activity's onPause and onResume calls to it.
 */
public class Virtuoso {
	// the content box we use "under the hood".
	private VirtuosoContentBox contentBox = null;
	
	
	/**
	 * Public constructor for a new Virtuoso object.
	 * @param aContext the context of the activity instantiating the Virtuoso object
	 * @throws IllegalArgumentException if the context is null
	 */
	public Virtuoso(Context aContext) {
		// A null context is rejected here, so contentBox is never null once construction succeeds,
		// and the delegating methods need no null checks. Version info and the shared application
		// context are set before the content box is created.
		if (aContext != null) {
		    VirtuosoSDK.initVersionInfo(aContext);
		    CommonUtil.setApplicationContext( aContext.getApplicationContext() );
			initContentBox(aContext);
		} else {
			throw new IllegalArgumentException("Context is invalid");
		}
	}
	
	/**
	 * Creates the content box from the application context.
	 * @param aContext the context of the activity instantiating the Virtuoso object
	 */
	private void initContentBox(Context aContext) {
		// The application context is used so the box does not keep the activity alive after it is
		// destroyed.
		contentBox  = new VirtuosoContentBox(aContext.getApplicationContext());
	}
	
	
	/**
     * This should be called by the UI in the onPause method.
     */
	public void onPause() {
    	contentBox.onPause();
    }
	
	/**
	 * This should be called by the UI in the onResume method.
	 */
	public void onResume() {
		contentBox.onResume();
	}
	
	/**
	 * Starts the SDK's communication with the backplane.
	 * 
	 * @param aBackplaneUrl The URL of the backplane.
	 * @param aUser The user identifier.
	 * @param aExternalDeviceID The external device identifier.
	 * @param aPublicKey The public key used to authenticate with the backplane.
	 * @param aPrivateKey The private key used to authenticate with the backplane.
	 * @param aPushRegistrationObserver An observer for the push registration result.
	 */
	public void startup(
			    URL aBackplaneUrl,
			    String aUser,
			    String aExternalDeviceID,
			    String aPublicKey,
			    String aPrivateKey,
			    IPushRegistrationObserver aPushRegistrationObserver) {
		
		contentBox.startupWithBackplane(aBackplaneUrl, aUser, aExternalDeviceID, aPublicKey, aPrivateKey, aPushRegistrationObserver);
	}


	/**
     * Shuts down the SDK.
     */
	public void shutdown() {
	    contentBox.shutdown();
	}
	
	/**
	 * Method for getting access to the SDK Service.
	 * @return an IService object
	 */
	public IService getService() {
	    return contentBox.getService();
	}
	
	/**
	 * Method for getting access to the SDK Asset Manager.
	 * @return an IAssetManager object
	 */
	public IAssetManager getAssetManager() {
	    return contentBox.getAssetManager();
	}
	
	/**
	 * Currently used storage.
	 * @return the utilized space
	 */	
	public long getStorageUsed() {
	    return (long) contentBox.storageUsed();
	}
	
	/**
	 * Storage still available to the SDK.
	 * @return the remaining space
	 */
	public long getAllowableStorageRemaining() {
	    return (long) contentBox.allowableStorageRemaining();
	}
	
	/**
	 * Immediate interrogation of device power status.
	 * @return TRUE if the power status allows downloading.
	 */
	public boolean isPowerStatusOK(){
	    return contentBox.powerStatusOK();
	}
	
	/**
	 * Immediate interrogation of device network status.
	 * @return TRUE if the network status allows downloading.
	 */
	public boolean isNetworkStatusOK() {
	    return contentBox.networkStatusOK();
	}
	
	/**
	 * Immediate interrogation of device filesystem status.
	 * @return TRUE if the disk status allows downloading, FALSE otherwise.
	 */
	public boolean isDiskStatusOK(){
	    return contentBox.diskStatusOK();
	}
	
	/**
	 * Immediate inspection as to whether the engine is below its download limit.
	 * @return TRUE if the download limit allows downloading.
	 */
	public boolean isDownloadLimitOK() {
	    return contentBox.downloadLimitOK();
	}
	
	/**
	 * Immediate inspection of the cellular data quota.
	 * @return TRUE if the cellular data quota allows downloading.
	 */
	public boolean isCellularDataQuotaOK() {
	    return contentBox.cellularDataQuotaOK();
	}
	
	/**
	 * Immediate inspection of the disk write permission.
	 * @return the disk permission status (TRUE or FALSE}
	 */
	public boolean isDiskPermissionOK() {
	    return contentBox.diskPermissionOK();
	}
	
	/**
	 * Immediate inspection as to whether the engine is blocked by some setting or system state.
	 * @return a bitmask of the reasons the engine is blocked.
	 */
	public int getBlockedReasonFlags() {
	    return contentBox.getBlockedReasonFlags();
	}
	
	/**
	 * Immediate inspection as to how much cellular data quota has been utilized.
	 * @return the utilizedCellularDataQuota parameter.
	 */
	public long getUtilizedCellularDataQuota() {
	    return (long) contentBox.utilizedCellularDataQuota();
	}
	
	/**
	 * Method to get the Virtuoso time, if it is trusted.
	 * @return the Virtuoso time, or null if it is not trusted
	 */
	public Date getCurrentVirtuosoTime() {
	    Date date = null;
        // Only a trusted time is returned. The value goes to Date(long), which takes milliseconds
        // since the epoch.
        if (contentBox.currentVirtuosoTimeIsTrusted()) {
            date = new Date(contentBox.getCurrentVirtuosoTime());
        }
        return date;
	}
	
	/**
	 * Method to get the "current time" for the Virtuoso Service. This is the Virtuoso
	 * time if it is trusted, if not then the
	 * time is the current date on the device.
	 *
	 * @return the current time
	 */
	public Date getCurrentTime() {
	    Date date;
        // Falls back to the device clock when the time is not trusted, so this never returns null.
        if (contentBox.currentVirtuosoTimeIsTrusted()) {
            date = new Date(contentBox.getCurrentVirtuosoTime());
        } else {
            date = new Date();
        }
        return date;
	}
	
	/**
	 * Method for getting access to the SDK settings.
	 * @return an ISettings object which will allow you to interrogate and set the values of the shared settings object of the SDK
	 */
	public ISettings getSettings() {
	    return contentBox.getSettings();
	}
	
	/**
	 * Method for getting access to the Backplane.
	 * @return an IBackplane object which will allow you to interrogate the backplane object of the SDK
	 */
	public IBackplane getBackplane() {
	    return contentBox.getBackplane();
	}

	/**
	 * Subscribes to a feed using default values.
	 * 
	 * @param aFeedUuid the unique identifier for the feed
	 */
	public void subscribe(String aFeedUuid) {
		// Uses Integer.MAX_VALUE as the item cap and allows deletion and in-sequence download. The
		// -1 bit rate and "unknown" are passed as they stand; the five-argument overload passes
		// the same "unknown".
		contentBox.subscribe(aFeedUuid, Integer.MAX_VALUE, true, -1, true, "unknown");
	}
	
	/**
	 * Subscribes to a feed.
	 * 
	 * @param aFeedUuid the unique identifier for the feed
	 * @param aMaxItems the maximum number of assets for this feed.
	 * @param aCanDelete whether assets of this feed can be deleted.
	 * @param aMaxKbBitRate the maximum bit rate for this feed.
	 * @param aDownloadInSequence whether the items of this feed are downloaded in sequence.
	 */
	public void subscribe(String aFeedUuid, int aMaxItems, boolean aCanDelete, int aMaxKbBitRate, boolean aDownloadInSequence) {
		contentBox.subscribe(aFeedUuid, aMaxItems, aCanDelete, aMaxKbBitRate, aDownloadInSequence, "unknown");
	}
	
	
	
	/**
     * Unsubscribes from a feed.
     * 
     *  @param aFeedUuid The identifier for the feed
     */
	public void unsubscribe(String aFeedUuid) {
	    contentBox.unsubscribe(aFeedUuid);
	}
	
	/**
     * Requests the list of current subscriptions.
     */
	public void getSubscriptions() {
	    contentBox.subscriptions();
	}
	
	/**
	 * Sets the maximum number of assets for this feed.
	 * @param aFeedUuid the unique identifier for the feed the max assets is set on
	 * @param aNum the maximum number of assets.
	 */
	public void setFeedMaxAssets(String aFeedUuid, int aNum) {
	    contentBox.setFeedMaxItems(aFeedUuid, aNum);
	}
	
	/**
	 * Get the maximum number of assets for this feed.
	 * @param aFeedUuid the unique identifier for the feed
	 * @return an int with the number of allowable items
	 */
	public int getFeedMaxAssets(String aFeedUuid) {
	    return contentBox.getFeedMaxItems(aFeedUuid);
    }
	
	/**
	 * Sets whether the consumer is allowed to delete a feed asset.
	 * @param aFeedUuid the unique identifier for the feed the can delete is set on
	 * @param aBool a boolean where TRUE allows deletion and FALSE disallows it.
	 */
	public void setFeedCanDelete(String aFeedUuid, boolean aBool) {
	    contentBox.setFeedCanDelete(aFeedUuid, aBool);
	}

	/**
	 * Returns whether it is allowed to delete this feeds assets.
	 * @param aFeedUuid the unique identifier for the feed
	 * @return a boolean where TRUE means a feed's assets can be deleted and FALSE means they cannot 
	 */
	public boolean getFeedCanDelete(String aFeedUuid) {
	    return contentBox.getFeedCanDelete(aFeedUuid);
	}
	
	/**
	 * Sets whether asset items in a feed should be downloaded in sequence or not.
	 * @param aFeedUuid the unique identifier for the feed.
	 * @param aDownloadInSequence A boolean that defines the desired setting.
	 */
	public void setFeedDownloadInSequence(String aFeedUuid, boolean aDownloadInSequence) {
	    contentBox.setFeedDownloadInSequence(aFeedUuid, aDownloadInSequence);
	}

	/**
	 * Retrieves the current setting for whether feed items must be downloaded sequentially or not.
	 * @param aFeedUuid the unique identifier for the feed.
	 * @return A boolean which if true implies it is set to download in sequence, a value of false implies out of sequence is ok. 
	 */
	public boolean getFeedDownloadInSequence(String aFeedUuid) {
	    return contentBox.getFeedDownloadInSequence(aFeedUuid);
	}
	
	
	/**
	 * Sets the maximum bit rate for this feed.
	 * 
	 * @param aFeedUuid the unique identifier for the feed.
	 * @param aBitRate An integer indicating the desired bit rate.
	 */
	public void setFeedMaxBitRate(String aFeedUuid, int aBitRate) {
	    contentBox.setFeedMaxBitRate(aFeedUuid, aBitRate);
	}
	
	/**
	 * Gets the maximum bit rate for this feed.
     * 
	 * @param aFeedUuid the unique identifier for the feed.
	 * @return an integer indicating the desired bit rate.
	 */
	public int getFeedMaxBitRate(String aFeedUuid) {
	    return contentBox.getFeedMaxBitRate(aFeedUuid);
	}
	
	/**
	 * Adds an asset to a feed.
	 * @param aId the id of the asset
	 * @param aFeedUuid the unique uuid identifier for the feed it is to be registered with
	 */
	public void addAssetToFeed(int aId, String aFeedUuid) {
	    // registerItem takes the feed first and the asset id second, the reverse of this method's
	    // parameter order.
	    contentBox.registerItem(aFeedUuid, aId);
	}
	
	/**
     * Adds an observer.
     * 
     * @param obs
     *            An observer for the Virtuoso object.
     */
	public void addObserver(Observers.IObserver obs) {
	    contentBox.addObserver(obs);
	}
	
	/**
     * Removes the given observer from Virtuoso's observers.
     * 
     * @param obs
     *            An observer for the Virtuoso object.
     */
	public void removeObserver(Observers.IObserver obs) {
	    contentBox.removeObserver(obs);
	}
	
	/**
     * Returns the key store of the SDK.
     * 
     * @throws KeyStoreException if the key store cannot be obtained
     */
	public IKeyStore getKeyStore() throws KeyStoreException {
	    return contentBox.keyStore();
	}
	
	/**
     * Gets the base URL of the local HTTP proxy, without a trailing slash.
     * @return the base URL for the HTTP proxy
     */
	public String getHTTPProxyBaseUri() {
        // Drops one trailing slash so callers can append "/path". For example "a/b/" becomes "a/b"
        // and "a//" becomes "a/", while null is returned unchanged.
        String uri = VirtuosoContentBox.getProxyServiceBase();
        if (uri != null && uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() -1);
        }
        return uri;
    }

	/**
	 * Exposes the content box as an untyped Object to subclasses and to classes in this package.
	 */
	protected Object box() {
        return contentBox;
    }
}

package com.briridor.virtuososdk.client;

import androidx.annotation.Nullable;

/**
 * Class IQueue
 * 
 * Ordered list of assets to be downloaded.
 * <br><br>
 * To obtain an instance of this class, call getQueue on {@link IAssetManager}.
 */
public interface IQueue extends IAssetProvider {

	/**
	 * Add an asset to the download queue.
	 * @param aAsset asset to be queued
	 */
	void add(final IAsset aAsset);
	
	/**
	 * Add an asset to the download queue and register to receive a callback after the server permission request
	 * has been made.
	 * @param aAsset asset to be queued
	 * @param aObserver observer to be notified after server responds.
	 */
	void add(final IAsset aAsset, @Nullable IQueuedAssetPermissionObserver aObserver);

	/**
	 * Add an asset to the download queue at index.
	 * @param aAsset asset to be queued
	 * @param aIndex index to place in queue
	 */
	void addAt(final IAsset aAsset, int aIndex);
	
	/**
	 * Add an asset to the download queue at index and register to receive a callback after the
	 * server permission request has been made.
	 * @param aAsset asset to be queued
	 * @param aIndex index to place in queue
	 * @param aObserver observer to be notified after server responds.
	 */
	void addAt(final IAsset aAsset, int aIndex, @Nullable IQueuedAssetPermissionObserver aObserver);

	/**
	 * Move asset to designated index. 
	 * @param aAsset asset to move
	 * @param aBeforeIndex will be moved to this index 
	 */
	void move(final IAsset aAsset, int aBeforeIndex);
	
	/**
	 * Move an asset in queue, from index, to designated index.
	 * @param aAsset index of asset to move
	 * @param aBeforeIndex will be moved to this index 
	 */
	void move(int aAsset, int aBeforeIndex);

	/**
	 * Deletes all assets in the download queue.
	 */
	void flush();
	/**
	 * Resets the retry count of an asset in the queue.
	 * @param aIndex of the asset to be reset. 
	 * @return true if the reset was successful
	 */
	boolean clearRetryCount(int aIndex);

    /**
     * This method returns the size of the queue list.
     * @return the size of the queue.
     */
    int size();

    /**
     * Callback for the server permission request made on queueing. permitted and download_allowed
     * are separate flags, so a queue can succeed while the download itself is not allowed.
     * response_code is passed through as the server reported it. The add and addAt overloads
     * accept a null observer when no callback is needed.
     */
    interface IQueuedAssetPermissionObserver {

        /**
         * Called with the result of the permission request made when queueing an Asset
         * @param permitted      true if the queue was successful
         * @param download_allowed to indicate that the download itself should be allowed
         * @param asset          the queued asset
         * @param response_code  as reported by the server
         */
        void onQueuedWithAssetPermission(boolean permitted, boolean download_allowed, IAsset asset, int response_code);
    }
}

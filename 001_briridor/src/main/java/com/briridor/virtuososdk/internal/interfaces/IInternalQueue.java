package com.briridor.virtuososdk.internal.interfaces;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;

import java.util.List;

/**
 * Queue operations used inside the SDK, layered on the public IQueue.
 */
public interface IInternalQueue extends IQueue {

	/**
	 * Maps one state int to another. Both sides are plain ints, so a value from the wrong
	 * numbering still compiles.
	 */
	public int contentstate(int state);

	/**
	 * Accessors rather than constants despite the upper-case names, so each implementation
	 * supplies its own content URIs.
	 */
	public Uri CONTENT_Q_OBS_URI();

	public Uri CONTENT_LOOKUP_DB_ID_URI();

    /**
     * Returns the maximum number of user consecutive finish state downloads
     *
     * @return int
     * @hide
     */
    public int maxErroredCount();

	public int deniedAccountCount();

	public int deniedAssetCount();

    /**
     * Returns the count of assets that the user has completed downloading
     * but have been refused copies by the backplane.
     *
     * @return int
     * @hide
     */
    public int deniedAssetCopiesCount();

    /**
     * Returns the count of assets with pending downloads but where the user is waiting for the fastplay download to complete
     *
     * @return int
     */
    public int unavailableFastPlayDownloadsCount();

	List<IIdentifier> getList();

    /**
     *
     * Function that adds an asset to the queue.
     *
	 * @param checkPermissions is set to true if the queue should query the backplane for permissions as part of the add process
     */
	public void add(IAsset asset, @Nullable IQueue.IQueuedAssetPermissionObserver callback, boolean checkPermissions);

    /**
     * Mark the list as having been parsed. The terminal segment has been reached. After this point we should not expect any additional segments
     * @hide
     */
    public void setParseComplete(IAsset asset);

    /**
     * resets all assets marked as having had permissions checks completed so that they can be checked again
     * @hide
     */
    public void resetAllPermissionsOnAssets();

	/**
	 *  Resets the MAD permission status of queued assets so that it can be checked again.
	 */
	void resetMADPermissionsOnAssets();

	/**
	 *  Resets the MDA permission status of queued assets so that it can be checked again.
	 */
	void resetMDAPermissionsOnAssets();

	/**
	 *  Resets the MAC permission status of queued assets so that it can be checked again.
	 */
	void resetMACPermissionsOnAssets();

	/**
	 * Returns an IIdentifier, while the completion calls below take the engine asset type
	 * IEngVAsset.
	 */
	public IIdentifier getNextDownload();

    /**
     * The queue itself will handle updating state and removing finished assets
     *
     * @param completed the processor that has completed
     * @return boolean
     */
    public boolean updateFromDownloader(IEngVAsset completed, boolean markAsCompleted);

    /**
     * Calls into engine to mark asset complete, does not remove it from the queue
     *
     * @return boolean
     */
    public boolean markComplete(IEngVAsset completed);

    /**
     * Marks underlying content record as errored
     *
     * @return boolean
     */
    public boolean markErrored(IEngVAsset completed);
    
}

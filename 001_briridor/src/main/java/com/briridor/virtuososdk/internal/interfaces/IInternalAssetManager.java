package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;

import java.util.List;

/**
 * Engine asset manager. The create methods differ in bitrate inputs: MPD takes a min and max, HLS
 * a max plus a fast-play flag, HSS neither. All three throw AssetCreationFailedException if the
 * download cannot start.
 */
public interface IInternalAssetManager extends IAssetManager{

    /**
     * Notified with the segmented file once populate finishes. This is a different type from
     * IEngVSegmentedFile.IPopulateObserver.
     */
    interface IPopulateObserver
    {
        void populateComplete(IEngVSegmentedFile aSegmentedFile);
    }

    /**
     * Feeds looked up by feed uuid. count is a long, and save reports success as a boolean.
     */
    interface IFeeds extends IAssetProvider
    {
        VirtuosoFeed get(String feedUuid);
        long count();
        boolean hasSubscriptions();
        List<IIdentifier> getList();
        List<IIdentifier> getAssets(VirtuosoFeed feed);
        boolean save(VirtuosoFeed feed);
    }

    /**
     * Per-feed asset lists: all, downloaded and queued. manageAsset takes an asset uuid and an int
     * action code.
     */
    interface IManagedFeedFiles extends IAssetProvider
    {
        List<IIdentifier> getList(String feedUuid);
        List<IIdentifier> getDownloadedList(String feedUuid);
        List<IIdentifier> getQueuedList(String feedUuid);
        boolean update(IEngVAsset aAsset);
        boolean manageAsset(String uuid, int assetAction);
    }

    /**
     * Deferred feed files, listed for a single feed uuid or for all feeds.
     */
    interface IDeferredFeedFiles extends IAssetProvider
    {
        List<IIdentifier> getList(String feedUuid);
        List<IIdentifier> getList();
    }

    /**
     * Engine-side queue, wider than the client download queue.
     */
    IInternalQueue getDownloadQueue();

    /**
     * Create a new segmented asset using in a new implementation specified with a url for the manifest and the asset id
     * @param id
     * @param url
     * @param downloadNow       true if the asset is added to the download queue, false otherwise
     * @param autoCreated       true if the asset was created automatically by subscription
     * @return
     * @throws com.briridor.virtuososdk.exceptions.AssetCreationFailedException if download cannot be started
     */
    VirtuosoSegmentedFile createMPDSegmentedAsset(String id, String url, String feedId, boolean downloadNow, boolean autoCreated, int aAdSupport, int aMinBitrate, int aMaxBitrate) throws AssetCreationFailedException;

    /**
     * Create a new segmented asset using in a new implementation specified with a url for the manifest and the asset id
     * @param id
     * @param url
     * @param downloadNow       true if the asset is added to the download queue, false otherwise
     * @param autoCreated       true if the asset was created automatically by subscription
     * @return
     * @throws com.briridor.virtuososdk.exceptions.AssetCreationFailedException if download cannot be started
     */
    VirtuosoSegmentedFile createHLSSegmentedAsset(String id, String url, String feedId, boolean downloadNow, boolean autoCreated, boolean aFastPlay, int aAdSupport, int aMaxBitrate) throws AssetCreationFailedException;

    /**
     * Create a new segmented asset using in a new implementation specified with a url for the manifest and the asset id
     * @param id
     * @param url
     * @param downloadNow       true if the asset is added to the download queue, false otherwise
     * @param autoCreated       true if the asset was created automatically by subscription
     * @return
     * @throws com.briridor.virtuososdk.exceptions.AssetCreationFailedException if download cannot be started
     */
    VirtuosoSegmentedFile createHSSSegmentedAsset(String id, String url, String feedId, boolean downloadNow, boolean autoCreated) throws AssetCreationFailedException;

    IFeeds getFeeds();
    IManagedFeedFiles getManagedFeedFiles();
    IDeferredFeedFiles getDeferredFeedFiles();

    /**
     * This method will look up the database to download the list of available assets
     * @return a list of IIdentifier objects. May be null if the database cannot be accessed for some reason
     */
    List<IIdentifier> getList();

    /**
     * Update the asset with given uuid with the new download status or state
     * @param aAsset
     * @param addToQueue if the status should be updated to mark it as queued, if true, or nothing, otherwise.
     * @return true if it updated, false otherwise
     */
    boolean updateFromEngine(IEngVAsset aAsset, boolean addToQueue);

    /**
     * Update from notification of the download.
     * @return
     */
    boolean updateFromParser(IEngVAsset aAsset);

    /**
     * Returns a list of uuids that currently exist in the db
     * @param includeSubscribed if assets that are flagged as internalsubscribed should be included in the list
     * @return
     */
    List<String> getCurrentAssets(boolean includeSubscribed);

    /**
     * Returns a list of assets permitted on this device based on download permission response. Used for indexing.
     * @return List of assets permitted on download.
     */
    List<String> getPermittedAssets(boolean includeSubscribedPermitted);

    /**
     * Remote asset deletion. Places asset in limbo state only if not subscribed else schedules for
     * immediate deletion if subscribed
     * @param asset The asset to be deleted.
     */
    public void remotedelete(IAsset asset);

    /**
     * Internal deletion. Can be overridden by internalSubscribed state.
     * @param asset to delete
     */
    void internalDelete(IAsset asset);

    /**
     * Calls {@link #internalDelete(IAsset)}
     * @param assetInternalId Unique identifier of asset to be deleted
     */
    void internalDelete(int assetInternalId);

    /**
     * Forces deletion of Virtuoso media files flagged as completed
     * @param forceDeletion Force deletion of files irrespective of limbo flags, for testing purposes only.
     */
    void deleteAll(boolean forceDeletion);

    /**
     * Returns the used storage in MB.
     */
    long usedMBStorage();

    /**
     * Returns the used storage in bytes.
     */
    double usedBytesStorage();
}

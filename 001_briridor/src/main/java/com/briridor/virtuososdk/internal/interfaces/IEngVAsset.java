package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

/**
 * Engine-side view of an asset. It adds setters and persistence state, such as pending, content
 * state, permission data and counters, that the client IAsset does not expose.
 */
public interface IEngVAsset extends IAsset, IEngVIdentifier, IDownloadable {
    /** @return the SHA-256 hash of the stored manifest, or null when none is held. */
    String getManifestHash();


    /**
     * Named value for a download permission code that has not been set. Compare
     * getDownloadPermissionCode against this constant rather than a bare -1.
     */
    int DOWNLOAD_PERMISSION_NOT_SET = -1;

    /**
     * Sets the download status code on the asset. Will fire appropriate callbacks that indicate
     * the asset has been queued or status has changed.
     * @param aStatus the new download status
     */
    @Override
    void setDownloadStatus(int aStatus);

    /**
     * Updates the download status internally.
     */
    void internalUpdateDownloadStatus(int aStatus);

    /**
     * Set the time that the download completed
     * @param aTime date specifying when the asset download completed
     */
    void setCompletionTime(long aTime);


    /**
     * set the assetId on the asset
     * @param aAssetId the new assetId
     */
    void setAssetId(String aAssetId);

    /**
     * Set the value of time of the first ever completed playback.
     * Should not be called publicly. This value is only set once on the first increment of
     * {@link IAsset#getPlayCount()} and, thereafter, is never changed.
     * @param firstPlayTime the time of first playback to set
     */
    void setFirstPlayTime(long firstPlayTime);

    /**
     * Marks the asset as having been destroyed. This is useful for maintaining consistency in the
     * case where almost simultaneous calls to save are made from the same object and one of these
     * saves a delete.
     * @param i the content state
     */
    void setContentState(int i);

    /**
     * Counterpart of setContentState. Read it before saving to detect an asset already marked
     * destroyed, so a late save does not undo a delete.
     */
    int getContentState();

    /**
     * Marks the asset as pending which means that it has been added to the download queue but has not
     * as yet been fully processed due to the permission cycle. This is useful for maintaining
     * consistency during the permission request cycle for assets which have atuomatically been
     * added to queue without permission. These must then be treated in the same way as an asset that has
     * a current download status of pending but will actually queue once permission has been checked.
     * One important side effect is that is ensures that a call to save does not set the
     * download status to nothing since this will also be automatically marked as queued when facilitated
     * by the ParsingService on completion of the parsing cycle
     * @param b set to true whether the asset has a pending download status.
     */
    void setPending(boolean b);

    /**
     * Checked during save: a pending asset keeps its download status instead of being reset,
     * because parsing completion will mark it queued.
     */
    boolean isPending();

    /**
     * Sets a status code for the asset which can be used by the player
     * @param statusCode a valid status code. User: Asset error codes should be in the range -1 to -99 to avoid conflicts with system codes
     */
    @Override
    void setStatusCode(int statusCode);

    /**
     * This is the custom header to add to a network requests made directly
     * for this object, i.e. for the file download. This will be appended
     * to header details retrieved from
     * {@link IAnswers} or {@link IEngVSettings}
     * @return
     */
    String customHeaderString();

    /**
     * Set the Feed uuid for the asset. Called internally by feed asset management routines
     * @param feedUuid the uuid of the feed
     */
    void setFeedUuid(String feedUuid);

    /**
     * Retrieve the Feed uuid for the asset.
     * @return the feed uuid
     */
    String feedUuid();

    /**
     * True if asset has been added to the queue as part of a parsercycle, false otherwise.
     * @return
     */
    boolean addToQueue();

    /**
     * Returns the number of times the downloa has been retried if it failed
     * @return
     */
    int retryCount();

    /**
     * Set the current total size of the asset. Also takes into consideration any segments still being
     * downloaded.
     * @param totalCurrentSize the size to set.
     */
    @Override
    void setCurrentSize(double totalCurrentSize);

    /**
     * Set the content length of the asset as reported by the server in a headerattribute. This value need not be fully
     * accurate as it is used to provide a consistent estimate of the asset size prior to completion.
     * @param totalExpectedSize the size to set.
     */
    @Override
    void setContentLength(double totalExpectedSize);

    /**
     * Sets the number of times the asset download has failed and then been retried
     * @param count the number of times retried
     */
    void setRetryCount(int count);

    /**
     * Marks the asset as having been automatically added to the db and downloaded
     * @param b the auto created flag to set on the asset
     */
    void setAutoCreated(boolean b);


    /**
     * True marks the asset as having been automatically added to the db and
     * downloaded.
     * @return
     */
    boolean autoCreated();


    /**
     * Sets whether the asset has been downloaded as part of the a feed subscription. This
     * is additional info that makes it essential to include in some Assetstatus reporting.
     * @param b
     */
    void setSubscribed(boolean b);

    /**
     * True if asset has been downloaded via subscription. Used to denote extra status information
     * about the file
     * @return
     */
    boolean subscribed();

    /**
     * Engine setter for the value adSupport returns. The same int is passed as aAdSupport when MPD
     * and HLS segmented assets are created.
     */
    void setAdSupport(int aAdSupport);

    /**
     * Client getter, redeclared here next to its engine setter.
     */
    @Override
    int adSupport();

    /**
     * Sets whether the asset should use fast play mode, where the lowest bitrate is used to start downloading segments. Applies to HLS manifest only.
     * @param b
     */
    void setUseFastPlay(boolean b);

    /**
     * Sets whether the asset is ready to be played due to the fast-play mode
     * @param aFastPlayReady
     */
    void setFastPlayReady(boolean aFastPlayReady);

    /**
     * set the error count for the asset
     * @param errorCount errorCount to set on the asset
     */
    void setErrorCount(long errorCount);

    /**
     * Set the expected size of the asset. This is used to override the content length in order to
     * provide a more accurate value for reporting where the estimated value from the header is very
     * inaccurate.
     * @param totalExpectedSize the expected size
     */
    @Override
    void setExpectedSize(double totalExpectedSize);

    /**
     * Retrieve the content values for this asset. This is necssary as there are additional members
     * to the class that are not returned via the standard IAsset interface.
     * @return
     */
    ContentValues getContentValues();

    /**
     * Set the asset permission result code.
     * @param jc the result code
     */
    void setDownloadPermissionCode(int jc);

    /**
     * Retrieve the asset permission result code.
     * @return the result code
     */
    int getDownloadPermissionCode();

    /**
     * Apply a {@link IAssetPermission} object to the asset
     * @param response the permission response to apply. May be null.
     */
    void setPermissionResponse(IAssetPermission response);


    /**
     * Returns the downloadPermissionResponse JSON string which may be null.
     * This does not need to be encrypted before calling. Encryption is only applied on the IEngPermission sub-object.
     * @return
     */
    String getPermissionResponseString();

    /**
     * Asset Permissions response assigned from the server ( for engine use)
     * Settings: read from stored var
     * Getting: if (clientEncryption) get IEngPermissionResponse and convert to base64.
     * This can then be placed on the wire
     * @return the permission as base64 if set or null if no permission response set
     */
    String getBase64AssetPermission();


    /**
     * Method to override the weighting that calculates the asset progress
     */
    double percentWeighting();

}

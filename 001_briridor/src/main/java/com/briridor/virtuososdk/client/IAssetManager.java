package com.briridor.virtuososdk.client;

import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.net.URL;
import java.util.List;

/**
 * Main entry point for creating, querying and changing asset records. Most operations come in two
 * forms, one taking an asset and one taking a row index. The index form refers to the same unique
 * row index that get(int) resolves. expire differs from delete only in keeping the asset's
 * extended data. The deprecated creators, with their long positional argument lists, are replaced
 * by the builder-parameter overloads. Each of those comes as a synchronous version that runs on
 * the calling thread and an Async version that runs in the background. The synchronous creators
 * return the asset directly, while the Async ones report through observers carried in the
 * parameters. Permission observers are optional wherever they are marked Nullable.
 */
public interface IAssetManager extends IAssetProvider, IAssetAccess {
	
	/**
	 * Get the download queue.
	 * @return download queue
	 */
	IQueue getQueue();

	/**
	 * Gets all completed downloads.
	 * 
	 * @return downloaded provider.
	 */
	IAssetProvider getDownloaded();

	/**
	 * Gets all assets in the parser queue
	 * 
	 * @return parser queue provider.
	 */
	IAssetProvider getParserQueue();

	/**
	 * Gets all expired asset records.
	 * 
	 * @return expired provider.
	 */
	IAssetProvider getExpired();

	/**
	 * Gets all deferred asset records.
	 * 
	 * @return deferred asset download provider.
	 */
	IAssetProvider getDeferred();

	/**
	 * Given a unique row index, will return the IIdentifier associated with the asset at that index
	 * @param index into asset list
	 * @return IIdentifier at given index or null
	 */
	IIdentifier get(final int index);
	
	/**
	 * given an asset id will return the IIdentifier of the asset with this id.
	 * @param aAssetId asset id
	 * @return IIdentifier with given asset id
	 */
	IIdentifier get(final String aAssetId);

	/**
	 * given an asset id, will return all IIdentifiers of asset records with this id
	 * @param aAssetId asset id
	 * @return list of IIdentifier asset records with this id 
	 */
	List<IIdentifier> getByAssetId(final String aAssetId);

	/**
	 * Create a file asset for download.
	 * 
	 * @param aURL url of the file asset.
	 * @param aAssetId a unique asset id for this asset
	 * @param aMimeType the mime type the download must have, or null or empty for any
	 * @param aMetadata metadata to keep with the asset
	 * @return the IFile representation of the asset.
	 */
	IFile createFileAsset(String aURL, String aAssetId, String aMimeType, String aMetadata);

	/**
	 * Create a file asset for download using the {@link FileAssetBuilder.FileAssetParams} object
	 * 
	 * @param afap The {@link FileAssetBuilder.FileAssetParams} object.
	 * @return the IFile representation of the asset.
	 */
	IFile createFileAsset(FileAssetBuilder.FileAssetParams afap);
	
	/**
	 * Create a HLS or DASH type asset for download, allowing the asset id to be specified.
	 * @param aAssetId asset id of the asset to be downloaded
	 * @param aManifestURL url of the manifest.  
	 * @return the {@link ISegmentedAsset} representation of the asset.
	 */
	ISegmentedAsset createSegmentedAsset(final String aAssetId, final String aManifestURL);

	/**
	 * Create an HLS asset.
	 * <p>
	 *     This method is deprecated. {@link IAssetManager#createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams)}
	 *     and {@link IAssetManager#createHLSSegmentedAsset(HLSAssetBuilder.HLSAssetParams)} should be used
	 *     going forwards.
	 * </p>
	 *
	 * @param aUrl     for asset
	 * @param aBitrate the bitrate to select
	 * @param aId      unique identifier for asset
	 * @param aMetadata metadata to keep with the asset
	 * @param aDownloadEncryptionKeys whether to download the encryption keys
	 * @param enqueue whether to enqueue the asset that is created.
	 * @param observer for the success or failure queueing of this asset
	 * @return HLS segmented Asset
	 */
	@Deprecated
	ISegmentedAsset createHLSSegmentedAsset(URL aUrl,
											int aBitrate,
											String aId,
											String aMetadata,
											boolean aDownloadEncryptionKeys,
											boolean enqueue,
											@Nullable IQueue.IQueuedAssetPermissionObserver observer);

	/**
	 * Create an HLS asset in a background thread.
	 * <p>
	 *     This method is deprecated. {@link IAssetManager#createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams)}
	 *     should be used going forwards.
	 * </p>
	 *
	 * @param aUrl     for asset
	 * @param aBitrate the bitrate to select
	 * @param aId      unique identifier for asset
	 * @param aMetadata metadata to keep with the asset
	 * @param aDownloadEncryptionKeys whether to download the encryption keys
	 * @param enqueue whether to enqueue the asset that is created.
	 * @param observer observer that will be fired when the manifest is parsed or null 
	 * @param iqueuedassetpermissionobserver observer that will be fired when a queue request is made, or null  
	 */
	@Deprecated
	void  createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer,
									  URL aUrl,
									  int aBitrate,
									  final String aId,
									  final String aMetadata,
									  boolean aDownloadEncryptionKeys,
									  boolean enqueue,
									  @Nullable IQueue.IQueuedAssetPermissionObserver iqueuedassetpermissionobserver);

	/**
	 * Create an HLS asset in a background thread using a {@link HLSAssetBuilder.HLSAssetParams} object.
	 *
	 * @param ahap The {@link HLSAssetBuilder.HLSAssetParams} object.
	 */
	void createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams ahap);

	/**
	 * Create an HLS asset on the calling thread using a {@link HLSAssetBuilder.HLSAssetParams} object.
	 * <p>
	 *     If performing additional actions after calling this method, it is recommended
	 *     you do this asynchronously. For this use {@link IAssetManager#createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams)}.
	 * </p>
	 * @param ahap The {@link HLSAssetBuilder.HLSAssetParams} object.
	 *
	 * @return the {@link ISegmentedAsset} representation of the asset.
	 */
	ISegmentedAsset createHLSSegmentedAsset(HLSAssetBuilder.HLSAssetParams ahap);

	/**
	 * Create a MPeg-DASH asset
	 *
	 * <p>
	 *     This method is deprecated. {@link IAssetManager#createMPDSegmentedAssetAsync(MPDAssetBuilder.MPDAssetParams)}
	 *     and {@link IAssetManager#createMPDSegmentedAsset(MPDAssetBuilder.MPDAssetParams)} should be used
	 *     going forwards.
	 * </p>
	 *
	 * @param aUrl     url for asset
	 * @param aVideoBitrate the video bitrate to select
	 * @param aAudioBitrate the audio bitrate to select
	 * @param aID      unique asset stringified ID
	 * @param aMetadata metadata to keep with the asset
	 * @param aQueue whether to enqueue the asset that is created.
	 * @param iqueuedassetpermissionobserver observer that will be fired when a queue request is made, or null
	 * @return MPEG-DASH Asset
	 */
	@Deprecated
	ISegmentedAsset createMPDSegmentedAsset(URL aUrl,
											int aVideoBitrate,
											int aAudioBitrate,
											String aID,
											String aMetadata,
											boolean aQueue,
											@Nullable IQueue.IQueuedAssetPermissionObserver iqueuedassetpermissionobserver);

	/**
	 * Create an MPeg-DASH asset on the calling thread using a {@link MPDAssetBuilder.MPDAssetParams} object
	 *
	 * <p>
	 *     If performing additional actions after calling this method, it is recommended
	 *     you do this asynchronously. For this use {@link IAssetManager#createMPDSegmentedAssetAsync(MPDAssetBuilder.MPDAssetParams)}
	 * </p>
	 *
	 * @param ampdap The {@link MPDAssetBuilder.MPDAssetParams} object.
	 * @return the {@link ISegmentedAsset} representation of the asset.
	 */
	ISegmentedAsset createMPDSegmentedAsset(MPDAssetBuilder.MPDAssetParams ampdap);

	/**
	 * Create a MPeg-DASH asset async
	 *
	 * <p>
	 *     This method is deprecated. {@link IAssetManager#createMPDSegmentedAssetAsync(MPDAssetBuilder.MPDAssetParams)}
	 *     should be used instead.
	 * </p>
	 *
	 * @param aUrl url for asset
	 * @param aVideoBitrate the video bitrate to select
	 * @param aAudioBitrate the audio bitrate to select
	 * @param aID unique asset stringified ID
	 * @param aMetadata metadata to keep with the asset
	 * @param aQueue whether to enqueue the asset that is created
	 * @param observer observer that will be fired when the manifest is parsed
	 * @param iqueuedassetpermissionobserver observer that will be fired when a queue request is made, or null
	 */
	@Deprecated
	void createMPDSegmentedAssetAsync(
		ISegmentedAssetFromParserObserver observer, URL aUrl, int aVideoBitrate, int aAudioBitrate, String aID, String aMetadata,
		boolean aQueue, @Nullable IQueue.IQueuedAssetPermissionObserver iqueuedassetpermissionobserver);

	/**
	 * Create an MPEG-DASH asset in a background thread using a {@link MPDAssetBuilder.MPDAssetParams} object.
	 *
	 * @param ampdap The {@link MPDAssetBuilder.MPDAssetParams} object.
	 */
	void createMPDSegmentedAssetAsync(MPDAssetBuilder.MPDAssetParams ampdap);

	/**
	 * Create a Smooth Streaming asset (deprecated form).
	 */
	@Deprecated
	ISegmentedAsset createHSSSegmentedAsset(URL aUrl, int aVideoBitrate, int aAudioBitrate, String aID, String aMetadata,
		boolean aQueue, @Nullable IQueue.IQueuedAssetPermissionObserver iqueuedassetpermissionobserver);

	/**
	 * Create a Smooth Streaming asset on the calling thread.
	 */
	ISegmentedAsset createHSSSegmentedAsset(HSSAssetBuilder.HSSAssetParams ahssp);

	/**
	 * Create a Smooth Streaming asset in a background thread (deprecated form).
	 */
	@Deprecated
	void createHSSSegmentedAssetAsync(ISegmentedAssetFromParserObserver observer, URL aUrl, int aVideoBitrate, int aAudioBitrate,
		String aID, String aMetadata, boolean aQueue, @Nullable IQueue.IQueuedAssetPermissionObserver iqueuedassetpermissionobserver);

	/**
	 * Create a Smooth Streaming asset in a background thread.
	 */
	void createHSSSegmentedAssetAsync(HSSAssetBuilder.HSSAssetParams ahssp);
	
	/**
	 * Delete asset, pending or downloaded (hard delete). Asset is also removed from queue.
	 * @param asset Asset to delete
	 */
	void delete(final IAsset asset);

	/**
	 * Delete asset, pending or downloaded (hard delete). Asset is also removed from queue.
	 * @param index of asset
	 */
	void delete(final int index);
	
	/**
	 * deletes a list of assets, pending or downloaded. Assets will also be removed from the queue
	 * @param assets - {@link List} of assets to delete.
	 * @return String of the deleted items
	 */
	String deleteAssets(List<IAsset> assets);
	
	/**
	 * Expire asset. Same as delete, but asset's extended data is kept.
	 * @param asset asset to expire
	 */
	void expire(final IAsset asset);
	
	/**
	 * Expire asset. Same as delete, but asset's extended data is kept.
	 * @param index of asset to expire
	 */
	void expire(final int index);

	/**
	 * Deletes all assets, whether they are queued or completed.
	 */
	void deleteAll();

	/**
	 * Update asset record
	 * @param aa asset to update in db
	 * @return true if the update was successful
	 */
	boolean update(final IAsset aa);

	/**
	 * Pause asset download.
	 * @param asset asset to pause, if downloading
	 */
	void pauseDownload(final IAsset asset);
	
	/**
	 * Pause asset download.
	 * @param index pause asset at index, if downloading
	 */
	void pauseDownload(final int index);
	
	/**
	 * Resume paused download.
	 * @param asset to resume
	 */
	void resumeDownload(final IAsset asset);
	
	/**
	 * Resume paused download.
	 * @param index of asset to resume
	 */ 
	void resumeDownload(final int index);

	/**
	 * Adds an observer to receive the result of the permissions request made when the asset is queued.
	 * @param aItem the asset to add a permission observer to
	 * @param aListener - the observer to add
	 * @return true if the observer was added
	 */
	boolean addPermissionsObserverForAsset(ISegmentedAsset aItem, IQueue.IQueuedAssetPermissionObserver aListener);
	/**
	 * Adds an observer to receive the result of parsing the asset.
	 * @param aItem the asset to add a parser observer to
	 * @param aListener - the observer to add
	 * @return true if the observer was added
	 */
	boolean addParserObserverForAsset(ISegmentedAsset aItem, ISegmentedAssetFromParserObserver aListener);
	/**
	 * Designate an asset to be played in offline mode.
	 * @param asset - asset to play offline
	 */
	void recordOfflinePlay(final IAsset asset);

	/**
	 * Designate an asset to be played in offline mode.
	 * @param index - index of asset to play offline
	 */
	void recordOfflinePlay(final int index);

	/**
	 * Returns the ad manager so that ads can be associated with assets.
	 * @return an ad manager implementation
	 */
	IVirtuosoAdManager getAdManager();

	/**
	 * Returns the playlist manager so that assets can be managed for offline playlists
	 *
	 * @return A playlist manager
	 */
	IPlaylistManager getPlaylistManager();
}

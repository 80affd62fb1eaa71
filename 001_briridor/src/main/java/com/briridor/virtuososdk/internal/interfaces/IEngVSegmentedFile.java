package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.NonNull;

import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;

import java.util.List;
import java.util.Set;

/**
 * Engine view of a segmented asset. The populate overloads cover HLS, HSS and DASH manifests, and
 * segments are read and written through a Context or ContentResolver with content-provider style
 * selections.
 */
public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {

    /**
     * Set the local base directory path. This is used to create the file path. Public
     * so that it can be initialized before mpd population on some occasions.
     * @param basePath new path to apply.
     */
    void setLocalBaseDir(String basePath);


    /**
     * Convenience method for batch segment deletion.
     * @param contentResolver The content resolver.
     */
    void removeSegments(ContentResolver contentResolver);

    /**
     * Convenience method for batch segment delete using restrictions of the content to be deleted
     * @param context A context for the delete. Cannot be null
     * @param whereOnly An optional selection applied to the content provider call. Will
     * be appended to the selection that specifies only those items with the selected assetId
     * @param selectionArgs and optional selection argument for the whereOnly param
     */
    void removeSegments(Context context, String whereOnly, String[] selectionArgs);

    /**
     * Update a segment as having been downloaded.
     * @param contentResolver the content resolver to use, If uri components are found that match this object
     * then an update is performed, or if not a new segment is inserted
     * @param downloadSegment the segment to store. If the parentUuid and mappedType and mappedSubtype match ones contained
     * by this object. Then the result will be an update rather than an insert.
     * @return true if segment was stored successfully.
     */
    boolean downloaderUpdateSegment(Context contentResolver, IEngVirtuosoFileSegment downloadSegment);


    /**
     * Returns an array of segments to be downloaded for a playlist that has been updated.
     * @param context Context of the calling activity. Cannot be null
     * @return An array of segments to be downloaded, Not null if download required and call successful, null otherwise.
     */
    List<IEngVirtuosoFileSegment> pendingFragments(Context context);

    /**
     * Get the total number of video segments. Will always be zero for audio only.
     * @return
     */
    int getTotalVideoSegments();


    /**
     * Computes the actual number of completed segments
     * @param context Application Context.
     * @return the number of complete segments specified.
     */
    int getCompletedCount(Context context);

    /**
     * Return the file path local to the execution directory that
     * the inventory can use to locate the asset
     * @return the file path if the file has been downloaded or null otherwise
     */
    String getPlaybackManifest();

    /**
     * Sets the number of completed segments
     * @param completedCount number of completed segments
     */
    void setCompletedCount(int completedCount);


    /**
     * Internal. Set the total number of downloaded video segments.
     * @param videoCompletedCount number of completed segments
     */
    void setVideoCompletedCount(int videoCompletedCount);

    /**
     * Return the number of video segments that have been downloaded.
     * @return
     */
    int getVideoCompletedCount();

    /**
     * Essential recalculation of filename after manifest parsing. Used to ensure that
     * filename is unique. Only override if you are aware of the implications!
     *
     * Note: This method has become limited and leaky so should not be overridden in your client code
     * @param aSettings the settings that provide the storage path
     * @param aRegistry used to generate the path
     * @param aContext for context specific calls
     */
    void regenerateFilePath(IInternalSettings aSettings, IRegistryInstance aRegistry, Context aContext);

    /**
     * Creates the initial download segments array for the manifest given. The hls manifest will make
     * this call if this is a hls asset with a downloadOptions array already populated. If no
     * download segments are created through this call then they will be created during the
     * iterative parse.
     * @param aHlsManifest
     * @param aMaxVideoBitrate
     * @param aCodecs sting of codecs to create.
     * @return
     */
    List<ISegment> createDownloadSegmentsForManifest(IHlsManifest aHlsManifest, int aMaxVideoBitrate, String aCodecs);

    /**
     * This method allows additional types of file associated with a segmented asset.
     * <br><br> For example, hls and smooth streaming favour a single mp4 file for audio if it exists
     * and is encoded such that it can be added to a media source as an external file.
     * <br><br> Use with caution since the result is likely to be the additional files downloaded
     * @param aFiles list of ancillary files for the asset
     * @throws AssetCreationFailedException if the asset cannot be created with the given files
     */
    void addAncillaryFiles(List<AncillaryFile> aFiles) throws AssetCreationFailedException;

    /**
     * HLS populate. The processor state supports iterative parsing, and segments missing after
     * this call are created during the iterative parse. The observer must not be null.
     */
    void populate(IHlsManifest aHlsManifest, int aMaxVideoBitrate, String aCodecs, @NonNull IPopulateObserver aObserver,
            HlsIterativeParserObserver.VirtuosoManifestProcessorState aProcessorState) throws AssetCreationFailedException;

    /**
     * HSS populate. Unlike HLS, it takes a separate audio bitrate cap.
     */
    void populate(IHssManifest aHssManifest, int aMaxVideoBitrate, int aMaxAudioBitrate, String aCodecs, @NonNull IPopulateObserver aObserver)
            throws AssetCreationFailedException;

    /**
     * DASH populate. Both the MPD and the observer must not be null.
     */
    void populate(@NonNull VirtuosoMediaPresentationDescription aMpd, int aMaxVideoBitrate, int aMaxAudioBitrate, String aCodecs,
            @NonNull IPopulateObserver aObserver) throws AssetCreationFailedException;

    boolean addSegmentToFile(IEngVirtuosoFileSegment aSegment, Context aContext);

    void populateUpdate(Context aContext, IHlsManifest aHlsManifest);

    /**
     * Fast-play HLS variant, starting downloads at the lowest bitrate. aFastPlayOnly restricts the
     * download to fast-play content.
     */
    void populateFastPlay(IHlsManifest aHlsManifest, int aMaxVideoBitrate, boolean aFastPlayOnly, @NonNull IPopulateObserver aObserver)
            throws AssetCreationFailedException;

    /**
     * HSS fast-play takes an explicit fast-play bitrate as well as the video and audio caps.
     */
    void populateFastPlay(IHssManifest aHssManifest, int aMaxVideoBitrate, int aMaxAudioBitrate, int aFastPlayBitrate, boolean aFastPlayOnly,
            @NonNull IPopulateObserver aObserver) throws AssetCreationFailedException;

    /**
     * DASH fast-play reads the fast-play representation from a second MPD.
     */
    void populateFastPlay(VirtuosoMediaPresentationDescription aMpd, VirtuosoMediaPresentationDescription aFastPlayMpd, int aMaxVideoBitrate,
            int aMaxAudioBitrate, int aFastPlayBitrate, boolean aFastPlayOnly, @NonNull IPopulateObserver aObserver)
            throws AssetCreationFailedException;

    /**
     * Deprecated. The query methods below return an ISegmentQueryResult instead of building a full
     * list.
     */
    @Deprecated
    List<ISegment> getAllSegments(Context context);

    List<ISegment> getSegmentsForTypes(Context context, String aTypes, String aSubtypes);

    /**
     * selection and selectionArgs follow content-provider rules, as in removeSegments.
     */
    List<ISegment> getSegments(Context context, String selection, String[] selectionArgs);

    ISegment getSegmentById(Context context, int id);

    ISegment getSingleSegment(Context context, String selection, String[] selectionArgs);

    /**
     * Uses the same selection rules as getSegments, returning only a count.
     */
    int getSegmentCount(Context context, String selection, String[] selectionArgs);

    ISegmentQueryResult queryAllSegments(Context context);

    ISegmentQueryResult querySegments(Context context, String selection, String[] selectionArgs);

    ISegmentQueryResult querySegmentsForTypes(Context context, String aTypes, String aSubtypes);

    ISegmentQueryResult querySegments(Context context);

    ISegmentQueryResult queryDownloadSegments(Context context);

    /**
     * aIncludeParent decides whether the raw parent segment itself is in the result.
     */
    ISegmentQueryResult querySegmentsForRawParent(Context context, int aRawParent, boolean aIncludeParent);

    ISegmentQueryResult queryNotRawSegmentsForRawParent(Context context, int aRawParent);

    IPlaybackInfoQueryResult queryPlaybackInfo(Context context, String selection, String[] selectionArgs);

    boolean downloadEncryptionKeys();

    String version();

    String playlistType();

    String codecs();

    IEngVirtuosoFileSegment getNextDownloadSegment(Context context);

    /**
     * Same as the single-argument form but skips segments whose ids are in excludedIds.
     */
    IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> excludedIds);

    void finalizeDownloadSegmentProvider();

    void initDownloadSegmentProvider();

    /**
     * Update the fianl validated size of the asset. Normally you should not require this method as
     * a listener provides notifications of the expected file size. The validated size will be
     * calculated when an asset is tested for availability. This allows for the very inaccurate expected
     * size to be updated based on the actual size of downloads. All of the results are cumulative so
     * this should be set in relation to the total expected size of the asset which may exceed
     * the size on disk since it is based on segments with the very unreliable expected size.
     * @param finalSize the validated total size of the total asset on disk.
     */
    void setValidatedFinalSize(double finalSize);

    int getWidth();

    int getHeight();

    boolean refreshLicenses(Context aContext);

    boolean fetchLicenses(Context aContext);

    /**
     * Internal method maintains a count of the number of errors downloading individual segments
     * This allows overall asset download errors to be detected
     */
    int incrementAndGetSegmentErrorCount();

    /**
     * Internal method to reset the errors downloading segments for the asset. Should be called at
     * the end of a download cycle, i.e. start or restart
     */
    void resetSegmentErrorCount();

    /**
     * Both arguments are int and come video first, audio second, so a swapped call still compiles.
     */
    void updateBitrates(int aVideoMaxBitrate, int aAudioMaxBitrate);

    /**
     * Setup for iterative parsing of hls manifests.
     */
    void setPlaylistAndVersion(String playlist, String version);

    /**
     * Update the total segment counts values
     * @param totalFiles
     * @param totalVideo
     */
    void updateTotalCounts(int totalFiles, int totalVideo);

    /**
     * Sets the expected size of the asset ignoring ancillary file sizes of IAssetImporter sub-type
     */
    void updateExpectedSize();


    /**
     * Callbacks fired during populate. This is a different type from
     * IInternalAssetManager.IPopulateObserver, despite the shared simple name.
     */
    interface IPopulateObserver {
        void initialSegmentsAdded();
        String addingSegment(ISegment segment);
        boolean manifestObserverRegistered();
    }
}

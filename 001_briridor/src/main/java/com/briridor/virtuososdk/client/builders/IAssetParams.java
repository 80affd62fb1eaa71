package com.briridor.virtuososdk.client.builders;

import android.os.Parcelable;

import java.net.URL;

/**
 * Describes the interface for passing parameters to the asset creation interface (IAssetManager).
 * This uses first a builder class then passes immutable data.
 *
 * @see HLSAssetBuilder.HLSAssetParams
 * @see HSSAssetBuilder.HSSAssetParams
 * @see FileAssetBuilder.FileAssetParams
 */
public interface IAssetParams extends Parcelable {

    /**
     * Unique Client Supplied ID for the asset
     * @return A unique asset id
     */
    String getAssetId();

    /**
     * @return The same group name will be used to group related assets which 
     * should be downloaded sequentially one after the other if there is available bandwidth.
     */
    String getPlaylistName();

    /**
     * @return If present the assetId of the next item to download in this asset group.
     */
    String getPlaylistNextId();

    /**
     * URL for asset descriptor files
     * @return the manifest url for the asset
     * @see AssetParams
     */
    URL getManifestUrl();

    /**
     * Desired bitrate for the asset.
     * @return desired bitrate
     */
    int getDesiredVideoBitrate();

    /**
     * Get the audio track to download for videos with multiple audio tracks
     *
     * @return desired audio bitrate
     * @see HSSAssetBuilder
     */
    int getDesiredAudioBitrate();

    /**
     * True when fast play was requested; FILE params always report false.
     */
    boolean supportsFastPlay();

    /**
     * True when the asset should join the download queue on creation; false leaves it to be added
     * later.
     */
    boolean addToQueue();

    /**
     * UUID of an existing asset these params refer to. This can be null.
     */
    String getAssetUuid();

    /**
     * Allows the user the ability to indicate the type of Ad support available within the built asset
     */
    int getAdSupport();

    /**
     * @return The type of the asset a file, hls, hss or mpdash.
     */
    AssetBuilder.AssetParamsType getAssetType();

}

package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * The host's answer for the next asset of a playlist: create the asset from the given parameters,
 * try again later, or cancel the auto-download.
 */
public class VirtuosoPlaylistAssetItem {

    public enum PlaylistAssetOption {
        CreateAsset,
        TryAgainLater,
        CancelDownloading
    }

    public final PlaylistAssetOption option;
    public final AssetParams assetParams;

    /** Create the asset from these parameters. */
    public VirtuosoPlaylistAssetItem(AssetParams assetParams) {
        this(PlaylistAssetOption.CreateAsset, assetParams);
    }

    public VirtuosoPlaylistAssetItem(PlaylistAssetOption option, AssetParams assetParams) {
        this.option = option;
        this.assetParams = assetParams;
    }
}

package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * The host's answer, through {@link IPlaylistAssetProvider}, for the next asset of a playlist:
 * create it from the params, try again later, or cancel the playlist's downloading.
 */
public class VirtuosoPlaylistAssetItem {

	/** What the SDK does with the playlist's next asset. */
	public enum Option {
		CreateAsset,
		TryAgainLater,
		CancelDownloading,
		NotFound
	}

	public final Option option;

	/** The params to create the asset with; used with {@link Option#CreateAsset}. */
	public final AssetParams assetParams;

	public VirtuosoPlaylistAssetItem(Option option, AssetParams assetParams) {
		this.option = option;
		this.assetParams = assetParams;
	}
}

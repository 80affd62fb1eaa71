package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;

/**
 * Told about each segment the manifest parser adds and before the asset is queued.
 */
public interface IManifestParserObserver {

	/**
	 * @return a file extension for the segment's cache file, or null to keep the default
	 */
	String didParseSegment(IEngVSegmentedFile asset, ISegment segment);

	/**
	 * Called before the parsed asset is added to the download queue.
	 */
	void willAddToQueue(IEngVSegmentedFile asset, IInternalAssetManager assetManager, Context context);
}

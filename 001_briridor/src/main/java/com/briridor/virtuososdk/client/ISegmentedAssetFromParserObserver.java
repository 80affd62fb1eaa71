package com.briridor.virtuososdk.client;

/**
 * Told when a segmented asset created asynchronously has been parsed.
 */
public interface ISegmentedAssetFromParserObserver {

	/**
	 * @param asset the asset, or null if it could not be created
	 * @param error the parsing error code, 0 on success
	 * @param addedToQueue true if the asset was added to the download queue
	 */
	void complete(ISegmentedAsset asset, int error, boolean addedToQueue);
}

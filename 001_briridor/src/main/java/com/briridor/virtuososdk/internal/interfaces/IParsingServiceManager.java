/*
 * Accepts segmented assets with their AssetParams and attaches parser-result or queue-permission
 * observers to each asset; both observer-adding methods return a boolean.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;

public interface IParsingServiceManager
{
	boolean addParserObserverForAsset(IEngVSegmentedFile asset, ISegmentedAssetFromParserObserver observer);
	boolean addPermissionsObserverForAsset(IEngVSegmentedFile asset, IQueue.IQueuedAssetPermissionObserver observer);
	void addNewAsset(IEngVSegmentedFile asset, AssetParams params);
	void cleanup();
}

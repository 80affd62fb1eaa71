package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IIdentifier;

/**
 * A class that implements this interface provides the configured
 * {@link VirtuosoPlaylistAssetItem}
 * parameters required by a playlist item to download bound to a 
 * given asset ID.
 */
public interface IPlaylistAssetProvider {
  /**
   * The parameters for the playlist item that is bound to this asset.
   * @param assetID the asset id
   * @return the playlist asset item parameters for the playlist item
   *         associated to this asset.
   *         
   * @throws AssetNoLongerAvailableException when the asset id doesn't exist.
   *         This exception is thrown to prevent infinite playlist asset 
   *         provider requests.
   */
  VirtuosoPlaylistAssetItem getAssetParamsForAssetId(String assetID) throws AssetNoLongerAvailableException;
  
  /**
   * Called when the added asset for the specified playlist was processed.  If this method was called,
   * SDK guarantees that won't attempt to add the same asset id for the same playlist any more.
   * @param asset the asset
   * @param playlistName the playlist name
   * @return the asset
   */
  IIdentifier didProcessAssetForPlaylist(IIdentifier asset, String playlistName);
}

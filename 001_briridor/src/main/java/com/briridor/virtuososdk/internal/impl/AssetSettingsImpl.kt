package com.briridor.virtuososdk.internal.impl

import com.briridor.common.utility.AssetSettings
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager

/**
 * internal implementation of AssetSettings
 */
class AssetSettingsImpl(assets: IInternalAssetManager) : AssetSettings {

    var mAssets: IInternalAssetManager = assets

    override fun getCurrentAssetUuids(): MutableList<String> {
        return mAssets.getCurrentAssets(true)
    }

    override fun getPermittedAssets(): MutableList<String> {
        return mAssets.getPermittedAssets(true)
    }

    /**
     * Requests a remote delete of the first asset found for each asset id
     * @param assets The list of asset ids to delete
     */
    override fun deleteRemoteAssets(assets: MutableList<String>) {
        for (u in assets) {
            val yAsset = mAssets.getByAssetId(u)
            // Ids with no match are skipped, and only the first asset found for an id is
            // remote-deleted.
            if (yAsset.isNotEmpty()) {
                mAssets.remotedelete(yAsset[0] as IAsset)
            }
        }
    }

    /**
     * resets asset information when unregister is called.
     * This clears all playlists and then deletes all assets.
     */
    override fun resetOnUnregister() {
        // Playlists are cleared before the assets are deleted, in the order the unregister reset
        // describes.
        mAssets.playlistManager.clearAll()
        mAssets.deleteAll(false)
    }
}

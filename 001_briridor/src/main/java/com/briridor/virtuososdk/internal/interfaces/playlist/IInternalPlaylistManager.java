package com.briridor.virtuososdk.internal.interfaces.playlist;

import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;

import java.util.List;

/**
 * Internal definition of the playlist manager containing methods that should
 * not  be made available to the client application.
 */
public interface IInternalPlaylistManager {

    /**
     * Add an asset to a playlist at a particular position. If both asset and playlist can
     * be resolved requests action, otherwise no action is taken.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     * @param assetId the id of the asset that we wish to add
     * @param position the index on which you wish to add the asset
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    void addPlaylistAsset(String playlistId, String assetId, int position) throws IllegalPlaylistArgumentsException;

    /**
     * Add an asset to a playlist immediately after a particular asset. If there is no asset with the specified
     * id in the playlist then the item is inserted at the head of the list.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     * @param assetId the id of the asset that we wish to add
     * @param afterAsset the id of the asset after which you wish to add the asset
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    void addPlaylistAsset(String playlistId, String assetId, String afterAsset) throws IllegalPlaylistArgumentsException;

    /**
     * Inserts an asset to a playlist at a particular position. If both asset and playlist can
     * be resolved requests action, otherwise no action is taken.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     * @param assetId the id of the asset that we wish to add
     * @param position the index on which you wish to add the asset
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    void insertPlaylistAsset(String playlistId, String assetId, int position) throws IllegalPlaylistArgumentsException;

    /**
     * Remove an assets from a specific playlist.  If both asset and playlist can
     * be resolved requests action, otherwise no action is taken.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     * @param assetId the id of the asset that we wish to remove from the playlist. If it is not present in the array then no action is taken.
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    void removeAssetFromPlaylist(String playlistId, String assetId) throws IllegalPlaylistArgumentsException;

    /**
     * Empties a playlist. If a playlist has not already been created  then no action is taken.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     */
    void clearPlaylist(String playlistId);

    /**
     * Remove the playlist. If the playlist does not exist then no action is taken.
     * @param playlistId the id of the playlist on which we wish to act. If the playlist is not found then no action is taken.
     */
    void removePlaylist(String playlistId);

    /**
     * Replaces the contents of a playlist with the specified items.
     * @param playlistId the id of the playlist on which we wish to act.
     * @param items the items to replace the current playlist items.
     */
    void replacePlaylist(String playlistId, List<IPlaylistItem> items);

    /**
     * Get the playlist with the specified playlist id.  If a playlist has not already been created,
     * then null is returned.
     * @param playlistId The id of the playlist to load.
     * @return The playlist, or null if a playlist has not previously been created.
     */
    IPlaylist getPlaylist(String playlistId);

    /**
     * Get all playlists that contain the asset specified by assetId.
     *
     * @param assetId the id of the asset to look for
     * @return List of playlists that contain an item with the specified asset id.
     */
    List<IPlaylist> getPlaylistsForAssetId(String assetId);

    /**
     * Performs operations required when an asset has been deleted. In this case it involves
     * finding any playlist entries that use the deleted id and ensuring that they are deleted as well
     * @param id the id of the deleted asset
     */
    void processDeletedAsset(String id);

}

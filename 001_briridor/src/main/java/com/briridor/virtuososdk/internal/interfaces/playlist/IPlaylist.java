package com.briridor.virtuososdk.internal.interfaces.playlist;

import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;

import java.util.List;

/**
 * A list of assets.
 */
public interface IPlaylist {

    /**
     * @param position The position in the playlist to return.
     * @return An {@link IPlaylistItem} representing the playlist item at that
     * position or null if there is no such item.
     */
    IPlaylistItem get(int position);

    /**
     * Get the item from the playlist whose position is greater than the item represented by the specified
     * identifier AND whose asset is the soonest available asset.
     *
     * @param assetId currently playing asset
     * @return the next available asset or null if there are no qualifying assets.
     */
    IPlaylistItem getNextAvailableAfter(String assetId);

    /**
     * @return an ordered list containing all items in the playlist.
     */
    List<IPlaylistItem> getItems();

    /**
     * Adds an asset to the specified playlist at the specified position.
     *
     * @param assetId the id of the asset to add to the playlist
     * @param position the index into which the asset is to be inserted.  This
     *                  index must be > 0 but may, for convenience, be greater than the number
     *                  of items in the playlist in which case the item will be added at the
     *                  end of the playlist
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    void addAsset(String assetId, int position) throws IllegalPlaylistArgumentsException;

    /**
     * Adds an asset to the specified playlist after the specified position.
     *
     * @param assetId the id of the asset to add to the playlist
     * @param afteriId the id after which the asset is to be inserted.  If the specified
     *           id is not found then the asset is inserted at the head of the list.
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    public void addAsset(String assetId, String afteriId) throws IllegalPlaylistArgumentsException;

    /**
     * Removes an asset from the specified playlist. If the asset
     * is not in the specified playlist then no action is taken.
     *
     * @param assetId the id of the asset to be removed from the playlist.
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    public void removeAsset(String assetId) throws IllegalPlaylistArgumentsException;

    /**
     * Inserts an asset to the specified playlist at the specified position.
     * @param assetId the id of the asset to add to the playlist
     * @param position the index into which the asset is to be inserted.  This
     *                  index must be > 0.  If  the position is greater than the number
     *                  of items in the playlist then the item is added at the end of the playlist
     * @throws IllegalPlaylistArgumentsException if an invalid argument is provided.
     */
    public void insertAsset(String assetId, int position) throws IllegalPlaylistArgumentsException;

    /**
     * Remove all assets from the playlist
     */
    public void clear();


    /**
     * Replace the contents of a playlist with the list specified.
     *
     * @param items the list of items to replace any current playlist items.
     */
    public void replace(List<IPlaylistItem> items);

}

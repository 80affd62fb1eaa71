package com.briridor.virtuososdk.client.autodownload;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The main class for managing playlists
 */
public interface IPlaylistManager {
    /**
     * Creates a playlist.
     * 
     * @param config the playlist configuration
     * @return {@link IPlaylist}
     */
    IPlaylist create(IPlaylistConfig config);

    /**
     * Creates a playlist associating the assets specified by assetIdList.
     * 
     * @param config The configuration for this playlist.
     * @param assetIdList The list of assets to add.
     * @return The newly created playlist.
     */
    public IPlaylist create(IPlaylistConfig config, List<String> assetIdList);

    /**
     * Creates a playlist based on {@link IPlaylist}.
     * 
     * @param playlist A playlist configured with assets.
     * @return {@code true} if the operation succeeded. {@code false} otherwise.
     */
    public boolean create(IPlaylist playlist);

    /**
     * Appends the assets of the given playlist.
     * 
     * @param playlist A playlist to add assets to.
     * @return {@code true} if the operation succeeded, {@code false} otherwise.
     */
    public boolean append(IPlaylist playlist);
    
    /**
     * Delete all assets from the named playlist.
     * @param name the playlist name
     * @return {@code true} if successful. {@code false} if not. {@code false} will be returned if unrecognized playlist.
     */
    boolean clear(@NonNull String name);
    
    /**
     * Delete all assets from every known playlist.
     * @return {@code true} if successful. {@code false} if not.
     */
    boolean clearAll();
    
    /**
     * Finds the playlist with the provided name.
     * @param name The name of the playlist to find.
     * @return {@link IPlaylist} with the name found or {@code null} if not 
     *              corresponding playlist was found.
     */
    IPlaylist find(String name);
    
    /**
     * Finds all existing {@link IPlaylist}.
     * @return {@link IPlaylist} list or {@code null} if no playlists exist.
     */
    List<IPlaylist> findAllPlaylists();
    
    /**
     * The base content URI for playlists content provider.Use this URI when
     * performing operations on a cursor. The URI provided can be used to create a cursor
     * with the caller specifying the query params or use the {@link #getCursor(String[], String, String[], String)}.
     * This allows finer control on a cursor when sorting, filtering etc. For more
     * info refer to the Android SDK reference.
     * @return the cursor content URI
     */
    Uri CONTENT_URI();
    
    /**
     * Gets the cursor representing the playlists table.
     * <p>
     * Caller is responsible for managing the cursor lifecycle.
     * 
     * @return A {@link Cursor} object, which is positioned before the first 
     * entry, or null.
     */
    Cursor getCursor();
    
    /**
     * Gets the cursor representing the playlists table.
     * <p>
     * Caller is responsible for managing the cursor lifecycle.
     * 
     * @param projection A list of which columns to return. Passing null will return all columns.
     * @param selection The where statement to filter results.
     * @param selectionArgs Value for {@code "?"} in {@code selection}
     * 
     * @return A {@link Cursor} object, which is positioned before the first 
     * entry, or null.
     */
    Cursor getCursor(String[] projection, String selection, String[] selectionArgs);
    
    /**
     * Gets the cursor representing the playlists table.
     * <p>
     * Caller is responsible for managing the cursor lifecycle.
     * 
     * @param projection A list of which columns to return. Passing null will return all columns.
     * @param selection The where statement to filter results.
     * @param selectionArgs Value for {@code "?"} in {@code selection}
     * @param sortOrder The order to sort the results.
     * 
     * @return A {@link Cursor} object, which is positioned before the first 
     * entry, or null.
     */
    Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder);
    
    /**
     * Gets a String describing the PlaylistStatus. Mainly for debugging purposes.
     * @param PlaylistStatus the playlist status to describe.
     * @return A String indicating the current status.
     */
    String PlaylistStatusString(int PlaylistStatus);
    
    /**
     * Returns the string equivalent of a PlaylistItemStatus
     * @param status the status of the playlist item
     * @return A String description of the playlist item status.
     */
    String PlaylistItemStatusAsString(int status);
}

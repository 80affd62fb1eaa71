package com.briridor.virtuososdk.internal.interfaces.autodownload;

import android.database.Cursor;

import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;
import com.briridor.virtuososdk.client.autodownload.IPlaylist;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;

import java.util.List;

/**
 * Internal extension of IPlaylist that gives the playlist manager item access, clearing, cursor
 * loading and asset appending.
 */
public interface IInternalPlaylist extends IPlaylist {

    IPlaylistItem get(int index);

    void clear();
	
	void clearItems();
	
	List<IInternalPlaylistItem> getInternalItems();
	
	boolean isEligible(IInternalPlaylistItem item);

    void populateFromCursor(Cursor cursor);
	
	/**
	 * The checked IllegalPlaylistArgumentsException means callers must handle a rejected URL.
	 */
	void appendAsset(String url) throws IllegalPlaylistArgumentsException;

    void setConfigId(int configId);

    /**
     * Locates the next item in the Playlist, beginning with the asset specified.
     *
     * @param assetId The ID of the first asset in the playlist to check for a valid next asset.
     * @return  The next item in the playlist, or null if none could be found.
     */
    IInternalPlaylistItem findNextWithinPlaylist(String assetId);
}

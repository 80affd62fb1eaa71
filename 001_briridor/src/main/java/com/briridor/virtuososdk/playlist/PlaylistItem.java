/*
 * Snapshot of a single playlist row, read from the cursor's current position through the
 * column-slot array built by VirtuosoPlaylistManager.getProjectionForPlaylistCursor. The fields
 * are package-private so that Playlist's sort callback can compare them directly.
 */
package com.briridor.virtuososdk.playlist;

import android.database.Cursor;

import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylistItem;

public class PlaylistItem implements IPlaylistItem {

    int rowId;
    String assetId;
    int index;

    /**
     * Must be called with the cursor on a valid row; the item keeps no reference to the cursor
     * afterwards.
     */
    PlaylistItem(Playlist owner, Cursor cursor, int[] cols) {
        this.rowId = cursor.getInt(cols[VirtuosoPlaylistManager.ID_COLUMN]);
        this.assetId = cursor.getString(cols[VirtuosoPlaylistManager.ASSET_ID_COLUMN]);
        this.index = cursor.getInt(cols[VirtuosoPlaylistManager.INDEX_COLUMN]);
        long completed = cursor.getLong(cols[VirtuosoPlaylistManager.COMPLETED_ID_COLUMN]);
        int pending = cursor.getInt(cols[VirtuosoPlaylistManager.PENDING_ID_COLUMN]);
        int deleted = cursor.getInt(cols[VirtuosoPlaylistManager.DELETED_ID_COLUMN]);
    }
}

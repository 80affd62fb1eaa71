package com.briridor.virtuososdk.playlist;

import android.database.Cursor;

import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylistItem;

/**
 * Fields are package-visible so Playlist's ordering and equality checks can read them directly.
 */
public class PlaylistItem implements IPlaylistItem {

    int rowId;
    String assetId;
    int index;

    /**
     * cols must come from getProjectionForPlaylistCursor for this same cursor. owner is not kept.
     */
    PlaylistItem(Playlist owner, Cursor cursor, int[] cols) {
        this.rowId = cursor.getInt(cols[0]);
        this.assetId = cursor.getString(cols[2]);
        this.index = cursor.getInt(cols[3]);
        long completed = cursor.getLong(cols[4]);
        int pending = cursor.getInt(cols[5]);
        int deleted = cursor.getInt(cols[6]);
    }
}

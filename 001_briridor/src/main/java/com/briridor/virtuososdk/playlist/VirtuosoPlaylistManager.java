/*
 * Reads and writes playlist rows through a ContentResolver at the provider URI built from the
 * injected authority. A playlist is simply the set of rows that share a queueName value.
 * getPlaylist queries those rows, builds a Playlist from them and closes the cursor before
 * returning. addPlaylistAsset inserts one row per call. The public column constants are slot
 * numbers into the array from getProjectionForPlaylistCursor, which maps each slot to the cursor's
 * real column position.
 */
package com.briridor.virtuososdk.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.playlist.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylist;
import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylistItem;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class VirtuosoPlaylistManager implements IInternalPlaylistManager {

    /**
     * These are positions in the projection array, not column numbers in the cursor.
     */
    public static final int ID_COLUMN = 0;
    public static final int PLAYLIST_ID_COLUMN = 1;
    public static final int ASSET_ID_COLUMN = 2;
    public static final int INDEX_COLUMN = 3;
    public static final int COMPLETED_ID_COLUMN = 4;
    public static final int PENDING_ID_COLUMN = 5;
    public static final int DELETED_ID_COLUMN = 6;

    private final ContentResolver resolver;
    private final Uri contentUri;

    @Inject
    public VirtuosoPlaylistManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority) {
        this.resolver = context.getContentResolver();
        this.contentUri = com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority);
    }

    /**
     * getColumnIndex returns -1 for a name the cursor lacks, so that slot then holds -1. For
     * example, a cursor with only _id and assetId gives slot 0 = 0 and slot 2 = 1.
     */
    public static int[] getProjectionForPlaylistCursor(Cursor cursor) {
        int[] cols = new int[7];
        cols[ID_COLUMN] = cursor.getColumnIndex("_id");
        cols[PLAYLIST_ID_COLUMN] = cursor.getColumnIndex("queueName");
        cols[ASSET_ID_COLUMN] = cursor.getColumnIndex("assetId");
        cols[INDEX_COLUMN] = cursor.getColumnIndex("assetIndex");
        // slots 4 to 6 hold the status columns
        cols[COMPLETED_ID_COLUMN] = cursor.getColumnIndex("complete");
        cols[PENDING_ID_COLUMN] = cursor.getColumnIndex("pending");
        cols[DELETED_ID_COLUMN] = cursor.getColumnIndex("deleted");
        return cols;
    }

    /**
     * The playlist name is bound through the ? placeholder rather than placed in the SQL text. The
     * null sort order leaves row order to the provider; Playlist sorts the rows itself.
     */
    private Cursor queryPlaylist(String name) {
        return resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION,
                "queueName=?",
                new String[] { name },
                null
        );
    }

    @Override
    public void addPlaylistAsset(String playlistName, String assetId, int index) throws IllegalPlaylistArgumentsException {
        // The new row starts with complete 0 and pending false; deleted is not set here. The index
        // is stored as given and other rows are not renumbered, so two rows can end up with the
        // same index.
        ContentValues values = new ContentValues();
        values.put("assetId", assetId);
        values.put("queueName", playlistName);
        values.put("assetIndex", index);
        values.put("complete", 0);
        values.put("pending", false);
        resolver.insert(contentUri, values);
    }

    @Override
    public void addPlaylistAsset(String playlistName, String assetId, String previousAssetId) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void removeAssetFromPlaylist(String playlistName, String assetId) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void insertPlaylistAsset(String playlistName, String assetId, int index) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void clearPlaylist(String playlistName) {

    }

    @Override
    public void removePlaylist(String playlistName) {

    }

    @Override
    public void replacePlaylist(String playlistName, List<IPlaylistItem> items) {
        IPlaylist playlist = getPlaylist(playlistName);
    }

    @Override
    public IPlaylist getPlaylist(String playlistName) {
        // Declared outside the try so that the finally block can close it.
        Cursor cursor = null;
        try {
            cursor = queryPlaylist(playlistName);
            // The Playlist constructor copies every row, so closing the cursor below does not
            // affect the returned object.
            IPlaylist playlist = new Playlist(playlistName, cursor);
            return playlist;
        } finally {
            // The query may return null, and the check on isClosed avoids closing the cursor
            // twice.
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    @Override
    public List<IPlaylist> getPlaylistsForAssetId(String assetId) {
        return null;
    }

    @Override
    public void processDeletedAsset(String assetId) {

    }
}

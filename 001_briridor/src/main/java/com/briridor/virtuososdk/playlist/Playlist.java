/*
 * Holds one named playlist as an in-memory snapshot of its provider rows, kept in ascending order
 * of each row's stored index. The constructor first builds the SortedList with its ordering and
 * identity callback, then copies every row of the given cursor into a PlaylistItem. After
 * construction nothing reads the cursor again, so the caller can close it at once.
 * VirtuosoPlaylistManager supplies both the cursor and the column-slot array that the rows are
 * read with.
 */
package com.briridor.virtuososdk.playlist;

import android.database.Cursor;
import android.support.v7.util.SortedList;

import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylist;
import com.briridor.virtuososdk.internal.interfaces.playlist.IPlaylistItem;

import java.util.List;

public class Playlist implements IPlaylist {

    /**
     * Ordered by PlaylistItem.index. An add that compares equal to an existing entry and has the
     * same rowId replaces that entry rather than adding a second one.
     */
    private SortedList<PlaylistItem> items;

    Playlist(String name, Cursor cursor) {
        SortedList.Callback<PlaylistItem> callback = new SortedList.Callback<PlaylistItem>() {

            @Override
            public int compare(PlaylistItem item1, PlaylistItem item2) {
                // A negative result sorts item1 first; for example, indices 3 and 5 give -2, so 3
                // comes before 5.
                return item1.index - item2.index;
            }

            // Change notifications are not passed on anywhere; the list is only filled during
            // construction.
            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(PlaylistItem item1, PlaylistItem item2) {
                // Two entries with the same rowId count as unchanged only if the asset and the
                // position also match.
                return ((item1.rowId == item2.rowId) && (item1.assetId == item2.assetId) && (item1.index == item2.index));
            }

            @Override
            public boolean areItemsTheSame(PlaylistItem item1, PlaylistItem item2) {
                // Row identity is the provider's _id alone, whatever the asset or position.
                return (item1.rowId == item2.rowId);
            }
        };
        // SortedList needs the element class to create its backing array; it must exist before
        // loadItems adds to it.
        items = new SortedList<>(PlaylistItem.class, callback);
        loadItems(cursor);
    }

    private void loadItems(Cursor cursor) {
        // A null or empty cursor leaves the playlist empty rather than failing.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        // Column positions are looked up once per cursor, not once per row.
        int[] cols = VirtuosoPlaylistManager.getProjectionForPlaylistCursor(cursor);
        boolean more = cursor.moveToFirst();
        while (more) {
            // Each row's values are copied out before the cursor moves on.
            PlaylistItem item = new PlaylistItem(this, cursor, cols);
            items.add(item);
            more = cursor.moveToNext();
        }
    }

    @Override
    public IPlaylistItem get(int index) {
        return null;
    }

    @Override
    public IPlaylistItem getNextAvailableAfter(String assetId) {
        return null;
    }

    @Override
    public List<IPlaylistItem> getItems() {
        return null;
    }

    @Override
    public void addAsset(String assetId, int index) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void addAsset(String assetId, String previousAssetId) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void removeAsset(String assetId) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void insertAsset(String assetId, int index) throws IllegalPlaylistArgumentsException {

    }

    @Override
    public void clear() {

    }

    @Override
    public void replace(List<IPlaylistItem> items) {

    }
}

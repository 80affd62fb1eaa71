package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns, selection strings and the full projection for playlist control records, looked up by
 * name. Not instantiable.
 */
public final class PlaylistControl {

    private PlaylistControl() {}

    /**
     * Contains columns for the playlist table
     */
    public static final class Columns implements BaseColumns {
        /**
         * The caller supplies the authority; the path is "/internal/playlist".
         */
        public static final Uri CONTENT_URI(String Authority) { return Uri.parse("content://" + Authority + "/internal/playlist"); }
        
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.virtuososdk.smartqueuecontrol";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.virtuososdk.smartqueuecontrol";
        
        public static final String _ID = "_id";
        /**
         * A unique name to identify the playlist.
         */
        public static final String PLAYLIST_CONTROL_NAME = "name";
        /**
         * Indicates if smart queue asset history is considered.
         */
        public static final String ASSET_HISTORY_CONSIDERED = "assetHistory";
        /**
         * Flag which indicates if smart queue asset playback is required.
         */
        public static final String PLAYBACK_REQUIRED = "playbackRequired";
        /**
         * Flag which indicates if searching from the beginning of the queue is enabled.
         */
        public static final String SEARCH_FROM_BEGINNING_ENABLED = "searchFromBeginning";
        /**
         * Count of playlist assets in a pending state.
         */
        public static final String PENDING_COUNT = "pendingCount";
        /**
         * The current status of the playlist
         */
        public static final String STATUS = "status";
    }
    
    /**
     * WHERE_ASSET_CREATE_FAILED compares STATUS with the literal 2. WHERE_PLAYLIST_HAS_ASSET_ID
     * names the assetQueue table literally in its subquery, while its column names come from
     * Playlist.Columns.
     */
    public static final class Query {        
        /**
         * SELECT using this query
         */
        public static final String WHERE_NAME_IS = Columns.PLAYLIST_CONTROL_NAME + "=?";
        /**
         * in batch mode, fetch any records where the creation has failed
         */
        public static final String WHERE_ASSET_CREATE_FAILED = Columns.STATUS + "=2";

        /**
         * Query to find any smart queue control records that have a specific asset.
         */
        public static final String WHERE_PLAYLIST_HAS_ASSET_ID = Columns.PLAYLIST_CONTROL_NAME +
                " IN(SELECT " + Playlist.Columns.PLAYLIST_NAME + " FROM assetQueue WHERE " + Playlist.Columns.ASSET_ID + "=?)";

        /**
         * This class used as static helper accessor and so is not meant to be instantiated.
         */
        private Query () {}
    }
    
    /**
     * The full projection set of columns for the table
     */
    public static String[] FULL_PROJECTION = new String[] {
    	Columns._ID,
    	Columns.PLAYLIST_CONTROL_NAME,
    	Columns.ASSET_HISTORY_CONSIDERED,
    	Columns.PLAYBACK_REQUIRED,
    	Columns.SEARCH_FROM_BEGINNING_ENABLED,
    	Columns.PENDING_COUNT,
    	Columns.STATUS};
    

}

package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.Common;

/**
 * Columns, selection strings and the full projection for smart queue items. Item states are
 * compared as Common.PlaylistItemStatus ordinals, so reordering that enum changes which stored
 * rows the queries match. A column added to Columns is returned by FULL_PROJECTION queries only if
 * it is added there too.
 */
public final class Playlist {
    
    private Playlist() {}

    /**
     * Contains columns for the assetQueue table
     */
    public static final class Columns implements BaseColumns {
        /**
         * The caller supplies the authority; the path is "/internal/playlistitem".
         */
        public static final Uri CONTENT_URI(String Authority) { return Uri.parse("content://" + Authority + "/internal/playlistitem"); }

        /**
         * The dir type describes a set of items, the item type a single item.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.virtuososdk.smartqueue";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.virtuososdk.smartqueue";
  
        public static final String _ID = "_id";
        /**
         * The name of the smart queue this item belongs to
         */
        public static final String PLAYLIST_NAME = "queueName";
        /**
         * The asset ID for the asset in a smart queue
         */
        public static final String ASSET_ID = "assetId";
        /**
         * The sequential order of this asset within the smart queue
         */
        public static final String INDEX = "assetIndex";
        /**
         * Flag marking whether the associated asset has completed downloading
         */
        public static final String DOWNLOAD_COMPLETE = "complete";

        /**
         * Flag marking whether the asset is pending download
         */
        public static final String PENDING = "pending";
        
        /**
         * Flag marking that the asset has been deleted from the client device
         */
        public static final String DELETED = "deleted";
        
        /**
         * Flag marking that the asset has expired on the client device
         */
        public static final String EXPIRED = "expired";
        
        /**
         * The state of the smart queue item.
         * 
         * <br>See {@link Common.PlaylistItemStatus}
         */
        public static final String ITEM_STATE = "itemState";
        
        /**
         * The date at which the item became pending
         */
        public static final String PENDING_DATE = "pendingDate";
        
        /**
         * The date at which the item was played back
         */
        public static final String PLAYBACK_DATE = "playbackDate";
    }
    
    /**
     * Queries used against the AssetQueue Table
     */
    public static final class Query {
        /**
         * Use a query of this form on one playlist/smart queue at a time
         */
        public static final String WHERE_ID_IS = Playlist.Columns._ID + "="+"?";
        
        /**
         * Use a query of this form on one playlist/smart queue at a time
         */
        public static final String WHERE_NAME_IS = Playlist.Columns.PLAYLIST_NAME + "="+"?";
        /**
         * Query for a single asset using the asset id
         */
        public static final String WHERE_ASSETID_IS = Playlist.Columns.ASSET_ID + "=?";
        /**
         * Queries for smart queue items that are in the process of being created.
         */
        public static final String WHERE_ITEM_STATE_IS_CREATE_IN_PROCESS = Playlist.Columns.ITEM_STATE + 
                "="+Common.PlaylistItemStatus.CREATE_IN_PROCESS.ordinal();
        /**
         * Queries for smart queue items that are pending download. 
         */
        public static final String WHERE_ITEM_IS_PENDING = 
                Playlist.Columns.PENDING +"=1 AND " + 
                Playlist.Columns.ITEM_STATE + "!="+Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED.ordinal();
        /**
         * Use a query of this form to limit the query to a single playlist.
         */
        public static final String WHERE_NAME_IS_AND_ASSETID_IS = Playlist.Columns.PLAYLIST_NAME + "=? AND " + 
                Playlist.Columns.ASSET_ID + "=?";
        
        /**
         * Cannot Instantiate
         */
        private Query() {}
        
        /**
         * For an individual asset query on the status as well
         */
        public static final String WHERE_ASSETID_IS_AND_CREATED = Playlist.Columns.ASSET_ID + "=? AND "+Playlist.Columns.ITEM_STATE + "="+Common.PlaylistItemStatus.CREATED.ordinal();
    }
    
    /**
     * The full projection set of columns for the smart queue table
     */
    public static String[] FULL_PROJECTION = new String[] {
    	Playlist.Columns._ID,
    	Playlist.Columns.PLAYLIST_NAME,
    	Playlist.Columns.ASSET_ID,
    	Playlist.Columns.INDEX,
    	Playlist.Columns.DOWNLOAD_COMPLETE,
    	Playlist.Columns.PENDING,
    	Playlist.Columns.DELETED,
    	Playlist.Columns.EXPIRED,
    	Playlist.Columns.ITEM_STATE,
        Playlist.Columns.PENDING_DATE,
        Playlist.Columns.PLAYBACK_DATE};
}

package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column and URI constants for download end records served by the content provider. Not
 * instantiable.
 */
public final class OutstandingDownloadEnds {
    
    private OutstandingDownloadEnds() {}

    
    /**
     * Constants for the outstanding download end records.
     */
    public static final class Columns implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private Columns() {}

        /**
         * The caller supplies the provider authority; the path is always "/dend".
         */
        public static final Uri CONTENT_URI(String Authority) { return Uri.parse("content://" + Authority + "/dend"); }

        /**
         * The dir type describes a set of rows, the item type a single row.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.virtuososdk.dend";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.virtuososdk.dend";

        /**
         * The unique identification of this download end record
         */
        public static final String _ID = "_id";
        /**
         * The ID of the asset to which the download end record refers
         */
        public static final String ASSET_ID = "assetId";
        
        /**
         * The UUID of the asset to which the download end record refers
         */
        public static final String ASSET_UUID = "uuid";
        
        /**
         * The reason why the download ended
         */
        public static final String REASON = "reason";

        /**
         * The time when the event occurred
         */
        public static final String TIMESTAMP = "timestamp";
    }

}

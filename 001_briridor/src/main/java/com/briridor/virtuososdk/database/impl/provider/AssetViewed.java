package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The table schema associated with the assetviewed table.
 */
public final class AssetViewed {
    /**
     * Holds only constants and is never instantiated.
     */
    private AssetViewed() {}
    
    /**
     * Extends BaseColumns so that _ID matches the platform's "_id" column name.
     */
    public static final class Columns implements BaseColumns {
        /**
         * Column: assetId <p/>
         * The asset id of the viewed asset.
         */
        public static final String ASSET_ID = "assetId";
        
        /**
         * Column: uuid <p/>
         * The uuid of the viewed asset.
         */
        public static final String ASSET_UUID = "uuid";
    
        /**
         * Column: timestamp <p>
         * When the asset was viewed
         */
        public static final String TIMESTAMP = "timestamp";
        
        /**
         * MIME Content Type
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.aviewed";
        /**
         * MIME Content Item Type
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.aviewed";
        
        /**
         * ID Column
         */
        public static final String _ID = BaseColumns._ID;

        /**
         * Constants only; no instances.
         */
        private Columns() {}
        
        /**
         * The content:// style URL for this table
         * @param Authority authority of the provider
         * @return url
         */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse("content://" + Authority + "/" + "assetviewed");
        }
    }
}

package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns and URI of the stored DRM keys (table asset_keys). Rows for one asset are at
 * CONTENT_URI/uuid/&lt;asset uuid&gt;.
 */
public final class License {

    private License() {}

    public static final class LicenseColumns implements BaseColumns {

        private LicenseColumns() {}

        /** URI of the key rows for the provider at this authority */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + Authority + "/license");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.license";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.license";

        /** The uuid of the asset the key belongs to */
        public static final String UUID = "uuid";
        /** The key data, Base64 */
        public static final String KEY = "key";
        /** The key set / cache id the key is stored under */
        public static final String CACHE_ID = "cache_id";
    }
}

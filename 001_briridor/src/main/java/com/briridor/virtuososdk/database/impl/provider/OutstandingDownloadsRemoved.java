package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column and URI constants for the removed-download records (table downloadRemoved) that wait to
 * be reported to the backplane. Not instantiable.
 */
public final class OutstandingDownloadsRemoved {

    private OutstandingDownloadsRemoved() {}

    public static final class Columns implements BaseColumns {

        private Columns() {}

        /** The caller supplies the provider authority; the path is always "/dremoved". */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + Authority + "/dremoved");
        }

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.virtuososdk.dremoved";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.virtuososdk.dremoved";

        /** The unique identification of this record */
        public static final String _ID = "_id";
        /** The ID of the removed asset */
        public static final String ASSET_ID = "assetId";
        /** The UUID of the removed asset */
        public static final String ASSET_UUID = "uuid";
    }
}

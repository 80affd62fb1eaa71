package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns and URI of the registry table: one row per key, name unique.
 */
public final class Registry {

    private Registry() {}

    public static final class RegistryColumns implements BaseColumns {

        private RegistryColumns() {}

        /** URI of the registry rows for the provider at this authority */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + Authority + "/registry");
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.registry";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.registry";

        /** The key */
        public static final String NAME = "name";
        /** The value stored under the key */
        public static final String VALUE = "value";

        public static final String[] DEFAULT_PROJECTION = new String[] { NAME, VALUE };
    }
}

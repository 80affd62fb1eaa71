package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * An internal class for holding information about the internal manifest table used when generating a dynamic hls manifest
 *
 * This class should not be referenced by client code
 */
public final class RootManifest
{
    /** Standard projection array for manifest items. */
    public static String[] FULL_PROJECTION = new String[] { RootManifestColumns._ID, RootManifestColumns.FILE_UUID, RootManifestColumns.LINE, RootManifestColumns.LANG, RootManifestColumns.TYPE, RootManifestColumns.SUB_FOLDER };

    /** private constructor */
    private RootManifest() {}

    public static final class RootManifestColumns implements BaseColumns
    {
        /** The content type of the column */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.manifest";

        /** The content type of a single item in the column */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.manifest";

        /** URI definition for this content */
        public static final Uri CONTENT_URI(String Authority) {return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + Authority + "/manifest");}

        /** Row identifier */
        public static final String _ID = "_id";

        /** The column that refers to the ID of the file */
        public static final String FILE_UUID = "uuid";

        /** The text of the manifest line */
        public static final String LINE = "line";

        /** The language of the text of the manifest line */
        public static final String LANG = "lang";

        /** The Type of this file if it is an embedded file */
        public static final String TYPE = "type";

        /** The sub folder of this file */
        public static final String SUB_FOLDER = "sub_folder";

        /** private constructor */
        private RootManifestColumns() {};

    }

    /**
     * Selection strings with one "?" placeholder each, so each needs exactly one selection
     * argument: the id or the file uuid.
     */
    public static final class Query {
        /** private constructor */
        private Query() {};

        /** SQL String for selection by matching id column */
        public static final String WHERE_ID_IS = RootManifestColumns._ID + "=?";

        /** SQL String for selection by matching file uuid column */
        public static final String WHERE_FILE_UUID_IS = RootManifestColumns.FILE_UUID + "=?";
    }
}

package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for the ad impression table; the class is never instantiated. A cursor queried with
 * DEFAULT_PROJECTION holds the five columns at positions 0 to 4 in the listed order.
 */
@SuppressWarnings("Unused")
public final class AdImpression {

    /** {@hide} */
    private AdImpression() {
    }

    /** {@hide} */
    public static String[] DEFAULT_PROJECTION = new String[]{
        Columns._ID,                //0
        Columns.IMPRESSION_TYPE,    //1
        Columns.IMPRESSION_ID,      //2
        Columns.SENT_TIME,          //3
        Columns.URL                 //4
    };

    /**
	 * Vnd type for data types supported by the provider
	 *
	 * Field names represent columns in the ad impression table
	 */
    public static final class Columns implements BaseColumns {

        private Columns() {
        }
	    
    	/**
		 * The content:// style URI for this table
		 */
        public static final Uri CONTENT_URI(String Authority) {
        	return Uri.parse("content://" + Authority + "/adimpression");
        }


		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of records.
		 */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.adimpression";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record item.
		 */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.adimpression";

		/**
		 * SQlite3 database id for this item
		 */
        public static final String _ID = "_id";

        /**
		 * The impression type of the item
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String IMPRESSION_TYPE = "impType";

        /**
         * The impression id of the item
         * <P>Type: TEXT NOT NULL</P>
         */
        public static final String IMPRESSION_ID = "impId";

        /**
		 * The last time an attempt to send this impression was made
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String SENT_TIME = "senttime";

        /**
		 * The url
		 * <P>Type: TEXT NOT NULL</P>
		 */
        public static final String URL = "url";

    }

}

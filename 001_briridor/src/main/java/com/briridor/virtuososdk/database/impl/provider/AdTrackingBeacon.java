package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class wrapper for usage of the TrackerBeaconColumns table via a contentprovider
 *
 */
@SuppressWarnings("Unused")
public final class AdTrackingBeacon{

    /**
     * Never instantiated. A cursor queried with DEFAULT_PROJECTION holds its columns at the
     * commented positions 0 to 6.
     */
    private AdTrackingBeacon() {
    }

    /** {@hide} */
    public static String[] DEFAULT_PROJECTION = new String[]{
        Columns._ID,            //0
        Columns.AD_ID,          //1
        Columns.URL,            //2
        Columns.NAME,           //3
        Columns.TYPE,           //4
        Columns.OFFSET,         //5
        Columns.CREATIVE_ID     //6
    };


    /**
     * Selection strings for queries on this table
     */
    public static final class Query {

        /**
         * Suffix for select query that returns tracking for a given id
         */
        public static final String WHERE_ID_IS = Columns._ID + "=?";

        /**
         * Suffix for select query that returns tracking for a given ad id and type
         */
        public static final String WHERE_AD_ID_AND_TYPE_IS = Columns.AD_ID + "=? AND " + Columns.TYPE + "=?";

        /**
         * WHERE_AD_ID_AND_TYPE_IS takes two arguments in that order: the ad id, then the type. For
         * tracking beacons the type argument is "0", the text form of TRACKING_TYPE.
         */
        private Query() {
        }

    }

    /**
     * These values are stored in the TYPE column. Rows already written hold these numbers, so
     * changing one makes existing rows read as the other kind or as neither.
     */
    public static final int TRACKING_TYPE = 0;
    public static final int IMPRESSION_TYPE = 1;

    /**
     * Vnd type for data types supported by the provider
     *
     * Field names represent columns in the TrackerBeaconColumns table
     */
    public static final class Columns implements BaseColumns {

        private Columns() {
        }
        
        
    	/**
		 * The content:// style URI for this table
		 */
        public static final Uri CONTENT_URI(String Authority) {
        	// Built from BASE_CONTENT_FOR_AUTHORITY so that the string and Uri forms of this
        	// table's address stay identical.
        	return Uri.parse(BASE_CONTENT_FOR_AUTHORITY(Authority));
        }


		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of records.
		 */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.vastbeacon";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record item.
		 */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.vastbeacon";
        
        /**
         * The content:// base style URI for adtracking table */
        public static final String BASE_CONTENT_FOR_AUTHORITY(String Authority) {
        	return "content://" + Authority + "/adtracking";
        }
        
        /**
		 * SQlite3 database id for this item
		 */
        public static final String _ID = "_id";

        /**
         * Type of beacon <ul>
         * <li>{@value TRACKING_TYPE} vastTracking event</li>
         * <li>{@value IMPRESSION_TYPE} vastImpression</ul>
		 * <P>Type: INTEGER</P>
		 */
        public static final String TYPE = "type";

        /**
		 * The Name of the event this beacon is associated with
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String NAME = "name";

        /**
         * The offset this beacon occurs
         * <P>Type: TEXT NULL</P>
         */
        public static final String OFFSET = "videoOffset";

        /**
		 * The url for this item
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String URL = "url";
        
        /**
		 * The ID of the ad tracker belongs to
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String AD_ID = "adid";
        
        
        /**
		 * The ad creative Id for this tracker
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String CREATIVE_ID = "creativeid";
    }

}

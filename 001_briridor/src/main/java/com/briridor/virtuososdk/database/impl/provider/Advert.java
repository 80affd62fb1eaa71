package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Collections;

/**
 * Describes the columns, sort orders and queries of the ad table.
 *
 *
 */
public final class Advert {

    /**
     * Holder of constants only; never instantiated.
     */
    private Advert() {
    }

    /**
     *  Constants for standard sorting options
     */
    public static final class Sort{
        /**
         * Sort by sequence field
         */
        public static final String  SORT_TIME_SEQUENCE = Columns.SEQUENCE + " ASC";
        /**
         * Sort by refresh time field
         */
        public static final String  SORT_REFRESH_TIME = Columns.REFRESH_TIME + " ASC";
        /**
         * Sort by start time field
         */
        public static final String  SORT_START_TIME = Columns.START_TIME + " ASC";

        /**
         * Every sort here is ascending on a single column.
         */
        private Sort(){

        }
    }

    /**
     *  The Advert specific query constants.
     */
    public static final class Query {

        /** query constant for accessing an active asset */
        public static final String ACITVE_ASSETS = Columns.INACTIVE + "=0";
        /** query constant for querying active rows by column Columns.ASSET_ID */
        public static final String ACTIVE_WHERE_ASSET_ID_IS = Columns.ASSET_ID + "=? AND " + ACITVE_ASSETS;

        /** query constant for querying by column Columns.AD_ID */
        public static final String WHERE_ADID_IS = Columns.AD_ID + "=?";
        /** query constant for querying by column Columns.ASSET_ID */
        public static final String WHERE_ASSET_ID_IS = Columns.ASSET_ID + "=?";
        /** query constant for querying by column Columns.ASSET_ID  and Columns.AD_ID and sequence*/
        public static final String WHERE_ADID_ASSETID_SEQUENCE = Columns.AD_ID + "=? AND " + Columns.ASSET_ID + "=? AND " + Columns.SEQUENCE + "=?";

        /** query constant for rows refreshed before the given time whose allowMulti/updating flag is 0 */
        public static final String WHERE_REFRESH_OLDER_THAN = Columns.REFRESH_TIME + "<? AND " + Columns.UPDATING + "=0";


        
        /**
         * This where clause (and associated selection args) returns inactive ads
		 * whose last modification time was before the given value.
		 */
		public static final String WHERE_INACTIVE_AND_MODIFY_OLDER_THAN = Columns.INACTIVE + "=1 AND " + Columns.MODIFY_TIME + "<?";
		
        /** query construction method for delete by column Columns._ID list */
        public static String WHERE_IDS_IN(int args) {
            // Builds one placeholder per id: WHERE_IDS_IN(3) gives "_id IN ( ?,?,?)", so the
            // selection args must hold exactly args values. A negative count makes
            // Collections.nCopies throw IllegalArgumentException.
            String ret = Columns._ID + " IN ( " + TextUtils.join(",", Collections.nCopies(args, "?")) + ")";
            return  ret;
        }


        private Query() {
        }
    }

    /**
     * Columns specific to the Advert database table
     */
    public static final class Columns implements BaseColumns {

        /**
         * Several names below are aliases that reuse another column for stream assets. STREAM_ID
         * is breakId, VERIFICATION_URL is error, TOTAL_DURATIONS is timeOffset, UPDATING is
         * allowMulti and MASTER_MANIFEST is sourceId. A row can hold only one meaning per column,
         * so the ad and stream readings of a column cannot both be stored. This is also why
         * Query.WHERE_REFRESH_OLDER_THAN tests allowMulti as the updating flag.
         */
        private Columns() {
        }

        /**
         * MIME types for the whole table and for a single row, e.g.
         * "vnd.android.cursor.dir/vnd.virtuososdk.vastad" for the table.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.virtuososdk.vastad";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.virtuososdk.vastad";

        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse("content://" + Authority + "/vastad");
        }

        /**
         * Int. Unique ID of this ad system. Auto-inc first entry in table.
         *
         **/
        public static final String _ID = "_id";
        /**
         * Text. Foreign key pointing to an asset.
         */
        public static final String ASSET_ID = "assetid";
        /**
         * Text. Specifies unique identifier of ad
         */
        public static final String AD_ID = "adid";
        /**
         *   Integer. 1 based value declaring order in which the ads are played for an asset.
         */
        public static final String SEQUENCE = "seq";
        /**
         * Text.The manufacturer of the ad system
        */
        public static final String SYSTEM = "adsystem";
        /**
         * Int. When this object was last modified.
         */
        public static final String MODIFY_TIME = "modifyTime";
        /**
         * Int.When this object was last refreshed.
         */
        public static final String REFRESH_TIME = "refreshTime";
        /**
         * Text.A display friendly title for the ad.
         */
        public static final String TITLE = "title";
        /**
         * Text.A description of the ad.
         */
        public static final String DESCRIPTION = "descript";
        /**
         * Text.The url for sending an error report.
         */
        public static final String ERROR_URL = "error";
        /**
         * Text.The url of the ad media file
         */
        public static final String URL = "url";
        /**
         * Text.Optional timeOffset for pre/post rolls
         */
        public static final String TIME_OFFSET = "timeOffset";
        /**
         * Optional break type.
         */
        public static final String BREAK_TYPE = "breakType";
        /**
         * Optional break identifier.
         */
        public static final String BREAK_ID = "breakId";
        /**
         * Text.Optional repeatAfter duration for pre/post rolls
         */
        public static final String REPEAT_AFTER = "repeatAfter";
        /**
         * Text.Optional source for breaks
         */
        public static final String BREAK_SOURCE_ID = "sourceId";
        /**
         * Flag to allow multiple ads.
         */
        public static final String ALLOW_MULTIPLE = "allowMulti";
        /**
         * Flag to follow redirects.
         */
        public static final String FOLLOW_REDIRECT = "followRedirects";
        /**
         * Text.Another string of urls to use for logging and tracking of ad progress.
         */
        public static final String VMAP_TRACKING = "vmapTracking";
        /**
         * Int. Time when this break should be run.
         */
        public static final String START_TIME = "startTime";
        /**
         * Int. Duration of ad when playing back on certain platforms. (may be time dependent)
         */
        public static final String DURATION = "duration";
        /**
         * Int. Flag to indicate if ad is inactive. Non-zero if inactive.
         */
        public static final String INACTIVE = "inactive";

        //For Stream assets there is only 2 rows. One for the stream id, which stores the stream id in the breakId column
        //and one with an id of -1 in the adId column (which otherwise would be unused in stream assets). That row stores the rest of the data.
        /**
         * If this is the stream id row (AD_ID = -1) then it stores the stream id, otherwise it stores the stream id of the attached Roll
         */
        public static final String STREAM_ID = "breakId";
        /**
         * Text.The url for sending an error report.
         */
        public static final String VERIFICATION_URL = "error";
        /**
         * Text. Total durations of all ads in each section of the asset, delimited by semi-colon.
         */
        public static final String TOTAL_DURATIONS = "timeOffset";
        /**
         * Int. 0 if not updating, 1 if stream asset is currently updating
         */
        public static final String UPDATING = "allowMulti";
        /**
         * Text. Url for stream asset of the master manifest, so rolls are associated with correct master manifest url.
         */
        public static final String MASTER_MANIFEST = "sourceId";
    }

    /**
     * Lists each physical column once. The stream-asset aliases already appear under the names
     * whose columns they share, so adding them would request the same column twice.
     */
    public static String[] DEFAULT_PROJECTION =
            new String[]{Columns._ID,Columns.AD_ID, Columns.ASSET_ID,Columns.SEQUENCE,Columns.SYSTEM,Columns.MODIFY_TIME,Columns.REFRESH_TIME, Columns.TITLE, Columns.DESCRIPTION,Columns.ERROR_URL, Columns.URL, Columns.TIME_OFFSET, Columns.BREAK_TYPE,Columns.BREAK_ID,Columns.REPEAT_AFTER, Columns.BREAK_SOURCE_ID, Columns.ALLOW_MULTIPLE, Columns.FOLLOW_REDIRECT, Columns.VMAP_TRACKING, Columns.START_TIME, Columns.DURATION, Columns.INACTIVE};
}

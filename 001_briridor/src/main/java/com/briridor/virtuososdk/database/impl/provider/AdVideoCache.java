package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class wrapper for usage of the AdCreativeCacheColumns table via a contentprovider
 *
 */
@SuppressWarnings("Unused")
public final class AdVideoCache{

    /**
     * Holds only constants and is never instantiated. A cursor queried with DEFAULT_PROJECTION
     * returns the 17 columns at the commented positions 0 to 16. New columns belong at the end so
     * that existing positions keep their meaning.
     */
    private AdVideoCache() {
    }

    /** {@hide} */
    public static final String[] DEFAULT_PROJECTION = new String[]{
        Columns._ID,                    //0
        Columns.AD_URL,                 //1
        Columns.EXPECTED_SIZE,          //2
        Columns.CONTENT_LENGTH,         //3
        Columns.CURRENT_SIZE,           //4
        Columns.FILE_PATH,              //5
        Columns.ERROR_TYPE,             //6
        Columns.CREATION_TIME,          //7
        Columns.MODIFY_TIME,            //8
        Columns.COMPLETE_TIME,          //9
        Columns.STATUS_CODE,            //10
        Columns.ERROR_COUNT,            //11
        Columns.CONTENT_STATE,          //12
        Columns.PENDING,                //13
        Columns.META_DATA,              //14
        Columns.MIME_TYPE,              //15
        Columns.CLIENT_AUTHORITY,       //16
    };
    
    /**
     * Selection strings for queries on this table
     */
    public static final class Query {

        /**
         * Suffix for select query that returns asset details for given asset ID
         */
        public static final String WHERE_ID_IS = Columns._ID + "=?";
        
        /**
         * Suffix for select query that returns assets whose content has been deleted
         */
        public static final String WHERE_DELETED = Columns.CONTENT_STATE + "=1";

        /**
         * Suffix for select query that returns assets at a given file_path
         */
        public static final String WHERE_FILE_PATH_IS = Columns.FILE_PATH + "=?";
        
        
        /**
         * Suffix for select query that returns assets at a given file_path
         */
        public static final String WHERE_ASSET_ID_IS_AND_PENDING_AUTO_CREATED = Columns.FILE_PATH + "=?";
        
        /**
         * Suffix for select query that returns assets at a given url
         */
        public static final String WHERE_URL_IS = Columns.AD_URL + "=?";

        /**
         * WHERE_DELETED hard-codes the value 1 that CONTENT_STATE documents as deleted on disk, so
         * it takes no selection arguments; the other selections each take one. WHERE_URL_IS and
         * WHERE_FILE_PATH_IS match the exact string, with no normalising of case or trailing
         * slashes.
         */
        private Query() {
        }

    }
    
    /**
     * Vnd type for data types supported by the provider
     * <p/>
     * Field names represent columns in the AdSliderAsset table
     */
    public static final class Columns implements BaseColumns {

        /**
         * EXPECTED_SIZE and CONTENT_LENGTH default to -1 for unknown. A plain comparison with
         * CURRENT_SIZE therefore treats an unknown size as smaller than any file on disk, and a
         * percentage taken as 500 of -1 bytes comes out negative. ERROR_TYPE and ERROR_COUNT use 0
         * for no error and no failed attempts.
         */
        private Columns() {
        }

        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse("content://" + Authority + "/advideo");
        }

		/**
		 * The content:// style URI for the ad video download queue
		 * */
		public static Uri MEDIA_DOWNLOAD_QUEUE_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/advideo/next");
		}

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.advideo";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.advideo";

        /**
         * The _id of the item
         * <P>Type: TEXT NOT NULL</P>
         */
        public static final String _ID = "_id";

        /**
         * The ad url to download the ad video content file from
         * <p/>
         * <P>Type: TEXT NOT NULL</P>
         */
        public static final String AD_URL = "assetUrl";

		/**
		 * The expected size of the ad content in bytes
		 * <P>Type: INTEGER default -1 -> unknown. </P>
		 * as an estimation from the downloaded metadata
		 */
		public static final String EXPECTED_SIZE = "expectedSize";

		/**
		 * The content length as reported by the http server
		 * <P>Type:INTEGER default -1 -> unknown. </P>
		 */
		public static final String CONTENT_LENGTH = "contentLength";

		/**
		 * The file size in bytes currently on disk.
		 * <P>Type: INTEGER NOT NULL</P>
		 */
		public static final String CURRENT_SIZE = "currentSize";

        /**
         * The absolute path to the asset file
         * <P>Type: TEXT NULL</P>
         */
        public static final String FILE_PATH = "filePath";

        /**
         * Records the last Vast AD error type identifier.  The identifier
         * represents a UIAd error type.  A value of 0 means no error
         * <P>Type: INTEGER NOT NULL</P>
         */
        public static final String ERROR_TYPE = "errorType";

		/**
		 * The creation time of the item
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String CREATION_TIME = "creationTime";

		/**
		 * The last time an attempt to fetch the item was made
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String MODIFY_TIME = "modifyTime";

        /**
         * The time the item was completed (success or fail)
         * <P>Type: INTEGER NOT NULL</P>
         */
        public static final String COMPLETE_TIME = "completeTime";

		/**
		 * The http response code received on fetching this item
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String STATUS_CODE = "httpStatusCode";

		/**
		 * The number of times that this item has been attempted but failed.
		 * <P>Type: INTEGER default 0</P>
		 */
        public static final String ERROR_COUNT = "errorCount";

		/**
		 * The content state of the item
		 * 0 -> content not deleted
		 * 1 -> content has been deleted on disk
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String CONTENT_STATE = "contentState";

		/**
		 * Has the FileOperations thread on the cms thread processed it.
		 * 0 -> false
		 * 1 -> true
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String PENDING = "pending";

        /**
         * The xml meta data for this Asset
         * <P>Type: TEXT NULL</P>
         */
        public static final String META_DATA = "metadata";

		
		/**
		 * The mime type for this video asset
		 * <P>Type: TEXT NOT NULL</P>
		 */
        public static final String MIME_TYPE = "mimeType";
        
    	/**
		 * The name of the client that owns this ad content item
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String CLIENT_AUTHORITY = "clientAuthority";

	}
}

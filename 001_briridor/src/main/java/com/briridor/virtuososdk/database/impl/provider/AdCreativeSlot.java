package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class wrapper for usage of the AdCreativeSlotColumns table via a contentprovider
 *
 */
@SuppressWarnings("Unused")
public final class AdCreativeSlot{

    /**
     * Holds only constants and is never instantiated. A cursor queried with DEFAULT_PROJECTION
     * returns its columns in the listed order, so the trailing index comments are the positions to
     * read by. Adding a new column at the end keeps every existing position.
     */
    private AdCreativeSlot() {
    }
    
    /** {@hide} */
    public static String[] DEFAULT_PROJECTION = new String[]{
    	Columns._ID,				//0
        Columns.AD_ID,				//1
        Columns.CREATIVE_ID,		//2
        Columns.SEQUENCE,			//3
        Columns.SKIP_OFFSET,		//4
        Columns.MEDIA_ID,			//5
        Columns.DURATION,			//6	
        Columns.DURATION_SECS,		//7
        Columns.MEDIAFILE_ID,		//8
        Columns.DELIVERY,			//9
        Columns.TYPE,				//10
        Columns.WIDTH,				//11
        Columns.HEIGHT,				//12
        Columns.SCALABLE			//13
        
    };

    /**
     * Selection strings for queries on this table
     */
    public static final class Query {
    	/**
         * Suffix for select query that returns slots for a given ad id
         */
    	public static final String WHERE_AD_ID_IS = Columns.AD_ID + "=?";
    	
    	/**
    	 * WHERE_AD_ID_IS takes exactly one selection argument. AD_ID is an INTEGER column, so
    	 * SQLite converts a text argument such as "42" to a number before comparing.
    	 */
    	private Query() {
    	}
    	
    }

	/**
	 * Wrapper class for AdCreativeSlot sort oder string
	 */
    public static final class Sort {
    	/**
    	 * Sort by sequence order in ascending order
    	 */
    	public static final String SORT_SEQUENCE = Columns.SEQUENCE + " ASC";
    	
    	/**
    	 * Only the sequence column is sorted on, so slots that share a sequence value come back in
    	 * no fixed order.
    	 */
    	private Sort() {
    	}
    	
    }
    
    /**
     * Vnd type for data types supported by the provider
     *
     * Field names represent columns in the AdContentItemColumns table
     */
    public static final class Columns implements BaseColumns {


        private Columns() {
        }
        
        /**
         * The content:// style URI for this table
         */
        public static final Uri CONTENT_URI(String Authority) {
            return Uri.parse("content://" + Authority + "/adslot");
        }

        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.adslot";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.adslot";

        /**
         * SQlite3 database id for this item
         */
        public static final String _ID = "_id";
        
        /**
         * Ad ID this slot belongs to
         * <P>Type: INTEGER NOT NULL</P>
         */
        public static final String AD_ID = "adid";
        
        /**
		 * The creative ID for this slot
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String CREATIVE_ID = "creativeid";
        
        /**
		 * The sequence for this slot in its parent
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String SEQUENCE = "seq";

        /**
         * The offset where this slot may be skipped from
         * <P>Type: INTEGER NULL</P>
         */
        public static final String SKIP_OFFSET = "skip";
        
        /**
		 * The media ID for this slot
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String MEDIA_ID = "mediaid";
        
        /**
		 * The playable duration for this slot
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String DURATION = "duration";

        /**
         * The playable duration for this slot in seconds
         * <P>Type: INTEGER NOT NULL</P>
         */
        public static final String DURATION_SECS = "duration_sec";

        /**
		 * The mediafile id for this slot
		 * <P>Type: TEXT NULL</P>
		 */
        public static final String MEDIAFILE_ID = "mfid";
        
        /**
		 * The mediafile deliver for this slot
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String DELIVERY = "delivery";
        
        /**
		 * The mediafile type for this slot
		 * <P>Type: INTEGER NOT NULL</P>
		 */
        public static final String TYPE = "type";
        
        /**
		 * The media width for this slot
		 * <P>Type: INTEGER</P>
		 */
        public static final String WIDTH = "width";
        
        /**
		 * The media height for this slot
		 * <P>Type: INTEGER</P>
		 */
        public static final String HEIGHT = "height";
        
        /**
		 * The media scalable for this slot
		 * <P>Type: INTEGER</P>
		 */
        public static final String SCALABLE = "scalable";
        
        }

}

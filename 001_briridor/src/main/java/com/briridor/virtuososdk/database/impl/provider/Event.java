package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *	Represents an event that is generated and is an attribute of an asset.
 */
public final class Event {
	/**
	 * Holder for the event table's contract and is never instantiated. The column names below are
	 * the literal database column strings, so renaming a constant's value breaks reads and writes
	 * of existing rows.
	 */
	private Event() {}

	/**
	 * Magic names for the columns table. These constants must match the strings in the database.
	 */
	public static final class EventColumns implements BaseColumns {
		private EventColumns() {
		}

		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/event");	
		}
		
		/**
		 * Android cursor MIME types for the whole event collection (dir) and for a single event
		 * row (item).
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.event";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.event";
		/**
		 * The _id column as required by Android.
		 * read only
		 * <p>Type: int (primary key)</p>
		 * <p>Required</p>
		 */
		public static final String _ID = "_id";	// Integer
		/**
		 * The time the event occurred.
		 * 
		 * <P>Type: long</P>
		 * 
		 * <p>Required</p>
		 */
		public static final String TIME = "timeStamp";
		/**
		 * The name of the event.
		 * 
		 * <p>Type: string</p>
		 * 
		 * <p>Required</p>
		 */
		public static final String NAME = "eventName";
		/**
		 * The asset_id to which this event relates.
		 * 
		 * <p>Optional</p>
		 */
		public static final String ASSET_ID = "assetId";
		/**
		 * Field to optionally store a string of data associated with the event.
		 */
		public static final String STRING_DATA = "stringData";
		/**
		 * Field to optionally store a numeric value associated with the event.
		 */
		public static final String NUMERIC_DATA = "numericData";

		/**
		 * 	0 indicates no numeric value attached
		 * 	1 indicates a numeric value is attached
		 * <P>Type: int</P>
		 */
		public static final String HAS_NUMERIC_DATA = "hasNumericData";

		/**
		 * Reserved for internal use.
		 */
		public static final String BEARER = "bearer";
		/**
		 * Indicates if the event is custom.
		 * <P>Type: int</P>
		 */
		public static final String CUSTOM = "custom";
		/**
		 * Provider associated with the event.
		 * <P>Type: string</P>
		 */
		public static final String PROVIDER = "provider";
		/**
		 * Field to indicate the user id this event relates to.
		 * <P>Type: string</P>
		 */
		public static final String USER_ID= "user_id";
		/**
		 * Field to indicate the uuid of the asset this event relates to.
		 * <P>Type: string</P>
		 */
		public static final String ASSET_UUID= "assetUuid";
		/**
		 * Reserved for internal use.
		 */
		public static final String APP_STATE = "appState";
		/**
		 * Field to associate an UUID with the event
		 * <P>Type: string</P>
		 */
		public static final String EVENT_UUID= "eventUuid";
	}
}

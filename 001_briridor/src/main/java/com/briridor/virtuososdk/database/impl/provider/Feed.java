package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Represents a Feed used to subscribe to content.
 */
public final class Feed {
	/**
	 * Marker for a value that has not been set, as with MAX_ITEMS where -1 means not set.
	 */
	public static final int UNSET = -1;
	
	private Feed (){}
	
	/**
	 *	Magic names for accessing the Feed table - these constants must match the strings in the database.
	 */
	public static final class FeedColumns implements BaseColumns {
		private FeedColumns() {}

		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/feed");
		}
		
		/**
		 * Android cursor MIME types for the feed collection and for a single feed row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.feed";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.feed";
		/**
		 * The _id column as required by Android.
		 * read only
		 * <p>Type: int (primary key)</p>
		 * <p>Required</p>
		 */
		public static final String _ID = "_id";
		/**
		 * Uuid for this collection.
		 * <p>Type: string</p>
		 * <p>Required</p>
		 */
		public static final String FEED_UUID = "feedUuid";
		/**
		 * TimeStamp of feed creation.
		 */
		public static final String CREATION_TIME = "creationTime";
		/**
		 * TimeStamp of feed updated time.
		 */
		public static final String UPDATE_TIME = "udpateTime";
		/**
		 * Maximum number of assets to download for this collection. -1 not set
		 * <p>Type: int</p>
		 */
		public static final String MAX_ITEMS = "maxItems";
		/**
		 * Flag indicating if this collection has pending items.
		 * <p>Type: int</p>
		 */
		public static final String PENDING_ITEMS = "pendingItems";
		/**
		 * Number of items to delete.
		 * <p>Type: int</p>
		 */
		public static final String DELETE_ITEMS = "deleteItems";

		/**
		 * Feed type
		 * <p>Type: int</p>
		 */
		public static final String FEED_TYPE = "feedType";

		/**
		 * Feed delete after download value
		 * <p>Type: int</p>
		 */
		public static final String FEED_DELETE_AFTER_DOWNLOAD = "deleteItemsAfter";

		/**
		 * The preferred assets bit rate (target bitrate)
		 * <p>Type: int </p>
		 */
		public static final String BIT_RATE = "bitRate";
		
		/**
		 * A flag to indicate if this feed downloads assets sequentially or simultaneously.
		 * <p>Type: int, 0 = simultaneous, 1 = sequential</p>
		 */
		public static final String FEED_DOWNLOAD_SEQUENTIALLY = "downloadSequentially";
	}
	
	/**
	 * Helper class to perform transactions on the feed table.
	 */
	public static class Transaction {
		/**
		 * Only static helpers; never instantiated.
		 */
		private Transaction() {}
		
		/**
		 * Set the boolean has pending items on the feed.
		 * @param feed_uuid the feed identifier to update
		 * @param hasPending true if there are pending items to download
		 */
		public static void markPendingItems(Context context, String authority, String feed_uuid, boolean hasPending) {
			// The feed uuid is bound as a selection argument rather than concatenated into the
			// SQL. If no feed has that uuid, no row changes and nothing signals it.
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) 
			CnCLogger.Log.i("marking collection: has pending items: "+feed_uuid);
			ContentResolver resolver = context.getContentResolver();
			ContentValues cv = new ContentValues();
			// Stored as 1 or 0 because Query.WHERE_PENDING_ITEMS matches the literal value 1.
			cv.put(FeedColumns.PENDING_ITEMS, hasPending ? 1 : 0);
			resolver.update(FeedColumns.CONTENT_URI(authority), cv, FeedColumns.FEED_UUID + "=?", new String[]{feed_uuid});
		}
	}
	
	/**
	 *	Constants for query selections.
	 */
	public static class Query {
		/**
		 * Selects the feed with the given uuid; takes the feed uuid as selection argument.
		 */
		public static final String WHERE_FEED_UUID_IS = FeedColumns.FEED_UUID + "=?";
		
		/**
		 * Selects feeds that have pending items.
		 */
		public static final String WHERE_PENDING_ITEMS = FeedColumns.PENDING_ITEMS + "=1";
		
		private Query() {}
	}
	
	/**
	 * 
	 *	Constants for specifying query sort order.
	 */
	public static class Sort {
		/**
		 * Sorts pending items by creation time, oldest first.
		 */
		public static final String PENDING_ITEMS_SORT = FeedColumns.CREATION_TIME + " ASC";
		private Sort(){}
	}
}

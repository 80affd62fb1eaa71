package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *	Files are the primary unit representing content that can be downloaded via the SDK.
 */
public final class File {
	/**
	 * Holder for file constants and the file table contract; never instantiated.
	 */
	private File() {}

	/**
	 * The default content state where the content is fine with no issues.
	 */
	public static final int CONTENT_STATE_OKAY = 0;
	/**
	 * Flag content for deletion.
	 */
	public static final int CONTENT_STATE_FOR_DELETE = 1;
	/**
	 * Content states are compared as whole values. Query.WHERE_DELETED matches only
	 * CONTENT_STATE_FOR_DELETE (1), so rows in state 2 or 4 are not selected by it.
	 * CONTENT_STATE_EXPIRED uses 3, so these values cannot be combined as bit flags without
	 * clashing.
	 */
	public static final int CONTENT_STATE_FOR_DELETE_REMOTE = 2;
	public static final int CONTENT_STATE_FOR_DELETE_INTERNAL = 4;
	/**
	 * Content expired.
	 */
	public static final int CONTENT_STATE_EXPIRED = 3;
	/**
	 * A state indicating no state has been set.
	 */
	public static final int CONTENT_STATE_INVALID = -1;
	
	
	/**
	 * Magic names for accessing the File table - these constants must match the strings in the database.
	 */
	public static final class FileColumns implements BaseColumns {
		private FileColumns() {}
		
		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/content");	
		}
		
		/**
		 * Android cursor MIME types for the file collection (dir) and for a single file row
		 * (item).
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.file";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.file";
		/**
		 * The _id column as required by Android.
		 * read only
		 * <p>Type: int (primary key)</p>
		 * <p>Required</p>
		 */
		public static final String _ID = "_id";			// Integer
		/**
		 * The unique identifier (within this database) for this file.
		 * <p> Type: String </p>
		 */
		public static final String UUID = "uuid";	//string
		/**
		 * Asset url to retrieve asset.
		 * <p>Type: string</p>
		 */
		public static final String ASSET_URL = "assetUrl";
		/**
		 * Asset description.
		 * <p>String</p>
		 */
		public static final String DESCRIPTION = "description";
		/**
		 * Expected asset size in bytes.
		 * <p>Type: long</p>
		 */
		public static final String EXPECTED_SIZE = "expectedSize";
		/**
		 * Content entity size.
		 * <p>Type: long</p>
		 */
		public static final String CONTENT_LENGTH ="contentLength";
		/**
		 * Currently committed byte count.
		 */
		public static final String CURRENT_SIZE="currentSize";
		/**
		 * File local file path.
		 * <p>Type: string</p>
		 */
		public static final String FILE_PATH = "filePath";
		/**
		 * File error type.
		 */
		public static final String ERROR_TYPE = "errorType";
		/**
		 * File creation time stamp.
		 */
		public static final String CREATION_TIME = "creationTime";
		/**
		 * Last file modification time stamp.
		 */
		public static final String MODIFY_TIME = "modifyTime";
		/**
		 * Asset download complete timestamp.
		 */
		public static final String COMPLETE_TIME = "completeTime";
		/**
		 * Optional Asset ID attribute.
		 * <p>Type:  string</p>
		 */
		public static final String ASSET_ID = "assetId";
		/**
		 * Mime-type as string.
		 * <p>Type: String</p>
		 */
		public static final String MIME_TYPE = "mimeType";
		/**
		 * Number of times an asset has errored during a download attempt.
		 */
		public static final String ERROR_COUNT = "errorCount";
		/**
		 * Denotes the pending state of a file.
		 */
		public static final String PENDING = "pending";
		/**
		 * The client authority for the app that created this file.
		 */
		public static final String CLIENT_AUTHORITY = "clientAuthority";
		/**
		 * The parent asset for files downloaded as related files.
		 * <p>Type: String ( Uuid)</p>
		 */
		public static final String PARENT_UUID = "parentUuid";
		/**
		 * Count of the number of fragments making up this asset.
		 */
		public static final String SEGMENTED_FRAG_COUNT = "hlsFragmentCount";
		/**
		 * Count of the number of video fragments making up this asset.
		 */
		public static final String SEGMENTED_VIDEO_FRAG_COUNT = "hlsVideoFragmentCount";
		/**
		 * Number of fragments downloaded so far.
		 */
		public static final String SEGMENTED_FRAG_COMPLETED_COUNT = "hlsFragmentCompletedCount";
		/**
		 * Number of Video fragments downloaded so far.
		 */
		public static final String SEGMENTED_VIDEO_FRAG_COMPLETED_COUNT = "hlsVideoFragmentCompletedCount";
		/**
		 * Stream bitrate value.
		 */
		public static final String SEGMENTED_BITRATE = "bitrate";
		/**
		 * Stream audio bitrate for demuxed renditions
		 */
		public static final String SEGMENTED_AUDIO_BITRATE = "audio_bitrate";
		/**
		 * Stream target duration
		 */
		public static final String SEGMENTED_TARGET_DURATION="targetDuration";
		/**
		 * Stream duration in seconds
		 */
		public static final String DURATION_SECONDS="durationSeconds";
		/**
		 * Stream manifest string.
		 */
		public static final String SEGMENTED_MANIFEST_STRING="manifest_string";
		/**
		 * Denotes whether the asset has been added to the queue.
		 */
		public static final String ADD_TO_QUEUE = "addedToQueue";
		/**
		 * Denotes the primary type of content value for this content entity
		 */
		public static final String TYPE = "contentType";
		/**
		 * Denotes the secondary content type for this content entity
		 */
		public static final String SUBTYPE = "subContentType";
		/**
		 * Denotes the content state of this file.
		 * @see {@link #CONTENT_STATE_FOR_DELETE}
		 * @see {@link #CONTENT_STATE_OKAY}
		 */
		public static final String CONTENT_STATE = "contentState";
		/**
		 * Denotes the time when the asset was first played
		 */
		public static final String FIRST_PLAY_TIME = "firstPlayTime";
		/**
		 * Denotes the start time of the asset's use window
		 */
		public static final String START_WINDOW = "startWindow";
		/**
		 * Denotes the end time for the asset's window
		 */
		public static final String END_WINDOW = "endWindow";
		/**
		 * Denotes the Expiration of the asset's window after first use
		 */
		public static final String EAP = "eap";
		/**
		 * Denotes the Expiration of the asset's window
		 */
		public static final String EAD = "ead";
		/**
		 * Denotes the http Status code for the asset
		 */
		public static final String STATUS_CODE= "httpStatusCode";
		/**
		 * Denotes any custom headers for this asset that are to be sent as part of the download
		 * <p>Type String</p>
		 */
		public static final String CUSTOM_HEADERS= "customHeaders";
		/**
		 * Denotes the retry count for the asset.
		 */
		public static final String RETRY_COUNT= "hlsRetryCount";
		/**
		 * Flag indicating if asset was automatically created as part of a subscription
		 */
		public static final String AUTO_CREATED= "autoCreated";
		/**
		 * Indicates if this asset is a subscription asset.
		 */
		public static final String SUBSCRIBED = "subscribed";
		/**
		 * Indicates creation time with relation to subscription.
		 */
		public static final String SUBSCRIPTION_CREATION_TIME = "subscription_creation_time";

		/**
		 * Id of feed this asset is in.
		 * <p>Type String</p>
		 */
		public static final String FEED_UUID = "feedUuid";
		
		/**
		 * Stream key downloads.
		 */
		public static final String HLS_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";

		/**
		 * Stream type
		 */
		public static final String SEGMENTED_TYPE = "playlistType";
		
		/**
		 * Stream version
		 */
		public static final String SEGMENTED_VERSION = "hlsVersion";

		/**
		 * Stream codecs
		 */
		public static final String SEGMENTED_CODECS = "hlsCodecs";

		/**
		 * Denotes a field for holding associated playlist strings.
		 */
		public static final String PLAYLIST = "playlist";
		/**
		 * Denotes a sum of the current file size and any children.
		 */
		public static final String SUM_SIZE = "sumSize";

		/**
		 * Denotes a position in a queue to process downloading.
		 */
		public static final String QUEUE_POSITION = "queuePosition";
		/**
		 * Denotes whether this file has been removed.
		 */
		public static final String REMOVED = "removed";

		/**
		 * Denotes video width
		 */
		public static final String WIDTH = "width";
		/**
		 * Denotes video height
		 */
		public static final String HEIGHT = "height";

		/**
		 * Denotes whether the file requires content protection.
		 */
		public static final String HAS_CONTENT_PROTECTION = "protected";

		/**
		 * Denotes the content protection unsupported state
		 */
		public static final String CONTENT_PROTECTION_UNSUPPORTED = "unsupportedProtection";

		/**
		 * Denotes the content protection uuid
		 */
		public static final String PROTECTION_UUID = "protectionUuid";
		/**
		 * Denotes status of having all licenses
		 */
		public static final String IS_LICENSED = "hasAllLicenses";
		/**
		 * Denotes the segment error count for the file.
		 */
		public static final String SEGMENT_ERROR_COUNT = "segmentErrorCount";
		/**
		 * Denotes download permission code
		 */
		public static final String DOWNLOAD_PERMISSION_CODE = "downloadPermissionCode";
		/**
		 * Paired with DOWNLOAD_PERMISSION_CODE, and both are read through FULL_PROJECTION.
		 */
		public static final String DOWNLOAD_PERMISSION_RESPONSE = "downloadPermissionResponse";

		/**
		 * ACTIVE_PERCENT_OF_DOWNLOADS is part of FULL_PROJECTION. FRACTION_OF_DOWNLOAD is not, so
		 * it must be requested explicitly.
		 */
		public static final String ACTIVE_PERCENT_OF_DOWNLOADS = "activePercentOfDownloads";
		public static final String FRACTION_OF_DOWNLOAD = "fraction_complete";
		/**
		 * Denotes download limit for this asset.
		 */
		public static final String ASSET_DOWNLOAD_LIMIT = "assetDownloadLimit";

		/**
		 * Denotes the ad support associated with this asset. A value of 0 means no ad support is configured,
		 * a value of 1 indicates server side ad support while a value of 2 indicates client ad support.
		 * <p>Type integer</p>
		 */
		public static final String AD_SUPPORTED = "adSupport";

		/**
		 * Flag indicating if asset wants to use fastplay to play the asset
		 */
		public static final String FASTPLAY_ENABLED = "fastplay";
		/**
		 * Flag indicating if asset fastplay is ready
		 */
		public static final String FASTPLAY_READY = "fastPlayReady";
	}

	/**
	 * Selection strings for file queries. Each "=?" form needs exactly one selection argument, in
	 * the same position. The other forms embed their values. For example, WHERE_DELETED expands to
	 * "contentState=1" and WHERE_ASSET_HAS_ADVERTS to "adSupport>0", which covers both server (1)
	 * and client (2) ads. WHERE_FASTPLAY_PENDING selects rows with fastplay set to 1 and
	 * fastPlayReady still 0.
	 */
	public static final class Query {
		private Query() {}

		/**
		 * WHERE_DELETED query string
		 * matches any content flagged for delete
		 */
		public static final String WHERE_DELETED = FileColumns.CONTENT_STATE + "=" + CONTENT_STATE_FOR_DELETE;
		/**
		 * WHERE_ASSET_ID_IS query string; takes the asset id as selection argument.
		 */
		public static final String WHERE_ASSET_ID_IS = FileColumns.ASSET_ID + "=?";
		/**
		 * WHERE_UUID_IS query string; takes the uuid as selection argument.
		 */
		public static final String WHERE_UUID_IS = FileColumns.UUID + "=?";

		/**
		 * WHERE_ID_IS query string; takes the id as selection argument.
		 */
		public static final String WHERE_ID_IS = FileColumns._ID + "=?";
		/**
		 * WHERE_FILE_PATH_IS query string; takes the file path as selection argument.
		 */
		public static final String WHERE_FILE_PATH_IS = FileColumns.FILE_PATH + "=?";
		public static final String WHERE_ASSET_ID_IS_AND_PENDING_AUTO_CREATED = FileColumns.ASSET_ID + "=? AND " + FileColumns.PENDING + "=1 AND " + FileColumns.AUTO_CREATED + "=1";
		/**
		 * WHERE_FEED_UUID_IS query string; takes the feed uuid as selection argument.
		 */
		public static final String WHERE_FEED_UUID_IS = FileColumns.FEED_UUID + "=?";

		/**
		 * WHERE_ASSET_HAS_SERVER_ADVERTS query string
		 * matches assets with server side ads.
		 */
		public static final String WHERE_ASSET_HAS_SERVER_ADVERTS = FileColumns.AD_SUPPORTED + "=1";

		/**
		 * WHERE_ASSET_HAS_CLIENT_ADVERTS query string
		 * matches assets with client side ads.
		 */
		public static final String WHERE_ASSET_HAS_CLIENT_ADVERTS = FileColumns.AD_SUPPORTED + "=2";

		/**
		 * WHERE_ASSET_HAS_ADVERTS query string
		 * matches assets with server or client side ads.
		 */
		public static final String WHERE_ASSET_HAS_ADVERTS = FileColumns.AD_SUPPORTED + ">0";

		/**
		 * WHERE_FASTPLAY_PENDING query string
		 */
		public static final String WHERE_FASTPLAY_PENDING = FileColumns.FASTPLAY_ENABLED + " =1 AND " + FileColumns.FASTPLAY_READY + "=0";

	}
	
	/**
	 * Column list used when a query needs the full file row. Not every FileColumns name is listed.
	 * SUBSCRIPTION_CREATION_TIME, PLAYLIST, SUM_SIZE, QUEUE_POSITION, REMOVED and
	 * FRACTION_OF_DOWNLOAD are absent, so a cursor built from this projection returns -1 from
	 * getColumnIndex for them. The array is public and not final, so any change to it affects
	 * every query that uses it.
	 */
	public static String[] FULL_PROJECTION = new String[] {
		FileColumns._ID,
		FileColumns.UUID,
		FileColumns.PARENT_UUID,
		FileColumns.FEED_UUID,
		FileColumns.ASSET_ID,
		FileColumns.ASSET_URL,
		FileColumns.CREATION_TIME,
		FileColumns.CURRENT_SIZE,
		FileColumns.DESCRIPTION,
		FileColumns.ERROR_TYPE,
		FileColumns.EXPECTED_SIZE,
		FileColumns.CONTENT_LENGTH,
		FileColumns.FILE_PATH,
		FileColumns.MIME_TYPE,
		FileColumns.MODIFY_TIME,
		FileColumns.COMPLETE_TIME,
		FileColumns.ERROR_COUNT,
		FileColumns.PENDING,
		FileColumns.ADD_TO_QUEUE,
		FileColumns.TYPE,
		FileColumns.SUBTYPE,
		FileColumns.CLIENT_AUTHORITY,
		FileColumns.SEGMENTED_FRAG_COMPLETED_COUNT,
		FileColumns.SEGMENTED_FRAG_COUNT,
		FileColumns.SEGMENTED_VIDEO_FRAG_COUNT,
		FileColumns.SEGMENTED_VIDEO_FRAG_COMPLETED_COUNT,
		FileColumns.RETRY_COUNT,
		FileColumns.SEGMENTED_TARGET_DURATION,
		FileColumns.SEGMENTED_BITRATE,
		FileColumns.SEGMENTED_AUDIO_BITRATE,
		FileColumns.DURATION_SECONDS,
		FileColumns.SEGMENTED_MANIFEST_STRING,
		FileColumns.HLS_DOWNLOAD_ENCRYPTION_KEYS,
		FileColumns.SEGMENTED_VERSION,
		FileColumns.SEGMENTED_TYPE,
		FileColumns.SEGMENTED_CODECS,
		FileColumns.CONTENT_STATE,
		FileColumns.FIRST_PLAY_TIME,
		FileColumns.END_WINDOW,
		FileColumns.START_WINDOW,
		FileColumns.EAD,
		FileColumns.EAP,
		FileColumns.STATUS_CODE,
		FileColumns.CUSTOM_HEADERS,
		FileColumns.PARENT_UUID,
		FileColumns.AUTO_CREATED,
		FileColumns.SUBSCRIBED,
		FileColumns.ACTIVE_PERCENT_OF_DOWNLOADS,
		FileColumns.ASSET_DOWNLOAD_LIMIT,
		FileColumns.WIDTH,
		FileColumns.HEIGHT,
		FileColumns.SEGMENT_ERROR_COUNT,
				FileColumns.DOWNLOAD_PERMISSION_CODE,
				FileColumns.AD_SUPPORTED,
				FileColumns.HAS_CONTENT_PROTECTION,
				FileColumns.CONTENT_PROTECTION_UNSUPPORTED,
				FileColumns.PROTECTION_UUID,
				FileColumns.IS_LICENSED,
				FileColumns.DOWNLOAD_PERMISSION_RESPONSE,
				FileColumns.FASTPLAY_ENABLED,
				FileColumns.FASTPLAY_READY
	};	
}

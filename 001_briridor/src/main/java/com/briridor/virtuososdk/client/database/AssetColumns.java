package com.briridor.virtuososdk.client.database;

/**
 * The data columns and their purpose for assets in the database.
 *
 */
public class AssetColumns {

	/**
	 * This class only holds constants. The string values, not the constant names, are the database
	 * column names, and several differ: DOWNLOAD_STATUS is "errorType", METADATA is "description",
	 * SEGMENT_COUNT is "hlsFragmentCount" and FRACTION_COMPLETE is "activePercentOfDownloads".
	 * Queries and ContentValues must use these constants, and changing a value changes which
	 * column is read or written.
	 */
	private AssetColumns() { // don't allow instantiation

	}
	
	/**
	 * The unique row ID
	 */
	public static final String _ID = "_id";	
	
	/**
	 * String field denoting the native type of the file
	 */
	public static final String TYPE = "contentType";
	
	/**
	 * The sub content type of the asset
	 */
	public static final String  SUBTYPE = "subContentType";
	
	/**
	 * The UUID field of the asset
	 */
	public static final String  UUID = "uuid";
	
	/**
	 * A string containing the asset's URL
	 */
	public static final String  ASSET_URL = "assetUrl";
	
	/** A string containing the asset's ID */
	public static final String ASSET_ID = "assetId";

	/**
	 * A string containing the asset's mime type
	 */
	public static final String  MIME_TYPE = "mimeType";
	
	/**
	 * The asset's bit-rate
	 */
	public static final String  BITRATE = "bitrate";

	/** The asset's audio bit-rate */
	public static final String  AUDIO_BITRATE = "audio_bitrate";

	/**
	 * The segment count field
	 */
	public static final String  SEGMENT_COUNT = "hlsFragmentCount";
	
	/**
	 * The segment count completed field
	 */
	public static final String SEGMENT_COMPLETED_COUNT = "hlsFragmentCompletedCount";
	
	/**
	 * The asset's segment target duration
	 */
	public static final String  SEGMENT_TARGET_DURATION = "targetDuration";
	
	/**
	 * The asset's downloaded encryption keys
	 */
	public static final String  SEGMENT_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";
	
	/**
	 * The length of the asset
	 */
	public static final String  CONTENT_LENGTH = "contentLength";
	
	/**
	 * The time that the asset was created
	 */
	public static final String  CREATION_TIME = "creationTime";
	
	/**
	 * The time that the asset was modified
	 */
	public static final String  MODIFY_TIME = "modifyTime";
	

	/**
	 * The time that the asset completed downloading
	 */
	public static final String  COMPLETION_TIME = "completeTime";
	
	/**
	 * The HTTP status code of the asset's download attempt
	 */
	public static final String  HTTP_STATUS_CODE = "httpStatusCode";
	
	/**
	 * A string value for the file system path to the asset
	 */
	public static final String  FILE_PATH = "filePath";
	
	/** 
	 * The field that represents either the current download status, if downloading, or a possible error, if an error has occurred.
	 */
	public static final String  DOWNLOAD_STATUS = "errorType";
	
	/**
	 * The number of times the asset has errored while downloading
	 */
	public static final String  ERROR_COUNT = "errorCount";
	
	/**
	 * The asset's queue position
	 */
	public static final String  QUEUE_POSITION = "queuePosition";
	
	/** 
	 * Indicates if the asset was auto-created
	 */
	public static final String  AUTO_CREATED = "autoCreated";
	
	/** Indicates if the asset is subscribed to download. */
	public static final String  SUBSCRIBED = "subscribed";
	
	/**
	 * The feed UUID of the asset
	 */
	public static final String  FEED_UUID = "feedUuid";
	
	/**
	 * The start of the asset's Expiration After Play
	 */
	public static final String  EAP = "eap";
	
	/**
	 * The asset's Expiration After Download
	 */
	public static final String  EAD = "ead";
	
	/**
	 * A string field that contains a client-driven metadata
	 */
	public static final String  METADATA = "description";
	
	/**
	 * The start of the asset's availability window
	 */
	public static final String  START_WINDOW = "startWindow";
	
	/**
	 * The end of the asset's availability window
	 */
	public static final String  END_WINDOW = "endWindow";
	
	/**
	 * The time when the asset was first played
	 */
	public static final String  FIRST_PLAY_TIME = "firstPlayTime";
	
	/** 
	 * The custom header parameters of the asset
	 */
	public static final String  CUSTOM_HEADERS = "customHeaders";

	/**
	 * The current size of the asset
	 */
	public static final String CURRENT_SIZE = "currentSize";

	/**
	 * The expected size of the asset after download
	 */
	public static final String EXPECTED_SIZE = "expectedSize";

	/**
	 * The playlist of the asset
	 */
	public static final String PLAYLIST = "playlist";
	
	/**
	 * Indicates if the asset has protection
	 */
	public static final String HAS_CONTENT_PROTECTION = "protected";
	
	/**
	 * Indicates if the asset's protection type is unsupported
	 */
	public static final String CONTENT_PROTECTION_UNSUPPORTED = "unsupportedProtection";
	
	/**
	 * Indicates if the asset has all its licenses
	 */
	public static final String IS_LICENSED = "hasAllLicenses";
	
	/**
	 * A field that stores the UUID indicating the protection scheme
	 */
	public static final String PROTECTION_UUID = "protectionUuid";
	
	/**
	 * The asset's duration in seconds
	 */
	public static final String DURATION_SECONDS = "durationSeconds";
	
	/**
	 * The asset's segment error count
	 */
	public static final String SEGMENT_ERROR_COUNT = "segmentErrorCount";
	
	/**
	 * The response of the download permission request for the asset
	 */
	public static final String ASSET_PERMISSION = "downloadPermissionResponse";
	
	/**
	 * The fraction of the asset that has been downloaded
	 */
	public static final String  FRACTION_COMPLETE = "activePercentOfDownloads";
	
	/**
	 * The asset's download limit
	 */
	public static final String	ASSET_DOWNLOAD_LIMIT = "assetDownloadLimit";
	
	/**
	 * Indicates if fastplay is enabled for the asset
	 */
	public static final String	FASTPLAY_ENABLED = "fastplay";
	
	/**
	 * Indicates if the asset is ready for fastplay
	 */
	public static final String	FASTPLAY_READY = "fastPlayReady";

}

package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema for the segment object
 * 
 * A file segment represents an individual unit of downloadable data that together
 * with other segments makes up the content of a media asset.
 */
public final class FileSegment {

	private FileSegment() {
	}

	/**
	 * Column names for the fragment table.
	 */
	public static final class SegmentColumns implements BaseColumns {

		public static final Uri CONTENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/fragment");
		}
		
		/**
		 * URI query to count all segment status types for a given parent
		 */
		public static final Uri COUNT_BY_TYPE_URI_BY_PARENT(String authority) {
			return Uri.parse("content://"+ authority +"/fragment/counts/");
		}
		
		public static final Uri CONTENT_BY_PARENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/fragment/parent/");
		}

		public static final Uri ORPHANED_FRAGMENT_URI(String Authority) {
			return Uri.parse("content://" + Authority + "/fragment/orphaned");
		}
		
		public static final Uri SEGMENT_SIZE_STATS(String authority) {
			return Uri.parse("content://" + authority + "/fragment/sizeinfo/");
		}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.fragment";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.fragment";

		public static final String _ID = "_id";

		public static final String ASSET_URL = "assetUrl";

		public static final String EXPECTED_SIZE = "expectedSize";

		public static final String CURRENT_SIZE = "currentSize";

		public static final String FILE_PATH = "filePath";

		public static final String ERROR_TYPE = "errorType";

		public static final String CREATION_TIME = "creationTime";

		public static final String MODIFY_TIME = "modifyTime";

		public static final String COMPLETE_TIME = "completeTime";

		public static final String PENDING = "pending";

		public static final String PARENT_UUID = "parentUuid";

		public static final String DURATION = "duration";

		public static final String ENCRYPT = "enc_fragment";
		
		public static final String ENC_METHOD = "enc_method";

		public static final String ENC_DATA = "enc_data";

		public static final String STATUS_CODE = "httpStatusCode";

		public static final String CUSTOM_HEADERS = "customHeaders";

		public static final String CONTENT_LENGTH = "contentLength";

		/**
		 * Indicates whether this segment represents partial data
		 */
		public static final String IS_RAW = "isRaw";

		/**
		 * the raw tag of the segment
		 */
		public static final String RAW_TAG = "rawTag";

		/**
		 * raw data of the segment
		 */
		public static final String RAW_DATA = "rawData";

		/**
		 * the fragment type, one of FileSegmentTypes
		 */
		public static final String FILE_TYPE = "fileType";

		/**
		 * the fragment sub type
		 */
		public static final String FILE_SUBTYPE = "fileSubtype";

		/**
		 * the mime type for the segment
		 */
		public static final String MIME_TYPE = "mimeType";

		/**
		 * attributes list of the raw entry
		 */
		public static final String RAW_ATTRIBS = "rawAttribs";

		/**
		 * indicates reference to another fragment as the source for
		 * the raw data required to download this fragment
		 */
		public static final String RAW_PARENT = "rawParent";

		/**
		 * the raw id associated with this row
		 */
		public static final String RAW_ID = "rawId";

		/**
		 * indicates the last percentage contribution to an overall download
		 */
		public static final String LAST_PERCENT_CONTRIBUTION = "lastPercentContribution";

		public static final String CONTAINS_AD = "containsAd";

		public static final String FASTPLAY_TYPE = "fastplay";

		public static final String FASTPLAY_RATE = "fpBitRate";

		public static final String SEG_INDEX = "segIndx";


		private SegmentColumns() {}
	}

	/**
	 * Class containing constants used for the SegmentColumns FILE_TYPE column
	 */
	public static final class FileSegmentTypes {

		/**
		 * file type identifier for video media fragments
		 */
		public static final int FILE_SEGMENT_TYPE_VIDEO            = 2;

		/**
		 * file type identifier for audio media fragments
		 */
		public static final int FILE_SEGMENT_TYPE_AUDIO            = 3;

		/**
		 * file type identifier for subtitles fragments
		 */
		public static final int FILE_SEGMENT_TYPE_SUBTITLES        = 4;

		/**
		 * file type identfier for closed caption fragments
		 */
		public static final int FILE_SEGMENT_TYPE_CC               = 5;

		/**
		 * file type identifier for init fragments
		 */
		public static final int FILE_SEGMENT_TYPE_INIT             = 6;

		/**
		 * file type identifier for license fragments
		 */
		public static final int FILE_SEGMENT_TYPE_LICENSE          = 7;

		/**
		 * file type i-frame type
		 */
		public static final int FILE_SEGMENT_TYPE_IFRAME           = 8;

		/**
		 * file type for ancillary elements
		 */
		public static final int FILE_SEGMENT_TYPE_ANCILLARY        = 9;

		/**
		 * file type identifier for a sub-manifest
		 */
		public static final int FILE_SEGMENT_TYPE_SUBMANIFEST      = 10;

		private FileSegmentTypes() {}


		/**
		 * Returns the constant's name for types 2 through 10. Any other value, including 0, 1 and
		 * negatives, gives "UNKNOWN". A new type needs a new case here as well.
		 */
		public static String SegmentTypeToString(int fragtype)
		{
			switch(fragtype)
			{
				case FILE_SEGMENT_TYPE_AUDIO:     return "FILE_SEGMENT_TYPE_AUDIO";
				case FILE_SEGMENT_TYPE_INIT:      return "FILE_SEGMENT_TYPE_INIT";
				case FILE_SEGMENT_TYPE_CC:        return "FILE_SEGMENT_TYPE_CC";
				case FILE_SEGMENT_TYPE_LICENSE:   return "FILE_SEGMENT_TYPE_LICENSE";
				case FILE_SEGMENT_TYPE_SUBTITLES: return "FILE_SEGMENT_TYPE_SUBTITLES";
				case FILE_SEGMENT_TYPE_IFRAME: 	  return "FILE_SEGMENT_TYPE_IFRAME";
				case FILE_SEGMENT_TYPE_VIDEO:     return "FILE_SEGMENT_TYPE_VIDEO";
				case FILE_SEGMENT_TYPE_ANCILLARY: return "FILE_SEGMENT_TYPE_ANCILLARY";
				case FILE_SEGMENT_TYPE_SUBMANIFEST: return "FILE_SEGMENT_TYPE_SUBMANIFEST";
			}
			return "UNKNOWN";
		}
	}
	/**
	 * nested types class of integers used for ad segment identification
	 */
	public static final class FileSegmentAdSupportTypes {

		/**
		 * no adverts associated
		 */
		public static final int NO_ADVERT				= 0;

		/**
		 * segment contains adverts
		 */
		public static final int CONTAINS_ADVERT			= 1;

		/**
		 * adverts in the segment are being updated
		 */
		public static final int UPDATING				= 2;

		private FileSegmentAdSupportTypes() {}
	}

	/**
	 * The fastplay types of the segment (for fastplay style segments)
	 */
	public static final class FileSegmentFastPlayTypes {
		/**
		 * this segment is not eligible for fastplay
		 */
		public static final int NO_FASTPLAY 				= 0;

		/**
		 * this segment is eligible for fastplay and it will be included in fastplay
		 */
		public static final int FASTPLAY_USED 				= 1;


		/**
		 * This segment will only be used in fastplay
		 */
		public static final int FASTPLAY_ONLY				= 2;

		private FileSegmentFastPlayTypes() {}
	}
	/**
	 * Where clauses for the fragment table
	 */
	public static class Query {

		private Query() {}

		/**
		 * The literal 7 equals FILE_SEGMENT_TYPE_LICENSE, so changing that constant does not
		 * change this clause. The single argument is the raw parent.
		 */
		public static final String WHERE_IS_RAW_AND_RAW_PARENT_IS_AND_TYPE_NOT_LICENSE	= SegmentColumns.IS_RAW + "=1 AND " + SegmentColumns.RAW_PARENT + "=? AND " + SegmentColumns.FILE_TYPE + "!=7";
		/**
		 * Two arguments in this order: raw parent, then raw data.
		 */
		public static final String WHERE_NOT_RAW_AND_RAW_PARENT_IS_AND_RAW_DATA_IS		= SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.RAW_PARENT + "=? AND " + SegmentColumns.RAW_DATA + "=?";
		public static final String WHERE_NOT_RAW_AND_RAW_PARENT_IS						= SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.RAW_PARENT + "=?";
		public static final String WHERE_PARENT_IS										= SegmentColumns.PARENT_UUID + "=?";
		public static final String WHERE_IS_RAW								= SegmentColumns.IS_RAW + "=1";
		public static final String WHERE_IS_NOT_RAW							= SegmentColumns.IS_RAW + "=0";
		public static final String WHERE_IS_VIDEO							= SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
		public static final String WHERE_IS_AUDIO							= SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_AUDIO;
		public static final String WHERE_IS_ANCILLARY						= SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_ANCILLARY;
		public static final String WHERE_IS_CC								= SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_CC;
		public static final String WHERE_IS_SUBTITLES						= SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_SUBTITLES;
		/**
		 * The FASTPLAY_TYPE literals in these clauses follow FileSegmentFastPlayTypes: 0 is
		 * NO_FASTPLAY and 2 is FASTPLAY_ONLY. So "!=0" selects both FASTPLAY_USED and
		 * FASTPLAY_ONLY.
		 */
		public static final String WHERE_SUPPORTS_FASTPLAY					= SegmentColumns.FASTPLAY_TYPE + "!=0";
		public static final String WHERE_IS_FASTPLAY_ONLY					= SegmentColumns.FASTPLAY_TYPE + "=2";
		public static final String WHERE_NOT_FASTPLAY_ONLY					= SegmentColumns.FASTPLAY_TYPE + "!=2";
		public static final String WHERE_IS_NOT_FASTPLAY					= SegmentColumns.FASTPLAY_TYPE + "=0";
		/**
		 * The single argument is compared against fpBitRate.
		 */
		public static final String WHERE_IS_FASTPLAY_FOR_RATE				= SegmentColumns.FASTPLAY_TYPE + "!=0 AND " + SegmentColumns.FASTPLAY_RATE + "=?";
		public static final String WHERE_IS_NOT_RAW_AND_NOT_FASTPLAY_ONLY	= SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.FASTPLAY_TYPE + "!=2";
		public static final String WHERE_IS_NOT_RAW_AND_SUPPORTS_FASTPLAY	= SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.FASTPLAY_TYPE + "!=0";
		public static final String WHERE_IS_NOT_RAW_AND_NOT_FASTPLAY		= SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.FASTPLAY_TYPE + "=0";

		/**
		 * WHERE clause for File segment URI Query searching on fragment type
		 */
		public static final String WHERE_FILE_TYPE_IS						= SegmentColumns.FILE_TYPE + "=?";
		public static final String WHERE_FILE_SUBTYPE_IS					= SegmentColumns.FILE_SUBTYPE + "=?";
		/**
		 * Two arguments in this order: type, then subtype.
		 */
		public static final String WHERE_FILE_TYPE_AND_SUBTYPE_IS			= SegmentColumns.FILE_TYPE + "=? AND " + SegmentColumns.FILE_SUBTYPE + "=?";

		/**
		 * CONTAINS_AD values come from FileSegmentAdSupportTypes. The "!=" form matches NO_ADVERT
		 * and CONTAINS_ADVERT but not NULL.
		 */
		public static final String WHERE_CONTAINS_ADS						= SegmentColumns.CONTAINS_AD + "="+FileSegmentAdSupportTypes.CONTAINS_ADVERT;
		public static final String WHERE_UPDATING_ADS						= SegmentColumns.CONTAINS_AD + "="+FileSegmentAdSupportTypes.UPDATING;
		public static final String WHERE_NOT_UPDATING_ADS					= SegmentColumns.CONTAINS_AD + "!="+FileSegmentAdSupportTypes.UPDATING;
		public static final String WHERE_UPDATING_ADS_AND_IS_VIDEO			= WHERE_UPDATING_ADS + " AND " + WHERE_IS_VIDEO + " AND "+WHERE_IS_NOT_RAW;
		public static final String WHERE_UPDATING_ADS_AND_IS_NOT_RAW		= WHERE_UPDATING_ADS + " AND " + WHERE_IS_NOT_RAW;

		public static final String WHERE_URL_IS												= SegmentColumns.ASSET_URL + "=?";
		/**
		 * The argument is a LIKE pattern, so the caller supplies any % wildcards. Any % or _
		 * inside the tag also acts as a wildcard.
		 */
		public static final String WHERE_IS_ANCILLARY_AND_CONTAINS_TAG						= WHERE_IS_ANCILLARY + " AND " + SegmentColumns.RAW_TAG + " LIKE ?";
		/**
		 * Three arguments in this order: parent UUID, asset URL, then encryption data. Only rows
		 * with enc_fragment 1 match.
		 */
		public final static String WHERE_PARENT_IS_AND_ENCYRPTION_AND_URI_IS_AND_ENCDATA_IS = SegmentColumns.PARENT_UUID + "=? AND " + SegmentColumns.ENCRYPT + "=1 AND " + SegmentColumns.ASSET_URL + "=? AND " + SegmentColumns.ENC_DATA + "=?";
		public final static String WHERE_PARENT_IS_AND_RAW_AND_URI_IS						= SegmentColumns.PARENT_UUID + "=? AND " + SegmentColumns.IS_RAW + "=1 AND " + SegmentColumns.ASSET_URL + "=?";
		public final static String WHERE_PARENT_IS_AND_NOT_RAW_AND_URI_IS					= SegmentColumns.PARENT_UUID + "=? AND " + SegmentColumns.IS_RAW + "=0 AND " + SegmentColumns.ASSET_URL + "=?";
		/**
		 * Submanifests are matched as raw rows (IS_RAW=1), so any clause requiring IS_RAW=0
		 * excludes them.
		 */
		public static final String WHERE_PARENT_IS_AND_IS_SUBMANIFEST						= SegmentColumns.PARENT_UUID + "=? AND " + SegmentColumns.IS_RAW + "=1 AND " + SegmentColumns.FILE_TYPE + "="+ FileSegmentTypes.FILE_SEGMENT_TYPE_SUBMANIFEST;
		/**
		 * Matches non-raw rows with ERROR_TYPE 10. It skips submanifests, and through
		 * FASTPLAY_TYPE < 2 it also skips FASTPLAY_ONLY segments.
		 */
		public static final String WHERE_SEGMENT_COMPLETE 									= SegmentColumns.ERROR_TYPE + "=10 AND " + WHERE_IS_NOT_RAW+ " AND "+ SegmentColumns.FILE_TYPE + " != "+ FileSegmentTypes.FILE_SEGMENT_TYPE_SUBMANIFEST+ " AND " +
				SegmentColumns.FASTPLAY_TYPE + " < 2";
		/**
		 * Unlike WHERE_SEGMENT_COMPLETE, this keeps submanifest and FASTPLAY_ONLY rows.
		 */
		public static final String WHERE_FASTPLAY_SEGMENT_COMPLETE 							= SegmentColumns.ERROR_TYPE + "=10 AND " + WHERE_IS_NOT_RAW;
		/**
		 * WHERE clause for file fragment URI Query to return fastplay fragments
		 * which are not complete and still pending
		 */
		public static final String WHERE_FASTPLAY_AND_PENDING = WHERE_IS_NOT_RAW_AND_SUPPORTS_FASTPLAY + " AND " + SegmentColumns.ERROR_TYPE + "<>10 AND "+SegmentColumns.PENDING+"=1";

		/**
		 * Parent-scoped counterpart of WHERE_FASTPLAY_AND_PENDING. It takes the parent UUID as its
		 * only argument and does not filter on IS_RAW. Rows with NULL ERROR_TYPE are excluded,
		 * because "<>10" is not true for NULL.
		 */
		public static final String WHERE_PARENT_IS_AND_FASTPLAY_PENDING =
				WHERE_PARENT_IS + " AND " +
						WHERE_SUPPORTS_FASTPLAY + " AND " +
						SegmentColumns.ERROR_TYPE + "<>10 AND "+SegmentColumns.PENDING+"=1";

		/**
		 * LIKE compares against the whole value, so the match anchors at the end only when the
		 * argument starts with %, as in "%/seg1.ts".
		 */
		public static final String WHERE_REMOTE_URL_ENDS_WITH = SegmentColumns.ASSET_URL + " LIKE ?";

		public static final String WHERE_SUBTYPE_IS_AND_NOT_RAW								= WHERE_FILE_SUBTYPE_IS + " AND " + WHERE_IS_NOT_RAW;

		public static final String WHERE_IS_NOT_RAW_AND_URL_EQUALS							= WHERE_IS_NOT_RAW + " AND " + WHERE_REMOTE_URL_ENDS_WITH;
	}

	/**
	 * Cursor column indexes follow this order. Inserting or removing an entry shifts every later
	 * index.
	 */
	public static String[] FULL_PROJECTION = {
			SegmentColumns._ID,
			SegmentColumns.ASSET_URL,
			SegmentColumns.EXPECTED_SIZE,
			SegmentColumns.CURRENT_SIZE,
			SegmentColumns.FILE_PATH,
			SegmentColumns.ERROR_TYPE,
			SegmentColumns.CREATION_TIME,
			SegmentColumns.MODIFY_TIME,
			SegmentColumns.COMPLETE_TIME,
			SegmentColumns.PENDING,
			SegmentColumns.PARENT_UUID,
			SegmentColumns.DURATION,
			SegmentColumns.ENCRYPT,
			SegmentColumns.ENC_METHOD,
			SegmentColumns.ENC_DATA,
			SegmentColumns.STATUS_CODE,
			SegmentColumns.CUSTOM_HEADERS,
			SegmentColumns.CONTENT_LENGTH,
			SegmentColumns.IS_RAW,
			SegmentColumns.RAW_TAG,
			SegmentColumns.RAW_DATA,
			SegmentColumns.FILE_TYPE,
			SegmentColumns.FILE_SUBTYPE,
			SegmentColumns.MIME_TYPE,
			SegmentColumns.RAW_ATTRIBS,
			SegmentColumns.RAW_PARENT,
			SegmentColumns.RAW_ID,
			SegmentColumns.LAST_PERCENT_CONTRIBUTION,
			SegmentColumns.CONTAINS_AD,
			SegmentColumns.FASTPLAY_TYPE,
			SegmentColumns.FASTPLAY_RATE,
			SegmentColumns.SEG_INDEX,
	};
}

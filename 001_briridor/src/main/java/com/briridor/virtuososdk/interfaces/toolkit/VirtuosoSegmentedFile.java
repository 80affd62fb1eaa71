/*
 * Models one downloadable segmented asset (HLS, HSS or DASH) whose segments are stored as rows of
 * a content provider's segment table, keyed by this asset's uuid. The populate methods turn a
 * parsed manifest into temporary FragDescriptor records, and addSegmentDescriptors or
 * populateUpdate bulk-insert them in batches while raising the fragment totals in the shared
 * SegmentedFileState and persisting them through the asset manager. A downloader calls
 * initDownloadSegmentProvider, then repeatedly getNextDownloadSegment, which is backed by a small
 * cache refilled from the database, and finally finalizeDownloadSegmentProvider. Each
 * VirtuosoFileSegment pushes byte and completion progress straight into the parent's current size
 * and file state. SegmentSizeStats re-estimates the total size from per-type statistics, license
 * rows of file type 7 drive fetchLicenses, and the query-result classes page through segment rows
 * a thousand at a time.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.EncryptionInfo;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.HlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsMediaInfo;
import com.briridor.virtuososdk.manifestparsing.HlsPlaylistInfo;
import com.briridor.virtuososdk.manifestparsing.HssManifest;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.FileUtilities;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * Segmented file asset for HLS, HSS and DASH content.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	
	/**
	 * State specific to handling segmented files
	 *
	 */
	public static final class SegmentedFileState
	{

		/**
		 * The number of fragments for this asset
		 */
		int iFragmentCount = 0;
		
		/**
		 * The number of video fragments for this asset
		 */
		int iVideoFragmentCount = 0;
		
		/**
		 * Total number of fragments that have been downloaded on this file
		 */
		AtomicInteger iCompletedCount = new AtomicInteger(0);
		
		/**
		 * Total number of video fragments that have been downloaded on this file
		 */
		AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
		
		/**
		 * Used to track the percent of the overall download that this file represents.
		 */
		CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
		
		/**
		 * Number of fragments that have experienced errors for this file
		 */
		AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
		
		/**
		 * Percent of total asset that all fragments of this file represent
		 */
		CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble ();
	
		/**
		 * Percent of fragments currently downloaded for this file, out of total fragment count.
		 */
		CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();

	}
	

	/**
	 * Simple container class to hold important status details for an existing segment.
	 */
	public static final class ExistingSegmentState
	{
		/**
		 * Fields mirror the columns read by prepareForUpdate for one existing non-raw row.
		 * generateUpdateContentValues copies them onto the re-inserted row when a segment with the
		 * same remote url reappears in an updated manifest, so finished or partial work is not
		 * repeated.
		 */
		public String mimeType;
		/**
		 * Expected and current sizes are doubles here although the cursor stores them in
		 * long-compatible columns; they are written back unchanged by generateUpdateContentValues.
		 */
		public double expectedSize;
		public int statusCode;
		public double contentLength;
		public double currentSize;
		/**
		 * The stored download status of the old row; carrying it over lets a segment already
		 * marked 10 keep that status after an update instead of returning to the fresh status 1.
		 */
		public int errorType;
		public String filePath;
	}

	
	/**
	 * Temporary descriptor for a file fragment.  This is populated as the manifest is
	 * parsed and then used to create the file segments to be downloaded.
	 *
	 */
	static private class FragDescriptor
	{
		/**
		 * Absolute url of the segment, the key url, the license url or a base64 pssh payload,
		 * depending on the kind of descriptor. It is stored as the row's assetUrl, and
		 * addSegmentDescriptors may replace it with a url returned by a registered populate
		 * observer.
		 */
		String iRemoteUrl;
		/**
		 * Duration in milliseconds. HLS converts the float seconds of the manifest entry by
		 * multiplying by 1000 and truncating; HSS multiplies the chunk duration by 1000.
		 */
		long iDuration;
		
		/**
		 * Marks an HLS key descriptor. updateSegmentDescriptorsForFastPlay matches such rows on
		 * enc_fragment=1, the assetUrl and the enc_data value together, since several keys can
		 * share a url.
		 */
		boolean iIsEncryption;
		/**
		 * Extra data whose meaning follows the kind of descriptor: the HLS initialisation vector
		 * for key rows, or the element text for DASH raw elements. Stored in enc_data.
		 */
		String iExtra;
		String iEncryptionMethod;
		
		/**
		 * Raw descriptors carry manifest structure rather than downloadable content. They are
		 * stored as non-pending rows, createFragmentsFromSegmentDescriptors can skip them, and the
		 * fragment counters in addSegmentDescriptors do not count them.
		 */
		boolean iIsRaw = false;
		String  iRawTag;
		String  iRawData;
		/**
		 * File type written to the fileType column. Values seen in this file: 2 video, 3 audio, 5
		 * text, 6 DASH initialisation segment, 7 DRM license, 9 ancillary file and 10 a fastplay
		 * submanifest. Subtype folders and the size statistics are grouped by this value.
		 */
		int     iFileType;
		String  iFileSubtype;
		String  iRawAttributes;
		/**
		 * Raw id of the enclosing element in the DASH tree, so the manifest can later be rebuilt
		 * from parent-child rows. For license rows (type 7) generateContentValues stores -1 as
		 * rawParent whatever this holds.
		 */
		int     iRawParent;
		/**
		 * Identifier of this raw element, computed as the number of rows already flushed plus the
		 * current pending list size, so ids keep growing across batches. License rows use -1.
		 */
		int     iRawId;

		/**
		 * Only read for license descriptors (type 7): when true the row is inserted already at
		 * status 10 with creation and completion times in seconds, otherwise it waits for
		 * fetchLicenses.
		 */
		boolean iLicenseRetrieved = false;
		
		/**
		 * Fastplay marker: 0 a normal segment, 1 a download segment also used for fast play, 2 a
		 * fast play only segment, as set in calcFragsForQualityLevels and the populateFastPlay
		 * methods.
		 */
		int     iFastPlayType = 0;
		int     iFastPlayRate = 0;
		/**
		 * Expected size in bytes for fastplay rows; values of 0 or below leave the stored
		 * expectedSize at -1, meaning unknown, so the download learns it instead.
		 */
		long iExpectedSize = -1L;
		/**
		 * Ordering key stored in segIndx; every segment query in this file sorts by segIndx before
		 * _id, so this decides download and playback order within a status.
		 */
		int iIndex = 0;
		public FragDescriptor() {
		}
	}
	

	/**
	 * Tri-state constants for a DRM support check; createFragDescriptorsFromHLSManifest keeps the
	 * same 0 unchecked, 1 supported, -1 unsupported meaning in its local widevineSupport variable.
	 */
	private static final int DRM_UNCHECKED = 0;
	private static final int DRM_OK = 1;
	private static final int DRM_UNSUPPORTED = -1;

	
	/**
	 * Marker placed inside subtype strings to separate the adaptation-set folder from the
	 * templated subfolders below it; SubtypeSplit cuts on the same text when paths and subtypes
	 * are read back.
	 */
	public static final String TEMPLATED_CNC_SUBFOLDER = "TEMPLATED_CNC_SUBFOLDER";  //$NON-NLS-1$

	/**
	 * Duration in seconds of a fastplay segment
	 */
	static final int FASTPLAY_SEGMENT_DURATION_S = 5;

	/**
	 * Number of segments held in the download cache
	 */
	protected static final int DOWNLOAD_CACHE = DownloadSpec.Instance().getDownloadCacheSize();
	
	/**
	 * Maximum number of segments to handle in a single loop while populating segments.
	 */
	private static final int SINGLE_LOOP_POPULATE_LIMIT = 1000;  
	
	/**
	 * Holds the segment state of this file.
	 */
	SegmentedFileState iFileState;
	
	/**
	 * The filepath to the saved manifest file
	 */
	String iFilePath;
	
	/**
	 * Whether corresponding encryption files are downloaded
	 */
	boolean mDownloadEncryptionFrags = true;
	
	/**
	 * The complete manifest
	 */
	String iManifestString = ""; //$NON-NLS-1$
	
	/**
	 * Compressed manifest
	 */
	byte[] compressedManifestBytes = null;
	
	
	/**
	 * Bitrate of the file
	 */
	long iBitRate = 0;

	/**
	 * The audio bitrate, if independent of video
	 */
	long iAudioBitRate = 0;

	/**
	 * HLS recommended target duration
	 */
	long iTargetDuration = 0;

	/**
	 * Duration of entire piece if known
	 */
	long iDurationSeconds = -1;

	/**
	 * Working width if known
	 * <br/>-1 if unknown
	 */
	int iWidth = -1;

	/**
	 * working height if known
	 * <br/>-1 if unknown
	 */
	int iHeight = -1;

	/**
	 * Version of HLS
	 */
	String iVersion;
	
	/**
	 * playlist type
	 */
	String iPlaylistType;
	
	/**
	 * codecs string if present
	 */
	String iCodecs;

	/**
	 * Segments that need to be downloaded, aka the download cache.
	 */
	List<IEngVirtuosoFileSegment> mDownloadCache = null;
	
	
	
	/**
	 * True if this asset has any kind of content protection indicated
	 */
	boolean mHasContentProtection;
	
	/**
	 * True if this asset has content protection that is not supported by the device
	 */
	boolean mHasUnsupportedContentProtection;
	
	/**
	 * True once licenses have been downloaded
	 */
	boolean mLicensesHaveBeenDownloaded;
	
	/**
	 * The supported content protection uuid
	 */
	String mSupportedContentProtectionUuid;
	
	/**
	 * Stats used to do proportional and resource checking calculations
	 */
	SegmentSizeStats sizeStats = new SegmentSizeStats();

	
	/**
	 * To be used during a local context of updating with server information on the error field
	 * with a goal of using it to correct the currentSize as we determine theoretical download
	 * size.
	 */
	CommonUtil.AtomicDouble mTempCumulative = new CommonUtil.AtomicDouble(0.0);
	
	/**
	 * Cache of the last existing state of segments.
	 */
	HashMap<String, ExistingSegmentState> oldSegmentStates = null;

	/**
	 * Factory creation method for default HLS type
	 * @param aAssetId the asset id
	 * @param aDownloadEncryptionkeys whether corresponding encryptions should also be downloaded for encrypted content
	 * @param aType The manifest playlist type
	 * @param aVersion Full string  of the version
	 */
	@NonNull
	public static VirtuosoSegmentedFile hlsSegmentedFile(String aAssetId, String aMetadata, boolean aDownloadEncryptionkeys, String aType, String aVersion)
	{
		// Passes 6, the HLS subtype; createPlaylistFile and createFastplayPlaylistFile switch on
		// 6, 7 and 8 for HLS, HSS and DASH respectively.
		return new VirtuosoSegmentedFile(aAssetId, aMetadata, aDownloadEncryptionkeys, aType, aVersion, 6);
	}
	
	/**
	 * Factory creation method for default HLS type
	 * @param aAssetId the asset id
	 * @param aDownloadEncryptionkeys whether corresponding encryptions should also be downloaded for encrypted content
	 * @param addToQueue whether content should be added to the download queue when constructed
	 */
	@NonNull
	public static VirtuosoSegmentedFile hlsSegmentedFile(String aAssetId, String aMetadata, boolean aDownloadEncryptionkeys, boolean addToQueue)
	{
		// The three-argument constructor forces mDownloadEncryptionFrags to false and the version
		// to 2, so the caller's encryption choice is reapplied right after construction.
		VirtuosoSegmentedFile aFile = new VirtuosoSegmentedFile(aAssetId, aMetadata, 6);
		aFile.mDownloadEncryptionFrags = aDownloadEncryptionkeys;
		aFile.iAddToQueue = addToQueue;
		return aFile;
	}
	
	/**
	 * Creates an HSS segmented file
	 * @param aAssetId the asset id
	 * @param addToQueue whether content should be added to the download queue when constructed
	 */
	@NonNull
	public static VirtuosoSegmentedFile hssSegmentedFile(String aAssetId, String aMetadata, boolean addToQueue)
	{
		// Subtype 7 is the HSS type; segmentedFileType returns it unchanged and
		// createFastplayPlaylistFile refuses it because HSS has no fastplay playlist.
		VirtuosoSegmentedFile aFile = new VirtuosoSegmentedFile(aAssetId, aMetadata, 7);
		aFile.iAddToQueue = addToQueue;
		return aFile;
	}
	
	
	/**
	 * Creates a DASH segmented file
	 * @param aAssetId the asset id
	 * @param aMetaData the asset metadata
	 * @param addToQueue whether content should be added to the download queue when constructed
	 */
	@NonNull
	public static VirtuosoSegmentedFile mpdSegmentedFile(String aAssetId, String aMetaData, boolean addToQueue) 
	{
		// Subtype 8 is the DASH type; initDownloadSegmentProvider only runs its fastplay reset for
		// this content type.
		VirtuosoSegmentedFile aFile = new VirtuosoSegmentedFile(aAssetId, aMetaData, 8);
		aFile.iAddToQueue = addToQueue;
		return aFile;
	}
	

	/**
	 * Default constructor for a generic segmented file
	 */
	VirtuosoSegmentedFile()
	{	
		// Subtype 4 is the generic value; segmentedFileType maps it to 6, or to 7 once an audio
		// bitrate greater than zero is known.
		this(4);
	}
	
	
	private VirtuosoSegmentedFile(int aSubtype)
	{
		// Type 4 with the given subtype. Expected size starts at 0 and content length at -1, so
		// real values come later from a populate call or from a database row through refresh.
		super(4, aSubtype);
		iExpectedSize = 0;
		iContentLength = -1;
		iCurrentSize.set(0);
		// Defaults for an on-demand playlist; the public HLS factory and setPlaylistAndVersion
		// overwrite them, and refresh reads them from the row.
		iPlaylistType = "VOD"; //$NON-NLS-1$
		iVersion = "3";//$NON-NLS-1$
		iFileState = new SegmentedFileState();
	}
		
	/**
	 * @param aAssetId the asset id
	 * @param aDownloadEncryptionkeys whether corresponding encryptions should also be downloaded for encrypted content
	 * @param aType The manifest playlist type of on demand, live etc
	 * @param aVersion The full version string
	 * @param aSubtype the agreed subtype for children
	 */
	private VirtuosoSegmentedFile(String aAssetId, String aMetadata, boolean aDownloadEncryptionkeys, String aType, String aVersion, int aSubtype)
	{
		this(aSubtype);
		// An empty or null asset id is rejected before any field is assigned, so a thrown
		// constructor never leaves a half-filled asset.
		if(TextUtils.isEmpty(aAssetId))
			throw new IllegalArgumentException("aAssetId must be provided"); //$NON-NLS-1$
		iAssetId = aAssetId;
		iMetaData = aMetadata;
		mDownloadEncryptionFrags = aDownloadEncryptionkeys;
		iPlaylistType = aType;
		iVersion = aVersion;
		// Replaces the state the delegated constructor already created; both are fresh, so all
		// counters still start at zero.
		iFileState = new SegmentedFileState();
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("created new HLS asset with download encryption [" + mDownloadEncryptionFrags + "]"  //$NON-NLS-1$ //$NON-NLS-2$
					+ " type [" + iPlaylistType + "]" //$NON-NLS-1$ //$NON-NLS-2$
					+ " version [" + iVersion + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Subtype element of constructor must be provided
	 * @param aAssetId the asset id
	 */
	private VirtuosoSegmentedFile(String aAssetId, String aMetadata, int aSubtype)
	{
		this(aSubtype);
		if(TextUtils.isEmpty(aAssetId))
			throw new IllegalArgumentException("aAssetId must be provided"); //$NON-NLS-1$
		iAssetId = aAssetId;
		iMetaData = aMetadata;
		// Non-HLS-typed defaults: encryption key segments are not downloaded and the version reads
		// 2 unless a factory or setPlaylistAndVersion sets another.
		mDownloadEncryptionFrags = false;
		iVersion = "2";//$NON-NLS-1$
		iFileState = new SegmentedFileState();
	}     
	
	/**
	 * Create from a parcel
	 */
	public VirtuosoSegmentedFile(Parcel in)
	{
		// The state must exist before readFromParcel runs, because it writes fragment counts
		// straight into it. This constructor does not delegate to the subtype constructor, so
		// version, playlist type, counters and sizes come only from the parcel.
		iFileState = new SegmentedFileState();
    	readFromParcel(in);
	}
	
	/**
	 * Create from database cursor.
	 */
	VirtuosoSegmentedFile(Cursor c)
	{		
		// The subtype column selects the constructor defaults, then refresh overwrites almost
		// every field from the same row, replacing the state again with a fresh one first.
		this(c.getInt(c.getColumnIndex("subContentType")));
		iFileState = new SegmentedFileState();
		refresh(c);
	}
	
	
	/**
	 * Determine if a local download is gzipped.
	 */
	private boolean isGZipBytes(byte[] tmpBytes)
	{
		// Compares the first two bytes with the gzip header; GZIP_MAGIC is held little-endian, so
		// its low byte is the first byte of a stream. The array needs at least two bytes; refresh
		// calls this inside a try block that logs any failure.
		return tmpBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC) &&
				tmpBytes[1] == (byte) ((GZIPInputStream.GZIP_MAGIC) >> 8);
	}

	/**
	 * Gzips the string's bytes in the platform default charset; used for the manifest_string
	 * column in getContentValues and the manifest bytes in writeToParcel.
	 */
	private static byte[] compress(String str) throws IOException
	{
	    // The string length is only an initial capacity hint for the buffer; the compressed output
	    // is usually smaller and the buffer grows if it is not.
	    ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
	    GZIPOutputStream gzip = new GZIPOutputStream(obj);
	    gzip.write(str.getBytes());
	    // Closing the gzip stream writes its trailer, so the byte array must be taken after close;
	    // taking it before would give a truncated stream.
	    gzip.close();
	    byte[] compressed = obj.toByteArray();
	    obj.close();
	    return compressed;
	}


	/**
	 * Inverse of compress: inflates the whole stream into memory and decodes it at the end in the
	 * platform default charset. Throws IOException when the bytes are not valid gzip.
	 */
	public static String decompress(byte[] compressed) throws IOException
	{
	    // A small read buffer only changes how many reads are made; the output stream grows to the
	    // full inflated size regardless.
	    final int BUFFER_SIZE = 32;
	    ByteArrayInputStream obj = new ByteArrayInputStream(compressed);
	    GZIPInputStream gis = new GZIPInputStream(obj, BUFFER_SIZE);
	    // collect all bytes before decoding so multi-byte characters are not split
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] data = new byte[BUFFER_SIZE];
	    int bytesRead;
	    while ((bytesRead = gis.read(data)) != -1) 
	    {
	        out.write(data, 0, bytesRead);
	    }
	    gis.close();
	    obj.close();
	    return new String(out.toByteArray());
	}
	

	/**
	 * Before we add the download, check the status of an existing asset with the same uuid.
	 * 
	 * @param aResolver resolver used to query the file table
	 * @return true if the asset may be added
	 */
	private boolean verifyCanAdd(ContentResolver aResolver)
	{
		// Looks up this asset's row in the file table by uuid and allows segment insertion only
		// when its stored errorType is in the allow-list below. A null cursor, an empty cursor or
		// any exception yields false, which makes insertion methods add nothing.
		Cursor cursor = null;
		try
		{
			cursor = aResolver.query(Uri.parse(File.FileColumns.CONTENT_URI(clientProviderAuth())+ "/cid/" + iUuid),//$NON-NLS-1$
			                         new String[]{"_id", "errorType"},//$NON-NLS-1$
			                         null,
			                         null,
			                         null);

			if(cursor != null && cursor.moveToFirst())
			{
				int status = (int) cursor.getLong(cursor.getColumnIndex("errorType"));
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("Current asset status is: " + status);  //$NON-NLS-1$
				}
				// The allow-list includes 19, which refreshLicenses treats as an asset waiting on
				// licenses, and -1, which getNextDownloadSegment treats as parsing still in
				// progress. Every other status blocks insertion.
				switch(status)
				{
				case 19:
				case -3:
				case -2:
				case -1:
				case 0:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					return true;
				default:
					return false;
				}
			}
			else
			{
				if(cursor == null)
				{
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was null");  //$NON-NLS-1$
				}
				else
				{
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was empty.");  //$NON-NLS-1$
				}
				return false;
			}
		}
		catch(Exception ex)
		{
			
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.e("error verifying HLS file instance", ex); //$NON-NLS-1$
			return false;
		}
		finally
		{
			// The cursor is closed on every path, including the early returns inside the switch.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}
	
	
	/**
	 * Since fragment descriptors aren't created for all fragment types
	 * we have a default generate
	 */
	private ContentValues generateContentValues(String aFragmentUrl)
	{
		// Base row for a new segment: pending, status 1, unknown expected size (-1), no completion
		// time and zero bytes. Status 1 is the value refreshLicenses uses for rows that have not
		// started.
		ContentValues cv = new ContentValues();
        cv.put("assetUrl",aFragmentUrl);
        cv.put("completeTime",-1);
        cv.put("currentSize",0);
        cv.put("expectedSize",-1);
        cv.put("errorType",1);
        cv.put("pending", 1);
        cv.put("parentUuid",iUuid);

        return cv;
	}
	
	
	/**
	 * Since we have a fragment, create content key values based on it.
	 */
	private ContentValues generateContentValues(FragDescriptor aFrag, Context aContext, ContentResolver aResolver)
	{
		// Extends the base row with every descriptor field and then applies the special cases for
		// raw, license and fastplay rows, in that order.
		ContentValues vals = generateContentValues(aFrag.iRemoteUrl);
        vals.put("duration", aFrag.iDuration);
        vals.put("enc_fragment", aFrag.iIsEncryption ? 1 : 0);
        vals.put("enc_data", aFrag.iExtra);
        vals.put("enc_method", aFrag.iEncryptionMethod);
        
        vals.put("isRaw", aFrag.iIsRaw ? 1 : 0);
        vals.put("rawTag", aFrag.iRawTag);
        vals.put("rawData", aFrag.iRawData);
        vals.put("fileType", aFrag.iFileType);
        vals.put("fileSubtype", aFrag.iFileSubtype);
        vals.put("rawAttribs", aFrag.iRawAttributes);
        // License rows (type 7) store -1 as rawParent so they are not attached to any element of
        // the DASH tree.
        if(aFrag.iFileType != 7)
        {
        	vals.put("rawParent", aFrag.iRawParent);
        }
        else
        {
        	vals.put("rawParent", -1);
        }
        vals.put("rawId", aFrag.iRawId);
        vals.put("containsAd", 0);
        
        // Raw rows are manifest structure and are never downloaded, so pending is cleared;
        // refreshDownloadCache selects only pending=1 and isRaw=0 rows.
        if(aFrag.iIsRaw)
        {
            vals.put("pending", 0);
        }
        // A license already retrieved is stored as status 10 with creation and completion times in
        // seconds; fetchLicenses counts such rows as done without fetching.
        if(aFrag.iFileType == 7)
        {
        	if(aFrag.iLicenseRetrieved)
        	{
        		vals.put("errorType", 10);
	        	vals.put("creationTime", (System.currentTimeMillis()/1000));
	        	vals.put("completeTime", (System.currentTimeMillis()/1000));
        	}
        	else
        	{
        		vals.put("errorType", aFrag.iRawParent);
        	}
        }
        
        vals.put("fastplay", aFrag.iFastPlayType);
        vals.put("fpBitRate", aFrag.iFastPlayRate);
        // Only fastplay rows with a positive size override the -1 expected size; regular segments
        // learn their size during download.
        if(aFrag.iFastPlayType != 0  && aFrag.iExpectedSize > 0)
        {
        	vals.put("expectedSize", aFrag.iExpectedSize);
        }

        // segIndx orders rows in every download and paging query, ahead of _id.
        vals.put("segIndx", aFrag.iIndex);
        return vals;
	}


	/**
	 * When we parse out specialized information into the root manifest table, this is used
	 * to insert the matching line
	 */
	private void addRootManifestLine(Context aContext, Object aInfoObject)
	{
		// Writes one row to the root manifest table for this uuid from a playlist or media info
		// object. A null info object writes nothing, a null context throws, and insert failures
		// are logged and swallowed.
		if(aContext == null)
			throw new IllegalArgumentException("Invalid Context");  //$NON-NLS-1$
		if(aInfoObject != null)
		{
			String line = null;
			String lang = null;
			String sub_folder = null;
			// Type 2 is the default used for playlist info; media info supplies its own manifest
			// type, language and subfolder instead.
			int type = 2;
			if(aInfoObject instanceof HlsPlaylistInfo)
			{
				line = ((HlsPlaylistInfo)aInfoObject).getLine();
			}
			else if(aInfoObject instanceof HlsMediaInfo)
			{
				HlsMediaInfo h = (HlsMediaInfo)aInfoObject;
				line = h.getLineWithUriTag();
				lang = h.getLanguage();
				type = h.getManifestType();
				sub_folder = h.getSubFolder();
			}
			// Any other info class, or an info object with an empty line, leaves line empty and
			// nothing is inserted.
			if(!TextUtils.isEmpty(line))
			{
				ContentResolver r = aContext.getContentResolver();
				
				ContentValues cv = new ContentValues();
				cv.put("uuid",iUuid);
				cv.put("line", line);
				cv.put("lang", lang);
				cv.put("sub_folder", sub_folder);
				cv.put("type", type);
				
				try
				{
					
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.d("Inserting root manifest into " + iUuid+ " info for: " + line);  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					}
					r.insert(RootManifest.RootManifestColumns.CONTENT_URI(clientProviderAuth()), cv);
					
				}
				catch(Exception ex)
				{
					
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
						CnCLogger.Log.e("Root Manifest insertion failed", ex); //$NON-NLS-1$
				}
			}		
		}
	}
	
	
	/**
	 * Add a submanifest line to the database
	 */
	private void addSubManifestLine(HlsManifest aManifest, String aFilePath)
	{
		// Records a fastplay submanifest that was written to disk as a raw segment row of file
		// type 10, pointing at the relative file path, with pending cleared and completion time
		// set, so it sits alongside the asset's segments but is never queued for download.
		Context aContext = CommonUtil.getDIAssetHelper().getAppContext();
		ContentValues cv = new ContentValues();
        cv.put("assetUrl", aManifest.mManifest.toString());
        cv.put("completeTime", -1);
        cv.put("currentSize", 0);
        cv.put("expectedSize", -1);
        cv.put("errorType",0);
        cv.put("filePath",aFilePath);
        cv.put("pending", 0);
        cv.put("parentUuid",iUuid);
        
        cv.put("duration", 0);
        cv.put("enc_fragment", 0);
        cv.put("isRaw", 1);
        cv.put("fileType", 10);
        cv.put("rawParent", -1);
        cv.put("containsAd", 0);        
        cv.put("creationTime", (System.currentTimeMillis()/1000));
        cv.put("completeTime", (System.currentTimeMillis()/1000));
        
        Uri um = aContext.getContentResolver().insert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()),cv);
		if(um == null && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
		{
			CnCLogger.Log.w("Failed to add submanifest for fastplay"); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Takes a set of fragments describing segments and creates associated file segments to download
	 * @param aFragments the fragment descriptors
	 * @param includeRawSegments True if raw segments should be processed
	 * @return the created segments
	 */
	private List<ISegment> createFragmentsFromSegmentDescriptors(List<FragDescriptor> aFragments, boolean includeRawSegments)
	{
		// Builds segment objects in memory without touching the database; only the counters in
		// iFileState change. With includeRawSegments false, raw descriptors are neither turned
		// into segments nor counted.
		if(aFragments == null)
		{
			throw new IllegalArgumentException("aFragments cannot be null"); //$NON-NLS-1$
		}
		int count = 0;
		int videoCount = 0;
		List<ISegment> fragments = new ArrayList<>();
		
		for(int i = 0; i < aFragments.size(); i++)
		{
			FragDescriptor f = aFragments.get(i);
			if(!includeRawSegments && f.iIsRaw)
			{
				continue;
			}
			fragments.add(new VirtuosoFileSegment(f, this));
			count++;
			if(f.iFileType == 2)
			{
				videoCount++;
			}
		
		}
		// Totals are added to rather than replaced, so building segments twice from the same
		// manifest counts them twice.
		iFileState.iFragmentCount += count; 
		iFileState.iVideoFragmentCount += videoCount;

		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " addSegmentDescriptors: Added total frags " + count + " of which video are " + videoCount);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return fragments;

	}
    
    /** private method: Handle inserting fragment URLs into a file.
     *
     * This only called internally by various other methods.
     * The fragments are inserted in batches of 250 to keep memory use low
     * for large manifests.
     *
     * @param aFragments the fragment descriptors to insert
     * @return the number of fragment descriptors added
     */
    private int addSegmentDescriptors(@NonNull List<FragDescriptor> aFragments, boolean incrementFragCount,
                                      @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) {
        // Main insertion path. After verifyCanAdd passes, descriptors are sent through one
        // ContentProviderClient with bulkInsert and the number of rows actually inserted is
        // returned. A batch that inserts fewer rows than it sent ends the loop; callers compare
        // the result with the list size to detect failure.
        if( aFragments != null ) {
            Context context = CommonUtil.getDIAssetHelper().getAppContext();
            // A missing application context throws IllegalArgumentException instead of silently
            // inserting nothing.
            if( context != null ) {
                ContentResolver cr = context.getContentResolver();
                int ret = 0;
                int batchSize = 250;
                int totalFragCount = 0;
                int totalVideoFragCount = 0;
                // When the asset's stored status forbids adding, nothing is inserted and 0 is
                // returned; if incrementFragCount is set the unchanged counts are still persisted.
                if( verifyCanAdd(cr) ) {
                    int length = aFragments.size();
                    int start = 0;
                    // end is exclusive. Example: for 600 descriptors the batches cover [0,250),
                    // [250,500) and [500,600).
                    int end = Math.min (batchSize, length);
                    // if we have a live observer registered it is called back
                    // for each segment before it is inserted
                    boolean observer = false;
                    // The observer's answer is read once per call, so registering an observer
                    // halfway through an insertion takes effect on the next call.
                    if (populateObserver != null && populateObserver.manifestObserverRegistered())
                        observer = true;
                    
                    // One wrapper is reused for every observer callback and only its descriptor
                    // field changes, so an observer should not keep the reference beyond the call.
                    FDWrapper fat = new FDWrapper();
                    fat.parentUUid = iUuid;

                    ContentProviderClient client = null;
                    try {
                        client = cr.acquireContentProviderClient(clientProviderAuth());
                        while( start < length ) {
                            ContentValues[] values;
                            int fragCount = 0;
                            int videoFragCount = 0;
                            int count = 0;

                            // subList is a view of the caller's list; a url changed by the
                            // observer is therefore also changed in that list, and later calls
                            // such as updateSegmentDescriptorsForFastPlay see it.
                            List<FragDescriptor> descriptors = aFragments.subList(start, end);
                            values = new ContentValues[descriptors.size()];
                            for( int i = 0; i< descriptors.size(); i++ ) {
                                FragDescriptor fd = descriptors.get(i);
                                
                                // only do this when an observer is registered
                                if (!fd.iIsRaw && observer) {
                                    fat.descriptor = fd;                            
                                    // if the remote URL has changed by going through the callback
                                    // modify the descriptor to use the new one
                                    String newURL = populateObserver.addingSegment(fat);
                                    // Only a non-empty, different url replaces the descriptor's
                                    // url; returning null, an empty string or the same url keeps
                                    // the original.
                                    if (!TextUtils.isEmpty(newURL) && !newURL.equals(fd.iRemoteUrl)) {
                                        fd.iRemoteUrl = newURL;
                                    }
                                }
                                
                                values[i] = generateContentValues(fd, context, cr);
                                if(Log.shouldLog(CnCLogLevel.VERBOSE)) {
                                    String logString = "Adding Segment Values: ";
                                    logString += values[i].toString();
                                    Log.v("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: " + logString);
                                }
                                // Raw rows are inserted but not counted; video rows (type 2) are
                                // also counted separately, feeding the video progress totals.
                                if(!descriptors.get(i).iIsRaw) {
                                    fragCount++;
                                    // file type 2: video segment
                                    if(descriptors.get(i).iFileType == 2) {
                                        videoFragCount++;
                                    }
                                }
                            }
                            // bulkInsert returns the number of rows written; start advances by
                            // that number rather than by the batch size.
                            count = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), values);
                            start += count;
                            ret += count;
                            totalFragCount += fragCount;
                            totalVideoFragCount += videoFragCount;
                            // A short insert ends the loop by jumping start to the end, so ret
                            // then reports fewer rows than requested and callers throw.
                            if( count != values.length ) {
                                if(Log.shouldLog(CnCLogLevel.INFO)) {
                                    String message = "Could not add fragments for asset";
                                    Log.i(message);
                                }
                                start = length;
                            }
                            // The next window starts where the inserted rows ended and is capped
                            // at the list length.
                            end = Math.min(start + batchSize, length);

                        }
                    }
                    catch(Exception e) {
                        // An exception stops batching; rows already inserted stay in the table and
                        // ret counts only them.
                        if(Log.shouldLog(CnCLogLevel.ERROR)) {
                            String message = "failure bulk insert on fragment list";
                            Log.e(message, e);
                        }
                    }
                    finally {
                        // The client is released on every path once it was acquired, including
                        // after an exception.
                        if (client != null) {
                            client.release();
                        }
                    }
                }
                else{
                    if(Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        String message = "Failed to pass verifyCanAdd() check!";
                        Log.d(message);
                    }
                }
                // Fastplay additions pass false so their rows do not raise the download totals
                // used for progress and segment weight.
                if (incrementFragCount) {
                    iFileState.iFragmentCount += totalFragCount;
                    iFileState.iVideoFragmentCount += totalVideoFragCount;
                    
                    if(Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        String message = "AssetUuid" + getUuid().toString() +
                                " addSegmentDescriptors: Added total frags " + totalFragCount + " of which video are " + totalVideoFragCount;
                        Log.d(message);
                    }
                    // The new totals are saved through the asset manager at once, so the file row
                    // and the in-memory counts agree.
                    persistSegmentCounts();
                }
                return ret;
            }
            else{
                throw new IllegalArgumentException("Invalid Context");
            }
        }
        // Reached only when aFragments is null; the @NonNull annotation does not stop a null from
        // arriving at run time.
        throw new IllegalArgumentException("aFragments cannot be null");
    }
    
    private void persistSegmentCounts() {
        // Hands the whole asset to the asset manager's parser update; which columns it writes is
        // decided there.
        CommonUtil.getDIAssetHelper().getAssetManager().updateFromParser(this);
    }
    
    private int updateSegmentDescriptorsForFastPlay(List<FragDescriptor> aFragments) {
        // Marks rows that already exist as fastplay rows: each descriptor is matched by parent
        // uuid and url (plus enc_data for key rows) and receives the fastplay type, rate and any
        // positive expected size. Returns the total number of rows updated; callers compare it
        // with the list size.
        int ret = 0;
        Context context = CommonUtil.getDIAssetHelper().getAppContext();
        ContentResolver cr = context.getContentResolver();
        String[] args;
        String where;
        Uri target = FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth());
        for(FragDescriptor fd : aFragments) {
            if(!fd.iIsRaw) {
                if(fd.iIsEncryption) {
                    where = "parentUuid=? AND enc_fragment=1 AND assetUrl=? AND enc_data=?";
                    args = new String[]{iUuid, fd.iRemoteUrl, fd.iExtra};
                } else {
                    where = "parentUuid=? AND isRaw=0 AND assetUrl=?";
                    args = new String[]{iUuid, fd.iRemoteUrl};
                }
            } else {
                // only raw segments of file type 7 are updated
                if(fd.iFileType != 7) {
                    // Skipped raw descriptors add nothing to the returned total, so a list that
                    // contains raw rows of other types never matches its size.
                    continue;
                }
                where = "parentUuid=? AND isRaw=1 AND assetUrl=?";
                args = new String[]{iUuid, fd.iRemoteUrl};
            }
            ContentValues values = new ContentValues();
            values.put("fastplay", fd.iFastPlayType);
            values.put("fpBitRate", fd.iFastPlayRate);
            // A positive expected size is written only when known, so an unknown size does not
            // overwrite one learned from a download.
            if (fd.iExpectedSize > 0){
            	values.put("expectedSize", fd.iExpectedSize);
            }

            int count = cr.update(target, values, where, args);
            ret += count;
            // A count other than one is only logged; the number is still added to the total, so a
            // url matched by two rows raises the total by two.
            if(count!=1) {
                if(Log.shouldLog(CnCLogLevel.WARN)) {
                    String message = "Fastplay segment update matched more than one segment!";
                    Log.w(message);
                }
            }
        }
        if (ret > 0) {
        	// Observers of the fastplay uri are notified once per call after all updates, not once
        	// per row.
        	Uri fastplayUpdate = Uri.parse("content://"+clientProviderAuth()+"/assets/fastplay");
        	cr.notifyChange(fastplayUpdate, null);
        }
        return ret;
    }
    
    private void refreshDownloadCache(Context context, Set<Integer> loadedids)
    {
        // Refills mDownloadCache with up to DOWNLOAD_CACHE rows that are pending, non-raw, not
        // fastplay-only and not at status 10, skipping ids the caller already holds. When every
        // returned row was already held, the query window is widened and repeated, up to eight
        // times the cache size.
        if(context != null)
        {
            ContentResolver cr = context.getContentResolver();
            // The cache is cleared before each query regardless of this check, so any leftover
            // entries are discarded.
            if(mDownloadCache.size()>0) {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                    String message = "ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ";
                    Log.d(message);
                }
            }
            Cursor downloadCursor = null;
            boolean complete = false;
            // Multiplier for the LIMIT; each retry asks for DOWNLOAD_CACHE times this many rows.
            int count = 1;
            while(!complete){
                try{
                    mDownloadCache.clear();
                    // Lower errorType values come first, then manifest order by segIndx, then
                    // insertion order by _id.
                    String downOrder = "errorType ASC, segIndx ASC, _id ASC LIMIT 0, " + DOWNLOAD_CACHE*count;
                    String segWhere = "isRaw=0 AND fastplay!=2 AND errorType<>10 AND pending=1";

                    downloadCursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + iUuid),
                            null, segWhere, null, downOrder);
                    int reject = 0;
                    if(downloadCursor!=null && downloadCursor.moveToFirst()){
                        int segColumn = downloadCursor.getColumnIndex("_id");
                        do{
                            int segment = downloadCursor.getInt(segColumn);
                            // Ids already handed out to download workers are counted as rejects
                            // instead of being cached a second time.
                            if(loadedids.contains(segment))
                            {
                                reject++;
                                if (Log.shouldLog(CnCLogLevel.VERBOSE)) {
                                    Log.v("segment : " + segment + " for [" + iUuid + "] already loaded!! discarding...");
                                }
                            }else{
                            	VirtuosoFileSegment segFactory = new VirtuosoFileSegment(downloadCursor, this);
                                mDownloadCache.add(segFactory);
                            }
                            
                          }while(downloadCursor.moveToNext() && (mDownloadCache.size() < DOWNLOAD_CACHE));

                        // all rows were already loaded: widen the window and query again
                        if(reject==downloadCursor.getCount() && count<8) {
                            // Example: with a cache of 10 and 10 rows that are all held already,
                            // the next pass asks for 20 rows; after the multiplier reaches 8 the
                            // loop stops even if every row was rejected. The cursor is closed here
                            // because the finally block closes it only when complete.
                            count++;
                            downloadCursor.close();
                        }
                        else {
                            complete = true;
                        }
                        if (Log.shouldLog(CnCLogLevel.DEBUG)) {
                            Log.d("Reject count / returned on download cursor: " + reject + " / " + mDownloadCache.size());
                        }
                    }
                    else {
                        complete = true;
                    }
                }
                catch(Exception e){
                    if(Log.shouldLog(CnCLogLevel.ERROR)) {
                        String message = "problem refreshCursor for [" + iUuid + "]";
                        Log.e(message, e);
                    }
                    // A query error ends the loop; the cache keeps whatever was added before the
                    // failure.
                    complete = true;
                }
                finally {
                    // Only the final cursor is closed in finally; cursors of retry passes were
                    // closed before looping.
                    if (complete) {
                        if(downloadCursor != null && !downloadCursor.isClosed()) {
                            downloadCursor.close();
                        }
                    }
                }   
            }
        }
        else{
            throw new IllegalArgumentException("Invalid Context");
        }
    }
    
    /** Generate a query string to be used for  querying the database with type queries
     *
     * @param type attribute value for 'type' of file (cannot be null, not empty if subtype is)
     * @param subType attribute value for sub type
     * @return the query string
     */
    private static String queryFromTypeInfo(String type, String subType)
    {
        // Builds the selection that argsFromTypeInfo fills. Type and subtype together give two
        // placeholders, subtype alone one, and otherwise type alone, so both helpers must choose
        // the same case or the argument count will not match.
        String ret = "fileType=?"; // Default is find all matching just based on type with 1 arg
        
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType)) {
            // Case where both type and subtype provided - 2 args
            ret = "fileType=? AND fileSubtype=?"; 
        }
        else if (!TextUtils.isEmpty(subType)) {
            // Case where only sub type provided - 1 arg
            ret = "fileSubtype=?";
        }
        
        return ret;
    }
    
    /** Generates a list of arguments for the type info query
     *
     * @param type attribute value for 'type' of file (cannot be null, not empty if subtype is)
     * @param subType attribute value for sub type
     * @return array of arguments for the query
     */
    private static String[] argsFromTypeInfo(String type, String subType)
    {
        // Mirrors queryFromTypeInfo case by case. With neither value set it returns a single null
        // or empty argument for fileType=?; getSegmentsForTypes rejects that case before calling.
        String[] ret;
        
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType)) {
            ret = new String[2];
            ret[0] = type;
            ret[1] = subType;
        }
        else if (!TextUtils.isEmpty(subType)) {
            ret = new String[1];
            ret [0] = subType;
        }
        else {
            ret = new String[1];
            ret [0] = type;
        }
        
        return ret;
    }
    
    /** Method to create a path for local storage of a segmented file.
     *
     * @param fragmentUrl remote url of the segment file
     * @param fragmentId the id for the segment to be downloaded
     * @param parentBasepath the base path for the parent asset
     * @param subtype the file sub type
     * @param isEncryptedSegment flag indicating whether or not the segment url is encrypted
     * @param fastplayType value of the fastplay property from the file
     * @param containsAd flag indicating that one of the segments is a dynamically inserted ad.
     * @return path to be used for downloading the segment
     */
    public static String generateSegmentFilePath(String fragmentUrl, int fragmentId, String parentBasepath, String subtype, boolean isEncryptedSegment, int fastplayType, boolean containsAd) {
        // The subtype expands to folder or folder/templated-subfolder through fullSubtypePath.
        // Fastplay-only segments (type 2) go under an extra fp folder. Example: subtype 0/audio-en
        // followed by the templated marker gives 0/audio-en, or fp/0/audio-en for a fastplay-only
        // segment.
        String folderChunk = VirtuosoFileSegment.fullSubtypePath(subtype);
         
        if (fastplayType == 2) {
        	folderChunk = "fp" + (folderChunk != null ? ("/" + folderChunk) : "");
        }
        
        String path = generatePathForSegmentInFile(fragmentUrl, folderChunk, fragmentId, parentBasepath, containsAd);
        
        // Key rows reuse the computed directory but take a fixed name, key<id>.key, instead of the
        // url-derived file name; for id 7 the file is key7.key.
        if (path != null && isEncryptedSegment) {
            path = path.substring(0, path.lastIndexOf("/")) + "/key" + fragmentId + ".key";
        }
        
        return path;  
    }
    
    private static String generatePathForSegmentInFile(String aFragmentUrl, String subfolder, int aFragmentId, String parentBasepath, boolean containsAd) {
        // Builds parentBasepath + subfolder/ + <id>-<url file name> and creates the subfolder on
        // disk first. Returns null for an empty url or when the url cannot be parsed.
        if( TextUtils.isEmpty(aFragmentUrl) ) 
            return null;
        String filename = null;
        try {
            StringBuilder buf = new StringBuilder();
            // parentBasepath is appended as given; getLocalBaseDir supplies it with a trailing
            // slash so no separator is added here.
            buf.append(parentBasepath);
            if(subfolder != null)
            {
                buf.append(subfolder);
                buf.append("/");
                // must create the directory before we return, or writes will fail
                java.io.File dir = new java.io.File(buf.toString());
                if (!dir.exists()) { 
                    if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                        Log.d("Creating directory: " + buf.toString());
                    }
                    // A failed mkdirs is only logged; the path is still returned and the later
                    // write will fail instead.
                    try {
                        // catch permission security exception
                        if (!dir.mkdirs()) {
                            if(Log.shouldLog(CnCLogLevel.DEBUG)) {
                                Log.d("Did not create directory: " + buf.toString());
                            }
                        }
                    }
                    catch (java.lang.SecurityException ex) {
                        if(Log.shouldLog(CnCLogLevel.ERROR)) {
                            String message = "This exception has been handled gracefully.  Logging for tracking purposes.";
                            Log.e(message, ex);
                        }
                    }
                }
            }
            
            // The segment's database id starts the name, so names stay unique in one folder even
            // when several urls end with the same file name.
            filename = Integer.toString(aFragmentId);
            // Ad segments get a random part in their name to avoid name collisions.
            if (containsAd) {
                // substring(14) drops the first part of the random UUID text and keeps the rest as
                // a collision guard, so repeated ad segments with the same id and url get
                // different names.
                filename = "ad-" + UUID.randomUUID().toString().substring(14)+"-"+filename;
            }
            // A malformed url throws here and the catch returns null; the folder may already have
            // been created.
            java.net.URL furl = new java.net.URL(aFragmentUrl);
            String fpath = furl.getPath();
            // Example: url path /media/seg_5.ts gives seg_5.ts, so id 12 yields 12-seg_5.ts. After
            // the increment offset is always at least 0, so the check below always passes.
            int offset = fpath.lastIndexOf("/");
            offset++;
            String fstr = null;
            if(offset >= 0)
                fstr = fpath.substring(offset);
            
            // A url path ending in a slash has no file name, so .ts is appended instead; for id 12
            // the name becomes 12.ts.
            if (!TextUtils.isEmpty(fstr)) {
                filename = filename + "-" + fstr;
            }
            else {
                filename = filename + ".ts";
            }
            buf.append(filename);
            
            filename = buf.toString();
        }
        catch (Exception ex) {
            if(Log.shouldLog(CnCLogLevel.ERROR)) {
                String message = "This exception was eaten with no action.  Logging for tracking purposes.";
                Log.e(message, new Object[]{ex});
            }
            filename = null;
        }
        return filename;    
    }

    /**
     * Loads the state of the already stored non-raw segments, keyed by their remote url.
     */
    private void prepareForUpdate(ContentResolver cr)
    {
        // Loads once the state of every non-raw row of this asset into oldSegmentStates, keyed by
        // assetUrl. While the map exists later calls do nothing; on any exception the map is set
        // back to null and populateUpdate then works with an empty map.
        if(null == oldSegmentStates)
        {
            // projection for what we need
            String[] projection = new String[]{"assetUrl","expectedSize","currentSize","filePath","errorType", "httpStatusCode", "contentLength", "mimeType"};

            Cursor c = null;
            try {
                oldSegmentStates = new HashMap<>();
                // CONTENT_BY_PARENT_URI has the uuid appended directly, selecting the rows whose
                // parent is this asset.
                c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_BY_PARENT_URI(clientProviderAuth()) + getUuid()), projection, "isRaw=0", null, null);
                boolean more = (null != c);
                if (more & c.moveToFirst()) {
                    int fcol = c.getColumnIndex("assetUrl");
                    int esc = c.getColumnIndex("expectedSize");
                    int csc = c.getColumnIndex("currentSize");
                    int fpc = c.getColumnIndex("filePath");
                    int etc = c.getColumnIndex("errorType");
                    int shc = c.getColumnIndex("httpStatusCode");
                    int clc = c.getColumnIndex("contentLength");
                    int mtc = c.getColumnIndex("mimeType");
                    while (more) {
                        ExistingSegmentState sstate = new ExistingSegmentState();
                        sstate.expectedSize = c.getDouble(esc);
                        sstate.currentSize = c.getDouble(csc);
                        sstate.filePath = c.getString(fpc);
                        sstate.errorType = c.getInt(etc);
                        sstate.statusCode = c.getInt(shc);
                        sstate.contentLength = c.getDouble(clc);
                        sstate.mimeType = c.getString(mtc);
                        String fu = c.getString(fcol);
                        // Duplicate urls overwrite earlier entries, so the last row read for a url
                        // is the one carried over.
                        oldSegmentStates.put(fu, sstate);
                        more = c.moveToNext();
                    }
                }
            } catch (Exception e) {
                oldSegmentStates = null;
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }


    /**
     * Like generateContentValues but for a manifest update: containsAd is 2, the value
     * VirtuosoFileSegment names updating ad, and rawParent is kept for every type. When an earlier
     * row with the same url exists, its sizes, path, status, HTTP code, content length and mime
     * type are copied onto the new row.
     */
    private ContentValues generateUpdateContentValues(FragDescriptor fragDescriptor, ExistingSegmentState existingSegmentState, Context context, ContentResolver cr)
    {
        ContentValues values = generateContentValues(fragDescriptor.iRemoteUrl);
        values.put("duration", fragDescriptor.iDuration);
        values.put("enc_fragment", (fragDescriptor.iIsEncryption)?1:0);
        values.put("enc_data", fragDescriptor.iExtra);
        values.put("enc_method", fragDescriptor.iEncryptionMethod);
        values.put("isRaw", (fragDescriptor.iIsRaw) ? 1 : 0);
        values.put("rawTag", fragDescriptor.iRawTag);
        values.put("rawData", fragDescriptor.iRawData);
        values.put("fileType", fragDescriptor.iFileType);
        values.put("fileSubtype", fragDescriptor.iFileSubtype);
        values.put("rawAttribs", fragDescriptor.iRawAttributes);
        values.put("rawParent", fragDescriptor.iRawParent);
        values.put("rawId", fragDescriptor.iRawId);
        values.put("containsAd", 2);
        values.put("fastplay", fragDescriptor.iFastPlayType);
        values.put("fpBitRate", fragDescriptor.iFastPlayRate);

        //Raw segments are never pending
        if(fragDescriptor.iIsRaw) {
            values.put("pending", 0);
        }

        // License segment that has already been retrieved
        if(fragDescriptor.iFileType == 7 && fragDescriptor.iLicenseRetrieved) {
            values.put("errorType", 10);
            values.put("creationTime", (System.currentTimeMillis()/1000)); //seconds
            values.put("completeTime", (System.currentTimeMillis()/1000)); //seconds
        }

        // The old state is applied last, so it overrides both the pending defaults and the license
        // status set above.
        if(null != existingSegmentState) {
            values.put("expectedSize", existingSegmentState.expectedSize);
            values.put("currentSize", existingSegmentState.currentSize);
            values.put("filePath", existingSegmentState.filePath);
            values.put("errorType", existingSegmentState.errorType);
            values.put("httpStatusCode", existingSegmentState.statusCode);
            values.put("contentLength", existingSegmentState.contentLength);
            values.put("mimeType", existingSegmentState.mimeType);
        }

        return values;
    }

    /**
     * Turns HLS elements into descriptors in manifest order: raw tags (full populate only), a key
     * or license descriptor when the encryption info changes, then the media segment itself. It
     * also sets the protection flags and, outside fastplay mode, raises iDurationSeconds to the
     * summed video duration. A positive fpSegments limits output to that many media elements.
     */
    private List<FragDescriptor> createFragDescriptorsFromHLSManifest(HlsManifest manifest, String baseUrl, int fpSegments) {
        List<Element> elements = manifest.elements();
        // Widevine support on this device: 0 not checked yet, 1 supported, -1 not supported
        int widevineSupport = 0;
        List<ISegment> licenseSegments = null;
        List<FragDescriptor> fragDescriptors = new ArrayList<>();
        float dur = 0f;
        int idx = 0;
        // Encryption info of the last key handled; consecutive elements with equal info produce
        // only one key or license descriptor.
        EncryptionInfo last_info = null;
        for(Element item: elements)
        {
            // Raw tags are copied only for a full populate; fastplay passes a positive count and
            // receives only media, key and license descriptors.
            if(item.hasRawElements() && fpSegments <= 0)
            {
                for(Element raw: item.rawElements())
                {
                    FragDescriptor desc = new FragDescriptor();
                    desc.iIsRaw = true;
                    desc.iRawTag = raw.getTag();
                    // For #EXT-X-MAP the subfolder and a slash are inserted after the fifth
                    // character of the tag data. Example: data abcdefgh with subfolder sub becomes
                    // abcdesub/fgh; getRawData later inserts the row id after that slash.
                    if(raw.getTag().startsWith("#EXT-X-MAP") && !TextUtils.isEmpty(manifest.mSubfolder)) {
                        desc.iRawData = raw.getData().substring(0,5) + manifest.mSubfolder + "/" + raw.getData().substring(5);
                    } else {
                        desc.iRawData = raw.getData();
                    }
                    desc.iFileType = manifest.getManifestType();
                    desc.iFileSubtype = manifest.getSubfolder();
                    desc.iIndex = idx;
                    fragDescriptors.add(desc);
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Raw Manifest Element : t[" + desc.iRawTag + "] d[" + desc.iRawData +"]");
                    }
                }
            }
            String currEIUrl = "";
            String currEIMethod = "";
            if(item.isEncrypted()) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Manifest Element is encrypted");
                }
                // Any encrypted element marks the asset as protected, even when no key or license
                // row is produced for it.
                mHasContentProtection = true;

                EncryptionInfo info = item.getEncryptionInfo();
                // Null info, or info equal to the previous one, adds nothing and leaves last_info
                // as it was.
                if(null == info || info.isEqual(last_info))
                {
                    //We have already created something that covers this, so don't duplicate.
                } else {
                    // A key format signals a DRM declaration; without one the key is a plain key
                    // url downloaded as its own encryption row.
                    if(null != info.getKeyFormat())
                    {
                        Context context = CommonUtil.getApplicationContext();
                        if(licenseSegments == null)
                        {
                            // License rows already stored are read once per call and used to avoid
                            // inserting the same license payload twice.
                            licenseSegments = this.getLicenseSegments(context);
                        }

                        // Only the Widevine key format is handled; any other key format marks the
                        // asset as having unsupported protection.
                        if(info.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
                        {
                            //Check device support only once per manifest
                            if(widevineSupport == 0)
                            {
                                boolean supportedFound = false;
                                // Device support is checked once per manifest through bit 1 of the
                                // license manager flags; below API 18 (JELLY_BEAN_MR2) it counts
                                // as unsupported and no license rows are added.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    ILicenseManager lm = LicenseManager.buildWithAsset(context, this);
                                    int mask = lm.supportedLicenseFlags();
                                    if((mask & 1) > 0)
                                    {
                                        supportedFound = true;
                                    }
                                }

                                if(supportedFound)
                                {
                                    widevineSupport = 1;
                                } else {
                                    widevineSupport = -1;
                                }
                            }

                            //Now handle the widevine declaration if the device supports it
                            if(widevineSupport == 1) {
                                mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                                String licenseUrl = info.getURI().toString();
                                // The data-uri prefix is removed so the stored value is the bare
                                // base64 payload; fetchLicenses decodes values that do not start
                                // with http as init data.
                                licenseUrl = licenseUrl.replace("data:text/plain;base64,", "");

                                if(!TextUtils.isEmpty(licenseUrl))
                                {
                                    boolean foundRequiredLicense = false;
                                    for(ISegment segment: licenseSegments)
                                    {
                                        // Only rows already in the database are compared; a
                                        // license added earlier in this same pass is not in that
                                        // list, so a repeat later in the manifest with different
                                        // info in between is added again.
                                        if(segment.getRemotePath().equals(licenseUrl))
                                        {
                                            foundRequiredLicense = true;
                                            break;
                                        }
                                    }

                                    if(!foundRequiredLicense)
                                    {
                                        // License descriptors are raw, so they are stored without
                                        // being queued for normal download; fetchLicenses
                                        // retrieves them instead.
                                        FragDescriptor desc = new FragDescriptor();
                                        desc.iIsRaw = true;
                                        desc.iFileType = 7;
                                        desc.iRemoteUrl = licenseUrl;
                                        desc.iLicenseRetrieved = false; //don't know
                                        desc.iRawId = -1;
                                        desc.iRawData = UUIDS.WIDEVINE_UUID.toString();
                                        desc.iIndex = idx;
                                        fragDescriptors.add(desc);
                                    }
                                } else {
                                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                                    {
                                        CnCLogger.Log.w("Missing pssh for widevine declaration in HLS manifest: " + info.getURI() + " " + info.getExtra());
                                    }
                                }
                            }
                        } else {
                            //Key format is not a widevine declaration
                            mHasUnsupportedContentProtection = true;
                        }
                    } else {
                        // Plain key branch: the key url is made absolute against the manifest base
                        // and stored as an encryption row that carries the method and the IV.
                        currEIMethod = info.getMethod();
                        String url = info.getURI().toString();
                        String iv = info.getExtra();
                        currEIUrl = remoteFragUrl(url, baseUrl); // Make the key url absolute
                        FragDescriptor desc = new FragDescriptor();
                        desc.iRemoteUrl = currEIUrl;
                        desc.iEncryptionMethod = currEIMethod;
                        desc.iExtra = iv;
                        desc.iIsEncryption = true;
                        desc.iFileType = manifest.getManifestType();
                        desc.iFileSubtype = manifest.getSubfolder();
                        desc.iIndex = idx;
                        fragDescriptors.add(desc);
                    }
                    // Set once the info differs from the previous one, on every branch, so a
                    // repeat of the same declaration is skipped next time.
                    last_info = info;
                }
            }
            URI localUri = item.getURI();
            float duration = item.getFloatDuration();
            String data = item.getTitle();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Manifest Element : u[" + localUri + "] d[" + duration +"] ei:{u[" + currEIUrl +"] m[" + currEIMethod + "]} t[" + manifest.getManifestType() +"] s[" + manifest.getSubfolder() + "]");
            }
            // Relative segment urls are resolved against the manifest's directory by
            // remoteFragUrl.
            String strFragUrl = remoteFragUrl(localUri.toString(), baseUrl);

            FragDescriptor desc = new FragDescriptor();
            desc.iRemoteUrl = strFragUrl;
            // Example: 6.006 s becomes 6006 ms; the cast truncates fractions of a millisecond.
            desc.iDuration = (long)(duration * 1000f); // convert to millis
            desc.iFileType = manifest.getManifestType();
            desc.iFileSubtype = manifest.getSubfolder();
            desc.iIndex = idx;
            // Only video durations (type 2) are summed, so an audio-only manifest leaves
            // iDurationSeconds unchanged.
            if(desc.iFileType == 2)
            {
                dur += duration;
            }

            // Set the raw data
            if ( !TextUtils.isEmpty(data) ) {
                desc.iRawData = data ;
            }

            fragDescriptors.add(desc);
            // idx counts media elements only; raw, key and license descriptors share the index of
            // the media element they precede, keeping them ahead of it in segIndx order.
            idx++;
            // Example: fpSegments 3 stops after the third media element, including any key
            // descriptor emitted just before it.
            if(fpSegments> 0 && idx >= fpSegments)
                break;
        }

        // The duration only grows, so populating several renditions keeps the longest; fastplay
        // passes never change it.
        if(dur > iDurationSeconds && fpSegments <= 0)
        {
            iDurationSeconds = (long)dur;
        }
        return fragDescriptors;
    }

    /**
     * Returns the manifest's info object for the root manifest table and, as a side effect, sets
     * the expected size. Resolution is taken only from a top-level playlist info, not from a
     * subfolder manifest.
     */
    private Object createInfoObject(HlsManifest manifest, HlsIterativeParserObserver.VirtuosoManifestProcessorState parserProcessorState ) {
        Object infoObject = manifest.getInfoObject();
        if (TextUtils.isEmpty(manifest.getSubfolder())) {
            if ((null != infoObject) && infoObject instanceof HlsPlaylistInfo) {
                //Normal creation object is a stream Info from a playlist
                setResolution(((HlsPlaylistInfo) infoObject).getResolution());
            }
        }
        // Converts bits to bytes per second; a bitrate of Integer.MAX_VALUE falls back to 51200
        // bytes per second. Example: 2,000,000 bps gives 250,000 B/s, and 600 s gives 150,000,000
        // bytes before extras.
        long bitRate = (iBitRate == Integer.MAX_VALUE) ? 51200L : iBitRate / 8;
        // Only a video manifest (type 2) resets the size from bitrate and duration; other types
        // keep the current estimate and only receive the margin below.
        if (manifest.getManifestType() == 2) {
            super.iExpectedSize = bitRate * (iDurationSeconds);
            if (null != parserProcessorState.mediaInfoToParse && parserProcessorState.mediaInfoToParse.size() > 0) {
                for (IHlsMediaInfo hmi : parserProcessorState.mediaInfoToParse) {
                    if ((hmi.getManifestType() == 4) ||
                            (hmi.getManifestType() == 5)) {
                        // Types 4 and 5 add about 1 KB per second each and type 3 adds 64,000
                        // bytes per second. Example: 600 s with one type 3 rendition adds
                        // 38,400,000 bytes.
                        super.iExpectedSize += (1024 * iDurationSeconds);// 1KBps estimate
                    } else if (hmi.getManifestType() == 3) {
                        super.iExpectedSize += (64000 * iDurationSeconds);// 64KBps estimate
                    }
                }
            }
        }
        // Applied on every call whatever the type, so two calls for a non-video manifest compound
        // it: 1.2 times 1.2 is 1.44.
        super.iExpectedSize *= 1.2; // 20% overestimate...
        return infoObject;
    }

    /**
     * Maps an HSS chunk at a given bitrate to a non-raw descriptor; the duration goes from chunk
     * units to milliseconds by multiplying by 1000 and the file type comes from the chunk.
     */
    private FragDescriptor Convert(Chunk chunk, long bitrate) {
        FragDescriptor desc = new FragDescriptor();
        desc.iRemoteUrl = chunk.url(bitrate);
        desc.iDuration = chunk.duration() * 1000L; // convert to millis
        desc.iFileType = chunk.getManifestType();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("Created HSS Fragment : " + desc.iRemoteUrl);
        }
        return desc;
    }

    /**
     * Converts an remote url into an valid absolute url referencing the root url of the stub file.
     * @param remoteUrl -  The url of the fragment.
     * @param parentUrl - The url of the stub file.
     */
    private String remoteFragUrl(String remoteUrl, String parentUrl) {
        // Anything starting with http is left alone. A path starting with a slash is resolved
        // against the parent's host root; other paths are appended to the parent directory.
        // Example: parent .../a/b with seg1.ts gives .../a/b/seg1.ts, while /x/seg1.ts gives
        // <host>/x/seg1.ts.
        String strFragUrl;
        strFragUrl = remoteUrl;
        if(null != strFragUrl && !strFragUrl.startsWith("http")) {
            // Adds the separator the parent lacks, since callers pass the manifest url cut just
            // before its last slash.
            if(!strFragUrl.startsWith("/") && !parentUrl.endsWith("/")) {
                parentUrl += "/";
            }
            strFragUrl = strFragUrl.startsWith("/") ? URI.create(parentUrl).resolve(strFragUrl).toString() : parentUrl + strFragUrl;
        }
        return strFragUrl;
    }

    /**
     * Return the locally served url for the playlist.
     * @return The locally served url for the playlist
     */
    private String createPlaylistFile(String aLocalServer) {
        // Picks the playlist for the segmented type 6, 7 or 8; any other type yields an empty
        // string, which makes the URL constructor in getPlaybackURL throw.
        String ret = "";
        switch (segmentedFileType()) {
            case 6:
                ret = CommonUtil.createPlaylistFile(aLocalServer,iFilePath, clientProviderAuth(), getUuid(), 6);
                break;
            case 7:
                ret = CommonUtil.createPlaylistFile(aLocalServer, iFilePath, clientProviderAuth(), getUuid(), 7);
                break;
            case 8:
                ret = CommonUtil.createPlaylistFile(aLocalServer, iFilePath, clientProviderAuth(), getUuid(), 8);
                break;
        }
        return ret;
    }

    /**
     * Return the locally served url for the playlist.
     * @return The locally served url for the fastplay playlist
     */
    private String createFastplayPlaylistFile(String aLocalServer) {
        // Builds <server>/<filePath>/<authority>/fp/playlist.m3u8 or playlist.mpd with exactly one
        // slash at each join. HSS (type 7) has no fastplay playlist and gets an empty string, as
        // does a missing file path.
        int type = segmentedFileType();
        if (type == 7) {
            return "";
        }
        if (iFilePath == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
            }
            return "";
        }
        if (aLocalServer == null) {
            aLocalServer = "";
        }

        StringBuffer strBuff = new StringBuffer(aLocalServer);
        // attach "/" if not already there
        if (!aLocalServer.endsWith("/") && !iFilePath.startsWith("/")) {
            // A server without a trailing slash and a path without a leading slash need one added;
            // when both have one, the next check drops a character instead.
            strBuff.append("/");
        }
        if (aLocalServer.endsWith("/") && iFilePath.startsWith("/")) {
            // remove the extra slash if both have a slash
            strBuff.setLength(strBuff.length() - 1);
        }
        strBuff.append(iFilePath);

        // Guarantees the separator before the authority even when the stored path was never
        // normalised by getLocalBaseDir.
        if (!iFilePath.endsWith("/")) {
            strBuff.append("/");
        }
        strBuff.append(clientProviderAuth());

        strBuff.append("/");
        strBuff.append("fp");
        strBuff.append("/");
        // attach "playlist.m3u8" or "playlist.mpd" depend on segmented file type
        if (6 == type) {
            strBuff.append("playlist.m3u8");
        } else if (8 == type) {
            strBuff.append("playlist.mpd");
        }
        // Types other than 6 or 8 end with fp/ and no file name.
        return strBuff.toString();
    }

    /**
     * Each fragment's share of the whole asset, 1 / iFragmentCount, cached in the state on first
     * use. Example: 400 fragments give 0.0025. With zero fragments 0 is returned and nothing is
     * cached, so the value is computed once counts exist.
     */
    protected static double segmentWeight(SegmentedFileState fs) {
        if(fs.iFragmentCount == 0) {
            return 0.0f;
        }
        //Only try and read this value once and once we have read it - we are not going to update it
        double ret = fs.iSegmentWeight.get();
        if(ret  > 0.0)
            return ret;
        // A cached positive value is never recomputed, so code that changes the fragment total
        // resets iSegmentWeight to 0, as addSegments(List) and the DASH populate do.
        ret = 1.0 / fs.iFragmentCount;
        //Try and store if we can otherwise another thread has done it - but we dont care as the result is idempotent
        return fs.iSegmentWeight.compareSetGet(0.0, ret);
    }

    /**
     * One percent of a fragment's weight, cached like segmentWeight. Example: 400 fragments give
     * 0.0025 / 100 = 0.000025; FractionCompleteOfParent only logs this value.
     */
    private static double segmentPercent(SegmentedFileState fs) {

        //Only try and read this value once and once we have read it - we are not going to update it
        if(fs.iSegmentPercent.get() > 0.0) {
            return fs.iSegmentPercent.get();
        }
        if(fs.iFragmentCount == 0) //can happen when we have no segments so not created yet
            return 0.0;
        //Try and store if we can otherwise another thread has done it - but we dont care as the result is idempotent
        return fs.iSegmentPercent.setAndGet(segmentWeight(fs)/100.0);
    }
	
	/**
	 * Merges the video list and the other-media list into fdl behind any raw elements already
	 * there, inserts everything and clears all three lists. Returns the number inserted, which the
	 * DASH populate adds to its running id so the next raw ids continue after the rows written; a
	 * short insert throws AssetCreationFailedException.
	 */
	private int addDashFrags(List<FragDescriptor> fdl, List<FragDescriptor> videosegments, List<FragDescriptor> othermediasegments, @NonNull IEngVSegmentedFile.IPopulateObserver observer) throws AssetCreationFailedException {
		
		int adset = othermediasegments.size();
		int vidset = videosegments.size();
		
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Adding " + (adset + vidset) + " media segments.");
		
		// interleave the other media segments with the video segments,
		// aligning the two lists at their ends
		int first = adset - vidset;
		// More video than other media: other items pair with the first videos and the extra videos
		// trail. Example: 2 other and 4 video give O0 V0 O1 V1 V2 V3.
		if (first < 0) {
			for (int _i = 0; _i < vidset; _i++)
			{
				if (_i < adset)
					fdl.add(othermediasegments.get(_i));
				fdl.add(videosegments.get(_i));
			}
		}
		else if (first > 0) {
			// More other media: the leading extras come first, then each remaining pair. Example:
			// 4 other and 2 video (first is 2) give O0 O1 O2 V0 O3 V1.
			for (int _i = 0; _i < adset; _i++)
			{
				fdl.add(othermediasegments.get(_i));
				if (_i >= first) {
					fdl.add(videosegments.get(_i-first));
				}
			}
		}
		else {
			// Equal counts simply alternate, other item first.
			for (int _i = 0; _i < adset; _i++)
			{
				fdl.add(othermediasegments.get(_i));
				fdl.add(videosegments.get(_i));
			}
		}
		
		int sc = 0;
		// With nothing pending no insert happens and 0 is returned, so the final call at the end
		// of the DASH populate costs nothing when the lists are empty.
		if ( fdl.size() > 0 )
		{
			// Raw rows in fdl are inserted but excluded from the counters inside
			// addSegmentDescriptors, while the returned count includes them.
			sc = addSegmentDescriptors(fdl, true, observer);
			if (sc != fdl.size())
				throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
		}
		fdl.clear();
		videosegments.clear();
		othermediasegments.clear();
		return sc;
	}

	/**
	 * Returns [highest, lowest] bitrate levels. With a single level both entries are the same
	 * object, and calcFragsForQualityLevels drops the duplicate; an empty list gives two nulls.
	 */
	private List<QualityLevel> findFPQualityLevels(List<QualityLevel> aLevels) {
		QualityLevel highest = null;
		QualityLevel lowest = null;
		for (QualityLevel l : aLevels) {
			if (null == highest || l.bitrate() > highest.bitrate())
				highest = l;
			if (null == lowest || l.bitrate() < lowest.bitrate())
				lowest = l;
		}
		List<QualityLevel> res = new LinkedList<>();
		res.add(highest);
		res.add(lowest);
		return res;
	}
	
	/**
	 * For the first count chunks of each stream, adds a download descriptor at downloadrate marked
	 * type 1, plus fastplay-only descriptors (type 2) at the highest and lowest levels unless they
	 * equal the download rate or each other.
	 */
	private void calcFragsForQualityLevels(List<StreamIndex> indexes, List<List<QualityLevel>> qlevels, long downloadrate,
			List<FragDescriptor> downloadfrags, List<FragDescriptor> fastplayfrags, int count) {
		for (int _i = 0; _i < indexes.size(); _i++) {
			StreamIndex index = indexes.get(_i);

			List<QualityLevel> levels = qlevels.get(_i);
			long fp1 = levels.get(0).bitrate();
			long fp2 = levels.get(1).bitrate();
			
			// Example: levels 3000k and 300k with a download rate of 3000k keep only 300k as a
			// fastplay-only rate; if all three rates match, no fastplay-only rows are made.
			if (fp1 == downloadrate) fp1 = -1;
			if (fp2 == downloadrate || fp2 == fp1) fp2 = -1;
			
			for (int _x = 0; _x < count; _x++) {
				// count must not exceed a stream's chunk count, or get throws; the HSS
				// populateFastPlay catches and logs that.
				Chunk c = index.chunks().get(_x);
				FragDescriptor dl = Convert(c, downloadrate);
				dl.iFastPlayRate = (int) downloadrate;
				// 1: downloaded fragment also used for fast play
				dl.iFastPlayType = 1;
				downloadfrags.add(dl);
				if (fp1 > 0) {
					FragDescriptor fast = Convert(c, fp1);
					fast.iFastPlayRate = (int) fp1;
					// 2: fast play only fragment
					fast.iFastPlayType = 2;
					fastplayfrags.add(fast);
				}
				if (fp2 > 0) {
					FragDescriptor fast = Convert(c, fp2);
					fast.iFastPlayRate = (int) fp2;
					fast.iFastPlayType = 2;
					fastplayfrags.add(fast);
				}
			}
		}
	}
	
	/**
	 * Inserts the fastplay-only rows without raising the download totals, then flags the matching
	 * existing rows as fastplay. Each list is cleared only after its step succeeds; a mismatch
	 * throws and leaves that list intact.
	 */
	private void addDashFastPlayFrags(List<FragDescriptor> fastplayfrags, List<FragDescriptor> downloadfrags, @NonNull IEngVSegmentedFile.IPopulateObserver observer) throws AssetCreationFailedException {
		if ( fastplayfrags.size() > 0 )
		{
			int sc = 0;
			sc = addSegmentDescriptors(fastplayfrags, false, observer);
			if (sc != fastplayfrags.size())
				throw new AssetCreationFailedException(getUuid(), "Could not add fastplay fragments to asset");
			fastplayfrags.clear();
		}
		if (downloadfrags.size() > 0) {
			int sc = updateSegmentDescriptorsForFastPlay(downloadfrags);
			if (sc != downloadfrags.size())
				throw new AssetCreationFailedException(getUuid(), "Could not update fastplay assets on asset");
			downloadfrags.clear();
		}
	}

	/**
	 * Rewrites the base url at every level of the MPD (manifest, periods, adaptation sets and
	 * their segment info, representations) to the REPLACE_WITH_LOCALHOST_PATH placeholder, so the
	 * saved fastplay manifest carries no remote base urls.
	 */
	private void updateBaseUrls(VirtuosoMediaPresentationDescription aManifest) {
		String bu = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		aManifest.updateBaseUrl(bu);
		for (VirtuosoPeriod p : aManifest.periods) {
			p.updateBaseUrl(bu);
			for (VirtuosoAdaptationSet as : p.adaptationSets) {
				as.updateBaseUrl(bu);
				if (null != as.vsegment)
					as.vsegment.updateBaseUrl(bu);
				for (VirtuosoRepresentation rs : as.representations) {
					rs.updateBaseUrl(bu);
				}
			}
		}
	}
	
	/**
	 * Broadcasts the license update action, prefixed with the client authority, carrying this
	 * asset as a parcel and a did_fail flag, limited to the client message receiver class.
	 * Parcelling the asset runs writeToParcel, which may compress the manifest.
	 */
	private void sendLicenseBroadcast(Context ctx, boolean failed) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("notification_file", this);
		bundle.putBoolean("did_fail", failed);
		CommonUtil.Broadcasts.sendBroadcastWithContext(clientProviderAuth() + "." + 
				"virtuoso.intent.action.ASSET_LICENSE_UPDATE", 
				bundle, ctx, new Class[]{VirtuosoContentBox.ClientMessageReceiver.class});
	}


	/**
	 * Reloads only the download status from the asset's file row; a missing row sets 0 and a query
	 * error leaves the value unchanged. getNextDownloadSegment calls it so its wait loop sees
	 * status changes made elsewhere.
	 */
	private void updateDownloadStatusFromDB(Context ctx) {
		final String[] proj = new String []{"_id", "errorType"};
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(Uri.parse(File.FileColumns.CONTENT_URI(clientProviderAuth()) + "/cid/" + iUuid), proj, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                iDownloadErrorType = (int)cursor.getLong(cursor.getColumnIndex("errorType"));
            }
            else {
            	iDownloadErrorType = 0;
            }
        } catch (Exception ex) {
        	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
        		CnCLogger.Log.e("Could not update download status", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
	}
	
	@NonNull
    @Override
	public String toString() {
		return "VirtuosoSegmentedFile:[ asset: " + iAssetId + ", curr_size: " + iCurrentSize.longValue() + ", expected_size: " + (long) iExpectedSize 
			+ ", frags: [ total: " + iFileState.iFragmentCount + ", complete: " + iFileState.iCompletedCount.get() + "]"
			+ ", videofrags: [ total: " + iFileState.iVideoFragmentCount + ", complete: " + iFileState.iVideoCompletedCount.get() + "]]";
	}
	
	@Override
	public void setPlaylistAndVersion(String playlist, String version) {
		iPlaylistType = playlist;
		iVersion = version;
	}
	
	/**
	 * Replaces both totals and empties the download cache so the next getNextDownloadSegment
	 * reloads from the database. Synchronized with getNextDownloadSegment, which shares the cache;
	 * the cache must already exist, created by initDownloadSegmentProvider or
	 * getNextDownloadSegment.
	 */
	@Override
	public synchronized void updateTotalCounts(int totalSegmentCount, int totalVideoSegmentCount) {

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Updating total segment counts in downloader for asset " + iId + " from " 
				+ iFileState.iFragmentCount + ", " + iFileState.iVideoFragmentCount + " to " + totalSegmentCount + ", " + totalVideoSegmentCount);
		}
		iFileState.iFragmentCount = totalSegmentCount;
		iFileState.iVideoFragmentCount = totalVideoSegmentCount;
        mDownloadCache.clear();
	}
	
	/**
	 * Refreshes all data
	 * 
	 * @param aCursor The cursor containing the latest data
	 */
	void refresh(final android.database.Cursor aCursor) {
        // The cursor must be positioned on a file-table row that includes every column read here,
        // since getColumnIndex returns -1 for a missing column. Fields are set in place, so any
        // column added to getContentValues needs a matching read here.
        setAssetId(aCursor.getString(aCursor.getColumnIndex("assetId")));
        setCurrentSize(aCursor.getLong(aCursor.getColumnIndex("currentSize")));
        setExpectedSize(aCursor.getLong(aCursor.getColumnIndex("expectedSize")));
        setContentLength(aCursor.getLong(aCursor.getColumnIndex("contentLength")));
        iMetaData = aCursor.getString(aCursor.getColumnIndex("description"));
        iAssetURL = aCursor.getString(aCursor.getColumnIndex("assetUrl"));
        internalUpdateDownloadStatus((int) aCursor.getLong(aCursor.getColumnIndex("errorType")));
        setLocalBaseDir(aCursor.getString(aCursor.getColumnIndex("filePath")));
        setUuid(aCursor.getString(aCursor.getColumnIndex("uuid")));
        setPending(aCursor.getShort(aCursor.getColumnIndex("pending")) == 1);
        setId(aCursor.getInt(aCursor.getColumnIndex("_id")));
        setCompletionTime(aCursor.getLong(aCursor.getColumnIndex("completeTime")));
        setClientProviderAuth(aCursor.getString(aCursor.getColumnIndex("clientAuthority")));

        iVersion = aCursor.getString(aCursor.getColumnIndex("hlsVersion"));
        iPlaylistType = aCursor.getString(aCursor.getColumnIndex("playlistType"));
        iFileState.iFragmentCount = aCursor.getInt(aCursor.getColumnIndex("hlsFragmentCount"));
        iFileState.iVideoFragmentCount = aCursor.getInt(aCursor.getColumnIndex("hlsVideoFragmentCount"));
        iRetryCount = aCursor.getInt(aCursor.getColumnIndex("hlsRetryCount"));
        iFileState.iCompletedCount.set(aCursor.getInt(aCursor.getColumnIndex("hlsFragmentCompletedCount")));
        iFileState.iVideoCompletedCount.set(aCursor.getInt(aCursor.getColumnIndex("hlsVideoFragmentCompletedCount")));
        iBitRate = aCursor.getLong(aCursor.getColumnIndex("bitrate"));
        iAudioBitRate = aCursor.getLong(aCursor.getColumnIndex("audio_bitrate"));
        iTargetDuration = aCursor.getLong(aCursor.getColumnIndex("targetDuration"));
        iDurationSeconds = aCursor.getLong(aCursor.getColumnIndex("durationSeconds"));
        // manifest_string holds either gzip bytes from getContentValues or plain text stored when
        // compression failed; the header test picks which. Compressed bytes stay compressed until
        // getPlaybackManifest needs the text.
        try {
	        byte[] bytes = aCursor.getBlob(aCursor.getColumnIndex("manifest_string"));
	        if (isGZipBytes(bytes))
	        	compressedManifestBytes = bytes;
	        else
	        	iManifestString = aCursor.getString(aCursor.getColumnIndex("manifest_string"));
        }
        catch (Exception ex) {
        	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
        		CnCLogger.Log.e("Could not recover manifest in asset refresh");
        }
        mDownloadEncryptionFrags = aCursor.getInt(aCursor.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;
        setContentState(aCursor.getInt(aCursor.getColumnIndex("contentState")));
        setErrorCount(aCursor.getLong(aCursor.getColumnIndex("errorCount")));
        setStartWindow(aCursor.getLong(aCursor.getColumnIndex("startWindow")));
        setEndWindow(aCursor.getLong(aCursor.getColumnIndex("endWindow")));
        setEap(aCursor.getLong(aCursor.getColumnIndex("eap")));
        setEad(aCursor.getLong(aCursor.getColumnIndex("ead")));
        setFirstPlayTime(aCursor.getLong(aCursor.getColumnIndex("firstPlayTime")));
        iCustomHeadersJsonString = aCursor.getString(aCursor.getColumnIndex("customHeaders"));
        setStatusCode(aCursor.getInt(aCursor.getColumnIndex("httpStatusCode")));
        setFeedUuid(aCursor.getString(aCursor.getColumnIndex("feedUuid")));
        setAutoCreated(aCursor.getInt(aCursor.getColumnIndex("autoCreated")) == 1);
        setSubscribed(aCursor.getInt(aCursor.getColumnIndex("subscribed")) == 1);
        
        iRetryCount = aCursor.getInt(aCursor.getColumnIndex("hlsRetryCount"));
        iCodecs = aCursor.getString(aCursor.getColumnIndex("hlsCodecs"));
        iWidth = aCursor.getInt(aCursor.getColumnIndex("width"));
        iHeight = aCursor.getInt(aCursor.getColumnIndex("height"));
        
        iFileState.mSegmentErrorCount.set(aCursor.getInt(aCursor.getColumnIndex("segmentErrorCount")));
        mDownloadPermissionCode = aCursor.getInt(aCursor.getColumnIndex("downloadPermissionCode"));
        assetDownloadLimit = aCursor.getInt(aCursor.getColumnIndex("assetDownloadLimit"));
        setAdSupport(aCursor.getInt(aCursor.getColumnIndex("adSupport")));
        mHasContentProtection = aCursor.getInt(aCursor.getColumnIndex("protected")) == 1;
        mHasUnsupportedContentProtection = aCursor.getInt(aCursor.getColumnIndex("unsupportedProtection")) == 1;
        mSupportedContentProtectionUuid = aCursor.getString(aCursor.getColumnIndex("protectionUuid"));
        mLicensesHaveBeenDownloaded = aCursor.getInt(aCursor.getColumnIndex("hasAllLicenses")) == 1;
        mDownloadPermissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(aCursor.getString(aCursor.getColumnIndex("downloadPermissionResponse")));
        // The fraction is stored as the raw long bits of a double, matching getContentValues,
        // which writes Double.doubleToRawLongBits of getFractionComplete.
        iFileState.FractionOfParentDownloaded.setRawLongBits(aCursor.getLong(aCursor.getColumnIndex("activePercentOfDownloads")));
        iSupportFastPlay = aCursor.getInt(aCursor.getColumnIndex("fastplay")) == 1;
        iFastPlayReady = aCursor.getInt(aCursor.getColumnIndex("fastPlayReady")) == 1;
        iAddToQueue = aCursor.getInt(aCursor.getColumnIndex("addedToQueue")) == 1;
    }
	
	@Override 
	protected void readFromParcel (Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them after the base class's own
		// fields; any change on one side must be mirrored on the other or every later field is
		// misread.
		super.readFromParcel(in);

		iFilePath = readStringProperty(in);
		iFileState.iFragmentCount = in.readInt();
		iFileState.iVideoFragmentCount = in.readInt();
		iFileState.iCompletedCount.set(in.readInt());
		iFileState.iVideoCompletedCount.set(in.readInt());
		iBitRate = in.readLong();
		iAudioBitRate = in.readLong();
		// The manifest travels as a length-prefixed gzip byte array and is inflated lazily by
		// getPlaybackManifest.
		int count = in.readInt();
		compressedManifestBytes = new byte[count];
		in.readByteArray(compressedManifestBytes);
		iTargetDuration = in.readLong();
		mDownloadEncryptionFrags = in.readInt() == 1;
		iVersion = readStringProperty(in);
		iPlaylistType = readStringProperty(in);
		iCodecs = readStringProperty(in);
		iWidth = in.readInt();
		iHeight = in.readInt();
		mHasContentProtection = in.readInt() == 1;
		mHasUnsupportedContentProtection = in.readInt() == 1;
		mLicensesHaveBeenDownloaded = in.readInt() == 1;
		mSupportedContentProtectionUuid = readStringProperty(in);
		iDurationSeconds = in.readLong();
		iFileState.mSegmentErrorCount.set(in.readInt());
		iFileState.FractionOfParentDownloaded.setRawLongBits(in.readLong());
	}
	
	/**
	 * Mutable counter that the anonymous key response handler in fetchLicenses can increment,
	 * since a captured local variable must be effectively final.
	 */
	private static final class IntWrapper {
        private int mInt = 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // Writes the fields readFromParcel expects, in the same order, after the base class's
        // fields.
        super.writeToParcel(out, flag);
        writeStringProperty(out, iFilePath);
        out.writeInt(iFileState.iFragmentCount);
        out.writeInt(iFileState.iVideoFragmentCount);
        out.writeInt(iFileState.iCompletedCount.get());
        out.writeInt(iFileState.iVideoCompletedCount.get());
        out.writeLong(iBitRate);
        out.writeLong(iAudioBitRate);
        // The compressed manifest is built on the first write and cached in the field; if
        // compression throws, the field stays null.
        if (compressedManifestBytes == null) {
            try {
                compressedManifestBytes = compress(getPlaybackManifest());
            } catch (IOException e) {}
        }
        out.writeInt(compressedManifestBytes.length);
        out.writeByteArray(compressedManifestBytes);
        out.writeLong(iTargetDuration);
        out.writeInt(mDownloadEncryptionFrags ? 1 : 0);
        writeStringProperty(out, iVersion);
        writeStringProperty(out, iPlaylistType);
        writeStringProperty(out, iCodecs);
        out.writeInt(iWidth);
        out.writeInt(iHeight);
        out.writeInt(mHasContentProtection ? 1 : 0);
        out.writeInt(mHasUnsupportedContentProtection ? 1 : 0);
        out.writeInt(mLicensesHaveBeenDownloaded ? 1 : 0);
        writeStringProperty(out, mSupportedContentProtectionUuid);
        out.writeLong(iDurationSeconds);
        out.writeInt(iFileState.mSegmentErrorCount.get());
        out.writeLong(iFileState.FractionOfParentDownloaded.rawLongBits());
    }

    @Override
    public boolean isContentProtected() {
        return mHasContentProtection;
    }
    @Override
	public String contentProtectionUuid() {
		return mSupportedContentProtectionUuid;
	}
	
	@Override
	public boolean refreshLicenses(Context context) {
	    // Forces a fresh fetch: clears the downloaded flag, resets every license row to status 1
	    // and saves it, then calls fetchLicenses. Below API 18 nothing happens and false is
	    // returned.
	    if (Build.VERSION.SDK_INT < 18) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Not refreshing licenses API is less than 18");
            }
            return false;
        }
        // Clearing the flag first matters because fetchLicenses returns true at once while the
        // flag is set.
        mLicensesHaveBeenDownloaded = false;
        // When refreshing licenses we want to first start back at the beginning
        try {
            List<ISegment> licenses = getLicenseSegments(context);
            // change all segments back to "not started"
            for (ISegment segment : licenses) {
                IEngVirtuosoFileSegment trackSegment = (IEngVirtuosoFileSegment)segment;
                trackSegment.setDownloadStatus(1);
                trackSegment.update(context,false);
            }
        } catch (Exception e) {
            // A failure while resetting rows is logged and the fetch still runs with the rows as
            // they are.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.w("Could not refresh DRM licenses - failed on reseting state for asset " + getAssetId());
            }
        }
        boolean result = fetchLicenses(context);
        if (!result) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.w("Could not fetch new licenses ");
            }
        }

        // after a successful license fetch, put a waiting asset back in the queue
        if (result && getDownloadStatus() == 19) {
            // A successful fetch moves an asset from status 19 back to 1, saves it through the
            // asset manager and clears its retry count in the queue, so it can download again.
            setDownloadStatus(1);
            CommonUtil.getDIAssetHelper().getAssetManager().updateFromEngine(this,false);
            // clear the retry count as well
            CommonUtil.getDIAssetHelper().getAssetManager().getQueue().clearRetryCount(getId());
        }
        return result;
    }

	@Override
	public boolean fetchLicenses(Context context) {
        // Fetches a Widevine license for each license row at status 1, blocking on a latch per row
        // until the key callback or an error arrives; rows already at status 10 count as done.
        // Returns true only when every license row is complete. Unprotected content returns false,
        // and an asset with the flag set returns true without fetching.
        if (Build.VERSION.SDK_INT < 18) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Not retrieving licenses API is less than 18");
            }
            return false;
        }
        if (!mHasContentProtection) {
            return false;
        }
        if (mLicensesHaveBeenDownloaded) {
            return true;
        }
        // complete fetch for all licenses then send possible broadcast that
        // any/all licenses are downloaded
        boolean notifyAnyDownloadedDRM = false;
        boolean notifyAnyNotDownloadedDRM = false;
        try {
            // if we are asked to fetch the licenses then grab all the license segments
            List<ISegment> licenses = getLicenseSegments(context);
            int totalProtectedSegments = licenses.size();
            IntWrapper completedProtectedSegments = new IntWrapper();

            ILicenseManager manager = LicenseManager.buildWithAsset(context, this);

			// checking for Widevine only
			boolean supportsWidevine = false;
			// Bit 1 of the license flags signals Widevine support, the same test used while
			// parsing manifests.
			if((manager.supportedLicenseFlags()&1) > 0)
				supportsWidevine = true;

            for (final ISegment s : licenses) {
                final IEngVirtuosoFileSegment engSeg = (IEngVirtuosoFileSegment) s;
                // Rows at any status other than 10 or 1 are neither counted as done nor fetched,
                // so they keep the result false.
                if (engSeg.getDownloadStatus() == 10) {
                    // if we already have one that succeeded, no need to do one again.
                    completedProtectedSegments.mInt++;
                } else if (engSeg.getDownloadStatus() == 1) {
                    // otherwise, we may need to set up a fetch
                    String uuid = engSeg.getRawData();
                    // only works on widevine for now....
                    if (!TextUtils.isEmpty(uuid) && uuid.equalsIgnoreCase(UUIDS.WIDEVINE_UUID.toString()) && supportsWidevine) {
                        // The latch makes the loop synchronous: each fetch succeeds, fails or
                        // throws before the next row is handled.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // perform a fetch for the key
                        KeyFetcher drmFetcher = null;
                        try {
                            drmFetcher = new KeyFetcher(CommonUtil.getApplicationContext(),
                                    UUIDS.WIDEVINE_UUID, manager, new KeyFetcher.KeyResponseHandler() {
                                        @Override
                                        public void onKeyResponse(final String cacheId, byte[] response, Exception e, int responseCode) {
                                            // Response code 100 marks the protection unsupported
                                            // without changing the row; other errors store the
                                            // code as the row's status, so that row is not at
                                            // status 1 and is not fetched by later calls.
                                            if (e != null) {
                                                if (responseCode == 100) {
                                                    mHasUnsupportedContentProtection = true;
                                                } else {
                                                    engSeg.setDownloadStatus(responseCode);
                                                    engSeg.update(context,false);
                                                }
                                                /* log and release the latch*/
                                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                                    CnCLogger.Log.e("onKeyResponse: ", e);
                                                }
                                            } else {
                                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                    CnCLogger.Log.d("onKeyResponse: " + new String(response) + " for cacheid: " + cacheId);
                                                }
                                                // we got the key so mark the segment complete and increment the counter
                                                engSeg.setDownloadStatus(10);
                                                engSeg.update(context,false);
                                                completedProtectedSegments.mInt++;
                                            }
                                            // Released on success and failure alike, so the await
                                            // below returns in both cases.
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onProvisioned() {
                                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                CnCLogger.Log.d("onProvisioned");
                                            }
                                        }
                                    }, null);

                            // A license row's url is either an http or https license url fetched
                            // directly, or the base64 pssh payload stored during parsing.
                            String url = engSeg.getRemotePath();
                            if (TextUtils.isEmpty(url)) {
                                throw new Exception("Unable to retrieve license without path");
                            }
                            // if we have a url, then just fetch it.
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                drmFetcher.fetch(url, new FragmentedMp4Extractor());
                            } else {
	                            // Otherwise, it is a cache ID - first check whether
	                            // we already have a key for it
	                            byte[] attempt = manager.getKey(CommonUtil.getApplicationContext(),
		                            url);
	                            // The license manager is asked for a key stored under that value;
	                            // only when none exists is the payload decoded and handed to the
	                            // fetcher as init data.
	                            if (null == attempt) {
		                            drmFetcher.drmInitData(new IDrmInitData() {
			                            @Override
			                            public SchemeInitData get(UUID schemeUuid) {
				                            // The stored value is decoded as base64 without line
				                            // wraps and offered as video/mp4 init data for
				                            // whichever scheme is asked for.
				                            return new SchemeInitData("video/mp4", Base64.decode(url, Base64.NO_WRAP));
			                            }
		                            });
                            	} else {
                                    // key already present, don't refetch
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("key already set for cacheid: " + url);
                                    }
                            		engSeg.setDownloadStatus(10);
                                    engSeg.update(context,false);
                                    completedProtectedSegments.mInt++;
                                    // Counted down here directly because no fetch runs and the
                                    // handler will never be called.
                                    latch.countDown();
	                            }
                            }
                        } catch (UnsupportedDrmException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                CnCLogger.Log.e("fetchLicenses : ", e);
                            }
                            // Any failure to set up the fetch marks the protection unsupported, so
                            // contentProtectionTypeIsSupported and hasLicenses report false
                            // afterwards.
                            this.mHasUnsupportedContentProtection = true;
                            latch.countDown();
                        } catch (Exception e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                CnCLogger.Log.e("fetchLicenses : ", e);
                            }
                            this.mHasUnsupportedContentProtection = true;
                            latch.countDown();
                        }
                        try {
                            // await has no timeout, so the calling thread blocks until the handler
                            // runs or the latch is released on an error path.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            if (drmFetcher != null) {
                                drmFetcher.close();
                            }
                        }
                        // note the outcome of this fetch for the broadcasts
                        if (engSeg.getDownloadStatus() == 10) {
                            notifyAnyDownloadedDRM = true;
                        }
                        else
                        {
                            notifyAnyNotDownloadedDRM = true;
                        }
                    }
                }
            }
            // every license segment must be complete
            this.mLicensesHaveBeenDownloaded = completedProtectedSegments.mInt == totalProtectedSegments;
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Problem checking Licenses.", e);
            }
        }
        // only send the broadcasts once at the end
        if (notifyAnyDownloadedDRM) {
            sendLicenseBroadcast(context, true);
        }
        if (notifyAnyNotDownloadedDRM) {
            sendLicenseBroadcast(context, false);
        }

        // schedule the next DRM check
        DrmRefreshWorker.reschedule(CommonUtil.getApplicationContext());
		// The flag set above is the result; DRM checking was rescheduled on every call that got
		// past the early returns, whatever the outcome.
		return this.mLicensesHaveBeenDownloaded;
	}

	@Override
    public int incrementAndGetSegmentErrorCount() {
	    // The counter lives in the shared file state, so every segment object of this asset
	    // increments the same value.
	    return iFileState.mSegmentErrorCount.incrementAndGet();
    }

	@Override
    public void resetSegmentErrorCount() {
	    iFileState.mSegmentErrorCount.set(0);
	}

	@Override
    public List<AncillaryFile> getAncillaryFiles(Context context) {
	    // Ancillary files are the type 9 rows written by addAncillaryFiles; the comma-joined tags
	    // are split back into an array. Returns null rather than an empty list when none exist,
	    // and rows with malformed urls are skipped.
	    ArrayList<AncillaryFile> files = new ArrayList<>();
	    List<ISegment> segs = getSegmentsForTypes(context, "9", null);
	    for (ISegment seg : segs) {
	        try {
                // getFilePath applies the play permission check, so the local path is null when
                // playback is not permitted.
                files.add(new AncillaryFile(new URL(seg.getRemotePath()), ((VirtuosoFileSegment) seg).mRawData, ((VirtuosoFileSegment) seg).mRawTag.split(","), seg.getFilePath()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
	    }
        return files.size() > 0 ? files : null;
    }

    @Override
	public List<AncillaryFile> getAncillaryFilesForTag(Context context, String tag) {
	    ArrayList<AncillaryFile> files = new ArrayList<>();
	    // The tag is wrapped in % for a LIKE match anywhere in the joined tag string, so a search
	    // for news also matches a tag such as newsletter.
	    tag = "%" + tag + "%";
	    String[] selectionArgs = new String[1];
	    selectionArgs[0] = tag;
	    List<ISegment> segs = getSegments(context, "fileType=9 AND rawTag LIKE ?", selectionArgs);
	    for (ISegment seg : segs) {
	        try {
                files.add(new AncillaryFile(new URL(seg.getRemotePath()), ((VirtuosoFileSegment) seg).mRawData, ((VirtuosoFileSegment) seg).mRawTag.split(","), seg.getFilePath()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
	    }
	    return files.size() > 0 ? files : null;
	}

    @Override
    public void manualDrmRefresh() {
        DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), this.getUuid());
    }

    @Override
    public boolean hasLicenses(Context context) {
	    // Unsupported protection always reports false; unprotected or already complete assets
	    // report true. Otherwise every license row must be at status 10, and the answer is cached
	    // in the flag; an asset with no license rows counts as complete because 0 equals 0.
	    if (this.mHasUnsupportedContentProtection)
	        return false;
	    if (!this.mHasContentProtection || this.mLicensesHaveBeenDownloaded)
	        return true;
        try {
            int totalProtectedSegments = 0;
            int totalCompletedSegments = 0;

            List<ISegment> licenses = getLicenseSegments(context);
            // we have to have a license for every key
            for (ISegment s : licenses) {
                totalProtectedSegments++;
                final IEngVirtuosoFileSegment engSeg = (IEngVirtuosoFileSegment) s;
                if (engSeg.getDownloadStatus() == 10) {
                    totalCompletedSegments++;
                }
            }
            mLicensesHaveBeenDownloaded = totalCompletedSegments == totalProtectedSegments;
            return mLicensesHaveBeenDownloaded;

        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Problem checking Licenses.", e);
            }
            return mLicensesHaveBeenDownloaded;
        }
    }
	
	@Override
	public boolean contentProtectionTypeIsSupported() {
		if(this.mHasUnsupportedContentProtection)
			return false;
		return true;
	}

	@Override
	public boolean downloadEncryptionKeys() {
		return this.mDownloadEncryptionFrags;
	}

	@Override
	public int segmentedFileType() {
        // Returns the stored content type, except the generic 4, which maps to 6 (HLS), or 7 (HSS)
        // when an audio bitrate is set.
        int fType = iContentType;
        if (iContentType == 4) {   
            fType = 6;
            if (iAudioBitRate > 0)
                fType = 7;
        }
        return fType;
    }

    @Override
    public void setValidatedFinalSize(double d) {
        // Overwrites the accumulated size with a verified final value instead of adding to it.
        iCurrentSize.set(d);
    }
    
	@Override
	public String version() {
		return iVersion;
	}
		
	@Override
	public String playlistType() {
		return iPlaylistType;
	}
	
	@Override
	public String codecs() {
		return iCodecs;
	}
		
	@Override
	public String getLocalBaseDir() {
		// Adds the trailing slash on read and stores it back, so paths built by concatenation
		// always get a separator.
		if (!TextUtils.isEmpty(iFilePath) && !iFilePath.endsWith("/")) iFilePath = iFilePath + "/";
		return iFilePath;
	}

	@Override
	public void updateExpectedSize()
	{	
		// Takes the stats estimate, and when it falls below what has already been downloaded uses
		// 2% above the current size instead.
		double eFileSize = sizeStats.getEstimatedSize(this);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("update expected size setting cur: "+iExpectedSize+ " to new: "+eFileSize);

		double aFinalFileSize = eFileSize;


		// Example: an estimate of 90 MB with 100 MB already downloaded sets the expected size to
		// 102 MB.
		if(eFileSize < iCurrentSize.get())
			aFinalFileSize = iCurrentSize.get()* 1.02;

		iExpectedSize = (aFinalFileSize);

	}

	@Override
	public double getExpectedSize() {
		// A complete asset (status 10) reports exactly its current size; otherwise an expected
		// size that has been overtaken reports current size plus 2%, keeping the fraction just
		// under 1.
		if(10 == iDownloadErrorType ){
			return iCurrentSize.get();
		}
		if(iExpectedSize < iCurrentSize.get())
			return (iCurrentSize.get() *1.02);
		return iExpectedSize;
	}

    @Override
	public int getTotalSegments() {
		return iFileState.iFragmentCount;
	}

    @Override
    public int getTotalVideoSegments() {
        return iFileState.iVideoFragmentCount;
    }


    @Override
    public int getSegmentErrorCount() {
        return iFileState.mSegmentErrorCount.get();
    }

	@Override
	public int getTotalSegmentsComplete() {
		return iFileState.iCompletedCount.get();
	}
	
	@Override
	public void setCompletedCount(int val) {
	    iFileState.iCompletedCount.set(val);
	}
	
	@Override
	public int getVideoCompletedCount() {
		return iFileState.iVideoCompletedCount.get();
	}
	
	@Override
	public void setVideoCompletedCount(int val) {
        iFileState.iVideoCompletedCount.set(val);
	}
	
    @Override
    public double getFractionComplete() {
        // Fixed values for special statuses: 1.0 for 10, 0.0 for -2 and 0.01 for -1; otherwise
        // current size over expected size, or 0 when the expected size is 0.
        if(10 == iDownloadErrorType)
            return 1.0;
        if(-2 == iDownloadErrorType)
            return 0.0;
        if(-1 == iDownloadErrorType) 
            return 0.01;
        
        double fractionComplete = 0;
        // Example: 30 MB of an expected 120 MB gives 0.25; because getExpectedSize pads overtaken
        // sizes by 2%, the result stays below 1 until the status reaches 10.
        if (getExpectedSize() != 0) {
            fractionComplete = getCurrentSize() / getExpectedSize();
        }
        else {
            fractionComplete = 0;
        }
        return fractionComplete;
    }
	
	@Override
	public void setLocalBaseDir(String aPath) {
		iFilePath = aPath;
	}
	/**
	 * Parses a WIDTHxHEIGHT string such as 1920x1080. A string that does not split into exactly
	 * two parts leaves the values unchanged; non-numeric parts throw NumberFormatException.
	 */
	public void setResolution(String resolution) {
		if(!TextUtils.isEmpty(resolution)) {
			String[] parts = resolution.split("x");
			if(parts.length == 2) {
				iWidth = Integer.parseInt(parts[0]);
				iHeight = Integer.parseInt(parts[1]);
			}
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			    CnCLogger.Log.d("updated HLS asset resolution "+iWidth+"x"+iHeight);
		}
	}
	@Override
	public String getResolution() {
		// Either dimension unknown (-1) gives null instead of a partial string.
		return (iWidth < 0 || iHeight < 0) ? null : iWidth + "x" + iHeight;
	}

	@Override
	public int getWidth() {
		return iWidth;
	}
	
	@Override
	public int getHeight() {
		return iHeight;
	}
	
	@Override
	public void updateBitrates(int video, int audio) {
	    iBitRate = video;
	    iAudioBitRate = audio;
	}

    @Override
    public int addSegments(Context context, List<String> aFragmentUrls) {
        // Inserts plain video rows (type 2) from urls in batches of 500 after verifyCanAdd,
        // returns the rows added, and adds that number to both the total and the video count
        // before persisting. Null arguments throw; a failed check adds nothing but still persists
        // the counts.
        int segmentsAdded = 0;
        if (aFragmentUrls != null) {
            if (context != null) {
                ContentResolver cr = context.getContentResolver();
                if (verifyCanAdd(cr)) {
                    int addBatch = 500;
                    ContentProviderClient client = null;
                    int processedSegments = 0;
                    int sublength = aFragmentUrls.size();
                    int rangeStart = 0;
                    int rangeEnd = Math.min(addBatch, sublength);

                    try {
                        client = cr.acquireContentProviderClient(clientProviderAuth());

                        // insert the urls in batches; stop once a batch is not fully inserted
                        while (processedSegments < sublength) {

                            List<String> stringsToAdd = aFragmentUrls.subList(rangeStart, rangeEnd);

                            ContentValues[] segmentContentValues = new ContentValues[stringsToAdd.size()];

                            for (int i = 0; i < stringsToAdd.size(); i++) {
                                segmentContentValues[i] = generateContentValues(stringsToAdd.get(i));
                                segmentContentValues[i].put("fileType", 2);
                            }

                            int recordsAdded = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), segmentContentValues);
                            processedSegments += recordsAdded;
                            segmentsAdded += recordsAdded;
                            // A short batch ends the loop, the same rule addSegmentDescriptors
                            // follows.
                            if (recordsAdded != stringsToAdd.size()) {
                                processedSegments = sublength;
                            }
                            rangeStart = processedSegments;
                            rangeEnd = Math.min((processedSegments + addBatch), sublength);
                        }
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                            CnCLogger.Log.e("failure bulk insert on fragment list", ex);
                        }
                    } finally {
                        if (client != null) {
                            client.release();
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid Context");
            }
        } else {
            throw new IllegalArgumentException("aFragmentUrls cannot be null");
        }

        // Every url is counted as video because each row is written with file type 2.
        iFileState.iFragmentCount += segmentsAdded;
        iFileState.iVideoFragmentCount += segmentsAdded;
        persistSegmentCounts();
        return segmentsAdded;
    }

    @Override
    public void removeSegments(ContentResolver cr) {
        // Deletes every segment row of this asset. Unlike the selective overload, the in-memory
        // counters are not recalculated here.
        if (cr != null) {
            try {
                cr.delete(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                        + "/parent/" + iUuid), null, null);
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("failed removing segments", new Object[]{ex});
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid Resolver");
        }
    }

    @Override
    public void removeSegments(Context context, String where, String[] args) {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            try {
                // Deletes the matching rows, then recounts non-raw and video rows from the
                // database when anything was removed; the counts are persisted either way.
                int changedRows = cr.delete(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                        + "/parent/" + iUuid), where, args);
                if (changedRows > 0) {
                    iFileState.iFragmentCount = getSegmentCount(context, "isRaw=0", null);
                    int videoSegCount = getSegmentCount(context, "isRaw=0 AND fileType=2", null);
                    iFileState.iVideoFragmentCount = videoSegCount;
                }
                persistSegmentCounts();
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("failed removing segments", new Object[]{ex});
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment vfr) {
        // The marked-complete flag is cleared as it is consumed, so one completion adds to
        // iVideoCompletedCount only once. Only video segments are counted, and iCompletedCount is
        // not touched here.
        if (vfr.isMarkedComplete()) {
            vfr.setMarkedComplete(false);
            if (vfr.getType() == Common.FileSegmentType.FILE_SEGMENT_TYPE_VIDEO) {
                iFileState.iVideoCompletedCount.getAndIncrement();
            }
        }
        // The row is written in its engine form (sizes, status, path), whether or not the segment
        // was just completed.
        return vfr.update(context, false);
    }

    @Override
    public int getCompletedCount(Context context) {
        int rval = 0;
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            rval = completedCount(cr);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
        return rval;
    }

    /* package */ int completedCount(ContentResolver cr) {
        // Returns the in-memory completed count; the resolver is only checked for null.
        if (cr != null) {
            return iFileState.iCompletedCount.get();
        } else {
            throw new IllegalArgumentException("Invalid cr");
        }
    }

    @Override
    public void initDownloadSegmentProvider() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d(" INITIALIZING SEGMENT PROVIDER");
        }
        // Creates the download cache if missing. For a pending, fastplay-ready DASH asset (content
        // type 8), if no regular segment has completed yet, every fastplay row is reset to pending
        // with unknown sizes, the progress counters return to zero and the asset is handed back to
        // the download queue.
        if (mDownloadCache == null) {
            mDownloadCache = new ArrayList<>(DOWNLOAD_CACHE);
        }
        boolean hasBeenDownloaded = isPending();
        if (hasBeenDownloaded) {
            // fastplay DASH asset (content type 8)
            if (super.iSupportFastPlay && super.iFastPlayReady && iContentType == 8) {
                Context context = CommonUtil.getApplicationContext();
                if (context != null) {
                    ContentResolver cr = context.getContentResolver();
                    Cursor cursor = null;
                    String errorTypeString = "errorType";
                    String segWhereStr = "isRaw=0 AND fastplay=0 AND errorType=10 AND pending=0";
                    try {
                        Uri parentUrl = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid);
                        // Counts regular (fastplay=0) non-raw rows that are complete and not
                        // pending; zero means the full download has not produced a finished
                        // segment yet.
                        cursor = cr.query(parentUrl, new String[]{"_id"}, segWhereStr, null, null);
                        // when no such segments exist, mark the fastplay segments pending again,
                        // reset the progress and hand the asset back to the download queue
                        if (cursor != null && cursor.getCount() == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("pending", 1);
                            cv.put(errorTypeString, 1);
                            cv.put("expectedSize", -1);
                            cv.put("contentLength", -1);
                            // Every non-raw row with any fastplay marker is reset, including type
                            // 1 rows that double as download segments.
                            String segWhereStrUpdate = "isRaw=0 AND fastplay!=0";
                            cr.update(parentUrl, cv, segWhereStrUpdate, null);
                            iFileState.iVideoCompletedCount.set(0);
                            iFileState.iCompletedCount.set(0);
                            // Cached weight and percent go back to 0 so segmentWeight and
                            // segmentPercent recompute them on next use.
                            iFileState.FractionOfParentDownloaded.set(0.0);
                            iFileState.iSegmentPercent.set(0.0);
                            iFileState.iSegmentWeight.set(0.0);
                            // now update the assets in downloader
                            CommonUtil.getDIAssetHelper().getAssetManager().getDownloadQueue()
                                    .updateFromDownloader(this, true);

                        }
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                            CnCLogger.Log.w("Issue with checking segments on fastplay DASH asset prior to download" + ex.getMessage());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void finalizeDownloadSegmentProvider() {
        // Dropping the cache frees its segments; getNextDownloadSegment recreates it if called
        // again.
        if (mDownloadCache != null) {
            mDownloadCache.clear();
            mDownloadCache = null;
        }
    }

    @Override
    public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context) {
        // With an empty exclusion set every row is eligible for the cache.
        return getNextDownloadSegment(context, new HashSet<>());
    }

    @Override
    public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> loadedids) {
        // Returns the next cached segment, refilling from the database when empty. While the cache
        // stays empty and the status is -1, it polls every 500 ms, refreshing both the cache and
        // the status, so parsing can supply rows. Returns null when nothing is left; synchronized,
        // so concurrent callers never get the same cached object.
        if (mDownloadCache == null || mDownloadCache.isEmpty()) {
            if (mDownloadCache == null) {
                mDownloadCache = new ArrayList<>(DOWNLOAD_CACHE);
            }
            refreshDownloadCache(context, loadedids);

            //while the download cache is empty and no download error is set, keep
            // waiting for parsing to provide segments to download
            while (mDownloadCache.isEmpty() && super.iDownloadErrorType == -1) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.dev("checking in early downloading");
                }
                try {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.v("Waiting on parsing complete to check next download segment");
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CnCLogger.Log.w("Failed to delay on waiting for parsing to complete during request for next segment");
                }
                // Each poll passes the same exclusion set, so rows held by other workers are still
                // skipped.
                refreshDownloadCache(context,loadedids);
                updateDownloadStatusFromDB(context);
            }
        }
        IEngVirtuosoFileSegment rval = null;
        if (!mDownloadCache.isEmpty()) {
            // Taking from the head hands out rows in the query's errorType, segIndx, _id order.
            rval = mDownloadCache.remove(0);
        }
        return rval;
    }

    @Override
    public List<IEngVirtuosoFileSegment> pendingFragments(Context context) {
        // Loads every pending row, raw ones included, in pages of 1000 ordered by segIndx and _id
        // until a page comes back empty; an error stops paging and returns what was loaded so far.
        if (context != null) {
            List<IEngVirtuosoFileSegment> rval = new ArrayList<>();
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            int offset = 0;
            int limit = 1000;
            String limitPaging = "" + offset + ", " + limit;
            String segWhereStr = "pending=1";
            try {
                cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid), null,
                        segWhereStr, null, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                while (cursor != null && cursor.getCount() > 0) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.i("retrieving paged fragment results: [" + cursor.getCount() + ", " + limitPaging + "]");
                            }
                    if (cursor.moveToFirst()) {
                        do {
                            VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                            rval.add(vfs);
                        }
                        while (cursor.moveToNext());
                    }
                    //iterate paging up
                    offset += limit;
                    // Example: the second query uses LIMIT 1000, 1000 and the third LIMIT 2000,
                    // 1000.
                    limitPaging = "" + offset + ", " + limit;
                    cursor.close();
                    cursor = null;
                    cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                    + "/parent/" + iUuid), null,
                            segWhereStr, null, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                }
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
            return rval;
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public int addSegments(List<String> aFragmentUrls) {
        // Uses the application context and then resets the cached segment weight, since the
        // fragment total has changed.
        int rval = addSegments(CommonUtil.getDIAssetHelper().getAppContext(), aFragmentUrls);
        iFileState.iSegmentWeight.setAndGet(0.0);
        return rval;
    }

    @Override
    public List<ISegment> getSegments() {
        return getSegments(CommonUtil.getDIAssetHelper().getAppContext());
    }

    @Override
    public List<ISegment> getAllSegments(Context context) {
        // No selection: raw manifest rows, license rows and media rows are all returned.
        return getSegments(context, null, null);
    }

    @Override
    public ISegment getSingleSegment(Context context, String where, String[] args) {
        // Returns the first matching row by _id, or null when nothing matches or the query fails.
        VirtuosoFileSegment rval = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                            + "/parent/" + iUuid), null,
                    where, args, "_id ASC LIMIT 1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                rval = vfs;
            }
        } catch (Exception ex) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return rval;
    }

    /**
     * Returns a segment by a database id
     * @param context the context
     * @param id the database id of the segment
     * @return the segment
     */
    @Override
    public ISegment getSegmentById(Context context, int id) {
        String where = "_id=?";
        String[] args = new String[]{Integer.toString(id)};
        return getSingleSegment(context, where, args);
    }

    /**
     * Returns the segments of this asset matching the selection, read in pages.
     *
     * @param context the context used to query the segments
     * @param where the selection
     * @param args the selection arguments
     * @return A list of the segmented files that make up the asset.
     */
    @Override
    public List<ISegment> getSegments(Context context, String where, String[] args) {
        // Pages of 1000 are fetched with growing LIMIT offsets until one returns no rows; a query
        // error stops and returns the rows collected so far. A null context throws.
        if (context != null) {
            List<ISegment> rval = new ArrayList<ISegment>();
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            int offset = 0;
            int limit = 1000;
            String limitPaging = "" + offset + ", " + limit;
            try {
                cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                + "/parent/" + iUuid), null,
                        where, args, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                while (cursor != null && cursor.getCount() > 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("retrieving paged fragment results: [" + cursor.getCount() + ", " + limitPaging + "]");
                    }
                    if (cursor.moveToFirst()) {
                        do {
                            VirtuosoFileSegment vfs = new VirtuosoFileSegment(cursor, this);
                            rval.add(vfs);
                        }
                        while (cursor.moveToNext());
                    }
                    //iterate paging up
                    offset += limit;
                    limitPaging = "" + offset + ", " + limit;
                    cursor.close();
                    cursor = null;
                    cursor = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth())
                                    + "/parent/" + iUuid), null,
                            where, args, "segIndx ASC, _id ASC LIMIT " + limitPaging);
                }
            } catch (Exception ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", ex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
            return rval;
        } else {
            throw new IllegalArgumentException("Invalid Context");

        }
    }

    @Override
    public int getSegmentCount(Context aContext, String aWhere, String[] aArgs) {
        int retVal = 0;
        if(aContext != null) {
            ContentResolver rs = aContext.getContentResolver();
            Cursor c = null;
            try {
                // Counts by loading the matching rows and reading the cursor size; a failed or
                // null query is logged and results in 0.
                c = rs.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + iUuid), null, aWhere, aArgs, null);
                retVal = c.getCount();
            } catch (Exception e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", e);
            } finally {
                if(c!=null && !c.isClosed())
                    c.close();
            }
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
        return retVal;
    }

	/**
	 * Retrieves all segments associated with this file.
	 *
	 * @param aContext Context to use
	 * @return List of segments.
	 */
	@Override
	public List<ISegment> getSegments(Context aContext) {
        // Non-raw rows only, so manifest elements and license rows are left out.
        return getSegments(aContext,
                "isRaw=0",
                null);
	}

    /**
     * Retrieves all segments that this Virtuoso file will download.
     *
     * @param aContext Context to use
     * @return List of segments.
     */
    @Override
    public List<ISegment> getDownloadSegments(Context aContext) {
        // Also leaves out fastplay-only rows (type 2), which are fetched for quick start and are
        // not part of the full download.
        return getSegments(aContext,
                "isRaw=0 AND fastplay!=2",
                null);
    }

    /**
     * Retrieves all of the video segments associated with this file.
     * @param aContext Context to use
     * @return List of video segments.
     */
    public List<ISegment> getVideoSegments(Context aContext) {
        // Selects on file type alone, so video rows of every fastplay kind are included.
        return getSegments(aContext, "fileType=2", null);
    }

    /**
     * Retrieves all of the audio segments associated with this file.
     * @param aContext Context to use
     * @return List of audio segments.
     */
    public List<ISegment> getAudioSegments(Context aContext) {
        return getSegments(aContext, "fileType=3", null);
    }

    /**
     * Retrieves all of the closed caption segments associated with this file.
     * @param aContext Context to use
     * @return List of closed caption segments.
     */
    public List<ISegment> getCCSegments(Context aContext) {
        return getSegments(aContext, "fileType=5", null);
    }

    /**
     * Retrieves all of the DRM license segments associated with this file.
     * @param aContext Context to use
     * @return List of DRM license segments.
     */
    public List<ISegment> getLicenseSegments(Context aContext) {
        // License rows are the type 7 entries; fetchLicenses, refreshLicenses and hasLicenses all
        // work from this list.
        return getSegmentsForTypes(aContext, "7", null);
    }

    @Override
    public List<ISegment> getSegmentsForTypes(Context aContext, String aTypes, String aSubTypes) {
        // At least one of type or subtype must be given; otherwise the query builders would
        // produce a fileType=? placeholder with no real value.
        if(TextUtils.isEmpty(aTypes) && TextUtils.isEmpty(aSubTypes)) {
            throw new IllegalArgumentException("Invalid types");
        }
        return getSegments(aContext, queryFromTypeInfo(aTypes, aSubTypes), argsFromTypeInfo(aTypes, aSubTypes));
    }

    @Override
    public ISegmentQueryResult querySegmentsForTypes(Context aContext, String aTypes, String aSubTypes) {
        if(aContext != null) {
            // Returns a paged result instead of a list; unlike getSegmentsForTypes it does not
            // check that a type or subtype was given.
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), queryFromTypeInfo(aTypes, aSubTypes), argsFromTypeInfo(aTypes, aSubTypes));
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult querySegmentsForRawParent(Context aContext, int aParent, boolean aRawSegments) {
        if(aContext != null) {
            // Example: parent 5 with raw true selects rawParent=? AND isRaw =1 with argument 5,
            // the direct raw children of element 5 in the DASH tree.
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), "rawParent=? AND isRaw" + (aRawSegments?" =1":"=0"), new String[] {""+aParent});
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult queryNotRawSegmentsForRawParent(Context aContext, int aParent) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), "isRaw=0 AND rawParent=?", new String[] {""+aParent});
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult queryAllSegments(Context aContext) {
        if(aContext != null) {
            // A null selection returns every row of the asset, page by page.
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), null, null);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult querySegments(Context aContext) {
        return querySegments(aContext, "isRaw=0", null);
    }

    @Override
    public ISegmentQueryResult queryDownloadSegments(Context aContext) {
        return querySegments(aContext, "isRaw=0 AND fastplay!=2", null);
    }

    @Override
    public ISegmentQueryResult querySegments(Context aContext, String aWhere, String[] aArgs) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), aWhere, aArgs);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public IPlaybackInfoQueryResult queryPlaybackInfo(Context aContext, String aWhere, String[] aArgs) {
        if(aContext != null) {
            return new PlaybackInfoQueryResult(this, aContext, clientProviderAuth(), aWhere, aArgs);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public void regenerateFilePath(IInternalSettings settings, IRegistryInstance registryInstance, Context ctx) {
        setLocalBaseDir(FileUtilities.generateFilePath(this, settings, registryInstance, ctx));
    }

    /**
     * Checks permission to play, then creates a local, internal playlist URL used for playback
     * off the device.
     * @throws MalformedURLException If there is an errors in generating the playlist
     * @return The URL to the local playlist
     */
    @Override
    public URL getPlaybackURL() throws MalformedURLException {
        PermissionManager manager = new PermissionManager();
        // Returns null unless the permission manager answers 1 for this uuid and the proxy server
        // base is known; otherwise returns the type-specific playlist url.
        if (manager.canPlay(iUuid) != 1) {
            return null;
        }
        String localserver = VirtuosoContentBox.getProxyServiceBase();
        if(localserver == null) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.w("getPlaybackURL(): http service base is null");
            return null;
        }

        String urlString = createPlaylistFile(localserver);
        // A type without a playlist gives an empty string, so the URL constructor throws
        // MalformedURLException to the caller.
        return new URL(urlString);
    }

    /**
     * Checks the eligibility of the {@link IIdentifier} to perform a fastplay then
     * creates a playlist. The playlist file contains segments downloaded using fastplay.
     *
     * @return {@link URL} of the playlist if the {@link IIdentifier} is Fastplay ready, null otherwise.
     * @throws MalformedURLException
     */
    @Override
    public URL getFastplayPlaybackURL() throws MalformedURLException {
        PermissionManager manager = new PermissionManager();
        if (manager.canPlay(iUuid) != 1) {
            return null;
        }
        String localserver = VirtuosoContentBox.getProxyServiceBase();
        if(localserver == null) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.w("getFastplayPlaybackURL(): http service base is null");
            return null;
        }
        // Fastplay playback also needs the fastplay-ready flag, checked after permission and
        // server availability.
        if (!iFastPlayReady) {
            return null;
        }
        String urlString = createFastplayPlaylistFile(localserver);
        return new URL(urlString);
    }

    @Override
	public List<ISegment> createDownloadSegmentsForManifest(IHlsManifest aManifest, int aBitRate, String aCodecs) {
		// Builds segment objects for a full HLS manifest without inserting them; bitrate, codecs,
		// target duration and the raw manifest text are recorded as a side effect.
		iBitRate = aBitRate;
		iCodecs = aCodecs;
		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			// The base is the manifest url up to, but not including, its last slash; remoteFragUrl
			// adds the slash back when joining.
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();
		
		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest,mbase, -1);
		return createFragmentsFromSegmentDescriptors(frags, false);		
	}

	@Override
	public void addAncillaryFiles(List<AncillaryFile> ancillaries) throws AssetCreationFailedException {
		// Stores each ancillary file as a type 9 row with subtype ancillary, tags joined by commas
		// in rawTag and the description in rawData; getAncillaryFiles reverses this. These rows
		// are non-raw and pending, so they are downloaded and counted like media segments.
		List<FragDescriptor> ancillaryFragments = new ArrayList<>();
		for(AncillaryFile ancillary : ancillaries) {
			FragDescriptor descriptor = new FragDescriptor();
			descriptor.iRemoteUrl = ancillary.srcUrl.toString();
			descriptor.iFileType = 9;
			descriptor.iFileSubtype = "ancillary";
			descriptor.iRawTag = TextUtils.join(",", ancillary.tags);
			descriptor.iRawData = ancillary.description;
			ancillaryFragments.add(descriptor);
		}
		// A null observer is accepted because addSegmentDescriptors checks it before use.
		int added = addSegmentDescriptors(ancillaryFragments, true, null);
		if(added != ancillaryFragments.size())
			throw new AssetCreationFailedException(getUuid(), "Could not add ancilliary fragments to asset");
	}

    /**
	 * Adds the segments of an updated manifest, carrying over the state of segments that
	 * already exist.
	 */
	@Override
    public void populateUpdate(Context aContext, IHlsManifest aManifest) {

		// Re-parses the HLS manifest and bulk-inserts every descriptor in batches of 250, reusing
		// the saved state of any non-raw row whose url was seen before, then raises the totals and
		// persists them. License rows in the update queue a manual DRM refresh.
		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();

		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest,mbase, -1);
        if(frags == null)
            return;
        ContentResolver rs = aContext.getContentResolver();

        // prime the states with any old items we have
        prepareForUpdate(rs);
        // Read after prepareForUpdate; because the map is cached on the object, a second update
        // reuses states read before the first update inserted its rows.
        HashMap<String, ExistingSegmentState> stateMap = this.oldSegmentStates;
        if(stateMap == null)
            stateMap = new HashMap<>();

        // added and videocount count new non-raw and video rows; vcount and ccount count those
        // among them that matched an earlier row.
        int count = 0, batchWidth = 250, videocount = 0, ccount = 0, vcount = 0, added = 0, segmentCount = frags.size();
        int end = Math.min(batchWidth, segmentCount);
        List<FragDescriptor> subs;
        ContentProviderClient dbClient = null;
        boolean hasDrm = false;

        try {
            dbClient = rs.acquireContentProviderClient(clientProviderAuth());
            while(count < segmentCount) {
                subs = frags.subList(count, end);
                ContentValues[] vals = new ContentValues[subs.size()];
                int tin = 0, tcin = 0, tvin = 0, tvcin = 0;
                for(int i=0 ; i<subs.size() ; ++i) {
                    FragDescriptor frag = frags.get(count+i);
                    ExistingSegmentState oldFrag = null;
                    // Raw rows are never matched against old state, so they always take fresh
                    // values.
                    if(!frag.iIsRaw) {
                        oldFrag = stateMap.get(frag.iRemoteUrl);
                    }
                    vals[i] = generateUpdateContentValues(frag, oldFrag, aContext, rs);
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: Adding Segment Values: " + vals[i].toString());
                    if(!frags.get(count+i).iIsRaw) {
                        ++tin;
                        if(oldFrag != null) {
                            ++tcin;
                        }
                        if(frags.get(count+i).iFileType == 2) {
                            ++tvin;
                            if(oldFrag != null) {
                                ++tvcin;
                            }
                        }
                    }
                    if(frag.iFileType == 7) {
                        hasDrm = true;
                    }
                }
                int in = dbClient.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), vals);
                // count moves by the rows actually inserted, so the next subList starts right
                // after them.
                count += in;
                added += tin;
                vcount += tcin;
                videocount += tvin;
                ccount += tvcin;
                end = Math.min(count + batchWidth, segmentCount);
            }
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.e("failure bulk insert on fragment list", e);
        } finally {
            if(dbClient != null)
                dbClient.release();
        }

		// now update file with info
		iFileState.iFragmentCount += added;
		iFileState.iVideoFragmentCount += videocount;
        // Every carried-over row is added to the completed totals, whatever status it brought with
        // it.
        iFileState.iCompletedCount.addAndGet(vcount);
        iFileState.iVideoCompletedCount.addAndGet(ccount);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addUpdateSegmentDescriptors: " + "Added total frags " + added + " of which video are " + videocount);
        }

        persistSegmentCounts();

        // refresh the licenses when the update holds DRM segments
        if(hasDrm)
            DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
	}

	/**
	 * This method populates this file with the fragments as defined in the HLS manifest...
	 *
	 * @param aManifest Object to produce the fragments
	 * @param aBitRate the measure the bitrate of the original manifest
	 * @param aCodecs codecs specified in the original manifest download
	 * @param aObserver Observer through which we can monitor progress
	 * @throws AssetCreationFailedException
	 */
	@Override
    public void populate(IHlsManifest aManifest, int aBitRate, String aCodecs, 
    		IPopulateObserver aObserver, HlsIterativeParserObserver.VirtuosoManifestProcessorState aProcessor) throws AssetCreationFailedException
	{
        // Full HLS populate: records bitrate and codecs, builds descriptors, sets the expected
        // size through createInfoObject, writes the root manifest line and inserts the
        // descriptors. initialSegmentsAdded is only signalled when a duration is known, and
        // license rows trigger a blocking or background license refresh depending on settings.
        Context context = CommonUtil.getDIAssetHelper().getAppContext();

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("AssetUuid: " + this.getUuid().toString() + " populate HLS");
		
		iBitRate = aBitRate;
		iCodecs = aCodecs;
		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();

		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest, mbase, -1);
		// Must follow the descriptor build, because the size estimate reads the iDurationSeconds
		// it updates.
		Object info = createInfoObject(manifest, aProcessor);

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " HLS TargetDuration: " + iTargetDuration + " , SummedDuration: " + iDurationSeconds);
		
		this.addRootManifestLine(context, info);
		int num = this.addSegmentDescriptors(frags, true, aObserver);
		// Any shortfall throws, so callers treat a partial insert as a failed asset.
		if(num == frags.size())
		{
			if(iDurationSeconds > 0)
			{
				aObserver.initialSegmentsAdded();
			}

            boolean hasDrm = false;
            for(FragDescriptor fragDescriptor: frags) {
				if (fragDescriptor.iFileType == 7) {
                    hasDrm = true;
                    break;
                }
            }
            if(hasDrm) {
                // With error-on-DRM-failure set, licenses are fetched now and a failure parks the
                // asset at status 19, the status refreshLicenses later moves back to 1; otherwise
                // a background refresh is queued.
                boolean autoError = CommonUtil.getDIAssetHelper().getSettings().getErrorAssetOnDRMFail();
                if(autoError) {
                    // check to see we can actually get drm licenses
                    boolean renewed = refreshLicenses(CommonUtil.getApplicationContext());

                    // if we couldn't renew, set download state to error
                    if (!renewed) {
                        setDownloadStatus(19);

                        // make sure the segment counts are saved
                        persistSegmentCounts();
                    }
                } else {
                    DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
                }
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("expected size for " + getUuid() + ": " + super.iExpectedSize);
        }
		else
		{
			throw new AssetCreationFailedException(getUuid(),"Could not add fragments to asset");
		}
	}
 	
	@Override
    public boolean addSegmentToFile(IEngVirtuosoFileSegment fragment, Context aContext) {
		boolean retVal = false;
		fragment.setParentUuid(getUuid());
		// The client values (url and headers) are merged over the engine values; the two sets
		// share no keys.
		ContentValues vals = fragment.updatevalues(false);
		vals.putAll(fragment.updatevalues(true));
		vals.put("parentUuid", fragment.getParentUuid());
		vals.put("duration", fragment.getDuration());
		vals.put("enc_fragment", fragment.isEncryptionSegment());
		vals.put("enc_data", fragment.encryptData());
		vals.put("enc_method", fragment.encryptMethod());
		vals.put("isRaw", fragment.isRawDataSegment());
		vals.put("rawTag", fragment.getRawTag());
		vals.put("rawData", fragment.getRawData());
		vals.put("rawAttribs", fragment.getRawAttribs());
		vals.put("rawId", fragment.getRawId());
		vals.put("rawParent", fragment.getRawParent());
		ContentResolver rs = aContext.getContentResolver();
		int res = 0;
		try {
		// Segments built from descriptors have id -1 and are inserted; segments read from the
		// table have their row id and are updated.
		if(fragment.getId() >= 0)
		{
			Uri uri = ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), fragment.getId());
			res = rs.update(uri, vals, null, null);
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.dev("updated records " + res);
		}
		else
		{
			Uri uri = rs.insert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), vals);
			res = (uri == null) ? 0 : 1;
		}
		} catch (Exception e) {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.e("failed updating fragment", new Object[] {e});
		}
		
		if(res > 0) {
			// Counts rise whenever a row changed; video rows also raise the video total used for
			// progress.
			this.iFileState.iFragmentCount++;
			if(fragment.getType() == Common.FileSegmentType.FILE_SEGMENT_TYPE_VIDEO)
				this.iFileState.iVideoFragmentCount++;

		}
		
		retVal = res > 0;
		
		return retVal;
	}


    @Override
    public void populate(IHssManifest aManifest, int aBitRate, int aAudioBitrate, String aCodecs, IEngVSegmentedFile.IPopulateObserver aObserver) throws AssetCreationFailedException {
        // Picks one quality level per video and audio stream (the highest not above the requested
        // bitrate, else the lowest) and the highest for text, creates descriptors for every chunk,
        // interleaves audio and text into the video list, estimates the size, inserts rows, then
        // builds a playback manifest with only the chosen levels.
        iBitRate = aBitRate;
        iAudioBitRate = aAudioBitrate;
        iCodecs = aCodecs;

        HssManifest manifest = (HssManifest)aManifest;
        long duration = manifest.duration();
        iTargetDuration = duration;
        // HSS durations are in timescale units. Example: 6,000,000,000 with a timescale of
        // 10,000,000 gives 600 s.
        long summedDuration = duration / manifest.timescale();
        iDurationSeconds = summedDuration;

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("HSS TargetDuration: " + iTargetDuration + " , SummedDuration: " + summedDuration);

        List<StreamIndex> indices = manifest.streamIndices();
        List<FragDescriptor> fags = new ArrayList<>();
        List<StreamIndex> videoIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> videoLevels = new LinkedList<>();
        List<StreamIndex> audioIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> audioLevels = new LinkedList<>();
        List<StreamIndex> textIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> textLevels = new LinkedList<>();
        long textBitrate = 0;

        try {
            for(StreamIndex idx : indices) {
                if (idx.type().equals("text"))
                {
                    textIndices.add(idx);
                    QualityLevel level = null;

                    // Choose the highest bitrate.
                    for(QualityLevel ql : idx.qualityLevels()) {
                        if (level != null)
                        {
                            if (ql.bitrate() > level.bitrate())
                            {
                                level = ql;
                            }
                        }else
                        {
                            level = ql;
                        }
                    }

                    textLevels.add(level);
                    // Only the last text stream's bitrate is kept for the size estimate.
                    textBitrate = level.bitrate();
                }
                else if(idx.type().equals("video")) {
                    videoIndices.add(idx);
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    // toAdd keeps the best level not above the target; toAddReverse keeps the
                    // lowest, and is also replaced whenever it has a bitrate of 0 or less.
                    // Example: levels 300k, 1500k and 3000k with target 2000k give 1500k; with
                    // target 100k none fits and 300k is used.
                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aBitRate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aBitRate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    // Falls back to the lowest level when nothing fits under the requested
                    // bitrate; iBitRate then reflects what will really be fetched.
                    if (toAdd == null && toAddReverse != null) {
                        videoLevels.add(toAddReverse);
                        iBitRate = toAddReverse.bitrate();
                    } else {
                        videoLevels.add(toAdd);
                        iBitRate = toAdd.bitrate();
                    }
                }else if(idx.type().equals("audio")) {
                    audioIndices.add(idx);
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aAudioBitrate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aAudioBitrate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        audioLevels.add(toAddReverse);
                        iAudioBitRate = toAddReverse.bitrate();
                    } else {
                        audioLevels.add(toAdd);
                        iAudioBitRate = toAdd.bitrate();
                    }
                }
            }

            // Video chunks come first, each at the level chosen for its own stream.
            for(StreamIndex idx : videoIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    fags.add(Convert(chunk, videoLevels.get(videoIndices.indexOf(idx)).bitrate()));
                }
            }

            // now insert the audio and subtitles interleaved
            int lastIndex = 0;
            int nextIndex = 0;
            // Audio and text chunks are inserted at growing positions. Example: with video V0 V1
            // V2 and audio A0 A1 A2 the list becomes A0 V0 A1 V1 A2 V2.
            for(StreamIndex idx : audioIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    FragDescriptor desc = Convert(chunk, audioLevels.get(audioIndices.indexOf(idx)).bitrate());
                    fags.add(lastIndex,desc);
                    lastIndex += nextIndex + 2;

                    // When the next position passes the end, insertion restarts at nextIndex+1 and
                    // the step grows to nextIndex+2, so later items land between earlier ones.
                    if(lastIndex > fags.size()) {
                        lastIndex = nextIndex + 1;
                        nextIndex = lastIndex;
                    }
                }
            }
            for(StreamIndex idx : textIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    FragDescriptor desc = Convert(chunk, textLevels.get(textIndices.indexOf(idx)).bitrate());
                    fags.add(lastIndex,desc);
                    lastIndex += nextIndex + 2;

                    if(lastIndex > fags.size()) {
                        lastIndex = nextIndex + 1;
                        nextIndex = lastIndex;
                    }
                }
            }

            double audioSize = 0;
            // Estimate the audio size based on the number of channels; at the very least, we guess at stereo.
            for(QualityLevel ql : audioLevels)
            {
                // Uses the chosen audio level; channels default to 2. Example: 128000 bps, 2
                // channels and 600 s give 16000 × 2 × 600 = 19,200,000 bytes.
                if(iAudioBitRate != ql.bitrate()) continue;
                int channelCount = ql.channels() > 0 ? ql.channels() : 2;
                audioSize = (iAudioBitRate / 8) * channelCount * summedDuration;
                break;
            }
            // With no matching level the estimate falls back to bitrate/8 per second with no
            // channel factor.
            if(audioSize <= 0)
                audioSize = summedDuration * (iAudioBitRate / 8d);

            long videoBitPerSecond = iBitRate / 8;
            // textBitrate is added per second as is, without dividing by 8.
            double total = (summedDuration * videoBitPerSecond) + audioSize +  (summedDuration * textBitrate);

            // Example: 600 s, video 250,000 B/s, audio 19,200,000 bytes and no text give
            // 169,200,000 bytes, and the 1.1 factor raises it to 186,120,000.
            super.iExpectedSize = total;

            // multiply by a constant to give wiggle room
            super.iExpectedSize *= 1.1;

            // More than 50 fragments are inserted as the first 50 and then the rest, so the
            // observer hears initialSegmentsAdded before the remainder is written.
            if(fags.size() > 50) {
                List<FragDescriptor> initialChunks = fags.subList(0, 50);
                if (addSegmentDescriptors(initialChunks, true, aObserver) != initialChunks.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
                aObserver.initialSegmentsAdded();
                List<FragDescriptor> remainingChunks = fags.subList(50, fags.size());
                if (addSegmentDescriptors(remainingChunks, true, aObserver) != remainingChunks.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
            }else {
                if (addSegmentDescriptors(fags, true, aObserver) != fags.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
                aObserver.initialSegmentsAdded();
            }

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                for (FragDescriptor desc : fags) {
                    CnCLogger.Log.v("" + desc.iFileType);
                }
            }

            // The playback manifest is built from a clone of the source, to which each stream is
            // added as a copy holding only its chosen level, reindexed to 0, with copies of all
            // chunks, followed by copies of the protection entries.
            Manifest man = manifest.mManifest.clone();

            List<Protection> prots = new LinkedList<>();
            List<Protection> sourceProts = manifest.mManifest.protection();
            if(!sourceProts.isEmpty()) {
                for (Protection prot : sourceProts) {
                    prots.add(prot.clone());
                }
            }

            for(StreamIndex idx : manifest.mManifest.streamIndices()) {
                StreamIndex myIdx = idx.clone();

                // Declares one quality level, matching the single copied level added below.
                myIdx.setNumberOfQualityLevels(1);

                if (idx.type().equals("text"))
                {
                    QualityLevel level = null;

                    // Choose the highest bitrate.
                    for(QualityLevel ql : idx.qualityLevels()) {
                        if (level != null)
                        {
                            if (ql.bitrate() > level.bitrate())
                            {
                                level = ql;
                            }
                        }else
                        {
                            level = ql;
                        }
                    }

                    QualityLevel myQL = level.clone();
                    myQL.setIndex(0);

                    myIdx.addQualityLevel(myQL);

                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                }
                else if (idx.type().equals("video")) {
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aBitRate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aBitRate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        QualityLevel myQL = toAddReverse.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                        // Maximum width and height follow the chosen level, so the rebuilt
                        // manifest describes the resolution actually downloaded.
                        myIdx.setMaxWidth(toAddReverse.maxWidth());
                        myIdx.setMaxHeight(toAddReverse.maxHeight());
                    } else {
                        QualityLevel myQL = toAdd.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                        myIdx.setMaxWidth(toAdd.maxWidth());
                        myIdx.setMaxHeight(toAdd.maxHeight());
                    }
                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                } else if (idx.type().equals("audio")) {
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aAudioBitrate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aAudioBitrate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        QualityLevel myQL = toAddReverse.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                    } else {
                        QualityLevel myQL = toAdd.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                    }
                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                }

                man.addStreamIndex(myIdx);

            }

            for (Protection prot : prots) {
                man.addProtection(prot);
            }

            // we need to convert the manifest over to a String
            iManifestString = man.toString();

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Generated playback manifest: \n");
            String[] mans = iManifestString.toString().split("\n");
            for(String line : mans) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d(this.getClass().getName(), line);
            }

            CnCLogger.Log.d("HSS TargetDuration: " + iTargetDuration + " , SummedDuration: " + summedDuration
                    + " Initial expectedSize" + super.iExpectedSize + " A/V bitrates: " + iAudioBitRate / 8 + "/" + videoBitPerSecond);
        } catch (CloneNotSupportedException e) {
            // A clone failure stops the manifest rebuild after the rows were inserted; it is
            // logged and not rethrown, leaving iManifestString as it was.
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
        }
    }

    @Override
    public long getBitRate() {
        return iBitRate;
    }

	@Override
	public long getAudioBitRate() {
		return iAudioBitRate;
	}

    @Override
    public String getManifestHash() {
        // Hashes the playback manifest text, inflating it first if needed; an empty manifest gives
        // null.
        String manifest = getPlaybackManifest();
        if (TextUtils.isEmpty(manifest)) return null;
        com.briridor.virtuososdk.utility.HashProcessor processor = new com.briridor.virtuososdk.utility.HashProcessor();
        processor.update(manifest);
        return processor.hash();
    }

	@Override
    public String getPlaybackManifest() {
        // Plain text wins; otherwise the compressed bytes are inflated once and cached in
        // iManifestString. Never returns null, and a failed inflate yields an empty string.
        if(!TextUtils.isEmpty(iManifestString)) {
            return iManifestString;
        }
        if (compressedManifestBytes != null)
        {
            try {
                iManifestString = decompress(compressedManifestBytes);
            } catch (IOException e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.e("Could not decompress manifest");
            }
        }
        return iManifestString == null ? "" : iManifestString;
    }

    @Override
    public long getTargetDuration() {
        return iTargetDuration;
    }

    @Override
    public long getDuration() {
        return iDurationSeconds;
    }

    /**
     * Saves the client-side values (url and custom headers) of a segment; the cast expects a
     * segment produced by this class.
     */
    @Override
    public void updateSegment(Context context, ISegment segment) {
        ((IEngVirtuosoFileSegment)segment).update(context,true);
    }

    @Override
    public ContentValues getContentValues() {
        // Row image for the file table that refresh reads back; each column written here needs a
        // matching read there.
        ContentValues cv = new ContentValues();

        cv.put("assetId", getAssetId());
        cv.put("currentSize", getCurrentSize());
        cv.put("assetUrl", getAssetURL());
        cv.put("description", getMetadata());
        cv.put("firstPlayTime", getFirstPlayTime());
        cv.put("endWindow", getEndWindow());
        cv.put("startWindow", getStartWindow());
        cv.put("eap", getEap());
        cv.put("ead", getEad());
        cv.put("customHeaders", customHeaderString());
        cv.put("adSupport", adSupport());
        cv.put("subscribed", subscribed());
        cv.put("autoCreated", autoCreated());
        cv.put("hlsdownloadEncryptionKeys", downloadEncryptionKeys());
        cv.put("hlsVersion", version());
        cv.put("playlistType", playlistType());
        cv.put("hlsCodecs", codecs());
        cv.put("errorType", super.iDownloadErrorType);
        // Written through getExpectedSize, so a completed asset stores its current size and an
        // overtaken estimate stores current size plus 2%.
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", getContentLength());
        cv.put("filePath", getLocalBaseDir());
        cv.put("uuid", getUuid());
        cv.put("pending", isPending());
        cv.put("contentType", ((VirtuosoIdentifier) this).iType);
        cv.put("subContentType", ((VirtuosoIdentifier) this).iContentType);
        cv.put("completeTime", getCompletionTime());
        cv.put("feedUuid", feedUuid());
        cv.put("clientAuthority", clientProviderAuth());
        cv.put("hlsFragmentCompletedCount", iFileState.iCompletedCount.get());
        cv.put("hlsVideoFragmentCompletedCount", iFileState.iVideoCompletedCount.get());
        cv.put("hlsFragmentCount", iFileState.iFragmentCount);
        cv.put("hlsVideoFragmentCount", iFileState.iVideoFragmentCount);
        cv.put("bitrate", getBitRate());
        cv.put("audio_bitrate", getAudioBitRate());
        // Stored as gzip bytes; if compression throws, plain text is stored and refresh recognises
        // it by the missing gzip header.
        try {
            cv.put("manifest_string", compress(getPlaybackManifest()));
        } catch (IOException e) {
            cv.put("manifest_string", getPlaybackManifest());
        }
        cv.put("targetDuration", getTargetDuration());
        cv.put("durationSeconds", getDuration());
        cv.put("errorCount", Long.valueOf(super.iErrorCount));
        cv.put("hlsRetryCount", super.iRetryCount);
        cv.put("httpStatusCode", super.iLastStatusCode);
        cv.put("width", iWidth);
        cv.put("height", iHeight);
        cv.put("protected", mHasContentProtection);
        cv.put("unsupportedProtection", mHasUnsupportedContentProtection);
        cv.put("protectionUuid", mSupportedContentProtectionUuid);
        cv.put("hasAllLicenses", mLicensesHaveBeenDownloaded);
        cv.put("segmentErrorCount", iFileState.mSegmentErrorCount.get());
        cv.put("downloadPermissionCode", super.mDownloadPermissionCode);
        cv.put("downloadPermissionResponse", Common.Base64Serialization.serialize(super.mDownloadPermissionResponse));
        // Stores getFractionComplete as raw double bits; refresh loads them into
        // FractionOfParentDownloaded.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(getFractionComplete()));
        cv.put("assetDownloadLimit", getAssetDownloadLimit());
        cv.put("fastplay", usesFastPlay());
        cv.put("fastPlayReady", fastPlayReady());
        cv.put("addedToQueue", super.iAddToQueue);

        return cv;
    }

    @Override
    public double percentWeighting() {
        // Same weight every segment reports, 1 / total fragments, cached in the shared state.
        return segmentWeight(iFileState);
    }

    /**
     * Works out the sub folders of the reference path below the part it shares with the base path.
     * @param base the base folder paths
     * @param ref the absolute reference url
     * @return the sub folders of ref, or an empty string if there are none
     */
    String templatedSubFolders(String base, String ref) {
        // Keeps the elements of base that equal ref at the same position, strips that prefix text
        // from ref and returns what lies before its last slash. Example: base /a/b/ and ref
        // /a/c/d/seg.m4s share /a/, leaving c/d/seg.m4s, so c/d is returned.
        if(TextUtils.isEmpty(base)) base = "";
        if(TextUtils.isEmpty(ref)) ref = "";
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
            CnCLogger.Log.v("base: " + base);
            CnCLogger.Log.v("ref: " + ref);
        }
        String subFolders = "";
        // Equal inputs have no subfolder and give an empty string.
        if(!base.equals(ref)) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.v("base and ref differ");
            if(!TextUtils.isEmpty(base)) {
                String[] bPath = base.split("/");
                String[] rPath = ref.split("/");
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < bPath.length; i++) {
                    if(i < rPath.length) {
                        if(bPath[i].equals(rPath[i])) {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                CnCLogger.Log.v("COMMON ELEMENTS [" + i + "]: b= " + bPath[i] + ", r= " + rPath[i]);
                            builder.append(bPath[i]);
                            builder.append("/");
                        }
                    }
                }
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("COMMON BASE: " + builder);
                base = builder.toString();
            }
            // replace removes every occurrence of the common text in ref, not only the leading
            // one.
            String without_base = ref.replace(base, "");
            int splashIndex = without_base.lastIndexOf("/");

            // No slash left means the file sits directly under the base, giving an empty result.
            if(splashIndex > -1) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("without_base ["+without_base+"] has subfolder in path");
                subFolders = without_base.substring(0, splashIndex);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("subfolders: " + subFolders);
            }
        }
        return subFolders;
    }


    @Override
    public void populate(@NonNull VirtuosoMediaPresentationDescription aMpdManifest, int aVideoBitrate,
                         int aAudioBitrate, String aCodecs, @NonNull IEngVSegmentedFile.IPopulateObserver observer)throws AssetCreationFailedException
    {
        // DASH populate: estimates size per representation, then walks periods, adaptation sets
        // and representations, emitting raw descriptors for every manifest element so the MPD can
        // be rebuilt from rows, downloadable descriptors for initialisation and media segments,
        // and license descriptors for Widevine data. Rows are flushed per adaptation set, and
        // licenses are handled at the end.
        long ms = 0;
        super.iExpectedSize = 0;
        long packageMs = aMpdManifest.presentationDuration;
        long videoBitRate = 0;
        long audioBitRate = 0;
        List<FragDescriptor> dash = new ArrayList<>();
        List<FragDescriptor> dashSegs = new ArrayList<>();
        List<FragDescriptor> others = new ArrayList<>();
        boolean drmLicenseAdded = false;
        int id = 0;
        int totalAdded = 0;
        boolean initialSent = false;

        for(VirtuosoPeriod period: aMpdManifest.periods)
        {
            ms += period.duration;
        }

        //default to package if available
        if (ms < packageMs || (ms > packageMs && packageMs > 0))
        {
            // The presentation duration wins when the period sum is shorter, or longer while a
            // presentation duration exists. Example: periods totalling 590000 ms with a
            // presentation of 600000 ms use 600000; with a presentation of 0 the period sum stays.
            ms = packageMs;
        }

        // We have converted to seconds
        ms /=1000;

        for(VirtuosoPeriod period: aMpdManifest.periods)
        {
            long ams = ms;
            // A period without its own duration is sized with the whole presentation length.
            if (period.duration != 0)
            {
                ams = period.duration / 1000;
            }
            for(VirtuosoAdaptationSet adaptSet: period.adaptationSets)
            {
                for(VirtuosoRepresentation rep: adaptSet.representations)
                {
                    switch (adaptSet.type)
                    {
                        case 5: // text
                            // Per representation: text adds 512 bytes per second, audio twice
                            // bandwidth/8, video bandwidth/8. Example: a 600 s period with video
                            // representations of 2,000,000 and 4,000,000 bps adds 150,000,000 and
                            // 300,000,000 bytes, since every representation is counted.
                            super.iExpectedSize += (ams * 512);
                            break;
                        case 3: // audio
                            super.iExpectedSize += (ams * (rep.bandwidth / 8) * 2);
                            break;
                        case 2: // video
                            super.iExpectedSize += (ams * (rep.bandwidth / 8));
                            break;
                    }
                }
            }
        }

        iDurationSeconds = ms;

        // The MPD root is the first raw row, with raw id 0, which every period names as its
        // parent.
        FragDescriptor mpd = new FragDescriptor();
        mpd.iIsRaw = true;
        mpd.iIsEncryption = false;
        mpd.iRawAttributes = aMpdManifest.attributes;
        mpd.iRawData = aMpdManifest.rawChildrenDataNoBaseUrl();
        mpd.iExtra = aMpdManifest.text;
        mpd.iRawTag = aMpdManifest.name;
        mpd.iRawId = id;
        dash.add(mpd);

        int audioIndex = 0;
        int videoIndex = 0;
        int textIndex = 0;
        int otherIndex = 0;

        //create dash list
        int pindex = 0;
        for(VirtuosoPeriod prd: aMpdManifest.periods)
        {
            //add period level info
            FragDescriptor period = new FragDescriptor();
            period.iIsRaw = true;
            period.iIsEncryption = false;
            period.iRawAttributes = prd.attributes;
            period.iRawData = prd.rawChildrenDataNoBaseUrl();
            period.iExtra = prd.text;
            period.iRawTag = prd.name;
            // Raw ids are the flushed row count plus the position in the pending list, so ids
            // follow insertion order across batches.
            period.iRawId = id + dash.size();
            period.iRawParent = 0;
            dash.add(period);

            for (VirtuosoAdaptationSet adaptSet : prd.adaptationSets)
            {
                boolean hasCencProtection = adaptSet.hasContentProtection();
                boolean hasWidevineCencProtection = adaptSet.hasWidevineProtection();
                String adaptPssh = adaptSet.cencPsshData(); // one per SET ONLY.
                //add adaptation set level info
                String subfolder = "" + pindex;
                // Non-video sets get period/audio or period/text (or unknown), plus -language when
                // set; video keeps the bare period index. Example: the English audio set of period
                // 0 becomes 0/audio-en, then the templated marker is appended.
                if(adaptSet.type!=2)
                {
                    subfolder+="/";

                    subfolder += adaptSet.type == 3
                            ?"audio":adaptSet.type == 5
                            ?"text":"unknown";
                    subfolder += TextUtils.isEmpty( adaptSet.language )?"":"-"+adaptSet.language;
                }

                if (adaptSet.type == 3)
                {
                }

                subfolder += "TEMPLATED_CNC_SUBFOLDER";

                String subFolder = subfolder;
                FragDescriptor arf = new FragDescriptor();
                arf.iIsRaw = true;
                arf.iIsEncryption = false;
                arf.iRawAttributes = adaptSet.attributes;
                arf.iRawData = adaptSet.rawChildrenDataNoBaseUrl();
                arf.iExtra = adaptSet.text;
                arf.iRawTag = adaptSet.name;
                arf.iRawId = id + dash.size();
                arf.iRawParent = period.iRawId;
                if(!TextUtils.isEmpty(subFolder))
                {
                    arf.iFileSubtype = subFolder;
                }
                dash.add(arf);


                boolean isJellyBeanPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
                //add representation elements
                for(VirtuosoRepresentation rep: adaptSet.representations)
                {
                    // Tracks the highest bandwidth per media kind; the values only appear in the
                    // final debug log.
                    if (adaptSet.type == 2 && videoBitRate<rep.bandwidth )
                    {
                        videoBitRate = rep.bandwidth;
                    }
                    else if (adaptSet.type == 3 && audioBitRate<rep.bandwidth)
                    {
                        audioBitRate = rep.bandwidth;
                    }

                    FragDescriptor rfa = new FragDescriptor();
                    rfa.iIsRaw = true;
                    rfa.iIsEncryption = false;
                    rfa.iRawAttributes = rep.attributes;
                    rfa.iRawData = rep.rawChildrenDataNoBaseUrl();
                    rfa.iExtra = rep.text;
                    rfa.iRawTag = rep.name;
                    rfa.iRawId = id + dash.size();
                    rfa.iRawParent = arf.iRawId;
                    dash.add(rfa);

                    //add segment element
                    rep.vsegment
                            .withRepresentationId( rep.identifier )
                            .withBandwidth( rep.bandwidth );
                    FragDescriptor sea = new FragDescriptor();
                    sea.iIsRaw = true;
                    sea.iIsEncryption = false;
                    sea.iRawAttributes = rep.vsegment.attributes;
                    sea.iRawData = rep.vsegment.rawChildrenData(true);
                    sea.iExtra = rep.vsegment.text;
                    sea.iRawTag = rep.vsegment.name;
                    sea.iRawId = id + dash.size();
                    sea.iRawParent = rfa.iRawId;
                    dash.add(sea);

                    //add the initialization element
                    VirtuosoInitialization init = rep.vsegment.initialization();
                    FragDescriptor irf = null;
                    if(init!=null)
                    {
                        irf = new FragDescriptor();
                        irf.iIsRaw = true;
                        irf.iIsEncryption = false;
                        irf.iRawAttributes = init.attributes;
                        irf.iRawData = init.rawChildrenData(true);
                        irf.iExtra = init.text;
                        irf.iRawTag = init.name;
                        irf.iRawId = id + dash.size();
                        irf.iRawParent = sea.iRawId;
                        dash.add(irf);
                    }

                    String initUrl = rep.vsegment.initializationUrl();
                    // Widevine on API 18 or later, at set or representation level, adds a license
                    // row when a url is available and the device reports Widevine support; the
                    // initialisation url, or the initialisation element's own url, serves as the
                    // license source.
                    if(isJellyBeanPlus && (hasWidevineCencProtection || rep.hasWidevineProtection()))
                    {
                        mHasContentProtection=true;
                        mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Content is widevine protected AS level: " + hasWidevineCencProtection);
                            CnCLogger.Log.v("init url : " + initUrl);
                        }
                        String url = initUrl;
                        if (init!=null && TextUtils.isEmpty(initUrl))
                        {
                            url = init.url();
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("Should use : " + url);
                            }
                        }
                        ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                        if ( !TextUtils.isEmpty(url) && 0 < ( lm.supportedLicenseFlags() & 1 ) )
                        {
                            drmLicenseAdded = true;
                            // License rows take the next index of the other-media sequence.
                            int li = otherIndex;
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iFileType = 7;
                            lrfd.iRemoteUrl = url;
                            lrfd.iLicenseRetrieved = false;
                            lrfd.iRawId = -1;
                            lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                            otherIndex++;
                            lrfd.iIndex = li;
                            others.add(lrfd);
                        }
                    }
                    else if(hasCencProtection || rep.hasContentProtection()) //warn if we have any cenc stuff on an unsupported platform
                    {
                        // Protection that cannot be handled still gets a type 7 row, with no url
                        // or raw data, and the asset is flagged as unsupported.
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.WARN))
                        {
                            CnCLogger.Log.w("Content uses unsupported protection 1 drm_supported:" + isJellyBeanPlus);
                        }
                        mHasContentProtection=true;
                        mHasUnsupportedContentProtection = true;

                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iIsRaw = true;
                        lrfd.iFileType = 7;
                        lrfd.iLicenseRetrieved = false;
                        lrfd.iRawId = -1;
                        lrfd.iIndex = otherIndex++;
                        others.add(lrfd);
                    }

                    // An initialisation segment becomes a downloadable type 6 row; for templated
                    // segments its subtype folder also includes the templated subfolders of its
                    // url.
                    if ( !TextUtils.isEmpty(initUrl) )
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Got Initialization URL: " + initUrl);
                        }
                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iFileType = 6;
                        if(rep.vsegment.isTemplate())
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("isTemplated");
                            }
                            lrfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), initUrl);
                        }
                        else
                        {
                            lrfd.iFileSubtype = subFolder;
                        }
                        lrfd.iIsRaw = false;
                        lrfd.iIsEncryption = false;
                        lrfd.iRemoteUrl = initUrl;

                        if (irf!=null)
                        {
                            lrfd.iRawParent = irf.iRawId;
                        }
                        lrfd.iIndex = otherIndex++;
                        others.add(lrfd);
                    }

                    List<String> segmentUrls = rep.vsegment.segmentUrls(prd.durationUs());
                    // Template or base-url segments add only downloadable rows; a segment list
                    // also needs one raw row per entry so the list can be written back.
                    boolean addRawSegments = !rep.vsegment.isList();

                    if (addRawSegments)
                    {
                        for (String segUrl : segmentUrls )
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("Got Segment URL: " + segUrl);
                            }
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iFileType = adaptSet.type;
                            if(rep.vsegment.isTemplate())
                            {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                                {
                                    CnCLogger.Log.v("isTemplated");
                                }
                                lrfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
                            }
                            else
                            {
                                lrfd.iFileSubtype = subFolder;
                            }
                            lrfd.iIsRaw = false;
                            lrfd.iIsEncryption = false;
                            lrfd.iRemoteUrl = segUrl;
                            lrfd.iRawParent = sea.iRawId;

                            // Video rows go to their own list and are interleaved with the rest by
                            // addDashFrags; each media kind keeps its own index counter.
                            switch (adaptSet.type)
                            {
                                case 2: // video
                                    lrfd.iIndex = videoIndex++;
                                    dashSegs.add(lrfd);
                                    break;
                                case 5: // text
                                    lrfd.iIndex = textIndex++;
                                    others.add(lrfd);
                                    break;
                                case 3: // audio
                                    lrfd.iIndex = audioIndex++;
                                    others.add(lrfd);
                                    break;
                                default:
                                    lrfd.iIndex = otherIndex++;
                                    others.add(lrfd);
                                    break;
                            }
                        }
                    }
                    else
                    {       // segment list: each url also becomes a raw element of the manifest
                        int stotal = segmentUrls.size();

                        // urls already added as downloadable segments
                        List<String> prevs = new ArrayList<>();
                        // A url repeated in the list (byte ranges of one file) gets one
                        // downloadable row but a raw row per entry, so every list entry survives
                        // in the rebuilt manifest.
                        for (int sti = 0; sti < stotal; sti++)
                        {
                            SegmentUrl segUrlElement = rep.vsegment.getSegmentUrlElement(sti);
                            String segUrl = segUrlElement.url();

                            //raw element for the segment url, kept in the manifest
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iIsEncryption = false;
                            lrfd.iRawAttributes = segUrlElement.attributes;
                            lrfd.iRawData = segUrl;
                            lrfd.iExtra = segUrlElement.text;
                            lrfd.iRawTag = segUrlElement.name;
                            lrfd.iRawId = id + dash.size();
                            lrfd.iRawParent = sea.iRawId;
                            if (!prevs.contains(segUrl))
                            {
                                prevs.add(segUrl);

                                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                                {
                                    CnCLogger.Log.v("Adding Segment URL: " + segUrl);
                                }
                                FragDescriptor segfd = new FragDescriptor();
                                segfd.iFileType = adaptSet.type;
                                segfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
                                segfd.iIsRaw = false;
                                segfd.iIsEncryption = false;
                                segfd.iRemoteUrl = segUrl;
                                segfd.iRawParent = sea.iRawId;

                                switch (adaptSet.type)
                                {
                                    case 2: // video
                                        segfd.iIndex = videoIndex++;
                                        dashSegs.add(segfd);
                                        break;
                                    case 5: // text
                                        segfd.iIndex = textIndex++;
                                        others.add(segfd);
                                        break;
                                    case 3: // audio
                                        segfd.iIndex = audioIndex++;
                                        others.add(segfd);
                                        break;
                                    default:
                                        segfd.iIndex = otherIndex++;
                                        others.add(segfd);
                                        break;
                                }
                            }
                            dash.add(lrfd);
                        }
                    }

                    String cencs = rep.cencPsshData();
                    // A representation-level pssh adds another license row with the pssh itself as
                    // its url, which fetchLicenses decodes as init data.
                    if( !TextUtils.isEmpty(cencs) && isJellyBeanPlus &&(hasWidevineCencProtection ||rep.hasWidevineProtection() ))
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Representation set pssh: " + cencs);
                        }

                        ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                        mHasContentProtection=true;
                        mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                        if ( 0 < ( lm.supportedLicenseFlags() & 1 ) )
                        {
                            drmLicenseAdded = true;
                            int li = otherIndex;

                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iFileType = 7;
                            lrfd.iRemoteUrl = cencs;
                            lrfd.iLicenseRetrieved = false;
                            lrfd.iRawId = -1;
                            lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                            otherIndex++;
                            lrfd.iIndex = li;
                            others.add(lrfd);
                        }
                    }

                    // commit in batches once the pending lists grow large
                    if (dash.size() + dashSegs.size() + others.size() > 1000 && dashSegs.size() + others.size() >= 8)
                    {
                        // Early flush: with more than 1000 rows pending and at least 8
                        // downloadable ones, rows are written now so the lists stay bounded; the
                        // first initialSegmentsAdded fires once more than 10 rows exist.
                        totalAdded += dashSegs.size() + others.size();
                        id += addDashFrags(dash, dashSegs, others, observer);
                        if (!initialSent && id > 10)
                        {
                            observer.initialSegmentsAdded();
                            initialSent = true;
                        }
                    }
                    // end of representation element for loop
                }

                // An adaptation-set pssh adds one license row per set, after its representations.
                if( isJellyBeanPlus && hasWidevineCencProtection && !TextUtils.isEmpty(adaptPssh) )
                {
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                    {
                        CnCLogger.Log.v("Adaptation set pssh: " + adaptPssh);
                    }

                    ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                    mHasContentProtection=true;
                    mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                    if ( 0 < ( lm.supportedLicenseFlags() & 1 ) )
                    {
                        drmLicenseAdded = true;
                        int li = otherIndex;

                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iIsRaw = true;
                        lrfd.iFileType = 7;
                        lrfd.iRemoteUrl = adaptPssh;
                        lrfd.iLicenseRetrieved = false;
                        lrfd.iRawId = -1;
                        lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                        otherIndex++;
                        lrfd.iIndex = li;
                        others.add(lrfd);
                    }
                }
                int nsegs = dashSegs.size()+others.size() ;
                totalAdded += nsegs;
                // Flushed after every adaptation set; id moves past the rows just written.
                id+=addDashFrags(dash,dashSegs,others,observer);

                // check to see if the initial segments event should be sent yet
                if( !initialSent && (totalAdded >= 8) && id>10 )
                {
                    // The initial event needs at least 8 downloadable rows and more than 10 rows
                    // overall.
                    initialSent = true;
                    observer.initialSegmentsAdded();
                }
                // end of adaptationset for loop
            }

            // increment period index and set current ms
            pindex++;
            // After the loop ms is only used in the debug log.
            ms=ms+prd.duration;
        }

        // we have added everything, so if we need to commit this, send the event.
        addDashFrags(dash,dashSegs,others,observer);
        // A final flush, then the event is sent if it never was, so the observer always hears it
        // exactly once.
        if( !initialSent )
        {
            observer.initialSegmentsAdded();
        }

        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("MPD TargetDuration: "+packageMs+" , SummedDuration: "+ms+super.iExpectedSize + " A/V bitrates: "+audioBitRate+"/"+videoBitRate);
        }

        // Resets the cached weight so it is recomputed from the new fragment total.
        iFileState.iSegmentWeight.setAndGet(0.0);

        // refresh the drm licenses if any license entries were added
        if( drmLicenseAdded )
        {
            if(CommonUtil.getDIAssetHelper().getSettings().getErrorAssetOnDRMFail())
            {
                if (!refreshLicenses(CommonUtil.getApplicationContext()))
                {
                    setDownloadStatus(19);
                    persistSegmentCounts();
                }
            }
            else
            {
                DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
            }
        }
    }

    @Override
    public void populateFastPlay(IHlsManifest aManifest, int segmentCount, boolean downloadManifest, @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) throws AssetCreationFailedException {
        // Writes the raw manifest to a local file named fp plus its url path with slashes turned
        // into underscores, records it as a submanifest row, then builds up to segmentCount
        // descriptors. Example: path /v/720/index.m3u8 gives fp_v_720_index.m3u8.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("AssetUuid: " + getUuid().toString() +
                    " populate HLS fastplay");

        HlsManifest hls = (HlsManifest)aManifest;
        String baseUrl = "";
        if (hls.mManifest != null) {
            String url = hls.mManifest.toString();
            baseUrl = url.substring(0,url.lastIndexOf("/"));
            String manifest = hls.rawManifest();
            if (TextUtils.isEmpty(manifest) == false) {
                String relPath = "fp" + hls.mManifest.getPath();
                relPath = relPath.replaceAll("/","_");
                // getLocalBaseDir supplies the trailing slash needed before the file name.
                java.io.File file = new java.io.File(getLocalBaseDir() + relPath);
                try {
                    if (file.exists() == false) {
                        file.createNewFile();
                    }
                    Sink sink = Okio.sink(file);
                    BufferedSink bufferedSink = Okio.buffer(sink);
                    bufferedSink.writeUtf8(manifest);
                    bufferedSink.flush();
                    bufferedSink.close();
                    addSubManifestLine(hls, relPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        List<FragDescriptor> fragments = createFragDescriptorsFromHLSManifest(hls, baseUrl, segmentCount);

        Object o = hls.getInfoObject();
        int rate = 0;
        // The playlist bandwidth becomes the fastplay rate of every row; other info types leave 0.
        if (o instanceof HlsPlaylistInfo) {
            rate = ((HlsPlaylistInfo)o).getBandWidth();
        }
        boolean hasCertAdded = false;
        int fpType = 2;
        // With downloadManifest set the rows already exist and are flagged type 1; otherwise new
        // fastplay-only rows of type 2 are added without raising download counts.
        if (downloadManifest)
            fpType = 1;
        for (FragDescriptor frag : fragments) {
            frag.iFastPlayType = fpType;
            frag.iFastPlayRate = rate;
            // file type 7 marks an encryption certificate, which requires a DRM refresh
            if (frag.iFileType == 7)
                hasCertAdded = true;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " FastPlay: ");


        if (downloadManifest){
            if (updateSegmentDescriptorsForFastPlay(fragments) != fragments.size())
                throw new AssetCreationFailedException(getUuid(),"Could not update fastplay assets on asset");
        } else {
            if (addSegmentDescriptors(fragments, false, populateObserver) != fragments.size())
                throw new AssetCreationFailedException(getUuid(),"Could not add fastplay fragments to asset");
        }
        if (hasCertAdded)
            DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
    }

    @Override
    public void populateFastPlay(IHssManifest aManifest, int videoBitrate, int audioBitrate, int segmentCount, boolean downloadManifest, @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) throws AssetCreationFailedException {
        // For each stream the highest and lowest levels are candidates; the first segmentCount
        // chunks are flagged type 1 at the current bitrates on existing rows, and extra
        // fastplay-only rows are added at the other levels. Text uses the video bitrate as its
        // download rate. Any exception, including a failed count, is logged and not rethrown.
        HssManifest hs = (HssManifest) aManifest;
        List<StreamIndex> si = hs.streamIndices();

        List<StreamIndex> videoIndex = new LinkedList<>();
        List<List<QualityLevel>> rawVideoQl = new LinkedList<>();

        List<StreamIndex> audioIndex = new LinkedList<>();
        List<List<QualityLevel>> rawAudioQl = new LinkedList<>();

        List<StreamIndex> textIndex = new LinkedList<>();
        List<List<QualityLevel>> rawTextQl = new LinkedList<>();

        try {

            for (StreamIndex i : si) {
                if (i.type().equals("text")){
                    textIndex.add(i);
                    rawTextQl.add(findFPQualityLevels(i.qualityLevels()));
                } else if (i.type().equals("video")){
                    videoIndex.add(i);
                    rawVideoQl.add(findFPQualityLevels(i.qualityLevels()));
                } else if (i.type().equals("audio")){
                    audioIndex.add(i);
                    rawAudioQl.add(findFPQualityLevels(i.qualityLevels()));
                }
            }

            List<FragDescriptor> frags = new ArrayList<>();
            List<FragDescriptor> fastplayfrags = new ArrayList<>();
            calcFragsForQualityLevels(videoIndex, rawVideoQl, iBitRate, frags, fastplayfrags, segmentCount);
            //audio rate
            calcFragsForQualityLevels(audioIndex, rawAudioQl, iAudioBitRate,frags, fastplayfrags, segmentCount);
            //text rate
            calcFragsForQualityLevels(textIndex, rawTextQl, iBitRate,frags, fastplayfrags, segmentCount);

            if (updateSegmentDescriptorsForFastPlay(frags) != frags.size())
                throw new AssetCreationFailedException(getUuid(),"Could not update fastplay assets on asset");

            if (addSegmentDescriptors(fastplayfrags, false, populateObserver) != fastplayfrags.size()) {
                throw new AssetCreationFailedException(getUuid(), "Could not add fastplay fragments to asset");
            }
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
            }
        }
    }
	
	private static final String TEMPLATE_SUB_FOLDER_TEXT = "TEMPLATED_CNC_SUBFOLDER";
	/**
	 * File name of the rewritten MPD inside the asset's folder.
	 */
	private static final String ASSET_MAN_NAME = "fastplay_manifest";

	@Override
	public void populateFastPlay(VirtuosoMediaPresentationDescription mMpdManifest, VirtuosoMediaPresentationDescription mDownloadMpdManifest, int aVideoBitrate, int aAudioBitrate, int segmentCount, boolean aFastPlayOnly, @NonNull IPopulateObserver populateObserver) throws AssetCreationFailedException {
		// Walks the fastplay MPD alongside the download MPD, matching adaptation sets and
		// representations by equals. Matched representations already have download rows, which are
		// flagged type 1; unmatched ones get new fastplay-only rows and license rows. The MPD is
		// then rewritten with local base urls and saved as fastplay_manifest.
		if(mMpdManifest.periods != null && !mMpdManifest.periods.isEmpty()) {
			List<FragDescriptor> fpOnlySegments = new ArrayList<>();
			List<FragDescriptor> updateSegments = new ArrayList<>();
			boolean hasDrm = false;
			FragDescriptor desc = new FragDescriptor();
			boolean baseUrlNeededUpdated = false;
			boolean baseUrlMissing = false;
			for(int i=0; i<mMpdManifest.periods.size(); ++i) {
				VirtuosoPeriod period = mMpdManifest.periods.get(i);
                // Periods are matched by index, so the download MPD needs at least as many periods
                // as the fastplay MPD.
                VirtuosoPeriod dlPeriod = mDownloadMpdManifest.periods.get(i);

				for(VirtuosoAdaptationSet adSet : period.adaptationSets) {

					VirtuosoAdaptationSet downloadedSet = null;

					for(VirtuosoAdaptationSet dAdSet : dlPeriod.adaptationSets) {
						if(dAdSet.equals(adSet)) {
							downloadedSet = dAdSet;
							break;
						}
					}
					boolean hasLevel = adSet.hasContentProtection();
					boolean hasWidevineDrm = adSet.hasWidevineProtection();
					String adSetPsshData = adSet.cencPsshData();
                    String strPeriod = ""+i;
					if(adSet.type != 2) {
						strPeriod = strPeriod + "/" + ((adSet.type == 3) ? "audio" : (adSet.type == 5) ? "text" :"unknown")
								+ ((TextUtils.isEmpty(adSet.language))? "" : "-"+adSet.language);
					}
					String templatedSubfolder = strPeriod + TEMPLATE_SUB_FOLDER_TEXT;
					// widevine drm is only supported from API level 18
					boolean drm_supported = Build.VERSION.SDK_INT >= 18;

					for(VirtuosoRepresentation rep : adSet.representations) {

						VirtuosoRepresentation dlRep = null;
						if(downloadedSet != null) {
							for (VirtuosoRepresentation drep : downloadedSet.representations) {
								if (drep.equals(rep)) {
									dlRep = drep;
									break;
								}
							}
						}
						int added = 0;
						rep.vsegment.withRepresentationId(rep.identifier).withBandwidth(rep.bandwidth);
						VirtuosoInitialization init = rep.vsegment.initialization();
						String initUrl = rep.vsegment.initializationUrl();
						// License handling runs only for representations with no counterpart in
						// the download MPD.
						if (drm_supported && (hasWidevineDrm || rep.hasWidevineProtection()) && dlRep == null) {
							//so we have widevine here drm_supported but does the asset set need refresh?
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Content is widevine protected AS level: " + hasWidevineDrm);
								CnCLogger.Log.d("init url : " + initUrl);
							}
                            String uri = initUrl;
							{
								if(init != null && TextUtils.isEmpty(initUrl)) {
									uri = init.url();
									if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("Should use : " + uri);
									}
								}
								ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
								if (!TextUtils.isEmpty(uri) && (lm.supportedLicenseFlags() & 1) > 0) {
									hasDrm = true;
									FragDescriptor widevine = new FragDescriptor();
									widevine.iIsRaw = true;
									widevine.iFileType = 7;
									widevine.iRemoteUrl = uri;
									widevine.iLicenseRetrieved = false;
									widevine.iRawId = -1;
									widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
									widevine.iFastPlayType = 2;
									fpOnlySegments.add(widevine);
								}
							}
						} else if (hasLevel || (rep.hasContentProtection() && dlRep == null)) {
							// unsupported type of drm
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
								CnCLogger.Log.w("Content uses unsupported protection 1 drm_supported:" + drm_supported);
							}
							mHasContentProtection = true;
							mHasUnsupportedContentProtection = true;
							// add a descriptor marking the unsupported drm
							FragDescriptor u = new FragDescriptor();
							u.iIsRaw = true;
							u.iFileType = 7;
							u.iLicenseRetrieved = false;
							u.iRawId = -1;
							u.iFastPlayType = 2;
							fpOnlySegments.add(u);
						}

						if (!TextUtils.isEmpty(initUrl)) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Got Initialization URL: " + initUrl);
							}
							/* add the url as a segment */
							desc = new FragDescriptor();
							desc.iFileType = 6;
							if (rep.vsegment.isTemplate()) {

								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("isTemplated");
								}
								desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), initUrl);
							} else {
								desc.iFileSubtype = templatedSubfolder;
							}
							desc.iIsRaw = false;
							desc.iIsEncryption = false;
							desc.iRemoteUrl = initUrl;
							// 1 when the representation exists in the download MPD, so the
							// existing row is flagged; 2 otherwise, for a new fastplay-only row.
							desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
							// Only want to update the manifest if we aren't populating a template, which will be updated
							// after the download is complete
							if (!rep.vsegment.isTemplate() && init != null) {
								// Points a non-templated initialisation element at the stored url;
								// templated ones are left to the later rewrite.
								init.updateUri(desc.iRemoteUrl);
							}

							if (dlRep != null) {
								updateSegments.add(desc);
							} else {
								fpOnlySegments.add(desc);
							}
						}
						// Segment lists set baseUrlMissing, so the manifest receives a base url
						// before it is written.
						if (rep.vsegment.isList()) {
							// loop through segments
							baseUrlMissing = true;
							FragDescriptor seekDesc = null;
							int numSegments = rep.vsegment.getNumSegments(period.durationUs());
							List<String> uniqueUrls = new ArrayList<>();
							for (int j = 0; j < numSegments; ++j) {
								SegmentUrl segUrl = rep.vsegment.getSegmentUrlElement(j);
								String url = segUrl.url();
								// The first entry with a byte range records one seek descriptor
								// for the whole file; its size guess is added after the loop.
								if (segUrl.start > 0 || (segUrl.length > 0 && !TextUtils.isEmpty(url))) {
									// Record seek information for URL description
									if (seekDesc == null) {
										seekDesc = new FragDescriptor();
										seekDesc.iFileType = adSet.type;
										seekDesc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), url);
										seekDesc.iIsRaw = false;
										seekDesc.iIsEncryption = false;
										seekDesc.iRemoteUrl = url;
										seekDesc.iFastPlayType = ((dlRep == null) ? 2 : 1);
									}
								}
								// Repeated urls are skipped, so only distinct files count toward
								// segmentCount.
								if (uniqueUrls.contains(url)) {
									continue;
								}
								uniqueUrls.add(url);

								/* add the url as a segment */
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("Adding Segment URL: " + url);
								}
								desc = new FragDescriptor();
								desc.iFileType = adSet.type;
								desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), url);
								desc.iIsRaw = false;
								desc.iIsEncryption = false;
								desc.iRemoteUrl = url;
								desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
								if (dlRep != null) {
									updateSegments.add(desc);
								} else {
									fpOnlySegments.add(desc);
								}
								// Update the local manifest if not a template. Template would have already been updated
								// during the download
								segUrl.updateUri(desc.iRemoteUrl);
								added++;
								if (added >= segmentCount) {
									break;
								}
							}
							if (seekDesc != null) {
								baseUrlNeededUpdated = true;
								// Example: bandwidth 800000 and an initialisation length of 1200
								// give 4,001,200, the init length added only when that element has
								// no separate url.
								seekDesc.iExpectedSize = rep.bandwidth * 5;              // assume bitrate * 5 sec per segment
								if (init != null && initUrl == null) {           // Init segment is not downloaded
									long initLen = init.length;
									if (initLen >= 0) {
										seekDesc.iExpectedSize += initLen;
									}
								}
								mMpdManifest.addBaseUrlIfMissing();
								if (dlRep == null) {
									fpOnlySegments.add(seekDesc);
								} else {
									updateSegments.add(seekDesc);
								}
							}
						} else {
							baseUrlNeededUpdated = true;
							// Template or single-url segments: sequence numbers from start to last
							// are expanded into urls resolved against the base url.
							String base = rep.vsegment.baseUrl();

							int lastSegmentNum = rep.vsegment.getLastSequenceNumber(period.durationUs());
							int firstSegment = rep.vsegment.getStartSequenceNumber();
							for (int j = firstSegment; j <= lastSegmentNum; ++j) {
								String segUrl = rep.vsegment.getSegmentUrl(j);
                                segUrl = UriUtil.resolve(base, segUrl);
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("Got Segment URL: " + segUrl);
								}
								desc = new FragDescriptor();
								desc.iFileType = adSet.type;
								if (rep.vsegment.isTemplate()) {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("isTemplated");
									}
									desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
								} else {
									desc.iFileSubtype = templatedSubfolder;
									desc.iExpectedSize = rep.bandwidth * 5;              // assume bitrate * 5 sec per segment
									if (init != null && initUrl == null) {           // Init segment is not downloaded
										long initLen = init.length;
										if (initLen >= 0) {
											desc.iExpectedSize += initLen;
										}
									}
									mMpdManifest.addBaseUrlIfMissing();
								}
								desc.iIsRaw = false;
								desc.iIsEncryption = false;
								desc.iRemoteUrl = segUrl;
								desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
								added++;
								if (dlRep == null) {
									// once enough segments for fast play were added, mark the segment as the last one
									// needed for fast play
									if (added >= segmentCount) {
										// For new fastplay-only rows the loop keeps going past
										// segmentCount; every later row is marked raw, so it is
										// stored without being queued for download.
										desc.iIsRaw = true;
									}
									fpOnlySegments.add(desc);
								} else {
									// Existing download rows stop at segmentCount.
									updateSegments.add(desc);
									if (added >= segmentCount) {
										break;
									}
								}

							}
						}

						String psshData = rep.cencPsshData();
						if (!TextUtils.isEmpty(psshData) && drm_supported && (hasWidevineDrm || rep.hasWidevineProtection()) && dlRep == null) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Representation set pssh: " + psshData);
							}
							ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if ((lm.supportedLicenseFlags() & 1) > 0) {
								hasDrm = true;
								FragDescriptor widevine = new FragDescriptor();
								widevine.iIsRaw = true;
								widevine.iFileType = 7;
								widevine.iRemoteUrl = psshData;
								widevine.iLicenseRetrieved = false;
								widevine.iRawId = -1;
								widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
								widevine.iFastPlayType = 2;
								new CountDownLatch(1);
								fpOnlySegments.add(widevine);
							}
						}
						if(fpOnlySegments.size() + updateSegments.size() > 1000) {
							addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
						}
					}

					// An adaptation-set pssh adds a license row only when no matching set exists
					// in the download MPD.
					if (drm_supported && hasWidevineDrm && !TextUtils.isEmpty(adSetPsshData)) {
						if (downloadedSet == null) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Adaptation set pssh: " + adSetPsshData);
							}
							ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if ((lm.supportedLicenseFlags() & 1) > 0) {
								hasDrm = true;
								FragDescriptor widevine = new FragDescriptor();
								widevine.iIsRaw = true;
								widevine.iFileType = 7;
								widevine.iRemoteUrl = adSetPsshData;
								widevine.iLicenseRetrieved = false;
								widevine.iRawId = -1;
								widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
								widevine.iFastPlayType = 2;
								fpOnlySegments.add(widevine);
							}
						}
					}

					// add the descriptors generated from the representations
					addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
				}
			}
			// Flushes anything left; the per-set call above normally leaves both lists empty.
			addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
			if(baseUrlNeededUpdated) {
				updateBaseUrls(mMpdManifest);
			}
			// Manifest didn't have base URL element in it. Must add the path to the item so when manifest is written
			// the local files will be found.
			if(baseUrlMissing) {
				mMpdManifest.addBaseUrlIfMissing();
			}

			// write the updated manifest to file
			String xmlString = mMpdManifest.toXmlString();
			// The rewritten MPD is written whole with Okio, creating the file when needed; write
			// failures are printed and ignored.
			if (xmlString.length() > 0) {
				java.io.File description = new java.io.File(getLocalBaseDir() + "" + ASSET_MAN_NAME);
				try {
					if (!description.exists()) {
						description.createNewFile();
					}
					BufferedSink sink = Okio.buffer(Okio.sink(description));
					sink.writeUtf8(xmlString);
					sink.flush();
					sink.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Trigger drm refresh if widevine content was found
			if(hasDrm) {
				DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
			}
		} else {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
				CnCLogger.Log.w("MPD fastplay requested but no periods in manifest");
			}
		}
	}
	
	/**
	 * File segment of a segmented asset, read from a row of the segments table.
	 * @exclude
	 *
	 */
	static class VirtuosoFileSegment implements IEngVirtuosoFileSegment
	{
		/**
		 * Sizes are doubles; an expected size of -1 means unknown, and fraction() then reports 0.
		 */
		double mExpectedSize = -1;
		double mContentLength = -1;
		double mCurrentSize = 0;
		boolean mPending = false;
		String mPath = null;
		String mRemotePath = null;
		String mParentUuid;
		String mParentBasePath;
		String mClientProviderAuth;
		/**
		 * References into the parent's shared objects, so size and state changes made by a segment
		 * are seen by the parent without copying back.
		 */
		CommonUtil.AtomicDouble mTempParentCumulative;
		long mCompleteTime = -1;
		long mDuration = 0;
		boolean isEncryption = false;
		String mEncryptionExtra = null;
		String mEncryptionMethod = null;
		int  mStatusCode = 0;
		String mCustomHeaders;
		int mId = -1;
		/**
		 * 10 marks completion (set by markComplete); 1 is the value given to new segments.
		 */
		int mDownloadStatus = 0;
		int mType;
		String mSubtype;
		boolean mIsRaw;
		String mRawTag;
		String mRawData;
		String mRawAttribs;
		int mRawId;
		int mRawParent;
		/**
		 * Set by markComplete and consumed by downloaderUpdateSegment, which clears it after
		 * counting once.
		 */
		boolean mMarkedComplete = false;
		SegmentedFileState mParentFileState;
		String mSegmentMimeType;
		CommonUtil.AtomicDouble mParentCurrentSize;
		/**
		 * 0 no ad, 1 contains an ad, 2 updating, as named by the constants below.
		 */
		int mContainsAds;
		int mFastPlayType;
		int mFastPlayRate;
		int mIndex;
		
		/**
		 * Constructor.
		 * @param c cursor positioned on the segment row
		 * @param parent segmented file the segment belongs to
		 */
		VirtuosoFileSegment(Cursor c, VirtuosoSegmentedFile parent)
		{
			// Needs a cursor with the full segment projection; the list and paging queries pass a
			// null projection, so every column read here is present.
			mParentUuid = parent.getUuid();
			mParentBasePath = parent.getLocalBaseDir();
			mClientProviderAuth = parent.clientProviderAuth();
			mParentFileState = parent.iFileState;
			mParentCurrentSize = parent.iCurrentSize;
			mTempParentCumulative = parent.mTempCumulative;
			mRemotePath = c.getString(c.getColumnIndex("assetUrl"));
			mPath = c.getString(c.getColumnIndex("filePath"));
			mId = c.getInt(c.getColumnIndex("_id"));
			// Sizes are read as longs and widened, so any fractional bytes stored are truncated.
			mExpectedSize = c.getLong(c.getColumnIndex("expectedSize"));
			mContentLength = c.getLong(c.getColumnIndex("contentLength"));
			mCurrentSize = c.getLong(c.getColumnIndex("currentSize"));
			mDownloadStatus = (int) c.getLong(c.getColumnIndex("errorType"));
			mPending = c.getShort(c.getColumnIndex("pending")) == 1 ? true : false;
			mDuration = c.getLong(c.getColumnIndex("duration"));
			isEncryption = c.getShort(c.getColumnIndex("enc_fragment")) == 1 ? true : false;
			mEncryptionExtra = c.getString(c.getColumnIndex("enc_data"));
			mEncryptionMethod = c.getString(c.getColumnIndex("enc_method"));
			mCustomHeaders = c.getString(c.getColumnIndex("customHeaders"));
			mStatusCode = c.getInt(c.getColumnIndex("httpStatusCode"));
			mIsRaw = c.getShort(c.getColumnIndex("isRaw")) == 1 ? true : false;
			mRawTag = c.getString(c.getColumnIndex("rawTag"));
			mRawData = c.getString(c.getColumnIndex("rawData"));
			mType = c.getInt(c.getColumnIndex("fileType"));
			mSubtype = c.getString(c.getColumnIndex("fileSubtype"));
			mSegmentMimeType = c.getString(c.getColumnIndex("mimeType"));
			mRawAttribs = c.getString(c.getColumnIndex("rawAttribs"));
			mRawId = c.getInt(c.getColumnIndex("rawId"));
			mRawParent = c.getInt(c.getColumnIndex("rawParent"));
			// Stored as raw long bits of a double; updatevalues writes it back the same way.
			mLastPercentContrib = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));
			mContainsAds = c.getInt(c.getColumnIndex("containsAd"));
			mFastPlayType = c.getInt(c.getColumnIndex("fastplay"));
			mFastPlayRate = c.getInt(c.getColumnIndex("fpBitRate"));
			mIndex = c.getInt(c.getColumnIndex("segIndx"));
		}
		
		/**
		 * Field initialisers run before either constructor body, so both constructors overwrite
		 * this 0 with their own value.
		 */
		Double mLastPercentContrib = new Double(0);

		private static final int CONTAINS_AD_FALSE = 0;
		private static final int CONTAINS_AD_TRUE = 1;
		private static final int CONTAINS_UPDATING_AD = 2;
		
		VirtuosoFileSegment(FragDescriptor fragDescriptor, VirtuosoSegmentedFile parent)
		{
			// Builds an unsaved segment (id -1) from a descriptor: non-raw segments start pending
			// at status 1 with unknown expected size, and the row values come from the descriptor.
			mParentUuid = parent.getUuid();
			mParentBasePath = parent.getLocalBaseDir();
			mClientProviderAuth = parent.clientProviderAuth();
			mParentFileState = parent.iFileState;
			mParentCurrentSize = ((VirtuosoAsset) parent).iCurrentSize;
			mTempParentCumulative = parent.mTempCumulative;
			mRemotePath = fragDescriptor.iRemoteUrl;
			mDuration = fragDescriptor.iDuration;
			mPending = !fragDescriptor.iIsRaw;
			isEncryption = fragDescriptor.iIsEncryption;
			mEncryptionExtra = fragDescriptor.iExtra;
			mEncryptionMethod = fragDescriptor.iEncryptionMethod;
			mIsRaw = fragDescriptor.iIsRaw;
			mRawId = fragDescriptor.iRawId;
			mRawTag = fragDescriptor.iRawTag;
			mRawData = fragDescriptor.iRawData;
			mRawAttribs = fragDescriptor.iRawAttributes;
			mRawParent = fragDescriptor.iRawParent;
			mType = fragDescriptor.iFileType;
			mSubtype = fragDescriptor.iFileSubtype;

			mFastPlayType = fragDescriptor.iFastPlayType;
			mPath = null;
			mId = -1;
			mExpectedSize = -1;
			mContentLength = 0;
			mCurrentSize = 0;
			mDownloadStatus = 1;
			mCustomHeaders = null;
			mStatusCode = 0;
			mSegmentMimeType = null;
			mLastPercentContrib = 0.0;
			mContainsAds = CONTAINS_AD_FALSE;
			mIndex = fragDescriptor.iIndex;
		}
		
		static String fullSubtypePath(String rawSubtype)
		{
			// Turns a subtype like 0/audio-en<marker>seg/v1 into 0/audio-en/seg/v1; a subtype
			// without the marker is returned as is, and an empty one gives null so no subfolder is
			// used.
			String[] alternate = SubtypeSplit(rawSubtype);
			if (alternate.length > 1)
				return alternate[0]+"/"+alternate[1];
			else if (alternate.length > 0)
				return alternate[0];
			
			return null;
		}
		
		static String[] SubtypeSplit(String rawSubtype)
		{
			// split drops trailing empty strings, so a subtype ending with the marker yields a
			// single element.
			if (!TextUtils.isEmpty(rawSubtype))
				return rawSubtype.split("TEMPLATED_CNC_SUBFOLDER");
			return new String[0];
		}
		
		/**
		 * Fraction of this segment download complete
		 * @return Fraction downloaded
		 */
		private double fraction()
		{
			// Unknown or zero expected size gives 0 instead of dividing by zero; a segment that
			// grew past its estimate can exceed 1.
			if (mExpectedSize <= 0)
				return 0.0;
			return mCurrentSize / mExpectedSize;
		}
		
		private synchronized void updateCurrentSize(double newVal)
		{
			// Tiny positive changes below 1e-5 are ignored; negative changes always apply, and a
			// parent total that would fall below 0 is clamped to 0.
			double diff = newVal - mCurrentSize;
			if ((diff < 1e-05)&&(diff > 0))
			{
				return;
			}
			// Example: moving from 1000 to 1500 bytes adds 500 to the parent's total.
			double newFileValue =  mParentCurrentSize.addAndGet(diff);
			if (newFileValue < 0)
			{
				// error might result from non-specific or invalid sizes, negative sizes aren't really allowed
				// so we will just suppress this.
				mParentCurrentSize.set(0);
			}
			
			mCurrentSize = newVal;
		}
		
		/**
		 * Keeps FractionOfParentDownloaded equal to the sum of all segments' current
		 * contributions: the gap between this segment's new share of the parent and what it last
		 * contributed is added to the shared total. Example: a segment of weight 0.01 going from
		 * half done to done adds 0.005.
		 */
		private void adjustPercentDownloaded()
		{
			// get current Fraction of Parent Downloaded Contributed by this segment
			double fracParent = FractionCompleteOfParent();
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
			{
				CnCLogger.Log.v("Current Percentage contributed by segment "+mId+" is "+ mLastPercentContrib);
				CnCLogger.Log.v("Current Fraction of Parent upd by segment "+mId+" is "+ fracParent);
			}
			
			
			// subtract from new to get diff
			double diff = fracParent - mLastPercentContrib ;
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
			{
				CnCLogger.Log.v("new contribution %  to Parent  by segment "+mId+" is "+ diff);
			}
			
			// add diff to last contributed
			mLastPercentContrib= mLastPercentContrib + diff;
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
			{
				CnCLogger.Log.v("CNew Calc Percentage contributed by segment "+mId+" is "+ mLastPercentContrib);
				CnCLogger.Log.v("applying new contribution to ongoing");
			}
			
			
			//save last contribution back to file state - diff as a positive is additive to cumulative & negative subtractive
			double latestFraction = mParentFileState.FractionOfParentDownloaded.addAndGet(diff);
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
			{
				CnCLogger.Log.v("Current Ongoing Fraction = "+ latestFraction);
			}
			
		}
		
		@Override public void setMarkedComplete(boolean c) { mMarkedComplete = c; }
		@Override public boolean isMarkedComplete()  { return mMarkedComplete; }
		@Override public void setRemotePath(String path) { mRemotePath = path; }
		@Override
		public int getId() {
			return mId;
		}
		@Override
		public long getDuration()
		{
			return mDuration;
		}
		@Override
		public String getFilePath() {
			// The stored path is handed out only when the permission manager answers 1 for the
			// parent asset; internalFilePath skips that check.
			PermissionManager manager = new PermissionManager();
			int result = manager.canPlay(mParentUuid);
			if (result == 1)
				return mPath;
			else
				return null;
		}
		@Override public String getRemotePath() { return mRemotePath; }
		@Override
		public double getExpectedSize() {
			return mExpectedSize;
		}
		@Override
		public double getCurrentSize() {
			// this segment could be either managed by the engine (i.e. via a download) or in the case of an unmanaged segment,
			// may be an independant file whose size updates on its own, but we dont want to have to listen for those changes,
			// so here we will check that if details are available, the file size and if necessary update the "current size
			// value so the getter always returns the latest value. We will also check the VirtuosoSegmentedFiles overall "sizes" to make
			// sure they are updated appropriately.
			if (TextUtils.isEmpty(mPath))
				return mCurrentSize;
			
			// Reads the on-disk length on each call and pushes any change into the parent total,
			// so files written outside the engine are still tracked; a missing file has length 0
			// and lowers the totals.
			java.io.File testf = new java.io.File(mPath);
			updateCurrentSize(testf.length());				
			
			return mCurrentSize;
		}
		@Override
		public boolean isPending() {
			return mPending;
		}
		@Override
		public int getDownloadStatus()
		{
			return mDownloadStatus;
		}
		@Override
		public int getType() {
			return mType;
		}
		@Override
		public String getSubtype() {
			// Returns only the part before the templated marker; getTemplatedSubtypeSub returns
			// the part after it.
			String[] alternate = SubtypeSplit(mSubtype);
			if (alternate.length > 0)
				return alternate[0];
			return mSubtype;
		}
		
		@Override
		public String getTemplatedSubtypeSub() {
			String[] alternate = SubtypeSplit(mSubtype);
			if (alternate.length > 1)
				return alternate[1];
			return "";
		}
		@Override
		public String getTemplatedSubtypeSubTag()
		{
			return "TEMPLATED_CNC_SUBFOLDER";
		}
		@Override
		public double percentWeighting()
		{
			return segmentWeight(mParentFileState);
		}
		
		/**
		 * Fraction of the parent's download that this segment represents
		 * - downloaded fragments - not necessarily just percent complete for those.
		 * @return Fraction of the parent's download that this asset represents. 
		 */
		@Override
		public double FractionCompleteOfParent()
		{
			// This segment's fraction done times its weight. Example: with 400 segments, a segment
			// half done gives 0.5 × 0.0025 = 0.00125; the one-percent value is only logged.
			double fraction = fraction();
			// Now apply the percent fractional equivalent of this fragment
			double segmentWeight = segmentWeight(mParentFileState);
			double onePercentSegment = segmentPercent(mParentFileState);

			double totalFraction = fraction * segmentWeight;
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
			{
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: segmentWeight = "+ segmentWeight);
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: mCurrentSize = "+ mCurrentSize);
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: mExpectedSize = "+ mExpectedSize);
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: 1 % of segment = "+ onePercentSegment);
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: fraction of segment = "+ fraction);
				CnCLogger.Log.v("Segment "+getId()+" Calculating fraction complete for Parent: fraction of parent = "+ totalFraction);
			}
			return totalFraction;
		}
		@Override
		public void setType(int i) {
			mType = i;
		}
		@Override
		public void setSubtype(String st) {
			mSubtype = st;
		}

		@Override
		public void setExpectedSize(double s) {
			mExpectedSize= s;
		}
		@Override
		public void setCurrentSize(double aSize) {
			// Size first, then the contribution, since the contribution reads the new size.
			updateCurrentSize(aSize);
			//update file state with % calculation
			adjustPercentDownloaded();
		}
		@Override
		public void setPending(boolean aPending) {
			mPending = aPending;
		}
		@Override
		public void setDownloadStatus(int aStatus) {
			mDownloadStatus = aStatus;
		}
		@Override
		public void setMimeType(String mime) {
			mSegmentMimeType = mime;
		}
		@Override
		public String getMimeType() {
			return mSegmentMimeType;
		}
		@Override
		public void setParentUuid(String parentUuid) {
			mParentUuid = parentUuid;
		}
		@Override
		public ContentValues updatevalues(boolean clientVersion) 
		{
			ContentValues values = new ContentValues();
			// Two disjoint views: the client version holds url and custom headers, the engine
			// version the download state. update writes one of them, addSegmentToFile writes both.
			if (clientVersion)
			{
				values.put("assetUrl", mRemotePath);
				values.put("customHeaders", mCustomHeaders);
			}
			else
			{
				values.put("currentSize", mCurrentSize);
				values.put("expectedSize", mExpectedSize);
				values.put("contentLength", mContentLength);
				values.put("errorType", mDownloadStatus);
				values.put("httpStatusCode", mStatusCode);
				values.put("filePath", mPath);
				values.put("pending", mPending ? 1 : 0);
				values.put("fileType", mType);
				values.put("fileSubtype", mSubtype);
				values.put("mimeType", mSegmentMimeType);
				values.put("lastPercentContribution", Double.doubleToRawLongBits(mLastPercentContrib));
				// Completion time is written only once set, so the -1 default never overwrites a
				// stored time.
				if (mCompleteTime > 1)
					values.put("completeTime", mCompleteTime);
				values.put("containsAd", mContainsAds);
				values.put("fastplay", mFastPlayType);
				values.put("fpBitRate", mFastPlayRate);
			}
			return values;
		}
		@Override
		/**
		 * Mark this segment as complete and apply its contribution to the parent's progress.
		 */
		public void markComplete() 
		{
			
			// Sets status 10, clears pending and marks the segment for downloaderUpdateSegment. A
			// known expected size becomes the current size, and the parent's completed count rises
			// before the contribution is updated. Nothing is saved here; saveOnCompleteMessage or
			// update writes it.
			mCompleteTime = (System.currentTimeMillis() / 1000L);
		
			mDownloadStatus = 10;
			mPending = false;
			mMarkedComplete = true;
			if (mExpectedSize > -1)
			{
				updateCurrentSize(mExpectedSize);
			}
			
			mParentFileState.iCompletedCount.incrementAndGet();
			//update file state with % calculation
			adjustPercentDownloaded();
			
		}
		@Override
		public boolean saveOnCompleteMessage(Context context) 
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
				CnCLogger.Log.v("Save on Segment complete");
			
			return update(context, false);
		}
		
		
		@Override
		public boolean update(Context context, boolean clientVersion) 
		{
			int result = 0;
			if (context != null)
			{
				ContentResolver rm = context.getContentResolver();

				try 
				{
					// Returns true when at least one row changed; provider errors are logged and
					// give false.
					result = rm.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(mClientProviderAuth), mId), updatevalues(clientVersion), null, null);
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.dev("updated records "+result);
				}
				catch(Exception e) 
				{
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) CnCLogger.Log.e("failed updating fragment",e);
				}
					
			}
			else
				throw new IllegalArgumentException("Invalid Context");

			
			return (result > 0);
		}
		
		@Override
		public void setFilePath(String aPath) {
			mPath = aPath;
		}
		@Override
		public void generateFilePath()
		{
			// The path uses the row id, so it should be generated after the row has been stored
			// and has an id.
			String path = generateSegmentFilePath(mRemotePath, mId, mParentBasePath, mSubtype, isEncryption, mFastPlayType, containsAd());
			setFilePath(path);
		}

		/**
		 * @return true if the segment detects that it is part of an encryption segment
		 */
		@Override
		public boolean isEncryptionSegment()
		{
			return isEncryption;
		}
		
		/**
		 * @return the encryption associated with the segment (if any)
		 */
		@Override
		public String encryptData()
		{
			return mEncryptionExtra;
		}

		/**
		 * @return the encryption method associated with the segment
		 */
		@Override
		public String encryptMethod()
		{
			return mEncryptionMethod;
		}
		
		/**
		 * @return the local file path of the segment, without the play permission check
		 */
		@Override
		public String internalFilePath()
		{
			return mPath;
		}

		@Override
		public void setCustomHeaders(Bundle customHeaders)
		{
			mCustomHeaders = CommonUtil.bundleToJsonString(customHeaders, "headers");
		}

		@Override
		public Bundle getCustomHeaders()
		{
			return CommonUtil.jsonStringToBundle(mCustomHeaders, "headers");
		}

		@Override
		public int getLastStatusCode()
		{
			return mStatusCode;
		}
		
		@Override
		public void setStatusCode(int code)
		{
			mStatusCode = code;
		}

		@Override
		public double getContentLength()
		{
			return mContentLength;
		}
		
		@Override
		public void setContentLength(double length)
		{
			mContentLength = length;
		}
		
		@Override
		public String getParentUuid()
		{
			return mParentUuid;
		}

		@Override
		public boolean isRawDataSegment()
		{
			return mIsRaw;
		}

		@Override
		public String getRawTag()
		{
			return mRawTag;
		}

		@Override
		public String getRawData()
		{
			String tagData = mRawData;
			// #EXT-X-MAP data gets <id+1>- inserted after the first slash, or after five
			// characters when there is none. Example: data abcdesub/fgh with id 4 gives
			// abcdesub/5-fgh, and abcdefgh gives abcde5-fgh.
			if (mRawTag != null && mRawTag.equals("#EXT-X-MAP"))
			{
				int backSlashLength = mRawData.contains("/") ? mRawData.indexOf("/") + 1 : (mRawData.length() > 5 ? 5 : 0);
				tagData = mRawData.substring(0, backSlashLength) + (mId + 1)  + '-' + mRawData.substring(backSlashLength);
			}
			return tagData;
		}

		@Override
		public int getRawParent()
		{
			return mRawParent;
		}

		@Override
		public int getRawId()
		{
			return mRawId;
		}
		
		@Override
		public String getRawAttribs()
		{
			 return mRawAttribs;
		}

		@Override
		public boolean containsAd() {
			return (mContainsAds == CONTAINS_AD_TRUE);
		}

		@Override
		public void setContainsAd(boolean containsAd) {
			mContainsAds = CONTAINS_AD_TRUE;
		}

		@Override
		public boolean updatingAd() {
			return (mContainsAds == CONTAINS_UPDATING_AD);
		}

		@Override
		public void setUpdatingAd(boolean updating) {
			mContainsAds = CONTAINS_UPDATING_AD;
		}

		@Override
		public int getFastPlayType() {
			return mFastPlayType;
		}

		@Override
		public boolean isFastPlay() {
			return mFastPlayType > 0;
		}

		@Override
		public boolean isFastPlayOnly()
		{
			return mFastPlayType == 2;
		}

		@Override
		public boolean hasFastPlayExpectedSize() {
			return mFastPlayType > 0 && mExpectedSize > 0;
		}

		@Override
		public void setFastPlayType(int type) {
			mFastPlayType = type;
		}

		@Override
		public int getIndex()
		{
			return mIndex;
		}

		@Override
		public void setIndex(int index)
		{
			mIndex = index;
		}

		@Override
		public void copyFileDetails(Context context, IEngVirtuosoFileSegment source) 
		{
			// getFilePath on the source applies the play permission check, so the copied path is
			// null when playback is not allowed.
			mPath = source.getFilePath();
			mRemotePath = source.getRemotePath();
			mExpectedSize = source.getExpectedSize();
			mContentLength = source.getContentLength();
			mCurrentSize = source.getCurrentSize();
			mPending = source.isPending();
			mDuration = source.getDuration();
			isEncryption = source.isEncryptionSegment();
			mEncryptionExtra = source.encryptData();
			mEncryptionMethod = source.encryptMethod();
			mStatusCode = source.getLastStatusCode();
			mDownloadStatus = source.getDownloadStatus();
			mType = source.getType();
			mSubtype = source.getSubtype();
			mMarkedComplete = source.isMarkedComplete();
			mSegmentMimeType = source.getMimeType();
			mIndex = source.getIndex();
			
			// Save these parameters into the database too.
			ContentValues updateValues = new ContentValues();
			updateValues.put("filePath", mPath);
			updateValues.put("assetUrl", mRemotePath);
			updateValues.put("currentSize", mCurrentSize);
			updateValues.put("expectedSize", mExpectedSize);
			updateValues.put("contentLength", mContentLength);
			updateValues.put("errorType", mDownloadStatus);
			updateValues.put("httpStatusCode", mStatusCode);
			updateValues.put("pending", mPending ? 1 : 0);
			updateValues.put("fileType", mType);
			updateValues.put("fileSubtype", mSubtype);
			updateValues.put("mimeType", mSegmentMimeType);
			updateValues.put("duration", mDuration);
			updateValues.put("enc_fragment", isEncryption);
			updateValues.put("enc_data", mEncryptionExtra);
			updateValues.put("enc_method", mEncryptionMethod);
			updateValues.put("segIndx", mIndex);
			int result = 0;
			ContentResolver rm = context.getContentResolver();

			try 
			{
				result = rm.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(mClientProviderAuth), mId), updateValues, null, null);
				// Anything but exactly one updated row is logged as a warning; the in-memory copy
				// is kept either way.
				if (result != 1) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
						CnCLogger.Log.w("Failed to save fragment update on copy");
					}
				}
			}
			catch(Exception e) 
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) CnCLogger.Log.e("failed copy fragment",e);
			}
		}

		@Override
		public SegmentPlaybackInfo getPlaybackInfo() {
			return new SegmentPlaybackInfo(mPath,
					mRemotePath,
					mId,
					mDownloadStatus,
					mContentLength,
					mSegmentMimeType,
					mSubtype,
					isEncryption,
					mFastPlayType,
					mContainsAds);
		}
	}
	/**
	 * Estimates the asset's total size from per-file-type statistics in the database: for each
	 * type, bytes already downloaded plus an average size times the segments still needed. It
	 * queries at most once per progress interval (10 s by default) unless progress looks
	 * inconsistent, lets only one caller compute at a time, and pulls far-off results halfway back
	 * to the expected size.
	 */
	static class SegmentSizeStats
	{
		class SizeData
		{
			public SizeData(int ft, int tot)
			{
				fileType = ft;
				totalSegmentCount = tot;
			}
			@Override
			public String toString() {
				return new String("FT: " + fileType + " tot: " + totalSegmentCount +
						" comp: " + completeSegmentCount + " avg: " + avgSegmentSize + " avgEx: " + avgExpectedSegmentSize
						+ " cur: " + sumDownloadedSegmentSize);
			}
			
			/**
			 * totalSegmentCount is cleared too but refilled by the caller right after.
			 */
			public void reset()
			{
				totalSegmentCount = 0;
				completeSegmentCount = 0;
				dowloadingSegmentCount = 0;
				avgSegmentSize = 0;
				sumDownloadedSegmentSize = 0;
				avgExpectedSegmentSize = 0;
			}
			int fileType;
			int totalSegmentCount;
			int completeSegmentCount;
			int dowloadingSegmentCount;
			double avgSegmentSize;
			double sumDownloadedSegmentSize;
			double avgExpectedSegmentSize;
			double calculatedSize;
			
			public double calculateSize()
			{
				// One remaining segment uses the average expected size; several use the average
				// completed size, or the average expected size when none completed; segments being
				// downloaded add the average expected size each. Example: 100 total, 40 complete
				// summing 20 MB at 500 KB, 2 downloading at 600 KB: 20 MB + 58 × 500 KB + 1.2 MB =
				// 50.2 MB.
				double qty = sumDownloadedSegmentSize;
				int numNeeded = totalSegmentCount - completeSegmentCount - dowloadingSegmentCount;
				if (numNeeded > 0)
				{
					if (numNeeded == 1)
					{
						qty+= avgExpectedSegmentSize;
					}
					else
					{
						double est = 0;
						if (avgSegmentSize > 0)
							est = avgSegmentSize;
						else if (avgExpectedSegmentSize > 0)
							est = avgExpectedSegmentSize;
						qty+= (est * numNeeded);
					}
				}
				if (dowloadingSegmentCount > 0)
				{
					if (avgExpectedSegmentSize > 0)
						qty+= (dowloadingSegmentCount * avgExpectedSegmentSize);				
				}
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d(" calculated size: " + Math.max(qty, 0) + " for filetype: " + fileType);
				}
				// Never negative; kept in calculatedSize for trustSizeEstimate.
				calculatedSize = Math.max(qty, 0);
				return calculatedSize;
			}
		}
		private HashMap<Integer, SizeData> segmentCounts;
		private long lastUpdate = 0;
		/**
		 * A fair single permit; tryAcquire lets one caller recalculate while others get the
		 * expected size back at once.
		 */
		private final Semaphore doWork = new Semaphore(1, true);
		double curEstimatedSize;
		/**
		 * -1 until read from settings on first use.
		 */
		long settingsUpdateInterval = -1;
		private boolean trustingSizeEstimate = false;
				
		/*
		 * Number of update checks with high byte progress but low segment progress that are
		 * tolerated before the estimate is recalculated early.
		 */
		private static final int TRY_COUNT_LIMIT = 10;
		/**
		 * Counts update checks where bytes are over 95% but segments under 60%; past
		 * TRY_COUNT_LIMIT a recalculation is forced early.
		 */
		int tryCounter = 0;
		
		public SegmentSizeStats()
		{	
			
		}
		
		public double getEstimatedSize(VirtuosoSegmentedFile parent)
		{
			if (settingsUpdateInterval < 0)				
			{
				settingsUpdateInterval = CommonUtil.getDIAssetHelper().getSettings().getProgressUpdateByTime();
			}
			// The first call starts the estimate at the parent's expected size.
			if (curEstimatedSize <= 0)
			{
				curEstimatedSize = parent.iExpectedSize;
			}
			double tempP = 0;
			double aspect = 0;
			
			// tempP is byte progress, aspect segment progress; bytes far ahead of segments
			// suggests the size estimate is too small.
			tempP = parent.iCurrentSize.get() / parent.iExpectedSize;
			aspect = ((double)parent.getTotalSegmentsComplete()) / ((double)parent.getTotalSegments());
			
			// try to only update periodically to avoid db overhead
			if ( lastUpdate == 0
					|| lastUpdate < (System.currentTimeMillis() - (settingsUpdateInterval > 0?  settingsUpdateInterval: 10000))
					||  // previous estimate must be grossly inaccurate (thus perusing each update)
						( tempP > .95 && aspect < .6  && ++tryCounter > TRY_COUNT_LIMIT) 
						|| tempP > 1)
			{
				// A one-pass do-while; the early returns inside exit before reaching the release
				// at its end.
				do
				{
					if (!doWork.tryAcquire())
					{
						// if not possible perhaps another 'same segmented file' object is calculating 
						// hold for remaining only after completion of other object calculation
						return parent.iExpectedSize;
					}
					tryCounter = 0;
					Context ctx = CommonUtil.getApplicationContext();
					ContentResolver cr = ctx.getContentResolver();
					Cursor c = null;
					try
					{					
						// First query: per file type, the total segment count in columns 0 and 1.
						c = cr.query(Uri.parse(FileSegment.SegmentColumns.COUNT_BY_TYPE_URI_BY_PARENT(CommonUtil.getAuthority(ctx)) + parent.getUuid()), null, null, null, null);
						if (c != null && c.moveToFirst())
						{
							if (segmentCounts == null)
							{
								segmentCounts = new HashMap<Integer, SizeData>();
							}
							do
							{
								// one of these for each filetype
								int fType = c.getInt(0);
								
								SizeData ad = segmentCounts.get(fType);
								if (ad == null)
								{
									ad = new SizeData(fType, c.getInt(1));
								}
								else
								{
									ad.reset();
									ad.totalSegmentCount = c.getInt(1);
								}
								segmentCounts.put(fType, ad);
							} while (c.moveToNext());
						}
					} 
					catch (Exception e)
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
							CnCLogger.Log.e("problem refreshCursor for [" + parent.getUuid() + "]", e);				
					}
					finally
					{
						if (c != null && !c.isClosed())
							c.close();
						// no segment types known yet: fall back to the expected size
						if (segmentCounts == null)
						{
							// No segment types known yet: the permit is released and the expected
							// size is returned.
							doWork.release();
							return parent.iExpectedSize;
						}
					}
					if (segmentCounts != null)
					{
						try
						{					
							// Second query: per type and status, column 2 is a count, 3 an average
							// size, 4 an average expected size and 5 a summed size; only status 10
							// and 2 rows are used.
							c = cr.query(Uri.parse(FileSegment.SegmentColumns.SEGMENT_SIZE_STATS(CommonUtil.getAuthority(ctx)) + parent.getUuid()), null, null, null, null);
							if (c != null && c.moveToFirst())
							{
								do
								{
	
									int fType = c.getInt(0);
									int status = c.getInt(1);
									
									SizeData ad = segmentCounts.get(fType);
									// status 10: completed segments, status 2: segments being downloaded
									if (status == 10)
									{
										ad.completeSegmentCount = c.getInt(2);
										ad.avgSegmentSize = c.getDouble(3);
										ad.sumDownloadedSegmentSize = c.getDouble(5);
									}
									else if (status == 2)
									{
										ad.avgExpectedSegmentSize = c.getDouble(4);
										ad.dowloadingSegmentCount = c.getInt(2);
									}
	
									segmentCounts.put(fType, ad);
								} while (c.moveToNext());
							}
						} 
						catch (Exception e)
						{
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
								CnCLogger.Log.e("problem refreshCursor for [" + parent.getUuid() + "]", e);				
						}
						finally
						{
							if (c != null && !c.isClosed())
								c.close();
						}
	
						double newSize = 0;
						if (segmentCounts != null && !segmentCounts.isEmpty())
						{
							boolean canCalculateSize = true;
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							{
								CnCLogger.Log.dev(("starting size calc ++++++++++++++++++++++++++++++++ "));
							}

							// we need to check that = mustn't be a gap in the type information
							for (SizeData ad : segmentCounts.values())
							{
								double partial = ad.calculateSize();
								// A type whose size is at most 1 byte counts as undetermined.
								if (partial <= 1) // still undetermined
									canCalculateSize = false;
								newSize+= partial;
							}
							// With undetermined types the estimate is used only when
							// trustSizeEstimate accepts it; a rejected estimate becomes 0 and the
							// previous value stays.
							if (!canCalculateSize)
							{
								if (trustingSizeEstimate)
								{
									// have we just now gone out of scope???
								   // this had better be because we determined "too late" by measuring progress that
									// we didn't trust estimate
									if (!trustSizeEstimate(parent))
									{
										// When a trusted estimate stops being trusted, a smaller
										// new total is discarded, so the estimate does not shrink
										// on incomplete data.
										if (newSize < curEstimatedSize)
											newSize = 0;
									}
								}
								else
								{
									// can't verify - return expected size...
									trustingSizeEstimate = trustSizeEstimate(parent);
									if (!trustingSizeEstimate)
									{
										if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
											CnCLogger.Log.dev("not using estimate, missing type(s)");
										newSize = 0;
									}
								}
							}
							if (newSize > 0)
							{
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.dev("size result " + newSize);
								curEstimatedSize = newSize;
								lastUpdate = System.currentTimeMillis();
								trustingSizeEstimate = true;
							}
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							{
								CnCLogger.Log.dev(("ending size calc ----------------------------------- "));
							}							
						}
					}
					
					doWork.release();
				} while (false);
			}
			
			// compare curEstimated with Expected
			double diff = curEstimatedSize / parent.iExpectedSize;
			// Example: expected 100 MB and estimate 200 MB give a ratio of 2, so the estimate
			// moves halfway to 150 MB; ratios within 0.6 to 1.5 are left unchanged.
			if (diff > 1.5 || diff < .6)
			{
				double d = curEstimatedSize - parent.iExpectedSize;
				curEstimatedSize = curEstimatedSize - (d / 2);

				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.dev("smoothing new estimated size due to change in size from previous estimate with ratio: " + diff);
			}

			return curEstimatedSize;
		}

		/**
		 * Indicates whether we think it's appropriate to trust the estimated size attained by looking at filetypes partly downloaded 
		 * At this point we need to make a heavy weight judgment on possible size taking account number of moving parts and the progress thus far  
		 * @param parent segmented file whose size is estimated
		 * @return true if the estimate can be used
		 */
		public boolean trustSizeEstimate(VirtuosoSegmentedFile parent) {
			// Weighs undetermined file types: 2 and 3 weigh 2, 4 and 5 weigh 1, 9 weighs 4, others
			// 0 and are ignored. A light type is tolerated under 10% of all fragments, under 25%
			// once over 75% is done, or once over 98% is done; type 9 always vetoes, and more than
			// one undetermined type vetoes too.
			boolean trustEstimate = true;
			int numUnknown = 0;
			int overallSegCount = parent.iFileState.iFragmentCount;
			double percentComplete = 0;
			percentComplete = parent.iCurrentSize.get() / parent.iExpectedSize;
	
			 Iterator<SizeData> it = segmentCounts.values().iterator();
			 while (it.hasNext())
			 {
				 SizeData s = it.next();
				 if (s.calculatedSize > 1) 
					 continue; // calculated
				 else
				 {
					 int weight = 0;
					switch(s.fileType)
					{
						//Weight system for types
						case 9: weight = 4; break;
						case 4: case 5: weight = 1; break;
						case 2: case 3: weight = 2; break;
						default: weight = 0; break;
					}
					if (weight > 0)
					{
						//  unknown weighted object of more than one segment is ok we can rely on the expected size
						if (weight < 3 && !(weight > 2 && s.totalSegmentCount == 1))
						{
							// Example: 30 audio segments out of 400 is a proportion of 0.075,
							// below 0.1, so the estimate is trusted.
							float proportion = (float)s.totalSegmentCount / overallSegCount;
							/*
							 *  Use this segmentation type as a veto factor only if we're way early on or late on
							 *  the progress front
							 */
							if (proportion < .1 || (percentComplete > .75 && proportion < .25) || percentComplete > .98)
							{
								trustEstimate = true;
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.dev("trusting estimate as current complete % high");
							}
							else
							{
								trustEstimate = false;
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.dev("Not trusting estimate on proportion / percentage: " + proportion + " / " + percentComplete);
							}
						}
						else
						{
							trustEstimate = false;
						}
						numUnknown++;
					}
				}
			}
			// at least two undetermined types is too many to accept size
			if (numUnknown > 1)
				trustEstimate = false;
			
			return trustEstimate;
		}

	};
	
	/**
	 * Read-only ISegment view of a descriptor for populate observers, exposing its url and
	 * encryption flag; everything else reports fixed defaults such as status 1, id 0 and no file.
	 */
	static class FDWrapper implements ISegment {
		protected FragDescriptor descriptor;
		protected String parentUUid;

		@Override
		public String getParentUuid() {
			return parentUUid;
		}

		@Override
		public int getId() {
			return 0;
		}

		@Override
		public String getFilePath() {
			return null;
		}

		@Override
		public int getDownloadStatus() {
			return 1;
		}

		@Override
		public String getRemotePath() {
			return descriptor.iRemoteUrl;
		}

		@Override
		public boolean isEncryptionSegment() {
			return descriptor.iIsEncryption;
		}

		@Override
		public double getExpectedSize() {
			return 0;
		}

		@Override
		public boolean isPending() {
			return false;
		}

		@Override
		public double getCurrentSize() {
			return 0;
		}

		@Override
		public double getContentLength() {
			return 0;
		}

		@Override
		public void setCustomHeaders(Bundle headers) {}

		@Override
		public Bundle getCustomHeaders() {
			return null;
		}

		@Override
		public int getLastStatusCode() {
			return 0;
		}

	}
	

	/**
	 * Pages through segment rows 1000 at a time ordered by segIndx and _id; next() walks the
	 * current page and loads the next page when it runs out. The constructor loads the first page,
	 * and an error there is recorded for isErrored instead of thrown.
	 */
	private static class SegmentQueryResult implements ISegmentQueryResult
	{
		private static final int queryLimit = 1000;
		private int offset = 0;
		boolean hasNext = false;		
		private Cursor cursor;
		private VirtuosoSegmentedFile parent;
		private Context context;
		private String selString;
		private String[] selArgs;
		private Throwable errorException = null;
		private String authority;

		ContentResolver resolver;
		/**
		 * Example: the third page is requested as LIMIT 2000, 1000.
		 */
		private final static String sortTemplate = "segIndx ASC, _id ASC LIMIT %1d, %2d";
		SegmentQueryResult(VirtuosoSegmentedFile parent, Context context, String authority, String selString, String[] selArgs) 
		{
			this.parent = parent;
			this.context = context;
			this.selString = selString;
			this.selArgs = selArgs;
			this.authority = authority;
			this.context = context;
			resolver = context.getContentResolver();			
			try {
				refreshCursor();
			} catch (Exception e) {
				CnCLogger.Log.e("problem retrieving fragments for [" + (parent.getUuid() )+ "]", e);
				hasNext = false;
				errorException = e;
			}
		}
		
		// loads the next page of segments for the parent asset
		private void refreshCursor() {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			cursor = resolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(authority) + "/parent/" + parent.getUuid()), null, selString, selArgs, String.format(sortTemplate, offset, queryLimit));
			// offset moves past the page just requested, so reset sets it back to 0 before
			// refreshing.
			offset += queryLimit;
			hasNext = cursor != null && cursor.getCount() > 0;
		}

		@Override
		public void close()
		{
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}


		@Override
		public void reset() {
			offset = 0;
			refreshCursor();
		}


		@Override
		public int size() {
			// Rows in the current page only, or -1 when no rows are loaded.
			if (hasNext) {
				return this.cursor.getCount();
			}
			return -1;
		}
		
		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public ISegment next()
		{
			VirtuosoFileSegment segment = null;
			if (cursor != null && cursor.getCount() > 0) {
				// A fresh cursor sits before its first row, so the first call moves to it and
				// later calls step forward.
				boolean moved = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
				if (!moved) {
					// End of the page: the next page is loaded and next recurses; an empty page
					// returns null and clears hasNext.
					this.refreshCursor();
					return this.next();
				}
				segment = new VirtuosoFileSegment(cursor, parent);
				
			}else {
				hasNext = false;
			}
			return segment;
		}

 		@Override
		public boolean isErrored() {
			return this.errorException != null;
		}

		@Override
		public Throwable errorException() {
			return errorException;
		}
}	

	/**
	 * Same paging as SegmentQueryResult but projects only ten playback columns and returns
	 * SegmentPlaybackInfo values; an external limit, applied from an initial offset, caps the
	 * total rows read.
	 */
	private static class PlaybackInfoQueryResult implements IPlaybackInfoQueryResult
	{
		private static final int queryLimit = 1000;
		private int offset = 0, externalQueryLimit = -1;
		boolean hasNext = false;		
		private Cursor cursor;
		private VirtuosoSegmentedFile parent;
		private Context context;
		private String selString;
		private String[] selArgs;
		private Throwable errorException = null;
		private String authority;
		ContentResolver resolver;
		/**
		 * Column positions in PROJECTION order, refilled each time a page loads.
		 */
		private int columnIndexes[] = new int[10];
		private static String[] PROJECTION = new String[]{
				"filePath", 
				"assetUrl", 
				"_id",
				"errorType",
				"contentLength",
				"mimeType",
				"fileSubtype",
				"enc_fragment",
				"fastplay",
				"containsAd"};
		private final static String sortTemplate = "segIndx ASC, _id ASC LIMIT %1d, %2d";
		
		PlaybackInfoQueryResult(VirtuosoSegmentedFile parent, Context context, String authority, String selString, String[] selArgs) 
		{
			this.parent = parent;
			this.context = context;
			this.selString = selString;
			this.selArgs = selArgs;
			this.authority = authority;
			this.context = context;
			resolver = context.getContentResolver();			
			try {
				refreshCursor();
			} catch (Exception e) {
				CnCLogger.Log.e("problem retrieving fragments for [" + (parent.getUuid() )+ "]", e);
				hasNext = false;
				errorException = e;
			}
		}

		// loads the next page, capped by the external limit when one is set
		private void refreshCursor() {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			// Example: a limit of 2500 with offset 2000 requests 500 rows; once offset reaches the
			// limit no query runs and hasNext becomes false.
			int queryResultsSize = queryLimit;
			if ((this.externalQueryLimit) > 0 ) {
				queryResultsSize = externalQueryLimit - offset;
				if (queryResultsSize >= queryLimit)
					queryResultsSize = queryLimit;
			}
			if (queryResultsSize > 0) {
				cursor = resolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(authority) + "/parent/" + parent.getUuid()), PROJECTION, selString, selArgs, String.format(sortTemplate, offset, queryResultsSize));
				offset += queryResultsSize;
			}else {
				cursor = null;
			}
			hasNext = cursor != null && cursor.getCount() > 0;
			if (hasNext) {
				for (int i = 0; i < PROJECTION.length; i++)
					
					columnIndexes[i] = cursor.getColumnIndex(PROJECTION[i]);
			}
		}
		
		
		@Override
		public void close()
		{
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
		}
		
		

		@Override
		public void reset() {
			offset = 0;
			refreshCursor();
		}


		@Override
		public int size() {
			if (hasNext) {
				return this.cursor.getCount();
			}
			return -1;
		}
		
		

		@Override
		public void setInitialOffset(int initialOffset) {
			this.offset = initialOffset;
			refreshCursor();			
		}

		@Override
		public void setLimit(int limit) {
			// The limit counts rows from offset 0, so with an initial offset of 100 and a limit of
			// 500 at most 400 rows are read.
			this.externalQueryLimit = limit;
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public SegmentPlaybackInfo next()
		{
			SegmentPlaybackInfo info = null;
			if (cursor != null && cursor.getCount() > 0) {
				boolean moved = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
				if (!moved) {
					this.refreshCursor();
					return this.next();
				}
				String filePath =  cursor.getString(columnIndexes[0]);
				String remotePath = cursor.getString(columnIndexes[1]);
				int id =cursor.getInt(columnIndexes[2]);
				int errorType = cursor.getInt(columnIndexes[3]);
				double len = cursor.getDouble(columnIndexes[4]);
				String mime =  cursor.getString(columnIndexes[5]);
				String subtype = cursor.getString(columnIndexes[6]);
				boolean encryption = cursor.getShort(columnIndexes[7]) == 1;
				int fastPlayType = cursor.getInt(columnIndexes[8]);
				int fastPlayRate = cursor.getInt(columnIndexes[9]);
				info = new SegmentPlaybackInfo(filePath, remotePath, id, errorType, len, mime, subtype, encryption, fastPlayType, fastPlayRate);
				
			}else {
				hasNext = false;
			}
			return info;
			
		}


		@Override
		public boolean isErrored() {
			return this.errorException != null;
		}

		@Override
		public Throwable errorException() {
			return errorException;
		}	
}


}

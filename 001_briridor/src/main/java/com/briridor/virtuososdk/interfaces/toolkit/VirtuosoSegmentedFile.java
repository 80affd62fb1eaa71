package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.manifestparsing.HlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsMediaInfo;
import com.briridor.virtuososdk.manifestparsing.HlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
		public String mimeType;
		public double expectedSize;
		public int statusCode;
		public double contentLength;
		public double currentSize;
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
		String iRemoteUrl;
		long iDuration;
		
		boolean iIsEncryption;
		String iExtra;
		String iEncryptionMethod;
		
		boolean iIsRaw = false;
		String  iRawTag;
		String  iRawData;
		int     iFileType;
		String  iFileSubtype;
		String  iRawAttributes;
		int     iRawParent;
		int     iRawId;

		boolean iLicenseRetrieved = false;
		
		int     iFastPlayType = 0;
		int     iFastPlayRate = 0;
		/**
		 * -1 means the size is unknown; it is only written to the row for fastplay fragments with
		 * a positive size.
		 */
		long iExpectedSize = -1L;
		int iIndex = 0;
	}
	

	private static final int DRM_UNCHECKED = 0;
	private static final int DRM_OK = 1;
	private static final int DRM_UNSUPPORTED = -1;

	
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
		// Uses the constructor that takes the playlist type and version, so both override the VOD
		// and version 3 defaults.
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
		VirtuosoSegmentedFile aFile = new VirtuosoSegmentedFile(aAssetId, aMetadata, 6);
		// Set after construction because the constructor used here always sets the flag to false.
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
		VirtuosoSegmentedFile aFile = new VirtuosoSegmentedFile(aAssetId, aMetaData, 8);
		aFile.iAddToQueue = addToQueue;
		return aFile;
	}
	

	/**
	 * Default constructor for a generic segmented file
	 */
	VirtuosoSegmentedFile()
	{	
		// Subtype 4 is used when no specific subtype is given.
		this(4);
	}
	
	
	private VirtuosoSegmentedFile(int aSubtype)
	{
		super(4, aSubtype);
		// Defaults shared by every constructor that goes through the subtype: zero expected and
		// current size, content length -1, playlist type VOD and version 3.
		iExpectedSize = 0;
		iContentLength = -1;
		iCurrentSize.set(0);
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
		// An empty or null asset id is rejected after the defaults have been set.
		if(TextUtils.isEmpty(aAssetId))
			throw new IllegalArgumentException("aAssetId must be provided"); //$NON-NLS-1$
		iAssetId = aAssetId;
		iMetaData = aMetadata;
		mDownloadEncryptionFrags = aDownloadEncryptionkeys;
		iPlaylistType = aType;
		iVersion = aVersion;
		// Replaces the state holder already made by the subtype constructor with a fresh one.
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
		// This constructor always turns encryption downloads off and sets version 2; factories
		// that need encryption set the flag afterwards.
		mDownloadEncryptionFrags = false;
		iVersion = "2";//$NON-NLS-1$
		iFileState = new SegmentedFileState();
	}     
	
	/**
	 * Create from a parcel
	 */
	public VirtuosoSegmentedFile(Parcel in)
	{
		// The state holder must exist before readFromParcel, which may write into it. This
		// constructor does not run the subtype constructor, so its defaults are not applied here.
		iFileState = new SegmentedFileState();
    	readFromParcel(in);
	}
	
	/**
	 * Create from database cursor.
	 */
	VirtuosoSegmentedFile(Cursor c)
	{		
		// The subtype must be read from the cursor before the base constructor runs; the remaining
		// columns are loaded by refresh afterwards.
		this(c.getInt(c.getColumnIndex("subContentType")));
		iFileState = new SegmentedFileState();
		refresh(c);
	}
	
	
	/**
	 * Determine if a local download is gzipped.
	 */
	private boolean isGZipBytes(byte[] tmpBytes)
	{
		// The GZIP magic number is stored little-endian, so byte 0 must match its low byte and
		// byte 1 its high byte. The array must hold at least two bytes; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		return tmpBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC) &&
				tmpBytes[1] == (byte) ((GZIPInputStream.GZIP_MAGIC) >> 8);
	}

	private static byte[] compress(String str) throws IOException
	{
	    // The initial capacity is only a size hint; the buffer grows as needed.
	    ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
	    GZIPOutputStream gzip = new GZIPOutputStream(obj);
	    // Encodes with the platform default charset, and decompress decodes with the same default,
	    // so a compress/decompress round trip only restores the text when both run under the same
	    // charset.
	    gzip.write(str.getBytes());
	    // Closing the gzip stream writes the trailer, so this must happen before toByteArray or
	    // the output is truncated and cannot be decompressed.
	    gzip.close();
	    byte[] compressed = obj.toByteArray();
	    obj.close();
	    return compressed;
	}


	public static String decompress(byte[] compressed) throws IOException
	{
	    // The same 32-byte size is used for the inflater's input buffer and for each read chunk,
	    // so large manifests are read in many small steps.
	    final int BUFFER_SIZE = 32;
	    ByteArrayInputStream obj = new ByteArrayInputStream(compressed);
	    GZIPInputStream gis = new GZIPInputStream(obj, BUFFER_SIZE);
	    // collect all bytes before decoding so multi-byte characters are not split
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] data = new byte[BUFFER_SIZE];
	    int bytesRead;
	    // Input that is not gzip data fails with an IOException, which is passed to the caller.
	    while ((bytesRead = gis.read(data)) != -1) 
	    {
	        out.write(data, 0, bytesRead);
	    }
	    gis.close();
	    obj.close();
	    // Decodes with the platform default charset, matching compress.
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
		Cursor cursor = null;
		try
		{
			cursor = aResolver.query(Uri.parse(File.FileColumns.CONTENT_URI(clientProviderAuth())+ "/cid/" + iUuid),//$NON-NLS-1$
			                         new String[]{"_id", "errorType"},//$NON-NLS-1$
			                         null,
			                         null,
			                         null);

			// Only an existing row whose errorType is in the list below allows the add; every
			// other status refuses it.
			if(cursor != null && cursor.moveToFirst())
			{
				int status = (int) cursor.getLong(cursor.getColumnIndex("errorType"));
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("Current asset status is: " + status);  //$NON-NLS-1$
				}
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
				// A null cursor or a cursor with no row both refuse the add.
				return false;
			}
		}
		catch(Exception ex)
		{
			
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.e("error verifying HLS file instance", ex); //$NON-NLS-1$
			// Any failure during the query also refuses the add rather than throwing.
			return false;
		}
		finally
		{
			// The cursor is closed on every path, including the early returns and the exception
			// path.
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
		// Default values for a new segment row: pending, errorType 1, no size or completion time
		// yet. The descriptor overload overrides some of these.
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
		// Starts from the defaults so every row gets the same base columns before the descriptor
		// values are added.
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
        // Rows of file type 7 never keep a parent link here; their rawParent value is used as the
        // errorType below instead.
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
        
        if(aFrag.iIsRaw)
        {
            // Raw rows are stored as not pending, overriding the default of 1 from the base
            // values.
            vals.put("pending", 0);
        }
        if(aFrag.iFileType == 7)
        {
        	// A type 7 row whose license was already retrieved is stored with errorType 10 and
        	// both timestamps set to now, in seconds since the epoch.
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
        // expectedSize stays at the default -1 unless this is a fastplay fragment with a known
        // positive size.
        if(aFrag.iFastPlayType != 0  && aFrag.iExpectedSize > 0)
        {
        	vals.put("expectedSize", aFrag.iExpectedSize);
        }

        vals.put("segIndx", aFrag.iIndex);
        return vals;
	}


	/**
	 * When we parse out specialized information into the root manifest table, this is used
	 * to insert the matching line
	 */
	private void addRootManifestLine(Context aContext, Object aInfoObject)
	{
		// A null context throws, but a null info object is silently ignored.
		if(aContext == null)
			throw new IllegalArgumentException("Invalid Context");  //$NON-NLS-1$
		if(aInfoObject != null)
		{
			String line = null;
			String lang = null;
			String sub_folder = null;
			// Type 2 is the default used for playlist lines; media lines take their own manifest
			// type.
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
			// Objects of any other class leave line null, so nothing is inserted for them.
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
					
					// Insert failures are only logged; the caller is never told the line is
					// missing.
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
		Context aContext = CommonUtil.getDIAssetHelper().getAppContext();
		ContentValues cv = new ContentValues();
        cv.put("assetUrl", aManifest.mManifest.toString());
        // This -1 is overwritten below by the current time.
        cv.put("completeTime", -1);
        cv.put("currentSize", 0);
        cv.put("expectedSize", -1);
        cv.put("errorType",0);
        cv.put("filePath",aFilePath);
        // The submanifest row is stored as a raw, already complete row of file type 10, so it is
        // not queued for download.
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
		// A failed insert is only logged; processing continues.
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
			// When raw segments are excluded they are neither created nor counted.
			if(!includeRawSegments && f.iIsRaw)
			{
				continue;
			}
			fragments.add(new VirtuosoFileSegment(f, this));
			count++;
			// Only file type 2 counts towards the video fragment total.
			if(f.iFileType == 2)
			{
				videoCount++;
			}
		
		}
		// Counts are added to the existing totals, so passing the same descriptors twice counts
		// them twice.
		iFileState.iFragmentCount += count; 
		iFileState.iVideoFragmentCount += videoCount;

		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " addSegmentDescriptors: Added total frags " + count + " of which video are " + videoCount);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return fragments;

	}


}

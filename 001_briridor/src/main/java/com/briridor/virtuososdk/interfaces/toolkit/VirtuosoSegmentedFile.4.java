package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A downloadable asset made of many fragment files. Its state is loaded from a database row by
 * refresh and from a parcel by readFromParcel.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	/**
	 * Fragment counts and download progress of this file
	 */
	public static final class SegmentedFileState {
		/**
	     * The number of fragments for determining completed files ratios
	     */
		int iFragmentCount = 0;
		/**
		 * The video-only subset is counted apart from iFragmentCount. Both totals are plain ints,
		 * set only by updateTotalCounts (under the object lock), refresh and readFromParcel.
		 */
		int iVideoFragmentCount = 0;
		
	    /**
	     * The number of completed fragments
	     */
		AtomicInteger iCompletedCount = new AtomicInteger(0);
		/**
		 * The completed counts are atomic so they can be bumped without taking the object lock.
		 */
		AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
		
		/**
		 * The fraction of the parent asset that this file contributes to
		 */
		CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();

		/**
	     * Count of how many segments have 'errored out' - This is not the same as error count
	     */
		AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
		
	    /**
	     * Used for determining how to change the weight of the segment
	     */
		CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();
		CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
	}
	
	/**
	 * Merges video and other-media segments into fdl and adds them as one batch. It returns how
	 * many were added, and throws unless every merged descriptor was accepted.
	 */
	private int addDashFrags(List<FragDescriptor> fdl, List<FragDescriptor> videosegments, List<FragDescriptor> othermediasegments, @NonNull IEngVSegmentedFile.IPopulateObserver observer) throws AssetCreationFailedException {
		
		int adset = othermediasegments.size();
		int vidset = videosegments.size();
		
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Adding " + (adset + vidset) + " media segments.");
		
		// interleave the other media segments with the video segments,
		// aligning the two lists at their ends
		int first = adset - vidset;
		// first is how many more other-media segments there are than video segments. When video
		// outnumbers them, each other segment goes before the video at the same position and the
		// extra videos follow. For example, adset 2 and vidset 4 gives o0 v0 o1 v1 v2 v3.
		if (first < 0) {
			for (int _i = 0; _i < vidset; _i++)
			{
				if (_i < adset)
					fdl.add(othermediasegments.get(_i));
				fdl.add(videosegments.get(_i));
			}
		}
		else if (first > 0) {
			// With adset 5 and vidset 3, first is 2. This gives o0 o1 o2 v0 o3 v1 o4 v2, so the
			// last video follows the last other segment.
			for (int _i = 0; _i < adset; _i++)
			{
				fdl.add(othermediasegments.get(_i));
				if (_i >= first) {
					fdl.add(videosegments.get(_i-first));
				}
			}
		}
		else {
			// Equal sizes simply alternate other, video, other, video.
			for (int _i = 0; _i < adset; _i++)
			{
				fdl.add(othermediasegments.get(_i));
				fdl.add(videosegments.get(_i));
			}
		}
		
		int sc = 0;
		// Empty input adds nothing and returns 0, but the three lists are still cleared.
		if ( fdl.size() > 0 )
		{
			sc = addSegmentDescriptors(fdl, true, observer);
			// A partial add fails the whole asset. The throw skips the clears below, so the lists
			// keep their contents.
			if (sc != fdl.size())
				throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
		}
		fdl.clear();
		videosegments.clear();
		othermediasegments.clear();
		return sc;
	}

	private static class FragDescriptor {
		/**
		 * The URL for the object
		 */
		String iRemoteUrl;
		long iDuration;
	    boolean iIsEncryption;

		String iExtra;
		boolean iIsRaw = false;
		String iRawTag;
		String iRawData;
		String iRawAttributes;
		int iRawId;
		int iRawParent;
		int iFileType;
		String iFileSubtype;
		boolean iLicenseRetrieved = false;

		int iFastPlayType = 0;
		int iFastPlayRate = 0;
	    long iExpectedSize = -1;

	    /**
	     * For muxed segments the encryption method is recovered here - if present
	     */
		String iEncryptionMethod;

		int iIndex = 0;
	}

	/**
	 * Returns exactly two entries: the highest bitrate level, then the lowest. On ties the first
	 * level seen wins. A single level appears twice, and an empty list gives two nulls.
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
	 * qlevels runs parallel to indexes, one highest/lowest pair per index. Every index must hold
	 * at least count chunks. Each chunk yields one download fragment plus up to two fast-play-only
	 * fragments.
	 */
	private void calcFragsForQualityLevels(List<StreamIndex> indexes, List<List<QualityLevel>> qlevels, long downloadrate,
			List<FragDescriptor> downloadfrags, List<FragDescriptor> fastplayfrags, int count) {
		for (int _i = 0; _i < indexes.size(); _i++) {
			StreamIndex index = indexes.get(_i);

			List<QualityLevel> levels = qlevels.get(_i);
			long fp1 = levels.get(0).bitrate();
			long fp2 = levels.get(1).bitrate();
			
			// A rate equal to the download rate is already covered by the download fragment, and a
			// lowest equal to the highest would duplicate it. For example, levels 3000000/500000
			// with downloadrate 3000000 give fp1 -1 and fp2 500000, so one fast-play fragment per
			// chunk.
			if (fp1 == downloadrate) fp1 = -1;
			if (fp2 == downloadrate || fp2 == fp1) fp2 = -1;
			
			for (int _x = 0; _x < count; _x++) {
				Chunk c = (Chunk) index.chunks().get(_x);
				FragDescriptor dl = Convert(c, downloadrate);
				// The rate is kept as an int in the descriptor.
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
	 * Fast-play-only fragments are added as new descriptors with the flag false, while the
	 * download fragments are only updated. Each list is cleared only after its step fully
	 * succeeds; a short count throws.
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
	 * Puts the same placeholder base URL on the manifest and on every period, adaptation set,
	 * segment template and representation. Each of these levels can carry its own base URL.
	 */
	private void updateBaseUrls(VirtuosoMediaPresentationDescription aManifest) {
		String bu = "{{REPLACE_WITH_LOCALHOST_PATH}}/";
		aManifest.updateBaseUrl(bu);
		for (VirtuosoPeriod p : aManifest.periods) {
			p.updateBaseUrl(bu);
			for (VirtuosoAdaptationSet as : p.adaptationSets) {
				as.updateBaseUrl(bu);
				// An adaptation set may have no vsegment.
				if (null != as.vsegment)
					as.vsegment.updateBaseUrl(bu);
				for (VirtuosoRepresentation rs : as.representations) {
					rs.updateBaseUrl(bu);
				}
			}
		}
	}
	
	/**
	 * The action is prefixed with this asset's client provider authority and limited to
	 * ClientMessageReceiver. The asset itself travels in the bundle as a parcelable.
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
	 * No matching row resets the error type to 0. An exception is only logged and leaves
	 * iDownloadErrorType unchanged.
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
	 * Synchronized so both totals change together.
	 */
	@Override
	public synchronized void updateTotalCounts(int totalSegmentCount, int totalVideoSegmentCount) {

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Updating total segment counts in downloader for asset " + iId + " from " 
				+ iFileState.iFragmentCount + ", " + iFileState.iVideoFragmentCount + " to " + totalSegmentCount + ", " + totalVideoSegmentCount);
		}
		iFileState.iFragmentCount = totalSegmentCount;
		iFileState.iVideoFragmentCount = totalVideoSegmentCount;
        // Cached segments reflect the old totals, so they are dropped.
        mDownloadCache.clear();
	}
	
	/**
	 * Refreshes all data
	 * 
	 * @param aCursor The cursor containing the latest data
	 */
	void refresh(final android.database.Cursor aCursor) {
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
        try {
	        // The manifest column holds either gzip bytes or plain text. Gzip bytes are kept
	        // compressed and iManifestString is left as it was.
	        byte[] bytes = aCursor.getBlob(aCursor.getColumnIndex("manifest_string"));
	        if (isGZipBytes(bytes))
	        	compressedManifestBytes = bytes;
	        else
	        	iManifestString = aCursor.getString(aCursor.getColumnIndex("manifest_string"));
        }
        catch (Exception ex) {
        	// On failure both manifest fields keep their previous values and the rest of the
        	// refresh goes on.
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
        // The permission response is stored as a Base64 serialized object.
        mDownloadPermissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(aCursor.getString(aCursor.getColumnIndex("downloadPermissionResponse")));
        // The fraction is a double persisted as its raw long bits.
        iFileState.FractionOfParentDownloaded.setRawLongBits(aCursor.getLong(aCursor.getColumnIndex("activePercentOfDownloads")));
        iSupportFastPlay = aCursor.getInt(aCursor.getColumnIndex("fastplay")) == 1;
        iFastPlayReady = aCursor.getInt(aCursor.getColumnIndex("fastPlayReady")) == 1;
        iAddToQueue = aCursor.getInt(aCursor.getColumnIndex("addedToQueue")) == 1;
    }
	
	@Override 
	protected void readFromParcel (Parcel in) {
		super.readFromParcel(in);

		// Fields must be read in exactly the order the parcel was written after the superclass
		// data. Any mismatch shifts every later field.
		iFilePath = readStringProperty(in);
		iFileState.iFragmentCount = in.readInt();
		iFileState.iVideoFragmentCount = in.readInt();
		iFileState.iCompletedCount.set(in.readInt());
		iFileState.iVideoCompletedCount.set(in.readInt());
		iBitRate = in.readLong();
		iAudioBitRate = in.readLong();
		// The manifest arrives length-prefixed and always goes into compressedManifestBytes;
		// iManifestString is not touched here.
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
	 * Encryption fragments are downloaded unless a database row says otherwise.
	 */
	boolean mDownloadEncryptionFrags = true;	
	String iManifestString = "";
	
	byte[] compressedManifestBytes = null;
	long iBitRate = 0;
	
	long iAudioBitRate = 0;
	long iTargetDuration = 0;
	
	String iVersion; // version of the stream
	String iPlaylistType; // playlist type 
	String iCodecs; // codecs listed for stream
	long iDurationSeconds = -1; // duration is in seconds
	int iWidth = -1;
	int iHeight = -1;

	/**
	 * Shared progress state for this file.
	 */
	SegmentedFileState iFileState;
	String iFilePath; // base path for the file
	/**
	 * Null until a segment list is cached.
	 */
	List<IEngVirtuosoFileSegment> mDownloadCache = null;
	
	boolean mHasContentProtection; // does file have content protection
	boolean mHasUnsupportedContentProtection; // does file have unsupported content protection
	boolean mLicensesHaveBeenDownloaded;
	String mSupportedContentProtectionUuid; // supported content protection uuid (if any)
}

package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The VirtuosoSegmentedFile is an instance of VirtuosoAsset that is composed of
 * multiple individual files, each with its own file path and tracked
 * download info.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
		
	/**
	 * This class represents a single fragment to be downloaded
	 * as part of a VirtuosoSegmentedFile.
	 */
	private static class FragDescriptor
	{		
		long iDuration;
		boolean iIsEncryption;
		String iRemoteUrl;
		String iExtra;
		String iEncryptionMethod;
		
		boolean iIsRaw = false;
		String iRawTag;
		String iRawData;
		
		String iRawAttributes;
		int iRawParent;
		int iRawId;
		
		
		int iFileType;
		String iFileSubtype;

		boolean iLicenseRetrieved = false;
		
		int iFastPlayType = 0;
		int iFastPlayRate = 0;
		long iExpectedSize = -1;
		int iIndex = 0;

	}
	
	/**
	 * Extension of SDK interface
	 */
	static class VirtuosoFileSegment implements IEngVirtuosoFileSegment
	{
		String mParentUuid;
		String mParentBasePath;
		String mClientProviderAuth;
		SegmentedFileState mParentFileState;
		CommonUtil.AtomicDouble mParentCurrentSize;
		CommonUtil.AtomicDouble mTempParentCumulative;
		
		String mPath = null;
		String mRemotePath = null;
		int mId = -1;
		double mExpectedSize = -1;
		double mContentLength = -1;
		double mCurrentSize = 0;
		boolean mPending = false;
		
		long mCompleteTime = -1;
		
		long mDuration = 0;

		boolean isEncryption = false;
		String mEncryptionExtra = null;
		String mEncryptionMethod = null;
		
		int mStatusCode = 0;
		String mCustomHeaders;

		int mDownloadStatus = 0;

		boolean mIsRaw;
		String mRawTag;
		String mRawData;
		String mRawAttribs;
		int mRawId;
		int mRawParent;
		
		int mType;
		String mSubtype;
		boolean mMarkedComplete = false;

		String mSegmentMimeType;

		int mIndex;

		int mFastPlayType;
		int mFastPlayRate;

		private static final int CONTAINS_AD_FALSE = 0;
		private static final int CONTAINS_AD_TRUE = 1;
		private static final int CONTAINS_UPDATING_AD = 2;
		/**
		 * A single value holds the ad state, so containing an ad and updating an ad are mutually
		 * exclusive.
		 */
		int mContainsAds;

		/**
		 * Running share of the parent already added to FractionOfParentDownloaded. It is saved
		 * with the segment so later deltas start from it.
		 */
		Double mLastPercentContrib = new Double(0.0);
		
		VirtuosoFileSegment(FragDescriptor fragDescriptor, VirtuosoSegmentedFile parent)
		{
			mParentUuid = parent.getUuid();
			mParentBasePath = parent.getLocalBaseDir();
			mClientProviderAuth = parent.clientProviderAuth();
			mParentFileState = parent.iFileState;
			// These counters belong to the parent, so size and progress updates from every segment
			// accumulate in the same objects.
			mParentCurrentSize = ((VirtuosoAsset) parent).iCurrentSize;
			mTempParentCumulative = parent.mTempCumulative;
			mRemotePath = fragDescriptor.iRemoteUrl;
			mDuration = fragDescriptor.iDuration;
			// Raw tag segments are not marked pending, while every other segment starts pending.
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
			// Content length starts at 0 here even though the field's initial value is -1.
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
		
		/**
		 * Joins the first two pieces split on the templated tag, for example
		 * "videoTEMPLATED_CNC_SUBFOLDER720" gives "video/720". Any later pieces are ignored, and a
		 * null or empty subtype gives null.
		 */
		static String fullSubtypePath(String rawSubtype)
		{
			String[] alternate = SubtypeSplit(rawSubtype);
			if (alternate.length > 1)
				return alternate[0]+"/"+alternate[1];
			else if (alternate.length > 0)
				return alternate[0];
			
			return null;
		}
		
		static String[] SubtypeSplit(String rawSubtype)
		{
			// A null or empty subtype gives an empty array, which callers read as having no
			// templated part.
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
			// An expected size of zero or below is treated as unknown, so the segment reports no
			// progress.
			if (mExpectedSize <= 0)
				return 0.0;
			return mCurrentSize / (double) mExpectedSize;
		}
		
		/**
		 * Moves this segment's size to newVal and adds only the difference to the parent's shared
		 * size counter, so the parent's total stays the sum of its segments. For example, going
		 * from 1000 to 1500 adds 500 to the parent. Positive changes below 1e-05 are dropped, but
		 * negative changes always apply. The lock is per segment, so totals across segments rely
		 * on the counter's addAndGet.
		 */
		private synchronized void updateCurrentSize(double newVal)
		{
			double diff = newVal - mCurrentSize;
			if ((diff < 1e-05)&&(diff > 0))
			{
				return;
			}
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
		 * Adds to the parent's FractionOfParentDownloaded only the change since this segment's
		 * last contribution, so repeated calls never count the same progress twice. For example, a
		 * last contribution of 0.02 and a current share of 0.05 add 0.03. Afterwards
		 * mLastPercentContrib equals the current share.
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
			PermissionManager manager = new PermissionManager();
			int result = manager.canPlay(mParentUuid);
			// The path is returned only when the permission check returns 1. Otherwise it is null;
			// internalFilePath() skips the check.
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
			
			// File.length() returns 0 for a missing file, which lowers the current size and the
			// parent's total by this segment's size. This path updates the size but not the
			// percent contribution, which only setCurrentSize and markComplete recalculate.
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
			String[] alternate = SubtypeSplit(mSubtype);
			if (alternate.length > 0)
				return alternate[0];
			// Reached only for a null or empty subtype, which is returned unchanged.
			return mSubtype;
		}
		
		@Override
		public String getTemplatedSubtypeSub() {
			String[] alternate = SubtypeSplit(mSubtype);
			if (alternate.length > 1)
				return alternate[1];
			// An empty string means the subtype has no templated sub-folder.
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
			double fraction = fraction();
			// Now apply the percent fractional equivalent of this fragment
			double segmentWeight = segmentWeight(mParentFileState);
			double onePercentSegment = segmentPercent(mParentFileState);

			// The share of the parent equals segment progress times segment weight. For example,
			// half downloaded with a weight of 0.01 gives 0.005.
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
			// The client version writes only the URL and custom headers. Otherwise only the
			// engine's progress and state columns are written.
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
				// The double is stored as its raw long bits so it reads back exactly through
				// Double.longBitsToDouble.
				values.put("lastPercentContribution", Double.doubleToRawLongBits(mLastPercentContrib));
				// Written only once a completion time exists, so the default of -1 never
				// overwrites a stored value.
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
			
			// Completion time is kept in whole seconds since the epoch.
			mCompleteTime = (System.currentTimeMillis() / 1000L);
		
			mDownloadStatus = 10;
			mPending = false;
			mMarkedComplete = true;
			// The size is raised to the expected size before the contribution is recalculated, so
			// fraction() becomes 1.0 and the segment's full weight is credited. When the expected
			// size is still -1, the current size is left as it is.
			if (mExpectedSize > -1)
			{
				updateCurrentSize(mExpectedSize);
			}
			
			// This count goes up on every call, so marking the same segment complete twice counts
			// it twice.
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
			// Returns true only when at least one row changed. Provider exceptions are logged and
			// give false rather than propagating.
			int result = 0;
			if (context != null)
			{
				ContentResolver rm = context.getContentResolver();

				try 
				{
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
			// For #EXT-X-MAP, (mId + 1) and '-' are inserted after the first '/'. Without a slash,
			// they go after the fifth character when the data is longer than five characters, and
			// at the start otherwise. For example, "a/init.mp4" with mId 2 becomes "a/3-init.mp4".
			// mRawData must be non-null for this tag.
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
			// This goes through the source's permission-checked getter, so the path is null unless
			// canPlay returns 1 for the source.
			mPath = source.getFilePath();
			mRemotePath = source.getRemotePath();
			mExpectedSize = source.getExpectedSize();
			mContentLength = source.getContentLength();
			// Assigned directly rather than through updateCurrentSize, so the parent's size
			// counter and percent contribution are not adjusted by the copy.
			mCurrentSize = source.getCurrentSize();
			mPending = source.isPending();
			mDuration = source.getDuration();
			isEncryption = source.isEncryptionSegment();
			mEncryptionExtra = source.encryptData();
			mEncryptionMethod = source.encryptMethod();
			mStatusCode = source.getLastStatusCode();
			mDownloadStatus = source.getDownloadStatus();
			mType = source.getType();
			// getSubtype returns only the part before the templated tag, so the copied subtype
			// carries no templated sub-folder.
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
			// A null context throws NullPointerException here, while update() throws
			// IllegalArgumentException. Provider failures are only logged.
			ContentResolver rm = context.getContentResolver();

			try 
			{
				result = rm.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(mClientProviderAuth), mId), updateValues, null, null);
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
	};

	SegmentedFileState iFileState;
	/**
	 * Shared with each segment built from this file.
	 */
	CommonUtil.AtomicDouble mTempCumulative = new CommonUtil.AtomicDouble(0);
}

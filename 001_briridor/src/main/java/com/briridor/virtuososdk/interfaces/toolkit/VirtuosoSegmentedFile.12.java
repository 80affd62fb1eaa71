package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile{

	/**
	 * Shared progress counters for one segmented file. The atomic fields can be updated from
	 * several segments at once.
	 */
	public static final class SegmentedFileState
	{
		int iFragmentCount = 0;
		int iVideoFragmentCount = 0;
		AtomicInteger iCompletedCount = new AtomicInteger(0);
		AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
		CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
		AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
		CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();		
		CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
	};
	
	/**
	 * File segment of a segmented asset, read from a row of the segments table.
	 * @exclude
	 *
	 */
	static class VirtuosoFileSegment implements IEngVirtuosoFileSegment
	{
		double mExpectedSize = -1;
		double mContentLength = -1;
		double mCurrentSize = 0;
		boolean mPending = false;
		String mPath = null;
		String mRemotePath = null;
		String mParentUuid;
		String mParentBasePath;
		String mClientProviderAuth;
		CommonUtil.AtomicDouble mTempParentCumulative;
		long mCompleteTime = -1;
		long mDuration = 0;
		boolean isEncryption = false;
		String mEncryptionExtra = null;
		String mEncryptionMethod = null;
		int  mStatusCode = 0;
		String mCustomHeaders;
		int mId = -1;
		int mDownloadStatus = 0;
		int mType;
		String mSubtype;
		boolean mIsRaw;
		String mRawTag;
		String mRawData;
		String mRawAttribs;
		int mRawId;
		int mRawParent;
		boolean mMarkedComplete = false;
		SegmentedFileState mParentFileState;
		String mSegmentMimeType;
		CommonUtil.AtomicDouble mParentCurrentSize;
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
			mParentUuid = parent.getUuid();
			mParentBasePath = parent.getLocalBaseDir();
			mClientProviderAuth = parent.clientProviderAuth();
			// These fields share the parent's state and size objects by reference, so updates
			// through a segment are seen by the parent and by its other segments.
			mParentFileState = parent.iFileState;
			mParentCurrentSize = parent.iCurrentSize;
			mTempParentCumulative = parent.mTempCumulative;
			mRemotePath = c.getString(c.getColumnIndex("assetUrl"));
			mPath = c.getString(c.getColumnIndex("filePath"));
			mId = c.getInt(c.getColumnIndex("_id"));
			mExpectedSize = c.getLong(c.getColumnIndex("expectedSize"));
			mContentLength = c.getLong(c.getColumnIndex("contentLength"));
			mCurrentSize = c.getLong(c.getColumnIndex("currentSize"));
			mDownloadStatus = (int) c.getLong(c.getColumnIndex("errorType"));
			// Flags are stored as a short, and only the value 1 means true.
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
			// The column holds the raw bit pattern of a double in a long, so it is converted back
			// bit for bit rather than cast.
			mLastPercentContrib = Double.longBitsToDouble(c.getLong(c.getColumnIndex("lastPercentContribution")));
			mContainsAds = c.getInt(c.getColumnIndex("containsAd"));
			mFastPlayType = c.getInt(c.getColumnIndex("fastplay"));
			mFastPlayRate = c.getInt(c.getColumnIndex("fpBitRate"));
			mIndex = c.getInt(c.getColumnIndex("segIndx"));
		}
		
		/**
		 * This initializer runs before the constructor body, so the value read from
		 * lastPercentContribution replaces this 0.
		 */
		Double mLastPercentContrib = new Double(0);
	}
	
	
	private static class FragDescriptor
	{
		public FragDescriptor() {
		}
		String iRemoteUrl;
		long iDuration;
		boolean iIsEncryption;
		String iEncryptionMethod;
		String iExtra;
		boolean iIsRaw = false;
		String iRawTag;
		String iRawData;
		int iFileType;
		String iFileSubtype;
		String iRawAttributes;
		int iRawParent;
		int iRawId;
		boolean iLicenseRetrieved = false;
		int iFastPlayType = 0; 
		int iFastPlayRate = 0;
		long iExpectedSize = -1;
		int iIndex = 0;
	}
	
	SegmentedFileState iFileState;
	CommonUtil.AtomicDouble mTempCumulative = new CommonUtil.AtomicDouble(0);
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
			
			/**
			 * Estimated total bytes for one file type. For example, with tot 10, comp 6,
			 * downloading 2, sum 600, avg 100 and avgEx 120, the result is 600 + 2*100 + 2*120 =
			 * 1040.
			 */
			public double calculateSize()
			{
				double qty = sumDownloadedSegmentSize;
				int numNeeded = totalSegmentCount - completeSegmentCount - dowloadingSegmentCount;
				if (numNeeded > 0)
				{
					// With a single segment left, only its expected size is used, even when that
					// is 0.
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
				calculatedSize = Math.max(qty, 0);
				return calculatedSize;
			}
		}
		private HashMap<Integer, SizeData> segmentCounts;
		private long lastUpdate = 0;
		/**
		 * There is one permit, so only one estimate calculation runs at a time. Fairness orders
		 * any waiters.
		 */
		private final Semaphore doWork = new Semaphore(1, true);
		double curEstimatedSize;
		long settingsUpdateInterval = -1;
		private boolean trustingSizeEstimate = false;
				
		/*
		 * Number of update checks with high byte progress but low segment progress that are
		 * tolerated before the estimate is recalculated early.
		 */
		private static final int TRY_COUNT_LIMIT = 10;
		int tryCounter = 0;
		
		public SegmentSizeStats()
		{	
			
		}
		
		public double getEstimatedSize(VirtuosoSegmentedFile parent)
		{
			// The progress interval is read once and cached. A value that is not positive falls
			// back to 10 seconds below.
			if (settingsUpdateInterval < 0)				
			{
				settingsUpdateInterval = CommonUtil.getDIAssetHelper().getSettings().getProgressUpdateByTime();
			}
			// Before the first successful calculation, the estimate starts from the parent's
			// expected size.
			if (curEstimatedSize <= 0)
			{
				curEstimatedSize = parent.iExpectedSize;
			}
			double tempP = 0;
			double aspect = 0;
			
			tempP = parent.iCurrentSize.get() / parent.iExpectedSize;
			aspect = ((double)parent.getTotalSegmentsComplete()) / ((double)parent.getTotalSegments());
			
			// try to only update periodically to avoid db overhead
			if ( lastUpdate == 0
					|| lastUpdate < (System.currentTimeMillis() - (settingsUpdateInterval > 0?  settingsUpdateInterval: 10000))
					||  // previous estimate must be grossly inaccurate (thus perusing each update)
						( tempP > .95 && aspect < .6  && ++tryCounter > TRY_COUNT_LIMIT) 
						|| tempP > 1)
			{
				// This is a single-pass block. Every exit after a successful tryAcquire must
				// release the one permit, or no later call can recalculate.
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
									// Counts from the previous pass are cleared so the stats query
									// below fills them fresh.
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
							doWork.release();
							return parent.iExpectedSize;
						}
					}
					if (segmentCounts != null)
					{
						try
						{					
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
								// A total of 1 byte or less for any type means that type's size is
								// still unknown, and the sum is not reliable.
								if (partial <= 1) // still undetermined
									canCalculateSize = false;
								newSize+= partial;
							}
							if (!canCalculateSize)
							{
								if (trustingSizeEstimate)
								{
									// have we just now gone out of scope???
								   // this had better be because we determined "too late" by measuring progress that
									// we didn't trust estimate
									if (!trustSizeEstimate(parent))
									{
										// The estimate is no longer trusted, so a lower total is
										// dropped, while a higher one is still accepted.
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
							// Only a positive result replaces the estimate and restarts the
							// interval timer. Otherwise lastUpdate keeps its old value, so a call
							// with lastUpdate still 0 retries on the next progress update.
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
			boolean trustEstimate = true;
			int numUnknown = 0;
			int overallSegCount = parent.iFileState.iFragmentCount;
			double percentComplete = 0;
			percentComplete = parent.iCurrentSize.get() / parent.iExpectedSize;
	
			 // This reads calculatedSize as left by the last calculateSize call, so it must run
			 // after the size loop in getEstimatedSize.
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
							// For example, 5 of 100 segments gives 0.05, which is under 0.1, so
							// this type does not block trust.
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

	
}

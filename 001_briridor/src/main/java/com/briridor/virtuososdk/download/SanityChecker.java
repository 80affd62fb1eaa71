/*
 * Checks a finished or resumed download against the sizes and counts recorded for it, and resets
 * whatever does not match so a later pass can fetch it again. File assets (types 1 and 9) are
 * judged by the length of one file on disk. Segmented assets (types 4 and 10) are judged by
 * walking their segments and comparing each segment's current size, content length and status.
 * Segment changes are queued through the downloader's addSegmentUpdateMessage for the owning
 * download thread. handleInvalidContent ties the retry counter (canRetry, recordRetry) to
 * removeBadContent, which hands back its chosen status through the shared resultCode field.
 */
package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Holds one asset together with the download state and thread it is checked for; the checking
 * methods read and update that asset in place.
 */
public class SanityChecker
{
    private final Context context;
	private double totalSize = 0.0;	// total size of the content found valid by validateContentLengths
	private IEngVAsset asset;
	private DownloaderImpl.DownloadState downloadState;
	private DownloaderImpl.DownloadThread downloadThread;
	/**
	 * Status chosen by removeBadContent (514 or 10), read back by handleInvalidContent when a
	 * retry remains.
	 */
	int resultCode;
	
	/**
	 * The application context kept here is used for segment queries, while checkCount queries
	 * through downloadState.context instead.
	 */
	public SanityChecker(IEngVAsset asset, DownloaderImpl.DownloadState downloadState, DownloaderImpl.DownloadThread downloadThread) {
		this.asset = asset;
		totalSize = 0.0;
		this.downloadState = downloadState;
		this.downloadThread = downloadThread;
        context = CommonUtil.getApplicationContext();
	}

	/**
	 * Compares the on-disk file length with the recorded current size, for example 2048 bytes
	 * against 2048.0. On a match, it queues the fragment as status 10 and not pending, and returns
	 * true. Otherwise, or when the path is empty, it resets the fragment through deleteSegmentFile
	 * and returns false.
	 */
	private boolean validateSegmentFile(DownloaderImpl downloader, IEngVirtuosoFileSegment fragment, double contentLength, double currentSize) {
		boolean valid = false;
		String filePath = fragment.internalFilePath();
		if (TextUtils.isEmpty(filePath)){
			CnCLogger.Log.e("bad fragment: id = " + fragment.getId() + ", parent UUID =  " +fragment.getParentUuid() 
					+ ", url = " + fragment.getRemotePath() + ", contentLength = " + contentLength
					+ ", currentSize: " + currentSize + "- INVALID FILE PATH");
			deleteSegmentFile(fragment, downloader);
		}
		else {
			// File.length gives 0 for a missing file, so a missing file only matches a recorded
			// size of 0.
			long fragmentFileLength = new File(filePath).length();
			if(fragmentFileLength == currentSize) {
				// the file on disk matches the recorded size: mark the fragment as downloaded
				fragment.setDownloadStatus(10);
				fragment.setPending(false);
				downloader.addSegmentUpdateMessage((IEngVSegmentedFile) asset, fragment, downloadThread);
				valid = true;
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("Recovering fragment: id = " + fragment.getId() + ", parent UUID = " 
													+ fragment.getParentUuid() + ", contentLength = " + contentLength 
													+ ", currentSize: " + currentSize);
				}
			}
			else {
				deleteSegmentFile(fragment, downloader);
			}
		}
		return valid;
	}

	/**
	 * Resets the segment record even when the path is empty or the delete fails; the delete result
	 * is only logged. Current size and content length go to 0, and the status goes to 1 and
	 * pending, before one update message is queued.
	 */
	private void deleteSegmentFile(IEngVirtuosoFileSegment segment, DownloaderImpl downloader)
	{
		String filePath = segment.internalFilePath();
		if (TextUtils.isEmpty(filePath)) {
			CnCLogger.Log.e("Invalid File Path cannot delete file");
		} else {
			File fileObj = new File(filePath);
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
				CnCLogger.Log.i("Deleting fragment: " + filePath);
			}
			boolean isDeleted = fileObj.delete();
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
				CnCLogger.Log.i("Delete successful? " + (isDeleted ? "true" : "false"));
			}
		}
		segment.setCurrentSize(0);
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
			CnCLogger.Log.i("Set size of deleted fragment to 0");
		}
		segment.setDownloadStatus(1);
		segment.setPending(true);
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
			CnCLogger.Log.i("Set status back to AssetStatus.DOWNLOAD_PENDING");
		}
		segment.setContentLength(0);
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
			CnCLogger.Log.i("Set  deleted fragment to 0");
		}
		downloader.addSegmentUpdateMessage((IEngVSegmentedFile) asset, segment, downloadThread);
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
			CnCLogger.Log.i("Called update() on fragment");
		}
	}

	/**
	 * Only meaningful after validateContentLengths; it is 0 before that call.
	 */
	public double finalSize()
	{
		return totalSize;
	}
	
	/**
	 * File types pass at once and unknown types fail. For segmented types it first refreshes the
	 * totals from the download queue row, then recounts completed segments if they fall short. It
	 * passes when all are complete, when errors exceed the limit, or when completed plus errored
	 * equals total. Example: total 100, completed 95, errored 5, limit 10 gives true; completed
	 * 90, errored 5 gives false.
	 */
	public boolean checkCount(int maxPermittedSegmentErrors)
	{
		if (asset.getType() == 1 || asset.getType() == 9) {
			return true;
		}
		if (asset.getType() != 4 && asset.getType() != 10) {
			return false;
		}

		IEngVSegmentedFile msegAsset = (IEngVSegmentedFile) asset;

		ContentResolver resolver = downloadState.context.getContentResolver();
		int total = 0;
		Cursor cursor = null;
		try {
			// Reads the queue row for the asset's database id; column 0 is the fragment count and
			// column 1 is the video fragment count.
			cursor = resolver.query(ContentUris.withAppendedId(CommonUtil.getDIAssetHelper().getAssetManager().getDownloadQueue().CONTENT_LOOKUP_DB_ID_URI(), msegAsset.getId()),
					new String[]{"hlsFragmentCount", "hlsVideoFragmentCount"},
					null,
					null,
					null
			);
			if (cursor != null && cursor.moveToFirst()) {
				int ts = cursor.getInt(0);
				int vs = cursor.getInt(1);
				if (ts != msegAsset.getTotalSegments() || vs != msegAsset.getTotalVideoSegments()) {
					msegAsset.updateTotalCounts(ts, vs);
				}
			}
		}
		catch (Exception e) {
			// A failed query leaves the in-memory totals as they were, and the check goes on with
			// them.
			CnCLogger.Log.w("Failed to update count totals for asset in sanity checker");
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Read after the optional update so that the refreshed total is used.
		total = msegAsset.getTotalSegments();
		int completed = msegAsset.getTotalSegmentsComplete();
		
		if (total != completed) {
			cursor = null;
			// recount the completed segments from the database
			try {
				// Only the number of matching rows under the asset's UUID is used; the ids
				// themselves are not read.
				cursor = resolver.query(
						Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(downloadState.name) + "/parent/" + ((IIdentifier)asset).getUuid()), 
						new String[]{"_id"},
						"errorType=10 AND isRaw=0 AND fileType != 10 AND fastplay < 2", 
						null, 
						null
				);

				if (cursor != null) {
					int completedFromDbCount = cursor.getCount();
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
					{
						CnCLogger.Log.v("setting completed to value from db. old =  " + completed +
								" dbcompleted = " + completedFromDbCount);
					}
					// The recount replaces both the local value and the asset's stored completed
					// count.
					completed = completedFromDbCount;
					((IEngVSegmentedFile)asset).setCompletedCount(completed);
				}
			} catch (Exception e) {
				CnCLogger.Log.w("Failed to update completed counts in sanity checker");
			}
			finally {
				if( cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		// Tested again because the database recount may have closed the gap.
		if (total != completed)
		{
			int errored = ((IEngVSegmentedFile)asset).getSegmentErrorCount();
			
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("checkCount total = " + total + " completed = " + completed + " errored = " + errored + "permitted errs = " + maxPermittedSegmentErrors);
			}
			
			if (maxPermittedSegmentErrors < errored || (completed + errored == total))
			{
				// either there are more errors than permitted, or every segment is accounted for as completed or errored
				return true;
			}
			else
			{
				return false;
			}
			
		}
		else
		{
			return true;
		}
	}
    
	/**
	 * File types pass only when the file length equals the content length, and totalSize becomes
	 * the actual length either way. Segmented types pass when every status-10 segment has matching
	 * sizes, no incomplete segment is an encryption segment, and the incomplete count stays within
	 * the limit. Any exception fails the check, and other types pass.
	 */
	public boolean validateContentLengths(int maxPermittedSegmentErrors)
	{
		boolean ok = true;

		if (asset.getType() == 1 || asset.getType() == 9) {
			CnCLogger.Log.dev("validateContentLengths for file");

			IEngVFile fileAsset = (IEngVFile) asset;
			String filePath = fileAsset.internalFilePath();

			File fileObj = new File(filePath);
			// The cast to long drops any fractional part of the recorded length before the exact
			// comparison.
			long expectedSize = (long) fileAsset.getContentLength();
			long actualSize = fileObj.length();

			ok = (actualSize == expectedSize);
			totalSize = (double) actualSize;
		}
		else if (asset.getType() == 4 || asset.getType() == 10) {
			CnCLogger.Log.dev("validateContentLengths for segmented");

			ISegmentQueryResult qres = null;
			try {
				qres = ((IEngVSegmentedFile) asset).queryDownloadSegments(context);
				// Counts incomplete segments one by one; with a limit of 2, the third incomplete
				// segment fails the check. The loop still runs to the end for logging and summing.
				int errorCount = 0;
				while (qres.hasNext()) {
					ISegment segment = qres.next();
					// A null segment ends the walk early, leaving the sizes summed so far.
					if (segment == null) {
						break;
					}
					IEngVirtuosoFileSegment segment2 = (IEngVirtuosoFileSegment)segment;
					
					double expectedSize = segment2.getContentLength();
					double actualSize = segment2.getCurrentSize();
					int status = segment2.getDownloadStatus();
					
					if (status != 10) {
						++errorCount;
						CnCLogger.Log.w("validateContentLengths for segmented failure - fragment not complete errorCount:"+errorCount+" acceptable:"+maxPermittedSegmentErrors +
								" segment id = " + segment.getId()+ " status = " + Common.AssetStatus.AssetStatusToString(status) +
								" [ contentLength: " + expectedSize + ", currentSize: " + actualSize+
								" ] equal = " + CommonUtil.DoubleCompare.equals(actualSize, expectedSize));
						if(((IEngVirtuosoFileSegment)segment).isEncryptionSegment() || errorCount > maxPermittedSegmentErrors)
						{
							// an incomplete encryption segment, or too many incomplete segments, fails the check
							ok = false;
						}
					}
					else{
						if (CommonUtil.DoubleCompare.equals(actualSize, expectedSize)) {
							// totalSize is added to here, not reset, and only sizes of complete,
							// matching segments count.
							totalSize += actualSize;
						}
						else {
							CnCLogger.Log.w("Current size does not match content length: current size: " + actualSize + ", content length: " + expectedSize);
							ok = false;
						}
					}
				}
			} catch (Exception e) {
				CnCLogger.Log.w("Issue in sanity checking fragments: " + e.getMessage());
				ok = false;
			} finally {
				
				// Runs on success and on exception so the query result is always closed once
				// opened.
				if(qres != null) {
					qres.close();
				}
			}
		}
		return ok;
	}
		
	
	/**
	 * Returns true when something was reset so another attempt makes sense. Type 4 removes bad
	 * fragments. Type 1 deletes a file longer than reported (resultCode 10) or marks a shorter one
	 * pending (resultCode 514). A type 1 file of exactly the reported length returns false, and so
	 * do other types.
	 */
	public boolean removeBadContent(DownloaderImpl downloader)
	{

		CnCLogger.Log.w("removeBadContent");
		boolean ok = false;
		
		if (asset.getType() == 4) {
			// fragments are bad. Remove them, so next pass can try building the playlist again.
			resultCode = 514;
			int ret = removeBadFragments(downloader);
			if(ret > 0)
			{
				ok = true;  // we will be trying again
			}
		}
		else if (asset.getType() == 1) {
			// content length is bad.
			File f = null;
			IEngVFile feAsset = (IEngVFile)asset;
			String filePath = feAsset.internalFilePath();
			f = new File(filePath);
			long expected = (long)asset.getContentLength();
			long actual = f.length();
			// Three-way compare: -1 shorter, 0 equal, 1 longer. For example, expected 1000 and
			// actual 1200 give 1, so the file is deleted.
			int res = (actual < expected)?-1:((actual == expected)?0:1);
			if (res != 0) {
				CnCLogger.Log.w("Content size for file: " + asset.getAssetId() + " is invalid [reported: " +
						expected + ", actual:" + actual + "]");
				if (res > 0){
					// file is larger than reported: delete it
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					{
						CnCLogger.Log.i("Deleting file: " + filePath);
					}
					boolean isDeleted = f.delete();
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					{
						CnCLogger.Log.i("Delete successful? " + (isDeleted ? "true" : "false"));
					}
					feAsset.setCurrentSize(0.0);
					resultCode = 10;
				} else {
					resultCode = 514;
					
					feAsset.setDownloadStatus(1);
					feAsset.setPending(true);
					// The asset's pending state is pushed to the download queue here, not through
					// a segment update message.
					downloadState.assetManager.getDownloadQueue().updateFromDownloader(asset,true);
				}
				ok = true;
			}
		}
		
		
		return ok;
	}
	
	/**
	 * The retry is recorded before any removal, so the counter rises even if nothing is removed.
	 * With retryCount 2 this call retries and raises it to 3, and the next call returns 10. When
	 * retrying and removal succeeded, the asset is set pending and removeBadContent's resultCode
	 * is returned instead of 514.
	 */
	public int handleInvalidContent(DownloaderImpl downloader)
	{
    	int download_error_state;
    	if(canRetry())
    	{
    		CnCLogger.Log.w("Not sane but more attempts remain: EDownloadSanityCheckedFailed");
    		download_error_state = 514;
    		recordRetry();
    	}
    	else
    	{
    		CnCLogger.Log.w("Manifest not sane -- attempts exhausted: EDownloadBlockedErrorFileExpectedSize");
    		download_error_state = 10;
    	}
    	CnCLogger.Log.w("Removing bad fragments");
    	// Removal runs even when attempts are exhausted; only the returned status depends on the
    	// retry decision.
    	if(removeBadContent(downloader))
    	{
    		// bad content was removed and another attempt remains: use the status chosen by removeBadContent
    		if(download_error_state == 514)
    		{
    			asset.setPending(true);
    			// Every true path of removeBadContent sets resultCode, so this is the value from
    			// this call.
    			download_error_state = resultCode;
    		}
    	}
		return download_error_state;
	}
	
	/**
	 * Resets every segment whose status is not 10 and returns how many were reset. An exception
	 * stops the walk and returns the count so far. The asset's completed counts are not adjusted
	 * here.
	 */
	public int removeIncompleteFragments(DownloaderImpl downloader)
	{
		ISegmentQueryResult qres = null;
		int removed = 0;
		try {
			qres = ((IEngVSegmentedFile) asset).queryDownloadSegments(context);
			while (qres.hasNext()) {
				ISegment segment = qres.next();
				if (segment == null) {
					break;
				}
				if (segment.getDownloadStatus() != 10) {
					deleteSegmentFile((IEngVirtuosoFileSegment)segment, downloader);
					removed++;
				}
			}
		} catch (Exception e) {
			// ignored: report the fragments removed so far
		} finally {
				
			if(qres != null) {
				qres.close();
			}
		}
		return removed;
	}

	/**
	 * Walks all segments and resets or re-validates those whose sizes or files disagree with their
	 * status. It returns the number judged bad, and lowers the completed and video-completed
	 * counts by the bad and bad type-2 totals.
	 */
	public int removeBadFragments(DownloaderImpl downloader)
	{
		int count = 0;
		int videocount = 0;
		// Read before the walk; the new completed count is this value minus the fragments counted
		// bad.
		int oldcompleted = ((IEngVSegmentedFile)asset).getTotalSegmentsComplete();
		ISegmentQueryResult qres = null;
        try {
        	qres = ((IEngVSegmentedFile) asset).queryDownloadSegments(context);
            while (qres.hasNext()) {
                ISegment segment = qres.next();
                if (segment == null) {
                    break;
                }
                int status = segment.getDownloadStatus();
                if (status == 10) {
                	// a completed fragment is bad when its size does not match its content length
                	double contentLength = segment.getContentLength();
                	double currentSize = segment.getCurrentSize();
                	if (CommonUtil.DoubleCompare.equals(currentSize, contentLength)) {
                		// A complete fragment with matching sizes is left alone and not counted.
                		continue;
                	}
                	IEngVirtuosoFileSegment segment2 = (IEngVirtuosoFileSegment)segment;
                	String filePath = segment2.internalFilePath();
                	if (TextUtils.isEmpty(filePath)) {
                		CnCLogger.Log.e("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath()
                				+ ", contentLength = " + contentLength + ", currentSize: " + currentSize + "- INVALID FILE PATH");
                	} else {
                		File fileObj = new File(filePath);
                		CnCLogger.Log.w("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath()
                				+ ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", fileLength " + fileObj.length());
                	}
                	// Called even with an empty path; deleteSegmentFile then only resets the
                	// record.
                	deleteSegmentFile(segment2, downloader);
                	// type 2 is a video fragment
                	if (segment2.getType() == 2) {
                		++videocount;
                	}
                } else if (segment.getDownloadStatus() != 2) {
                	// only fragments with status 1 that are no longer flagged pending are checked
                	if (segment.getDownloadStatus() != 1 || segment.isPending()) {
                		continue;
                	}
                	IEngVirtuosoFileSegment segment2 = (IEngVirtuosoFileSegment)segment;
                	double contentLength = segment.getContentLength();
    				double currentSize = segment.getCurrentSize();
    				// Both sizes must be positive and equal to go on to the disk check; for
    				// example, current 0 and content 500 is only reset to pending.
    				if(!(currentSize > 0 && contentLength > 0 && CommonUtil.DoubleCompare.equals(currentSize,contentLength)))
    				{
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("Reseting fragment to pending: " + segment2.getId() +
									", parent = " + segment2.getParentUuid() +
									", contentLength = " + contentLength + ", currentSize: " + currentSize);
						}
						segment2.setDownloadStatus(1);
						segment2.setPending(true);
						downloader.addSegmentUpdateMessage((IEngVSegmentedFile) asset, segment2, downloadThread);
						// Skips the count, so a fragment that is only reset does not lower the
						// completed count.
						continue;
					}
					// A file that matches on disk is restored as complete and not counted.
					if (validateSegmentFile(downloader, segment2, contentLength, currentSize)) {
						continue;
					}
					if (segment2.getType() == 2) {
						++videocount;
					}
                } else {
                	// fragment still recorded as downloading
					double contentLength = segment.getContentLength();
					double currentSize = segment.getCurrentSize();
					IEngVirtuosoFileSegment segment2 = (IEngVirtuosoFileSegment) segment;

					// Matching sizes mean the data may be whole, so the file on disk decides;
					// otherwise it is deleted.
					if (CommonUtil.DoubleCompare.equals(currentSize, contentLength)) {
						if (validateSegmentFile(downloader, segment2, contentLength, currentSize)) {
							continue;
						}
						if (segment2.getType() == 2) {
							++videocount;
						}
					} else {
						CnCLogger.Log.w("bad fragment: id = " + segment.getId() + ", parent UUID =  " + segment.getParentUuid() + ", url = " + segment.getRemotePath()
								+ ", contentLength = " + contentLength + ", currentSize: " + currentSize + ", status: DOWNLOADING");
						deleteSegmentFile(segment2, downloader);
						if (segment2.getType() == 2) {
							++videocount;
						}
					}
                }
                // Reached only by fragments that were deleted or failed the disk check.
                ++count;
            }
        } catch (Exception e) {
        	// The loop stops, but the counts gathered so far are still subtracted below.
        	CnCLogger.Log.w("Issue in removing bad fragments: " + e.getMessage());
        } finally {
				
			if(qres != null) {
				qres.close();
			}
		}

		((IEngVSegmentedFile)asset).setCompletedCount(oldcompleted - count);
		((IEngVSegmentedFile)asset).setVideoCompletedCount(((IEngVSegmentedFile)asset).getVideoCompletedCount() - videocount);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("removeBadFragments: removed " + count + " bad fragments and " + videocount + "bad video fragments");
		}
		return count;
	}
	
	/**
	 * Allows a retry while fewer than 3 have been recorded, that is, for counts 0, 1 and 2.
	 */
	public boolean canRetry()
	{
		return (asset.retryCount() < 3);
	}
	
    /**
     * Increments the asset's retry count and pushes the asset to the download queue so the new
     * count is passed on.
     */
    public void recordRetry() {
    	asset.setRetryCount(asset.retryCount() + 1);
		downloadState.assetManager.getDownloadQueue().updateFromDownloader(asset,true);
    }
}

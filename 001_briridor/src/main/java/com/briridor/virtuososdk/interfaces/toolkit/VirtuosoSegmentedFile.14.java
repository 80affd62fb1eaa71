package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
	
	/**
	 * Gives segment access to a descriptor without a stored row: only the remote path and
	 * encryption flag come from it, so descriptor must be set before those two are called, and the
	 * other getters return fixed values.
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

	
	private final static class IntWrapper {
		private int mInt = 0;
	}	
	
	private static class FragDescriptor {
		String iRemoteUrl;
		long iDuration;
		boolean iIsEncryption;
		String iEncryptionMethod ;
		String  iExtra;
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
		int 	iIndex = 0;
		long   iExpectedSize = -1;
		
	}
	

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
			// Only the first load is guarded here; the error is kept for isErrored() and iteration
			// is empty.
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
			// Sort text ends in "LIMIT offset, count", so each query returns one page; the _id
			// tiebreak keeps paging stable when segments share a segIndx. With offset 1000 it ends
			// "LIMIT 1000, 1000".
			cursor = resolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(authority) + "/parent/" + parent.getUuid()), null, selString, selArgs, String.format(sortTemplate, offset, queryLimit));
			// Offset moves to the next page before any row is read, so reset() must set it back to
			// 0 first.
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
				// A fresh cursor sits before the first row. When the page runs out, the next page
				// is loaded and tried again; if that page is empty, hasNext turns false and null
				// is returned, so the last call to next() yields null.
				boolean moved = cursor.isBeforeFirst() ? cursor.moveToFirst() : cursor.moveToNext();
				if (!moved) {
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
			int queryResultsSize = queryLimit;
			if ((this.externalQueryLimit) > 0 ) {
				// A positive limit caps the total row position, not the rows after the initial
				// offset. With limit 2500 the pages hold 1000, 1000 and 500 rows; the next call
				// gets 0, leaves the cursor null and ends iteration.
				queryResultsSize = externalQueryLimit - offset;
				if (queryResultsSize >= queryLimit)
					queryResultsSize = queryLimit;
			}
			// A zero or negative size means the limit is reached, so no query runs.
			if (queryResultsSize > 0) {
				cursor = resolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(authority) + "/parent/" + parent.getUuid()), PROJECTION, selString, selArgs, String.format(sortTemplate, offset, queryResultsSize));
				offset += queryResultsSize;
			}else {
				cursor = null;
			}
			hasNext = cursor != null && cursor.getCount() > 0;
			if (hasNext) {
				// Column positions are stored in PROJECTION order, and next() reads them by those
				// positions. Keep PROJECTION, the size-10 array and the reads in next() in the
				// same order.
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
			// Takes effect only on the next page load; zero or a negative value means no cap.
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
				String s1 =  cursor.getString(columnIndexes[0]);
				String s2 = cursor.getString(columnIndexes[1]);
				int id =cursor.getInt(columnIndexes[2]);
				int errorType = cursor.getInt(columnIndexes[3]);
				double len = cursor.getDouble(columnIndexes[4]);
				String mime =  cursor.getString(columnIndexes[5]);
				String subtype = cursor.getString(columnIndexes[6]);
				// The stored flag counts as set only when it equals 1.
				boolean encryption = cursor.getShort(columnIndexes[7]) == 1;
				int fastPlayType = cursor.getInt(columnIndexes[8]);
				int fastPlayRate = cursor.getInt(columnIndexes[9]);
				info = new SegmentPlaybackInfo(s1, s2, id, errorType, len, mime, subtype, encryption, fastPlayType, fastPlayRate);
				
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

	/**
	 * The completion, error and weight counters use atomic types so they can be updated
	 * concurrently; the fragment totals are plain ints.
	 */
	public final static class SegmentedFileState {
		int iFragmentCount = 0, iVideoFragmentCount = 0;
		AtomicInteger iCompletedCount = new AtomicInteger(0), iVideoCompletedCount = new AtomicInteger(0);
		CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
		AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
		CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();
		CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
	}
	
	public final static class ExistingSegmentState {
		public String filePath;
		public double currentSize;
		public double expectedSize;
		public double contentLength;
		public String mimeType;
		public int statusCode;
		public int errorType;		
	}
	
}

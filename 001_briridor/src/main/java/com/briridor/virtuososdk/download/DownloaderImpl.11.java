package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLProtocolException;

public final class DownloaderImpl implements 
	DownloaderInterfaces.IDownloader, IDownloaderControl,
	RejectedExecutionHandler {
	
    /**
     * pause Flag
     */
    private boolean paused = false;
    
    VirtuosoEngineStatus engineStatus = null;
	
    long expiryTime = 0;
    
    /**
     * The current download thread
     */
    final private AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);

    private CnCReentrantLock lock;
	
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private IInternalSettings settings;
	
	ExecutorService executor;

	CnCThreadPoolExecutor threadPool;
	
	static class ThroughputMeter implements DownloaderInterfaces.IThroughput {

		private double totalBytes;
		private long elapsedMillis;
		private long limit;
		private long lastSampleTime;

		ThroughputMeter(long timeLimit) {
			totalBytes = 0;
			elapsedMillis = 0;
			lastSampleTime = 0;
			limit = timeLimit;
		}

		ThroughputMeter() {
			totalBytes = 0;
			elapsedMillis = 0;
			lastSampleTime = 0;
			limit = Long.MAX_VALUE;
		}

		/**
		 * Call this before the first addBytes. Otherwise lastSampleTime is 0, the first sample
		 * adds the whole epoch time to elapsedMillis, and any finite limit is reached at once.
		 */
		public void markStart() {
			lastSampleTime = new Date().getTime();
		}

		public synchronized void addBytes(long count) {
			long now = new Date().getTime();
			// Once the window reaches the limit, the next sample only restarts the window. That
			// sample's bytes are dropped, not carried into the new window.
			if (elapsedMillis >= limit) {
				totalBytes = 0;
				elapsedMillis = 0;
			} else {
				elapsedMillis += (now - lastSampleTime);
				totalBytes += count;
			}
			lastSampleTime = now;
		}

		@Override
		public double mbs() {
			long secs = elapsedMillis / 1000;
			if (elapsedMillis > 0) {
				// The 131072 divisor turns bytes into megabits (1024 × 1024 / 8). For example,
				// 1,310,720 bytes over 10,000 ms gives 10 megabits over 10 s, so 1.0.
				return totalBytes / 131072.0 / secs;
			}
			return 0;
		}

		public void reset() {
			elapsedMillis = 0;
			totalBytes = 0;
		}

	}
	
	/**
	 * Used for throughput measurement
	 *
	 */
	private static class ByteCounter {
		long totalBytes;
		int count;
		boolean active;
		
		ByteCounter() {
			active = false;
			totalBytes = 0;
			count = 0;
		}
		
		public synchronized void addBytes(long bytes){
			totalBytes+=bytes;
		}
	};
	
	/**
	 * Util class to provide dependency for dependant threads
	 *
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {
		private List<DownloadTask> dependencies;
		public DependencyPredicate(List<DownloadTask> deps){
			dependencies = deps;
		}
		@Override
		public boolean complete(DownloadTask test) {
			
			// A task that cannot be interrupted never waits on its dependencies. An interruptible
			// one waits while any task it supersedes is still in the list.
			if(!test.isInterruptible()){
				return true;
			}
			
			for(DownloadTask other: dependencies){
				if(test.supersedes(other)){
					CnCLogger.Log.dev("Dependancy : "+other+" not yet complete for "+test);
					return false;
				}
			}
			
			CnCLogger.Log.dev("Dependancies for "+test+"completed ");
			
			return true;
		}
		
	};
	
	static class DownloadThread extends Thread {
		private final DownloadState state;
		private IInternalSettings settings;
		private IEngVAsset asset;
        private AtomicInteger attempts = new AtomicInteger();
        /**
         * Extra headers applied to every request.
         */
        private Bundle requestHeaders;
        private final ByteCounter progress;
		
		/**
		 * Receives the download warning events.
		 */
		private IEventInstance eventInstance;
		
		private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
		
		private String contentType;
		
		/**
		 * this used to check the response headers received when items are downloaded
		 * 
		 * @param interrupt the segment being downloaded
		 * @param asset the asset the segment belongs to
		 * @param mime the content type of the response
		 * @return true if the content type is accepted
		 */
		private boolean isMimeAcceptable(IEngVirtuosoFileSegment interrupt, IEngVAsset asset, String mime) {
			boolean rval = false;
			//encryption segments are containers sometimes, so any type is accepted here.
			if (interrupt.isEncryptionSegment()) return true;

			if(TextUtils.isEmpty(mime)){
				return true;
			}
			
			int segmentType = interrupt.getType();
			int parentType = -1;
			if (asset instanceof IEngVSegmentedFile) parentType = ((IEngVSegmentedFile)asset).segmentedFileType();
			String mimeType = mime.toLowerCase(Locale.US);
			if(mimeType.contains("application/binary") || mimeType.contains("binary/octet-stream") || mimeType.contains("application/octet-stream"))
				rval = true;

			// If we still have not decided yet, we need to look at the segment type.
			if (!rval){
			
				// perform matching according to type of segment
				switch (segmentType){
				
					case 2:
					case 3:
						if(mimeType.contains("audio/") || mimeType.contains("video/") || mimeType.contains("text/vtt") || mimeType.contains("application/ttml+xml"))
							rval = true;
						
						if (!rval){
							// The settings are consulted only when the asset is a segmented file,
							// because only then is a parent type available.
							if (parentType != -1)
								rval = settings.getMimeTypeSettings().isValidMimeTypeForSegment(parentType, segmentType, mime);
						}
						
						break;
						
					case 4:
					case 5:
						rval = MimeTypes.isText(mime);
						if (!rval){
							if (parentType != -1)
								rval = settings.getMimeTypeSettings().isValidMimeTypeForSegment(parentType, segmentType, mime);
						}
						
						break;
						
					default:
						rval = true; // we don't have enough data to say it is invalid;
						break;
				}
			}
				
			// A mismatch is still accepted after a download_warning event, unless the type is
			// text/html or text/xml. Those two stay rejected. The error is logged in both cases.
			if (!rval)
			{
				if(!mimeType.contains("text/html") && !mimeType.contains("text/xml")) {
					IEngVEvent event = InterfaceFactory.virtuosoEvent("download_warning",asset.getAssetId(), asset.getUuid(), (CommonUtil.NetworkHelpers.isCell(state.context))? "cellular" : "wifi");
					event.setData((long)asset.getCurrentSize());
					
					String EVT_INVALID_MIME = "Invalid MIME: Downloader(";
					event.setData(EVT_INVALID_MIME + Long.toString(9L) + ")");
					
					eventInstance.addEvent(event);
					rval = true;
				} 
				CnCLogger.Log.e("[parent: "+interrupt.getParentUuid()+", id: "+interrupt.getId()+"] Returning MIME-MISMATCH for fragment of type "+FileSegment.FileSegmentTypes.SegmentTypeToString(interrupt.getType())+" with "+mime);

			}
			
			return rval;
		}
		
		private int downloadItem3(IEngVFile item,
				int retries, AtomicBoolean stopFlag) throws Exception {
			HttpURLConnection conn = null;
			int httpErrorCode;
			// Make sure we have an destination for the file on the device
			File outFile = null;
			long downloaded = 0;
			InputStream in = null;
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					CnCLogger.Log.i("c[ "+ state.name + "] DownloadItem: url -> "
							+ item.getAssetURL() + " uuid -> "
							+ item.getUuid());
				outFile = new File(item.internalFilePath());
				
				// Open a connection to the URL
				String useStr = fixUrl(item.getAssetURL());
				URL url2 = new URL(useStr);
				conn = openConnection(url2);
				// we should have the file path already, but could be overridden by HTTP response
				long current_size = 0;

				//Add in the request headers
				applyRequestProperties(conn, requestHeaders);
				applyRequestProperties(conn, item.getCustomHeaders());
				
				// if there's any data already on disk, resume after it
				current_size = CommonUtil.FileHelpers.getFileSize(outFile);
				// Keep the starting size so that the finally block reports only the bytes added by
				// this attempt.
				downloaded = current_size;
				if (current_size > 0) {
					// A file already at the expected size is complete, so return 0 without reading
					// the response.
					if (current_size == ((IAsset)asset).getExpectedSize()) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
							CnCLogger.Log.i("c[ "+ state.name + "] File already full downloaded: "
							+ outFile.getName());
						}
						return 0;
					} else {
						asset.setCurrentSize(current_size);
						// resume with a range request
						setRequestProperty(conn, "Range", "bytes=" + outFile.length() + "-");
					}
				}

				if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
					logHeaders("Request Properties", conn.getRequestProperties().entrySet());
				}
				
				try {
					conn.connect();
					// See if the response headers if available:
					logHeaders("[file: "+((IIdentifier) item).getId()+"] Response Properties", conn.getHeaderFields().entrySet());

					httpErrorCode = conn.getResponseCode();
				} catch (SSLProtocolException ex) { // treated as forbidden
					httpErrorCode = HttpURLConnection.HTTP_FORBIDDEN;
				}
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Http response for download: " + httpErrorCode);
				}
				((IEngVAsset) item).setStatusCode(httpErrorCode);
				// Any 5xx returns 6 before the body or sizes are touched, so a partial file on
				// disk is kept for the next attempt.
				if (httpErrorCode >= 500) {
					CnCLogger.Log.w("c[ " + state.name + "] HTTP Server error: "
							+ Integer.toString(httpErrorCode));
					return 6;
				} else if (httpErrorCode >= HttpURLConnection.HTTP_OK
						&& httpErrorCode < 300) {
					// reject a content type that differs from the expected one
					contentType = conn.getContentType();
					String mimeType = ((IFile) item).getExpectedMimeType();
					// This applies only when an expected MIME is set. The content type must then
					// match it exactly, ignoring case.
					if (!TextUtils.isEmpty(mimeType) && !mimeType.equalsIgnoreCase(contentType)) {
						return 9;
					}
					
					// CHECK TO MAKE SURE THAT THE FILE EXTENSION IS
					// PROPER. Otherwise, check to see if a valid file
					// extension is available in the HTTP header.
					int idx = item.internalFilePath().lastIndexOf(".");
					// suffixLen includes the dot, so an extension of 1 to 4 characters passes. For
					// example, ".mp4" gives 4. With no dot, idx is -1 and suffixLen is the path
					// length plus 1.
					int suffixLen = item.internalFilePath().length() - idx;

					if ((suffixLen > 5) || (suffixLen < 2))
					{
						String filename = parseFilename(conn);

						if (!TextUtils.isEmpty(filename)) {
							idx = filename.lastIndexOf(".");
							String ext = null;
							if (idx >= 0) {
								ext = filename.substring(idx);
							}

							if (!TextUtils.isEmpty(ext)) {
								item.setFilePath(item.internalFilePath() + ext);
								File renamed = new File(item.internalFilePath());
								// Only existing bytes are moved. An empty file is simply replaced
								// by the new path, so the finally block measures the renamed file.
								if (outFile.length() > 0L) {
									outFile.renameTo(renamed);
								}
								outFile = renamed;
							}
						}
					}

					double remoteSize = getRemoteSize(conn, false);
					boolean deleteFileWithResponse = false;

					// A negative content length means none is known yet. Take it from the response
					// rather than comparing.
					if(CommonUtil.DoubleCompare.lessThan(item.getContentLength(), 0.0)) {
						((IEngVAsset)item).setContentLength(remoteSize);
						if (item.getType() != 9) {
							state.assetManager.getDownloadQueue().updateFromDownloader(item, true);
						}
					} else {
						if (!CommonUtil.DoubleCompare.equals(item.getContentLength(), remoteSize)) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("downloadItem: Resetting download and deleting file on reported size change");
							}
							deleteFileWithResponse = true;
						}
					}
					
					// We need to do some validation from the server response.
					if (!deleteFileWithResponse && ((IAsset)asset).getExpectedSize() > -1){
						// we need to validate a couple of things.  First off, if we have tried a range
						// request, that we have got a 206 from our range request.  Additionaly    
						// the remaining length specified in the Content-Length should add up to the overall
						// length as defined by our expected size (if we have one).
						
						if (current_size > 0){
							if (httpErrorCode == HttpURLConnection.HTTP_PARTIAL){
								if (!CommonUtil.DoubleCompare.equals((current_size + getRemoteSize(conn, true)), remoteSize)){
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
									}
									deleteFileWithResponse = true;
								}
							}
							else{
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("downloadItem: Resetting download and deleting file on range request not returning range response");
								}
								deleteFileWithResponse = true;
							}
						}
						
						if (!CommonUtil.DoubleCompare.equals(((IAsset)asset).getExpectedSize(), remoteSize)){
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
							}
							deleteFileWithResponse = true;
						}
					}
					else if (!deleteFileWithResponse){
						asset.setExpectedSize(remoteSize);
					}
					
					// if there was a problem with the reported or stored size, get rid of the file - we can't continue with these
					// values.
					if (deleteFileWithResponse){
						if (outFile.exists()) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
								CnCLogger.Log.i("deleted file: " + outFile.getName());
							}
							outFile.delete();
						}
						current_size = 0;
						((IEngVAsset)item).setCurrentSize(current_size);
						return 10;
					}
					
					in = conn.getInputStream();
					httpErrorCode = downloadStream(in, item, outFile, ((IAsset)asset).getExpectedSize(), retries, 
							stopFlag);
					
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("c[ " + state.name + "] DownloadItem: "
								+ "finished url -> " + ((IAsset)asset).getAssetURL()
								+ ", Expected size -> "
								+ ((IAsset)asset).getExpectedSize()
								+ ", Size -> " + outFile.length()
								+ ", Status -> " + httpErrorCode);
					}
				} else {
					CnCLogger.Log.w("c[ " + state.name + "] HTTP other error: "
							+ httpErrorCode);
					// On 416, clear the sizes to -1 so that the next attempt sends no Range header
					// and learns the sizes again. If the delete fails, the sizes are left as they
					// were, but 513 is still returned.
					if (httpErrorCode == 416)
					{
						if (outFile.exists())
						{
							if (outFile.delete())
							{
								((IEngVAsset)item).setCurrentSize(0);
								((IEngVFile)item).setExpectedSize(-1);
								((IEngVAsset)item).setContentLength(-1);
							}
							else
							{
								CnCLogger.Log.w("Could not delete file on 416");
							}
						}
						else
						{
							((IEngVAsset)item).setCurrentSize(0);
							((IEngVFile)item).setExpectedSize(-1);
							((IEngVAsset)item).setContentLength(-1);
						}
						
						// tell the manager that the asset needs to be reset
						return 513;
					}
					else
					{
						// Every other non-2xx status returns 6.
						httpErrorCode = 6;
					}
				}
				
				return httpErrorCode;

			} finally {

				// This runs on every exit, including early returns and exceptions. It records this
				// attempt's bytes and marks the counter inactive.
				progress.totalBytes = outFile.length() - downloaded;
				
				progress.active = false;

				if (in != null) {
					
					try {
						
						in.close();
						
					} catch (IOException ex) {
						
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							
							CnCLogger.Log.d("Ignored ioexception on close.");
						}
					}
				}
				
				if (conn != null) {
					
					conn.disconnect();
				}
			}
		}
		
		private int downloadStream(InputStream in, Object item, File target,
				double expectedSize, int maxFailures, AtomicBoolean stopFlag)
				throws Exception {
			return downloadFile2(in, item, target, expectedSize, maxFailures,
					false, stopFlag);
		}
	}
	
}

package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.HandlerThread;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

	ExecutorService downloadExecutor;

	CnCThreadPoolExecutor threadPoolExecutor;

	ExecutorService auxiliaryExecutor;

	VirtuosoEngineStatus engineStatus = null;

	private Bundle extras = new Bundle();

	private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

	CnCReentrantLock.AwaitableCondition awaitCondition;

	private IBatteryMonitor batteryMonitor;

	private DownloaderInterfaces.DownloadProvider downloadProvider;

	private IInternalBackplaneSettings backplaneSettings;

	private HandlerThread handlerThread;

	/**
	 * Convenience class for keeping track of bytes downloaded
	 *
	 */
	private static class ByteCounter {
		boolean active = false;
		long totalBytes = 0;
		int count = 0;
		/**
		 * Only addBytes holds the lock. The other fields are read and written without it.
		 */
		public synchronized void addBytes(long b) {
			totalBytes += b;
		}
	}

	/**
	 * Thread which manages the downloading of a file.
	 * 
	 *
	 */
	static class DownloadThread extends Thread {
		private AtomicInteger attempts = new AtomicInteger();
		private IEngVAsset asset;
		private DownloaderImpl owner;
		private final DownloadState state;
		private final IDownloaderControl control;
		private final DownloadStop stop;
		// download options such as enable_download_cell and enable_download_wifi
		private final Bundle bundle;
		private IRegistryInstance registry;
		private boolean fastPlay;
		/**
		 * TRUE to indicate that this download is cancelled
		 */
		private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
		/**
		 * Status returned when the download is cancelled
		 */
		private Integer killCode = null;
		/**
		 * TRUE to skip the short pause between segment reads
		 */
		private boolean skipPause = false;

		/**
		 * @param i - InputStream being saved to local storage
		 * @param o - Object in the database that represents this downloadable asset
		 * @param ostream - the file written to disk
		 * @param expectedSize The expected size - either the segment size or the asset size.
		 * @param requestedPriority requested priority of the download
		 * @param segmentDownload TRUE if this download is a segment - required to perform quota management correctly
		 * @param halt a flag used to halt an operation in progress. Once set to true the downloader will cease the current 
		 * download.
		 * @return the completion status of this download task. 0 means it completed successfully.
		 * @throws Exception - downloadFile throws a number of errors which are handled by downloadItem()
		 */
		@SuppressLint("NewApi")
		private int downloadFile2(InputStream i, Object o, File ostream, double expectedSize, int requestedPriority, boolean segmentDownload, AtomicBoolean halt) throws Exception {
			boolean regularDownload = !segmentDownload;
			IEngVFile asset = null;
			IEngVirtuosoFileSegment seg = null;
			if(segmentDownload){
				seg = (IEngVirtuosoFileSegment)o;
			}
			if(regularDownload)
				asset = (IEngVFile)this.asset;
			FileOutputStream ostream2;
			// The file is opened in append mode so an interrupted download resumes after the bytes
			// already on disk. On FileNotFoundException it waits 100 ms and retries once; a second
			// failure propagates to the caller.
			try{
				ostream2 = new FileOutputStream(ostream, true);
			}catch(FileNotFoundException e1) 
			{
				CnCLogger.Log.w("wait and retry - file not found: " + ostream.getName());
				try {
					Thread.sleep(100);
					// A stop or halt during the retry wait returns 519 without opening the file.
					if (stopRequested2.get() || halt.get())
						return 519;
					// retry fileoutputstream
					ostream2 = new FileOutputStream(ostream, true);
				} catch (InterruptedException e) {
					CnCLogger.Log.e("file not found: " + ostream.getName() + " " + e.getMessage());
					return 8;
				} 
			}
			boolean done = false;
			InputStream istream = new BufferedInputStream(i, DownloadSpec.Instance().getBufferSize());
			// the bytes of an encryption key are collected whole and encrypted before they are written
			boolean padding = segmentDownload && seg.isEncryptionSegment() && ostream.getPath().endsWith(".key");
			// Key bytes are buffered here and written once, encrypted, when at least expectedSize
			// bytes have arrived. If the stream ends first, nothing is written to the key file.
			byte[] killArray = new byte[0];
			int keyOffset = -1;
			if (padding) {
				killArray = new byte[(int) expectedSize];
				keyOffset = 0;
			}
			long currentDownloaded = ostream.length();
			int updateCumulative = 0, checkCumulative = 0, cumulative = 0;
			// if it is an encrypted key file we do not want to pickup any existing bytes
			if (padding && currentDownloaded > 0) {
				CnCLogger.Log.w("encryption key file starting with non-zero bytes file");
				currentDownloaded = 0;
			}
			long refreshThreshold;
			if (segmentDownload) {
				ISegmentedAsset as = (IEngVSegmentedFile) this.asset;
				if (as.segmentedFileType() == 8 && as.getTotalSegments() < this.state.throttle.workerLimit) {
					// For example, an expectedSize of 10,000,000 and a
					// minimumUpdateIntervalPercent of 2 give (long)100,000 * 2 = 200,000 bytes
					// between size updates. The other segment branch uses 0.5% of the whole
					// asset's expected size.
					refreshThreshold = ((long) (expectedSize * 0.01)) * this.state.throttle.minimumUpdateIntervalPercent;
				} else {
					refreshThreshold = ((long) (as.getExpectedSize() * 0.005)) * this.state.throttle.minimumUpdateIntervalPercent;
				}
			}else{
				refreshThreshold = ((long) (expectedSize * 0.01)) * this.state.throttle.minimumUpdateIntervalPercent;
			}
			// The report interval is 1% of the expected size, but segments use a fixed 128 KiB.
			// Priority 0 is also capped at 128 KiB, so a 50,000,000-byte file reports every
			// 131,072 bytes instead of every 500,000.
			int reportIncrement = (int) (expectedSize * 0.01);
			if (segmentDownload)
				reportIncrement = 128 * 1024;
			// Stop requests are polled every half of the expected size below 192 KiB (100,000
			// gives 50,000), and every 196,608 bytes otherwise.
			int checkValue = (expectedSize < 192 * 1024) ? (int) (expectedSize * .5): 192 * 1024;
			if ((requestedPriority == 0) && (reportIncrement > 128 * 1024))
				reportIncrement = 128 * 1024;
			if (regularDownload)
				this.asset.setCurrentSize(currentDownloaded);
			else
				seg.setCurrentSize(currentDownloaded);
			long maxSpeed = -1;
			// set once a segment download has waited for storage to be released
			boolean windowWaited = false;
			int stopResult = 0;
			boolean stopped = false;

			/************************** DOWNLOAD DATA ****************************************/
			try {
				try {
					while (!done) {
						// Halt ends the loop, unless this segment thread has already waited for
						// storage to be released. In that case the download continues.
						if (halt.get() && !windowWaited)
							break;
						if (stopRequested2.get()) {
							stop.reset();
							stopResult = killCode;
							stopped = true;
							break;
						}
						int limit;
						// enforce segment size for encryption key
						if (padding) {
							limit = 4096;
						} else {
							limit = DownloadSpec.Instance().getBufferSize();
						}
						// handle the final bytes of the file
						int want = (int) Math.min(limit, Math.max(0.0, expectedSize - currentDownloaded));
						if (want <= 0) want = limit;

						if (requestedPriority  == 0) {
							if (!this.bundle.getBoolean("enable_download_cell", true)) {			
								stopResult = 1;
								stopped = true;
								break;
							}
							// If the full amount cannot be reserved, the thread reserves whatever
							// cell quota remains and shrinks the read to fit. Key files cannot
							// take a partial grant, so they end with status 1.
							if (!this.owner.reserveCellQuota(want)) {
								int granted = (int) this.owner.availableCellQuota();
								if (granted > 0 && !padding && this.owner.reserveCellQuota(granted)) {
									if (granted < want) 
										want = granted; 
								} else {
									granted = 0;
								}
								if (granted <= 0)  {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
										String cnclog = "c[ " + this.state.name + "] ";
										String s = String.format(Locale.US, "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f",
												this.state.lastSpeed, this.state.cellUsed);
										cnclog += s;
										cnclog += " next expected:" + want;
										CnCLogger.Log.i(cnclog);
									}
									// abort
									stopResult = 1;
									stopped = true;
									break;
								}
							}
						} else if (requestedPriority == 1 && !this.bundle.getBoolean("enable_download_wifi", true)) {
							stopResult = failureStatus(7);
							stopped = true;
							break;
						}

						// check storage BEFORE reading from the input stream
						boolean storageOkay = this.owner.storageOkay(want);
						int granted;
						if (!storageOkay) {
							if (!padding) {
								this.owner.releaseStorage(want);
								// A segment thread waits for a storage release only once per file.
								// Setting windowWaited also makes later loops ignore halt.
								if (segmentDownload && !windowWaited && this.owner.waitForStorageRelease()) {
									windowWaited = true;
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
										CnCLogger.Log.d("segment download thread await on reserve complete");
								}
								// attempt to get what is available
								if ((granted = (int) this.owner.availableStorage()) > 0) {
									if (granted > want)
										granted = want;
									if (!this.owner.storageOkay(granted))
										this.owner.releaseStorage(granted);
								}
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									StringBuilder sb = new StringBuilder();
									sb.append("Storage reported not okay ");
									sb.append("- {\"storage_data\":{\"allowed_storage\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.allowedStorage));
									sb.append(", \"allowed_cell\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.lastSpeed));
									sb.append(", \"current_storage\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.storageUsed));
									sb.append(", \"current_cell\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", this.state.cellUsed));
									sb.append("}, \"storage_increase_calc_data\" : { ");
									sb.append("\"buffer_size\" : ");
									sb.append(limit);
									sb.append(", \"expected_size\" : ");
									sb.append(String.format(Locale.US, "%1$,.2f", expectedSize));
									sb.append(", \"total_bytes\" : ");
									sb.append(currentDownloaded);
									sb.append(", \"next_expected_storage\" : ");
									sb.append(want);
									sb.append(" } }");
									CnCLogger.Log.d(sb.toString());
								}
								// no storage available - stop here
								if (granted <= 0) {
									this.owner.releaseCellReservation(want);
									if (regularDownload)
										this.asset.setCurrentSize((double) currentDownloaded);
									else
										seg.setCurrentSize((double) currentDownloaded);
									stopResult = 5;
									stopped = true;
									break;
								}
								if (granted < want) {
									// release the cell quota we won't need
									this.owner.releaseCellReservation(want - granted);
								}
							} else {
								// encryption key file - continue without the storage window
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									CnCLogger.Log.d("Storage reported not okay on encryption key segment - continuing");
								granted = want;
							}
						} else {
							granted = want;
						}
						// Key files always read in 4096-byte blocks, whatever was granted.
						if (padding)  {
							granted = limit; 
						}
						// A zero grant falls back to one buffer, reserving both storage and cell
						// quota for it.
						if (granted == 0) {
							granted = DownloadSpec.Instance().getBufferSize();
							this.owner.storageOkay(granted);
							this.owner.reserveCellQuota(granted);
						}
						long speed = (long) this.state.currentThroughput.mbs();
						// stop if we have dropped to less than 2/3 of the max speed
						long checkSpeed = (long) (maxSpeed * 0.66);
						if ((maxSpeed > 0) && checkSpeed > speed) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
								CnCLogger.Log.v("throughput dropped max = " + maxSpeed + " check = " + checkSpeed + " current = " + speed);
							}
							this.owner.releaseStorage(granted);
							stopResult = 516;
							stopped = true;
							break;
						}
						// A new buffer is allocated for every read, and read may fill only part of
						// it.
						byte[] data = new byte[granted];
						int read = istream.read(data);

						if (read > 0) {
							updateCumulative += read;
							checkCumulative += read;
							cumulative += read;
							currentDownloaded += read;
							if (padding) {
								if (keyOffset >= 0) {
									int keySize = (int) expectedSize;
									int filled = keyOffset + read;
									if (filled > keySize) {
										byte[] previous = killArray;
										CnCLogger.Log.w("encryption key bytes > expected size");
										killArray = new byte[filled];
										System.arraycopy(previous, 0, killArray, 0, keyOffset);
									}
									System.arraycopy(data, 0, killArray, keyOffset, read);
									keyOffset = filled;
									// the whole key has arrived - encrypt and write it
									if (filled >= keySize) {
										ostream2.write(EncryptionHelper.encrypt(EncryptionHelper.loadKeyParams(registry), killArray));
										keyOffset = -1;
									}
								}
							} else {
								ostream2.write(data, 0, read);
							}
							// release the difference between what we wanted and what we received
							int r = granted - read;
							if (requestedPriority == 0) {
								this.owner.recordCellUsage(read);
								this.owner.releaseCellReservation(r);
							}
							this.owner.commitStorage(read);
							if (read != granted)
								this.owner.releaseStorage(r);
							this.state.windowThroughput.addBytes(read);
							this.state.currentThroughput.addBytes(read);
							this.state.recentThroughput.addBytes(read);

							speed = (long) this.state.currentThroughput.mbs();
							if (speed < Long.MAX_VALUE && maxSpeed < speed)
								maxSpeed = speed;

							// Quota is reported in reportIncrement steps. Any remainder is flushed
							// after the loop, or in the Throwable handler.
							if (cumulative >= reportIncrement) {
								if (requestedPriority == 0)
									reportQuota(cumulative, false);
								cumulative = 0;
							}
							// The stored size is refreshed every refreshThreshold bytes. Between
							// those points, a time-based progress update runs only when
							// progressInterval is finite.
							if (updateCumulative >= refreshThreshold) {
								if (regularDownload){
									// a complete file gets its size set directly
									if(currentDownloaded >= (long) expectedSize){
										this.asset.setCurrentSize(currentDownloaded);
									}else
										updateCurrentSize((double) currentDownloaded);
								}
								else {
									seg.setCurrentSize(currentDownloaded);
									if (!stopRequested2.get())
										notifySegmentProgress((IEngVSegmentedFile)this.asset, seg);
								}
								updateCumulative = 0;
							} else if (this.state.throttle.progressInterval < Long.MAX_VALUE && shouldReportProgress()) {
								if (regularDownload) {
									updateCurrentSize((double) currentDownloaded);
								} else {
									seg.setCurrentSize(currentDownloaded);
									if (!stopRequested2.get())
										notifySegmentProgress((IEngVSegmentedFile)this.asset, seg);
								}
							}
							// Regular downloads clear the stop flag before handling it, while
							// segment downloads leave it set.
							if (checkCumulative >= checkValue) {
								if (stop.isSet()) {
									int blockCount = stop.blockCount;
									int failureCount = stop.failureCount;
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
										CnCLogger.Log.i("downloadItem(): Download being stopped: " + blockCount + " reason: " + failureCount);
									}
									if (!segmentDownload)
										stop.reset();
									stopResult = handleStop(blockCount, failureCount);
									stopped = true;
									break;
								}
								checkCumulative = 0;
							}
							// Segment downloads pause 1 ms after each read unless skipPause is
							// set.
							if (segmentDownload && !skipPause) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
								}
							}
							// Without fastPlay, a segment is finished as soon as its current size
							// reaches the expected size, without waiting for EOF.
							if (!fastPlay && segmentDownload) {
								double check = seg.getCurrentSize();
								if (check >= seg.getExpectedSize()) {
									done = true;
								}
							}
						} else {
							// nothing was read - release what was reserved
							this.owner.releaseStorage(granted);
							this.owner.releaseCellReservation(granted);

							// A negative read is EOF and ends normally. A zero-byte read is
							// treated as a corrupt stream and returns 8.
							if (read < 0) {
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
									CnCLogger.Log.i("c[ " + this.state.name + "] reached EOF");
								done = true;
							} else {
								CnCLogger.Log.e("File corrupt: End of stream not found");
								stopResult = 8;
								stopped = true;
								break;
							}
						}
					}
				} catch (IOException e) {
					// a failed read or write may mean the device ran out of space
					boolean storageFull = false;
					// An IOException becomes status 5 only when mounted external storage has under
					// 8192 bytes free. Otherwise it is rethrown.
					try {
						ExternalStorageInfo info = ExternalStorageInfo.getInstance();
						info.update();
						if (info.isMounted())
							storageFull = info.getBytesFree() < 8192.0;
					} catch (Exception e2) {
						// storage state unknown - the original error is rethrown
					}
					if (!storageFull)
						throw e;
					stopResult = 5;
					stopped = true;
				}
			} catch (Throwable t) {
				if (cumulative > 0 && requestedPriority == 0)
					reportQuota(cumulative, false);
				try {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.v("c[ " + this.state.name + "] DownloadThread: closing istream");
					}
					istream.close();
				} catch (SocketException e) {
				}
				catch (IOException e) {
					CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing istream: ", e);
				}
				try {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.v("c[ " + this.state.name + "] downloadFile(): closing ostream");
					}
					ostream2.close();
				} catch (IOException e) {
					CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing ostream: ", e);
				}
				throw t;
			}

			// flush the quota
			if (cumulative > 0 && requestedPriority == 0)
				reportQuota(cumulative, false);
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.v("c[ " + this.state.name + "] DownloadThread: closing istream");
				}
				istream.close();
			} catch (SocketException e) {
			}
			catch (IOException e) {
				CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing istream: ", e);
			}
			try {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
					CnCLogger.Log.v("c[ " + this.state.name + "] downloadFile(): closing ostream");
				}
				ostream2.close();
			} catch (IOException e) {
				CnCLogger.Log.e("c[ " + this.state.name + "] Caught IOException while closing ostream: ", e);
			}
			if (stopped)
				return stopResult;

			// The final size comes from the file on disk, which includes bytes from earlier
			// sessions.
			long taken = ostream.length();			// save file size in database
			if (regularDownload) {
				double size = taken;
				((IEngVAsset) asset).setCurrentSize(size);
				// when no content length is known, the file size becomes the expected size
				if (!halt.get() && ((IAsset) asset).getContentLength() <= 0) {
					asset.setExpectedSize(size);
					((IEngVAsset) asset).setContentLength(size);
				}
				// The asset stops being pending only when its expected and current sizes match.
				if (!halt.get() && CommonUtil.DoubleCompare.equals(((IAsset)asset).getExpectedSize(),((IAsset)asset).getCurrentSize())){
					((IEngVAsset) asset).setPending(false);
				}
			}else{
				seg.setCurrentSize((double) taken);
				// A segment's expected size and content length are overwritten with the file size
				// for key files, for unknown lengths, and always when fastPlay is off.
				if ((padding || (!halt.get() && seg.getContentLength() <= 0)) || !fastPlay) {
					seg.setExpectedSize((double)taken);
					seg.setContentLength((double)taken);
				}
			}
			// Returns 519 if halted, otherwise 0.
			return halt.get() ? 519 : 0;
		}

	}

}

package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.SSLProtocolException;

/**
 * Implements the downloader interfaces and also serves as the rejection handler for executors that
 * turn work away.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

    /**
     * Keep track of the progress of bytes in the active downloader
     */
    private static class ByteCounter {

        boolean active = false;
        long totalBytes = 0;
        int count = 0;

        /**
         * Synchronized, so additions from several threads to totalBytes are not lost. The active
         * and count fields are not guarded here.
         */
        public synchronized void addBytes(long bytes) {

            totalBytes += bytes;
        }
    }

    VirtuosoEngineStatus engineStatus = null;
    CnCThreadPoolExecutor threadPool;
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
    private CnCReentrantLock lock;
    ExecutorService executor;
    ExecutorService backgroundExecutor;
    private IBatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;

    /**
     * Lock predicate that holds a candidate task back while it supersedes any task in the
     * dependency list.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {

        private List<DownloadTask> dependencies;

        public DependencyPredicate(List<DownloadTask> dependencies) {
            this.dependencies = dependencies;
        }

        @Override
        public boolean complete(DownloadTask candidateTask) {

            // A task that cannot be interrupted is released at once, whatever the dependency list
            // holds. An empty list also releases every task.
            if (!candidateTask.isInterruptible()) {
                return true; // short-circuit
            }

            for (DownloadTask dependantTask : dependencies) {
                // One superseded dependency is enough to keep waiting. Any remaining entries are
                // not checked.
                if (candidateTask.supersedes(dependantTask)) {
                    CnCLogger.Log.dev("Dependancy : " + dependantTask + " not yet complete for " + candidateTask);
                    return false;
                }
            }

            CnCLogger.Log.dev("Dependancies for " + candidateTask + "completed ");
            return true;
        }

    }


    static class DownloadThread extends Thread {
        private final DownloadState state;
        private final ByteCounter progress;
        private boolean fastPlay;
        private AtomicInteger attempts = new AtomicInteger();
        private IEngVAsset asset;
        private Bundle requestHeaders;
        private DownloaderImpl owner;
        private AtomicBoolean stopRequested2 = new AtomicBoolean(false);

        /**
         * Returns 0 for a null connection or when neither header is present. With fromHeader2
         * false, the total after the slash in Content-Range wins over Content-Length. With true,
         * only Content-Length counts. For example, "Content-Range: bytes 400-999/1000" with
         * "Content-Length: 600" gives 1000 for false and 600 for true.
         */
        private long getRemoteSize(URLConnection connection, boolean fromHeader2) {
            if (connection == null) {
                return 0L;
            }
            long ret = 0L;
            long headersize = 0L;
            String length1 = connection.getHeaderField("Content-Length");
            String length2 = connection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(length1)) {
                ret = Long.parseLong(length1.trim());
            }
            if (!TextUtils.isEmpty(length2)) {
                String range[] = length2.split("/");
                if (range.length == 2) {
                    String total1 = range[1];
                    try {
                        // A non-numeric total leaves headersize at 0, so Content-Length is used
                        // instead.
                        headersize = Long.parseLong(total1.trim());
                    } catch (NumberFormatException e) {
                        // We'll just return the default 0.
                    }
                }
            }
            if (!fromHeader2 && headersize > 0L) {
                ret = headersize;
            }
            return ret;
        }

        /**
         * Result codes: 0 when the segment is already on disk or recovered after a 416. 519 when a
         * stop is requested before connecting. 6 for a 5xx or unmapped error, 9 for a rejected
         * MIME type and 10 for a fast-play size mismatch. 513 when a 416 cannot be recovered.
         * Otherwise the code comes from downloadFile2.
         */
        private int downloadSegment(IEngVirtuosoFileSegment virtuosoFragment, int maxretries, AtomicBoolean stopRequested2) throws Exception {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("c[ " + state.name + "] downloadFragment(HLS): [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] url -> " + virtuosoFragment.getRemotePath());
            InputStream is = null;
            File file = new File(virtuosoFragment.internalFilePath());
            // Opening in append mode creates the file if it is absent and keeps any bytes already
            // there.
            FileOutputStream f = new FileOutputStream(file, true);
            // lock() blocks while another process holds a lock on this file. The lock is released
            // straight away.
            FileLock flock = f.getChannel().lock();
            flock.release();
            f.close();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("c[ " + state.name + "] downloadFragment(HLS): [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] path -> " + file.getAbsolutePath());
            URL url = new URL(virtuosoFragment.getRemotePath());
            HttpURLConnection connection = openConnection(url);
            // Headers are applied at three levels in this order: request-wide, then asset, then
            // segment.
            applyRequestProperties(connection, requestHeaders);
            applyRequestProperties(connection, ((IAsset) asset).getCustomHeaders());
            applyRequestProperties(connection, virtuosoFragment.getCustomHeaders());
            long fileLength = CommonUtil.FileHelpers.getFileSize(file);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.v("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] current length of file: " + fileLength);
            // Add partial content request if some bytes have already been downloaded and file is not full.
            if (fileLength > 0) {
                double fsize = fileLength;
                // This is an exact double comparison against the expected size.
                if (fsize == virtuosoFragment.getExpectedSize()) {
                    // In fast-play mode, a file matching the fast-play expected size is only the
                    // head of the segment, so the remainder is requested from the current end.
                    if (fastPlay && virtuosoFragment.isFastPlay()) {
                        virtuosoFragment.setCurrentSize(fsize);
                        String rangeVal = "bytes=" + file.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("c[ " + state.name + "] previous fastplay [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                        setRequestProperty(connection, "Range", rangeVal);
                    } else {
                        CnCLogger.Log.w("c[ " + state.name + "] File [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] already full downloaded: " + file.getName());
                        virtuosoFragment.setCurrentSize(fsize);
                        return 0;
                    }
                } else {
                    // A partial encrypted segment is never resumed. Its sizes are reset to -1 so
                    // the next response supplies them.
                    if (virtuosoFragment.isEncryptionSegment()) {
                        // We don't want partial files on encrypted segments.
                        // abandon the old file and start fresh.
                        boolean deleted = file.delete();
                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] partial encrypted file was deleted: " + deleted);
                        fileLength = 0;
                        virtuosoFragment.setCurrentSize(0.0);
                        virtuosoFragment.setContentLength(-1.0);
                        virtuosoFragment.setExpectedSize(-1.0);
                    } else {
                        virtuosoFragment.setCurrentSize(fsize);
                        String rangeVal = "bytes=" + file.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                        setRequestProperty(connection, "Range", rangeVal);
                    }
                }
            } else if (!this.fastPlay && virtuosoFragment.hasFastPlayExpectedSize()) {
                String rangeVal = "bytes=0-" + (long) virtuosoFragment.getExpectedSize();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("c[ " + state.name + "] Fastplay [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] requesting range: " + rangeVal);
                setRequestProperty(connection, "Range", rangeVal);
            } else {
                CnCLogger.Log.dev("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] no range request");
            }

            logHeaders("Request Properties", connection.getRequestProperties().entrySet());
            // Checked before connect(), so a stop costs no network round trip.
            if (stopRequested2.get()) {
                // Jump out immediately
                return 519;
            }
            try {
                int responseCode = 0;
                try {
                    connection.connect();
                    logHeaders("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Response Properties", connection.getHeaderFields().entrySet());
                    responseCode = connection.getResponseCode();
                } catch (SSLProtocolException e) {
                    // A TLS protocol failure is handled as a 403. It then falls into the generic
                    // error branch and its custom-error check.
                    responseCode = 403;
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Http response for download: " + responseCode);

                virtuosoFragment.setStatusCode(responseCode);
                if (responseCode >= 500) {
                    CnCLogger.Log.w("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HTTP Server error: " + Integer.toString(responseCode));
                    return 6;
                } else if (responseCode >= 200 && responseCode < 300) {
                    String contentType = connection.getContentType();
                    if (!isMimeAcceptable(virtuosoFragment, asset, contentType)) {
                        return 9;
                    }
                    virtuosoFragment.setMimeType(contentType);

                    boolean fileLengthSet;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        CnCLogger.Log.v("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                    // Forcing -1 sends encrypted segments into the branch that adopts the
                    // server-reported size.
                    if (virtuosoFragment.isEncryptionSegment()) {
                        virtuosoFragment.setExpectedSize(-1.0);
                        // Expected Length changed
                    }

                    fileLengthSet = false;
                    // This is the full resource size when Content-Range carries a total. Otherwise
                    // it is the body length.
                    double expectedLength = getRemoteSize(connection, false);
                    double expected = virtuosoFragment.getExpectedSize();
                    if (expected > -1.0) {
                        if (fileLength > 0) {
                            // Check for and Handle Ranged Response
                            if (responseCode == 206) {
                                // A resumed 206 must add up: 400 bytes on disk plus a 600-byte
                                // body must equal a total of 1000. If not, the reported size
                                // becomes -1.
                                long rangedRemote = getRemoteSize(connection, true);
                                if (!CommonUtil.DoubleCompare.equals((double) rangedRemote + fileLength, expectedLength)) {
                                    expectedLength = -1.0;
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Range request not supported, deleting partial file");
                                // A non-206 reply carries the body from byte 0, so the partial
                                // file is dropped and the local length reset.
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        CnCLogger.Log.w("Could not delete file when range request returned " + responseCode);
                                    } else {
                                        fileLength = 0;
                                        virtuosoFragment.setCurrentSize(0.0);
                                    }
                                } else {
                                    // ensure value is correct
                                    fileLength = 0;
                                    virtuosoFragment.setCurrentSize(0.0);
                                }
                            }
                        }

                        // The reported size has to match the expected size for fastplay
                        if (fastPlay && expectedLength != expected) {
                            if (file.exists()) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                if (!file.delete()) {
                                    CnCLogger.Log.w("Could not delete file when reported size fails to match previously expected");
                                }
                            }
                            virtuosoFragment.setCurrentSize(0.0);
                            CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) expectedLength + " , expected: " + (long) expected);
                            return 10;
                        }

                    } else {
                        // no expected size yet, therefore take the reported one
                        virtuosoFragment.setExpectedSize(expectedLength);
                        fileLengthSet = true;
                    }

                    // If the content length is not set yet, use the reported length;
                    // for a fastplay range it is capped at the expected size.
                    if (CommonUtil.DoubleCompare.lessThan(virtuosoFragment.getContentLength(), 0.0)
                            || CommonUtil.DoubleCompare.equals(virtuosoFragment.getContentLength(), 0.0)) {
                        // For a fast-play head fetch, the content length is the smaller of the
                        // reported size and the fast-play expected size.
                        if (!fastPlay && virtuosoFragment.hasFastPlayExpectedSize()) {
                            if (CommonUtil.DoubleCompare.lessThan(expectedLength, virtuosoFragment.getExpectedSize())) {
                                virtuosoFragment.setContentLength(expectedLength);
                            } else {
                                virtuosoFragment.setContentLength(virtuosoFragment.getExpectedSize());
                            }
                        } else {
                            virtuosoFragment.setContentLength(expectedLength);
                        }
                        fileLengthSet = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] Setting content length: contentLength = " + virtuosoFragment.getContentLength());
                    }

                    // An update message is sent only when one of the sizes above changed.
                    if (fileLengthSet) {
                        // publish the updated segment sizes
                        owner.addSegmentUpdateMessage((IEngVSegmentedFile) asset, virtuosoFragment, this);
                    }

                    is = connection.getInputStream();
                    int retval = downloadFile2(is, virtuosoFragment, file, virtuosoFragment.getExpectedSize(), maxretries, true, stopRequested2);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] DownloadFragment: finished url -> " + virtuosoFragment.getRemotePath() + ", Expected size -> " + virtuosoFragment.getExpectedSize() + ", Size -> " + file.length());
                    // Counts only the bytes added by this call. After a deleted partial file,
                    // fileLength is 0 and the whole file counts.
                    progress.addBytes(file.length() - fileLength);
                    return retval;

                } else { // otherwise error that we are trying to handle
                    CnCLogger.Log.w("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HTTP other error: " + responseCode);
                    boolean recovered = false;
                    // 416 means the requested range lies outside the resource, typically because
                    // the local file already reaches or passes its end.
                    if (responseCode == 416) {
                        if (file.exists()) {
                            long expected = (long) virtuosoFragment.getExpectedSize();
                            long length = (long) virtuosoFragment.getContentLength();
                            long remoteSize = getRemoteSize(connection, false);
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("c[ " + state.name + "] [parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                            CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 reported[" + remoteSize + "] expected[" + expected + "] content[" + length + "]");
                            // Without a length in the 416 reply, a HEAD with the same three header
                            // sets is tried. Its Content-Length is used, and any failure keeps the
                            // size at 0.
                            if (remoteSize == 0) {
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 no length reported from server trying head");
                                HttpURLConnection lconnection = null;
                                try {
                                    URL lurl = new URL(virtuosoFragment.getRemotePath());
                                    lconnection = openConnection(lurl);
                                    lconnection.setRequestMethod("HEAD");
                                    applyRequestProperties(lconnection, requestHeaders);
                                    applyRequestProperties(lconnection, ((IAsset) asset).getCustomHeaders());
                                    applyRequestProperties(lconnection, virtuosoFragment.getCustomHeaders());
                                    logHeaders("HEAD Request Properties", lconnection.getRequestProperties().entrySet());
                                    lconnection.connect();
                                    logHeaders("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] HEAD Response Properties", lconnection.getHeaderFields().entrySet());
                                    remoteSize = getRemoteSize(lconnection, true);
                                    CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 head reported[" + remoteSize + "]");
                                } catch (Exception ex) {
                                    // keep the size reported so far
                                } finally {
                                    if (lconnection != null)
                                        lconnection.disconnect();
                                }
                            }
                            if (remoteSize > 0) {
                                // Recovery happens only when the file on disk equals the remote
                                // size and no expected size was stored. All three sizes are then
                                // set to the remote size and the call returns 0.
                                if (fileLength == remoteSize) {
                                    if (expected < 0) {
                                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] 416 expected not set updating to " + remoteSize);
                                        double fullSize = remoteSize;
                                        virtuosoFragment.setExpectedSize(fullSize);
                                        // the whole segment is already on disk
                                        virtuosoFragment.setCurrentSize(fullSize);
                                        virtuosoFragment.setContentLength(fullSize);
                                        recovered = true;
                                    } else {
                                        CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] 416 expected already set " + expected);
                                    }
                                }
                            } else {
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 no length reported from server");
                            }
                            // Otherwise the file is deleted and the sizes reset for a fresh start.
                            // The expected size is kept unless in fast-play mode.
                            if (!recovered) {
                                boolean deleted = file.delete();
                                CnCLogger.Log.w("[parent: " + virtuosoFragment.getParentUuid() + ", id: " + virtuosoFragment.getId() + "] On error 416 file deletion was " + deleted);
                                virtuosoFragment.setCurrentSize(0.0);
                                if (this.fastPlay)
                                    virtuosoFragment.setExpectedSize(-1.0);
                                virtuosoFragment.setContentLength(-1.0);
                            }
                        }
                        // If the file does not exist, nothing is deleted and 513 is returned.
                        return recovered ? 0 : 513;
                    }
                    // A positive custom server error is mapped to its own completion code.
                    // Otherwise it falls back to 6.
                    int customError = CommonUtil.checkCustomServerErrors(connection);
                    if (customError > 0) {
                        return CommonUtil.getFileDownloadCompletionForCustomError(customError);
                    }
                    return 6;
                }
            } finally {
                // Runs on every exit from the outer try, including the early returns for errors
                // and size mismatches.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}

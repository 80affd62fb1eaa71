package com.briridor.virtuososdk.download;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the IDownloader interface.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

    ExecutorService executor;
    CnCThreadPoolExecutor threadPool;
    ExecutorService secondaryExecutor;
    VirtuosoEngineStatus engineStatus = null;
    private Bundle extras = new Bundle();
    private Bundle pendingExtras = new Bundle();
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    private final AtomicReference<DownloadThread> secondaryDownloadThread = new AtomicReference<>(null);
    private boolean started = false;
    CnCReentrantLock lock;
    private IEventInstance eventInstance;
    private VSInternalExtension internalExtension = null;
    private final List<Message> pendingMessages = new ArrayList<>();
    private final Object messageLock = new Object();

    private static class DownloadThreadRef {
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    public static class DownloadStop {
        private volatile boolean STOP=false;

        public synchronized void stop(boolean val) { STOP = val;}
        public synchronized boolean isSet() {return STOP;}
        /**
         * reset also clears both counters, while stop() changes only the flag.
         */
        synchronized void reset(){STOP = false; blockCount=0;failureCount=0;}
        int blockCount = 0;
        int failureCount = 0;
    }

    private static class ByteCounter {
        long totalBytes;
        int count;
        boolean active;
        ByteCounter(){active=false; totalBytes = 0; count=0;}

        public synchronized void addBytes(long bytes) {totalBytes += bytes;}
    }


    private static class SecondaryDownloadControl implements IDownloaderControl {

        private final DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver;
        private VirtuosoEngineStatus status;
        private final DownloaderInterfaces.IDownloader downloader;
        private final CountDownLatch completionLatch;

        @Override
        public void requestPermissionChecks() {
        }

        @Override
        public void removeHandlerPermissionCheck() {

        }

        @Override
        public VirtuosoEngineStatus getStatus() {
            return status;
        }

        @Override
        public void requestNextMessage() {

        }

        @Override
        public void setStatus(int code, Bundle extras) {
            status.setStatus(code);
            status.setExtras(extras);
            VirtuosoEngineStatus s = new VirtuosoEngineStatus();
            s.setExtras(extras);
            s.setStatus(code);
            Bundle b = new Bundle();
            b.putInt("download_update_type", 0);
            b.putParcelable("download_update_data", s);
            secondaryObserver.downloadUpdate(downloader, 0, b);
            if (completionLatch!=null) completionLatch.countDown();
        }

        @Override
        public void setIdleNoStopNotification() {
            setStatus(1, null);
        }

        @Override
        public void reportErrorStatus(Bundle extras) {
            setStatus(5, extras);
        }


        public SecondaryDownloadControl(CountDownLatch completionLatch, DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver, DownloaderInterfaces.IDownloader subject) {
            this.secondaryObserver = secondaryObserver;
            this.downloader = subject;
            status = new VirtuosoEngineStatus();
            this.completionLatch= completionLatch;
            status.setStatus(0);
        }

        @Override
        public void InternalResume() {
        }

        @Override
        public void delayedInternalResume() {
        }
    }

    /**
     * Holds state information for the download thread that is corrected alongside the
     * state in the downloader thread.
     */
    protected static final class DownloadState {
        Context context;
        IInternalAssetManager assetManager;
        String name;
        DownloaderInterfaces.DownloaderObserver observer;
        ThrottleSettings throttle;
        boolean flushing = false;
        int maxSegmentErrors = 0;
        double allowedStorage=0;
        double lastSpeed=0;
        double storageUsed=0;
        double averageSpeed=0;
        double cellUsed=0;
        double cellLimitSnapshot=0;
        int errorCount=0;
        long startTime;
        long lastUpdate = 0;

        AtomicBoolean cancelled = new AtomicBoolean(false);

        ThroughputMeter currentThroughput = new ThroughputMeter();
        ThroughputMeter recentThroughput = new ThroughputMeter();
        ThroughputMeter windowThroughput = new ThroughputMeter(15000L);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        protected DownloadState() {
        }
    }

    /**
     * While a task is pending in the thread pool queue it must determine if compatible
     * with other tasks and if it should be superseded and can or cannot be interrupted.
     *
     * This is an immutable object.
     */
    static class DownloadTask{
        public final int messageId;
        public final int priority;

        DownloadTask(DownloadTask message){
            this(message.messageId,message.priority);
        }

        DownloadTask(int messageId, int priority){
            this.messageId = messageId;
            this.priority = priority;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null ) return false;
            if (o instanceof DownloadTask == false) return false;
            DownloadTask that = (DownloadTask) o;

            return messageId == that.messageId && priority == that.priority;
        }

        /**
         * Whether a task of this priority may be interrupted.
         */
        public boolean isInterruptible(){
            // Types -1, 0, 7 and 10 may not be interrupted. Every other value may be, including
            // unknown ones.
            switch(priority){
                case -1:
                case 0:
                case 7:
                case 10:{
                    return false;
                }
            }
            return true;
        }

        /**
         * Decides whether a challenger task supersedes this task.
         * @param challenger
         * @return true if the challenger supercedes(in which case blockers should be cleared to avoid circular dependencies).
         */
        public boolean supersedes(DownloadTask challenger){
            // A receiver of type -1 or 0 is never superseded. Type 20 yields to 7, 8, 9, 10 and
            // 30, and type 30 yields to 7, 8, 9 and 10. Types 7 and 10 never yield. Type 8 yields
            // only to a type 10, and type 9 only to a type 8, with the same messageId. Any other
            // receiver priority, such as 1, throws IllegalArgumentException, so a new message type
            // needs a case here.
            if (priority == -1 || priority == 0) return false;
            switch(priority) {
                case 20: {
                    switch (challenger.priority) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 30: {
                            return true;
                        }
                    }
                    return false;
                }
                case 30: {
                    switch (challenger.priority) {
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            return true;
                        }
                    }
                    return false;
                }
                case 7:
                case 10:{
                    return false;
                }
                case 8:{
                    return challenger.priority == 10 && challenger.messageId == messageId;
                }
                case 9:{
                    return challenger.priority == 8 && challenger.messageId == messageId;
                }
                default:{
                    throw new IllegalArgumentException ("Not  A DownloadMessage Type");
                }
            }
        }

        /**
         * Replacing is the process of inserting new information into a currently pending task that has yet to start, allowing for combining of
         * like functions, or modifying a pending task prior to execution.
         * @return
         */
        public boolean isReplaceable(){
            // Only type 9 tasks accept replacement. asReplacement turns one into type 8 with the
            // same messageId and throws for any other priority.
            if (priority != 9) {
                return false;
            }
            return true;
        }

        public DownloadTask asReplacement(){
            if (priority == 9) {
                return new DownloadTask(messageId, 8);
            }
            throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);
        }

        @Override
        public String toString() {
            return "_id : " + messageId + ", Priority : " + priority;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + messageId;
            result = 31 * result + priority;
            return 31 * result + super.hashCode();
        }
    }

    /**
     * Runs a single download progress message as a dependant task.
     */
    static class DownloadProgressRunnable
            extends CnCDependancyExecutor.DependantRunnable< DownloadTask, DownloadProgressRunnable>
        implements RunnableHook.Hookable{
        private RunnableHook hook;
        Result result;
        private boolean deferred = false;

        private final String runName;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        final int messageType;
        final DownloadMessage context;
        private final DownloadState state;
        public DownloadProgressRunnable(Message message, final INamedRunnable.AssetDescriptor assetDescriptor, CnCDependancyExecutor.ITaskExecutionCompleteHandler onComplete ){
            // The task identity is built from the asset id and the message type. Here
            // DownloadTask.messageId holds an asset id and priority holds message.what, so tasks
            // for the same asset and type compare equal. message.obj must be a DownloadMessage, or
            // the cast throws ClassCastException.
            super(message.what,onComplete,new DownloadTask(assetDescriptor.Asset_Id,message.what),((DownloadMessage)message.obj).messages());
            this.assetDescriptor=assetDescriptor;
            // Example: asset 12, parent 3 and message 9 give "update_12_3_9_" followed by the type
            // name.
            runName = "update_" + assetDescriptor.Asset_Id + "_" + assetDescriptor.Parent_Id + "_" + message.what+"_" + DownloaderImpl.messageTypeName(message.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: "+ Name() + "with _id " + TaskIdentifier());
            this.messageType = message.what;
            this.context = (DownloadMessage)message.obj;
            this.state = context.thread.state;
        }

        /**
         * This is an unchecked cast. If T does not match the value stored by run(), a
         * ClassCastException arises where the value is used.
         */
        public <T> Result<T> getResult(){
            return (Result<T>) result;
        }

        public static class Result<T> {
            Result(DownloadTask identifier, T result){
                this.identifier=identifier;
                this.result=result;
            }
            public DownloadTask identifier(){return identifier;}
            public T result(){return result;}
            public Throwable throwable(){return throwable;}
            Throwable throwable;
            DownloadTask identifier;
            T result;
        }

        public void setDeferred(boolean deferred){
            this.deferred=deferred;
        }

        public boolean isDeferred(){
            return deferred;
        }

        private boolean checkProgress(){
            ISegmentedAsset file = (ISegmentedAsset)context.file;
            double expectedSize = file.getExpectedSize();
            double currentSize = Math.min(context.file.getCurrentSize(), expectedSize);
            boolean repeat=true;
            // currentSize is capped at expectedSize, so progress never exceeds 100. Example:
            // expected 2000 bytes and current 500 give progress 25; with progressInterval 5 and
            // lastReportedProgress 20 the gap is 5, so 25 is claimed. An expectedSize of 0 gives a
            // progress that is not positive, so nothing is claimed.
            int progress = (int)(currentSize*100/expectedSize);
            // An interval of 100 or more disables interval reporting, and every call then reports
            // with repeat left true.
            if(state.throttle.progressInterval < 100) {
                if (progress > 0 ) {
                    if (progress % state.throttle.progressInterval == 0) { //report at interval percentage
                        int lastProgress = context.thread.lastReportedProgress.get();
                        if(progress - lastProgress >= state.throttle.progressInterval) {
                            // false if another thread got here first
                            repeat = !context.thread.lastReportedProgress.compareAndSet(lastProgress, progress);
                        }
                    }
                }
            }
            // repeat is false only for the thread that won the compareAndSet, and only that call
            // stamps lastReportTime in notifyUpdate. This method always returns true.
            notifyUpdate(repeat);

            return true;

        }

        private boolean updateSegment(){
            // Progress is reported only when the thread asks for it, and always with isComplete
            // and downloadSuccess false.
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            if (context.thread.shouldReportProgress()) {
                notifyHlsProgress(context.file, false, false);
            }
            return true;

        }

        /**
         * userInitiated is false for type 10 messages and for checkProgress winners, and only
         * those calls stamp lastReportTime. The same flag is passed on as isComplete to
         * hlsProgressUpdate, with downloadSuccess always true.
         */
        private boolean notifyUpdate(boolean userInitiated){
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            if (!userInitiated) {
                context.thread.lastReportTime = System.currentTimeMillis();

            }
            context.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), context.segment);
            notifyHlsProgress(context.file, userInitiated, true);
            return true;

        }

        private boolean flush(){
            context.thread.notifyUpdated();
            return true;
        }


        /**
         * The checks run only when the incoming message state is 0 and the thread is not
         * cancelled. Otherwise the incoming state is returned unchanged. The return value becomes
         * the Integer result of a type 30 task.
         */
        private int sanityCheck(){


            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("++ doNewAssetSanityCheck");
            DownloadMessage work = context;
            int result = work.state;
            if (result == 0 && !work.thread.isCancelled()) {
                SanityChecker checker = new SanityChecker(work.asset, state, work.thread);
                // Content lengths are validated only after the segment count passes, and both
                // checks take state.maxSegmentErrors.
                boolean passed = checker.checkCount(state.maxSegmentErrors);
                if(!passed){
                    CnCLogger.Log.i("doAssetSanityCheck manifest incomplete");
                }
                else {
                    passed = checker.validateContentLengths(state.maxSegmentErrors);
                    if(!passed){
                        CnCLogger.Log.i("doAssetSanityCheck invalid content length");
                    }
                }
                if (!passed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d(" doAssetSanityCheck failed handling invalid content");
                    // After a failure, the recovery result replaces the state. It is reset to 0
                    // only if both checks pass on the recheck; otherwise the value from
                    // handleInvalidContent is returned.
                    result = checker.handleInvalidContent(context.thread.owner);
                    // recheck
                    passed = checker.checkCount(state.maxSegmentErrors);
                    if(!passed){
                        CnCLogger.Log.w("doAssetSanityCheck manifest incomplete after attempted recovery");
                    }
                    else {
                        passed = checker.validateContentLengths(state.maxSegmentErrors);
                        if(!passed){
                            CnCLogger.Log.w("doAssetSanityCheck invalid content length after attempted recovery");
                        }
                        else {
                            // recovered
                            result = 0;
                        }
                    }
                }

                if (passed) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    // Type 4 assets are cast to IEngVSegmentedFile, and the validated final size
                    // is stored only when the checks passed.
                    if (work.asset.getType() == 4) {
                        double total = checker.finalSize();
                        ((IEngVSegmentedFile) work.asset).setValidatedFinalSize(total);
                    }
                }
                // Segment pruning and licence fetching run only for type 4 assets whose result is
                // still 0.
                if (result == 0) {
                    if (work.asset.getType() == 4) {
                        IEngVSegmentedFile file = (IEngVSegmentedFile) work.asset;
                            if (file.getSegmentErrorCount() > 0) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                                int numRemoved = checker.removeIncompleteFragments(context.thread.owner);
                                CnCLogger.Log.w("Removed incomplete Segments : " + numRemoved);
                            }

                        // fetch drm if required
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("fetching licenses if needed");
                            boolean isProtected = file.isContentProtected();
                            boolean supportedProtection = file.contentProtectionTypeIsSupported();
                            boolean hasLicense = file.hasLicenses(state.context);
                            // Licences are fetched only for protected content of a supported
                            // protection type that has none yet. A failed fetch is only logged and
                            // does not change the returned result.
                            if (isProtected && supportedProtection && !hasLicense) {
                                if (!file.fetchLicenses(state.context)) {
                                    CnCLogger.Log.w("fetch failed for protected content. supported Protection: " + file.contentProtectionTypeIsSupported());
                                } else {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                        CnCLogger.Log.d("Licenses Fetched");
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supportedProtection + ", hasLicenses:" + hasLicense);
                            }
                        }

                }
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return result;
        }

        private boolean completeAsset(){
            CnCLogger.Log.dev("c[ " + state.name + "] ++ doNewAssetComplete");

            synchronized (context.thread.killLock) {
                try {
                    // Only types 1, 4, 9 and 10 get file completion handling. Any other type is
                    // logged, and killDownload still runs for every type.
                    switch(context.asset.getType()) {
                        case 1:
                        case 4:
                        case 9:
                        case 10:
                            CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete handle completion");
                            context.thread.handleFileCompletion(context.state, context.asset);
                            break;
                        default:
                            CnCLogger.Log.e("c[ " + state.name + "] doAssetComplete invalid contentType[" + context.asset.getType() + "] completion reason -> " + context.state);
                            break;
                    }
                    CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete handle kill");
                    context.thread.killDownload(context.state, context.thread.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + state.name + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    // assign this back to null.
                    DownloadThread oldThread = context.owner.downloadThread.get();
                    context.owner.downloadThread.compareAndSet(oldThread, null);
                    if(context.file != null) context.file.finalizeDownloadSegmentProvider();
                    CnCLogger.Log.dev("c[ " + state.name + "]  doNewAssetComplete requesting next");
                    context.thread.signalFinished();
                }
            }
            CnCLogger.Log.dev("c[ " + state.name + "] -- doNewAssetComplete");
            return true;
        }

        private void notifyHlsProgress (final IEngVSegmentedFile file, final boolean isComplete, final boolean downloadSuccess) {
            Bundle b = new Bundle();
            b.putParcelable("virtuoso_file", file);
            b.putBoolean("download_success", downloadSuccess);
            Bundle data = b;
            state.observer.hlsProgressUpdate(context.owner, data, isComplete);
        }



        @Override
        public String toString() {
            return "{ super={ " + super.toString() +
                    " },\r\n" +
                    "DownloadProgressRunnable={" +
                    ", name='" + runName + '\'' +
                    ", assetDescriptor=" + assetDescriptor +
                    "}" +
                    '}';
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook=hook;
        }

        @Override
        public String Name() {
            return runName;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        @Override
        /*
        @return the runnable to hook into said api
         */
        public DownloadProgressRunnable Runnable() {
            return this;
        }

        @Override
        public boolean requiresHook() {
            return true;
        }

        @Override
        public void run() {
            Throwable t = null;
            try {
                if (hook != null ) hook.onStartRun(this,Thread.currentThread());
                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                );

                // While flushing, only sanity check (30) and completion (20) run. Every other type
                // is skipped with a result of -1 and no side effects.
                if (state.flushing && (messageType != 30 && messageType != 20)) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name()  +
                            " not running because of flush :" + state.flushing + " and Message: "+DownloaderImpl.messageTypeName(messageType));
                    result = new Result(this.TaskIdentifier(),-1);
                    return;
                }

                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                        + " Starting " + DownloaderImpl.messageTypeName(messageType));


                // Result values differ by type: Boolean for 7, 10, 8, 9 and 20, and Integer for 30
                // and for skipped or unhandled messages. Callers of getResult must know which type
                // they asked for.
                switch (messageType) {
                        case 7:
                            result = new Result(this.TaskIdentifier(),flush());
                            break;
                        case 10:
                            result = new Result(this.TaskIdentifier(),notifyUpdate(false));
                            break;

                        case 8:
                            result = new Result(this.TaskIdentifier(),updateSegment());
                            break;
                        case 9:
                            result = new Result(this.TaskIdentifier(),checkProgress());
                            break;

                        case 30:
                           result = new Result(this.TaskIdentifier(),sanityCheck());
                        break;
                        case 20:
                            result = new Result(this.TaskIdentifier(),completeAsset());
                            break;

                    default: {
                        result = new Result(this.TaskIdentifier(),-1);
                        CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + context);
                    }
                }


                CnCLogger.Log.dev("DownloadMessage: "+ Name()
                        + " completed " +DownloaderImpl.messageTypeName(messageType));

            } catch (Throwable thr) {
                t = thr;
            } finally {
                // A hook returning true from onEndRun consumes the throwable. The hook is dropped
                // after one run. Once run() returns, result is never null, and any remaining
                // throwable is attached to it.
                if(hook != null && hook.onEndRun(this,t)) t = null;
                hook=null;
                if(result==null)result=new Result(this.TaskIdentifier(),-1);
                if(t!=null) result.throwable=t;

            }
        }


    }

    // filter class that should be used to gain access to the download control
    // and download state variables
    private static class ObserverImpl implements DownloaderInterfaces.DownloaderObserver {

        private final DownloaderInterfaces.SecondaryDownloaderObserver secondaryObserver;
        private final ByteCounter throughput;
        private final DownloadStop downloadStop;
        private final DownloaderInterfaces.DownloaderObserver observer;

        public ByteCounter getThroughput() {
            return throughput;
        }

        public DownloadStop getDownloadStop() {
            return downloadStop;
        }

        @Override
        public void downloadUpdate(DownloaderInterfaces.IDownloader subject, int message,
                                   Parcelable data) {
            // Download updates always go to the secondary observer, so it must not be null. Quota
            // updates reach the primary observer only when one was given.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.d("secondary download update " + message);
            secondaryObserver.downloadUpdate(subject, message, data);
        }

        @Override
        public void quotaUpdate(DownloaderInterfaces.IDownloader subject, Bundle updateParams) {
            if (observer != null) {
                observer.quotaUpdate(subject, updateParams);
            }
        }

        @Override
        public void segmentsComplete(DownloaderInterfaces.IDownloader subject, Bundle b) {
            // secondary downloads don't care about complete segments
        }

        public ObserverImpl (DownloaderInterfaces.SecondaryDownloaderObserver observer, DownloaderInterfaces.DownloaderObserver downloaderObserver) {
            this.secondaryObserver = observer;
            this.throughput = new ByteCounter();
            downloadStop = new DownloadStop();
            this.observer = downloaderObserver;
        }

        @Override
        public void hlsProgressUpdate(DownloaderInterfaces.IDownloader subject, Bundle updateParams, boolean isComplete) {
            // do nothing for secondary download
        }

        @Override
        public void saveFileState(DownloaderInterfaces.IDownloader subject, Bundle data,
                                  boolean recovery) {
            // forwarded as a download update instead of being saved
            secondaryObserver.downloadUpdate(subject, 2, data);
        }
    }
}

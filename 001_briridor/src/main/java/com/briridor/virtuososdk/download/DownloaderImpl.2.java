package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {
	ExecutorService executor;
    CnCThreadPoolExecutor threadPool;
	List<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
    CnCReentrantLock lock2;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
    protected static final class DownloadState {
        Context context;
        String name;
		IInternalAssetManager assetManager;
		DownloaderInterfaces.DownloaderObserver observer;
        ThrottleSettings throttle;
		boolean flushing = false;
        int maxSegmentErrors = 0;
        double allowedStorage = 0.0;
        double lastSpeed = 0.0;
        double storageUsed = 0.0;
        double averageSpeed = 0.0;
        double cellUsed = 0.0;
        double cellLimitSnapshot = 0.0;
        int errorCount = 0;
		long startTime;
        long lastUpdate = 0;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        ThroughputMeter currentThroughput = new ThroughputMeter();
        ThroughputMeter recentThroughput = new ThroughputMeter();
        ThroughputMeter windowThroughput = new ThroughputMeter(15000L);
    }


    private static class DownloadThreadRef{
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    private DownloadState state;
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<DownloadThread>(null);
	ExecutorService backgroundExecutor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private IInternalBackplaneSettings backplaneSettings;
    VirtuosoEngineStatus engineStatus = null;
    private IEventInstance eventInstance;

    private Bundle extras = new Bundle();

    private Bundle pendingBundle = null;

    private Bundle stateBundle = new Bundle();
	
	private static class ByteCounter{
		boolean active = false;
		long totalBytes = 0;
		int count = 0;
		
		public synchronized void addBytes(long bytesAdded){
			totalBytes += bytesAdded;
		}
	};

    private boolean paused = false;

    private boolean pause() {
        boolean result = true;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doPause+");
        }
        // Set before the status check, so the pause is recorded even when status is already 2 and
        // nothing else changes.
        paused = true;
        if(engineStatus.status() != 0 && engineStatus.status() != 2) {
            setStatus(2);
        } else if (engineStatus.status() == 0) {
            // already downloading: stop the running thread
            try {
              // The thread is read once into a local, so the null check and the kill see the same
              // thread. With no thread, the status stays at 0.
              DownloadThread thread = downloadThread.get();
              if (thread != null) {
                  thread.killDownload(2, this);
              }
            }
            catch (Exception e) {
              CnCLogger.Log.dev("Exception on pause download", e);
              // If the kill throws, status 2 is set directly instead.
              setStatus(2);
            }
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doPause-");
        }
        return result;
    }


	private boolean resume(boolean internalRequest) {
		boolean result = true;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doResume+ " + internalRequest);
        }
        if(engineStatus.status() != 0){
                // The checks below depend on the current engine status, and each one can only
                // clear failureStatus to 0, never set a new failure.
                int failureStatus = checkPermissions();
                if (engineStatus.status() == 4)
                {
                    boolean haveValidStorage = false;
                    double cellQuota = downloadProvider.getAllowedCellQuota(this);
                    double storageQuota = downloadProvider.getAllowedStorageQuota(this);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("c[ " + state.name + "] New Storage Settings received store_usage[ " + String.format(Locale.US,"%1$,.2f",storageQuota) + " ] cell_usage[ " + String.format(Locale.US,"%1$,.2f",cellQuota) + " ]");
                    }
                    // Under status 4, a cell failure (1) is lifted by any positive cell quota and
                    // a storage failure (4) by any positive storage quota. Other failure codes are
                    // never lifted here.
                    switch (failureStatus) {
                        case 0:
                            haveValidStorage = true;
                            break;
                        case 1:
                            if (cellQuota > 0)
                               haveValidStorage = true;
                            break;
                        case 4:
                            if (storageQuota > 0)
                                haveValidStorage = true;
                            break;
                        default:
                            break;
                    }
                    // If storage is still exceeded, we keep you blocked!
                    if (haveValidStorage)
                        failureStatus = 0;
                }
                if(engineStatus.status() == 6) {
                    if(!backplaneSettings.hasValidDownloadSession()) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("AUTH FAILURE ");
                        }

                    } else {
                        failureStatus = 0;
                    }
                }
                if (engineStatus.status() == 5) {
                    // Resume is allowed while not every queued item has hit the error limit.
                    if (state.assetManager.getDownloadQueue().maxErroredCount() < state.assetManager.getDownloadQueue().size())
                        failureStatus = 0;
                }
                // An external resume clears a failure of 5 together with the paused flag. An
                // internal resume leaves both as they are.
                if (!internalRequest && failureStatus == 5) {
                    paused = false;
                    failureStatus = 0;
                }
			if(failureStatus == 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("on resume changing to idle");
                }
                setIdleNoStopNotification();
			} else
			{
                // If the backplane authentication status is above 0, an external resume first
                // clears paused, and then the auth failure state is set.
                if (failureStatus == 6 && backplaneSettings.getBackplaneAuthenticationStatus() > 0)
                {
                    if (!internalRequest && paused)
                        paused = false;
                    setAuthFailure();
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Cannot resume permissions do not allow " + failureStatus);
                }
                // Only an internal resume with a cell failure and items still queued moves to
                // status 4, carrying failure_reason 1 in the bundle.
                if (internalRequest && failureStatus == 1)
                {
                    if (downloadProvider.itemsQueued())
                    {
                            Bundle permsFailure = new Bundle();
                            permsFailure.putInt("failure_reason", 1);
                            setStatusInternal(4, permsFailure, true);
                    }

                }
			}
            // Requested on every path where status was not 0, whether or not the resume succeeded.
            requestNextMessage();
		} else {
			// While status is 0, resume acts only if paused, by killing the running thread with
			// code 0. The warning below is logged either way.
			if(paused) {
                try {
                  DownloadThread thread = downloadThread.get();
                  if (thread != null) {
                      thread.killDownload(0, this);
                  }
                }
                catch (Exception e) {
                  CnCLogger.Log.dev("Exception on pause download", e);
                  Resume();
                }
            }
            CnCLogger.Log.w("Currently downloading resume is pointless!");
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
          CnCLogger.Log.d("doResume-");
        }
		return result;
	}

    private boolean onDeletionComplete(int assetId){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+ status: " + engineStatus.status() + " received deletion for id: " + assetId);
        }
        switch(engineStatus.status()){
        case 0:
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
            }
            // Assumes a download thread is set whenever status is 0. This branch never calls
            // requestNextMessage, whether or not a kill is sent.
            int id = ((IIdentifier) downloadThread.get().asset).getId();
            if(assetId != id) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                }
                break;
            }
            CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + id + " performing state check");
            int downloadState = state.assetManager.getDownloadQueue().contentstate(id);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id + " state: " + downloadState);
            }
            if( downloadState != 0) {
                removeHandlerPermissionCheck();
                // pick the kill code from the queue state of the item
                int killCode = 16;
                if( downloadState == 3 )
                    killCode = 17;
                if( downloadState == 2 )
                    killCode = 515;
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + killCode);
                }
                DownloadThread thread = downloadThread.get();
                if(thread != null)
                    thread.killDownload(killCode,this);
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                }
            }
            break;
            case 1:
            case 2:
            case 3:
            case 6:
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling doStateVerification:" + engineStatus.status());
            }
                requestNextMessage();
            break;
        case 4:
            Bundle uninstallBundle = downloadProvider.getItemBundle(this);
            // With the JUST_MAX_ERRED_ITEMS key present the engine resumes internally. Without it,
            // or with no bundle at all, status becomes 1.
            if(uninstallBundle != null && uninstallBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {
                InternalResume();
            } else {

                CnCLogger.Log.dev("do deletionComplete in blocked state does not have valid items in queue.");
                setStatusInternal(1, new Bundle(), true);
            }
            requestNextMessage();
            break;
        case 5:
            Bundle errBundle = downloadProvider.getItemBundle(this);
            // With the JUST_MAX_ERRED_ITEMS key present the engine stays in status 5 and no next
            // message is requested.
            if(errBundle == null || !errBundle.containsKey("JUST_MAX_ERRED_ITEMS")) {

                CnCLogger.Log.dev("do deletionComplete in error state does not have valid items to download");
                setIdleNoStopNotification();
                requestNextMessage();
            }
            break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        }
        return true;
    }

    private boolean onFlushEnd(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushEnd+");
        }
        int status = engineStatus.status();
        // Only statuses 0, 4 and 5 go idle after a flush. Other statuses keep their value and no
        // next message is requested.
        if( status == 0 ||
            status == 4 ||
            status == 5 ) {
                setIdleNoStopNotification();
                requestNextMessage();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushEnd-");
        }
        return true;
    }

    private boolean onFlushStart(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushStart+");
        }
        boolean requestNextMessageCalled = true;
        switch(engineStatus.status()){
        case 0:
            try {
                removeHandlerPermissionCheck();

                DownloadThread thread = downloadThread.get();
                if(thread != null)
                    thread.killDownload(517,this);
                // The flag is cleared even when no thread is set. An exception thrown before this
                // line leaves it set, so requestNextMessage still runs below.
                requestNextMessageCalled = false;
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", e);
                }
            }
            // fall through

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());
                }
                break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.name + "] doFlushStart-");
        }

        // Only request next message if we have not requested it via a kill() yet.
        if(requestNextMessageCalled) {
            requestNextMessage();
        }
        return true;
    }

    private void handleNone(){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doNone+ status:" + engineStatus.status());
        }

        // The backplane requests are scheduled only when no flush is in progress.
        if( !state.flushing ) {
            ScheduledRequestWorker.scheduleDownloadEndPermissionRequest(state.context);
            ScheduledRequestWorker.scheduleDownloadRemovedRequest(state.context);
            ScheduledRequestWorker.scheduleAssetViewedRequest(state.context);
        }

        switch(engineStatus.status()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Not a valid state for requesting download. state:" + engineStatus.status());
                }
                break;
            // Only status 1 requests a new download.
            case 1:
                if (!requestDownload()) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("No file provided for download or still blocked");
                    }
                }
            break;
            default:
                break;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doNone-");
        }
    }

    private boolean pauseItem(int assetId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("doItemPause on asset id " + assetId);
        }
        // Only the asset currently downloading is handled. Pausing any other item, or pausing
        // while status is not 0, does nothing here and still returns true.
        if (engineStatus.status() == 0) {
            DownloadThread downloadThread1 = downloadThread.get();
            if (downloadThread1 != null && ((IIdentifier) downloadThread1.asset).getId() == assetId) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("doItemPause: asset is currently downloading: " + assetId);
                }

                try {
                    // Status 9 is set on the asset before the kill with code 519 is sent.
                    downloadThread1.asset.setDownloadStatus(9);
                    downloadThread1.killDownload(519, this);
                } catch (Exception e) {
                    CnCLogger.Log.w("Exception on killDownload: " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Any code not listed, such as 1 through 6, throws IllegalArgumentException.
     */
    static final String messageTypeName(int aType) {
        switch(aType) {
            case 0:
                return "NO_MESSAGE";
            case 7:
                return "ASSET_UPDATE";
            case 8:
                return "SEGMENT_UPDATE";
            case 9:
                return "SEGMENT_COMPLETE";
            case 10:
                return "SEGMENTED_ASSET_UPDATE";
            case 20:
                return "ASSET_COMPLETE";
            case 30:
                return "ASSET_SANITY_CHECK";
            case -1:
                return "NOT_SET";
            default:
                throw new IllegalArgumentException("Not  A DownloadMessage Type");
        }
    }



    private void addSegmentMessage(IEngVSegmentedFile file, IEngVirtuosoFileSegment segment, DownloadThread thread){
        boolean sendMessage = true;
        // Messages are dropped only when the stop used kill code 16, 17 or 515, the codes chosen
        // from the item's queue state. Stops with code 0, 2, 517 or 519 still let updates through.
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ){
            enqueue(new DownloadMessage(9,file,segment,thread,this));
        }
    }

    private void addSegmentUpdateMessage2(IEngVSegmentedFile file, IEngVirtuosoFileSegment segment, DownloadThread thread){
        boolean sendMessage = true;
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ) {
            enqueue(new DownloadMessage(10, file, segment, thread, this));
        }
    }

    private void addAssetMessage(IEngVAsset asset, DownloadThread thread){
        boolean sendMessage = true;
        if( thread != null && thread.stopRequested2.get() ){
            if( thread.killCode == 17 || thread.killCode == 16 || thread.killCode == 515 ) {
                CnCLogger.Log.dev("Skipping message add as thread killed");
                sendMessage = false;
            }
        }
        if( sendMessage ) {
            enqueue(new DownloadMessage(7, asset, -1, thread, this));
        }
    }

    /**
     * Never filtered by kill code, unlike the other add methods. During a flush, dispatchMessage
     * still lets type 20 through.
     */
    private void addAssetCompleteMessage( final IEngVAsset asset, int success, final DownloadThread thread){
        enqueue(new DownloadMessage(20, asset, success, thread, this));
    }

    private void addAssetSanityCheck( final IEngVAsset asset, int success, final DownloadThread thread){


            dispatchMessage(new DownloadMessage(30, asset, success, thread, this),
                new CnCDependancyExecutor.ITaskExecutionCompleteHandler() {
                    @Override
                    public <T, E> void onCompleted(T arg1, E arg2) {

                        CnCLogger.Log.dev("COMPLETION CALLBACK - add asset sanity check");
                        // A completion from anything other than a DownloadProgressRunnable queues
                        // no asset complete message.
                        if (arg1 instanceof DownloadProgressRunnable)
                        {
                            DownloadProgressRunnable theRunnable = (DownloadProgressRunnable) arg1;
                            try
                            {
                                // The completion message is queued while holding lock2, the same
                                // lock drainPendingTasks holds, so queuing and draining never
                                // interleave.
                                lock2.lock();
                                DownloadProgressRunnable.Result procResult = theRunnable.getResult();
                                int result;
                                // A flush forces 517. Otherwise the runnable's result is used
                                // unless it is missing or -1, and both of those become 514. For
                                // example, a result of 0 passes through as 0, and -1 becomes 514.
                                if (state.flushing)
                                    result = 517;
                                else
                                    result = procResult != null && ((Integer) procResult.result()).intValue() != -1 ? (Integer) procResult.result() : 514;
                                CnCLogger.Log.dev("ADD ASSET COMPLETE");
                                addAssetCompleteMessage(asset, result, thread);

                            }
                            finally
                            {
                                lock2.unlock();
                            }

                        }
                    }
                }
            );


    }

     private void dispatchMessage(DownloadMessage message, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler){
         // while flushing only asset complete and sanity check messages go through
         if (message != null) {
             if (!state.flushing || message.messageType == 20 || message.messageType == 30)
                 submitProgressTask(obtainObjMessage(message.messageType, message),handler);
         }
     }

    private void enqueue(DownloadMessage message){
        dispatchMessage(message, null);
    }

    private boolean isSegmentSizeValid(IEngVirtuosoFileSegment segment) {
        boolean result = true;

        double contentLen = segment.getContentLength();
        double actualSize = segment.getCurrentSize();

        // Any mismatch between current size and content length, larger or smaller, marks the
        // segment invalid.
        if( !CommonUtil.DoubleCompare.equals(actualSize, contentLen) ){
            result = false;
            CnCLogger.Log.w("Current size does not match content length: current size: " + actualSize + ", content length: " + contentLen);
        }

        return result;
    }

    private void drainPendingTasks(final boolean flushing) {

        try {
            lock2.lock();
            ArrayList<IPrioritizedRunnable> tasksToRemove = new ArrayList<IPrioritizedRunnable>(taskQueue.size());


           // Only tasks whose asset's queue state is no longer 0 and whose message is not asset
           // complete (20) or sanity check (30) are removed, and each also drops its matching
           // entry from activeTasks. Completion and sanity check messages stay queued but get a
           // stop code. Tasks that are not a DownloadProgressRunnable, either directly or wrapped,
           // are always kept.
           taskQueue.drainToConditonally(tasksToRemove,new Filter<Boolean,IPrioritizedRunnable>(){

               @Override
               public Boolean apply(IPrioritizedRunnable r) {
                       DownloadProgressRunnable runnable = null;
                       // The task is either a DownloadProgressRunnable itself
                       if (r instanceof DownloadProgressRunnable) {
                            runnable =(DownloadProgressRunnable)r;
                       } else if (r instanceof CnCDependancyExecutor.DependantTask) {
                           // or a Runnable wrapped by the dependency executor
                           Runnable runnable2 = ((CnCDependancyExecutor.DependantTask) r).Runnable();
                           if (runnable2 instanceof DownloadProgressRunnable) {
                               runnable = (DownloadProgressRunnable)runnable2;
                              }
                          }
                       if(runnable == null) {
                           return false;
                       }
                       DownloadMessage dm = runnable.message;
                       int cs = state.assetManager.getDownloadQueue().contentstate(((IIdentifier) dm.asset).getId());
                       if (cs != 0) {
                           if (dm.messageType != 30 && dm.messageType != 20) {
                               // Remove this one from active list
                               for (Iterator<DownloadTask> iterator2 = activeTasks.iterator(); iterator2.hasNext(); ) {
                                   DownloadTask value = iterator2.next();
                                   if (value.equals(runnable.TaskIdentifier())) {
                                       iterator2.remove();
                                       break;
                                   }
                               }
                               return true;
                           }

                           // The stop code follows the queue state: 3 gives 17 and any other
                           // non-zero state gives 16. A flush overrides both with 515.
                           int stopCode;
                           if (cs == 3)
                               stopCode = 17;
                           else
                               stopCode = 16;
                           if (flushing)
                               stopCode = 515;

                           // Only states -1, 1, 2 and 3 receive the stop code. Any other non-zero
                           // state is logged and the message state is left unchanged.
                           if (cs != -1 && cs != 1 && cs != 2 && cs != 3) {
                               CnCLogger.Log.e("invalid purge");
                           } else {
                               dm.state = stopCode;
                           }
                       }
                       return false;
               }});
        } finally {
            // awaitCondition is signalled even if the drain throws, and this happens before lock2
            // is released.
            CnCLogger.Log.dev("remaining dependency identifiers before signalling: " + activeTasks.size());
            awaitCondition.signalAwaitableConditon();
            lock2.unlock();
        }
    }
}

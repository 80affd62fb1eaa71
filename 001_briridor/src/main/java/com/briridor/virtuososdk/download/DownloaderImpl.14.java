package com.briridor.virtuososdk.download;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.HandlerThread;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.NamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Download engine. It also acts as the RejectedExecutionHandler for its own executors, so it
 * decides what happens to tasks a pool turns away.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl,
		RejectedExecutionHandler {

	ExecutorService segmentExecutor;
	OrderedBlockingDeque<IPrioritizedRunnable> taskQueue;
	CnCThreadPoolExecutor threadPool;
	ExecutorService downloadExecutor;
	VirtuosoEngineStatus engineStatus = null;
	private Bundle primaryBundle = new Bundle();
	private Bundle secondaryBundle = new Bundle();
	private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
	private final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
	private CnCReentrantLock stateLock;
	private Condition stateCondition;
	private boolean stateSignalled = false;
	CnCReentrantLock taskLock;
	ExecutorHook executorHook;
	CnCReentrantLock.AwaitableCondition taskCondition;
	long lastTime = 0L;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private IInternalBackplaneSettings backplaneSettings;
	private final Object syncLock = new Object();
	private HandlerThread handlerThread;
	List<DownloadTask> activeTasks = new ArrayList<>();

	/**
	 * Re-queues a dependant task once its dependencies allow it. Any other Runnable is ignored.
	 * The wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
	 */
	static class DependantSubmitter implements java.lang.Runnable
	{
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;
		DependantSubmitter(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}
		@Override
		public void run(){
			if (task instanceof CnCDependancyExecutor.DependantTask)
			{
				try
				{
					// Marking the task deferred and submitting it happen under the shared lock, so
					// no other holder of that lock sees one without the other.
					lock.lock();
					
					DownloadProgressRunnable runnable = (DownloadProgressRunnable)((CnCDependancyExecutor.DependantTask)task).Runnable();
					runnable.setDeferred(true);
				
					executor.submit(runnable);
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Tells the lock's wait loop whether a task may proceed. A task that is not interruptible is
	 * never held back.
	 */
	static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask>
	{
		private List<DownloadTask> dependencies;
		public DependencyPredicate(List<DownloadTask> deps)
		{
			dependencies = deps;
		}
		@Override
		public boolean complete(DownloadTask dep) {
			
			// an interruptible task waits while any task it supersedes is still listed
			if (dep.isInterruptible()){
				for (DownloadTask dependency : dependencies)
				{
					if (dep.supersedes(dependency))
					{
						CnCLogger.Log.dev("Dependancy : " + dependency + " not yet complete for " + dep);
						return false;
					}
				}
				CnCLogger.Log.dev("Dependancies for " + dep + "completed ");
			
			}
			return true;
		}
	}

	/**
	 * Downloads one asset. The stop flag its segment tasks check is stopRequested2, not the
	 * volatile stopRequested.
	 */
	static class  DownloadThread extends Thread {
	
		private IEngVAsset asset;
		private AtomicInteger attempts = new AtomicInteger();
		private DownloaderImpl owner;
		private final DownloadState state;
		private final IDownloaderControl control;
		private final ByteCounter progress;
		private final DownloadStop stop;
		private Bundle requestHeaders;
		private VSInternalExtension extension;
		private IEventInstance eventInstance;
		private final DownloaderInterfaces.DownloaderObserver observer;
		private final IInternalBackplaneSettings backplaneSettings;
		private AtomicBoolean stopRequested2 = new AtomicBoolean(false);
		private Integer killCode = null;
		private final Object killLock = new Object();
		private boolean done = false;
		private final Bundle bundle;
		private CountDownLatch doneLatch;
        private MemoryMonitor memoryMonitor;
        private IInternalSettings settings;
        volatile boolean stopRequested = false;

        /**
		 * SegmentDownloader class manages download of 1 asset at a time.
		 *
		 */
		private class SegmentDownloader
		{
			/**
			 * Sized for twice the number of prepared tasks allowed at once.
			 */
			private final HashSet<Integer> loadedSegments = new HashSet<Integer>(DownloadSpec.Instance().getMaxPreparedThreads()*2);
			private IEngVSegmentedFile segmentFile;
			private int sequence;
			private AtomicBoolean aborted = new AtomicBoolean(false);
			private CountDownLatch completionLatch;
			private final ReentrantLock queueLock = new ReentrantLock();
			private final Condition queueReady = queueLock.newCondition();
			public SegmentDownloader(IEngVSegmentedFile file, int sequence, CountDownLatch latch)
			{
				this.segmentFile = file;
				// The error count is shared by every segment task of this file, so it starts from
				// zero for each downloader.
				segmentFile.resetSegmentErrorCount();
				this.sequence = sequence;
				segmentFile.initDownloadSegmentProvider();
				// record whether the file has fewer segments than worker threads
				done = ((ISegmentedAsset)segmentFile).getTotalSegments() < state.throttle.maxWorkerThreads;
				
				completionLatch = latch;
			}
			/**
			 * Only statuses 6, 8, 9 and 10 count toward the file's retryable error limit. Any
			 * other non-zero status aborts the whole file at once.
			 */
			private boolean isRetryableStatus(int status) {
				switch (status) {
					case 6:
					case 8:
					case 9:
					case 10:
						return true;
					default:
						return false;
				}
			}
			private final AtomicInteger activeWorkers = new AtomicInteger(0);
			private final AtomicInteger createdCount = new AtomicInteger(0);
			private final AtomicInteger queuedCount = new AtomicInteger(0);
			public void downloadSegments()
			{
				CnCLogger.Log.dev(" STARTING DOWNLOAD for total segs " + ((ISegmentedAsset)segmentFile).getTotalSegments());
				// The calling thread counts itself as an active worker. This keeps finishing tasks
				// from counting down the latch before all segments have been handed out.
				activeWorkers.incrementAndGet();

				IEngVirtuosoFileSegment segment; 
				
				while ((segment = nextSegment()) != null && !aborted.get() && !stopRequested2.get())
				{
					// Ids already handed out are skipped, so each segment gets at most one task
					// per downloader.
					if(loadedSegments.contains(segment.getId()))
					{
						CnCLogger.Log.dev(" Fragment already in loaded set :" + segment.getId() );
						continue;
					}
					else
					{
						CnCLogger.Log.dev(" Fragment not loaded adding " + segment.getId() + " to loaded set");

                        loadedSegments.add(segment.getId());
                        createdCount.incrementAndGet();
                        final String taskName = "Segment-dwld_" + ((IIdentifier)segmentFile).getId() + "_" + segment.getId() +"_" + createdCount.get();
						CnCLogger.Log.dev(taskName + " loading Download runnable " + createdCount.get());
						submitSegment(segment, taskName);
						CnCLogger.Log.dev(taskName + " loaded Download runnable " + createdCount.get());
					}
				}
				// Whichever finishes last, this thread or a task, counts down the latch, and only
				// when no task is still queued.
				if (activeWorkers.decrementAndGet() <= 0)
				{
					int size = queuedCount.get();
					CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + size);
					if (size <= 0)
					{
						CnCLogger.Log.d("Signalling complete from main thread");
						completionLatch.countDown();
					}
				}
				// Covers the case where no segment was submitted, so the waiter is not left
				// blocked.
				if (createdCount.get() == 0)
				{
					completionLatch.countDown();
				}
			}
			public void submitSegment(IEngVirtuosoFileSegment segment, String taskName)
			{
				// Back-pressure: no more than getMaxPreparedThreads() tasks are queued or running
				// at once. Each finishing task decrements queuedCount and signals queueReady.
				queueLock.lock();
				try {
					while (queuedCount.get() >= DownloadSpec.Instance().getMaxPreparedThreads()) {
						CnCLogger.Log.dev(taskName + " waiting max created = " + queuedCount.get());
						queueReady.await();
					}
					CnCLogger.Log.dev(taskName + " creating = " + createdCount.get());
					queuedCount.incrementAndGet();
					final SegmentDownloadTask task = new SegmentDownloadTask(
							completionLatch,segment,segmentFile,createdCount.get(),
							new INamedRunnable.AssetDescriptor(segment.getId(), ((IIdentifier)segmentFile).getId()),
							aborted, stopRequested2, attempts, queueReady, queuedCount);
					// The entry is listed before the task is submitted, so the task's own removal
					// in its finally block can never run first.
					owner.taskLock.lock();
					owner.activeTasks.add(new DownloadTask(segment.getId(), 15));
					owner.taskLock.unlock();
					owner.segmentExecutor.submit(task);
				}
				catch(Exception e) {} 
				finally {
					queueLock.unlock();
				}
			}
			public void startDownload()
            {
                // sample initial memory
                memoryMonitor.updateTotals(state.context);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                {
                    CnCLogger.Log.i("Download begin memory: " + memoryMonitor.toString());
                }

				attempts.set(0);
    			downloadSegments();
			}
			/**
			 * Synchronized so two callers cannot be given the same next segment.
			 */
			synchronized IEngVirtuosoFileSegment nextSegment()
			{
    			return segmentFile.getNextDownloadSegment(CommonUtil.getApplicationContext(), loadedSegments);
			}

			class SegmentDownloadTask extends NamedRunnable<SegmentDownloadTask>
			{
				final CountDownLatch doneLatch;
				final IEngVirtuosoFileSegment segment;
				final IEngVSegmentedFile segmentFile;
				final int workerId;
				final AtomicBoolean abortFlag;
				final AtomicBoolean stopFlag;
				final AtomicInteger statusCode;
				final String taskName;
				final Object lock;
				final AtomicInteger activeCount;
				protected SegmentDownloadTask(CountDownLatch latch,IEngVirtuosoFileSegment segment,IEngVSegmentedFile segmentFile, 
						int current, INamedRunnable.AssetDescriptor descriptor, AtomicBoolean abortFlag, AtomicBoolean stopFlag, AtomicInteger status, 
						Object queueLock, AtomicInteger activeCount) {
					// queueLock is the queueReady condition, and activeCount is the shared
					// queuedCount.
					super("Segment-dwld_" + descriptor.Parent_Id + "_" + descriptor.Asset_Id +"_" + current +"_", 2, descriptor, null);
					this.doneLatch = latch;
					this.segment = segment;
					this.segmentFile = segmentFile;
					this.workerId = current;
					this.abortFlag = abortFlag;
					this.taskName = Name();
					this.statusCode = status;
					this.stopFlag = stopFlag;
					this.lock = queueLock;
					this.activeCount = activeCount;
				}
	
				@Override
				public SegmentDownloadTask Runnable() {
					return null;
				}
		
				@Override
				public void run() {
					int actives = activeWorkers.incrementAndGet();
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
					{
						CnCLogger.Log.v(taskName + " starting runnable actives = " + actives + " current: " + workerId);
						CnCLogger.Log.dev(taskName + " download start free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
					}
					// hold back while the thread pool queue is overloaded
					while (owner.threadPool.getQueue().size() > 300 && !abortFlag.get() && !stopFlag.get())
					{
						try{ Thread.sleep(100); }
						catch(InterruptedException e) {}
					}

					// Tags this thread's sockets for Android per-tag traffic accounting.
					TrafficStats.setThreadStatsTag(0xee000000);

					int status = 0;
					try {
				        if (!abortFlag.get())
				        {
				        	// Status 516 is logged as a throughput drop. The attempt is repeated
				        	// until another status comes back or the file is aborted or stopped.
				        	do{
					        	if (status == 516 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								{
					        		CnCLogger.Log.d("fragment download returned THROUGHPUT_DROP");
								}
					        	status = downloadSegmentAttempt(SegmentDownloader.this.segmentFile, segment, sequence, abortFlag);
	
	    						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) 
	    						{
	    							CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: " 
	    									+ statusCode.get() + " fstatus: " + status);
	    						}
				        	} while (status == 516 && (!abortFlag.get() && !stopRequested2.get()));


                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.dev(taskName + " download end free runtime mem kb " + memoryMonitor.getRuntimeFreeKb());
                                CnCLogger.Log.v("fragment download returned abort= " + abortFlag.get() + " mstatus: "
                                        + statusCode.get() + " fstatus: " + status);
                            }
	    					
	    					if (stopFlag.get())
	    					{
	    						status = DownloadThread.this.killCode;
	    					}
	    					
	    					if (!abortFlag.get())
	    					{
	        					CnCLogger.Log.dev(taskName + " Updating Download runnable status : " + status);
	    						if (status != 0)
	    						{
    								// Worked example: with maxSegmentErrors = 3, the fourth
    								// retryable failure (count 4 > 3) aborts the file. A failure
    								// on an encryption segment aborts it at the first error.
    								int errorCount = ((ISegmentedAsset)segmentFile).getSegmentErrorCount();
    								boolean isRetryable = isRetryableStatus(status);
	    							if (isRetryable)
	    							{
	    								errorCount = segmentFile.incrementAndGetSegmentErrorCount();
	    							}

	    							if ((segment.isEncryptionSegment() || !isRetryable || 
										state.maxSegmentErrors < errorCount))
									{
    									// Only the first failing task records its status. Setting
    									// abortFlag then makes the remaining tasks skip their
    									// downloads.
    									if (statusCode.compareAndSet(0, status))
    									{
	    									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("Aborting Updating Download runnable "
	    											+ taskName + " status : " + statusCode.get());
	    									if (abortFlag.compareAndSet(false, true))
	    									{
	    										if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
												{
	    											CnCLogger.Log.d("Aborting Updating Download runnable status : " + taskName);
												}
	    									}
	    									((IEngVAsset)segmentFile).setStatusCode(segment.getLastStatusCode());
    									}
    								}
	    						}     			
	    					}    					
				        }
				        else
				        {
    						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("Skipping download on abort");
				        }
				        
					} catch (Exception e) {
						CnCLogger.Log.e("exception on fragment ", e);
					} 
					finally {
						owner.taskLock.lock();
						owner.activeTasks.remove(new DownloadTask(segment.getId(), 15));
						owner.taskLock.unlock();
						// This is queuedCount, so a submitter blocked in submitSegment may now
						// proceed.
						activeCount.decrementAndGet();
						if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
							int free = activeWorkers.get();
							CnCLogger.Log.v("finally for " + taskName + " active workers @ " + (free-1));
							CnCLogger.Log.dev("worker finished with abort " + abortFlag.get() + " mstatus: (" 
							+ statusCode.get() + ") " + CommonUtil.FileDownloadCompletion.FriendlyReason(statusCode.get()));
						}
						
						queueLock.lock();
						try {
							queueReady.signalAll();
						}
						finally {
							queueLock.unlock();
						}
						
						// Last worker out with nothing queued releases the latch. This mirrors the
						// check at the end of downloadSegments.
						if (activeWorkers.decrementAndGet() <= 0)
						{
							int size = activeCount.get();
							CnCLogger.Log.dev("ACTIVE WORKERS COMPLETE, queue size: " + size);
							if (size <= 0)
							{
								CnCLogger.Log.d("Signalling complete from " + taskName);
								doneLatch.countDown();
							}
						}
					}
				}

				// throws any throwable without declaring it
				private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
					throw (T) thrown;
				}
			}
		}
	}
	
	static class ThroughputMeter implements DownloaderInterfaces.IThroughput
	{
		private double totalBytes = 0.0;
		private long msStarted = 0L;
		private long lastSampleTime = 0L;
		private long windowLimit = Long.MAX_VALUE;

		ThroughputMeter() {}

		ThroughputMeter(long limit)
		{
			windowLimit = limit;
		}

		/**
		 * Must be called before the first addBytes. Otherwise the first interval is measured from
		 * the epoch.
		 */
		public void markStart()
		{
			lastSampleTime = (new Date()).getTime();
		}

		public synchronized void addBytes(long bytes)
		{
			final long nowMs = new Date().getTime();
			// When the window fills, both totals are reset, and the bytes passed in this call are
			// not counted.
			if(msStarted >= windowLimit)
			{
				msStarted = 0;
				totalBytes = 0;
			}
			else
			{
				msStarted += nowMs - lastSampleTime;
				totalBytes += bytes;
			}
			lastSampleTime = nowMs;
		}

		@Override
		public double mbs()
		{
			// 131072 bytes = 2^20 bits, so the result is megabits per second. Example: 1,310,720
			// bytes over 10 s gives 1.0.
			final double bytes_in_1_mb = 0x100000 / 8;
			// Whole seconds only, so under 1000 ms of samples it reports 0.
			final long secs = msStarted / 1000;
			if (secs > 0)
				return ((totalBytes / bytes_in_1_mb) / (secs));
			else
				return 0;
		}
		public void reset()
		{
			msStarted = 0L;
			totalBytes = 0;
		}
	}
	
	private static class DownloadThreadRef
	{
		public DownloaderImpl downloader;
		public DownloadThread thread;
	}
	
	/**
	 * Synchronized access to the flag. reset also clears the block and failure counters.
	 */
	public static class DownloadStop 
	{
		private volatile boolean stopRequested = false;
		int blockCount = 0;
		int failureCount = 0;
		
		public synchronized void stop(boolean value)
		{
			stopRequested = value;
		}
		
		public synchronized boolean isSet()
		{
			return stopRequested;
		}
		
		synchronized void reset()
		{
			stopRequested = false;
			blockCount = 0;
			failureCount = 0;
		}
	}

	public static final class StopReason
	{
		public static final int NONE = 0;
		public static final int BLOCKED = 1;
		public static final int PRIORITY_CHANGE = 2;
		public static final int FILE_REMOVED = 3;
		public static final int FILE_EXPIRED = 4;
	}
	
	private static class ByteCounter
	{
		boolean active = false;
		long totalBytes = 0L;
		int count = 0;
		/**
		 * Only addBytes is synchronized. The other fields have no locking of their own.
		 */
		public synchronized void addBytes(long bytes)
		{
			totalBytes +=bytes;
		}
	}

}

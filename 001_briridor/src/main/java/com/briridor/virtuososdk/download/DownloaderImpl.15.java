package com.briridor.virtuososdk.download;
import android.os.Bundle;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IPrioritizedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler
{

    CnCThreadPoolExecutor threadPool;

    ExecutorService executor;

    ExecutorService backgroundExecutor;

    private CnCReentrantLock lock;
    private Condition stateCondition;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    private IInternalBackplaneSettings backplaneSettings;
    private IEventInstance eventInstance;

    /**
     * A status reflecting the current stats of the engine
     */
    VirtuosoEngineStatus engineStatus = null;

    /**
     * A bundle to hold extras information for the engine
     */
    private Bundle extras = new Bundle();

    private final Object syncLock = new Object();

    /**
     * Holds a flag, a running total and a count; the total is added to under synchronization.
     */
    private static class Accumulator
    {
        boolean flag = false;
        long total = 0L;
        int count = 0;

        public synchronized void add(long amount)
        {
            total += amount;
        }
    }

    /**
     * Downloader message.
     *
     * Each message is made up of an asset, an optional file segment of that asset and the message type.
     */
    static final class DownloadMessage
    {
        final int messageType;
        int state;
        final IEngVirtuosoFileSegment segment;
        final IEngVSegmentedFile file;
        final IEngVAsset asset;
        final DownloadThread thread;
        final DownloaderImpl owner;

        /**
         * Constructs a message that is not associated with a file segment.
         * @param messageType - The message type
         * @param asset - The asset associated with the message
         * @param state - A message state associated with the message
         * @param targetThread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVAsset asset, int state, DownloadThread targetThread,
                        DownloaderImpl myOwner) {
            // With no segment, messages() keys the task by the asset id.
            this(messageType, asset, null, state, targetThread, myOwner);
        }

        /**
         * Constructs a message for segmented file.
         * @param messageType - The message type
         * @param file - The segmented file to which the message applies
         * @param segment - the particular segment to which the message applies
         * @param targetThread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVSegmentedFile file, IEngVirtuosoFileSegment segment,
                        DownloadThread targetThread, DownloaderImpl myOwner) {
            // Segmented-file messages always carry state -1. The file is passed on as an asset,
            // and the file field is set only when its type is 4 or 10. Otherwise it stays null and
            // the hook does not track the message's tasks.
            this(messageType, file, segment, -1, targetThread, myOwner);
        }

        /**
         * Constructs the Download Message.
         * @param messageType - The message type
         * @param asset - The asset associated with the message
         * @param segment - the particular segment to which the message applies
         * @param state - A message state associated with the message
         * @param thread - the Download Thread associated with the Downloader
         * @param myOwner - The owner of the DownloadThread executing the download
         */
        DownloadMessage(int messageType, IEngVAsset asset, IEngVirtuosoFileSegment segment, int state, DownloadThread thread, DownloaderImpl myOwner) {
            this.messageType = messageType;
            // only asset types 4 and 10 are treated as segmented files
            this.file = ((IIdentifier) asset).getType() == 4 || ((IIdentifier) asset).getType() == 10 ? (IEngVSegmentedFile)asset: null;
            this.asset = asset;
            this.segment = segment;
            this.state = state;
            this.thread = thread;
            this.owner = myOwner;
        }

        /**
         * Returns the dependency tasks for this message.
         * @return an array of download tasks associated with this message
         */
        DownloadTask[] messages() {
            // A segment message is keyed by the segment id, otherwise by the asset id.
            int id = segment == null ? ((IIdentifier) asset).getId() : segment.getId();
            DownloadTask task = new DownloadTask(id, messageType);
            return messagesFor(task);
        }

        /**
         * Returns the dependency tasks for the given task, based on its message type.
         * @param task the task whose dependencies are wanted
         * @return an array of download tasks associated with this message
         */
        DownloadTask[] messagesFor(DownloadTask task)
        {
            // Every dependency shares the task's messageId, so a message waits only on tasks for
            // the same asset or segment id. The chains are: 9 waits on 8, and 8 waits on 10. 30
            // waits on 8, 9, 10, 7 and 15. 20 waits on all of those plus 30. Type 15 appears only
            // as a dependency and has no case here, so passing a type-15 task throws
            // IllegalArgumentException.
            switch (task.priority) {
                case -1:
                case 0:
                case 7:
                case 10:
                    return new DownloadTask[0];
                case 8:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 10)
                    };
                case 9:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                    };
                case 30:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                            new DownloadTask(task.messageId, 9),
                            new DownloadTask(task.messageId, 10),
                            new DownloadTask(task.messageId, 7),
                            new DownloadTask(task.messageId, 15)
                    };
                case 20:
                    return new DownloadTask[]{
                            new DownloadTask(task.messageId, 8),
                            new DownloadTask(task.messageId, 9),
                            new DownloadTask(task.messageId, 10),
                            new DownloadTask(task.messageId, 7),
                            new DownloadTask(task.messageId, 15),
                            new DownloadTask(task.messageId, 30),
                    };
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }
    }

    /**
     * Resubmits the download task wrapped in a dependant task as a deferred task.
     */
    static class DependantSubmitter implements Runnable
    {
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        /**
         * Creates the dependant submitter
         * @param task - The task waiting to be submitted
         * @param service - The executor to use to submit the task
         * @param mutex - The lock used to synchronize changes to dependencies.
         */
        DependantSubmitter(Runnable task, ThreadPoolExecutor service, CnCReentrantLock mutex)
        {
            this.task = task;
            this.executor = service;
            this.lock = mutex;
        }

        @Override
        public void run() {
            // Anything other than a DependantTask is dropped without being resubmitted. The
            // wrapped runnable must be a DownloadProgressRunnable, or the cast throws.
            if(task instanceof CnCDependancyExecutor.DependantTask)
            {
                try
                {
                    lock.lock();
                    CnCDependancyExecutor.DependantTask jimmy = (CnCDependancyExecutor.DependantTask) task;
                    DownloadProgressRunnable toSubmit = (DownloadProgressRunnable) jimmy.Runnable();
                    // The deferred flag lets shouldSubmit admit this task even though its
                    // identifier is on the retry list.
                    toSubmit.setDeferred(true);
                    executor.submit(toSubmit);
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Used inside the engine to make sure dependent tasks are being met.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {

        private List<DownloadTask> dependencies;

        /**
         * Creates a predicate with a set of dependencies
         * @param deps - The set of tasks this predicate depends on.
         */
        public DependencyPredicate(List<DownloadTask> deps) {
            // Keeps the caller's list itself, not a copy, so later additions and removals change
            // the answer.
            dependencies = deps;
        }

        @Override
        public boolean complete(DownloadTask key) {
            // Non-interruptible keys never wait. An interruptible key waits while any listed
            // dependency it supersedes is still present. With an empty list it completes at once.
            if(key.isInterruptible())
            {
                for(DownloadTask dep:dependencies)
                {
                    if(key.supersedes(dep))
                    {
                        CnCLogger.Log.dev("Dependancy : "+dep+" not yet complete for "+key);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for "+key+"completed ");
            }
            return true;
        }
    }

    /**
     * Hook into the thread pool that tracks submitted download tasks as dependencies, holds back
     * execution until their dependencies are complete, and replaces duplicate submissions in the queue.
     */
    private static class ExecutorHook implements CnCThreadPoolExecutor.Hook {
        private CnCReentrantLock lock;
        private List<DownloadTask> dependencies;
        private CnCReentrantLock.AwaitableCondition dependencyCondition;
        private List<DownloadTask> retryList;
        private CnCThreadPoolExecutor executor;
        private OrderedBlockingDeque<IPrioritizedRunnable> queue;
        private boolean shuttingDown = false;

        public ExecutorHook(CnCReentrantLock mutex,
                            List<DownloadTask> myDeps,
                            List<DownloadTask> toRetry,
                            CnCReentrantLock.AwaitableCondition dependancyCondition,
                            CnCThreadPoolExecutor parent,
                            OrderedBlockingDeque<IPrioritizedRunnable> queue2) {
            lock = mutex;
            dependencies = myDeps;
            retryList = toRetry;
            dependencyCondition = dependancyCondition;
            executor = parent;
            queue = queue2;
        }

        private boolean contentSizeMatches(IEngVirtuosoFileSegment segment)
        {
            boolean size = true;
            double content = segment.getContentLength();
            double downloaded = segment.getCurrentSize();
            // Sizes are compared as doubles through DoubleCompare. A mismatch is only logged here,
            // and the caller decides what to do with false.
            if(!CommonUtil.DoubleCompare.equals(downloaded, content))
            {
                size = false;
                CnCLogger.Log.w("Current size does not match content length: current size: "+downloaded+", content length: "+content);
            }
            return size;
        }

        private boolean replaceTask(final DownloadProgressRunnable original, final DownloadTask taskId) {
            try {
                lock.lock();
                return queue.replace(original, new Filter<Runnable,Runnable>(){

                    @Override
                    public Runnable apply(Runnable runnable) {
                        // Every queued entry is cast to IDependancyRunnable and, on a match, to
                        // FutureTask, so the queue must only hold entries that are both.
                        IDependancyRunnable task = (IDependancyRunnable) runnable;
                        boolean match = task.TaskIdentifier().equals(taskId);
                        if(match)
                        {
                            FutureTask future = (FutureTask) runnable;
                            List<DownloadTask> taskDeps;
                            DownloadTask id;
                            // The first branch of shouldSubmit passes the original's own
                            // identifier and lands here, keeping the queued task's dependencies.
                            // The asReplacement path can differ in priority and falls to the else
                            // branch.
                            if(original.TaskIdentifier().priority == taskId.priority)
                            {
                                taskDeps = task.TaskDependancies();
                                id = taskId;
                            }
                            else
                            {
                                // the message type differs, so the replacement takes the original's identifier
                                id = original.TaskIdentifier();
                                // A queued DependantTask keeps its own dependencies plus the
                                // original's. Any other queued task gets none.
                                if(future instanceof CnCDependancyExecutor.DependantTask)
                                {
                                    // merge the queued task's dependencies with the original's
                                    CnCDependancyExecutor.DependantTask actResolved = (CnCDependancyExecutor.DependantTask) future;
                                    taskDeps = new ArrayList<DownloadTask>(task.TaskDependancies());
                                    taskDeps.addAll(original.TaskDependancies());
                                }
                                else
                                {
                                    taskDeps = Collections.emptyList();
                                }
                            }
                            return executor.createReplacementTask(future, original, id, taskDeps);
                        }
                        // Entries with a different identifier get null from the filter. Only the
                        // matching entry receives a replacement task.
                        return null;
                    }
                });

            }
            finally{
                lock.unlock();
            }
        }

        /**
         * Create tag for diagnostic logging
         * @return the tag holding the current thread id
         */
        private String threadTag()
        {
            return " ThreadId: (" + Thread.currentThread().getId() + ") ";
        }

        /**
         * Marks the hook as shutting down.
         */
        public void shutdown()
        {
            // From now on, an interrupted wait in allowExecution lets the task run rather than
            // refusing it.
            shuttingDown = true;
        }

        /**
         * Release the references to the executor and its queue.
         */
        public void release2()
        {
            // replaceTask uses both the executor and the queue, so this must come after the last
            // submission that can reach shouldSubmit.
            executor = null;
            queue = null;
        }

        @Override
        public void onStartRun(Runnable r, Thread thread) {
            if(r instanceof INamedRunnable)
            {
                CnCLogger.Log.dev(threadTag()+"Starting Run for "+((INamedRunnable)r).Name()+" thread : "+thread.getName());
            }
        }

        @Override
        public boolean onEndRun(Runnable r, Throwable t) {
            if (r instanceof INamedRunnable) {
                INamedRunnable p = (INamedRunnable) r;
                CnCLogger.Log.dev(threadTag() + "Ending Run for " + p.Name());
            }
            return false;
        }

        /**
         * Called from the threadpool to check if there's any reason to prevent execution of a task.
         * @return true if the task should be allowed to execute, false otherwise.
         * @param runnable - The task to run
         */
        @Override
        public boolean allowExecution(Runnable runnable) {
            // Tasks that are not DependantTask wrappers are never held back.
            if(!(runnable instanceof CnCDependancyExecutor.DependantTask))
            {
                return true;
            }
            boolean toReturn = true;
            String tag = threadTag();
            try
            {
                lock.lock();
                CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) runnable;
                DownloadProgressRunnable progressTask = (DownloadProgressRunnable) task.Runnable();

                CnCLogger.Log.dev(tag+" - "+"Permit Execution request for " + progressTask);
                CnCLogger.Log.dev(tag+" - "+"Permit Execution dependencies list :  " + dependencies);

                try
                {
                    CnCLogger.Log.dev(tag+"awaiting dependancyCondition");
                    // For message types 30 and 20 whose download thread has been asked to stop
                    // with kill code 17, 16 or 515, the task runs at once without waiting for its
                    // dependencies. Any other kill code still waits.
                    if(progressTask.context.thread != null && progressTask.context.thread.stopRequested2.get()
                            && (progressTask.context.messageType == 30 || progressTask.context.messageType == 20))
                    {
                        // the thread is stopping with one of these codes: let the task run without waiting
                        if(progressTask.context.thread.killCode.intValue() == 17)
                        {
                            return true;
                        }
                        else if(progressTask.context.thread.killCode.intValue() == 16)
                        {
                            return true;
                        }
                        else if(progressTask.context.thread.killCode.intValue() == 515)
                        {
                            return true;
                        }
                    }
                    // Blocks until the dependency condition accepts this identifier.
                    // onAfterExecute signals the condition whenever a DownloadProgressRunnable
                    // finishes, so the check is repeated after every completion.
                    dependencyCondition.awaitUntil(progressTask.TaskIdentifier());
                    CnCLogger.Log.dev(tag+"dependancyCondition okay");
                } catch (InterruptedException e) {
                    // An interrupt refuses execution, except after shutdown(), when the task is
                    // let through instead.
                    if(!shuttingDown)
                    {
                        CnCLogger.Log.e(tag+" Permit Execution request interrupted .");
                        e.printStackTrace();
                        toReturn = false;
                    }
                    else
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v(tag+" Permit execution request interrupted for shutdown");
                        }
                        toReturn = true;
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
            CnCLogger.Log.dev(tag+" Permit Execution request okay = "+toReturn);
            return toReturn;

        }

        @Override
        public void onBeforeExecute(Thread t, Runnable r) {
            if(!(r instanceof CnCDependancyExecutor.DependantTask))
            {
                return;
            }
            CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) r;
            CnCLogger.Log.dev(threadTag()+"Starting Execution for "+ task.TaskIdentifier() + " named: "+((INamedRunnable)task.Runnable()).Name()+" in thread : "+t.getName());
        }

        /**
         * After the run is executed, removes the task from the dependencies and signals waiting tasks.
         * @param r The runnable task
         * */
        @Override
        public void onAfterExecute(Runnable r, Throwable t) {
            if(!(r instanceof CnCDependancyExecutor.DependantTask))
            {
                return;
            }
            try {
                lock.lock();
                CnCDependancyExecutor.DependantTask taskWrapper = (CnCDependancyExecutor.DependantTask) r;
                Runnable task = taskWrapper.Runnable();

                // This runs whether or not t is set, so a task that threw still releases the tasks
                // waiting on it. Only tasks with a segmented file are removed from the list, but
                // every DownloadProgressRunnable signals the condition.
                if(task instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable progressTask = (DownloadProgressRunnable) task;
                    if(progressTask.context.file != null)
                    {
                        CnCLogger.Log.dev(threadTag()+"Ending Execution  for "+progressTask.TaskIdentifier()+" named: "+progressTask.Name() + " of type "+messageTypeName(progressTask.messageType));
                        // indexOf and remove drop only the first equal entry. A duplicate left by
                        // a failed replacement stays listed until another run with that identifier
                        // ends.
                        int index = dependencies.indexOf(progressTask.TaskIdentifier());
                        if(index >= 0)
                        {
                           dependencies.remove(index);
                           CnCLogger.Log.dev(threadTag()+" Removed "+progressTask.TaskIdentifier()+" from dependency list.");
                        }
                        else
                        {
                           CnCLogger.Log.w(threadTag()+" could NOT remove "+progressTask.TaskIdentifier()+" from dependency list index less than 0.");
                        }
                        // The size check for type 9 only logs. A mismatch does not change the
                        // dependency list.
                        if(progressTask.messageType == 9)
                        {
                            if(progressTask.context.segment != null && progressTask.context.thread != null)
                            {
                                CnCLogger.Log.dev(threadTag()+"onEndRun Unregistering  " + progressTask.context.segment.getId()+" from loaded set");
                                if(!contentSizeMatches(progressTask.context.segment))
                                {
                                    CnCLogger.Log.e(threadTag()+"onEndRun of  SEGMENT_COMPLETE "+ progressTask.context.segment.getId() +" is not  correct size");
                                }
                            }
                        }
                        CnCLogger.Log.dev(threadTag()+" onAfterExecute Removing tracker of  "+progressTask.Name());
                        CnCLogger.Log.dev(threadTag()+"onAfterExecute Tracking Progress Runnables  "+dependencies.size());
                    }
                    CnCLogger.Log.dev(threadTag()+"onAfterExecute Signalling conditions for continue");
                    // Signals even when nothing was removed, so waiting tasks re-evaluate their
                    // dependencies.
                    this.dependencyCondition.signalAwaitableConditon();
                }
            }finally
            {
                lock.unlock();
            }
        }


        /**
         * Called by the threadpool to check if there is any reason to stop a task from being submitted.
         *
         * A DownloadProgressRunnable that matches a task already submitted tries to replace the queued task instead.
         *
         * @param r The runnable task
         * @return true if okay to submit, false to prevent submission
         */
        @Override
        public boolean shouldSubmit(Runnable r) {
            boolean toAdd = true;
            String tag = threadTag();
            try
            {
                lock.lock();

                if (r instanceof DownloadProgressRunnable)
                {
                    DownloadProgressRunnable t = (DownloadProgressRunnable) r;
                    if(t.context.file != null) {
                        // An identifier that is already tracked is folded into the queued task.
                        // Only when that replacement fails is the task submitted, and its
                        // identifier is then added a second time, so the list can hold duplicates.
                        if(dependencies.contains(t.TaskIdentifier()))
                        {
                            DownloadTask taskId = t.TaskIdentifier();
                            boolean rforce = replaceTask(t, taskId);
                            toAdd = !rforce;//if replacement was ok, then we don't want to add this task
                            CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" one already submitted for processing. Tried replace with result "+rforce);
                        }
                        else if(retryList.contains(t.TaskIdentifier()))
                        {
                            if(!t.isDeferred())
                            {
                                toAdd = false;
                                CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" one already awaiting retry.");
                            }
                            else
                            {
                                CnCLogger.Log.dev(tag+" Storing submission of Retry : "+t.Name());
                                retryList.remove(t.TaskIdentifier());
                            }
                        }
                        else if(t.TaskIdentifier().isReplaceable() && dependencies.contains(t.TaskIdentifier().asReplacement()))
                        {
                            DownloadTask alt = t.TaskIdentifier().asReplacement();
                            boolean rforce = replaceTask(t, alt);
                            toAdd = !rforce;//if replacement was ok, then we don't want to add this task, we should instead replace it and swap out its dependencies.
                            if(rforce)
                            {
                                int idx = dependencies.indexOf(alt);
                                if(idx >= 0)
                                {
                                    dependencies.remove(idx);
                                }
                                dependencies.add(new DownloadTask(t.TaskIdentifier()));
                            }
                            CnCLogger.Log.dev(tag+"NOT Storing submission of "+t.Name()+" upgrading already submitted task for processing. Tried replace with result "+rforce);
                        }
                        else
                        {
                            CnCLogger.Log.dev(tag+" Storing submission of : "+t.Name());
                        }

                        // Only tasks with a segmented file are recorded here. Every other runnable
                        // is submitted without being tracked as a dependency.
                        if(toAdd)
                        {
                            dependencies.add(new DownloadTask(t.TaskIdentifier()));
                        }
                    }
                }
            }
            finally
            {
                lock.unlock();
            }
            return toAdd;
        }

        @Override
        public void onSubmitted(Runnable r, Future<?> f) {
            if(r instanceof INamedRunnable)
            {
                CnCLogger.Log.dev(threadTag()+"Submitted "+((INamedRunnable)r).Name()+" for Execution");
            }
        }
    }
}

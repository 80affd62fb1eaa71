/*
 * Each submitted callable or runnable becomes a DependantTask whose priority is a submission
 * position taken from a shared counter that counts down from Integer.MAX_VALUE. PriorityComparer
 * ranks a higher position first, so earlier submissions rank ahead of later ones, and equal
 * positions are broken by task age. Identifier, dependencies and completion handler are copied
 * from the submitted object when it provides them. After a DependantTask runs, afterExecute passes
 * its runnable or callable and the throwable to that handler. An installed hook can veto a command
 * in execute, which sends it to the rejected execution handler.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CnCDependancyExecutor wraps submitted work in DependantTask objects that carry
 * a task identifier and a list of dependencies, orders them by priority and
 * notifies the completion handler of a task once it has executed.
 */
public class CnCDependancyExecutor extends CnCThreadPoolExecutor {
    /**
     * Shared by every newTaskFor call; getAndDecrement hands out Integer.MAX_VALUE, then MAX_VALUE
     * - 1, and so on, so each new task ranks below the ones before it.
     */
    private final AtomicInteger positionCounter = new AtomicInteger(Integer.MAX_VALUE);

    /**
     * onCompleted receives the task's runnable, or its callable when there is no runnable,
     * together with the throwable given to afterExecute.
     */
    public static interface ITaskExecutionCompleteHandler {
        public <T, E> void onCompleted(T task, E result);
    }


    public <D, IMPL> CnCDependancyExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf, BlockingQueue<? extends IPrioritizedRunnable> workQueue) {
        super(corePoolSize, maximumPoolSize, tf, workQueue);
    }

    public <D, IMPL> CnCDependancyExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf) {
       this(corePoolSize, maximumPoolSize, tf, new OrderedBlockingDeque());
    }

    /**
     * After a reset, new tasks get positions that can equal those of tasks still queued; such ties
     * fall to unEqualizer, where the older task ranks first.
     */
    public void ResetPlacementTracker() {
        positionCounter.set(Integer.MAX_VALUE);
    }

    /**
     * newTaskFor copies this runnable's identifier, dependencies and completion handler into the
     * DependantTask, but the task's priority comes from nextPosition, not from _priority.
     */
    public static abstract class DependantRunnable<D, IMPL> implements IPrioritizedRunnable, IDependancyRunnable<D>, INamedRunnable<IMPL> {
        final D _identifier;
        final List<D> _dependancies;
        final int _priority;
        final ITaskExecutionCompleteHandler completionHandler;

        public DependantRunnable(int priority, ITaskExecutionCompleteHandler completionHandler, D _identifier, D... _dependancies) {
            this._priority = priority;
            // The varargs array is wrapped read-only, so TaskDependancies cannot be used to change
            // the list.
            this._dependancies = Collections.unmodifiableList(Arrays.asList(_dependancies));
            this._identifier = _identifier;
            this.completionHandler = completionHandler;
        }

        public DependantRunnable(int priority, D _identifier, D... _dependancies) {
            this(priority, null, _identifier, _dependancies);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DependantRunnable={");
            sb.append("_identifier=").append(_identifier);
            sb.append(",\r\n _dependancies=").append(_dependancies);
            sb.append(",\r\n _priority=").append(_priority);
            sb.append('}');
            return sb.toString();
        }


        @Override
        public List<D> TaskDependancies() {
            return _dependancies;
        }

        @Override
        public D TaskIdentifier() {
            return _identifier;
        }

        @Override
        public int priority() {
            return _priority;
        }

        /**
         * Always 0, so two of these runnables with equal _priority compare as equal.
         */
        @Override
        public int unEqualizer() {
            return 0;
        }

        @Override
        public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(lhs, rhs);
        }

        @Override
        public int compareTo(IPrioritizedRunnable another) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(this, another);
        }

    }


    /**
     * Exactly one of runnable and callable is non-null, depending on which constructor built the
     * task, and priority() returns the position given at construction.
     */
    public static class DependantTask<D, T> extends FutureTask<T> implements IDependancyRunnable<D>, IPrioritizedRunnable {
        final D _identifier;
        final List<D> _dependancies;
        private final Callable<T> callable;
        private Runnable runnable;
        private final long creationTime;
        private final int _position;
        final ITaskExecutionCompleteHandler completionHandler;

        public DependantTask(int priority, Callable<T> callable, ITaskExecutionCompleteHandler _completionHandler, D _identifier, D... _dependancies) {
            super(callable);
            this._dependancies = Collections.unmodifiableList(Arrays.asList(_dependancies));
            this._identifier = _identifier;
            this.runnable = null;
            this.callable = callable;
            this.creationTime = System.currentTimeMillis();
            this._position = priority;
            this.completionHandler = _completionHandler;
        }

        public DependantTask(int priority, Runnable runnable, ITaskExecutionCompleteHandler _completionHandler, T result, D _identifier, D... _dependancies) {
            super(runnable, result);
            this._dependancies = Collections.unmodifiableList(Arrays.asList(_dependancies));
            this._identifier = _identifier;
            this.runnable = runnable;
            this.callable = null;
            this.creationTime = System.currentTimeMillis();
            this._position = priority;
            this.completionHandler = _completionHandler;
        }

        /**
         * Unlike the varargs constructors, this one wraps the caller's list without copying it, so
         * later changes to that list show through TaskDependancies.
         */
        public DependantTask(int priority, Runnable runnable, ITaskExecutionCompleteHandler _completionHandler, T result, D _identifier, List<D> _dependancies) {
            super(runnable, result);
            this._dependancies = Collections.unmodifiableList(_dependancies);
            this._identifier = _identifier;
            this.runnable = runnable;
            this.callable = null;
            this.creationTime = System.currentTimeMillis();
            this._position = priority;
            this.completionHandler = _completionHandler;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DependantTask{");
            sb.append("_identifier=").append(_identifier);
            sb.append(", _dependancies=").append(_dependancies);
            sb.append(", runnable=").append(runnable);
            sb.append(", _position=").append(_position);
            sb.append('}');
            return sb.toString();
        }

        public Runnable Runnable() {
            return runnable;
        }

        public Callable<T> Callable() {
            return callable;
        }


        @Override
        public int priority() {
            return _position;
        }

        /**
         * Milliseconds since creation, cast to int, so an older task has the larger value; for a
         * priority tie with lhs created 500 ms ago and rhs 200 ms ago, 200 - 500 gives -1 and lhs
         * ranks first.
         */
        @Override
        public int unEqualizer() {
            int z = (int) (System.currentTimeMillis() - this.creationTime);
            CnCLogger.Log.dev("CnCThreadPoolExecutor.DependantTask unEqualizer of " + nameOf(this.runnable) + " = " + z);
            return z;

        }

        @Override
        public List<D> TaskDependancies() {
            return _dependancies;
        }

        @Override
        public D TaskIdentifier() {
            return _identifier;
        }

        @Override
        public int compareTo(IPrioritizedRunnable another) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(this, another);
        }

        @Override
        public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(lhs, rhs);
        }

        /**
         * The currentRunnable argument is not used; the target is recomputed from this task's own
         * fields.
         */
        protected <E, R> void complete(R currentRunnable, E throwable) {
            CnCLogger.Log.dev("+complete");
            Object eventFor = this.runnable==null?this.callable:this.runnable;

            this.notifyCompletion(completionHandler, eventFor, throwable);
        }

        <C extends ITaskExecutionCompleteHandler, R, E> void notifyCompletion(C handler, R callingTask, E theError) {
            CnCLogger.Log.dev("+do callback T,R");
            // Tasks built from a Callable, or from a runnable that is not a DependantRunnable,
            // carry a null handler, so nothing is notified for them.
            if (handler != null)
                handler.onCompleted(callingTask, theError);
        }

    }


    /**
     * Called after task execution finishes with the specified outcomes.
     *
     * @param r The runnable task that has now finished executing.
     * @param t The throwable thrown as a result of execution, if any.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // The superclass hook runs first, and the completion handler is called after it.
        super.afterExecute(r,t);
        // Only DependantTask instances get a callback; a runnable queued some other way is passed
        // over.
        if(r instanceof DependantTask) {
            DependantTask task = (DependantTask) r;
            CnCLogger.Log.dev("Calling complete on %s with id of %s.", nameOf(task.runnable), task.TaskIdentifier());
            Object eventFor = task.runnable==null?task.callable:task.runnable;

            task.complete(eventFor, t);
        }

    }

    /** The name of a named runnable, else its toString (null for a Callable task). */
    static String nameOf(Object runnable) {
        return runnable instanceof INamedRunnable ? ((INamedRunnable) runnable).Name() : String.valueOf(runnable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        {
            // On the Callable path no completion handler is ever attached, even when the callable
            // supplies an identifier.
            if (callable instanceof IDependancyRunnable) {
                int _pos = nextPosition();
                IDependancyRunnable t = (IDependancyRunnable) callable;
                Object _subject = t.TaskIdentifier();
                // the dependency list is passed on element by element
                Object[] _elements = t.TaskDependancies().toArray();
                // For example, dependencies [a, b] end up as TaskDependancies() == [a, b].
                return new DependantTask<Object, T>(_pos, callable, null, _subject, _elements);

            } else {
                int _pos = nextPosition();
                // A callable without dependency information gets identifier -1 but still takes the
                // next position like any other task.
                Object _subject = Integer.valueOf(-1);
                Object _elements = new int[0];

                return new DependantTask<Object, T>(_pos, callable, null, _subject, _elements);
            }
        }

    }


    /**
     * getAndDecrement is atomic, so concurrent submitters never receive the same position between
     * resets.
     */
    public int nextPosition() {
        return positionCounter.getAndDecrement();
    }

    /**
     * Executes {@code command} in the pool unless the installed hook rejects it,
     * in which case the rejected execution handler is invoked.
     *
     * @param command the task to execute.
     * @throws java.util.concurrent.RejectedExecutionException at discretion of
     *                                                         {@code Executor} implementation.
     */
    @Override
    public void execute(Runnable command) {
        // The hook field is read once into a local, so the null check and the allowExecution call
        // use the same instance.
        Hook hk = this.hook;
        if( hk==null || hk.allowExecution(command)) {
            super.execute(command);
        } else {
            CnCLogger.Log.dev("CnCThreadPoolExecutor.Dependancy Execution rejected for  " + command.toString());
            // A vetoed command never reaches the pool; the rejected execution handler is called
            // directly on this thread.
            this.getRejectedExecutionHandler().rejectedExecution(command, this);
        }

    }


    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // A DependantRunnable is the only runnable whose completion handler is carried into the
        // task.
        if (runnable instanceof DependantRunnable) {
            int _pos = nextPosition();
            ITaskExecutionCompleteHandler _completionCallback = ((DependantRunnable) runnable).completionHandler;

            IDependancyRunnable t = (IDependancyRunnable) runnable;
            Object _subject = t.TaskIdentifier();
            List _elements = t.TaskDependancies();

            // _elements is typed List, so the List constructor is chosen and dependencies stay
            // flat, as on the Callable path.
            return new DependantTask(_pos, runnable, _completionCallback, value, _subject, _elements);
        } else {
            int _pos = nextPosition();
            Object _subject = Integer.valueOf(-1);
            Object _elements = new int[0];
            // Plain runnables get a null handler, so the completion step in afterExecute does
            // nothing for them.
            return new DependantTask(_pos, runnable, null, value, _subject, _elements);
        }

    }

    @Override
    public <T> RunnableFuture<T> createReplacementTask(FutureTask<T> forFuture, Runnable withRunnable, Object withIdentifier, List withDependencies) {
        // Keeps the old task's position, so the replacement holds its place in the queue. The
        // replacing runnable's own completion handler is the one notified, since the old task
        // never runs.
        if (forFuture instanceof DependantTask) {
            DependantTask _old = (DependantTask) forFuture;
            ITaskExecutionCompleteHandler handler = withRunnable instanceof DependantRunnable ? ((DependantRunnable) withRunnable).completionHandler : null;
            return new DependantTask<Object,T>(_old.priority(), withRunnable,handler,null, withIdentifier, withDependencies);
        }
        // For any other future, a fresh task is built with a new position; withIdentifier and
        // withDependencies are not passed on, so the identifier and dependencies come from
        // withRunnable when it is a DependantRunnable, otherwise -1.
        return (RunnableFuture<T>) newTaskFor(withRunnable,null);
    }

}

/*
 * Runs tasks whose ranking comes from an integer priority, through PrioritizedFutureTask wrappers
 * built in newTaskFor. PriorityComparer is the single ordering rule shared by the wrappers,
 * PrioritizedRunnable and the dependency executor. It ranks a higher priority first and breaks
 * ties with unEqualizer. The default queue is an OrderedBlockingDeque.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;

/**
 * An executor that takes into consideration a priority parameter for elements being scheduled as Futures when deciding the ordering of
 * actual execution.
 */
public class CnCPrioritizedExecutor extends CnCThreadPoolExecutor
{

    /**
     * unEqualizer is left to subclasses, which decide how equal priorities are broken.
     */
    public abstract static class PrioritizedRunnable implements IPrioritizedRunnable {
        private final int priority;

        public PrioritizedRunnable(int priority) {
            this.priority = priority;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public int compareTo(IPrioritizedRunnable another) {
            return PriorityComparer.compare(this, another);
        }

        @Override
        public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            return PriorityComparer.compare(lhs, rhs);
        }
    }


    /**
     * Priority is fixed at construction, and unEqualizer is 0, so two wrappers with the same
     * priority compare as equal.
     */
    static class PrioritizedFutureTask<T> extends FutureTask<T> implements IPrioritizedRunnable{

        private final int priority;

        public PrioritizedFutureTask(int priority, Callable<T> callable) {
            super(callable);
            this.priority = priority;
        }

        @Override
        public int priority() {
            return priority;
        }

        /** Use this to adjust for equal priority measures */
        @Override
        public int unEqualizer() {
            return 0;
        }

        public PrioritizedFutureTask(int priority, Runnable runnable, T result) {
            super(runnable, result);
            this.priority = priority;
        }

        @Override
        public int compareTo(IPrioritizedRunnable runnable) {
            return PriorityComparer.compare(this, runnable);
        }

        @Override
        public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            return PriorityComparer.compare(lhs, rhs);
        }
    }


    public static class PriorityComparer {
        public static int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            // For lhs priority 5 and rhs priority 3, 3 - 5 gives -2, clamped below to -1, so lhs
            // compares as smaller and ranks first.
            int result = rhs.priority() - lhs.priority();
            // equal priorities are ordered by their unEqualizer values
            if (result == 0) {
                result = rhs.unEqualizer() - lhs.unEqualizer();
            }
            // Only the sign is kept, so callers see -1, 0 or 1 whatever the size of the
            // difference.
            if (result > 0) {
                result = 1;
            } else if (result < 0) {
                result = -1;
            }
            return result;
        }
    }


    public <E> CnCPrioritizedExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf, BlockingQueue<IPrioritizedRunnable> workQueue) {
        super(corePoolSize, maximumPoolSize, tf, workQueue);
    }

    public <E> CnCPrioritizedExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf) {
        this(corePoolSize, maximumPoolSize, tf, new OrderedBlockingDeque());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // A callable that does not implement IPrioritizedRunnable gets priority 0.
        if (callable instanceof IPrioritizedRunnable)
            return new PrioritizedFutureTask<T>(((IPrioritizedRunnable) callable).priority(), callable);
        else
            return new PrioritizedFutureTask<T>(0, callable);


    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Likewise, a plain runnable gets priority 0, with value kept as the future's result.
        if (runnable instanceof IPrioritizedRunnable)
            return new PrioritizedFutureTask<T>(((IPrioritizedRunnable) runnable).priority(), runnable, value);
        else
            return new PrioritizedFutureTask<T>(0, runnable, value);
    }

}

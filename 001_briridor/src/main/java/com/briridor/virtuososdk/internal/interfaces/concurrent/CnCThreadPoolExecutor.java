package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor with an optional {@link Hook}. On submit the hook decides whether the task
 * is taken (shouldSubmit), is told of the submission (onSubmitted) and is handed to a
 * {@link RunnableHook.Hookable} task that asks for it; around each run it gets onBeforeExecute and
 * onAfterExecute. allowExecution is consulted by subclasses that gate execution
 * (CnCDependancyExecutor), not by this class.
 */
public class CnCThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Observes and steers the work of a CnCThreadPoolExecutor.
     */
    public interface Hook extends RunnableHook {
        void onBeforeExecute(Thread t, Runnable r);

        void onAfterExecute(Runnable r, Throwable t);

        boolean allowExecution(Runnable r);

        boolean shouldSubmit(Runnable r);

        void onSubmitted(Runnable r, Future<?> future);
    }

    protected volatile Hook hook;

    @SuppressWarnings("unchecked")
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf, BlockingQueue<? extends Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, (BlockingQueue<Runnable>) workQueue, tf);
    }

    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf) {
        this(corePoolSize, maximumPoolSize, tf, new LinkedBlockingQueue<Runnable>());
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    public Hook getHook() {
        return hook;
    }

    @Override
    public Future<?> submit(Runnable task) {
        return submit(task, null);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        if (task == null) throw new NullPointerException();
        Hook hk = this.hook;
        if (hk != null && !hk.shouldSubmit(task)) {
            return refused(task, result);
        }
        handHook(task, hk);
        RunnableFuture<T> future = newTaskFor(task, result);
        execute(future);
        if (hk != null) hk.onSubmitted(task, future);
        return future;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (task == null) throw new NullPointerException();
        Hook hk = this.hook;
        if (hk != null && task instanceof Runnable && !hk.shouldSubmit((Runnable) task)) {
            FutureTask<T> f = new FutureTask<T>(task);
            f.cancel(false);
            return f;
        }
        RunnableFuture<T> future = newTaskFor(task);
        execute(future);
        if (hk != null && task instanceof Runnable) hk.onSubmitted((Runnable) task, future);
        return future;
    }

    /**
     * A task the hook did not take: its future is cancelled and it never runs.
     */
    private static <T> Future<T> refused(Runnable task, T result) {
        FutureTask<T> f = new FutureTask<T>(task, result);
        f.cancel(false);
        return f;
    }

    private static void handHook(Runnable task, Hook hk) {
        if (hk != null && task instanceof RunnableHook.Hookable
                && (!(task instanceof INamedRunnable) || ((INamedRunnable<?>) task).requiresHook())) {
            ((RunnableHook.Hookable) task).setRunnableHook(hk);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        Hook hk = this.hook;
        if (hk != null) hk.onBeforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        Hook hk = this.hook;
        if (hk != null) hk.onAfterExecute(r, t);
    }

    /**
     * Makes the task that takes the place of a queued future (see OrderedBlockingDeque.replace).
     * This class has no identifiers or dependencies, so it wraps the runnable as a new task.
     */
    public <T> RunnableFuture<T> createReplacementTask(FutureTask<T> forFuture, Runnable withRunnable, Object withIdentifier, List withDependencies) {
        return newTaskFor(withRunnable, null);
    }
}

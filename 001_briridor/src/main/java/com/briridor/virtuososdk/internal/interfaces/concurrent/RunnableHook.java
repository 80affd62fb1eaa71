package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Callbacks a runnable makes at the start and end of its own run.
 */
public interface RunnableHook {
    void onStartRun(Runnable r, Thread thread);

    /**
     * @return true when the hook has handled the throwable, so the runnable drops it.
     */
    boolean onEndRun(Runnable r, Throwable t);

    /**
     * A runnable that accepts a RunnableHook; the executor hands it the executor's hook at submission.
     */
    interface Hookable {
        void setRunnableHook(RunnableHook hook);
    }
}

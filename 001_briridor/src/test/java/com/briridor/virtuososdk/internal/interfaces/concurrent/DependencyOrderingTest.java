/*
 * Checks that CnCDependancyExecutor, with a hook installed, runs a task only after the tasks it
 * depends on. The hook records each submitted task's id as pending. A worker then waits in
 * allowExecution while any of its task's dependencies is still pending, and the id is cleared with
 * a notifyAll once its task has run. Without the hook, B could start on the second worker while A
 * sleeps.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DependencyOrderingTest {

    /** Records its name when run; A takes a while so a free second worker could overtake it. */
    static class Step extends CnCDependancyExecutor.DependantRunnable<String, Step> {
        final List<String> ran;

        Step(List<String> ran, String id, String... dependencies) {
            super(0, id, dependencies);
            this.ran = ran;
        }

        @Override
        public void run() {
            // Only tasks without dependencies sleep. A's 300 ms gives a free worker time to start
            // B first if nothing holds B back.
            if (TaskDependancies().isEmpty()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
            ran.add(TaskIdentifier());
        }

        @Override
        public String Name() {
            return TaskIdentifier();
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return null;
        }

        @Override
        public Step Runnable() {
            return this;
        }

        @Override
        public boolean requiresHook() {
            return false;
        }
    }

    /** Holds a task back while any of its dependencies is submitted and not yet run, as the downloader's hook does. */
    static class DependencyHook implements CnCThreadPoolExecutor.Hook {
        private final Set<Object> pending = new HashSet<Object>();

        @Override
        public synchronized boolean shouldSubmit(Runnable r) {
            // The id stays pending until onAfterExecute removes it.
            pending.add(((IDependancyRunnable<?>) r).TaskIdentifier());
            return true;
        }

        @Override
        public synchronized boolean allowExecution(Runnable r) {
            List<?> dependencies = ((IDependancyRunnable<?>) r).TaskDependancies();
            try {
                // wait releases the hook's monitor so onAfterExecute can run. The loop checks
                // again after each notifyAll, because one wakeup may have cleared an unrelated id.
                while (!Collections.disjoint(dependencies, pending)) {
                    wait();
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting returns false instead of letting the task go ahead.
                return false;
            }
            return true;
        }

        @Override
        public synchronized void onAfterExecute(Runnable r, Throwable t) {
            pending.remove(((IDependancyRunnable<?>) r).TaskIdentifier());
            notifyAll();
        }

        @Override public void onBeforeExecute(Thread t, Runnable r) { }
        @Override public void onSubmitted(Runnable r, Future<?> future) { }
        @Override public void onStartRun(Runnable r, Thread thread) { }
        @Override public boolean onEndRun(Runnable r, Throwable t) { return false; }
    }

    @Test
    public void dependantRunsOnlyAfterItsDependency() throws Exception {
        CnCDependancyExecutor executor = new CnCDependancyExecutor(2, 2, new CnCThreadFactory("dep"));
        executor.setHook(new DependencyHook());
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        executor.submit(new Step(ran, "A"));
        // The submit order matters: B is held back only if A's id is already pending when B asks
        // to run.
        executor.submit(new Step(ran, "B", "A"));
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The list is synchronized because both workers append to it. The order A then B shows
        // that B waited.
        assertEquals(Arrays.asList("A", "B"), ran);
    }
}

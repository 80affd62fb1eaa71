/*
 * Checks CnCPrioritizedExecutor and its OrderedBlockingDeque. A higher priority number runs first,
 * equal priorities keep their submission order, and replace swaps a matching entry in its place.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PriorityOrderingTest {

    /** Records its name when run. */
    static class Task extends CnCPrioritizedExecutor.PrioritizedRunnable {
        final String name;
        final List<String> ran;

        Task(String name, int priority, List<String> ran) {
            super(priority);
            this.name = name;
            this.ran = ran;
        }

        @Override
        public int unEqualizer() {
            return 0;
        }

        @Override
        public void run() {
            ran.add(name);
        }
    }

    @Test
    public void prioritisedTaskRunsBeforeLowerOne() throws Exception {
        CnCPrioritizedExecutor executor = new CnCPrioritizedExecutor(1, 1, new CnCThreadFactory("test"));
        final CountDownLatch release = new CountDownLatch(1);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // occupy the only worker so the next tasks wait in the queue
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        executor.submit(new Task("low", 1, ran));
        // Submitted after low, yet expected to run first. Once the latch opens, the single worker
        // takes the highest priority in the queue: 5 before 1.
        executor.submit(new Task("high", 5, ran));
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("high", "low"), ran);
    }

    @Test
    public void queueKeepsSubmissionOrderAmongEqualsAndReplacesInPlace() throws Exception {
        List<String> ran = new ArrayList<String>();
        OrderedBlockingDeque<IPrioritizedRunnable> queue = new OrderedBlockingDeque<IPrioritizedRunnable>();
        final Task b = new Task("b", 1, ran);
        queue.offer(new Task("a", 1, ran));
        queue.offer(b);
        queue.offer(new Task("c", 1, ran));
        // Added last with priority 9 and expected first. a, b and c share priority 1 and must come
        // out in the order they were offered.
        queue.offer(new Task("top", 9, ran));
        // The filter returns a new task only for b. Returning null for the others leaves them in
        // place, as the expected list shows, and replace reports true.
        assertTrue(queue.replace(null, new Filter<Runnable, Runnable>() {
            @Override
            public Runnable apply(Runnable r) {
                return r == b ? new Task("b2", 1, ((Task) r).ran) : null;
            }
        }));
        // Drained on this thread with take, so a plain list is enough.
        while (!queue.isEmpty()) {
            queue.take().run();
        }
        assertEquals(Arrays.asList("top", "a", "b2", "c"), ran);
    }
}

/*
 * Creates threads for an executor. Every thread is a daemon, so it does not keep the process
 * alive, and each gets the same clamped priority and a name numbered from a shared counter.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "name-N" at the given priority (default Thread.NORM_PRIORITY).
 */
public class CnCThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger(1);

    public CnCThreadFactory(String name) {
        this(name, Thread.NORM_PRIORITY);
    }

    public CnCThreadFactory(String name, int priority) {
        this.name = name;
        // Out-of-range priorities are clamped to 1..10, so 15 becomes 10 and 0 becomes 1, and
        // setPriority never throws IllegalArgumentException.
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.getAndIncrement());
        t.setDaemon(true);
        t.setPriority(priority);
        return t;
    }
}

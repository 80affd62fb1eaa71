/*
 * Shares one single-thread ExecutorService among download workers with a reference count guarded
 * by a single lock. fetchInstance reuses the live executor or creates a new one, and release
 * decrements the count and shuts the executor down when it reaches zero. The executor is held
 * through a SoftReference, so if it has been collected a later fetchInstance builds a fresh one
 * and restarts the count at 1.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadWorkerExecutor {
    private static int refCount = 0;
    private static SoftReference<ExecutorService> executorRef = null;
    private static final Object lock = new Object();

    /**
     * Retrieves or creates a new executor instance
     * @return single thread executor
     */
    @NonNull
    public static ExecutorService fetchInstance() {
        ExecutorService instance;
        synchronized (lock) {
            instance = currentExecutor();
            if (instance != null) {
                ++refCount;
            } else {
                ensureExecutor();
                instance = currentExecutor();
                refCount = 1;
            }
        }
        return instance;
    }

    /**
     * Attempt to release executor
     * @param service incoming service
     */
    public static void release(final ExecutorService service) {
        synchronized (lock) {
            final ExecutorService curr = currentExecutor();
            // An executor that is not the current one, for example one whose soft reference was
            // cleared, is shut down directly and does not touch the count.
            if ((curr == null) || (curr.hashCode() != service.hashCode())){
                CnCLogger.Log.w("Releasing untracked executor in download worker");
                try {
                    service.shutdown();
                } catch (Exception e) {
                }
                return;
            }
            --refCount;
            // Example: two fetches give a count of 2; the first release leaves 1 and keeps the
            // executor, the second reaches 0, shuts it down and clears the reference.
            if (refCount == 0) {
                curr.shutdown();
                executorRef = null;
            } else if (refCount < 0) {
                CnCLogger.Log.w("Over-releasing executor in download worker!");
            }
        }
    }

    @Nullable
    private static ExecutorService currentExecutor() {
        synchronized(lock) {
            return ((executorRef != null) ? executorRef.get() : null);
        }
    }

    private static void ensureExecutor() {
        synchronized (lock) {
            if ((executorRef == null) || (executorRef.get() == null)) {
                final ExecutorService instance = Executors.newSingleThreadExecutor();
                executorRef = new SoftReference<>(instance);
            }
        }
    }
}

package com.briridor.virtuososdk.internal.impl.service;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * Result future that holds its value until every latch is done or cancelled. A success becomes
 * CANCELLED when any latch is cancelled or resolves false.
 */
public class LatchedServiceResultFuture extends AbstractFuture<DownloaderServiceClient.ServiceResult> {

    public static LatchedServiceResultFuture create() {
        return new LatchedServiceResultFuture();
    }

    private LatchedServiceResultFuture() {
        latches = new ArrayList<>();
    }

    private ArrayList<SettableFuture<Boolean>> latches;
    private DownloaderServiceClient.ServiceResult pendingResult = null;

    /**
     * Each latch completion retries a held result. set() holds it again while other latches remain
     * open.
     */
    private Runnable latchListener = new Runnable() {
        @Override
        public void run() {
            if (pendingResult != null) {
                set(pendingResult);
            }
        }
    };

    private synchronized boolean allLatchesDone() {
        for (SettableFuture<Boolean> latch : latches) {
            if (!latch.isDone() && !latch.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true while holding, so a held result and a delivered one look the same to the
     * caller.
     */
    @Override
    @CanIgnoreReturnValue
    public synchronized boolean set(@NullableDecl DownloaderServiceClient.ServiceResult value) {
        if (allLatchesDone()) {
            pendingResult = null;
            // we can just let it pass if it is already an error, don't bother with secondary status
            if (!value.failure && value.code == ServiceCallback.SUCCESS) {
                // only a success should check secondary status
                boolean secondaryFinished = true;
                try {
                    for (SettableFuture<Boolean> latch : latches) {
                        if (!latch.isCancelled()) {
                            secondaryFinished = ((boolean) latch.get());
                            if (!secondaryFinished) {
                                // early break as we have a failure
                                break;
                            }
                        } else {
                            secondaryFinished = false;
                            // early break as we have a failure
                            break;
                        }
                    }
                } catch (Exception e) {
                    CnCLogger.Log.w("Get throws exception while checking latch states");
                    // we can just ignore the exception because the earlier call to allLatchesDone()
                    // ensures all futures will be fulfilled at this point
                }
                // For example, two latches resolving true then false replace a success with
                // CANCELLED "Secondary downloader not finished".
                if (!secondaryFinished) {
                    // force a specific error that we weren't done
                    value = new DownloaderServiceClient.ServiceResult(ServiceCallback.CANCELLED, "Secondary downloader not finished");
                }
            }
            return super.set(value);
        } else {
            // hold the result
            pendingResult = value;
        }
        return true;
    }

    @Override
    @CanIgnoreReturnValue
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    @CanIgnoreReturnValue
    public boolean setFuture(ListenableFuture<? extends DownloaderServiceClient.ServiceResult> listenableFuture) {
        return super.setFuture(listenableFuture);
    }

    /**
     * With a result held, cancelling the last open latch triggers latchListener. The result is
     * then delivered, as CANCELLED if it was a success, and super.cancel finds the future already
     * done.
     */
    @Override
    @CanIgnoreReturnValue
    public boolean cancel(boolean b) {
        // cancel also our latches
        for (SettableFuture<Boolean> latch : latches) {
            if (!latch.isDone() && !latch.isCancelled()) {
                latch.cancel(true);
            }
        }
        return super.cancel(b);
    }

    /**
     * Release the pending latches by marking them finished, so that waiting futures can complete.
     */
    public void cancelLatches() {
        for (SettableFuture<Boolean> latch : latches) {
            if (!latch.isDone() && !latch.isCancelled()) {
                latch.set(true);
            }
        }
    }

    /**
     * A latch only gates results set after it was created. One added after delivery has no effect.
     */
    public SettableFuture<Boolean> createLatch() {
        SettableFuture<Boolean> latch = SettableFuture.create();
        latch.addListener(latchListener, MoreExecutors.directExecutor());
        latches.add(latch);
        return latch;
    }
}

/*
 * Coordinates syncing with the backplane server. runSync checks settings and registration, then
 * uses the stored last-success and last-attempt times to decide whether a request is needed. It
 * sends the request when the network is up, records the outcome in the registry, reports failures
 * as events and reschedules retries with random jitter. All sync work shares one lock, syncLock:
 * internal callers take it directly, while external callers go through a dedicated handler thread
 * that holds it on their behalf, tags it with a hash and releases it itself after 30 seconds.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.backplane.SyncRequest;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Class to synchronize all syncing between the SDK and backplane
 */
@Singleton
public class SyncManager implements ISyncManager {
    /**
     * Marker written under the lsyncfail registry key when a sync could not reach the server or
     * had no connectivity; a successful sync sets the key back to null.
     */
    public static final String BACKPLANE_SYNC_FAILURE = "Fail" ;

    private Context context;
    private String authority;
    private IInternalBackplaneSettings backplaneSettings;
    private IRegistryInstance registryInstance;
    private IEventInstance eventInstance;
    private IInternalAssetManager assetManager;
    /**
     * Handler on syncLockThread that queues the external lock work; the same object is the monitor
     * that keeps those runnables from interleaving.
     */
    Handler lockHandler;
    CnCReentrantLock syncLock;
    /**
     * Hash of the external caller the lock thread currently holds syncLock for, or null when none;
     * after construction it is only read and written inside synchronized(lockHandler) blocks.
     */
    String lockHash;
    HandlerThread syncLockThread;
    /**
     * Source of the 0 to 179 second jitter added in scheduleApproxSync.
     */
    private Random random;
    private IVirtuosoClock clock;

    /**
     * Starts syncLockThread at once, so each instance owns a live thread until finalize quits it.
     */
    @Inject
    public SyncManager(@Named("ApplicationContext")Context context, @Named("AppAuthority")String authority,
                       IInternalBackplaneSettings backplaneSettings, IRegistryInstance registryInstance, IEventInstance eventInstance,
                       IInternalAssetManager assetManager, IVirtuosoClock clock) {
        this.context = context;
        this.authority = authority;
        this.backplaneSettings = backplaneSettings;
        this.registryInstance = registryInstance;
        this.eventInstance = eventInstance;
        this.assetManager = assetManager;
        this.clock = clock;
        syncLock = new CnCReentrantLock();
        random = new Random();
        lockHash = null;
        // Thread on which the sync lock is taken and released for external callers
        syncLockThread = new HandlerThread("SyncLockThread");
        try {
            syncLockThread.start();
        } catch (IllegalStateException e) {
            // Should not happen, but just in case
            CnCLogger.Log.always("Failed to start message handler thread on sync manager. Sync lock will not operate.");
        }
        // Binds the handler to the new thread's looper; externalSyncLock and
        // externalReleaseSyncLock depend on that thread running.
        lockHandler = new Handler(syncLockThread.getLooper());
    }

    /**
     * Schedule a delayed backplane sync
     *
     * @param delay - delay to be set in seconds
     * @param isReminder - if is a reminder sync
     */
    private void scheduleApproxSync(long delay, boolean isReminder) {
        CnCLogger logger;

        logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.d("in backplaneSyncAtDelayApprox " + delay);
        }

		// spread the sync by a random amount below 180
		delay += random.nextInt(180);
		// nextInt(180) adds 0 to 179 seconds, so a requested delay of 900 becomes 900 to 1079
		// seconds; a false result from scheduling is only logged at debug level and is not
		// retried.
		boolean runAtTime = ScheduledRequestWorker.scheduleDelayedSync(context, isReminder, delay);
		
        if (!runAtTime && logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
        	logger.d("Failed to reschedule sync with delay after failure.");
		}

    }

    /**
     * Quits the lock thread when the object is collected; any exception from quit is swallowed so
     * finalization carries on.
     */
    @Override
    public void finalize() {
        try {
            syncLockThread.quit();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Blocks the calling thread until it holds syncLock; that same thread has to call
     * releaseSyncLock to free it.
     */
    @Override
    public void getSyncLock() {
       syncLock.lock();
    }

    @Override
    public void releaseSyncLock() {
        try {
            // Unlocks only when the calling thread owns the lock, so a release from a thread that
            // does not hold it does nothing instead of throwing.
            if (syncLock.isHeldByCurrentThread()) {
                syncLock.unlock();
            }
        } catch (Exception e) {
            CnCLogger.Log.e("Issue with releasing sync lock" + e.getMessage());
        }
    }

    /**
     * Runs on the lock thread to take syncLock for an external hash, retrying every 2 seconds
     * while that thread already holds the lock under another hash, and counts down the caller's
     * latch once it has taken the lock or failed.
     */
    private class SyncLockAcquirer implements Runnable {
        private String lockHash;
        private final CountDownLatch latch;

        public SyncLockAcquirer(String lockHash, CountDownLatch latch) {
            this.lockHash = lockHash;
            this.latch = latch;
        }
        @Override
        public void run() {
            synchronized (lockHandler) {
                boolean requeued = false;
                try {
                    // if the lock is already held here for a different hash, re-enqueue itself to run in 2s; otherwise take the lock
                    if (!syncLock.isLocked() || !syncLock.isHeldByCurrentThread() || lockHash == null || lockHash.equals(SyncManager.this.lockHash)) {
                        syncLock.lock();
                        // Records the owner hash; externalReleaseSyncLock must be given this same
                        // hash to unlock.
                        SyncManager.this.lockHash = lockHash;
                        //setup releasing the lock after a delay
                        lockHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lockHandler) {
                                    if (syncLock.isHeldByCurrentThread()) {
                                        SyncManager.this.lockHash = null;
                                        syncLock.unlock();
                                    }
                                }
                            }
                        }, 30000);

                    } else {
                        // Requeues with the same latch and skips the countdown, so the caller
                        // keeps waiting, up to its 30 second limit, until a later attempt takes
                        // the lock.
                        lockHandler.postDelayed(new SyncLockAcquirer(lockHash, latch), 2000);
                        requeued = true;
                        return;
                    }
                } catch (Exception e) {
                    CnCLogger.Log.e("Issue with acquiring sync lock" + e.getMessage());
                } finally {
                    try {
                        // The countdown also runs after an exception, so a failed acquisition
                        // still wakes the caller.
                        if (!requeued) latch.countDown();
                    } catch (IllegalMonitorStateException e) {
                        // ignore
                    }
                }
            }
        }

    }
    /**
     * Returns once the lock thread has taken the lock or after 30 seconds, whichever comes first.
     * The lock belongs to the lock thread, not the caller, so releaseSyncLock from the caller does
     * nothing; only externalReleaseSyncLock or the 30 second timer frees it.
     */
    @Override
    public void externalSyncLock(String hash) {
        CountDownLatch latch = new CountDownLatch(1);
        lockHandler.post(new SyncLockAcquirer(hash, latch));
        awaitLatch(latch, 30000);
    }

    /**
     * Unlocks only when the lock thread holds syncLock and the hash equals the stored one. A null
     * or different hash logs an error and leaves the lock to the automatic 30 second release; the
     * caller waits at most 5 seconds.
     */
    @Override
    public void externalReleaseSyncLock(String hash) {
        CountDownLatch latch = new CountDownLatch(1);
        lockHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lockHandler) {
                    try {
                        if (syncLock.isHeldByCurrentThread()) {
                            if (hash == null || !hash.equals(SyncManager.this.lockHash)) {
                                CnCLogger.Log.e("External Sync Lock Released on different hash to lock!");
                            } else {
                                SyncManager.this.lockHash = null;
                                syncLock.unlock();
                            }
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.e("Issue with releasing sync lock" + e.getMessage());
                    } finally {
                        try {
                            latch.countDown();
                        } catch (IllegalMonitorStateException e) {
                            // do nothing
                        }
                    }
                }
            }
        });

        awaitLatch(latch, 5000);
    }

    /**
     * Waits up to waitingPeriod milliseconds; a timeout returns silently and an interrupt is only
     * logged, so callers continue whether or not the handler work has finished.
     */
    void awaitLatch(CountDownLatch latch, long waitingPeriod) {
        try {
            latch.await(waitingPeriod, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CnCLogger.Log.e("Issue with waiting on lock handler" + e.getMessage());
        }
    }
    /**
     * With lockAlreadySet false, the method holds syncLock for its whole run and releases it in
     * finally. With true, the caller is expected to hold the lock already, and the settings are
     * refreshed instead. A disabled backplane or a non-positive authentication status returns
     * early and cancels any scheduled sync request.
     */
    @Override
    public void runSync(boolean isForcedSync, boolean isReminder, boolean lockAlreadySet) {
        String lastSyncTime = registryInstance.get("lsync");
        String lastSyncAttemptTime = registryInstance.get("lattempt");
        CnCLogger logger;
        CommonUtil.CnCLogLevel logLevel;

        if(!lockAlreadySet){
            logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.d("Locking for sync " + System.currentTimeMillis());
            }
            syncLock.lock();
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.d("Lock held for sync " + System.currentTimeMillis());
            }
        }
        else
            backplaneSettings.refresh();

        try{
            if(backplaneSettings.getBackplaneFeatureDisabled()) {
                logger = CnCLogger.Log;
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.d("Backplane Disabled - no need to sync.");
                }
                ScheduledRequestWorker.cancelSyncRequest(context);
                return;
            }

            if (backplaneSettings.getBackplaneAuthenticationStatus()<=0) {
                logger = CnCLogger.Log;
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.d("Not syncing as not registered");
                }
                // Not registered so no point in setting this.
                ScheduledRequestWorker.cancelSyncRequest(context);
                return;
            }

            long currentTime = clock.time();
            // Missing or unparseable stored times stay 0, which makes each elapsed-time check
            // below treat the last sync or attempt as long past.
            long lastSyncTimeLong = 0;
            long lastSyncAttempTimeLong = 0;

            if(lastSyncTime!=null) {
                try {
                    lastSyncTimeLong = Long.parseLong(lastSyncTime);
                } catch (NumberFormatException e) {
                    logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Issue reading last sync time for reminder");
                    }
                }
            }
            if(lastSyncAttemptTime!=null) {
                try {
                    lastSyncAttempTimeLong = Long.parseLong(lastSyncAttemptTime);
                } catch (NumberFormatException e) {
                    logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Issue reading last sync attempt time for reminder");
                    }
                }
            }
            // 6 hours since the last successful sync
            if (isReminder && !isForcedSync && ((currentTime - lastSyncTimeLong)<21600000L)){
                CnCLogger.Log.d("Reminder sync cancelled below max sync interval");
				// A reminder within 6 hours (21600000 ms) of the last success is downgraded to a
				// plain call, so unless it is forced it issues no request and schedules nothing.
				isReminder = false;
            }
            logger = CnCLogger.Log;
            logLevel = CommonUtil.CnCLogLevel.DEBUG ;
            if (logger.shouldLog(logLevel)){
                if(isReminder) logger.d("Running backplane sync on max interval rule");
            }

            // Determine the world at this point in time (15 minutes since the last attempt)
            long timeSinceLastAttempt = currentTime - lastSyncAttempTimeLong;
            // For example, a last attempt 10 minutes ago gives 600000 ms, which is under the
            // 900000 ms (15 minute) limit.
            boolean withinMinLimit = timeSinceLastAttempt < 900000L;

            // Do we need to issue a sync command
            boolean syncCommandRequired = (isForcedSync && !isReminder) || (isReminder && !withinMinLimit);
            // A forced non-reminder call needs a request regardless of timing, and a reminder,
            // forced or not, needs one only when the last attempt is at least 15 minutes old. A
            // reminder inside that window is rescheduled as a non-reminder after the elapsed
            // seconds plus 30, so 600000 ms gives 630 seconds before jitter.
            if (!syncCommandRequired && isReminder && withinMinLimit) {
                // We need to reset ourselves to run again in x seconds time since we missed this reminder
                scheduleApproxSync((timeSinceLastAttempt / 1000) + 30, false);
            }
            if (syncCommandRequired){
                // Check if we have connectivity to sync
                if (CommonUtil.NetworkHelpers.isConnected(context)) {
                    // Tag the network traffic of the sync
                    TrafficStats.setThreadStatsTag(-301989884);
                    // Runs the request with an empty Bundle and returns the parsed JSON that both
                    // the success check and commit use.
                    SyncRequest synchRequest = new SyncRequest(eventInstance);
                    JSONObject response = synchRequest.executeToJson(context, new Bundle());
                    if (!Request.isSuccess(response)) {
                        // the sync has failed in some respect
                        long nextRun = -1;
                        // nextRun stays -1 unless a case below sets a retry delay in seconds,
                        // which then schedules another sync after that delay plus jitter.
                        logger.w("Backplane sync failed: "+ Request.getResponseString(response));
                        String cause = null;
                        IEngVEvent event = InterfaceFactory.virtuosoEvent("general_error");
                        event.setCustom();
                        // getResponseStatusCode gives the HTTP status; a status of 200 with a
                        // failed response means the server reported an error code inside the JSON.
                        int errorCode = synchRequest.getResponseStatusCode(response);
                        if (errorCode == 200) {
                            // server code was OK, so there must be an issue with the JSON response
                            int responseCode = Request.getResponseCode(response);
                            switch (responseCode) {
                                case -1: // server internal error
                                    logger.w("Sync failed on a server internal error.");
                                    cause = "internal_error";
                                    break;
                                case -2: // Invalid request
                                    logger.w("Sync failed with invalid request reponse");
                                    cause = "invalid_request";
                                    break;
                                case -3: // User device login problem
                                    logger.i("Sync failed with invalid credentials");
                                    cause = "invalid_credentials";
                                    break;
                                case -5: // Device not registered
                                    logger.i("Sync failed with unregistered device");
                                    cause = "unregistered_device";
                                    break;
                                case -10001: // retry later
                                    // On a server request to retry, the retry comes after 900
                                    // seconds, or 120 when forced; no cause is set, so no error
                                    // event is raised.
                                    nextRun = 60 * 15;
                                    if (isForcedSync) nextRun = 60 * 2;
                                    break;
                                case -10000: // Unknown Status
                                    // Code -10000 is only logged: no cause, no event and no retry.
                                    logger.w("Sync failed on an unknown cause. Error code: " + responseCode);
                                    break;
                                default: // any other response code
                                    // Any other code becomes a cause such as
                                    // uncategorized_issue_-7 and raises an event, without a retry.
                                    cause = "uncategorized_issue_" + responseCode;
                                    break;
                            }
                        } else {
                            // HTTP status other than OK
                            if (errorCode == 598) {
                                // could not connect to the backplane
                                if(logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) logger.d("Sync could not connect");
                                // Status 598 marks the sync as failed in the registry and raises
                                // an event, but schedules no retry.
                                cause = "comms_fail";
                                registryInstance.set("lsyncfail", BACKPLANE_SYNC_FAILURE);
                            } else if (errorCode > 500) {
                                // default for server errors - try again in 12 hours
                                nextRun = 43200L;
                                // Statuses above 500 other than 598, such as 503, back off 43200
                                // seconds (12 hours) with cause server_response_503.
                                logger.w("Sync failed on server error - backing off for future attempt");
                                cause = "server_response_" + errorCode;
                            } else {
                                // any other status: log it and try again in 12 hours
                                logger.w("Sync failed on an error other than network connectivity or server 500. Error code: " + errorCode);
                                // Any remaining status other than 200, such as 404, also backs off
                                // 12 hours, with cause comms_fail_404.
                                nextRun = 43200L;
                                cause = "comms_fail_" + errorCode;
                            }
                        }
                        // Only failures with a cause raise a general_error event; the stored cause
                        // code is the HTTP status, so failures reported inside the JSON carry 200.
                        if (cause != null) {
                            HashMap<String, String> custom = new HashMap<>();
                            custom.put("general_error_cause_category", "SYNC");
                            custom.put("general_error_cause_code", "" + errorCode);
                            custom.put("general_error_cause_description", "Sync failed with reason " + cause);
                            event.setData(custom);
                            event.checkBearer();
                            eventInstance.addEvent(event);
                        }
                        // Now handle any re-scheduling of sync
                        if (nextRun >= 0) {
                            // The forced flag is passed as the reminder flag, so a retry after a
                            // forced sync runs as a reminder and one after an unforced sync does
                            // not.
                            scheduleApproxSync(nextRun, isForcedSync);

                        }
                    } else {
                        // sync succeeded
                        logger = CnCLogger.Log;
                        logger.d("Sync completed successfully");
                        // The success time comes from a second clock read after the request, while
                        // lattempt below stores the time captured before it.
                        registryInstance.set("lsync", Long.toString(clock.time()));
                        registryInstance.set("lsyncfail", null);

                        // Commit the results
                        synchRequest.commit(context, authority, response);


                    }
                } else {
                    // No connectivity
                    registryInstance.set("lsyncfail", BACKPLANE_SYNC_FAILURE);
                    // retry in a minute if we are forcing
                    if (isForcedSync) scheduleApproxSync(60, true);
                }
                // lattempt is written after every call that needed a request, whether it
                // succeeded, failed or had no network. Without a network, an unforced call
                // schedules no retry, while a forced one retries as a reminder after about 60
                // seconds plus jitter.
                registryInstance.set("lattempt", Long.toString(currentTime));
                // Expiry scheduling is refreshed after each such attempt.
                ExpiryWorker.scheduleNextExpiryInternal(context, authority, assetManager);
            } else {
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.d("No sync: force: " + isForcedSync + " reminder: " + isReminder + " minLimit: " + withinMinLimit);
                }
            }
        }
        finally{
            if(!lockAlreadySet){
                logger = CnCLogger.Log;
                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    logger.d("Lock released for sync " + System.currentTimeMillis());
                }
                // Unlocked only when this call took the lock itself at the start.
                syncLock.unlock();
            }
        }
    }
}

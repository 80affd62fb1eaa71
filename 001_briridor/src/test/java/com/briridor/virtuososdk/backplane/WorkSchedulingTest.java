/*
 * Checks that the scheduling helpers leave work in WorkManager: delayed syncs under one unique
 * work name, and the subscriptions' seed, sync and scan work under their tags. setUp initialises
 * WorkManager with an executor that runs each task on the calling thread, so an enqueue is done
 * before the query that follows it.
 */
package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.briridor.virtuososdk.subscriptions.SubscriptionsWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The work manager provider turns the sync and subscription requests into the work the code runs:
 * a delayed sync is enqueued as a reminder or a forced sync; the subscriptions seed, sync and scan
 * are enqueued under their tags.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkSchedulingTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        try {
            // Only the first test in a process initialises WorkManager; later calls throw
            // IllegalStateException and the first instance is kept.
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialised) {
            // one work manager a process
        }
    }

    private List<WorkInfo> byTag(String tag) throws Exception {
        // getWorkInfosByTag returns a future, and get() blocks until the query has finished.
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    @Test
    public void delayedSyncsAreEnqueuedAsReminderOrForcedAndCancelled() throws Exception {
        // true asks for the reminder kind of sync, with a delay of 60.
        assertTrue(ScheduledRequestWorker.scheduleDelayedSync(app, true, 60));
        List<WorkInfo> reminder = byTag(ScheduledRequestWorker.BACKPLANE_SYNC);
        assertEquals(1, reminder.size());
        assertEquals(WorkInfo.State.ENQUEUED, reminder.get(0).getState());

        // a forced sync replaces the scheduled one
        assertTrue(ScheduledRequestWorker.scheduleDelayedSync(app, false, 60));
        // Looked up by unique name rather than tag, since replaced work can still be listed in
        // another state; counting only enqueued entries shows the one that is live.
        List<WorkInfo> all = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ScheduledRequestWorker.BACKPLANE_SYNC).get();
        assertEquals(1, countEnqueued(all));

        // Cancelled work may still be listed, so the check counts enqueued entries rather than
        // using the list's size.
        ScheduledRequestWorker.cancelSyncRequest(app);
        all = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ScheduledRequestWorker.BACKPLANE_SYNC).get();
        assertEquals(0, countEnqueued(all));
    }

    private static int countEnqueued(List<WorkInfo> infos) {
        int n = 0;
        for (WorkInfo i : infos)
            if (i.getState() == WorkInfo.State.ENQUEUED)
                n++;
        return n;
    }

    @Test
    public void subscriptionRequestsReachTheirWorkers() throws Exception {
        // Each helper enqueues under its own tag: seed, subs and queue.
        SubscriptionsWorker.checkSubscriptionsSeeded(app);
        SubscriptionsWorker.scheduleSyncNow(app);
        SubscriptionsWorker.scheduleScanQueue(app);
        assertFalse(byTag("seed").isEmpty());
        assertFalse(byTag("subs").isEmpty());
        assertFalse(byTag("queue").isEmpty());
    }
}

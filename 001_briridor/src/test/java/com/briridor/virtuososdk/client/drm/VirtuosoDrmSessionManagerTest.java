/*
 * Drives the offline DRM session manager under Robolectric, with shadows for the device MediaDrm
 * and MediaCrypto and a host started by DrmTestHost before each test and stopped after it. Each
 * test builds a manager for one scheme UUID that posts its listener events to a dedicated
 * HandlerThread. Events records those callbacks so the test thread can wait on a latch. One test
 * opens a Widevine session with no stored keys, expects an error to arrive later and a state
 * change on close; the other expects a PlayReady manager to refuse the Widevine init data.
 */
package com.briridor.virtuososdk.client.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.virtuososdk.drm.DrmTestHost;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline DRM session manager a player uses, for an asset with no stored keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class VirtuosoDrmSessionManagerTest {

    // Listener the manager calls on the event thread; its fields are volatile and the error is
    // paired with a one-count latch, so the test thread sees what that thread wrote.
    static class Events implements VirtuosoDrmSessionManager.EventListener {
        final CountDownLatch errored = new CountDownLatch(1);
        volatile Exception error;
        volatile boolean keysLoaded;

        @Override
        public void onDrmKeysLoaded() {
            keysLoaded = true;
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {
            error = e;
            // Count down only after storing the error, so a waiter released by the latch already
            // finds it set.
            errored.countDown();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    // Widevine init data whose PSSH atom wraps a three-byte payload; no keys are stored for this
    // asset, so opening it cannot load any.
    private final VirtuosoDrmInitData widevine = new VirtuosoDrmInitData(new VirtuosoDrmInitData.SchemeInitData(
            UUIDS.WIDEVINE_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(UUIDS.WIDEVINE_UUID, new byte[] {7, 7, 7})));
    private HandlerThread eventThread;
    private Events events;

    @Before
    public void setUp() {
        DrmTestHost.start(context);
        // Callbacks run on their own looper thread, not the test thread, so the test can block on
        // the latch while they are delivered.
        eventThread = new HandlerThread("drm events");
        eventThread.start();
        events = new Events();
    }

    @After
    public void tearDown() {
        // Each test starts a new event thread, so it is quit here before the host is stopped.
        eventThread.quit();
        DrmTestHost.stop();
    }

    private VirtuosoDrmSessionManager manager(java.util.UUID scheme) throws UnsupportedDrmException {
        // Builds a manager for the given scheme and the test asset id, posting events through a
        // Handler on eventThread; the two null arguments are left unset.
        return new VirtuosoDrmSessionManager(context, scheme, "remote-asset-1", null, null,
                new Handler(eventThread.getLooper()), events);
    }

    @Test
    public void openWithoutStoredKeysEndsInTheErrorAndCloseReleases() throws Exception {
        VirtuosoDrmSessionManager manager = manager(UUIDS.WIDEVINE_UUID);
        assertTrue(manager.canOpen(widevine));

        IVirtuosoDrmSession<MediaCrypto> session = manager.open(widevine);
        assertNotNull(session);
        // open returns a session at once and the failure comes later on the event thread, so wait
        // up to ten seconds for it.
        assertTrue("no error reported", events.errored.await(10, TimeUnit.SECONDS));
        // No host licence manager is declared, so the default one has no licence URL to give.
        assertTrue(events.error instanceof NotImplementedException);
        assertFalse(events.keysLoaded);
        // After the error the session still reads state 0; closing it through the manager moves it
        // to 1.
        assertEquals(0, session.getState());

        manager.close(session);
        assertEquals(1, ((VirtuosoDrmSession) session).getState());
    }

    @Test
    public void cannotOpenASchemeTheDeviceLacks() throws Exception {
        // The check fails on the scheme alone, before any session is opened.
        assertFalse(manager(UUIDS.PLAYREADY_UUID).canOpen(widevine));
    }
}

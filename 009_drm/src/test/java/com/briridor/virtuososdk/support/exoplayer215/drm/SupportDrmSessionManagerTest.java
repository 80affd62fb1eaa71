/*
 * Checks that the session manager opens a DRM session from init data found in a stored DASH
 * asset's init segment, and that it reports the licence server's refusal through its event
 * listener. HostLicenseManager's static URL is pointed at a local licence server. The test then
 * finds the init.mp4 segment, parses it with DrmInitParserWrapper to collect init data, and checks
 * which init data the manager can open. It opens a session and pumps the main looper until an
 * error arrives, then asserts one licence request, one error and the session state; the finally
 * block stops the server.
 */
package com.briridor.virtuososdk.support.exoplayer215.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.Looper;

import com.briridor.exoplayer.DrmInitParserWrapper;
import com.briridor.stubs.drm.LicenseServerStandIn;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IVirtuosoDrmSession;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.drm.IDrmInitOutput;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A session for a stored Widevine DASH asset's init data (download/StoredAssets); the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class SupportDrmSessionManagerTest {

    @Test
    public void sessionForAStoredAssetsInitDataFetchesAndReportsTheRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenseServerStandIn licenceServer = new LicenseServerStandIn();
        // HostLicenseManager returns this static field as its acquisition URL, so it must be set
        // before the session is opened. Being static, it keeps its value for any later test in the
        // same JVM.
        HostLicenseManager.url = licenceServer.url();
        // Try-with-resources closes the stored assets before the finally block stops the licence
        // server.
        try (StoredAssets stored = new StoredAssets(app)) {
            VirtuosoSegmentedFile asset = stored.dash("wv-1", true);
            assertEquals(UUIDS.WIDEVINE_UUID, UUID.fromString(asset.contentProtectionUuid()));

            // the init data as a player finds it in the stored init segment
            String init = null;
            // Keeps the last segment path ending in init.mp4 and skips null paths; if no segment
            // matches, the assertNotNull below fails.
            for (ISegment segment : asset.getSegments(app)) {
                String path = ((IEngVirtuosoFileSegment) segment).internalFilePath();
                if (path != null && path.endsWith("init.mp4")) init = path;
            }
            assertNotNull(init);
            // A thread-safe list, so parser callbacks from any thread can add to it.
            List<VirtuosoDrmInitData> found = new CopyOnWriteArrayList<>();
            new DrmInitParserWrapper(new IDrmInitOutput() {
                public void onError(Exception e) { }
                public void locatedDrmInitData(VirtuosoDrmInitData drmInitData) { found.add(drmInitData); }
                public void parseComplete() { }
            }, app).parseFilePath(init);
            // Reads the result right after parseFilePath returns, so the test relies on the parse
            // reporting before it returns; if nothing was found, get(0) throws
            // IndexOutOfBoundsException.
            VirtuosoDrmInitData widevine = found.get(0);

            List<Exception> errors = new CopyOnWriteArrayList<>();
            // The handler is on the main looper, so listener events are delivered only when the
            // polling loop below idles that looper.
            SupportDrmSessionManager manager = new SupportDrmSessionManager(app, UUID.fromString(asset.contentProtectionUuid()),
                    asset, null, Looper.getMainLooper(), new Handler(Looper.getMainLooper()), new SupportDrmSessionManager.EventListener() {
                        public void onDrmKeysLoaded() {}
                        public void onDrmSessionManagerError(Exception e) { errors.add(e); }
                    });
            // A real PSSH atom is built from the stored data but wrapped under two random scheme
            // UUIDs, so only the UUIDs differ from the parsed init data.
            byte[] pssh = PsshAtomUtil.buildPsshAtom(UUIDS.WIDEVINE_UUID, StoredAssets.PSSH_DATA);
            VirtuosoDrmInitData other = new VirtuosoDrmInitData(
                    new VirtuosoDrmInitData.SchemeInitData(UUID.randomUUID(), "video/mp4", pssh),
                    new VirtuosoDrmInitData.SchemeInitData(UUID.randomUUID(), "video/mp4", pssh));
            assertTrue(manager.canOpen(widevine));
            assertFalse(manager.canOpen(other));

            IVirtuosoDrmSession<MediaCrypto> session = manager.open(widevine);
            // Polls at most 500 times with 20 ms sleeps, about 10 s in all, and stops as soon as
            // an error is reported; if none arrives, the error count assertion fails.
            for (int i = 0; i < 500 && errors.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Exactly one licence request: the refusal is reported once within the polling window,
            // with no second request.
            assertEquals(1, licenceServer.received().size());
            assertEquals(1, errors.size());
            assertEquals(1, session.getState());
            // The session is closed through the manager that opened it.
            manager.close(session);
        } finally {
            licenceServer.stop();
        }
    }
}

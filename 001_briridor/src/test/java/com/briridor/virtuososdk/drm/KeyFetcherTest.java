package com.briridor.virtuososdk.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.briridor.stubs.drm.LicenseServerStandIn;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Offline key fetch for a protected asset, against the licence-server stand-in that refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class KeyFetcherTest {

    /** The host app's licence manager: it names the licence server. */
    static class HostLicenseManager extends LicenseManager {
        final String url;

        HostLicenseManager(String url) {
            this.url = url;
        }

        @Override
        public String getLicenseAcquistionUrl() {
            return url;
        }
    }

    /** Records the one response a fetch gives; implements the fetcher's short form as the SDK does. */
    static class Response implements KeyFetcher.KeyResponseHandler {
        /**
         * A count of one: a second callback would overwrite the fields, while the latch stays at
         * zero.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String atomData;
        byte[] keyId;
        Exception error;
        int failureClass;

        @Override
        public void onKeyResponse(String atomData, byte[] keyId, Exception e, int failureClass) {
            this.atomData = atomData;
            this.keyId = keyId;
            this.error = e;
            this.failureClass = failureClass;
            done.countDown();
        }

        @Override
        public void onProvisioned() {}
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private LicenseServerStandIn licenceServer;
    private MockWebServer media;

    @Before
    public void setUp() throws IOException {
        licenceServer = new LicenseServerStandIn();
        media = new MockWebServer();
        // Port 0 picks any free port, and each fetch builds its URL from getPort.
        media.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        licenceServer.stop();
        media.shutdown();
    }

    private Response fetchInitSegment(byte[] initSegment) throws Exception {
        // Only one response is queued, for the single download of the segment.
        media.enqueue(new MockResponse().setBody(new Buffer().write(initSegment)));
        Response response = new Response();
        KeyFetcher fetcher = new KeyFetcher(context, UUIDS.WIDEVINE_UUID,
                new HostLicenseManager(licenceServer.url()).withAssetId("asset-1"), response, null);
        try {
            fetcher.fetch("http://127.0.0.1:" + media.getPort() + "/asset-1/init.mp4", new FragmentedMp4Extractor());
            // The callback may arrive on another thread. If ten seconds pass without it, the test
            // fails instead of hanging.
            assertTrue("no key response", response.done.await(10, TimeUnit.SECONDS));
        } finally {
            // Closed in finally, so a failed wait does not leave the fetcher open.
            fetcher.close();
        }
        return response;
    }

    @Test
    public void keyRequestFromInitSegmentPsshGoesToHostLicenceUrlAndRefusalIsReported() throws Exception {
        byte[] widevineData = {0x12, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        Response response = fetchInitSegment(InitSegment.withPssh(UUIDS.WIDEVINE_UUID, widevineData));

        assertEquals(1, licenceServer.received().size());
        LicenseServerStandIn.Received request = licenceServer.received().get(0);
        assertEquals("POST", request.method);
        assertEquals("/license", request.path);
        assertEquals("application/octet-stream", request.contentType);
        // The body is the whole pssh atom, not just its data. Since the shadow key request carries
        // the init data unchanged, the fetcher must have passed the whole atom.
        assertArrayEquals(PsshAtomUtil.buildPsshAtom(UUIDS.WIDEVINE_UUID, widevineData), request.body);

        // A refusal reaches the handler as an IOException with the I/O failure class and with no
        // atom or key id.
        assertTrue(response.error instanceof IOException);
        assertEquals(KeyFetcher.FAILURE_CLASS_IO_ISSUE, response.failureClass);
        assertNull(response.atomData);
        assertNull(response.keyId);
    }

    @Test
    public void initSegmentWithoutTheSchemeIsReportedUnsupportedWithoutARequest() throws Exception {
        // Only a PlayReady pssh is present, and the shadows support Widevine alone. The fetcher
        // must fail with an IllegalStateException and the unsupported class before any request is
        // sent.
        Response response = fetchInitSegment(InitSegment.withPssh(UUIDS.PLAYREADY_UUID, new byte[] {1, 2, 3}));

        assertEquals(KeyFetcher.FAILURE_CLASS_UNSUPPORTED, response.failureClass);
        assertTrue(response.error instanceof IllegalStateException);
        assertEquals(0, licenceServer.received().size());
    }
}

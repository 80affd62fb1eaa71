/*
 * Sends an ad tracking request to a loopback MockWebServer that answers 503 the first time and 200
 * the second. ImpressionTask runs synchronously on the test thread. The failed request leaves the
 * impression stored through the content provider registered under the host's authority.
 * batchProcessImpressions then resends it and removes the stored row. Other tests reuse
 * hostAuthority to write the provider authority into the app's manifest meta-data before
 * CommonUtil reads it.
 */
package com.briridor.virtuososdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briridor.virtuososdk.database.impl.provider.VirtuosoContentProvider;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tracking URL is requested; when the server fails, the impression is kept and the worker's batch sends it again. */
@RunWith(RobolectricTestRunner.class)
public class AdImpressionTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The host's meta-data naming the provider authority. */
    public static void hostAuthority(android.content.Context context) {
        android.content.pm.ApplicationInfo app = org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The package's meta-data bundle can be null under Robolectric, so one is created before
        // the key is put.
        if (app.metaData == null) app.metaData = new android.os.Bundle();
        app.metaData.putString("com.briridor.virtuososdk.client.pckg", "com.briridor.virtuososdk.test.provider");
    }

    @Test
    public void aFailedImpressionIsKeptAndResent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        hostAuthority(context);
        CommonUtil.setApplicationContext(context);
        // Read after hostAuthority and setApplicationContext, so it reflects the meta-data just
        // written; the provider is then registered under that same authority.
        String authority = CommonUtil.getAuthority(context);
        Robolectric.setupContentProvider(VirtuosoContentProvider.class, authority);
        String url = server.url("/track/start?ad=1").toString();
        // Responses are served in order: the first request gets 503 and the retry gets 200.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(200));

        AdImpressionSender sender = new AdImpressionSender(context);
        new AdImpressionSender.ImpressionTask(sender,
                new VirtuosoAdImpression(url, context.getContentResolver(), authority)).run();
        // takeRequest waits up to five seconds for the first request; the path with its query must
        // arrive unchanged.
        assertEquals("/track/start?ad=1", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // One stored impression shows that the 503 did not discard it.
        assertEquals(1, VirtuosoAdImpression.loadAll().size());

        // The retry worker's pass: delivered now, so the stored impression is removed.
        assertTrue(sender.batchProcessImpressions());
        // The resent request carries the same path and query, so the stored row kept the full URL.
        assertEquals("/track/start?ad=1", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(0, VirtuosoAdImpression.loadAll().size());
    }
}

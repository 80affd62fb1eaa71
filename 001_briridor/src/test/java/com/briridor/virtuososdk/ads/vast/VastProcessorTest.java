/*
 * Serves VAST documents from a loopback MockWebServer and runs VastProcessor synchronously for a
 * fake asset made with a dynamic proxy. The observer appends each parsed ad or error code to
 * results, so each test checks that one list. A well-formed linear ad must give one IVideoAd, one
 * active Advert row for asset id 5 and a media download queue row. The download-state test pushes
 * that queue row's saved state through the downloader's nested observer wrapper. It then checks
 * that the row is updated and off the queue. A malformed document must report only error code 3.
 */
package com.briridor.virtuososdk.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.ads.AdImpressionTest;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.database.impl.provider.VirtuosoContentProvider;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A VAST document served on loopback is stored for the asset; a malformed one ends in error 3. */
@RunWith(RobolectricTestRunner.class)
public class VastProcessorTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds IVideoAd objects on success and Integer error codes on error, in the order the
     * observer is called.
     */
    private final List<Object> results = new ArrayList<>();
    private String authority;

    private final VastProcessor.VastParserObserver observer = new VastProcessor.VastParserObserver() {
        @Override public void onVastParseComplete(URL url, IEngVAsset asset, List<IVideoAd> videoAds) { results.addAll(videoAds); }
        @Override public void onError(int errorCode, String errorMessage, IEngVAsset asset) { results.add(errorCode); }
    };

    private static IEngVAsset asset() {
        // The proxy answers getId with 5 and getAssetId with asset5; every other method returns
        // the zero value of its primitive return type, or null, so unboxing a primitive result
        // never meets null.
        return (IEngVAsset) Proxy.newProxyInstance(IEngVAsset.class.getClassLoader(), new Class<?>[] {IEngVAsset.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getId": return 5;
                case "getAssetId": return "asset5";
                default:
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    if (r == double.class) return 0.0;
                    return null;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdImpressionTest.hostAuthority(context);
        CommonUtil.setApplicationContext(context);
        authority = CommonUtil.getAuthority(context);
        // Registered before the server starts and before any parse, so rows written during parsing
        // reach this provider.
        Robolectric.setupContentProvider(VirtuosoContentProvider.class, authority);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Serves a VAST document with one linear ad; returns its media file's URL. */
    private String serveLinearAd() {
        // The media URL is made before enqueueing so the document can embed it.
        String media = server.url("/ad1.mp4").toString();
        // The single enqueued response answers the next request, the /vast fetch; CDATA keeps the
        // URLs as written.
        server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad id=\"ad1\"><InLine><AdSystem>s</AdSystem>"
                + "<AdTitle>t</AdTitle><Impression><![CDATA[" + server.url("/imp") + "]]></Impression><Creatives>"
                + "<Creative id=\"c1\"><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
                + media + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"));
        return media;
    }

    @Test
    public void aLinearAdIsStoredForTheAsset() throws Exception {
        String media = serveLinearAd();
        // Synchronous, so the observer has already run when the assertions begin.
        new VastProcessor().parseAdsForAssetSynchronous(server.url("/vast").url(), asset(), observer);

        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof IVideoAd);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Advert.Columns.CONTENT_URI(authority),
                Advert.DEFAULT_PROJECTION, "assetid=? AND inactive=0", new String[] {"5"}, null)) {
            assertEquals(1, c.getCount());
        }
        VirtuosoVideoAd.VirtuosoAdCreative creative = ((VirtuosoVideoAd) results.get(0)).getInternalCreatives().get(0);
        // Compared after trim, so any whitespace around the stored URL does not count.
        assertEquals(media, creative.getMediaFile().getAssetURL().trim());
    }

    /** The ad media download queue's row for the URL, as the fetcher takes it, or null. */
    private VirtuosoAdMediaFile queuedAdMedia(String url) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority), AdVideoCache.DEFAULT_PROJECTION, "assetUrl=?", new String[] {url}, null)) {
            // Built from the cursor's first row only; try-with-resources closes the cursor after
            // the object is made.
            return c.moveToFirst() ? new VirtuosoAdMediaFile(c) : null;
        }
    }

    @Test
    public void theDownloadersSavedAdMediaStateReachesItsRowAndTakesItOffTheQueue() throws Exception {
        String media = serveLinearAd();
        new VastProcessor().parseAdsForAssetSynchronous(server.url("/vast").url(), asset(), observer);
        // The parse must have put the linear ad's media file on the download queue.
        VirtuosoAdMediaFile file = queuedAdMedia(media);
        assertNotNull("the stored ad media is queued", file);

        // the download thread ends it (not pending, status 11) and saves its state through the
        // observer the downloader wraps around the fetcher for a secondary item
        file.setPending(false);
        file.setDownloadStatus(11);
        Bundle saved = new Bundle();
        saved.putParcelable("virtuoso_file", file);
        // ObserverImpl is nested in DownloaderImpl and reached by reflection; its constructor
        // takes a secondary observer, here an AdVideoFetcher built with null, and a primary
        // observer, here null.
        Constructor<?> wrapper = Class.forName(DownloaderImpl.class.getName() + "$ObserverImpl").getDeclaredConstructor(
                DownloaderInterfaces.SecondaryDownloaderObserver.class, DownloaderInterfaces.DownloaderObserver.class);
        wrapper.setAccessible(true);
        ((DownloaderInterfaces.DownloaderObserver) wrapper.newInstance(new AdVideoFetcher(null), null)).saveFileState(null, saved, true);

        // Queried by row id through the cache's content URI rather than the queue URI, so the row
        // is found whether or not it is still queued.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AdVideoCache.Columns.CONTENT_URI(authority),
                new String[] {"errorType", "pending"}, "_id=?", new String[] {String.valueOf(file.getId())}, null)) {
            assertTrue(c.moveToFirst());
            // errorType holds the 11 set as download status, and pending holds 0.
            assertEquals(11, c.getInt(0));
            assertEquals(0, c.getInt(1));
        }
        assertNull("a row no longer pending is not taken again", queuedAdMedia(media));
    }

    @Test
    public void aMalformedDocumentEndsInError3() {
        // InLine is never closed before </Ad>, so the XML is not well formed.
        server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad id=\"1\"><InLine></Ad></VAST>"));
        new VastProcessor().parseAdsForAssetSynchronous(server.url("/vast").url(), asset(), observer);
        // Equality with List.of(3) means the observer got error 3 once and no ads.
        assertEquals(List.of(3), results);
    }
}

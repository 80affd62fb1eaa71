/*
 * Robolectric tests that run an HLS download end to end and then read the result back through
 * storage, the playback proxy and the bound service. setUp starts a fresh process, fakes free
 * storage and a charged battery, and starts a loopback origin that serves a master playlist, a VOD
 * media playlist and three segment bodies. It then starts Virtuoso and builds the service from the
 * start Intent the client sent. parsedAsset has the manifest parser make and queue the asset, and
 * downloadedAsset hands it to StoredAssets.download. The bodies list and the slowOrigin flag are
 * shared between the test thread and the origin's dispatcher. tearDown clears the static and
 * process-wide state a test leaves behind, so the next test starts clean.
 */
package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.briridor.virtuososdk.download.StoredAssets.call;
import static com.briridor.virtuososdk.download.StoredAssets.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.host.FreshProcess;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.ManifestParseManager;
import com.briridor.virtuososdk.proxy.VirtuosoQueueDispatcher;
import com.briridor.virtuososdk.proxy.VirtuosoServerResponse;
import com.briridor.virtuososdk.proxy.VirtuosoWebServer;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * An HLS asset downloaded by the running service's engine, behind the licence check: the asset is
 * made and queued by the manifest parser from an origin on loopback, and its segments are given to
 * the engine's download thread directly (the per-segment permission check refuses without a
 * session). Then its playback through the proxy, and the engine's status and throughput as the
 * client reads them through the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentedDownloadTest {
    /**
     * The provider authority given to the parser; the proxy's playlist URLs end with it, and the
     * playback test matches on that.
     */
    static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";
    static final int SEGMENTS = 3;
    static final Class<?> DISPATCHER;
    static {
        try {
            // The dispatcher class is loaded by name and reached only through reflection; if it
            // cannot be found, class initialisation throws an AssertionError and every test fails.
            DISPATCHER = Class.forName("com.briridor.virtuososdk.service.ProxyRequestDispatcher");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer origin = new MockWebServer();
    final VirtuosoWebServer proxy = new VirtuosoWebServer();
    final OkHttpClient player = new OkHttpClient();
    /**
     * Filled in setUp; the origin serves these bytes, and the tests compare stored files and proxy
     * replies against them.
     */
    final List<byte[]> bodies = new ArrayList<>();
    /**
     * Volatile because the origin's dispatcher reads it on MockWebServer's thread, while the test
     * thread sets it.
     */
    volatile boolean slowOrigin;
    Virtuoso virtuoso;
    VirtuosoService service;

    /**
     * Runs the tasks queued on the main looper so far, so messages the SDK posted there take
     * effect before the next step or assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh process (host/FreshProcess), the host's start, and the service it starts. */
    @Before
    public void setUp() throws Exception {
        FreshProcess.start(app);
        // Registers "/" with 1,048,576 blocks, of which 524,288 are free and 524,288 available, so
        // storage checks see half the volume free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // Sticky battery state: level 90 of scale 100, which is 90 percent, plugged in on AC, for
        // any check that reads the sticky intent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));

        for (int s = 0; s < SEGMENTS; s++) {
            // Bodies of 40,000, 40,001 and 40,002 bytes, each byte being (byte) (i * (s + 3)); for
            // example s = 0, i = 100 gives 300, which truncates to 44. Each segment differs, so a
            // mix-up fails the array comparison.
            byte[] body = new byte[40_000 + s];
            for (int i = 0; i < body.length; i++) body[i] = (byte) (i * (s + 3));
            bodies.add(body);
        }
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // A single variant whose relative URI low/index.m3u8 resolves against /hls/ to the
                // media playlist below.
                if (path.equals("/hls/master.m3u8")) {
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=640x360\nlow/index.m3u8\n");
                }
                if (path.equals("/hls/low/index.m3u8")) {
                    // A VOD media playlist closed by ENDLIST, with SEGMENTS entries of 4 s each,
                    // named seg0.ts onward.
                    StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                    for (int s = 0; s < SEGMENTS; s++) m.append("#EXTINF:4.0,\nseg").append(s).append(".ts\n");
                    return new MockResponse().setBody(m.append("#EXT-X-ENDLIST\n").toString());
                }
                for (int s = 0; s < SEGMENTS; s++) {
                    if (path.equals("/hls/low/seg" + s + ".ts")) {
                        MockResponse r = new MockResponse().setHeader("Content-Type", "video/MP2T").setBody(new Buffer().write(bodies.get(s)));
                        // When slowOrigin is set, at most 16,000 bytes go out per 250 ms period; a
                        // 40,000-byte body goes in three chunks with pauses between them.
                        return slowOrigin ? r.throttleBody(16_000, 250, TimeUnit.MILLISECONDS) : r;
                    }
                }
                // Any other path gets a 404, so a wrong URL fails at once rather than waiting.
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 makes the origin take a free port on loopback; origin.url(...) then gives the
        // real address.
        origin.start(InetAddress.getByName("127.0.0.1"), 0);

        virtuoso = new Virtuoso(app);
        virtuoso.onResume();
        idle();
        // Resuming the client asks to start the service; the shadow records that Intent, and it is
        // used to build the real service with create and startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        service = FreshProcess.settled(() -> Robolectric.buildService(VirtuosoService.class, started).create().startCommand(0, 1).get());
        idle();
    }

    @After
    public void tearDown() throws Exception {
        origin.shutdown();
        proxy.close();
        // The field is static, set through a null target, and the playback test sets it; clearing
        // it keeps the asset out of later tests in the same JVM.
        Field playing = DISPATCHER.getDeclaredField("currentSegmentedFile");
        playing.setAccessible(true);
        playing.set(null, null);
        CommonUtil.setProxy(null);
        com.briridor.virtuososdk.database.impl.VSdkDb.release();
    }

    /** The asset as the parser makes it from the master manifest, queued. */
    VirtuosoSegmentedFile parsedAsset() throws Exception {
        // The row is created first with the master URL, the parser then fills it from the
        // manifest, and the asset is re-read by uuid so the caller sees the parsed state, such as
        // the total segment count.
        IInternalAssetManager assets = CommonUtil.getDIAssetHelper().getAssetManager();
        URL master = new URL(origin.url("/hls/master.m3u8").toString());
        HLSAssetBuilder.HLSAssetParams params = new HLSAssetBuilder().assetId("hls-1").manifestUrl(master)
                .desiredVideoBitrate(1_000_000).addToQueue(true).build();
        VirtuosoSegmentedFile file = assets.createHLSSegmentedAsset("hls-1", master.toString(), null, false, true, false, 0, 0);
        ManifestParseManager parser = new ManifestParseManager(app, AUTHORITY, CommonUtil.getDIAssetHelper().getSettings(), assets, null);
        parser.virtuosoHLSFileFromManifestAsync(file, new HlsIterativeParserObserver.VirtuosoManifestProcessorState(params, null), master, 2);
        return (VirtuosoSegmentedFile) assets.get(file.getUuid());
    }

    /** The parsed asset's segments downloaded by the service's engine, past its permission checks. */
    VirtuosoSegmentedFile downloadedAsset() throws Exception {
        VirtuosoSegmentedFile asset = parsedAsset();
        assertEquals(SEGMENTS, asset.getTotalSegments());
        assertEquals(1, virtuoso.getAssetManager().getQueue().size());

        // StoredAssets.download stands in for the engine's permission-checked path; the looper is
        // idled afterwards so work the completion posted to the main thread can run.
        StoredAssets.download(app, service, asset);
        idle();
        return asset;
    }

    @Test
    public void anHlsAssetsSegmentsDownloadToDiskAndTheRowsAndObserversRecordIt() throws Exception {
        // A copy-on-write list, so callbacks may add entries from another thread while the test
        // thread reads it.
        List<String> heard = new CopyOnWriteArrayList<>();
        virtuoso.addObserver(new Observers.IQueueObserver() {
            @Override public void engineStartedDownloadingAsset(IIdentifier i) { heard.add("start"); }
            @Override public void enginePerformedProgressUpdateDuringDownload(IIdentifier i) { heard.add("progress"); }
            @Override public void engineCompletedDownloadingAsset(IIdentifier i) { heard.add("complete " + i.getUuid()); }
            @Override public void engineEncounteredErrorDownloadingAsset(IIdentifier i) { heard.add("error"); }
            @Override public void engineUpdatedQueue() { }
            @Override public void engineEncounteredErrorParsingAsset(String url) { heard.add("parse error"); }
        });
        VirtuosoSegmentedFile asset = downloadedAsset();
        // Polls up to 50 times, 100 ms apart (about 5 s), until a "complete" entry appears, idling
        // the looper each round so callbacks queued there can run.
        for (int i = 0; i < 50 && !heard.toString().contains("complete"); i++) {
            idle();
            Thread.sleep(100);
        }

        List<ISegment> rows = asset.getSegments(app);
        assertEquals(SEGMENTS, rows.size());
        for (int s = 0; s < SEGMENTS; s++) {
            IEngVirtuosoFileSegment row = (IEngVirtuosoFileSegment) rows.get(s);
            // 10 is the status every downloaded row must show; the file at its internal path must
            // hold exactly the bytes served for that segment, with the path as the failure
            // message.
            assertEquals(10, row.getDownloadStatus());
            assertArrayEquals(row.internalFilePath(), bodies.get(s), Files.readAllBytes(new File(row.internalFilePath()).toPath()));
        }
        // The asset row must show the same status 10, the observers must have heard completion for
        // this uuid, and the queue must now be empty.
        assertEquals(10, ((com.briridor.virtuososdk.client.IAsset) CommonUtil.getDIAssetHelper().getAssetManager().get(asset.getUuid())).getDownloadStatus());
        assertTrue("observers heard " + heard, heard.contains("complete " + asset.getUuid()));
        assertEquals(0, virtuoso.getAssetManager().getQueue().size());
    }

    @Test
    public void aStoredHlsAssetPlaysThroughTheProxyPastThePlayCheck() throws Exception {
        VirtuosoSegmentedFile asset = downloadedAsset();
        // the proxy service's dispatcher, served on loopback as the service's server thread serves it
        VirtuosoQueueDispatcher dispatcher = (VirtuosoQueueDispatcher) field(Robolectric.buildService(VirtuosoClientHTTPService.class)
                .create().get(), VirtuosoClientHTTPService.class, "requestHandler");
        proxy.setDispatcher(dispatcher);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        proxy.start(loopback, 0);
        // Giving the dispatcher the port and address makes it build URLs against this server;
        // getHTTPProxyBaseUri then reports exactly that base.
        call(dispatcher, DISPATCHER, "setPort", new Class<?>[]{int.class}, proxy.getPort());
        call(dispatcher, DISPATCHER, "setHostAddress", new Class<?>[]{InetAddress.class}, loopback);
        String base = virtuoso.getHTTPProxyBaseUri();
        assertEquals("http://127.0.0.1:" + proxy.getPort(), base);

        // no licence session: the asset may not play, so it gives no playback URL and the proxy refuses its playlist
        assertNull(asset.getPlaybackURL());
        // The playlist URL is built directly through createPlaylistFile because getPlaybackURL
        // returns null without a session.
        String playlist = (String) call(asset, VirtuosoSegmentedFile.class, "createPlaylistFile", new Class<?>[]{String.class},
                VirtuosoContentBox.getProxyServiceBase());
        assertTrue(playlist, playlist.startsWith(base + "/") && playlist.endsWith("/" + AUTHORITY + "/playlist.m3u8"));
        assertEquals(403, get(playlist, null).code);

        // past the check: the master playlist as the proxy sends it, its variant pointing at the proxy
        File folder = new File(new URL(playlist).getPath()).getParentFile().getParentFile();
        VirtuosoServerResponse master = new VirtuosoServerResponse();
        call(dispatcher, DISPATCHER, "sendMasterPlaylist", new Class<?>[]{VirtuosoServerResponse.class,
                File.class, String.class, String.class, String.class}, master, folder, asset.getUuid(), base, AUTHORITY);
        // sendMasterPlaylist writes into the response object instead of onto a socket, so the text
        // is read from its private body buffer.
        String text = ((Buffer) field(master, VirtuosoServerResponse.class, "body")).readUtf8();
        String media = base + folder.getPath() + "/" + AUTHORITY + ".m3u8?type=2";
        assertTrue(text, text.startsWith("#EXTM3U") && text.contains("#EXT-X-STREAM-INF:BANDWIDTH=800000"));
        assertTrue(text, text.contains(media));
        // the media playlist meets the same check; its segment list is made inline behind it
        assertEquals(403, get(media, null).code);

        // past that check the proxy plays this asset: its segments are served from the stored bytes,
        // at the URLs the media playlist gives them (the proxy address and the segment's path)
        Field playing = DISPATCHER.getDeclaredField("currentSegmentedFile");
        playing.setAccessible(true);
        // Setting the static current asset stands for the state past the play check; tearDown
        // resets it.
        playing.set(null, CommonUtil.getDIAssetHelper().getAssetManager().get(asset.getUuid()));
        IEngVirtuosoFileSegment first = (IEngVirtuosoFileSegment) asset.getSegments(app).get(0);
        // segmentFilePath is static, hence the null target; its path appended to the base gives
        // the URL the media playlist would list.
        String segment = base + call(null, DISPATCHER, "segmentFilePath", new Class<?>[]{IEngVirtuosoFileSegment.class}, first);
        Reply whole = get(segment, null);
        assertEquals(200, whole.code);
        assertArrayEquals(bodies.get(0), whole.body);
        // The range 10-19 is inclusive, so 10 bytes come back with a 206; copyOfRange(10, 20)
        // matches, since its end is exclusive.
        Reply part = get(segment, "bytes=10-19");
        assertEquals(206, part.code);
        assertArrayEquals(Arrays.copyOfRange(bodies.get(0), 10, 20), part.body);
    }

    /**
     * Status and body are copied out so they survive the response being closed.
     */
    static class Reply {
        int code;
        byte[] body;
    }

    Reply get(String url, String range) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        // try-with-resources closes the response after the body is read in full; Range is sent
        // only when one is given.
        try (Response r = player.newCall(request.build()).execute()) {
            Reply reply = new Reply();
            reply.code = r.code();
            reply.body = r.body().bytes();
            return reply;
        }
    }

    @Test
    public void engineStatusAndThroughputReachTheClientThroughTheBoundService() throws Exception {
        // Maps the bind for that component to the binder the running service returns for the
        // START_SERVICE action, so client.bind reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class),
                service.onBind(new Intent(app, VirtuosoService.class).setAction("virtuoso.intent.action.START_SERVICE")));
        IService client = virtuoso.getService();
        assertTrue(client.bind());
        idle();
        assertTrue(client.isBound());
        DownloaderImpl downloader = (DownloaderImpl) field(service, VirtuosoService.class, "downloader");
        // Before any download, the engine's state and the status the client reads are both 1.
        assertEquals(1, downloader.state());
        assertEquals(1, client.getStatus());

        slowOrigin = true;   // about two seconds for the three segments
        downloadedAsset();
        // The rates are read straight after the download; the slowed origin makes it last long
        // enough for each rate to be above zero.
        double overall = client.getOverallThroughput(), windowed = client.getWindowedThroughput(), current = client.getCurrentThroughput();
        assertTrue("overall " + overall, overall > 0);
        assertTrue("windowed " + windowed, windowed > 0);
        assertTrue("current " + current, current > 0);
        // A delta of 0 demands exact equality, since the client reads the engine's own values
        // through the service; the windowed rate is only checked to be positive.
        assertEquals(downloader.overallThroughput().mbs(), overall, 0);
        assertEquals(downloader.currentThroughput().mbs(), current, 0);

        client.pauseDownloads();
        // Waits up to 50 × 50 ms (2.5 s) for the engine to reach state 2 after the pause, then
        // expects the client to report 2 as well.
        for (int i = 0; i < 50 && downloader.state() != 2; i++) Thread.sleep(50);
        assertEquals(2, client.getStatus());
    }
}

package com.briridor.virtuososdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.host.FreshProcess;
import com.briridor.virtuososdk.drm.InitSegment;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Downloaded assets as a host has them, for the tests of the library and of the player modules: a
 * fresh process (FreshProcess), new Virtuoso(context), and HLS and DASH (clear or Widevine) assets
 * made through its asset manager from an origin on loopback, whose segments the service's engine
 * downloads behind its permission checks. Past the playback check only the gated answers are stood
 * in: {@link #playable} answers isPlayable and getPlaybackURL (the asset's own playlist at the proxy
 * base); every other call reaches the stored asset.
 */
public final class StoredAssets implements AutoCloseable {
    /** The Widevine pssh data in the DASH asset's init segment. */
    public static final byte[] PSSH_DATA = {9, 8, 7, 6};
    static final int SEGMENTS = 2;
    static final String TEMPLATE = "<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\""
            + " media=\"$RepresentationID$/seg-$Number$.m4s\" startNumber=\"1\"/>";

    /** A DAI stream answer: a 4 s mid-roll at 4 s on the HLS master, verification pings to /verify/ on the origin. */
    static final String DAI = "{\"stream_id\":\"s1\",\"total_duration\":8,\"content_duration\":4,\"valid_for\":\"1h0m0s\","
            + "\"hls_master_playlist\":\"%1$shls/master.m3u8\",\"media_verification_url\":\"%1$sverify/\",\"ad_breaks\":["
            + "{\"start\":4,\"duration\":4,\"type\":\"mid\",\"ads\":[{\"seq\":1,\"duration\":4,\"ad_id\":\"m1\"}]}]}";

    public final Application app;
    public final Virtuoso virtuoso;
    public final MockWebServer origin = new MockWebServer();
    private final VirtuosoService service;

    public StoredAssets(Application app) throws Exception {
        this.app = app;
        FreshProcess.start(app);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        origin.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/hls/dai")) {
                    return new MockResponse().setBody(String.format(DAI, origin.url("/")));
                }
                return served(request.getPath());
            }
        });
        origin.start(InetAddress.getByName("127.0.0.1"), 0);
        virtuoso = new Virtuoso(app);
        service = Robolectric.buildService(VirtuosoService.class).create().get();
        // the parser observers' bind reaches the running service
        Intent observe = new Intent("android.intent.action.OBSERVE_PARSER").setComponent(new ComponentName(app, VirtuosoService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(observe, observe.getComponent(), service.onBind(observe));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MockResponse served(String path) {
        if (path.equals("/hls/master.m3u8")) {
            return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=640x360\nlow/index.m3u8\n");
        }
        if (path.equals("/hls/low/index.m3u8")) {
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int s = 0; s < SEGMENTS; s++) m.append("#EXTINF:4.0,\nseg").append(s).append(".ts\n");
            return new MockResponse().setBody(m.append("#EXT-X-ENDLIST\n").toString());
        }
        if (path.startsWith("/dash/") && path.endsWith(".mpd")) {
            String protection = path.contains("widevine") ? "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>"
                    + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>" : "";
            return new MockResponse().setBody("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                    + " mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\"><Period id=\"p0\" duration=\"PT8S\">"
                    + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">" + protection + TEMPLATE
                    + "<Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401f\" width=\"640\" height=\"360\"/>"
                    + "</AdaptationSet><AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">" + protection + TEMPLATE
                    + "<Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/></AdaptationSet></Period></MPD>");
        }
        if (path.endsWith("/init.mp4")) {
            return new MockResponse().setBody(new Buffer().write(InitSegment.withPssh(UUIDS.WIDEVINE_UUID, PSSH_DATA)));
        }
        if (path.startsWith("/hls/low/seg") || path.startsWith("/dash/") && path.endsWith(".m4s")) {
            return new MockResponse().setBody(new Buffer().write(new byte[4000]));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A stored HLS asset, downloaded. */
    public VirtuosoSegmentedFile hls(String assetId) throws Exception {
        return hls(assetId, "/hls/master.m3u8");
    }

    /** A stored HLS asset with server-side ads (the host enables ads): its URL answers a DAI stream. */
    public VirtuosoSegmentedFile daiHls(String assetId) throws Exception {
        return hls(assetId, "/hls/dai");
    }

    private VirtuosoSegmentedFile hls(String assetId, String path) throws Exception {
        URL manifest = origin.url(path).url();
        return downloaded(() -> virtuoso.getAssetManager().createHLSSegmentedAsset(new HLSAssetBuilder().assetId(assetId)
                .manifestUrl(manifest).desiredVideoBitrate(1_000_000).addToQueue(false).build()));
    }

    /** A stored DASH asset, Widevine protected or clear, downloaded. */
    public VirtuosoSegmentedFile dash(String assetId, boolean widevine) throws Exception {
        URL manifest = origin.url(widevine ? "/dash/widevine.mpd" : "/dash/clear.mpd").url();
        return downloaded(() -> virtuoso.getAssetManager().createMPDSegmentedAsset(new MPDAssetBuilder().assetId(assetId)
                .manifestUrl(manifest).desiredVideoBitrate(1_000_000).addToQueue(false).build()));
    }

    /**
     * Made on a worker thread (the blocking create refuses the main thread); the asset manager's starts of
     * the service (one a manifest to parse) run as the system would run them. Then downloaded.
     */
    private VirtuosoSegmentedFile downloaded(Callable<ISegmentedAsset> create) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<ISegmentedAsset> made = worker.submit(create);
            for (int i = 0; i < 2000 && !made.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                    service.onStartCommand(next, 0, 1);
                }
                Thread.sleep(10);
            }
            VirtuosoSegmentedFile asset = (VirtuosoSegmentedFile) made.get(1, TimeUnit.SECONDS);
            download(app, service, asset);
            return (VirtuosoSegmentedFile) virtuoso.getAssetManager().get(asset.getUuid());
        } finally {
            worker.shutdownNow();
        }
    }

    /** The asset with the playback check's answers stood in: playable, at its own playlist at the proxy base. */
    public static ISegmentedAsset playable(ISegmentedAsset stored) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = stored.getClass(); c != null; c = c.getSuperclass()) {
            interfaces(c, types);
        }
        return (ISegmentedAsset) Proxy.newProxyInstance(StoredAssets.class.getClassLoader(), types.toArray(new Class<?>[0]),
                (proxy, method, args) -> {
                    if (method.getName().equals("isPlayable")) return true;
                    if (method.getName().equals("getPlaybackURL")) {
                        return new URL((String) call(stored, VirtuosoSegmentedFile.class, "createPlaylistFile",
                                new Class<?>[]{String.class}, VirtuosoContentBox.getProxyServiceBase()));
                    }
                    try {
                        return method.invoke(stored, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static void interfaces(Class<?> c, Set<Class<?>> into) {
        for (Class<?> i : c.getInterfaces()) {
            if (Modifier.isPublic(i.getModifiers())) into.add(i);
            interfaces(i, into);
        }
    }

    /**
     * The asset's segments downloaded by the service's engine, past its permission checks: what
     * requestDownload, downloadItem2 and downloadFileSegment do behind them, then the completion.
     */
    public static void download(Application app, VirtuosoService service, VirtuosoSegmentedFile asset) throws Exception {
        DownloaderImpl downloader = (DownloaderImpl) field(service, VirtuosoService.class, "downloader");
        DownloaderImpl.DownloadState state = (DownloaderImpl.DownloadState) field(downloader, DownloaderImpl.class, "state");
        java.lang.reflect.Constructor<?> throttle = Class.forName(DownloaderImpl.class.getName() + "$ThrottleSettings").getDeclaredConstructor(int.class);
        throttle.setAccessible(true);
        Field throttleField = DownloaderImpl.DownloadState.class.getDeclaredField("throttle");
        throttleField.setAccessible(true);
        throttleField.set(state, throttle.newInstance(downloader.getThrottleDownload(app, "")));
        DownloaderImpl.DownloadThread thread = new DownloaderImpl.DownloadThread(asset, downloader, state);
        state.recentThroughput.markStart();
        state.windowThroughput.markStart();
        state.currentThroughput.reset();
        state.currentThroughput.markStart();
        // the segment downloader's loop, each segment once
        asset.initDownloadSegmentProvider();
        IEngVirtuosoFileSegment segment;
        Set<Integer> loaded = new HashSet<>();
        while ((segment = asset.getNextDownloadSegment(app, loaded)) != null) {
            if (!loaded.add(segment.getId())) continue;
            if (segment.internalFilePath() == null || segment.internalFilePath().isEmpty()) segment.generateFilePath();
            segment.setDownloadStatus(2);
            int status = (Integer) call(thread, DownloaderImpl.DownloadThread.class, "downloadSegment",
                    new Class<?>[]{IEngVirtuosoFileSegment.class, int.class, AtomicBoolean.class}, segment, 1, new AtomicBoolean(false));
            if (status != 0) throw new AssertionError("segment " + segment.getId() + " status " + status);
            // the engine's updates of it from the download are written first: each writes the whole row, and the
            // completion message waits on none of them, so one still running would put status 2 back over its 10
            for (int i = 0; i < 500 && updating(downloader, segment.getId()); i++) Thread.sleep(10);
            segment.markComplete();
            call(downloader, DownloaderImpl.class, "addSegmentMessage", new Class<?>[]{IEngVSegmentedFile.class,
                    IEngVirtuosoFileSegment.class, DownloaderImpl.DownloadThread.class}, asset, segment, thread);
        }
        // the engine's segment messages update the rows on its own executor; completion runs after them
        int total = asset.getTotalSegments();
        for (int i = 0; i < 100 && asset.getSegmentCount(app, "errorType=10", null) < total; i++) Thread.sleep(50);
        call(thread, DownloaderImpl.DownloadThread.class, "handleFileCompletion", new Class<?>[]{int.class, IEngVAsset.class}, 0, asset);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the engine's executor still has an update (8 or 10) of this segment to run. */
    private static boolean updating(DownloaderImpl downloader, int segment) {
        downloader.lock2.lock();
        try {
            for (DownloaderImpl.DownloadTask task : downloader.activeTasks) {
                if (task.messageId == segment && (task.priority == 8 || task.priority == 10)) return true;
            }
            return false;
        } finally {
            downloader.lock2.unlock();
        }
    }

    public static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Override
    public void close() throws Exception {
        origin.shutdown();
        CommonUtil.setProxy(null);
        com.briridor.virtuososdk.database.impl.VSdkDb.release();
    }
}

/*
 * Runs an auto-download playlist end to end under Robolectric. A loopback server answers the
 * master and variant HLS playlists and the TS segments. The manifest meta-data names Host as the
 * background manager, and the SDK's service is built and bound by hand. The test creates the
 * playlist series with ep1 and ep2, downloads ep1 through the service, records a play start and
 * deletes ep1. It then runs processPendingItems on a worker thread. Only then is Host's provider
 * asked for ep2, which must be created and queued while the playlist stays active. The static
 * fields asked and origin are shared between the test and Host.
 */
package com.briridor.virtuososdk.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylist;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.autodownload.PlaylistConfigBuilder;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.host.FreshProcess;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * An auto-download playlist of two HLS episodes on a loopback origin, from the host's start: the first
 * episode downloaded by the service's engine (behind the licence check), played and deleted moves the
 * playlist on to the second, which the host's playlist provider answers and the manager creates and queues.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Written by the provider while the worker thread runs processPendingItems and read by the
     * test thread, hence a concurrent list.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Set once the server has started; episode builds manifest URLs from it, so no episode may be
     * made before then.
     */
    static String origin;

    /** The host's background manager (named in the manifest meta-data): its playlist provider gives each episode's params. */
    public static class Host implements IBackgroundProcessingManager {
        @Override public IManifestParserObserver getManifestParserObserver() { return null; }
        @Override public IDASHManifestRenditionSelector getDASHManifestRenditionSelector() { return null; }
        @Override public IHLSManifestRenditionSelector getHLSManifestRenditionSelector() { return null; }
        @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return null; }
        @Override public IPrepareURLObserver getSegmentPrepareObserver() { return null; }
        @Override public ISubscriptionsProvider getSubscriptionsProvider() { return null; }
        @Override public IPlaylistAssetProvider getPlaylistProvider() {
            return new IPlaylistAssetProvider() {
                // Records the request, then answers with params for the same id and no asset
                // observer.
                @Override public VirtuosoPlaylistAssetItem getAssetParamsForAssetId(String assetID) {
                    asked.add(assetID);
                    return new VirtuosoPlaylistAssetItem(episode(assetID, null));
                }
                // Returns the asset unchanged for any playlist.
                @Override public IIdentifier didProcessAssetForPlaylist(IIdentifier asset, String playlistName) { return asset; }
            };
        }
    }

    /**
     * Each episode's manifest is origin/id/master.m3u8 with a desired video bitrate of 1,000,000
     * and addToQueue set; a MalformedURLException becomes an AssertionError so the test fails at
     * once.
     */
    static HLSAssetBuilder.HLSAssetParams episode(String id, com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver observer) {
        try {
            return new HLSAssetBuilder().assetId(id).manifestUrl(new URL(origin + "/" + id + "/master.m3u8"))
                    .desiredVideoBitrate(1_000_000).addToQueue(true).assetObserver(observer).build();
        } catch (java.net.MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    VirtuosoService service;
    /**
     * Continues from 2 because the first startCommand on the service uses start id 1.
     */
    int startId = 2;

    /** The device's main thread runs on, and the asset manager's starts of the service (a manifest to parse) reach it. */
    void runUntil(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms, roughly ten seconds; each round drains the main looper and
        // delivers every recorded service start to the one service instance, since Robolectric
        // records startService calls instead of running them.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(next, 0, startId++);
            Thread.sleep(50);
        }
        // Fails if the condition is still false once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        com.briridor.virtuososdk.database.impl.VSdkDb.release();
    }

    @Test
    public void theFirstEpisodeDownloadedPlayedAndDeletedBringsTheNextOneFromTheHost() throws Exception {
        // Names Host by class name in the manifest meta-data, set before FreshProcess.start and
        // before any SDK object is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.briridor.virtuososdk.background.manager.impl", Host.class.getName());
        FreshProcess.start(app);
        // Registers 1 << 20 blocks for / with 1 << 19 free and 1 << 19 available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // A sticky broadcast stays visible to later registrations: level 90 of 100, plugged into
        // AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("/master.m3u8"))
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n");
                if (path.endsWith("/low/index.m3u8"))
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                            + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
                if (path.endsWith(".ts"))
                    return new MockResponse().setHeader("Content-Type", "video/MP2T").setBody(path + " ".repeat(4000));
                // Any other path gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // From here on, episode builds its manifest URLs on this origin.
        origin = "http://127.0.0.1:" + server.getPort();

        // the host's start, the service it starts, and the parser observers' bind to it
        Virtuoso virtuoso = new Virtuoso(app);
        virtuoso.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // onResume asked for the service to start; Robolectric recorded that intent, and the
        // service is built from it and started with id 1.
        service = Robolectric.buildService(VirtuosoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Intent observe = new Intent("android.intent.action.OBSERVE_PARSER").setComponent(new ComponentName(app, VirtuosoService.class));
        // Robolectric hands this binder to any bindService for the OBSERVE_PARSER intent aimed at
        // the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(observe, observe.getComponent(), service.onBind(observe));
        IAssetManager assets = virtuoso.getAssetManager();

        IPlaylistManager playlists = assets.getPlaylistManager();
        // The two ids become the playlist's items in order: index 0 is ep1 and index 1 is ep2.
        IPlaylist series = playlists.create(new PlaylistConfigBuilder().withName("series").requirePlayback(true).build(), Arrays.asList("ep1", "ep2"));
        assertEquals(2, series.getItems().size());
        try {
            // A second create under the same name must throw IllegalArgumentException with exactly
            // the message below.
            playlists.create(new PlaylistConfigBuilder().withName("series").build());
            fail("a second playlist named series");
        } catch (IllegalArgumentException expected) {
            assertEquals("Failed to create playlist - is playlist name unique?", expected.getMessage());
        }

        // the host adds the first episode; the engine downloads it: the playlist hears the completion
        List<Integer> parsed = new CopyOnWriteArrayList<>();
        // The asset observer records the error code once parsing ends; a single 0 is expected.
        assets.createHLSSegmentedAssetAsync(episode("ep1", (asset, error, queued) -> parsed.add(error)));
        // Parsing depends on service starts, which only runUntil delivers.
        runUntil(() -> !parsed.isEmpty());
        assertEquals(Arrays.asList(0), parsed);
        VirtuosoSegmentedFile ep1 = (VirtuosoSegmentedFile) assets.getByAssetId("ep1").get(0);
        // Starts ep1's download on the service instance built above.
        StoredAssets.download(app, service, ep1);
        // The download's completion reaches the playlist item as a completion date.
        runUntil(() -> item(playlists, 0).getDownloadComplete() != null);
        assertEquals(Common.PlaylistItemStatus.CREATED, item(playlists, 0).getItemStatus());

        // played (the player's play start sets the first play time; the event itself waits for a
        // backplane start), then deleted: the item is pending
        Common.Events.addPlayStartEvent(app, "ep1", ep1.getUuid());
        assertNotNull(item(playlists, 0).getPlaybackDate());
        // After deletion the item is marked pending, as the next assertion checks.
        assets.delete(ep1);
        assertTrue(item(playlists, 0).isPending());
        // Deletion alone does not ask the host for the next episode.
        assertTrue(asked.isEmpty());

        // the playlist worker's pass (off the main thread: the next asset's creation waits for its parse)
        Thread worker = new Thread(() -> CommonUtil.getDIAssetHelper().getPlaylistManager().processPendingItems());
        worker.start();
        // The test thread keeps idling the main looper and delivering service starts until the
        // worker ends, since the worker waits on work those steps run.
        runUntil(() -> !worker.isAlive());
        // Only ep2 was asked for, once.
        assertEquals(Arrays.asList("ep2"), asked);
        assertFalse(item(playlists, 0).isPending());
        assertEquals(Common.PlaylistItemStatus.CREATED, item(playlists, 1).getItemStatus());
        assertEquals(Common.PlaylistStatus.ACTIVE, playlists.find("series").getStatus());
        assertEquals(1, assets.getByAssetId("ep2").size());
        // The download queue holds only ep2, since ep1 was deleted.
        try (Cursor queue = assets.getQueue().getCursor(new String[]{"assetId"}, null, null)) {
            assertEquals(1, queue.getCount());
            queue.moveToFirst();
            assertEquals("ep2", queue.getString(0));
        }
    }

    /**
     * Looks up series by name and returns the item at index, in the order given when the playlist
     * was created.
     */
    static IPlaylistItem item(IPlaylistManager playlists, int index) {
        return playlists.find("series").getItems().get(index);
    }
}

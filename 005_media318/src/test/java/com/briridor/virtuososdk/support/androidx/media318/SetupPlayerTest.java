package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.backplane.HeartbeatRequest;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SyncRequest;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stored DASH asset (download/StoredAssets) set up on a PlayerView as the host app does it, the asset store as
 * the asset access; past the playback check, the proxy is a loopback server that sends a one-second manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupPlayerTest {
    // One second of video; the test device has no decoder for it, so the player plays it on its own clock.
    private static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT1S\" minBufferTime=\"PT1S\"><Period><AdaptationSet mimeType=\"video/mp4\""
            + " codecs=\"avc1.64001f\"><Representation id=\"v\" bandwidth=\"800000\" width=\"640\" height=\"360\">"
            + "<BaseURL>v.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>";

    /**
     * Started on port 0, so the system picks a free port, which is read back when the proxy is
     * set.
     */
    private final MockWebServer proxy = new MockWebServer();
    private StoredAssets stored;
    private PlayerView view;
    private ISegmentedAsset asset;
    private String playbackUrl;

    @Before
    public void setUp() throws Exception {
        stored = new StoredAssets(RuntimeEnvironment.getApplication());
        proxy.start(InetAddress.getByName("127.0.0.1"), 0);
        // Only the manifest response is queued.
        proxy.enqueue(new MockResponse().setBody(MPD).setHeader("Content-Type", "application/dash+xml"));
        CommonUtil.setProxy("http://127.0.0.1:" + proxy.getPort());
        // The activity is built through setup so the view has a live activity context for the
        // player.
        view = new PlayerView(Robolectric.buildActivity(Activity.class).setup().get());
        asset = StoredAssets.playable(stored.dash("movie-1", false));
        playbackUrl = asset.getPlaybackURL().toString();
    }

    @After
    public void tearDown() throws Exception {
        proxy.shutdown();
        stored.close();
    }

    private ExoplayerUtils.PlayerConfigOptions options(boolean playWhenReady) {
        // Only playWhenReady differs: false for the prepare check, true for the test that plays to
        // the end.
        return new ExoplayerUtils.PlayerConfigOptions.Builder(view.getContext()).playWhenReady(playWhenReady).build();
    }

    /**
     * Each round advances the main looper 50 ms of shadow time, then sleeps 5 ms of real time for
     * loader threads; after 20 seconds of wall time it stops, and the final assertion turns a
     * timeout into a failure instead of a hang.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playerOnTheViewIsPreparedAndAsksTheProxyForTheManifest() throws Exception {
        // setupPlayer also sets the player on the view, which the assertSame checks.
        Player player = ExoplayerUtils.setupPlayer(view, stored.virtuoso.getAssetManager(), asset, false, options(false));
        assertSame(player, view.getPlayer());
        // BUFFERING, not IDLE, shows that setupPlayer has already prepared the player.
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        RecordedRequest first = proxy.takeRequest(10, TimeUnit.SECONDS);
        // Only the path is compared, because the host is the loopback proxy rather than the
        // asset's own origin.
        assertEquals(new URL(playbackUrl).getPath(), first.getPath());
        player.release();
    }

    @Test
    public void playedItemEndsInAPlayStatsEventInTheEventStore() throws Exception {
        // The device has registered and synced with the backplane (stand-in; it refuses the licence):
        // events are kept from then on.
        BackplaneStandIn backplane = new BackplaneStandIn("public-key", "private-key").start();
        IInternalBackplaneSettings settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
        settings.getURL();
        settings.setURL(new URL(backplane.url())).setPublicKey("public-key").setPrivateKey("private-key")
                .setUserId("user-1").save();
        assertTrue(new HeartbeatRequest().execute((VirtuosoClock) CommonUtil.getDIAssetHelper().getClock()));
        // Registration must succeed before playback; the sync result that follows is not asserted.
        assertTrue(Request.isSuccess(new RegisterRequest(true, false).executeToJson(view.getContext(), new Bundle())));
        new SyncRequest(CommonUtil.getDIAssetHelper().getEventInstance()).executeToJson(view.getContext(), new Bundle());

        Player player = ExoplayerUtils.setupPlayer(view, stored.virtuoso.getAssetManager(), asset, false, options(true));
        // playWhenReady is true here, so the player runs to STATE_ENDED on its own clock.
        await(() -> player.getPlaybackState() == Player.STATE_ENDED);
        player.release();
        IEventInstance events = CommonUtil.getDIAssetHelper().getEventInstance();
        // The event store is read only after the player is released, and the wait allows the event
        // to arrive late.
        await(() -> !events.getEvents().isEmpty());

        IVirtuosoEvent event = events.getEvents().get(0);
        assertEquals(IEventRepository.EVENT_PLAY_STATS, event.name());
        assertEquals("movie-1", event.assetId());
        // The extra fields are a JSON string inside the event's JSON under
        // virtuoso_internal_extra, hence the two parses.
        JSONObject data = new JSONObject(new JSONObject(event.stringData()).getString("virtuoso_internal_extra"));
        assertEquals(playbackUrl, data.optString("player_url"));
        // player_url is the proxy's playback URL, while the manifest URL is the origin's clear
        // manifest.
        assertEquals(stored.origin.url("/dash/clear.mpd").toString(), data.optString("play_manifest_url"));
        assertEquals(((IEngVAsset) asset).getManifestHash(), data.optString("play_manifest_hash", null));
        assertEquals("2", data.optString("play_session_type"));
        // The duration of 1 follows from mediaPresentationDuration PT1S in the MPD, in whole
        // seconds.
        assertEquals("1", data.optString("play_asset_duration"));
        // 1.0 because the whole item played through to the end.
        assertEquals("1.0", data.optString("play_perc_watched"));
        // 800000 is the bandwidth of the MPD's single Representation, its only available bitrate.
        assertEquals("800000", data.optString("play_player_available_bitrates"));
        backplane.stop();
    }
}

/*
 * Robolectric tests of how ExoplayerUtils builds media items and sources for downloaded assets,
 * with the SDK proxy set to a fixed loopback address. The first test uses StoredAssets, closed by
 * try-with-resources, and checks three cases: a stored asset without a licence gives no item and
 * no source, a playable HLS asset gives an HlsMediaSource with no DRM configuration, and a
 * playable Widevine DASH asset gives a DashMediaSource with a Widevine DRM configuration and the
 * Virtuoso session manager. The second test builds a fast-play asset from TestAssets proxies and
 * checks that its source uses the fast-play URL.
 */
package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ExoplayerUtilsTest {
    /**
     * Also used by VirtuosoDrmSessionManagerProviderTest; the tests here only compare URLs built
     * on it.
     */
    static final String PROXY = "http://127.0.0.1:49152";
    private final Application context = RuntimeEnvironment.getApplication();

    /** Stored assets (download/StoredAssets) with the asset store as the asset access. */
    @Test
    public void storedHlsAndWidevineDashAssetsPlayFromTheProxyWithTheVirtuosoDrmProvider() throws Exception {
        try (StoredAssets stored = new StoredAssets(context)) {
            // Set before any item or source is built.
            CommonUtil.setProxy(PROXY);
            IAssetManager access = stored.virtuoso.getAssetManager();
            ISegmentedAsset storedHls = stored.hls("hls-1");
            // without a licence the stored asset may not play: no item, no source
            assertNull(ExoplayerUtils.buildMediaItem(storedHls));
            assertNull(ExoplayerUtils.buildMediaSourceForAsset(context, access, storedHls));

            // Same stored asset, wrapped by StoredAssets.playable so that it passes the check that
            // rejected storedHls above.
            ISegmentedAsset hls = StoredAssets.playable(storedHls);
            MediaSource hlsSource = ExoplayerUtils.buildMediaSourceForAsset(context, access, hls);
            assertTrue(hlsSource instanceof HlsMediaSource);
            MediaItem.LocalConfiguration hlsItem = hlsSource.getMediaItem().localConfiguration;
            assertEquals(hls.getPlaybackURL().toString(), hlsItem.uri.toString());
            // Clear HLS carries no DRM configuration, so the item needs no session manager of its
            // own.
            assertNull(hlsItem.drmConfiguration);

            ISegmentedAsset dash = StoredAssets.playable(stored.dash("wv-1", true));
            MediaSource dashSource = ExoplayerUtils.buildMediaSourceForAsset(context, access, dash);
            assertTrue(dashSource instanceof DashMediaSource);
            MediaItem.LocalConfiguration dashItem = dashSource.getMediaItem().localConfiguration;
            assertEquals(dash.getPlaybackURL().toString(), dashItem.uri.toString());
            assertEquals(UUIDS.WIDEVINE_UUID, dashItem.drmConfiguration.scheme);
            // the source took its DRM session manager from the Virtuoso provider, which found the asset in the store
            assertTrue(ReflectionHelpers.getField(dashSource, "drmSessionManager") instanceof ExoplayerDrmSessionManager);
        }
    }

    @Test
    public void fastPlaySourceUsesTheFastPlayUrl() throws Exception {
        CommonUtil.setProxy(PROXY);
        CommonUtil.setApplicationContext(context);
        String uuid = "abababab-cdcd-efef-0101-232323232323";
        // Answers come as name and value pairs; every method not named answers false, 0 or null,
        // so the asset offers only what the fast-play builder reads.
        ISegmentedAsset asset = TestAssets.asset(null, "getUuid", uuid, "isPlayable", true, "usesFastPlay", true,
                "segmentedFileType", 6, "getPlaybackURL", new URL(PROXY + "/" + uuid + "/manifest.m3u8"),
                "getFastplayPlaybackURL", new URL(PROXY + "/" + uuid + "/fastplay.m3u8"));
        MediaSource source = ExoplayerUtils.buildFastPlayMediaSourceForAsset(context, TestAssets.access(asset), asset);
        // Only the URI is checked, and it must be the fast-play URL, not the one from
        // getPlaybackURL.
        assertEquals(PROXY + "/" + uuid + "/fastplay.m3u8", source.getMediaItem().localConfiguration.uri.toString());
    }
}

package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ExoplayerUtilsTest {
    static final String PROXY = "http://127.0.0.1:49152";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void proxyIsUp() {
        CommonUtil.setProxy(PROXY);
        CommonUtil.setApplicationContext(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void downloadedHlsAndDashAssetsPlayFromTheProxyWithTheVirtuosoDrmProvider() throws Exception {
        String hlsUuid = "11111111-2222-3333-4444-555555555555";
        String dashUuid = "66666666-7777-8888-9999-000000000000";
        ISegmentedAsset hls = TestAssets.asset(null, "getUuid", hlsUuid, "getAssetId", "hls", "isPlayable", true,
                "segmentedFileType", 6, "getPlaybackURL", new URL(PROXY + "/" + hlsUuid + "/manifest.m3u8"));
        ISegmentedAsset dash = TestAssets.asset(null, "getUuid", dashUuid, "getAssetId", "dash", "isPlayable", true,
                "segmentedFileType", 8, "getPlaybackURL", new URL(PROXY + "/" + dashUuid + "/manifest.mpd"),
                "isContentProtected", true, "contentProtectionUuid", "widevine");
        IAssetAccess access = TestAssets.access(hls, dash);

        MediaSource hlsSource = ExoplayerUtils.buildMediaSourceForAsset(context, access, hls);
        assertTrue(hlsSource instanceof HlsMediaSource);
        MediaItem.LocalConfiguration hlsItem = hlsSource.getMediaItem().localConfiguration;
        assertEquals(PROXY + "/" + hlsUuid + "/manifest.m3u8", hlsItem.uri.toString());
        assertNull(hlsItem.drmConfiguration);

        MediaSource dashSource = ExoplayerUtils.buildMediaSourceForAsset(context, access, dash);
        assertTrue(dashSource instanceof DashMediaSource);
        MediaItem.LocalConfiguration dashItem = dashSource.getMediaItem().localConfiguration;
        assertEquals(PROXY + "/" + dashUuid + "/manifest.mpd", dashItem.uri.toString());
        assertEquals(UUIDS.WIDEVINE_UUID, dashItem.drmConfiguration.scheme);
        // The source took its DRM session manager from the Virtuoso provider: the asset's own manager.
        assertTrue(ReflectionHelpers.getField(dashSource, "drmSessionManager") instanceof ExoplayerDrmSessionManager);
    }

    @Test
    public void assetThatIsNotPlayableGivesNoSource() throws Exception {
        String uuid = "12121212-3434-5656-7878-909090909090";
        ISegmentedAsset pending = TestAssets.asset(null, "getUuid", uuid, "segmentedFileType", 6,
                "getPlaybackURL", new URL(PROXY + "/" + uuid + "/manifest.m3u8"));
        assertNull(ExoplayerUtils.buildMediaItem(pending));
        assertNull(ExoplayerUtils.buildMediaSourceForAsset(context, TestAssets.access(pending), pending));
    }

    @Test
    public void fastPlaySourceUsesTheFastPlayUrl() throws Exception {
        String uuid = "abababab-cdcd-efef-0101-232323232323";
        ISegmentedAsset asset = TestAssets.asset(null, "getUuid", uuid, "isPlayable", true, "usesFastPlay", true,
                "segmentedFileType", 6, "getPlaybackURL", new URL(PROXY + "/" + uuid + "/manifest.m3u8"),
                "getFastplayPlaybackURL", new URL(PROXY + "/" + uuid + "/fastplay.m3u8"));
        MediaSource source = ExoplayerUtils.buildFastPlayMediaSourceForAsset(context, TestAssets.access(asset), asset);
        assertEquals(PROXY + "/" + uuid + "/fastplay.m3u8", source.getMediaItem().localConfiguration.uri.toString());
    }
}

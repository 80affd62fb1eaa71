/*
 * Checks the source configs that BitmovinSourceManager makes for assets written by StoredAssets.
 * HLS and clear DASH come back as plain SourceConfig at the asset's proxy playback URL. Widevine
 * DASH comes back as an OfflineSourceConfig. The shadow MediaDrm and MediaCrypto classes let the
 * DRM path run under Robolectric. Before each test a StoredAssets is opened and the proxy base is
 * set; afterwards the store is closed.
 */
package com.briridor.virtuososdk.client.bitmovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bitmovin.player.api.drm.WidevineConfig;
import com.bitmovin.player.api.offline.OfflineSourceConfig;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Source configs for stored assets (download.StoredAssets): HLS, DASH and Widevine DASH, past the playback check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class BitmovinSourceManagerTest {
    // The loopback proxy base installed through CommonUtil.setProxy; playback URLs are checked to
    // begin with it.
    private static final String PROXY = "http://127.0.0.1:49152";
    private final Application app = RuntimeEnvironment.getApplication();
    private StoredAssets stored;

    @Before
    public void hostStarted() throws Exception {
        stored = new StoredAssets(app);
        CommonUtil.setProxy(PROXY);
    }

    @After
    public void tearDown() throws Exception {
        stored.close();
    }

    @Test
    public void storedAssetsGiveProxySourcesAndWidevineAssetAnOfflineDrmSource() throws Exception {
        ISegmentedAsset hls = StoredAssets.playable(stored.hls("hls-1"));
        SourceConfig hlsSource = new BitmovinSourceManager(app, hls).getBitmovinSourceItem();
        assertEquals(hls.getPlaybackURL().toString(), hlsSource.getUrl());
        // The URL must start with the proxy base and end with the asset's uuid followed by
        // /com.briridor.virtuososdk.provider/playlist.m3u8. On failure, the message is the URL
        // itself.
        assertTrue(hlsSource.getUrl(), hlsSource.getUrl().startsWith(PROXY + "/") && hlsSource.getUrl().endsWith(hls.getUuid() + "/com.briridor.virtuososdk.provider/playlist.m3u8"));
        assertEquals(SourceType.Hls, hlsSource.getType());
        assertFalse(hlsSource instanceof OfflineSourceConfig);

        // The second argument picks DASH without Widevine (false) or with it (true).
        ISegmentedAsset dash = StoredAssets.playable(stored.dash("dash-1", false));
        SourceConfig dashSource = new BitmovinSourceManager(app, dash).getBitmovinSourceItem();
        assertEquals(dash.getPlaybackURL().toString(), dashSource.getUrl());
        assertEquals(SourceType.Dash, dashSource.getType());
        assertFalse(dashSource instanceof OfflineSourceConfig);

        // no stored licence: a refresh is asked, the DRM is not valid, the player gets the host's licence URL
        ISegmentedAsset widevine = StoredAssets.playable(stored.dash("wv-1", true));
        BitmovinSourceManager manager = new BitmovinSourceManager(app, widevine);
        OfflineSourceConfig source = (OfflineSourceConfig) manager.getBitmovinSourceItem();
        assertFalse(manager.hasValidDRM());
        assertEquals(widevine.getPlaybackURL().toString(), source.getUrl());
        assertEquals(SourceType.Dash, source.getType());
        // With no stored licence there is no offline DRM id. The Widevine licence URL is the one
        // HostLicenseManager returns.
        assertNull(source.getDrmId());
        assertEquals(HostLicenseManager.LICENSE_URL, ((WidevineConfig) source.getDrmConfig()).getLicenseUrl());

        // the player keeps its offline data under the asset's cache folder; cleanup removes the cache root
        File data = new File(source.getCacheDirectory(), "track-state");
        // Both mkdirs and createNewFile must succeed, leaving a file in the asset's cache folder
        // for cleanup to remove.
        assertTrue(data.getParentFile().mkdirs() && data.createNewFile());
        manager.cleanup();
        // After cleanup, the bm folder under the bitmovin root must no longer exist.
        assertFalse(new File(CommonUtil.Directory.getRoot(app, "bitmovin", false), "bm").exists());
    }
}

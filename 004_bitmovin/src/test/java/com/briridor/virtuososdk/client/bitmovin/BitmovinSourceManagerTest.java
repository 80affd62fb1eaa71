package com.briridor.virtuososdk.client.bitmovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bitmovin.player.api.drm.WidevineConfig;
import com.bitmovin.player.api.offline.OfflineSourceConfig;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BitmovinSourceManagerTest {
    private static final String PROXY = "http://127.0.0.1:49152/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void hostStarted() {
        GlobalAppContext.getInstance(context);
    }

    /** A downloaded asset as the asset store hands it out; the playback URLs are the proxy's. */
    private ISegmentedAsset asset(Object... answers) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            values.put((String) answers[i], answers[i + 1]);
        }
        return (ISegmentedAsset) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ISegmentedAsset.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    Object value = values.get(method.getName());
                    if (value != null || !method.getReturnType().isPrimitive()) {
                        return value;
                    }
                    return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
                });
    }

    @Test
    public void clearAssetGivesProxySourceAndFastPlaySource() throws Exception {
        String uuid = "6a0bb9a3-3e0f-4a35-9a51-2f2b4c1f9f11";
        ISegmentedAsset clear = asset("getUuid", uuid, "getAssetId", "clear-1", "segmentedFileType", 6,
                "getPlaybackURL", new URL(PROXY + uuid + "/manifest.m3u8"),
                "getFastplayPlaybackURL", new URL(PROXY + uuid + "/fastplay.m3u8"));
        BitmovinSourceManager manager = new BitmovinSourceManager(context, clear);

        SourceConfig source = manager.getBitmovinSourceItem();
        assertEquals(PROXY + uuid + "/manifest.m3u8", source.getUrl());
        assertEquals(SourceType.Hls, source.getType());
        assertFalse(source instanceof OfflineSourceConfig);
        assertEquals(PROXY + uuid + "/fastplay.m3u8", manager.getBitmovinFastplaySourceItem().getUrl());
    }

    @Test
    public void widevineAssetWithNoStoredLicenceAsksForRefreshAndCleanupRemovesCache() throws Exception {
        String uuid = "0d6c3f4e-5b7a-4c8d-9e0f-1a2b3c4d5e6f";
        ISegmentedAsset protectedAsset = asset("getUuid", uuid, "getAssetId", "wv-1", "segmentedFileType", 8,
                "isContentProtected", true, "contentProtectionTypeIsSupported", true,
                "contentProtectionUuid", UUIDS.WIDEVINE_UUID.toString(),
                "getPlaybackURL", new URL(PROXY + uuid + "/manifest.mpd"));
        BitmovinSourceManager manager = new BitmovinSourceManager(context, protectedAsset);

        OfflineSourceConfig source = (OfflineSourceConfig) manager.getBitmovinSourceItem();
        assertTrue(calls.contains("manualDrmRefresh"));
        assertFalse(manager.hasValidDRM());
        assertEquals(PROXY + uuid + "/manifest.mpd", source.getUrl());
        assertEquals(SourceType.Dash, source.getType());
        assertNull(source.getDrmId());
        assertEquals(HostLicenseManager.LICENSE_URL, ((WidevineConfig) source.getDrmConfig()).getLicenseUrl());

        // The player keeps its offline data under the asset's cache folder; cleanup removes the cache root.
        File data = new File(source.getCacheDirectory(), "track-state");
        assertTrue(data.getParentFile().mkdirs() && data.createNewFile());
        manager.cleanup();
        assertFalse(new File(CommonUtil.Directory.getRoot(context, "bitmovin", false), "bm").exists());
    }
}

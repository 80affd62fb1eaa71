package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.briridor.stubs.drm.LicenseServerStandIn;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class VirtuosoDrmSessionManagerProviderTest {

    @Test
    public void protectedAssetSessionEndsInErrorWhenNoKeysAreStoredAndTheLicenceIsRefused() throws Exception {
        LicenseServerStandIn licenceServer = new LicenseServerStandIn();
        HostLicenseManager.url = licenceServer.url();
        CommonUtil.setProxy(ExoplayerUtilsTest.PROXY);
        CommonUtil.setApplicationContext(org.robolectric.RuntimeEnvironment.getApplication());
        String uuid = "31313131-4242-5353-6464-757575757575";
        ISegmentedAsset asset = TestAssets.asset(null, "getUuid", uuid, "getAssetId", "wv", "isPlayable", true,
                "segmentedFileType", 8, "getPlaybackURL", new URL(ExoplayerUtilsTest.PROXY + "/" + uuid + "/manifest.mpd"),
                "isContentProtected", true, "contentProtectionUuid", "widevine");

        DrmSessionManager manager = new VirtuosoDrmSessionManagerProvider(TestAssets.access(asset), null)
                .get(ExoplayerUtils.buildMediaItem(asset));
        assertTrue(manager instanceof ExoplayerDrmSessionManager);

        manager.setPlayer(Looper.getMainLooper(), PlayerId.UNSET);
        manager.prepare();
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new byte[]{1, 2, 3, 4});
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                .setDrmInitData(new DrmInitData(new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.VIDEO_MP4, pssh)))
                .build();
        DrmSession session = manager.acquireSession(null, format);

        long deadline = System.currentTimeMillis() + 10_000;
        while (session.getState() != DrmSession.STATE_ERROR && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(DrmSession.STATE_ERROR, session.getState());
        assertEquals(1, licenceServer.received().size());
        session.release(null);
        manager.release();
        licenceServer.stop();
    }
}

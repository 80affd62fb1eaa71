/*
 * Robolectric test, with shadows for the device MediaDrm and MediaCrypto, of
 * VirtuosoDrmSessionManagerProvider for a stored Widevine DASH asset. The static URL of
 * HostLicenseManager points at a LicenseServerStandIn, which is stopped in finally. The provider's
 * manager is bound to the main looper, prepared, and asked for a session for a Widevine H.264
 * format. The test then pumps the looper until the session reaches STATE_ERROR and checks that the
 * licence server received exactly one request.
 */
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
import com.briridor.virtuososdk.download.StoredAssets;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class VirtuosoDrmSessionManagerProviderTest {

    /** A stored Widevine DASH asset (download/StoredAssets); no keys are stored and the licence is refused. */
    @Test
    public void protectedAssetSessionEndsInErrorWhenNoKeysAreStoredAndTheLicenceIsRefused() throws Exception {
        LicenseServerStandIn licenceServer = new LicenseServerStandIn();
        // Set before StoredAssets exists, so the licence URL is already in place when anything
        // asks for it.
        HostLicenseManager.url = licenceServer.url();
        try (StoredAssets stored = new StoredAssets(RuntimeEnvironment.getApplication())) {
            CommonUtil.setProxy(ExoplayerUtilsTest.PROXY);
            ISegmentedAsset asset = StoredAssets.playable(stored.dash("wv-1", true));

            DrmSessionManager manager = new VirtuosoDrmSessionManagerProvider(stored.virtuoso.getAssetManager(), null)
                    .get(ExoplayerUtils.buildMediaItem(asset));
            // The provider must pick the Virtuoso manager for this item, not a default media3 one.
            assertTrue(manager instanceof ExoplayerDrmSessionManager);

            // setPlayer and prepare come before acquireSession, the order the media3
            // DrmSessionManager requires.
            manager.setPlayer(Looper.getMainLooper(), PlayerId.UNSET);
            manager.prepare();
            // The PSSH atom wraps StoredAssets.PSSH_DATA under the Widevine UUID, so the format
            // carries the stored asset's init data.
            byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, StoredAssets.PSSH_DATA);
            Format format = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                    .setDrmInitData(new DrmInitData(new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.VIDEO_MP4, pssh)))
                    .build();
            DrmSession session = manager.acquireSession(null, format);

            // At most 500 rounds of idle plus 20 ms, about 10 seconds, leaving early once the
            // session has errored.
            for (int i = 0; i < 500 && session.getState() != DrmSession.STATE_ERROR; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(DrmSession.STATE_ERROR, session.getState());
            // One refused licence request, with no second attempt before the error.
            assertEquals(1, licenceServer.received().size());
            session.release(null);
            manager.release();
        } finally {
            licenceServer.stop();
        }
    }
}

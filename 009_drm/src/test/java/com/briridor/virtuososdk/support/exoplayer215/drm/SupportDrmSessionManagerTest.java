package com.briridor.virtuososdk.support.exoplayer215.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.Looper;

import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.stubs.drm.LicenseServerStandIn;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.IVirtuosoDrmSession;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaCrypto;
import com.briridor.virtuososdk.drm.ShadowDeviceMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class SupportDrmSessionManagerTest {

    @Test
    public void sessionForAnAssetWithNoStoredKeysFetchesAndReportsTheRefusal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalAppContext.getInstance(context);
        LicenseServerStandIn licenceServer = new LicenseServerStandIn();
        HostLicenseManager.url = licenceServer.url();
        IAsset asset = (IAsset) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAsset.class},
                (proxy, method, args) -> "getAssetId".equals(method.getName()) ? "wv-asset"
                        : "getUuid".equals(method.getName()) ? "5e5e5e5e-6f6f-7a7a-8b8b-9c9c9c9c9c9c"
                        : method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType().isPrimitive() ? (Object) 0 : null);
        List<Exception> errors = new CopyOnWriteArrayList<>();
        SupportDrmSessionManager manager = new SupportDrmSessionManager(context, UUIDS.WIDEVINE_UUID, asset, null,
                Looper.getMainLooper(), new Handler(Looper.getMainLooper()), new SupportDrmSessionManager.EventListener() {
                    public void onDrmKeysLoaded() {}
                    public void onDrmSessionManagerError(Exception e) { errors.add(e); }
                });

        byte[] pssh = PsshAtomUtil.buildPsshAtom(UUIDS.WIDEVINE_UUID, new byte[]{9, 8, 7});
        VirtuosoDrmInitData widevine = new VirtuosoDrmInitData(
                new VirtuosoDrmInitData.SchemeInitData(UUIDS.WIDEVINE_UUID, "video/mp4", pssh));
        VirtuosoDrmInitData other = new VirtuosoDrmInitData(
                new VirtuosoDrmInitData.SchemeInitData(UUID.randomUUID(), "video/mp4", pssh),
                new VirtuosoDrmInitData.SchemeInitData(UUID.randomUUID(), "video/mp4", pssh));
        assertTrue(manager.canOpen(widevine));
        assertFalse(manager.canOpen(other));

        IVirtuosoDrmSession<MediaCrypto> session = manager.open(widevine);
        long deadline = System.currentTimeMillis() + 10_000;
        while (errors.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, licenceServer.received().size());
        assertEquals(1, errors.size());
        assertEquals(1, session.getState());

        manager.close(session);
        licenceServer.stop();
    }
}

/*
 * Robolectric shadow for MediaCrypto that reports only Widevine as supported and turns
 * construction into a no-op, so code can create a MediaCrypto without a real DRM session.
 */
package com.briridor.virtuososdk.drm;

import android.media.MediaCrypto;

import com.briridor.virtuososdk.client.drm.UUIDS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/** The device's MediaCrypto for tests: Widevine is supported. */
@Implements(MediaCrypto.class)
public class ShadowDeviceMediaCrypto {

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return UUIDS.WIDEVINE_UUID.equals(uuid);
    }

    @Implementation
    protected void __constructor__(UUID uuid, byte[] sessionId) {}
}

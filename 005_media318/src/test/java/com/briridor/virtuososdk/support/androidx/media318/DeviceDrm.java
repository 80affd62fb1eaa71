package com.briridor.virtuososdk.support.androidx.media318;

import android.media.MediaCrypto;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.drm.UUIDS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's Widevine DRM for tests (Robolectric gives none): sessions open, a key request carries the
 * init data and no default URL, no offline key set can be restored.
 */
final class DeviceDrm {
    private DeviceDrm() {}

    @Implements(MediaDrm.class)
    public static class MediaDrmShadow {
        private static final AtomicInteger sessions = new AtomicInteger();

        @Implementation
        protected static boolean isCryptoSchemeSupported(UUID uuid) {
            return UUIDS.WIDEVINE_UUID.equals(uuid);
        }

        @Implementation
        protected byte[] openSession() {
            return new byte[]{'s', (byte) sessions.incrementAndGet()};
        }

        @Implementation
        protected void closeSession(byte[] sessionId) {}

        @Implementation
        protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                    HashMap<String, String> optionalParameters) {
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", init);
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            return request;
        }

        @Implementation
        protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
            throw new IllegalStateException("no such key set");
        }

        @Implementation
        protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
            return new HashMap<>();
        }

        @Implementation
        protected void release() {}
    }

    @Implements(MediaCrypto.class)
    public static class MediaCryptoShadow {
        @Implementation
        protected static boolean isCryptoSchemeSupported(UUID uuid) {
            return UUIDS.WIDEVINE_UUID.equals(uuid);
        }

        @Implementation
        protected void __constructor__(UUID uuid, byte[] sessionId) {}
    }
}

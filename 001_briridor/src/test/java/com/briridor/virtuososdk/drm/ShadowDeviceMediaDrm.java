package com.briridor.virtuososdk.drm;

import android.media.MediaDrm;

import com.briridor.virtuososdk.client.drm.UUIDS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's Widevine MediaDrm for tests (Robolectric gives none): sessions open, a key request
 * carries the init data and the default URL set here (none by default), and no offline key set
 * can be restored.
 */
@Implements(MediaDrm.class)
public class ShadowDeviceMediaDrm {

    private static final AtomicInteger sessions = new AtomicInteger();
    /** The licence URL the device puts in key requests; empty means none. */
    public static volatile String defaultUrl = "";

    @Resetter
    public static void reset() {
        defaultUrl = "";
    }

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return UUIDS.WIDEVINE_UUID.equals(uuid);
    }

    @Implementation
    protected byte[] openSession() {
        return new byte[] {'s', (byte) sessions.incrementAndGet()};
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {}

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", defaultUrl);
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
    protected void setOnEventListener(MediaDrm.OnEventListener listener) {}

    @Implementation
    protected void release() {}
}

package com.briridor.virtuososdk.client.drm;

import android.media.MediaDrm;
import android.os.Looper;

import java.util.Map;

/**
 * A DRM session opened by an {@link IVirtuosoDrmSessionManager}.
 *
 * @param <T> the media crypto type the session gives the player
 */
public interface IVirtuosoDrmSession<T> {

    int getState();

    T getMediaCrypto();

    boolean requiresSecureDecoderComponent(String mimeType);

    Map<String, String> queryKeyStatus();

    byte[] getLicenseKeySetId();

    byte[] getSessionId();

    Exception getError();

    void setDrmOnEventListener(MediaDrm.OnEventListener listener);

    void setLooper(Looper looper);
}

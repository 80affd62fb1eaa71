package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

/**
 * DRM initialization data of a media stream, by scheme.
 */
public interface IDrmInitData {

    /**
     * @param schemeUuid the UUID of the DRM scheme
     * @return the init data for the scheme, or null if the media has none for it
     */
    SchemeInitData get(UUID schemeUuid);

    /**
     * Init data for one scheme.
     */
    class SchemeInitData {
        public final String mimeType;
        public final byte[] data;

        public SchemeInitData(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }
}

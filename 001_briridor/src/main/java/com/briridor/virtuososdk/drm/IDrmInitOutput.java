package com.briridor.virtuososdk.drm;

import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

/**
 * Receives the DRM init data an {@link IDrmInitParser} finds in a media file.
 */
public interface IDrmInitOutput {

    void onError(Exception e);

    void locatedDrmInitData(VirtuosoDrmInitData drmInitData);

    void parseComplete();
}

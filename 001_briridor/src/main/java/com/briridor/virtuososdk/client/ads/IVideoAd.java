/*
 * A read-only view of a video ad and its creatives. Each creative exposes its media file path,
 * content type, height, width, duration, whether it is skippable and its skip time offset.
 */
package com.briridor.virtuososdk.client.ads;

import java.util.List;

public interface IVideoAd {
    interface IVideoAdCreative {
        String getCreativeId();
        double getDuration();
        boolean isSkippable();
        String getFilePath();
        double getSkipTimeOffset();
        String getContentType();
        int getHeight();
        int getWidth();
    }

    String getAdId();
    String getAdSystem();

    int getAdPosition();

    String getTitle();
    String getDescription();

    boolean isLinear();

    List<IVideoAdCreative> getCreatives();
}

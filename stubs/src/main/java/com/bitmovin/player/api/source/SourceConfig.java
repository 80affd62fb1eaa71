// Stand-in for the Bitmovin player v3 SDK (not served here): a source's URL, type and DRM settings, with the
// members 004 calls. fromUrl takes the type from the URL's ending (.m3u8 HLS, .mpd DASH, else none).
package com.bitmovin.player.api.source;

import com.bitmovin.player.api.drm.DrmConfig;

public class SourceConfig {
    private final String url;
    private final SourceType type;
    private DrmConfig drmConfig;

    public SourceConfig(String url, SourceType type) {
        this.url = url;
        this.type = type;
    }

    public static SourceConfig fromUrl(String url) {
        String path = url.split("[?#]", 2)[0].toLowerCase();
        SourceType type = path.endsWith(".m3u8") ? SourceType.Hls : path.endsWith(".mpd") ? SourceType.Dash : null;
        return new SourceConfig(url, type);
    }

    public String getUrl() {
        return url;
    }

    public SourceType getType() {
        return type;
    }

    public DrmConfig getDrmConfig() {
        return drmConfig;
    }

    public void setDrmConfig(DrmConfig drmConfig) {
        this.drmConfig = drmConfig;
    }
}

// Stand-in for the Bitmovin player v3 SDK (not served here): Widevine settings with a licence URL.
package com.bitmovin.player.api.drm;

public class WidevineConfig extends DrmConfig {
    public WidevineConfig(String licenseUrl) {
        super(licenseUrl);
    }
}

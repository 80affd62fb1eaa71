// Stand-in for the Bitmovin player v3 SDK (not served here): the base of a source's DRM settings.
package com.bitmovin.player.api.drm;

public abstract class DrmConfig {
    private final String licenseUrl;

    protected DrmConfig(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }
}

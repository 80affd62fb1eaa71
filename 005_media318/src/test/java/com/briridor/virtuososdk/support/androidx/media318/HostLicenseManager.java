package com.briridor.virtuososdk.support.androidx.media318;

import com.briridor.virtuososdk.client.drm.LicenseManager;

/** The test host's licence manager (named in the host manifest): its licence URL is the test's licence server. */
public class HostLicenseManager extends LicenseManager {
    static volatile String url;

    @Override
    public String getLicenseAcquistionUrl() {
        return url;
    }
}

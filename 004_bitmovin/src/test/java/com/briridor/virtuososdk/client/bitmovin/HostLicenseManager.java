package com.briridor.virtuososdk.client.bitmovin;

import com.briridor.virtuososdk.client.drm.LicenseManager;

/** The test host's licence manager (named in the host manifest): it gives the licence URL on loopback. */
public class HostLicenseManager extends LicenseManager {
    static final String LICENSE_URL = "http://127.0.0.1:9/licence";

    @Override
    public String getLicenseAcquistionUrl() {
        return LICENSE_URL;
    }
}

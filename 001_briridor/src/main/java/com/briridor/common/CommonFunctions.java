package com.briridor.common;

/**
 * SDK-wide switches.
 */
public final class CommonFunctions {
    private CommonFunctions() {
    }

    /**
     * Whether the SDK runs on a licence key supplied by the host instead of the backplane. The host
     * has no way to supply such a key in this SDK (licence keys only arrive from the backplane
     * sync), so the answer is false and the callers keep using the backplane.
     */
    public static boolean usingLicenseKey() {
        return false;
    }
}

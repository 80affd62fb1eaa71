package com.briridor.virtuososdk.client.drm;

/**
 * Thrown when the device cannot give a MediaDrm for the requested scheme.
 */
public final class UnsupportedDrmException extends Exception {

    /** The scheme is not supported by the device. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** MediaDrm could not be created. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    /** One of the REASON constants. */
    public final int reason;

    public UnsupportedDrmException(int reason, Exception cause) {
        super(cause);
        this.reason = reason;
    }
}

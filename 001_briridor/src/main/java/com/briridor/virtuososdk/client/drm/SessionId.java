/*
 * Wraps a DRM session id so that it compares and hashes by content. The array is cloned on the way
 * in and on the way out, so no caller ever shares the stored array.
 */
package com.briridor.virtuososdk.client.drm;

import java.util.Arrays;

/**
 * An immutable holder of a MediaDrm session id byte array.
 */
public final class SessionId {

    private final byte[] bytes;

    private SessionId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static SessionId from(byte[] bytes) {
        return new SessionId(bytes == null ? null : bytes.clone());
    }

    public byte[] asBytes() {
        return bytes == null ? null : bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Two ids holding null count as equal, and a null id hashes to 0.
        return o instanceof SessionId && Arrays.equals(bytes, ((SessionId) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

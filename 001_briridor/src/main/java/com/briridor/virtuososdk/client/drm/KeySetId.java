/*
 * Gives a MediaDrm key set id value semantics. Bytes are copied in from and back out through
 * asBytes, so no caller can change a held id, and equals and hashCode follow the array contents.
 */
package com.briridor.virtuososdk.client.drm;

import java.util.Arrays;

/**
 * An immutable holder of a MediaDrm key set id byte array.
 */
public final class KeySetId {

    private final byte[] bytes;

    private KeySetId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static KeySetId from(byte[] bytes) {
        return new KeySetId(bytes == null ? null : bytes.clone());
    }

    public byte[] asBytes() {
        return bytes == null ? null : bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Two ids that both wrap null are equal.
        return o instanceof KeySetId && Arrays.equals(bytes, ((KeySetId) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

package com.briridor.virtuososdk.client.drm;

/**
 * Thrown by a default method that an implementation must override.
 */
public class NotImplementedException extends RuntimeException {

    public NotImplementedException(String message) {
        super(message);
    }
}

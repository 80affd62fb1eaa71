package com.briridor.virtuososdk.client.drm;

/**
 * Thrown when the keys of a DRM session have expired.
 */
public final class KeysExpiredException extends Exception {}

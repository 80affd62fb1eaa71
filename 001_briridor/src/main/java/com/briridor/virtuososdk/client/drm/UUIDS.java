/*
 * Exposes ExoPlayer's C constants for the Widevine, PlayReady and ClearKey DRM schemes from this
 * package; the private constructor keeps the class from being instantiated.
 */
package com.briridor.virtuososdk.client.drm;

import com.google.android.exoplayer2.C;

import java.util.UUID;

/**
 * UUIDs of the DRM schemes.
 */
public final class UUIDS {

    public static final UUID WIDEVINE_UUID = C.WIDEVINE_UUID;
    public static final UUID PLAYREADY_UUID = C.PLAYREADY_UUID;
    public static final UUID CLEARKEY_UUID = C.CLEARKEY_UUID;

    private UUIDS() {}
}

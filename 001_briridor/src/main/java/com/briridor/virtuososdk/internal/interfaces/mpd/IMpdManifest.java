package com.briridor.virtuososdk.internal.interfaces.mpd;

/**
 * A parsed DASH media presentation description.
 */
public interface IMpdManifest {
}

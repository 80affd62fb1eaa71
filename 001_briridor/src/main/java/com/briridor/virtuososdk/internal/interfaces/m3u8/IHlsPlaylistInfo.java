package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * An #EXT-X-STREAM-INF variant of an HLS master playlist.
 */
public interface IHlsPlaylistInfo {

	int getProgramId();

	int getBandWidth();

	String getCodecs();

	URI getURI();

	String getLine();

	String getSubtitleGroup();

	String getAudioGroup();

	String getResolution();
}

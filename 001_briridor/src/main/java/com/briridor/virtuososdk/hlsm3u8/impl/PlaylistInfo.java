/*
 * Read-only view of one #EXT-X-STREAM-INF variant, implemented by HlsElement.PlaylistInfoImpl,
 * whose getLine returns the source line or null.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Attributes of an #EXT-X-STREAM-INF entry.
 */
public interface PlaylistInfo
{
	int getProgramId();

	int getBandWitdh();

	int getAverageBandwidth();

	String getCodecs();

	String getResolution();

	String getAudio();

	String getVideo();

	String getSubtitles();

	String getLine();
}

package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * An #EXT-X-MEDIA rendition of an HLS master playlist.
 */
public interface IHlsMediaInfo {

	URI getURI();

	String getType();

	String getGroupID();

	String getName();

	String getAutoselect();

	String getDefault();

	String getLanguage();

	int getManifestType();

	String getLineWithUriTag();

	String getSubFolder();
}

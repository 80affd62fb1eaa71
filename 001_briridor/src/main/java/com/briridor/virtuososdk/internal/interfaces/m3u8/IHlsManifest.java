package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;

import java.net.URL;
import java.util.List;

/**
 * A parsed HLS media playlist with the place it takes in the asset.
 */
public interface IHlsManifest {

	List<Element> elements();

	String rawManifest();

	int sequenceNumber();

	int targetDuration();

	boolean isEndSet();

	URL manifestURL();

	String getVersion();

	String getType();

	int getManifestType();

	String getSubfolder();

	Object getInfoObject();
}

package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * A file downloaded with an asset, such as artwork.
 */
public class AncillaryFile {

	public final URL srcUrl;
	public final String description;
	public final String[] tags;
	public String localPath;

	public AncillaryFile(URL srcUrl, String description, String[] tags, String filePath) {
		this.srcUrl = srcUrl;
		this.description = description;
		this.tags = tags;
		this.localPath = filePath;
	}
}

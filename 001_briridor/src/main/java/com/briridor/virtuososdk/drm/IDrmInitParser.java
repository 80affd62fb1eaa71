package com.briridor.virtuososdk.drm;

/**
 * Reads a media file and reports its DRM init data to an {@link IDrmInitOutput}.
 */
public interface IDrmInitParser {

    boolean parseFilePath(String filePath);
}

// Stand-in for the Bitmovin player v3 SDK (not served here): a source played from downloaded data, with the
// constructor 004 calls.
package com.bitmovin.player.api.offline;

import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;

import java.io.File;

public class OfflineSourceConfig extends SourceConfig {
    private final byte[] drmId;
    private final File cacheDirectory;

    public OfflineSourceConfig(String url, SourceType type, byte[] drmId, File cacheDirectory, File trackStateFile,
                               boolean restrictedToOffline, ResourceIdentifierCallback resourceIdentifierCallback) {
        super(url, type);
        this.drmId = drmId;
        this.cacheDirectory = cacheDirectory;
    }

    public byte[] getDrmId() {
        return drmId;
    }

    public File getCacheDirectory() {
        return cacheDirectory;
    }
}

package com.briridor.virtuososdk.client.builders;

import android.text.TextUtils;

import java.net.URL;

/**
 * Builds FILE params. Bitrates, fast play, ad support and observers are always 0, false or null
 * for these.
 */
public class FileAssetBuilder extends AssetBuilder<FileAssetBuilder.FileAssetParams> {

    // ----------------------------------------------------------------------------------
    // Instance Variables
    // ----------------------------------------------------------------------------------
    private String mimeType;

    // ----------------------------------------------------------------------------------
    //  FileAssetParamsException
    // ----------------------------------------------------------------------------------
    public static class FileAssetParamsException extends RuntimeException {
        private FileAssetParamsException(final String parameterName) {
            super("Invalid value provided for: " + parameterName);
        }
    }

    // ----------------------------------------------------------------------------------
    //  FileAssetParams
    // ----------------------------------------------------------------------------------
    public static class FileAssetParams extends AssetParams {

        private final String mimeType;
        private final URL fileUrl;

        private FileAssetParams(final URL manifestFileUrl, final String assetId, final String mimeType,
                                final String metadata, final boolean addToQueue,
                                final String playlistName,
                                final String playlistNextId) {

            // manifestUrl is passed to the base as null, and the file URL lives only in fileUrl.
            // As a result, getManifestUrl returns null for file assets.
            super(AssetParamsType.FILE, assetId, metadata, playlistName, playlistNextId, addToQueue, null,
                    0, 0, false, 0, null, null, null);

            this.fileUrl = manifestFileUrl;
            this.mimeType = mimeType;
        }

        @Override
        public AssetParamsType getAssetType() {
            return AssetParamsType.FILE;
        }

        public URL getFileUrl() {
            return fileUrl;
        }

        public String getMimeType() {
            return mimeType;
        }


    }

    // ----------------------------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------------------------
    public FileAssetBuilder() {}

    /**
     * Seeds the builder from existing params, copying only the fields FILE params carry.
     */
    public FileAssetBuilder(final FileAssetParams assetParams) {
        this.aId = assetParams.assetId;
        this.mimeType = assetParams.mimeType;
        this.md = assetParams.metadata;
        this.url = assetParams.fileUrl;
        this.add = assetParams.addToQueue;
        this.plName = assetParams.playlistName;
        this.plNextId = assetParams.playlistNextId;
    }


    // ----------------------------------------------------------------------------------
    //  Builder Options
    // ----------------------------------------------------------------------------------
    public FileAssetBuilder assetId(final String val) {
        aId = val;
        return this;
    }

    /**
     * Kept as the file URL, not as the base manifestUrl.
     */
    public FileAssetBuilder manifestUrl(final URL val) {
        url = val;
        return this;
    }

    public FileAssetBuilder withMimeType(final String val) {
        mimeType = val;
        return this;
    }

    public FileAssetBuilder withMetadata(final String val) {
        md = val;
        return this;
    }

    public FileAssetBuilder addToQueue(boolean val) {
        add = val;
        return this;
    }

    public FileAssetBuilder withPlaylistName(final String val) {
        plName = val;
        return this;
    }

    public FileAssetBuilder withPlaylistNextAssetId(final String val) {
        plNextId = val;
        return this;
    }


    // ----------------------------------------------------------------------------------
    //  AssetBuilder Overrides
    // ----------------------------------------------------------------------------------
    @Override
    public FileAssetParams build() {
        // TextUtils.isEmpty treats null and "" alike, so either one throws
        // FileAssetParamsException naming assetId.
        if (TextUtils.isEmpty(aId)) {
            throw new FileAssetParamsException("assetId");
        }
        // URL is not required
        return new FileAssetParams(url, aId, mimeType, md, add, plName, plNextId);
    }
}

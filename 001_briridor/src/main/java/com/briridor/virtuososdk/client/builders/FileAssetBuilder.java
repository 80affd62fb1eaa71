package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URL;

public class FileAssetBuilder extends AssetBuilder<FileAssetBuilder.FileAssetParams> {

    // ----------------------------------------------------------------------------------
    // Instance Variables
    // ----------------------------------------------------------------------------------
    private String mimeType;

    // ----------------------------------------------------------------------------------
    //  FileAssetParamsException
    // ----------------------------------------------------------------------------------
    public static class FileAssetParamsException extends RuntimeException {
        /**
         * Private, so only this builder raises it. For example, build() with no asset id throws
         * with the message "Invalid value provided for: assetId".
         */
        private FileAssetParamsException(final String parameterName) {
            super("Invalid value provided for: " + parameterName);
        }
    }

    // ----------------------------------------------------------------------------------
    //  FileAssetParams
    // ----------------------------------------------------------------------------------
    public static class FileAssetParams extends AssetParams {

        /**
         * This is the only field a file asset parcels beyond the base layout.
         */
        private final String mimeType;
        private final URL fileUrl;

        /**
         * Fixes both bitrates to 0, fast play off, ad support 0 and the observers and ancillary
         * list to null, so those base getters return defaults for file assets.
         */
        private FileAssetParams(final URL manifestFileUrl, final String assetId, final String mimeType,
                                final String metadata, final boolean addToQueue,
                                final String playlistName,
                                final String playlistNextId) {

            // The file URL is the base's manifestUrl too, so it travels in the base's parcel and
            // getManifestUrl returns it for file assets.
            super(AssetParamsType.FILE, assetId, metadata, playlistName, playlistNextId, addToQueue, manifestFileUrl,
                    0, 0, false, 0, null, null, null);

            // Both fields refer to the same URL object.
            this.fileUrl = manifestFileUrl;
            this.mimeType = mimeType;
        }

        /**
         * Returns FILE directly rather than the stored field, though the constructor stores FILE
         * there too.
         */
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
        // --------------------------------------
        //               Parcelable
        // --------------------------------------
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public FileAssetParams createFromParcel(Parcel in) {
                return new FileAssetParams(in);
            }

            public FileAssetParams[] newArray(int size) {
                return new FileAssetParams[size];
            }
        };

        /**
         * Base fields come first, then the mime type; this must mirror writeToParcel below.
         */
        protected FileAssetParams(Parcel in) {
            super(in);
            // super(in) has already read the URL string into manifestUrl, so fileUrl reuses it
            // rather than reading a second string.
            fileUrl = manifestUrl;
            mimeType = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The base layout goes first so that the reader's super(in) finds its fields in place,
            // and the mime type comes last.
            super.writeToParcel(dest, flags);
            dest.writeString(mimeType);
        }

    }

    // ----------------------------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------------------------
    public FileAssetBuilder() {}

    /**
     * Copies only the fields a file asset uses; the other base builder fields keep their defaults.
     * Seeding from a parcel-built instance brings null metadata, because metadata is not parceled.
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
        // Each setter overwrites the previous value and returns the same builder for chaining.
        aId = val;
        return this;
    }

    /**
     * Kept as the file URL, which the params also give the base as its manifestUrl.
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
        // TextUtils.isEmpty treats null and "" alike, so both throw. The URL, mime type, metadata
        // and playlist values may all be null.
        if (TextUtils.isEmpty(aId)) {
            throw new FileAssetParamsException("assetId");
        }
        // URL is not required
        return new FileAssetParams(url, aId, mimeType, md, add, plName, plNextId);
    }
}

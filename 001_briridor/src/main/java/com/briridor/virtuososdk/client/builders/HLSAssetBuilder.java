/*
 * Fluent builder for HLS asset params. Setters fill the inherited fields plus a key-download flag
 * and an ancillary file list. build() requires an asset id and passes everything to
 * HLSAssetParams, including the inherited auto flag and feed UUID. Those params set the audio
 * bitrate to 0 and parcel the key flag after the base fields. A builder can be seeded from
 * existing params to change and rebuild them.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HLSAssetBuilder extends AssetBuilder<HLSAssetBuilder.HLSAssetParams> {

    // ----------------------------------------------------------------------------------
    // Instance Variables
    // ----------------------------------------------------------------------------------
    private boolean downloadKeys = false;
    private ArrayList<AncillaryFile> ancillaryFiles;

    // ----------------------------------------------------------------------------------
    //  HLSAssetParamsException
    // ----------------------------------------------------------------------------------
    /**
     * Runtime exception thrown when a required builder value is missing.
     */
    public static class HLSAssetParamsException extends RuntimeException {

        private HLSAssetParamsException(final String parameterName) {
            super("Invalid value provided for: " + parameterName);
        }
    }

    // ----------------------------------------------------------------------------------
    //  HLSAssetParams
    // ----------------------------------------------------------------------------------
    /**
     * HLS asset params that store HLS specific attributes.
     */
    public static class HLSAssetParams extends AssetParams {

        public final boolean downloadKeys;

        /**
         * Passes the video bitrate through with a fixed 0 audio bitrate; adSupport still goes
         * through the ads-feature check in AssetParams.
         */
        private HLSAssetParams(final String assetId, final String metadata,
                               final int desiredVideoBitrate, final URL manifestUrl,
                               final boolean addToQueue,
                               final boolean downloadKeys,
                               final ISegmentedAssetFromParserObserver assetObserver,
                               final boolean useFastPlay,
                               final int adSupport,
                               final IQueue.IQueuedAssetPermissionObserver permissionObserver,
                               final String playlistName,
                               final String playlistNextId,
                               final ArrayList<AncillaryFile> ancillaryFiles,
                               final boolean autoCreated,
                               final String feedUuid) {
            // Uses the full base constructor, so autoCreated and feedUuid come from the caller
            // rather than the false and null defaults.
            super(AssetParamsType.HLS, assetId, metadata, playlistName, playlistNextId, addToQueue, manifestUrl,
                    desiredVideoBitrate, 0, useFastPlay, assetObserver, permissionObserver, ancillaryFiles, adSupport, autoCreated, feedUuid);

            this.downloadKeys = downloadKeys;
        }
        // --------------------------------------
        //               Parcelable
        // --------------------------------------
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public HLSAssetParams createFromParcel(Parcel in) {
                return new HLSAssetParams(in);
            }

            public HLSAssetParams[] newArray(int size) {
                return new HLSAssetParams[size];
            }
        };

        protected HLSAssetParams(Parcel in) {
            super(in);
            // Read after the base fields, matching writeToParcel; only 1 reads as true.
            downloadKeys = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Appended after the base layout, the position the Parcel constructor expects.
            dest.writeInt(downloadKeys ? 1 : 0);
        }
    }

    // ----------------------------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------------------------
    public HLSAssetBuilder() {
    }

    /**
     * Seeds the builder from existing params, their ancillary files included.
     */
    public HLSAssetBuilder(final HLSAssetParams assetParams) {
        // autoCreated and feedUuid are not copied, so rebuilding gives the builder defaults, false
        // and null. The ancillary list is shared by reference, so changes to it show in both the
        // params and the builder.
        this.aId = assetParams.assetId;
        this.md = assetParams.metadata;
        this.br = assetParams.desiredVideoBitrate;
        this.url = assetParams.manifestUrl;
        this.aO = assetParams.assetObserver;
        this.pO = assetParams.permissionObserver;
        this.add = assetParams.addToQueue;
        this.downloadKeys = assetParams.downloadKeys;
        this.fp = assetParams.useFastPlay;
        this.plName = assetParams.playlistName;
        this.plNextId = assetParams.playlistNextId;
        // Copies the stored value, which is already 0 if the ads feature was off when the source
        // params were built.
        this.as = assetParams.adSupport;
        this.ancillaryFiles = assetParams.ancillaryFiles;
    }

    // ----------------------------------------------------------------------------------
    //  Builder Options
    // ----------------------------------------------------------------------------------
    public HLSAssetBuilder assetId(final String val) {
        aId = val;
        return this;
    }

    public HLSAssetBuilder manifestUrl(final URL val) {
        url = val;
        return this;
    }

    public HLSAssetBuilder desiredVideoBitrate(final int val) {
        br = val;
        return this;
    }

    public HLSAssetBuilder addToQueue(final boolean val) {
        this.add = val;
        return this;
    }

    public HLSAssetBuilder downloadEncryptionKeys(final boolean val) {
        this.downloadKeys = val;
        return this;
    }

    public HLSAssetBuilder assetObserver(final ISegmentedAssetFromParserObserver val) {
        this.aO = val;
        return this;
    }

    public HLSAssetBuilder withMetadata(final String val) {
        this.md = val;
        return this;
    }

    public HLSAssetBuilder withPermissionObserver(final IQueue.IQueuedAssetPermissionObserver val) {
        this.pO = val;
        return this;
    }

    public HLSAssetBuilder withPlaylistName(final String val) {
        plName = val;
        return this;
    }

    public HLSAssetBuilder withPlaylistNextAssetId(final String val) {
        plNextId = val;
        return this;
    }

    public HLSAssetBuilder withAncillaryFiles(final List<AncillaryFile> ancillaries) {
        // Copies the caller's list, so later changes to it do not reach the builder. A null
        // argument throws NullPointerException from the ArrayList constructor.
        ancillaryFiles = new ArrayList<>(ancillaries);
        return this;
    }

    public HLSAssetBuilder usesFastPlay(final boolean useFastPlay) {
        this.fp = useFastPlay;
        return this;
    }

    /**
     * Maps true to 2 and false to 0, replacing any value copied from params; the AssetParams
     * constructor still forces 0 if the ads feature is off.
     */
    public HLSAssetBuilder setClientSideAdSupport(boolean showAds) {
        int sv = 0;
        if (showAds)
            sv = 2;
        this.as = sv;
        return this;
    }
    // ----------------------------------------------------------------------------------
    //  AssetBuilder Overrides
    // ----------------------------------------------------------------------------------
    @Override
    public HLSAssetParams build() {
        // A null or empty id throws, with the message "Invalid value provided for: assetId"; every
        // other value may be left unset.
        if (TextUtils.isEmpty(aId)) {
            throw new HLSAssetParamsException("assetId");
        }
        // ancillaryFiles is null here if neither withAncillaryFiles nor the copied params set it.
        return new HLSAssetParams(aId, md, br, url, add, downloadKeys, aO, fp, as, pO, plName, plNextId, ancillaryFiles, auto, feedUuid);
    }

}

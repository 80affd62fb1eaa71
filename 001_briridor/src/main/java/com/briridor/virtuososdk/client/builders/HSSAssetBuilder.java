/*
 * Fluent builder for HSS asset params. Unlike the HLS builder, it also keeps a desired audio
 * bitrate. Setters fill the inherited fields, the audio bitrate and an ancillary list, and build()
 * hands them to HSSAssetParams without checking any of them. The params add no fields of their
 * own, so their parcel layout is exactly the base one.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HSSAssetBuilder extends AssetBuilder<HSSAssetBuilder.HSSAssetParams> {

    // ----------------------------------------------------------------------------------
    // Instance Variables
    // ----------------------------------------------------------------------------------
    private ArrayList<AncillaryFile> ancillaryFiles;
    /**
     * Defaults to 0 when neither the setter nor the copy constructor sets it.
     */
    private int audioBitrate;

    // ----------------------------------------------------------------------------------
    //  HSSAssetParamsException
    // ----------------------------------------------------------------------------------
    public static class HSSAssetParamsException extends RuntimeException {

    }

    // ----------------------------------------------------------------------------------
    //  HSSAssetParams
    // ----------------------------------------------------------------------------------
    /**
     * HSS asset params that store hss specific attributes.
     */
    public static class HSSAssetParams extends AssetParams {

        /**
         * Uses the shorter base constructor, so autoCreated is false and feedUuid is null.
         * adSupport still goes through the ads-feature check.
         */
        private HSSAssetParams(final String assetId, final String metadata, final int desiredVideoBitrate,
                               final int desiredAudioBitrate, final boolean addToQueue, final URL manifestUrl,
                               final boolean useFastPlay, final int adSupport, final ISegmentedAssetFromParserObserver assetObserver,
                               final IQueue.IQueuedAssetPermissionObserver permissionObserver,
                               final String playlistName,
                               final String playlistNextId,
                               final ArrayList<AncillaryFile> ancillaryFiles) {
            super(AssetParamsType.HSS, assetId, metadata, playlistName, playlistNextId, addToQueue, manifestUrl,
                    desiredVideoBitrate, desiredAudioBitrate, useFastPlay, adSupport, assetObserver, permissionObserver,
                    ancillaryFiles);
        }
        // --------------------------------------
        //               Parcelable
        // --------------------------------------
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public HSSAssetParams createFromParcel(Parcel in) {
                return new HSSAssetParams(in);
            }

            public HSSAssetParams[] newArray(int size) {
                return new HSSAssetParams[size];
            }
        };

        protected HSSAssetParams(Parcel in) {
            // No extra state, so reading is entirely the base layout.
            super(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Adds nothing after the base fields. A new field must be written here and read after
            // super(in) in the same order.
            super.writeToParcel(dest, flags);
        }
    }

    // ----------------------------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------------------------

    public HSSAssetBuilder() {}

    /**
     * Constructor that takes a set of existing AssetParams to initialize the builder
     */
    public HSSAssetBuilder(final HSSAssetParams assetParams) {
        // Seeds every field that build() uses, and the ancillary list is shared by reference. This
        // is the only place that sets as, because no setter on this builder changes it.
        this.aId = assetParams.assetId;
        this.md = assetParams.metadata;
        this.url = assetParams.manifestUrl;
        this.add = assetParams.addToQueue;
        this.br = assetParams.desiredVideoBitrate;
        this.audioBitrate = assetParams.desiredAudioBitrate;
        this.aO = assetParams.assetObserver;
        this.pO = assetParams.permissionObserver;
        this.plName = assetParams.playlistName;
        this.plNextId = assetParams.playlistNextId;
        this.fp = assetParams.useFastPlay;
        // A fresh builder keeps as at its default of 0 instead.
        this.as = assetParams.adSupport;
        this.ancillaryFiles = assetParams.ancillaryFiles;
    }

    // ----------------------------------------------------------------------------------
    //  Builder Options
    // ----------------------------------------------------------------------------------

    /**
     * Sets the identifier to be used for the asset item.
     */
    public HSSAssetBuilder assetId(final String val) {
        aId = val;
        return this;
    }

    /**
     * Sets url of manifest to be used for the asset item.
     */
    public HSSAssetBuilder manifestUrl(final URL val) {
        url = val;
        return this;
    }

    /**
     * These bitrates are stored as given, with no range check; 0 is the audio default and 1 the
     * inherited video default.
     */
    public HSSAssetBuilder desiredVideoBitrate(final int val) {
        br = val;
        return this;
    }

    public HSSAssetBuilder desiredAudioBitrate(final int val) {
        audioBitrate = val;
        return this;
    }

    /**
     * Sets the observer for the segmented asset parser.
     */
    public HSSAssetBuilder assetObserver(final ISegmentedAssetFromParserObserver val) {
        this.aO = val;
        return this;
    }

    public HSSAssetBuilder withMetadata(final String val) {
        this.md = val;
        return this;
    }

    public HSSAssetBuilder withPermissionObserver(final IQueue.IQueuedAssetPermissionObserver val) {
        this.pO = val;
        return this;
    }

    /**
     * Should the item, on construction, be added to the download queue, or should it simply
     * wait there to be added at a later time.
     */
    public HSSAssetBuilder addToQueue(final boolean val) {
        this.add = val;
        return this;
    }

    public HSSAssetBuilder withPlaylistName(final String val) {
        plName = val;
        return this;
    }

    public HSSAssetBuilder withPlaylistNextAssetId(final String val) {
        plNextId = val;
        return this;
    }

    public HSSAssetBuilder withAncillaryFiles(final List<AncillaryFile> ancillaries) {
        // Copies the caller's list, so later changes to it do not reach the builder. A null
        // argument throws NullPointerException from the ArrayList constructor.
        ancillaryFiles = new ArrayList<>(ancillaries);
        return this;
    }

    public HSSAssetBuilder usesFastPlay(final boolean useFastPlay) {
        this.fp = useFastPlay;
        return this;
    }

    // ----------------------------------------------------------------------------------
    //  AssetBuilder Overrides
    // ----------------------------------------------------------------------------------

    /**
     * Builds HSS asset params from the builder properties.
     */
    @Override
    public HSSAssetParams build() {
        // Nothing is checked: a null or empty asset id, a null URL or zero bitrates pass straight
        // through. With a fresh builder, ad support is 0 and the ancillary list is null.
        return new HSSAssetParams(aId, md, br, audioBitrate, add, url, fp,
                as, aO, pO, plName, plNextId, ancillaryFiles);
    }

}

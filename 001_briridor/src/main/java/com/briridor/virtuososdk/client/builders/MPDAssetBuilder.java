package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A builder object used to build parameters for the creation of MPD assets
 */
public class MPDAssetBuilder extends AssetBuilder
{
    /**
     * Starts at 1, not 0. build() passes it on unchanged unless desiredAudioBitrate is called; the
     * copy constructor overwrites it from the source params.
     */
    private int audioBitrate = 1;
    /**
     * Stays null until withAncillaryFiles is called or the copy constructor takes the source
     * params' list, and build() then passes null through to the params.
     */
    private ArrayList<AncillaryFile> ancillaryFiles;

    /**
     * The exception for InvalidMPDAssetParams
     */
    static public class MPDAssetParamsException extends RuntimeException {};

    /**
     * create the named parameters based on the current build parameters
     */
    public static class MPDAssetParams extends AssetParams
    {
        /**
         * The parameter order differs from the superclass constructor. The playlist name and next
         * id move ahead of add, url and the bitrates, so keep both lists in step when adding a
         * field.
         */
        private MPDAssetParams(String aId, String md, int br,  int ab, boolean add, URL url,  boolean fp, int as, ISegmentedAssetFromParserObserver sao, IQueue.IQueuedAssetPermissionObserver pO, String plName, String plNextId, ArrayList<AncillaryFile> files, boolean auto, String feedUuid)
        {
            // The MPDASH tag is the only thing that sets these params apart from other AssetParams
            // types.
            super(AssetParamsType.MPDASH, aId, md, plName, plNextId, add, url, br, ab, fp, sao, pO, files, as, auto, feedUuid);
        }
        /*+
         * (non-Javadoc)
         *
         * @see
         * com.briridor.virtuososdk.client.builders.AssetBuilder.AssetParams
         * (android.os.Parcel)
         */
        protected MPDAssetParams(Parcel in) {
            // Nothing extra is read here, so the parcel layout is exactly the AssetParams one. A
            // field added to this class must be read here in the same order writeToParcel writes
            // it.
            super(in);
        }

        /*+
         * (non-Javadoc)
         *
         * @see
         * com.briridor.virtuososdk.client.builders.AssetBuilder.AssetParams#
         * writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes nothing beyond the superclass fields, which keeps it symmetric with the
            // Parcel constructor above.
            super.writeToParcel(out, flags);
        }

        /*+
         * (non-Javadoc)
         *
         * @see android.os.Parcelable.Creator
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MPDAssetParams>()
                {
            // Android needs a public static CREATOR to unparcel this type; without it, passing the
            // params through a Parcel fails at runtime.
            public MPDAssetParams createFromParcel(Parcel in) {
                return new MPDAssetParams(in);
            }

            public MPDAssetParams[] newArray(int size) {
                return new MPDAssetParams[size];
            }

                };
    };

    /**
     * default constructor
     */
    public MPDAssetBuilder()
    { }

    /**
     * Creates a builder initialised from existing asset parameters
     * @param src the parameters to copy
     */
    public MPDAssetBuilder(MPDAssetParams src)
    {
        // Copies every field of src into the builder, including audioBitrate, so the default of 1
        // does not survive a copy.
        this.aId = src.assetId;
        this.md = src.metadata;
        this.url = src.manifestUrl;
        this.add = src.addToQueue;
        this.br = src.desiredVideoBitrate;
        this.audioBitrate = src.desiredAudioBitrate;
        this.aO = src.assetObserver;
        this.pO = src.permissionObserver;
        this.plName = src.playlistName;
        this.plNextId = src.playlistNextId;
        this.fp = src.useFastPlay;
        this.as = src.adSupport;
        this.ancillaryFiles = src.ancillaryFiles;
    }


    /*+
     * Builder method
     * @param aId is the asset identifier
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder	 assetId(String aId)
    { this.aId = aId; return this; }

    /*+
     * Builder method
     * @param murl is the URL to the top-level MPD manifest of the asset
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder manifestUrl(URL murl)
    { this.url = murl; return this; }

    /*+
     * Builder method
     * @param br is the desired video bitrate to download the asset using.
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder desiredVideoBitrate(int br)
    { this.br = br; return this; }

    /*+
     * Builder method
     * @param br is the desired audio bitrate to download the asset using.
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder desiredAudioBitrate(int br) { this.audioBitrate = br; return this; }


    /*+
     * Builder method
     * @param aO is the asset observer that will be informed of state changes of the manifest
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder assetObserver(ISegmentedAssetFromParserObserver aO)  { this.aO = aO; return this; }

    /*+
     * Builder method
     * @param aMD is the metadata String that is passed into the asset
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder withMetadata(String aMD)
    { this.md = aMD; return this; }

    /*+
     * Builder method
     * @param pO is the permission observer that will be informed of permission changes of the manifest
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder withPermissionObserver(IQueue.IQueuedAssetPermissionObserver pO)
    { this.pO = pO; return this; }

    /*+
     * Builder method
     * @param av set to true if the asset is to be added to the SDK queue
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder addToQueue(boolean av)
    { this.add = av; return this; }



    /*+
     * Builder method
     * @param plName is the playlist name
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder withPlaylistName(String plName)
    { this.plName = plName; return this;}


    /*+
     * Builder method
     * @param plNextId is the id of the next asset in the playlist
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder withPlaylistNextAssetId(String plNextId)
    { this.plNextId = plNextId; return this;}


    /*+
     * Sets ancillary control files to be included with this asset. e.g. subtitle files.
     * @param ancillaryFiles is the list of parameters for each control file
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder withAncillaryFiles(List<AncillaryFile> ancillaryFiles){
    	// Copies the caller's list, so later changes to that list do not reach the builder.
    	// Passing null throws NullPointerException from the ArrayList constructor.
    	this.ancillaryFiles = new ArrayList<AncillaryFile>(ancillaryFiles);
    	return this;
    }

    /*+
     * Exposes fastplay support to the build params.
     * @param useFp is the boolean for enabling fastplay
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder usesFastPlay(boolean useFp)
    { this.fp = useFp; return this;}

    /*+
     * Enables optional client side ad support.
     * @param adSupport is the boolean for enabling ad support
     * @return the MPDAssetBuilder object
     */
    public MPDAssetBuilder setClientSideAdSupport(boolean adSupport)
    {
        // Ad support is stored as an int: true becomes 2 and false becomes 0.
        this.as = (adSupport ? 2 : 0);
        return this;
    }

    /*+
     * build the named parameters based on the current builder set values
     * @return the set of asset parameters
     */
    @Override
    public MPDAssetParams build()
    { return new MPDAssetParams(aId, md, br, audioBitrate, add, url, fp, as, aO, pO, plName, plNextId, ancillaryFiles, auto, feedUuid); }
}

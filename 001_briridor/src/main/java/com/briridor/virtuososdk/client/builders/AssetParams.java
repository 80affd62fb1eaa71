/*
 * Holds the settings used to create an asset, mostly in final fields, and can be passed between
 * processes as a Parcelable. Values arrive through protected constructors, and ad support is
 * forced to 0 when the ads feature is off in settings; the getters expose the values through
 * IAssetParams. Only part of the state is parceled. Subclasses append their own fields after the
 * base layout, so the read order and the write order must stay in step across the hierarchy.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AssetParams implements IAssetParams {
    // ----------------------------------------------------------------------------------
    //  Instance Variables
    // ----------------------------------------------------------------------------------
    final String assetId;
    final String playlistName;
    final String playlistNextId;
    final URL manifestUrl;
    final int desiredVideoBitrate;
    final int desiredAudioBitrate;
    final boolean useFastPlay;
    final boolean addToQueue;
    final AssetBuilder.AssetParamsType assetType;
    final boolean autoCreated;
    final String feedUuid;
    /**
     * This is 0 whenever the ads feature was disabled in settings at construction time, whatever
     * value the caller passed.
     */
    final int adSupport;
    /**
     * The metadata, both observers and the ancillary files are not written to the parcel, so a
     * copy built from a parcel has all four null.
     */
    public final String metadata;
    public final ISegmentedAssetFromParserObserver assetObserver;
    public final IQueue.IQueuedAssetPermissionObserver permissionObserver;
    public final ArrayList<AncillaryFile> ancillaryFiles;

    // Written to the parcel.
    // This can be null.
    public String assetUuid;

    // ----------------------------------------------------------------------------------
    //  Constructor
    // ----------------------------------------------------------------------------------
    protected AssetParams(AssetBuilder.AssetParamsType assetType,
                          String assetId, String metadata,
                          String playlistName, String playlistNextId,
                          boolean addToQueue,
                          URL manifestUrl, int desiredVideoBitrate, int desiredAudioBitrate,
                          boolean useFastPlay,
                          int adSupport,
                          ISegmentedAssetFromParserObserver assetObserver,
                          IQueue.IQueuedAssetPermissionObserver permissionObserver,
                          final ArrayList<AncillaryFile> ancillaries) {
        // Delegates with autoCreated false and feedUuid null. Note that adSupport sits in a
        // different position in the two constructors' parameter lists, after the ancillaries in
        // the full one.
        this(assetType, assetId, metadata, playlistName, playlistNextId, addToQueue, manifestUrl,
                desiredVideoBitrate, desiredAudioBitrate, useFastPlay, assetObserver, permissionObserver, ancillaries, adSupport, false, null);
    }

    protected AssetParams(AssetBuilder.AssetParamsType assetType, String assetId, String metadata,
                          String playlistName, String playlistNextId,
                          boolean addToQueue,
                          URL manifestUrl, int desiredVideoBitrate, int desiredAudioBitrate,
                          boolean useFastPlay,
                          ISegmentedAssetFromParserObserver assetObserver,
                          IQueue.IQueuedAssetPermissionObserver permissionObserver,
                          final ArrayList<AncillaryFile> ancillaries, int adSupport, boolean autoCreated, String feedUuid) {
        this.assetType = assetType;
        this.assetId = assetId;
        this.metadata = metadata;
        this.playlistName = playlistName;
        this.playlistNextId = playlistNextId;
        this.addToQueue = addToQueue;
        this.manifestUrl = manifestUrl;
        this.desiredVideoBitrate = desiredVideoBitrate;
        this.desiredAudioBitrate = desiredAudioBitrate;
        this.useFastPlay = useFastPlay;
        this.assetObserver = assetObserver;
        this.permissionObserver = permissionObserver;
        this.ancillaryFiles = ancillaries;
        this.autoCreated = autoCreated;
        this.feedUuid = feedUuid;

        // if ads are turned off adSupport is disabled
        if (CommonUtil.getSettingsHelper().adsFeatureEnabled) this.adSupport = adSupport;
        else this.adSupport = 0;
    }

    /**
     * Copies the base fields into a new plain AssetParams with autoCreated set to true and the
     * given feed UUID. assetUuid is not passed, so it starts null. The result is the base type
     * even when the source is a subclass, so a mime type or key flag does not come along.
     * adSupport goes through the ads-feature check again.
     */
    public static AssetParams cloneWithAutoCreated(AssetParams assetParams, String feedUuid) {
        AssetParams newParams = new AssetParams(assetParams.assetType, assetParams.assetId,
                                                assetParams.metadata, assetParams.playlistName, assetParams.playlistNextId,
                                                assetParams.addToQueue, assetParams.manifestUrl,
                                                assetParams.desiredVideoBitrate, assetParams.desiredAudioBitrate, assetParams.useFastPlay,
                                                assetParams.assetObserver, assetParams.permissionObserver,
                                                assetParams.ancillaryFiles,
                                                assetParams.adSupport, true, feedUuid);
        return newParams;
    }

    // ----------------------------------------------------------------------------------
    //  IAssetParams Implementation
    // ----------------------------------------------------------------------------------
    public String getAssetId() {

        return assetId;
    }

    public String getPlaylistName() {

        return playlistName;
    }

    public String getPlaylistNextId() {
        return playlistNextId;
    }

    public URL getManifestUrl() {

        return manifestUrl;
    }

    public int getDesiredVideoBitrate() {
        return desiredVideoBitrate;
    }

    @Override
    public int getDesiredAudioBitrate() {
        return desiredAudioBitrate;
    }

    public boolean supportsFastPlay() {
        return useFastPlay;
    }
    public boolean addToQueue() {
        return addToQueue;
    }
    /**
     * Null unless someone assigns the public field or it is read back from a parcel.
     */
    public String getAssetUuid() { return assetUuid; }
    public int getAdSupport() { return adSupport; }
    public AssetBuilder.AssetParamsType getAssetType() {
        return assetType;
    }
    public boolean isAutoCreated() {
        return autoCreated;
    }
    public String getFeedUuid() {
        return feedUuid;
    }
    // --------------------------------------
    //               Parcelable
    // --------------------------------------
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Rebuilds through the Parcel constructor, which reads only the base layout.
        public AssetParams createFromParcel(Parcel in) {
            return new AssetParams(in);
        }

        public AssetParams[] newArray(int size) {
            return new AssetParams[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: asset id, playlist name, next id, URL
     * string, video bitrate, audio bitrate, fast play, addToQueue, type ordinal, assetUuid,
     * feedUuid, autoCreated, adSupport. A change to either method must be mirrored in the other,
     * and subclasses read their own fields only after this finishes.
     */
    protected AssetParams(Parcel in) {
        assetId = in.readString();
        playlistName = in.readString();
        playlistNextId = in.readString();
        // A null string leaves the URL null; a malformed one is logged and also gives null instead
        // of failing the whole read.
        URL url = null;
        try {
            String urls = in.readString();
            if (urls != null) {
                url = new URL(urls);
            }
        } catch (MalformedURLException e) {
            CnCLogger.Log.w("Malformed url in asset params");//ignore an error
        }
        manifestUrl = url;
        desiredVideoBitrate = in.readInt();
        desiredAudioBitrate = in.readInt();
        // Booleans travel as ints, and only 1 reads back as true.
        useFastPlay = in.readInt() == 1;
        addToQueue = in.readInt() == 1;
        int tmp = in.readInt();
        // The ordinal indexes values(). For example, HLS is written as 1 and reads back as HLS,
        // while an index past the last constant throws ArrayIndexOutOfBoundsException.
        assetType = AssetBuilder.AssetParamsType.values()[tmp];
        assetUuid = in.readString();
        feedUuid = in.readString();
        this.metadata = null;
        this.assetObserver = null;
        this.permissionObserver = null;
        this.ancillaryFiles = null;
        autoCreated = in.readInt() == 1;
        // Taken as written, without the ads-feature check that the field-based constructor
        // applies.
        adSupport = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assetId);
        dest.writeString(playlistName);
        dest.writeString(playlistNextId);
        dest.writeString(manifestUrl != null ? manifestUrl.toString() : null);
        dest.writeInt(desiredVideoBitrate);
        dest.writeInt(desiredAudioBitrate);
        dest.writeInt(useFastPlay ? 1 : 0);
        dest.writeInt(addToQueue ? 1 : 0);
        dest.writeInt(assetType.ordinal());
        dest.writeString(assetUuid != null ? assetUuid : null);
        dest.writeString(feedUuid != null ? feedUuid : null);
        dest.writeInt(autoCreated ? 1 : 0);
        dest.writeInt(adSupport);
    }
}

/*
 * Rebuilds an existing AssetParams through builder subclasses that can set the builder's auto
 * flag, either to turn it into an auto-download request for a named group or to attach new
 * observers. Both public methods read the asset type, branch on HLS or MPDASH, and feed the values
 * they keep from the source into a fresh builder chain ending in build(). The HLS branch also
 * carries the download-keys setting, and the MPDASH branch carries the desired audio bitrate
 * instead. Any other type is only logged, and the caller gets back the very instance it passed in.
 */
package com.briridor.virtuososdk.utility;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetBuilder;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;

public class AssetBuilderHelper {

    private AssetBuilderHelper() {}

    @NonNull
    public static AssetParams cloneforAutodownload(@NonNull final AssetParams p, @NonNull final String group) {
        AssetParams params = p;
        final AssetBuilder.AssetParamsType t = p.getAssetType();
        switch (t) {
            // The cast to HLSAssetParams relies on the HLS type tag matching the object's class; a
            // mismatch would throw ClassCastException. An ad-support value of exactly 2 becomes
            // true for the builder, and any other value becomes false.
            case HLS:
                params = new AutoHLSAssetBuilder()
                        .setAuto(true)
                        .assetId(p.getAssetId())
                        .withPlaylistName(group)
                        .addToQueue(p.addToQueue())
                        .desiredVideoBitrate(p.getDesiredVideoBitrate())
                        .downloadEncryptionKeys(((HLSAssetBuilder.HLSAssetParams) p).downloadKeys)
                        .manifestUrl(p.getManifestUrl())
                        .usesFastPlay(p.supportsFastPlay())
                        .setClientSideAdSupport(p.getAdSupport() == 2)
                        .assetObserver(p.assetObserver)
                        .withPermissionObserver(p.permissionObserver)
                        .withMetadata(p.metadata)
                        .withAncillaryFiles(p.ancillaryFiles==null ? new ArrayList<>(): p.ancillaryFiles)
                        .build();
                break;
            // This path sets the desired audio bitrate and has no encryption-key step, unlike HLS.
            case MPDASH:
                params = new AutoMPDAssetBuilder()
                        .setAuto(true)
                        .assetId(p.getAssetId())
                        .withPlaylistName(group)
                        .addToQueue(p.addToQueue())
                        .desiredVideoBitrate(p.getDesiredVideoBitrate())
                        .desiredAudioBitrate(p.getDesiredAudioBitrate())
                        .manifestUrl(p.getManifestUrl())
                        .usesFastPlay(p.supportsFastPlay())
                        .setClientSideAdSupport(p.getAdSupport() == 2)
                        .assetObserver(p.assetObserver)
                        .withPermissionObserver(p.permissionObserver)
                        .withMetadata(p.metadata)
                        .withAncillaryFiles(p.ancillaryFiles==null ? new ArrayList<>(): p.ancillaryFiles)
                        .build();
                break;
            // For unknown types, params still points at p, so the caller receives the unchanged
            // original and only a warning is logged.
            default:
                CnCLogger.Log.w("Could not add observers to asset params of type: " + t);
        }
        return params;
    }

    /**
     * Keeps the source's auto flag and playlist name but replaces both observers with the ones
     * passed in. Every other value is carried over exactly as cloneforAutodownload does, including
     * the empty list used when ancillary files are null.
     */
    public static AssetParams cloneWithObserver(AssetParams p, ISegmentedAssetFromParserObserver observer, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        AssetParams params = p;
        final AssetBuilder.AssetParamsType t = p.getAssetType();
        switch (t) {
            case HLS:
                params = new AutoHLSAssetBuilder()
                        .setAuto(p.isAutoCreated())
                        .assetId(p.getAssetId())
                        .withPlaylistName(p.getPlaylistName())
                        .addToQueue(p.addToQueue())
                        .desiredVideoBitrate(p.getDesiredVideoBitrate())
                        .downloadEncryptionKeys(((HLSAssetBuilder.HLSAssetParams) p).downloadKeys)
                        .manifestUrl(p.getManifestUrl())
                        .usesFastPlay(p.supportsFastPlay())
                        .setClientSideAdSupport(p.getAdSupport() == 2)
                        .assetObserver(observer)
                        .withPermissionObserver(permissionObserver)
                        .withMetadata(p.metadata)
                        .withAncillaryFiles(p.ancillaryFiles == null ? new ArrayList<>() : p.ancillaryFiles)
                        .build();
                break;
            case MPDASH:
                params = new AutoMPDAssetBuilder()
                        .setAuto(p.isAutoCreated())
                        .assetId(p.getAssetId())
                        .withPlaylistName(p.getPlaylistName())
                        .addToQueue(p.addToQueue())
                        .desiredVideoBitrate(p.getDesiredVideoBitrate())
                        .desiredAudioBitrate(p.getDesiredAudioBitrate())
                        .manifestUrl(p.getManifestUrl())
                        .usesFastPlay(p.supportsFastPlay())
                        .setClientSideAdSupport(p.getAdSupport() == 2)
                        .assetObserver(observer)
                        .withPermissionObserver(permissionObserver)
                        .withMetadata(p.metadata)
                        .withAncillaryFiles(p.ancillaryFiles == null ? new ArrayList<>() : p.ancillaryFiles)
                        .build();
                break;
            default:
                CnCLogger.Log.w("Could not add observers to asset params of type: " + t);
        }
        return params;
    }


    /**
     * Exposes the auto field of MPDAssetBuilder. Only this subclass declares setAuto, so each
     * chain calls it first, on the newly created subclass instance.
     */
    static class AutoMPDAssetBuilder extends MPDAssetBuilder {
        public MPDAssetBuilder setAuto(final boolean isAuto) {
            this.auto = isAuto;
            return this;
        }
    }

    /**
     * HLS counterpart of AutoMPDAssetBuilder, called first in each chain for the same reason.
     */
    static class AutoHLSAssetBuilder extends HLSAssetBuilder {
        public HLSAssetBuilder setAuto(final boolean isAuto) {
            this.auto = isAuto;
            return this;
        }
    }
}

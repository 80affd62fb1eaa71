/*
 * Fills an HSS segmented asset from a parsed HSS manifest, using both the desired video and audio
 * bitrates from the params. Download population always runs. Fast-play population runs only when
 * the params report fast-play support, and the asset is marked to use fast play first. A
 * download-requested event is created on every execution, with no shared guard.
 */
package com.briridor.virtuososdk.manifestparsing;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

class HssPopulateTask extends AssetPopulateTask
{
    private HssManifest manifest;
    HSSAssetBuilder.HSSAssetParams params;

    public HssPopulateTask(@NonNull HSSAssetBuilder.HSSAssetParams params, @NonNull IEngVSegmentedFile asset, @NonNull HssManifest manifest) {
        // Download is passed as true and the bitrate string as null.
        super(asset ,params, params.metadata, params.getDesiredVideoBitrate(), params.getDesiredAudioBitrate(),null, true, params.supportsFastPlay());
        this.manifest = manifest;
        this.params = params;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException
    {
        asset.populate(manifest,videoBitrate,audioBitrate,codecs,populateObserver);
        if(forFastPlay)
        {
            ((IEngVAsset) asset).setUseFastPlay(true);
            asset.populateFastPlay(manifest,videoBitrate,audioBitrate,getFastPlaySegments(),forDownload,populateObserver);
        }
        createDownloadRequestedEvent(asset, params);
    }
}

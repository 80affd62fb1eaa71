/*
 * Fills an HLS segmented asset from a parsed HLS manifest as one populate step run through the
 * AssetPopulateTask base. executePopulate first copies the manifest's playlist type and version
 * onto the asset, then runs download and fast-play population according to the constructor flags,
 * and finally records a download-requested event. The processor state object comes from the
 * caller, so its downloadRequestedEventCreated flag is shared by every task built with that same
 * state.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

class HlsPopulateTask extends AssetPopulateTask
{

    private HlsManifest manifest;
    private HLSAssetBuilder.HLSAssetParams params;
    HlsIterativeParserObserver.VirtuosoManifestProcessorState processorState;

    public HlsPopulateTask(@NonNull HLSAssetBuilder.HLSAssetParams params, @NonNull IEngVSegmentedFile asset, @NonNull HlsManifest manifest, String bitrate,boolean download,boolean fastplay,HlsIterativeParserObserver.VirtuosoManifestProcessorState state) {
        // The base receives 0 as the audio bitrate, so only the desired video bitrate and the
        // caller's bitrate string reach it.
        super(asset, params, params.metadata, params.getDesiredVideoBitrate(), 0,bitrate, download, fastplay);
        processorState = state;
        this.manifest = manifest;
        this.params = params;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException
    {
        if(manifest.mManifest!=null && manifest.mManifest.toString().equalsIgnoreCase(((IAsset)asset).getAssetURL()))
        {
        }
        // Type and version are read only when mPl is set, and are applied as a pair, so this code
        // never sets one without the other.
        if (manifest.mPl != null) {
            String playlist = manifest.getType();
            String playlistVersion = manifest.getVersion();
            if (!TextUtils.isEmpty(playlist) && !TextUtils.isEmpty(playlistVersion)) {
                asset.setPlaylistAndVersion(playlist,playlistVersion);
            }
        }
        if(forDownload) {
            asset.populate(manifest,videoBitrate,codecs,populateObserver, processorState);
        }
        if(forFastPlay)
            asset.populateFastPlay(manifest,getFastPlaySegments(),forDownload,populateObserver);
        if (!processorState.downloadRequestedEventCreated) { // Only allow a single download requested event.
            // Storing the returned flag means a failed creation (false) leaves it clear, so a
            // later task sharing this state can try again.
            processorState.downloadRequestedEventCreated = createDownloadRequestedEvent(asset, params);
        }
    }
}

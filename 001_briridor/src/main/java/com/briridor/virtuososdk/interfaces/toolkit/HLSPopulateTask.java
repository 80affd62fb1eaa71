/*
 * Builds an HLS segmented asset from an already parsed manifest, or reuses an existing one, and
 * fills it for download and/or fast play. executePopulate is the single entry point: it creates
 * the file only when none was passed in, populates it, reports it to the populate observer, and
 * only then records a download-requested event for newly created files.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;

class HLSPopulateTask extends PopulateTask
{
    private HlsManifest manifest;
    protected VirtuosoSegmentedFile existingFile;
    private HLSAssetBuilder.HLSAssetParams params;
    private boolean dowloadEncryptionKeys;

    int selectedBitrate = -1;

    public HLSPopulateTask(HLSAssetBuilder.HLSAssetParams params, Assets.IPopulateObserver observer, VirtuosoSegmentedFile existingFile,
                           HlsManifest hlsManifest, String bitrate, boolean foreground, boolean fastplay, int selectedBitrate)
    {
        super(params.assetId, params.metadata, params.videoBitrate, observer,  bitrate, foreground, fastplay);
        manifest = hlsManifest;
        dowloadEncryptionKeys = params.downloadKeys;
        this.existingFile = existingFile;
        this.params = params;
        this.selectedBitrate = selectedBitrate;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException
    {
        boolean update = false;
        VirtuosoSegmentedFile assetFile = existingFile;
        // A passed-in file is reused as is; only a freshly created asset sets update, so the
        // download-requested event is recorded once per new asset.
        if(assetFile == null)
        {
            assetFile = assets.createHLSSegmentedAsset(assetId, manifest.manifestURL().toString(), metadata,
                dowloadEncryptionKeys, manifest.getType(), manifest.getVersion(),manifest.rawManifest(), forFastPlay, selectedBitrate);
            update = true;
        }

        if(forDownload)
        {
            assetFile.populate(manifest, selectedBitrate, codecs, params.ancillaryFiles);
        }
        if(forFastPlay)
        {
            // forDownload is passed along so fast-play population knows whether a full download
            // was also populated.
            assetFile.populateFastPlay(manifest, getFastPlaySegments(), forDownload);
        }

        observer.populateComplete(assetFile);
        if(update)
            createDownloadRequestedEvent(assetFile, params.videoBitrate, 0);
    }
}

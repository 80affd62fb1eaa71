/*
 * Creates and fills a segmented asset from a parsed HSS manifest, then reports it. The constructor
 * passes the asset ID, metadata, desired video bitrate and fast-play flag from the params to the
 * base task. It keeps the manifest, the desired audio bitrate and the params for later.
 * executePopulate creates the asset from the manifest URL, populates it, adds fast-play segments
 * when asked, and notifies the observer before raising the download-requested event.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;

import java.util.ArrayList;

class HSSPopulateTask extends PopulateTask {
    private HssManifest manifest = null;
    private int audioBitrate = -1;
    private ArrayList<AncillaryFile> ancillaryFiles = null;
    HSSAssetBuilder.HSSAssetParams params = null;

    public HSSPopulateTask( HSSAssetBuilder.HSSAssetParams p, Assets.IPopulateObserver observer, HssManifest manifest )
    {
        super(p.assetId, p.metadata, p.desiredVideoBitrate, observer,null,true,p.fastPlay);
        this.manifest = manifest;
        this.audioBitrate = p.desiredAudioBitrate;
        this.params = p;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException {
        VirtuosoSegmentedFile file = assets.createHSSSegmentedAsset(assetId,manifest.manifestURL().toString(), metadata, forFastPlay);
        file.populate(manifest,videoBitrate,audioBitrate,codecs,params.ancillaryfiles);
        if(forFastPlay){
            ((VirtuosoAsset)file).iSupportFastPlay=true;
            file.populateFastPlay(manifest,videoBitrate,audioBitrate,getFastPlaySegments(),forDownload);
        }
        observer.populateComplete(file);

        // The event reports the bitrates requested in the params, and it is raised only after the
        // observer has received the populated file.
        createDownloadRequestedEvent(file, params.desiredVideoBitrate, params.desiredAudioBitrate);
    }
}

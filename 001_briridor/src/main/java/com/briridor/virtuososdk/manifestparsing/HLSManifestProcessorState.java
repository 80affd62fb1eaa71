package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.util.List;

/**
 * Passed to the class that processes a HLS video manifest, this allows us to keep state.
 */
public class HLSManifestProcessorState
{
    /**
     * params for create of HLS asset
     */
    public final HLSAssetBuilder.HLSAssetParams assetParams;
    /**
     * list of chosen formats (if any, may be empty)
     */
    public String[] formats;
    /**
     * selected bit rate (-1 indicates NOT SELECTED!)
     */
    public int selectedBitRate = -1;
    /**
     * the asset we are creating from the manifest source
     */
    public IEngVSegmentedFile fromFile;
    /**
     * set to true if a root-level HLS manifest results in the relevant item being put onto the download queue
     */
    public boolean addedToQueue = false;
    /**
     * if supplied while parsing, the result of checking permission to download this asset
     */
    public PermissionResult permissionResult = null;
    /**
     * if supplied while parsing, the selected tracks
     */
    public List<? extends StreamItem> supportTracks;

    /**
     * True if a download requested event was already created for this asset.
     */
    public boolean downloadRequestedEventCreated = false;

    /**
     * Stays null unless it is set while the manifest is being processed.
     */
    public VirtuosoDAI daiDocument;

    /**
     * @param params startup params
     */
    public HLSManifestProcessorState(HLSAssetBuilder.HLSAssetParams params)
    {
        // Processing fills in formats and fromFile later. Until then they are null, and
        // selectedBitRate stays -1 (not selected).
        assetParams = params;
        formats = null;
        fromFile = null;
        daiDocument = null;
    }
}

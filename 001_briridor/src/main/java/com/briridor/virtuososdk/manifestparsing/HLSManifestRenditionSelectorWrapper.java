package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.util.List;

/**
 * Wraps a rendition selector and passes it the asset set on this wrapper instead of the one given.
 */

public class HLSManifestRenditionSelectorWrapper implements IHLSManifestRenditionSelector {
    private IHLSManifestRenditionSelector selector;
    private ISegmentedAsset segmentedAsset;

    public HLSManifestRenditionSelectorWrapper(IHLSManifestRenditionSelector selector) {
        this.selector = selector;
    }

    /**
     * Must be called before selectRendition; until then the wrapped selector receives a null
     * asset.
     */
    void setSegmentedAsset(ISegmentedAsset segmentedAsset) {
        this.segmentedAsset = segmentedAsset;
    }

    @Override
    public IHLSVideoRendition selectRendition(ISegmentedAsset segmentedAsset, List<IHLSVideoRendition> renditions) {
        // The segmentedAsset argument is ignored; the asset set on this wrapper is passed instead.
        return this.selector.selectRendition(this.segmentedAsset, renditions);
    }
}

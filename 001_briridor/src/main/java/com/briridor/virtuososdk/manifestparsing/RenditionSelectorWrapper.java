package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.util.List;

/**
 * This class wraps IDASHManifestRenditionSelector so that the delegate is always
 * called with the asset most recently set on the wrapper.
 */
class RenditionSelectorWrapper implements IDASHManifestRenditionSelector {
    private IDASHManifestRenditionSelector delegate;
    private ISegmentedAsset asset;

    RenditionSelectorWrapper(IDASHManifestRenditionSelector selector) {
        // The delegate must be non-null, since selectRendition calls it unconditionally.
        this.delegate = selector;
    }

    void setAsset(ISegmentedAsset asset) {
        this.asset = asset;
    }

    @Override
    public IDASHVideoRendition selectRendition(ISegmentedAsset asset, List<IDASHVideoRendition> renditions) {
        // Ignores the asset argument and passes the one from setAsset, which is null until
        // setAsset is called.
        return this.delegate.selectRendition(this.asset, renditions);
    }
}

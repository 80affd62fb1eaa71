package com.briridor.virtuososdk.client;

import java.util.List;

/**
 * Client hook. The returned rendition should be one of the entries in the supplied list for this
 * asset.
 */
public interface IDASHManifestRenditionSelector {

    /**
     * An object representing an MPEG-DASH video rendition.
     */
    public interface IDASHVideoRendition {
        int getWidth();
        int getHeight();
        int getBandwidth();
        /**
         * Frame rate and SAR are strings, so parse them before making numeric comparisons.
         */
        String getFrameRate();
        String getCodec();
        String getMimeType();
        String getSar();

    }

    /**
     * Selects a single {@link IDASHVideoRendition} to download.
     * <p>
     *     This method should return a {@link IDASHVideoRendition}
     *     using the {@link ISegmentedAsset} and a list of {@link IDASHVideoRendition}s
     *     provided as parameters.
     * </p>
     *
     *  @param asset the asset whose rendition is being selected.
     *  @param renditions a list of {@link IDASHVideoRendition} objects to select from.
     */
    IDASHVideoRendition selectRendition(ISegmentedAsset asset, List<IDASHVideoRendition> renditions);
}

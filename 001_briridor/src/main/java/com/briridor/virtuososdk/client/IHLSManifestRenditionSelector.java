package com.briridor.virtuososdk.client;

import java.util.List;

/**
 * Same contract as the DASH selector: pick one of the listed renditions for the asset.
 */
public interface IHLSManifestRenditionSelector {

    /**
     * An object representing an HLS video rendition.
     */
    public interface IHLSVideoRendition {
        int getBandwidth();
        int getAverageBandwidth();
        /**
         * Resolution is a single string, not separate width and height values. Parse it before
         * comparing sizes.
         */
        String getResolution();
        String getCodecs();
        String getAudio();
        String getVideo();
        String getSubtitles();
        String getClosedCaptions();
    }

    /**
     * Selects a single {@link IHLSVideoRendition} to download.
     * <p>
     *     This method should return a {@link IHLSVideoRendition}
     *     using the {@link ISegmentedAsset} and a list of {@link IHLSVideoRendition}s
     *     provided as parameters.
     * </p>
     *
     *  @param asset the asset whose rendition is being selected.
     *  @param renditions a list of {@link IHLSVideoRendition} objects to select from.
     */
    IHLSVideoRendition selectRendition(ISegmentedAsset asset, List<IHLSVideoRendition> renditions);
}

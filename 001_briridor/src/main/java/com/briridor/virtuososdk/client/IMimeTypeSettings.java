package com.briridor.virtuososdk.client;

import java.util.List;

/**
 * Both setters store the same mapping and differ only in taking an array or a List. Each mapping
 * is keyed by the pair of manifest type and segment type.
 */
public interface IMimeTypeSettings {
    /**
     * Sets the list of MIME types to add as part of accept header in request for
     * a particular manifest and segment type.
     * @param type The manifest type
     * @param segment The segment type
     * @param mimeTypes String array of acceptable mime types
     */
    void setMimeTypesForFileAndSegment(ManifestType type,
                                       SegmentType segment,
                                       String[] mimeTypes);

    /**
     * Sets the list of MIME types to add as part of accept header in request for
     * a particular manifest and segment type.
     * @param type The manifest type
     * @param segment The segment type
     * @param mimeTypes List of acceptable mime types
     */
    void setMimeTypesForFileAndSegment(ManifestType type,
                                       SegmentType segment,
                                       List<String> mimeTypes);

    /**
     * Get the list of MIME types to add as part of request header for
     * a particular manifest and segment type.
     * @param file Enumeration of IMimeTypeSettings.ManifestType
     * @param segment Enumeration of IMimeTypeSettings.SegmentType
     */
    List<String> getMimeTypesForFileAndSegment(ManifestType file,
                                               SegmentType segment);

    /**
     * One of the two keys for a MIME type list.
     */
    enum ManifestType {
        HLS,
        DASH,
        ALL
    }

    enum SegmentType {
        VIDEO,
        AUDIO,
        /**
         * SUBTITLES and CC are deprecated but kept so existing callers still compile. New mappings
         * should avoid them.
         */
        @Deprecated
        SUBTITLES,
        @Deprecated
        CC,
        INIT,
        LICENSE,
        IFRAME,
        ANCILLARY,
        TEXT
    }
}

/*
 * Each enum constant carries the int code that ManifestParserError defines for it. getCode returns
 * that stored code unchanged, so reporting code reads the code from the category and not from its
 * ordinal.
 */
package com.briridor.common.data.events.errorcategories;

import com.briridor.virtuososdk.internal.interfaces.ManifestParserError;

/**
 * The kinds of manifest parser failure, one for each ManifestParserError code.
 */
public enum ManifestParserErrorCategory {
    CANCEL(ManifestParserError.CANCEL_ERROR),
    IO(ManifestParserError.IO_ERROR),
    PARSE(ManifestParserError.PARSE_ERROR),
    CONTENT(ManifestParserError.CONTENT_ERROR),
    INVALID_URL(ManifestParserError.INVALID_URL_ERROR),
    UNKNOWN(ManifestParserError.UNKNOWN_ERROR),
    SIMULTANEOUS_ACCESS(ManifestParserError.SIMULTANEOUS_ACCESS_ERROR),
    DRM_FAIL_ON_PARSE(ManifestParserError.DRM_FAIL_ON_PARSE_ERROR),
    DUPLICATE_ASSET_ID(ManifestParserError.DUPLICATE_ASSET_ID_ERROR);

    /**
     * Set once, in the constructor, from the matching ManifestParserError constant.
     */
    private final int code;

    ManifestParserErrorCategory(int code) {
        this.code = code;
    }

    /** The ManifestParserError code of this category. */
    public int getCode() {
        return code;
    }
}

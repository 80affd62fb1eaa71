/*
 * Holds the integer error codes for manifest parsing; the private constructor keeps the class from
 * being instantiated.
 */
package com.briridor.virtuososdk.internal.interfaces;

public final class ManifestParserError {

    private ManifestParserError(){};
    public static final int CANCEL_ERROR = 1;
    public static final int IO_ERROR = 2;
    public static final int PARSE_ERROR = 3;
    public static final int CONTENT_ERROR = 4;
    public static final int INVALID_URL_ERROR = 5;
    public static final int UNKNOWN_ERROR = 6;

    /**
     * Custom codes are offsets from 7, so SIMULTANEOUS_ACCESS_ERROR is also 7,
     * DRM_FAIL_ON_PARSE_ERROR is 8 and DUPLICATE_ASSET_ID_ERROR is 9; a code of 7 matches both
     * names.
     */
    public static final int BASE_CUSTOM_ERROR = 7;
    public static final int SIMULTANEOUS_ACCESS_ERROR = BASE_CUSTOM_ERROR + 0;
    public static final int DRM_FAIL_ON_PARSE_ERROR = BASE_CUSTOM_ERROR + 1;
    public static final int DUPLICATE_ASSET_ID_ERROR = BASE_CUSTOM_ERROR + 2;

}

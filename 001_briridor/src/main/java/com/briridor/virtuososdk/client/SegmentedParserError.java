package com.briridor.virtuososdk.client;

/**
 * Describes errors related to the parsing of segmented files.
 */
public final class SegmentedParserError {

	/**
	 * The constructor is private because this class only holds constants. Codes 1 to 9 are written
	 * in hex, while SERVICE_CONNECTION_ERROR is decimal 1001, outside that run.
	 */
	private SegmentedParserError() {}
	
	/**
	 * An operation in the segmented file system was canceled.
	 */
	public final static int CANCEL_ERROR = 0x0001;
	
	/**
	 * An i/o error of some kind occurred while accessing a file.
	 */
	public final static int IO_ERROR = 0x0002;
	
	/**
	 * An error occurred (possibly due to invalid input) during parsing of an item.
	 */
	public final static int PARSE_ERROR = 0x0003;
	
	/**
	 * Fetching content specified in an item or playlist failed.
	 */
    public final static int CONTENT_ERROR = 0x0004;
    
    /**
     * An invalid URL was specified for an item.
     */
    public final static int INVALID_URL_ERROR = 0x0005;
    
    /**
     * An unknown error occurred.
     */
    public final static int UNKNOWN_ERROR = 0x0006;
    
    /// Any error from service connection
    public final static int SERVICE_CONNECTION_ERROR = 1001;
    

    /**
     * An attempt was made to access an item which is already in simultaneous access
     */
    public final static int SIMULTANEOUS_ACCESS_ERROR = 0x0007;
    
    /**
     * A DRM failure occurred while parsing an asset.
     */
    public final static int DRM_FAIL_ON_PARSE = 0x0008;

    /**
     * An attempt was made to access an item with an asset id that is already in use.
     */
    public final static int DUPLICATE_ASSET_ID_ERROR = 0x0009;
}

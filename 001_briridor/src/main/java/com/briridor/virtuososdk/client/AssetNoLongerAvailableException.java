package com.briridor.virtuososdk.client;

/**
 * Thrown when an asset asked for is no longer available.
 */
public class AssetNoLongerAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssetNoLongerAvailableException(String message) {
		super(message);
	}
}

package com.briridor.virtuososdk.exceptions;

/**
 * Thrown when an asset could not be created.
 * <b>Note:</b> If the asset was nevertheless partially created,
 * {@link #isPartiallyCreated()} will be true and {@link #getAssetUuid()} returns
 * the asset's UUID.
 */
@SuppressWarnings("serial")
public class AssetCreationFailedException extends Exception {

	/**
	 * Null means nothing was created; a non-null UUID marks an asset left partially created.
	 */
	final String assetUuid;
	
	public AssetCreationFailedException(String message) {
		super(message);
		assetUuid = null;
	}
	
	public AssetCreationFailedException(String uuid, String message) {
		super(message);
		assetUuid = uuid;
	}

	/**
	 * False for the message-only constructor, and also when null is passed as the UUID.
	 */
	public boolean isPartiallyCreated() {
		return assetUuid != null; 
	}
	
	public String getAssetUuid() {
		return assetUuid;
	}
}

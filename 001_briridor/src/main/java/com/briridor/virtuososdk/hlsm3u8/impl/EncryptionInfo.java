package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;

/**
 * Contains information about how an element is encrypted if it is encryption data in an m3u8 file
 */
public interface EncryptionInfo 
{
	/**
	 * The URI for obtaining the key
	 */
	URI getURI();

	/**
	 * The encryption method, applied to this element.
	 */
	String getMethod();
	
	/**
	 * Any additional information seperated by commas in the original playlist 
	 */
	String getExtra();
	
	/**
	 * Returns the key format optionally specified by the playlist entry.  
	 */
	String getKeyFormat();

	/**
	 * The key format version, expressed as a dotted-decimal list of version numbers.
	 */
	String getKeyFormatVersion();
	
	/**
	 * Check if two encryption tag info's represent the same values 
	 * @param another
	 */
	boolean isEqual(EncryptionInfo another);
}

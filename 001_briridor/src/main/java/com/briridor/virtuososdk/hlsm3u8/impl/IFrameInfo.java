package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Contains information about an IFrame specification if it is present in the m3u8 file
 * 
 */
public interface IFrameInfo 
{
	/**
	 * Returns the bandwidth in bits per second for this item, if set.
	 *
	 */
	int getBandwidth();
	/**
	 * Returns the average bandwidth in bits per second for this item,if set.
	 *
	 */
	int getAverageBandwidth();
	/**
	 * Returns A list of media formats (chunk types) contained in this item,if set.
	 *
	 */
	String getCodecs();
	/**
	 * Returns the resolution of the contained video, if set.
	 *
	 */
	String getResolution();
	/**
	 * if closed captioning information is present
	 *
	 */
	String getCC();
	/**
	 * The uri for the media, if set.
	 *
	 */
	String getUri();

	/**
	 * The original line which is composed of the values as entered in the parsed file
	 */
	String getLine();
}

package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Attributes of an #EXT-X-MEDIA entry.
 */
public interface MediaInfo
{
	String getType();

	String getGroupID();

	String getName();

	String getAutoselect();

	String getDefault();

	String getLanguage();

	/**
	 * @return the #EXT-X-MEDIA line with its URI value replaced by {@link M3uConstants#URI_TAG}
	 */
	String getLineWithUriTag();
}

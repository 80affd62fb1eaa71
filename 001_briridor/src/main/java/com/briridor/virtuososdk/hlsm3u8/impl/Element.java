package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.List;

/**
 * Iterating an Element yields Elements.
 */
public interface Element extends Iterable<Element>
{
	/**
	 * True if the element is for a playlist, false if it is for a segment.
	 * @return boolean
	 */
	boolean isPlayList();

	/**
	 * True id the element is for the Audio(Media) information about the playlist
	 */
	boolean isMedia();

	/**
	 * Returns if this reference is for and I Frame only playlist, else false
	 */
	boolean isIframe();

	/**
	 * True if this element contains raw elements
	 */
	boolean hasRawElements();

	/**
	 * Raw elements built by HlsElementBuilder carry the builder's info objects, duration, URI, tag
	 * and program date as they were when each was added.
	 */
	List<Element> rawElements();

	EncryptionInfo getEncryptionInfo();

	PlaylistInfo getPlayListInfo();

	MediaInfo getMediaInfo();

	/**
	 * If this element is a segment, returns the duration of the segment
	 * @return int duration
	 */
	int getDuration();

	/**
	 * If this element is a segment then returns the duration
	 * @return float duration;
	 */
	float getFloatDuration();

	String getTitle();

	URI getURI();

	boolean isEncrypted();

	/**
	 * HlsElementBuilder passes -1 here when no program date was set.
	 */
	long getProgramDate();

	String getTag();

	String getData();

	IFrameInfo getIFrameInfo();
}

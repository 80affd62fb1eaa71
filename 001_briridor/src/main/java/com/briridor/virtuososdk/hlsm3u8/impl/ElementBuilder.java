/*
 * Wraps HlsElementBuilder with chainable setters, each storing one parsed playlist value on the
 * shared builder state and returning this, so the parser can record a line's tags and attributes
 * and then call create to obtain the finished Element.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;

/**
 * The builder PlaylistParser fills line by line: the names it calls over {@link HlsElementBuilder}.
 */
class ElementBuilder extends HlsElementBuilder
{
	/**
	 * Keeps a tag line as a raw element of the next element built.
	 */
	ElementBuilder addTag(String tag, String value)
	{
		setTag(tag);
		addRawElement(null, value);
		// Clearing the tag again confines it to the single raw element added just above.
		setTag(null);
		return this;
	}

	ElementBuilder mediaInfo(String type, String groupId, String name, String autoselect, String isDefault,
			String language, String mediaUri, String line) throws ParseException
	{
		mediaInfo = new HlsElement.MediaInfoImpl(type, groupId, name, autoselect, isDefault, language, line);
		// If toUri throws ParseException, mediaInfo has already been replaced but the URI is left
		// unchanged.
		setUri(toUri(mediaUri));
		return this;
	}

	ElementBuilder iFrameInfo(int bandwidth, int averageBandwidth, String codecs, String cc, String resolution,
			String iFrameUri, String line) throws ParseException
	{
		setIFrameInfo(bandwidth, averageBandwidth, codecs, resolution, cc, iFrameUri, line);
		return this;
	}

	ElementBuilder streamInfo(int programId, int bandwidth, String codecs, String subtitles, String audio,
			String resolution, String line)
	{
		// Average bandwidth is fixed at 0 and one slot is null, since this method receives neither
		// value.
		playListInfo = new HlsElement.PlaylistInfoImpl(programId, bandwidth, 0, codecs, resolution, audio, null, subtitles, line);
		return this;
	}

	ElementBuilder uri(URI uri)
	{
		setUri(uri);
		return this;
	}

	ElementBuilder duration(float duration)
	{
		setFloatDuration(duration);
		return this;
	}

	ElementBuilder title(String title)
	{
		this.title = title;
		return this;
	}

	ElementBuilder programDate(long programDate)
	{
		setProgramDate(programDate);
		return this;
	}

	ElementBuilder encryptionInfo(EncryptionInfo encryptionInfo)
	{
		setEncryptionInfo(encryptionInfo);
		return this;
	}

	Element create()
	{
		// Delegates to the base builder, which assembles the element from all values set so far.
		return build();
	}
}

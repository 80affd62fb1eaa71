/*
 * Holds the result of parsing an HLS playlist: the elements in file order plus playlist-level
 * values such as the end flag, target duration, media sequence number, type, version and the
 * unparsed text. The constructor is package-private, so outside code gets instances through parse,
 * and every field is fixed after construction.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A parsed HLS playlist: its elements in manifest order, the playlist-level tags and the raw text.
 */
public final class Playlist
{
	private final List<Element> elements;
	private final boolean endSet;
	private final int targetDuration;
	private final int mediaSequenceNumber;
	private final String type;
	private final String version;
	private final float mediaTime;
	private final String rawManifest;

	Playlist(List<Element> elements, boolean endSet, int targetDuration, int mediaSequenceNumber,
			String type, String version, float mediaTime, String rawManifest)
	{
		this.elements = elements;
		this.endSet = endSet;
		this.targetDuration = targetDuration;
		this.mediaSequenceNumber = mediaSequenceNumber;
		this.type = type;
		this.version = version;
		this.mediaTime = mediaTime;
		this.rawManifest = rawManifest;
	}

	/**
	 * Parses an M3U8 playlist read as UTF-8 from the stream.
	 */
	public static Playlist parse(InputStream in) throws ParseException
	{
		// Always parses as the M3U8 type, which per PlaylistType requires the #EXTM3U header, and
		// decodes the bytes as UTF-8 whatever encoding the stream declares; any parse error
		// surfaces as ParseException.
		return PlaylistParser.of(PlaylistType.M3U8).parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public List<Element> getElements()
	{
		return elements;
	}

	public boolean isEndSet()
	{
		return endSet;
	}

	public int getTargetDuration()
	{
		return targetDuration;
	}

	public int getMediaSequenceNumber()
	{
		return mediaSequenceNumber;
	}

	public String getType()
	{
		return type;
	}

	public String getVersion()
	{
		return version;
	}

	public String getRawManifest()
	{
		return rawManifest;
	}
}

/*
 * Carries one parsed playlist entry as an immutable value. Its kind comes from which of the media,
 * playlist or I-frame info is non-null, and it counts as encrypted whenever key info is present.
 * The duration is kept as a float and read either truncated or exact, and the preceding tags
 * travel with the entry as a read-only list. The nested PlaylistInfoImpl, MediaInfoImpl and
 * IFrameInfoImpl hold the attribute values of #EXT-X-STREAM-INF, #EXT-X-MEDIA and
 * #EXT-X-I-FRAME-STREAM-INF lines for an element to point to.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One element of a parsed HLS playlist: a segment or playlist URI, an #EXT-X-MEDIA or
 * #EXT-X-I-FRAME-STREAM-INF entry, or a raw tag. The tags read before the element are held as its
 * raw elements.
 */
final class HlsElement implements Element
{
	private final MediaInfo mediaInfo;
	private final PlaylistInfo playlistInfo;
	private final EncryptionInfo encryptionInfo;
	private final IFrameInfo iFrameInfo;
	private final float duration;
	private final URI uri;
	private final String tag;
	private final long programDate;
	private final String data;
	private final String title;
	private final List<Element> rawElements;

	HlsElement(MediaInfo mediaInfo, PlaylistInfo playlistInfo, EncryptionInfo encryptionInfo, IFrameInfo iFrameInfo,
			float duration, URI uri, String tag, long programDate, String data, String title, List<Element> rawElements)
	{
		this.mediaInfo = mediaInfo;
		this.playlistInfo = playlistInfo;
		this.encryptionInfo = encryptionInfo;
		this.iFrameInfo = iFrameInfo;
		this.duration = duration;
		this.uri = uri;
		this.tag = tag;
		this.programDate = programDate;
		this.data = data;
		this.title = title;
		// A null list becomes the shared empty list, so iterator, hasRawElements and rawElements
		// never meet null. Otherwise callers get an unmodifiable view, which still shows later
		// changes made through the list that was passed in.
		this.rawElements = rawElements == null ? Collections.<Element>emptyList() : Collections.unmodifiableList(rawElements);
	}

	@Override
	public Iterator<Element> iterator()
	{
		return rawElements.iterator();
	}

	@Override
	public boolean isPlayList()
	{
		// The three kind checks each test only their own info for null and do not exclude one
		// another, and the constructor accepts any combination.
		return playlistInfo != null;
	}

	@Override
	public boolean isMedia()
	{
		return mediaInfo != null;
	}

	@Override
	public boolean isIframe()
	{
		return iFrameInfo != null;
	}

	@Override
	public boolean hasRawElements()
	{
		return !rawElements.isEmpty();
	}

	@Override
	public List<Element> rawElements()
	{
		return rawElements;
	}

	@Override
	public EncryptionInfo getEncryptionInfo()
	{
		return encryptionInfo;
	}

	@Override
	public PlaylistInfo getPlayListInfo()
	{
		return playlistInfo;
	}

	@Override
	public MediaInfo getMediaInfo()
	{
		return mediaInfo;
	}

	@Override
	public int getDuration()
	{
		// The cast truncates toward zero, so a duration of 9.97 reports 9; getFloatDuration
		// returns the exact value.
		return (int) duration;
	}

	@Override
	public float getFloatDuration()
	{
		return duration;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public URI getURI()
	{
		return uri;
	}

	@Override
	public boolean isEncrypted()
	{
		return encryptionInfo != null;
	}

	@Override
	public long getProgramDate()
	{
		return programDate;
	}

	@Override
	public String getTag()
	{
		return tag;
	}

	@Override
	public String getData()
	{
		return data;
	}

	@Override
	public IFrameInfo getIFrameInfo()
	{
		return iFrameInfo;
	}

	static final class PlaylistInfoImpl implements PlaylistInfo
	{
		private final int programId;
		private final int bandwidth;
		private final int averageBandwidth;
		private final String codecs;
		private final String resolution;
		private final String audio;
		private final String video;
		private final String subtitles;
		private final String line;

		PlaylistInfoImpl(int bandwidth, int averageBandwidth, String codecs, String resolution, String audio, String video, String subtitles)
		{
			// Shorter form for when no program id or source line is known: programId becomes 0 and
			// getLine returns null.
			this(0, bandwidth, averageBandwidth, codecs, resolution, audio, video, subtitles, null);
		}

		PlaylistInfoImpl(int programId, int bandwidth, int averageBandwidth, String codecs, String resolution, String audio,
				String video, String subtitles, String line)
		{
			this.programId = programId;
			this.bandwidth = bandwidth;
			this.averageBandwidth = averageBandwidth;
			this.codecs = codecs;
			this.resolution = resolution;
			this.audio = audio;
			this.video = video;
			this.subtitles = subtitles;
			this.line = line;
		}

		@Override
		public int getProgramId()
		{
			return programId;
		}

		@Override
		public int getBandWitdh()
		{
			return bandwidth;
		}

		@Override
		public int getAverageBandwidth()
		{
			return averageBandwidth;
		}

		@Override
		public String getCodecs()
		{
			return codecs;
		}

		@Override
		public String getResolution()
		{
			return resolution;
		}

		@Override
		public String getAudio()
		{
			return audio;
		}

		@Override
		public String getVideo()
		{
			return video;
		}

		@Override
		public String getSubtitles()
		{
			return subtitles;
		}

		@Override
		public String getLine()
		{
			return line;
		}
	}

	/**
	 * Keeps #EXT-X-MEDIA attributes as strings; autoselect and default are not turned into
	 * booleans.
	 */
	static final class MediaInfoImpl implements MediaInfo
	{
		private final String type;
		private final String groupId;
		private final String name;
		private final String autoselect;
		private final String defaultValue;
		private final String language;
		private final String line;

		MediaInfoImpl(String type, String groupId, String name, String language, String assocLanguage, String instreamId,
				String mediaUri, String characteristics)
		{
			// Keeps only type, group id, name and language and fills autoselect, default and line
			// with null, so getLineWithUriTag returns null for entries built this way.
			this(type, groupId, name, null, null, language, null);
		}

		MediaInfoImpl(String type, String groupId, String name, String autoselect, String defaultValue, String language, String line)
		{
			this.type = type;
			this.groupId = groupId;
			this.name = name;
			this.autoselect = autoselect;
			this.defaultValue = defaultValue;
			this.language = language;
			this.line = line;
		}

		@Override
		public String getType()
		{
			return type;
		}

		@Override
		public String getGroupID()
		{
			return groupId;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getAutoselect()
		{
			return autoselect;
		}

		@Override
		public String getDefault()
		{
			return defaultValue;
		}

		@Override
		public String getLanguage()
		{
			return language;
		}

		@Override
		public String getLineWithUriTag()
		{
			if (line == null)
			{
				return null;
			}
			// Replaces only the first quoted URI value that follows a colon or comma, keeping the
			// separator, the spacing and the equals sign through group 1. Example: TYPE=AUDIO, URI
			// = "en/a.m3u8",NAME="English" becomes TYPE=AUDIO, URI = "" followed by the URI_TAG
			// value and a closing quote, then ,NAME="English". A line with no quoted URI comes
			// back unchanged.
			return line.replaceFirst("([:,]\\s*URI\\s*=\\s*)\"[^\"]*\"", "$1\"" + M3uConstants.URI_TAG + "\"");
		}
	}

	static final class IFrameInfoImpl implements IFrameInfo
	{
		private final int bandwidth;
		private final int averageBandwidth;
		private final String codecs;
		private final String resolution;
		private final String cc;
		private final String uri;
		private final String line;

		/**
		 * The I-frame URI is kept as a raw string, unlike HlsElement's URI field, and line holds
		 * the source line unaltered.
		 */
		IFrameInfoImpl(int bandwidth, int averageBandwidth, String codecs, String resolution, String cc, String uri, String line)
		{
			this.bandwidth = bandwidth;
			this.averageBandwidth = averageBandwidth;
			this.codecs = codecs;
			this.resolution = resolution;
			this.cc = cc;
			this.uri = uri;
			this.line = line;
		}

		@Override
		public int getBandwidth()
		{
			return bandwidth;
		}

		@Override
		public int getAverageBandwidth()
		{
			return averageBandwidth;
		}

		@Override
		public String getCodecs()
		{
			return codecs;
		}

		@Override
		public String getResolution()
		{
			return resolution;
		}

		@Override
		public String getCC()
		{
			return cc;
		}

		@Override
		public String getUri()
		{
			return uri;
		}

		@Override
		public String getLine()
		{
			return line;
		}
	}
}

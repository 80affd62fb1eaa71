/*
 * Holds a fixed copy of one HLS variant stream entry from a parsed master playlist, paired with
 * the URI given by the caller. The constructor reads each attribute from the parser's PlaylistInfo
 * once. HlsIterativeParserObserver uses the bandwidth and codecs to choose a variant, and matches
 * the audio and subtitle groups against rendition group IDs, ignoring case.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;

import java.net.URI;

/**
 * Represents playlist information
 */
final class HlsPlaylistInfo implements IHlsPlaylistInfo 
{
	private final URI mUri;
	private final int mProgId;
	private final int mBandwidth;
	private final String mCodecs;
	private final String mOriginalLine;
	private final String mSubtitleGroup;
	private final String mAudioGroup;
	private final String mResolution;

	public HlsPlaylistInfo(URI baseUri, PlaylistInfo pi)
	{
		this.mUri = baseUri;
		// The bandwidth is read through the parser's getBandWitdh, spelled as it stands there.
		this.mBandwidth = pi.getBandWitdh();
		this.mProgId = pi.getProgramId();
		this.mCodecs = pi.getCodecs();
		this.mOriginalLine = pi.getLine();
		this.mAudioGroup = pi.getAudio();
		this.mSubtitleGroup = pi.getSubtitles();
		this.mResolution = pi.getResolution();
	}
	
	@Override
	public int getProgramId() 
	{
		return mProgId;
	}
	
	@Override
	public int getBandWidth() 
	{
		return mBandwidth;
	}

	@Override
	public String getCodecs()
	{
		return mCodecs;
	}
	
	@Override
	public URI getURI() 
	{
		return mUri;
	}

	@Override
	public String getLine()
	{
		return mOriginalLine;
	}
	
	@Override
	public String getSubtitleGroup()
	{
		return mSubtitleGroup;
	}

	@Override
	public String getAudioGroup() 
	{
		return mAudioGroup;
	}
	
	@Override
	public String getResolution()
	{
		return mResolution;
	}
}

/*
 * Holds a fixed copy of one I-frame stream entry from a parsed HLS manifest, paired with the URI
 * given by the caller. The constructor reads each attribute from the parser's IFrameInfo once, and
 * the getters return those stored values.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.IFrameInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsIFrameInfo;

import java.net.URI;

/**
 * Represents IFrame information
 */
public class HlsIFrameInfo implements IHlsIFrameInfo 
{
	private final URI uri;
	private final int bandwidth;
	private final int avgBandwidth;
	private final String cc;
	private final String codecs;
	private final String resolution;
	
	public HlsIFrameInfo(URI uri, IFrameInfo ii)
	{
		this.uri = uri;
		this.bandwidth = ii.getBandwidth();
		this.avgBandwidth = ii.getAverageBandwidth();
		this.cc = ii.getCC();
		this.codecs = ii.getCodecs();
		this.resolution = ii.getResolution();
	}

	@Override
	public int getBandwidth() 
	{
		return bandwidth;
	}

	@Override
	public int getAverageBandwidth() 
	{
		return avgBandwidth;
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
	public URI getUri() 
	{
		return uri;
	}

	@Override
	public String getSubfolder() 
	{
		// Removes the spaces from the resolution, so "1280 x 720" gives "1280x720". A null or
		// empty resolution gives "IFRAME".
		return TextUtils.isEmpty(resolution) ? "IFRAME" : resolution.replace(" ", "");
	}

}

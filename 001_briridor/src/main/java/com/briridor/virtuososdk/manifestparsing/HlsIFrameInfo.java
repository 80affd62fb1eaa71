/*
 * Holds one I-frame stream entry: its resolved URI plus bandwidth, average bandwidth, codecs,
 * resolution and cc. These values are copied from the parsed IFrameInfo at construction and
 * exposed read-only through IHlsIFrameInfo.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.IFrameInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsIFrameInfo;

import java.net.URI;

public class HlsIFrameInfo implements IHlsIFrameInfo {
	private final URI uri;
	private final int bandwidth;
	private final int averageBandwidth;
	private final String codecs;
	private final String resolution;
	private final String cc;
	/**
	 * info must be non-null, and its values are read only once.
	 */
	public HlsIFrameInfo(URI uri,IFrameInfo info) {
		this.uri = uri;
		this.bandwidth = info.getBandwidth();
		this.averageBandwidth = info.getAverageBandwidth();
		this.cc = info.getCC();
		this.codecs = info.getCodecs();
		this.resolution = info.getResolution();
	}
	@Override
	public int getBandwidth() {
		return this.bandwidth;
	}

	@Override
	public int getAverageBandwidth() {
		return this.averageBandwidth;
	}

	@Override
	public String getCodecs() {
		return this.codecs;
	}

	@Override
	public String getResolution() {
		return this.resolution;
	}

	@Override
	public String getCC() {
		return this.cc;
	}

	@Override
	public URI getUri() {
		return this.uri;
	}

	@Override
	public String getSubfolder() {
		// Removes spaces from the resolution, so "1280 x 720" gives "1280x720". A null or empty
		// resolution falls back to "IFRAME".
		return (TextUtils.isEmpty(resolution) ? "IFRAME" : resolution.replace(" ", "")); 
	}

}

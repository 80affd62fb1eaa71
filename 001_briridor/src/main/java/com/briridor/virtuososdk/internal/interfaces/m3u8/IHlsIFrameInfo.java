package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * A Parsed Hls variant playlist i-frame tag info accessor
 *
 */
public interface IHlsIFrameInfo {

	abstract int getBandwidth();

	abstract int getAverageBandwidth();
	
	abstract String getCodecs();
	
	abstract String getResolution();
	
	abstract String getCC();

	/**
	 * The URI attribute of the i-frame tag.
	 */
	abstract URI getUri();

	abstract String getSubfolder();

}

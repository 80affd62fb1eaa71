package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to create Hls elements
 * 
 *
 */
class HlsElementBuilder 
{
	private java.net.URI uri;
	private String tag;
	/**
	 * -1 means no program date. reset restores it.
	 */
	private long programDate = -1;
	String title;
	private String data;
	private List<Element> rawElements;
	private float floatDuration;
	PlaylistInfo playListInfo;
	private EncryptionInfo encryptionInfo;
	MediaInfo mediaInfo;
	private IFrameInfo iFrameInfo;
	
	public HlsElementBuilder() {}

	
	/**
	 * Returns null for a null string. A string that URI.create rejects is retried with braces
	 * escaped, e.g. seg{n}.ts becomes seg%7Bn%7D.ts. A second failure throws with the escaped
	 * string.
	 */
	java.net.URI toUri(String uriString) throws ParseException
	{
		java.net.URI toReturn = null;
		
		try 
		{
		    toReturn = URI.create(uriString);
		} 
		catch (IllegalArgumentException ex0) 
		{
		    // try replacing the {} characters with escape sequences

		    try 
		    {
				uriString = uriString.replaceAll("\\{" , "%7B");
				uriString = uriString.replaceAll("\\}" , "%7D");
		    	toReturn = URI.create(uriString);
		    }
		    catch (IllegalArgumentException ex1) 
		    {
	    		throw new ParseException(uriString, 0, ex1);
		    }
		}
		catch (NullPointerException ex2) 
		{		
		}
		return toReturn;
	}
	
	public HlsElementBuilder setProgramDate(long d) {
		this.programDate = d;
		return this;
	}

	public HlsElementBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public HlsElementBuilder setFloatDuration(float floatDuration) {
		this.floatDuration = floatDuration;
		return this;
	}

	public HlsElementBuilder setUri(java.net.URI uri) {
		this.uri = uri;
		return this;
	}
	
	/**
	 * Each raw element takes the current info objects, duration, URI, tag and date, so reassigning
	 * builder fields later does not change it. The list is created on first use and stays null if
	 * nothing is added.
	 */
	public HlsElementBuilder addRawElement(String title, String string) {
		if (rawElements==null){
			rawElements = new ArrayList<Element>(10);
		}
		HlsElement element = new HlsElement(mediaInfo, playListInfo, encryptionInfo, iFrameInfo, floatDuration, uri, tag, programDate, string, title, null);
		rawElements.add(element);
		return this;
	}
	
	public HlsElementBuilder setPlayListInfo(int bandwidth, int averageBandwidth, String codecs, String resolution,	String audio, String subtitles, String video) 
	{	
		// Arguments go in as audio, video, subtitles, which differs from this method's parameter
		// order. Keep them aligned with the constructor.
		playListInfo = new HlsElement.PlaylistInfoImpl( bandwidth, averageBandwidth, codecs,  resolution,	 audio,  video,  subtitles);
		return this;
	}	
	
	
	public HlsElementBuilder setIFrameInfo(int bandwidth, int averageBandwidth,String codecs,String resolution,String cc,String iFrameUri, String line) 
	throws ParseException
	{
		iFrameInfo = new HlsElement.IFrameInfoImpl( bandwidth,averageBandwidth,codecs,resolution,cc,iFrameUri,line);
		// The I-frame URI becomes the element URI. If it cannot be parsed, iFrameInfo is already
		// replaced but uri keeps its old value.
		uri = toUri(iFrameUri);
		return this;
	}	
	

	public HlsElementBuilder setMediaInfo(String type, String groupID,String name, String language,String assocLanguage, String instreamId, String mediaUri, String characterictics)
	throws ParseException
	{
		mediaInfo = new HlsElement.MediaInfoImpl(type, groupID, name, language, assocLanguage, instreamId, mediaUri, characterictics);
		// The media URI becomes the element URI. If it cannot be parsed, mediaInfo is already
		// replaced but uri keeps its old value.
		uri = toUri(mediaUri);
		return this;
	}	
	
	/**
	 * Clears any stored playlist info from a previous build
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder clearPlayListInfo()
	{
		playListInfo = null;
		return this;
	}	
	
	/**
	 * Clears any media playlist info from a previous build
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder clearMediaInfo()
	{
		mediaInfo = null;
		return this;
	}	

	/**
	 * Clears any IFrame playlist info from a previous build
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder clearIFrameInfo()
	{
		iFrameInfo = null;
		return this;
	}	

	
	/**
	 * Clears any stored encryption info from a previous build
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder clearEncryptionInfo()
	{
		encryptionInfo = null;
		return this;
	}		

	/**
	 * Resets this instance for reuse
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder reset() 
	{
		// These values match the field initializers, so a reset builder behaves like a new one.
		programDate = -1;
		floatDuration = 0;
		uri = null;
		tag = null;
		title = null;
		data = null;
		rawElements = null;
		clearEncryptionInfo();
		clearPlayListInfo();
		clearMediaInfo();
		clearIFrameInfo();
		return this;
	}


	/**
	 * @param encryptionInfo
	 * @return a reference to this HlsElementBuilder
	 */
	public HlsElementBuilder setEncryptionInfo(EncryptionInfo encryptionInfo) {
		this.encryptionInfo = encryptionInfo; 
		return this;
	}


	public Element build() {
		// build leaves the builder state intact, so call reset before building an unrelated
		// element.
		HlsElement element = new HlsElement(mediaInfo, playListInfo, encryptionInfo, iFrameInfo, floatDuration, uri, tag, programDate, data, title, rawElements);
		return element;
	}

	
}

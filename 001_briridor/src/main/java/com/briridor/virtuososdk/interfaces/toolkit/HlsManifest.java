/*
 * Wraps one parsed HLS playlist together with the URL, manifest type, subfolder and info object it
 * was requested with. These are the same values that parseNextManifest receives. elements,
 * rawManifest and targetDuration return an empty list, an empty string or 0 when the playlist is
 * null.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class HlsManifest implements IHlsManifest 
{
	final Playlist mPl;
	final URL mManifest;
	final String mSubfolder;
	final int mManifestType;
	final Object mInfoObject;
	
	public HlsManifest(Playlist pl, URL manifest, int manifestType, String subfolder, Object infoObject)
	{
		this.mPl = pl;
		this.mManifest = manifest;
		this.mSubfolder = subfolder;
		this.mManifestType = manifestType;
		this.mInfoObject = infoObject;
	}
	
	@Override
	public List<Element> elements()
	{
		if (mPl == null)
			return new ArrayList<Element>();
		
		return mPl.getElements();
	}
	
	@Override
	public String rawManifest()
	{
		String s = "";
		if (mPl != null)
			s = mPl.getRawManifest();
		
		return s;
	}
	
	@Override
	public int sequenceNumber()
	{
		// sequenceNumber, isEndSet, getVersion and getType read the playlist directly, so they
		// need a non-null playlist.
		return mPl.getMediaSequenceNumber();
	}

	@Override
	public int targetDuration() 
	{
		if (mPl == null)
			return 0;
		
		return mPl.getTargetDuration();
	}

	@Override
	public boolean isEndSet()
	{
		return mPl.isEndSet();
	}
	
	@Override
	public URL manifestURL() 
	{
		return mManifest;
	}

	@Override
	public String getVersion() 
	{
		return mPl.getVersion();
	}

	@Override
	public String getType() 
	{
		return mPl.getType();
	}

	@Override
	public int getManifestType() 
	{
		return mManifestType;
	}

	@Override
	public String getSubfolder() 
	{
		return mSubfolder;
	}

	@Override
	public Object getInfoObject() 
	{
		// Returns the queued entry that led to this parse, such as a media, I-frame or playlist
		// info, as a plain Object.
		return mInfoObject;
	}
	

}

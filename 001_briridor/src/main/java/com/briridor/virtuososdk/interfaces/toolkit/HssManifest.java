/*
 * Pairs a parsed HSS manifest with the URL it came from. Every query is passed through to the
 * wrapped Manifest except manifestURL. HSSPopulateTask takes manifestURL().toString() as the
 * asset's source URL when it creates the segmented asset.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;

import java.net.URL;
import java.util.List;

final class HssManifest implements IHssManifest 
{
	final Manifest mManifest;
	final URL mManifestURL;
	
	public HssManifest(Manifest mf, URL url)
	{
		this.mManifest = mf;
		this.mManifestURL = url;
	}
	
	@Override
	public int majorVersion() 
	{
		return  mManifest.majorVersion();
	}

	@Override
	public int minorVersion() 
	{
		return  mManifest.minorVersion();
	}

	@Override
	public long duration() 
	{
		return  mManifest.duration();
	}

	@Override
	public long timescale() 
	{
		return  mManifest.timescale();
	}

	@Override
	public List<StreamIndex> streamIndices() 
	{
		return  mManifest.streamIndices();
	}

	@Override
	public List<Protection> protection() 
	{
		return  mManifest.protection();
	}


	@Override
	public URL manifestURL() 
	{
		return mManifestURL;
	}

}

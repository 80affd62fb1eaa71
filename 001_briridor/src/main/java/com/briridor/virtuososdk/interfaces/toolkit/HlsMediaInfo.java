/*
 * Holds a fixed copy of one HLS media rendition entry from a parsed manifest, paired with the URI
 * given by the caller. The constructor copies each attribute once. getManifestType maps the
 * rendition type to a manifest type number, and getSubFolder builds a folder name from the
 * rendition's attributes.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.MediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;

import java.net.URI;

/**
 * Represents media information
 */
public class HlsMediaInfo implements IHlsMediaInfo 
{	
	private final URI mUri;
	private final String mType;
	private final String mOriginalLineWithUriTag;
	private final String mName;
	private final String mLanguage;
	private final String mDefault;
	private final String mAutoselect;
	private final String mGroupID;
	
	public HlsMediaInfo(URI baseUri, MediaInfo info)
	{
		this.mUri = baseUri;
		this.mType = info.getType();
		this.mGroupID = info.getGroupID();
		this.mName = info.getName();
		this.mAutoselect = info.getAutoselect();
		this.mDefault = info.getDefault();
		this.mLanguage = info.getLanguage();
		this.mOriginalLineWithUriTag = info.getLineWithUriTag();
	}

	@Override
	public URI getURI() 
	{
		return mUri;
	}

	@Override
	public String getType()
	{
		return mType;
	}

	@Override
	public String getGroupID() 
	{
		return mGroupID;
	}

	@Override
	public String getName() 
	{
		return mName;
	}

	@Override
	public String getAutoselect()
	{
		return mAutoselect;
	}

	@Override
	public String getDefault()
	{
		return mDefault;
	}

	@Override
	public String getLanguage() 
	{
		return mLanguage;
	}

	@Override
	public int getManifestType() 
	{
		// The comparison ignores case and starts from the literal, so a null type falls through to
		// 2, as does any type not listed.
		if("subtitles".equalsIgnoreCase(mType))
		{
			return 4;
		}
		else if("closed-captions".equalsIgnoreCase(mType))
		{
			return 5;
		}
		else if("audio".equalsIgnoreCase(mType))
		{
			return 3;
		}

		return 2;
	}
	
	@Override
	public String getLineWithUriTag() 
	{
		return mOriginalLineWithUriTag;
	}

	/**
	 * @return Name of the subfolder for this item
	 */
	@Override
	public String getSubFolder()
	{
		// Slashes and spaces are stripped from the name, then tagged group, language, autoselect
		// and default parts are appended. For example, "English / Main", "aud", "en", "YES", "NO"
		// gives "EnglishMain-GIDaud-LANGen-AYES-DNO". An empty attribute leaves its tag with
		// nothing after it.
		String subfolder = mName.replace("/","");
		subfolder = subfolder.replace(" ","");
		subfolder = subfolder + "-GID" + (TextUtils.isEmpty(mGroupID) ? "" : mGroupID);
		subfolder = subfolder + "-LANG" + (TextUtils.isEmpty(mLanguage) ? "" : mLanguage);
		subfolder = subfolder + "-A"  + (TextUtils.isEmpty(mAutoselect) ? "" : mAutoselect);
		subfolder = subfolder + "-D"  + (TextUtils.isEmpty(mDefault) ? "" : mDefault);
		return subfolder;
	}
}

package com.briridor.virtuososdk.hlsm3u8.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Attribute names are compared in lower case, so these constants must stay lower case. Each parse
 * method returns null, never a partial map, when the line does not match or reading a pair fails.
 * A repeated attribute keeps its last value.
 */
public final class M3u8ParseUtils 
{
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String BANDWIDTH_GROUP = "bandwidth";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String PROGRAM_ID_GROUP = "program-id";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String CODECS_GROUP = "codecs";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String RESOLUTION_GROUP = "resolution";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String SUBTITLES_GROUP = "subtitles";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String AUDIO_GROUP = "audio";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String VIDEO_GROUP = "video";	
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String CC_GROUP = "closed-captions";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String AVG_BANDWIDTH_GROUP = "average-bandwidth";
	/**
	 * Used for adaptive streaming m3u8 files and playlist tag
	 */
	public static final String NAME_GROUP = "name";

	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_TYPE = "type";
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_GROUP_ID = "group-id";		
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_NAME = "name";
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_AUTOSELECT = "autoselect";	
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_DEFAULT = "default";		
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_FORCED = "forced";	
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_LANGUAGE = "language";		
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_URI = "uri";
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_INSTREAM_ID = "instream-id";
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_ASSOC_LANG = "assoc-language";
	/**
	 * Used for adaptive streaming m3u8 files and Audio(Media) tag
	 */
	public static final String MEDIA_CHARACTERISTICS = "characteristics";
	
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_BANDWIDTH = "bandwidth";
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_AVG_BANDWIDTH = "average-bandwidth";
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_RESOLUTION = "resolution";
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_CC = "closed-captions";
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_CODECS = "codecs";
	/**
	 * Used for IFrame m3u8 files and playlist tag
	 */
	public static final String IFRAME_URI = "uri";

	/**
	 * Used to parse the STREAM-INF tag.  The map key is the name of the tag, and the values the associated value
	 */
	public static Map<String, String> parseStreamInfLine(String line) 
	{
		Map<String, String> result = new HashMap<String,String>();
		Matcher matcher;
		// matches() runs the pattern against the whole line, and the groups read below come from
		// that full match.
		if ((matcher = M3uConstants.Patterns.streamInfPattern.matcher(line)).find() && matcher.matches())
		{
			// PROGRAM-ID defaults to "0", so the key is always present on success. An explicit
			// PROGRAM-ID in the line overwrites it.
			result.put(PROGRAM_ID_GROUP, "0");
			// A name group is followed directly by its value group, so a name at index i has its
			// value at i + 1. For BANDWIDTH=1280000, group 1 is BANDWIDTH and group 2 is 1280000.
			// Group 0 is the whole line and matches no case. The last group is never read as a
			// name.
			for(int i = 0; i < matcher.groupCount(); i++)
			{
				if(matcher.group(i) != null)
				{	
					try 
					{
						switch(matcher.group(i).toLowerCase(Locale.US))
						{
							case CODECS_GROUP:
							case SUBTITLES_GROUP:
							case AUDIO_GROUP:
							case VIDEO_GROUP:
							case CC_GROUP:
							case NAME_GROUP:
							{
								// Text attributes lose their quotes:
								// CODECS="avc1.4d401f,mp4a.40.2" is stored as
								// avc1.4d401f,mp4a.40.2. The quoted alternative in the pattern is
								// what lets such a value contain commas.
								result.put(matcher.group(i).toLowerCase(Locale.US),matcher.group(i + 1).trim().replaceAll("\"", ""));
							}
							break;
							case BANDWIDTH_GROUP:
							case PROGRAM_ID_GROUP:
							case AVG_BANDWIDTH_GROUP:
							case RESOLUTION_GROUP:
							{
								// Numeric and enumerated values are only trimmed and kept as text.
								result.put(matcher.group(i).toLowerCase(Locale.US), matcher.group(i + 1).trim());
							}
							break;
						}
					}
					catch (Exception ex) {
						// Any failure while reading a pair discards everything collected so far.
						result = null;
						break;
					}
				}
			}
		}
		else
			result = null;
		
		return result;
	}
	
	/**
	 * Used to parse the MEDIA tag.  The map key is the name of the tag, and the values the associated value
	 */
	public static Map<String, String> parseMediaInfLine(String line) 
	{
		Map<String, String> result = new HashMap<String,String>();
		Matcher matcher;
		// Same full-line rule as the STREAM-INF parser. No default entries are added here.
		if ((matcher = M3uConstants.Patterns.mediaPattern.matcher(line)).find() && matcher.matches())
		{
			for(int i = 0; i < matcher.groupCount(); i++)
			{
				if(matcher.group(i) != null)
				{	
					try 
					{
						switch(matcher.group(i).toLowerCase(Locale.US))
						{
							case MEDIA_URI:
							case MEDIA_NAME:
							case MEDIA_GROUP_ID:
							case MEDIA_LANGUAGE:
							case MEDIA_INSTREAM_ID:
							case MEDIA_ASSOC_LANG:
							case MEDIA_CHARACTERISTICS:
							{
								result.put(matcher.group(i).toLowerCase(Locale.US), matcher.group(i + 1).trim().replaceAll("\"", ""));
							}
							break;
							case MEDIA_AUTOSELECT:
							case MEDIA_DEFAULT:
							case MEDIA_FORCED:
							case MEDIA_TYPE:
							{
								result.put(matcher.group(i).toLowerCase(Locale.US), matcher.group(i + 1).trim());
							}
							break;
							
						}
					}
					catch (Exception ex) {
						result = null;
						break;
					}
				}
			}
		}
		else
			result = null;
		
		return result;
	}
	
	/**
	 * Used to parse the I Frame tag.  The map key is the name of the tag, and the values the associated value
	 */
	public static Map<String, String> parseIFrameInfLine(String line) 
	{
		Map<String, String> result = new HashMap<String,String>();
		Matcher matcher;
		// Same full-line rule as the STREAM-INF parser. No default entries are added here.
		if ((matcher = M3uConstants.Patterns.iFramePattern.matcher(line)).find() && matcher.matches())
		{
			for(int i = 0; i < matcher.groupCount(); i++)
			{
				if(matcher.group(i) != null)
				{	
					try 
					{
						switch(matcher.group(i).toLowerCase(Locale.US))
						{
							case IFRAME_BANDWIDTH:							
							case IFRAME_AVG_BANDWIDTH:							
							case IFRAME_RESOLUTION:							
							{
								result.put(matcher.group(i).toLowerCase(Locale.US), matcher.group(i + 1).trim());
							}
							break;							
							case IFRAME_CC:							
							case IFRAME_CODECS:							
							case IFRAME_URI:							
							{
								result.put(matcher.group(i).toLowerCase(Locale.US), matcher.group(i + 1).trim().replaceAll("\"", ""));
							}
							break;
						}
					}
					catch (Exception ex) {
						result = null;
						break;
					}
				}
			}
		}
		else
			result = null;
		
		return result;
	}	
}

/*
 * Turns HLS M3U8 playlist text into a Playlist of elements by reading it line by line. parse trims
 * each line, copies it into a text buffer, and sends each tag line to a helper that checks its
 * attributes and fills a shared ElementBuilder. The builder turns into an element, and is reset,
 * at a URI line, an EXT-X-MAP line, an EXT-X-MEDIA line or an EXT-X-I-FRAME-STREAM-INF line, so
 * the tags read before that point belong to that element. Values for the whole playlist are kept
 * in locals and passed to Playlist at the end. Errors raise ParseException with the line and its
 * zero-based number.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistParser
{
	/**
	 * Only checkPlaylistHeader reads this, to require an #EXTM3U first line when the type is M3U8.
	 */
	private PlaylistType playlistType;
	
	static PlaylistParser of(PlaylistType type)
	{
		return (new PlaylistParser(type));
	}
	
	public PlaylistParser(PlaylistType type)
	{
		if (type == null)
		{
			throw new NullPointerException("type");
		}
		this.playlistType = type;
	}
	
	/**
	 * The value is everything after the tag name plus one separator character, for example
	 * "#EXT-X-VERSION:3" gives "3". A line equal to the tag, or the tag followed only by the
	 * separator, stores a null value.
	 */
	private void addTagWithValue(ElementBuilder state, String tag, String line)
	{
		String value = null;
		if (line.length() > tag.length())
		{
			value = line.substring(tag.length() + 1);
			if (TextUtils.isEmpty(value))
				value = null;
		}
		state.addTag(tag, value);
	}
	
	/**
	 * The attribute map is read with lower-case keys, and type, group-id and name are required.
	 * The type value is compared case-sensitively with "closed_captions" and "subtitles".
	 */
	private void parseMediaTag(ElementBuilder state, String line, int lineNumber) throws ParseException
	{
		Map<String, String> attrs = M3u8ParseUtils.parseMediaInfLine(line);
		if (TextUtils.isEmpty(attrs.get("type")) ||
			TextUtils.isEmpty(attrs.get("group-id")) ||
			TextUtils.isEmpty(attrs.get("name"))) 
		{
			throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify at least type,group and name");
		}
		String type = attrs.get("type");
		switch (type)
		{
		case "closed_captions":
			if (!TextUtils.isEmpty(attrs.get("uri")))
			{
				throw new ParseException(line, lineNumber, "EXT_X_MEDIA must not specify uri for closed-captions");
			} 
			// Closed captions must carry instream-id and no uri. Subtitles must carry a uri and
			// then share the default rule that forbids instream-id.
			if (TextUtils.isEmpty(attrs.get("instream-id")))
			{
				throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify instream_id for closed-captions");
			}
			break;
		case "subtitles":
			if (TextUtils.isEmpty(attrs.get("uri")))
			{
				throw new ParseException(line, lineNumber, "EXT_X_MEDIA must specify uri for subtitles");
			}
			// falls through to the instream-id check
		default:
			if (!TextUtils.isEmpty(attrs.get("instream-id")))
			{
				throw new ParseException(line, lineNumber, "EXT_X_MEDIA must not set instream_id for " + type);
			}
			break;
		}		
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("Parsed media info line with Type(" + attrs.get("type") + ") Group-ID(" + attrs.get("group-id") + 
					") Language(" + attrs.get("language") + ") URI(" + attrs.get("uri") + ")");
		}

		// Numeric attributes that mediaInfo cannot parse are rethrown as ParseException, so
		// callers see only ParseException.
		try 
		{
			state.mediaInfo(attrs.get("type"), attrs.get("group-id"), attrs.get("name"), 
					attrs.get("autoselect"), attrs.get("default"), attrs.get("language"), 
						attrs.get("uri"), line);
		} 
		catch (NumberFormatException e) 
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("Caught exception.  Throwing new parse exception.", e);
			}
			throw new ParseException(line, lineNumber, e);
		}
	}
	
	/**
	 * Needs bandwidth and uri, and creates no element itself, because parse emits one right after
	 * this call.
	 */
	private void parseIFrameStreamInfTag(ElementBuilder state, String line, int lineNumber) throws ParseException {
		Map<String, String> attrs = M3u8ParseUtils.parseIFrameInfLine(line);
		if (attrs == null)
		{
			throw new ParseException(line, lineNumber, "Invalid EXT_X_I_FRAME_STREAM_INF line");
		}
		if (TextUtils.isEmpty(attrs.get("bandwidth")) ||
				TextUtils.isEmpty(attrs.get("uri"))) {
				throw new ParseException(line, lineNumber, "EXT_X_I_FRAME_STREAM_INF must specify at least bandwidth and uri");
			}

			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("PlaylistParser Parsed iframe line with Bandwidth(" + attrs.get("bandwidth") +  
						") Avg Bandwidth(" + attrs.get("average-bandwidth") +  
						") Codecs(" + attrs.get("codecs") + ") Resolution(" + attrs.get("resolution") +  
						") CC(" + attrs.get("closed-captions") + ") uri(" + attrs.get("uri") + ")");
			}

			try {
				int bandwidth = Integer.parseInt(attrs.get("bandwidth"));
				// average-bandwidth is 0 when the key is missing. A key that is present but empty
				// reaches parseInt and ends up as a ParseException.
				int avg = 0;
				if (attrs.containsKey("average-bandwidth"))
					avg = Integer.parseInt(attrs.get("average-bandwidth"));
				state.iFrameInfo(bandwidth, avg, attrs.get("codecs"), 
						attrs.get("closed-captions"),
						attrs.get("resolution"),
						attrs.get("uri"), line);
			} 
			catch (NumberFormatException e) {
				throw new ParseException(line, lineNumber, e);
			}
	}
	
	/**
	 * Records stream info on the builder but does not emit an element, so the next URI line
	 * completes this variant. program-id and bandwidth must both be integers.
	 */
	private void parseStreamInfTag(ElementBuilder state, String line, int lineNumber) throws ParseException
	{
		Map<String, String> attrs = M3u8ParseUtils.parseStreamInfLine(line);
		if (attrs == null)
		{
			throw new ParseException(line, lineNumber, "Invalid EXT_X_STREAM_INF line");
		}
		if (TextUtils.isEmpty(attrs.get("bandwidth")) ||
			TextUtils.isEmpty(attrs.get("program-id"))) 
		{
			throw new ParseException(line, lineNumber, "EXT_X_STREAM_INF must specify at least bandwidth and program id");
		}
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("PlaylistParser Parsed stream info line with ProgramID(" + attrs.get("program-id") + 
					") Bandwidth(" + attrs.get("bandwidth") + ") Codecs(" + attrs.get("codecs") + 
					") Resolution(" + attrs.get("resolution") + ") Subtitles(" + attrs.get("subtitles") + ")");
		}

		try 
		{
			state.streamInfo(Integer.valueOf(attrs.get("program-id")),
					Integer.valueOf(attrs.get("bandwidth")), attrs.get("codecs"),
					attrs.get("subtitles"), attrs.get("audio"),
					attrs.get("resolution"), line);
		} 
		catch (NumberFormatException e) 
		{
			throw new ParseException(line, lineNumber, e);
		}
	}
	
	/**
	 * Tries the raw text first. On failure it percent-encodes braces and tries again, so
	 * "seg{1}.ts" becomes "seg%7B1%7D.ts". A second failure is reported with the rewritten text
	 * and keeps IllegalArgumentException as its cause.
	 */
	private URI parseUri(String line, int lineNumber) throws ParseException
	{
		URI uri;
		try 
		{
			uri = URI.create(line);
		} 
		catch (IllegalArgumentException e) 
		{
			try
			{
				line = line.replaceAll("\\{", "%7B");
				line = line.replaceAll("\\}", "%7D");
				
				uri = URI.create(line);
			} catch (IllegalArgumentException ie) {
				throw new ParseException(line, lineNumber, ie);
			}
		}
		return (uri);
		
	}
	
	private long parseProgramDateTime(String line, int lineNumber) throws ParseException {
		return M3uConstants.Patterns.parseDate(line, lineNumber);
	}
	
	private float parseMediaTime(String line, int lineNumber) throws ParseException
	{
		return (parseFloatValue(line, lineNumber, M3uConstants.Patterns.mediaTimePattern, "#EXT-X-MEDIA-TIME"));
	}
	
	/**
	 * The number is parsed as a long and narrowed to int, so values outside int range wrap.
	 */
	private int parseTargetDuration(String line, int lineNumber) throws ParseException
	{
		return ((int) parseDurationValue(line, lineNumber, M3uConstants.Patterns.targetDurationPattern, "#EXT-X-TARGETDURATION"));
	}
	
	private int parseMediaSequence(String line, int lineNumber) throws ParseException
	{
		return ((int)parseDurationValue(line, lineNumber, M3uConstants.Patterns.mediaSequencePattern, "#EXT-X-MEDIA-SEQUENCE"));
	}
	
	/**
	 * find lets the pattern match anywhere in the line. Group 1 must hold the number, and when
	 * nothing matches the symbol appears in the message.
	 */
	private float parseFloatValue(String line, int lineNumber, Pattern pattern, String symbol) throws ParseException
	{
		float ret = 0.0f;
		Matcher matcher = pattern.matcher(line);
		if (matcher.find()) 
		{
			try 
			{
				ret = Float.valueOf(matcher.group(1));
			} 
			catch (NumberFormatException e) 
			{
				throw new ParseException(line, lineNumber, e);
			}
		}
		else
		{
			throw new ParseException(line, lineNumber, symbol + " must specify float value");
		}
		return (ret);
	}
	
	private long parseDurationValue(String line, int lineNumber, Pattern pattern, String symbol) throws ParseException
	{
		long ret = 0;
		Matcher matcher = pattern.matcher(line);
		if (matcher.find()) 
		{
			try 
			{
				ret = Long.valueOf(matcher.group(1));
			} 
			catch (NumberFormatException e) 
			{
				throw new ParseException(line, lineNumber, e);
			}
		}
		else
		{
			throw new ParseException(line, lineNumber, symbol + " must specify duration");
		}
		return (ret);
	}
	
	/**
	 * Only M3U8 playlists enforce the header, and other types accept any first line.
	 */
	private void checkPlaylistHeader(int lineNumber, String line) throws ParseException
	{
		if (playlistType == PlaylistType.M3U8 && !line.startsWith("#EXTM3U")) 
		{
			throw new ParseException(line, lineNumber, "Playlist type '" + PlaylistType.M3U8 + "' must start with " + "#EXTM3U");
		}
	}
	
	/**
	 * Group 2 of the pattern is the URI. The raw line is stored as a tag before the URI is
	 * validated, and parse turns the builder into an element right after this returns.
	 */
	private void parseMapTag(String line, int lineNumber, ElementBuilder state) throws ParseException
	{
		URI uri = null;
		Matcher matcher = M3uConstants.Patterns.mapPattern.matcher(line);
		if (matcher.find()) 
		{
			String u = matcher.group(2);
			addTagWithValue(state, "#EXT-X-MAP", line);
			try {
				uri = URI.create(u);
			} catch (Exception e) {
				throw new ParseException(line, lineNumber, e);
			}
		} 
		else 
		{
			throw new ParseException(line, lineNumber, "EXT-X-MAP must specify URI");
		}
		
		state.uri(uri);
	}
	
	/**
	 * Group 1 is the duration. The title stays "" only when the pattern defines one group, because
	 * a second group that did not take part in the match makes group(2) return null.
	 */
	private void parseExtInfTag(String line, int lineNumber, ElementBuilder state) throws ParseException
	{
		Matcher matcher = M3uConstants.Patterns.extInfPattern.matcher(line);
		String value1;
		String value2 = "";
		if (matcher.find()) 
		{
			value1 = matcher.group(1);
			if (matcher.groupCount() > 1) 
			{
				value2 = matcher.group(2);
			}
			try 
			{
				state.duration(Float.valueOf(value1)).title(value2);
			} 
			catch (NumberFormatException e) 
			{
				throw new ParseException(line, lineNumber, e);
			}
		} 
		else
		{
			throw new ParseException(line, lineNumber, "EXTINF must specify at least the duration");
		}
	}
	
	private EncryptionInfo parseKeyTag(String line, int lineNumber) throws ParseException
	{
		Matcher matcher = M3uConstants.Patterns.keyPattern.matcher(line);
		EncryptionInfo encryptionInfo = null;
		
		// matches() requires the whole line to fit the pattern, not just the part found by find().
		if (matcher.find() && matcher.matches() && matcher.groupCount() >= 1) 
		{
			String method = matcher.group(1);
			String uriString = matcher.group(3);
			String iv = matcher.group(4);
			String keyFormat = null;
			String keyformatversions = null;
			
			// A method of NONE, in any case, returns null, which clears the current key in parse.
			if ("none".equalsIgnoreCase(method)) 
			{
				return (null);
			}
			// Group 4 is split on commas and then on "=" to pull out KEYFORMAT and
			// KEYFORMATVERSIONS. Names are matched case-sensitively, and a piece that does not
			// split into exactly two parts is ignored. The whole group is still passed on as the
			// IV.
			if (iv != null && iv.contains(",")) 
			{
				String[] parts = iv.split(",");
				for( String part : parts)
				{
					String[] d = part.split("=");
					if (d.length == 2)
					{
						if ("KEYFORMAT".equals(d[0]))
						{
							keyFormat = d[1];
						}
						else if ("KEYFORMATVERSIONS".equals(d[0]))
						{
							keyformatversions = d[1];
						}
					}
				}
			}
			
			URI uri = null;
			
			// A bad key URI surfaces as ParseException caused by IllegalArgumentException, which
			// parse catches.
			if (uriString != null)
			{
				uri = parseUri(uriString, lineNumber);
			}
			encryptionInfo = new Encryption.KeyInfo(uri, method, iv, keyFormat, keyformatversions);
		}
		else
		{
			throw new ParseException(line, lineNumber, "illegal input: " + line);
		}

		return (encryptionInfo);
	}


	public Playlist parse(Readable reader) throws ParseException
	{
		Scanner scanner = new Scanner(reader);
		int lineNumber = 0;
		boolean firstLine = true;
		boolean endList = false;
		// Raw list of whatever ElementBuilder.create returns, in the order the elements complete.
		List items = new ArrayList(10);
		ElementBuilder state = new ElementBuilder();
		// -1 means the tag has not been seen yet. The check that rejects duplicates depends on it,
		// and it is handed to Playlist when the tag never appears.
		int targetDuration = -1;
		int mediaSequence = -1;
		float mediaTime = 0;
		// These defaults are used when no EXT-X-VERSION or EXT-X-PLAYLIST-TYPE tag appears.
		String version = "3";
		String playlistType = "VOD";
		String line;
        // Rebuilds the trimmed input with CRLF between lines, blank lines and comments included,
        // for Playlist's text.
        StringBuilder sb = new StringBuilder(500);
        String separator = "\r\n";
        // Stays set across elements, so every later URI line gets this key until another key line
        // replaces or clears it.
        EncryptionInfo currentKey = null;

		while (scanner.hasNextLine()) 
		{
			line = scanner.nextLine().trim();
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(line);

            if (line.length() > 0)
			{				
				 if (line.startsWith("#EXT")) 
				{
					// The first #EXT line is always treated as the header and is stored under
					// #EXTM3U, whatever tag it actually holds.
					if (firstLine) 
					{
						checkPlaylistHeader(lineNumber, line);
						addTagWithValue(state, "#EXTM3U", line);
						firstLine = false;
					}
					else if (line.startsWith("#EXTINF")) 
					{
						parseExtInfTag(line, lineNumber, state);
						addTagWithValue(state, "#EXTINF", line);
					} 
					else if (line.startsWith("#EXT-X-MAP")) 
					{
						parseMapTag(line, lineNumber, state);
						items.add(state.create());
						state.reset();
					}
					else if (line.startsWith("#EXT-X-VERSION")) 
					{
						// The text after the colon is kept as-is and is not checked to be numeric.
						version = line.substring("#EXT-X-VERSION:".length());
						addTagWithValue(state, "#EXT-X-VERSION", line);
					} 
					else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) 
					{
						playlistType = line.substring("#EXT-X-PLAYLIST-TYPE:".length());
						addTagWithValue(state, "#EXT-X-PLAYLIST-TYPE", line);
					} 
					else if (line.startsWith("#EXT-X-ENDLIST")) 
					{
						// Only sets the flag and adds no tag.
						endList = true;
					} 
					else if (line.startsWith("#EXT-X-TARGETDURATION")) 
					{
						if (targetDuration != -1) 
						{
							// The scanner is closed before a duplicate TARGETDURATION is reported.
							scanner.close();
							throw new ParseException(line, lineNumber, "#EXT-X-TARGETDURATION duplicated");
						}
						targetDuration = parseTargetDuration(line, lineNumber);
						addTagWithValue(state, "#EXT-X-TARGETDURATION", line);
					} 
					else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) 
					{
						if (mediaSequence != -1) 
						{
							scanner.close();
							throw new ParseException(line, lineNumber, "#EXT-X-MEDIA-SEQUENCE duplicated");
						}
						mediaSequence = parseMediaSequence(line, lineNumber);
						addTagWithValue(state, "#EXT-X-MEDIA-SEQUENCE", line);
					} 
					
					else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME")) 
					{
							// The date is attached to the element being built, not to the
							// playlist.
							long dt = parseProgramDateTime(line, lineNumber);
							state.programDate(dt);
					}
					else if (line.startsWith("#EXT-X-KEY") && line.contains("faxs://") == false) 
					{
						try
						{
							currentKey = parseKeyTag(line, lineNumber);
							if (currentKey != null && currentKey.getKeyFormat() != null)
							{
								addTagWithValue(state, "#EXT-X-KEY", line);
							}
							
						} catch (ParseException e) 
						{
							// Only a key URI that cannot be parsed is tolerated. In that case
							// currentKey keeps its previous value, because the assignment never
							// ran.
							if (e.getCause() instanceof IllegalArgumentException)
							{
								// Keep the key line as a tag even though it could not be parsed
								addTagWithValue(state, "#EXT-X-KEY", line);
							}
							else
							{
							  throw e;
							}
						}
					}
					else if (line.startsWith("#EXT-X-STREAM-INF")) 
					{
						parseStreamInfTag(state, line, lineNumber);
					}
					else if (line.startsWith("#EXT-X-MEDIA-TIME")) 
					{
						mediaTime = parseMediaTime(line, lineNumber);
						addTagWithValue(state, "#EXT-X-MEDIA-TIME", line);
					}
										
					else if (line.startsWith("#EXT-X-MEDIA")) 
					{
						// This branch must stay after the MEDIA-SEQUENCE and MEDIA-TIME checks,
						// because all three tags start with #EXT-X-MEDIA.
						parseMediaTag(state, line, lineNumber);
						items.add(state.create());
						state.reset();
					} 

					else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) 
					{
						parseIFrameStreamInfTag(state, line, lineNumber);
						items.add(state.create());
						state.reset();
					} 
					else
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							CnCLogger.Log.d("Unknown: '" + line + "'");
						
						// If it looks like a tag then keep it for output
						int index = line.indexOf(":");
						if (index > -1)
						{
							// Have a tag
							String value = null;
							int valPos = index + 1; 
							if (valPos < line.length())
							{
								value = line.substring(valPos);
							}
							state.addTag(line.substring(0, index), value);
						}
						else
						{
							state.addTag(line, null);
						}
					}
				} 
				else 
				{
					 if (line.startsWith("#")) 
					 {
						// Comments are skipped
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								CnCLogger.Log.d("----- Comment: " + line);
					 } 
					 else 
					{
						// URI line
						if (firstLine) 
						{
							// No header seen before this line
							checkPlaylistHeader(lineNumber, line);
						}
						// A URI line completes the element: it attaches the current key, sets the
						// URI, emits the element and resets the builder. A URI before any #EXT
						// line is header-checked, but firstLine stays true.
						state.encryptionInfo(currentKey);
						state.uri(parseUri(line, lineNumber));
						items.add(state.create());
						state.reset();
					}
				}
			}
			// Counts every line, blank ones and comments included, starting from zero.
			lineNumber++;
		}
		scanner.close();

        String text = sb.toString();
        // The element list is wrapped so it cannot be changed.
        Playlist result = new Playlist(
                Collections.unmodifiableList(items),
                endList, targetDuration, mediaSequence, playlistType, version, mediaTime, text);
		return (result);

	}
}

/*
 * Holds a tag constant and, in a nested class, the compiled regular expressions that match single
 * HLS playlist tag lines, plus a date-time parser. Each simple tag pattern is built with
 * tagPrefix, so whitespace around the tag name and colon is tolerated. parseDate first matches a
 * whole line against programDateTimePattern, normalizes any fraction to three digits, then tries
 * each entry of dateFormats in order in UTC. It returns the first success as epoch milliseconds.
 * All members are static and the outer class cannot be instantiated.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants and regular expressions for use in parsing m3u8 data
 */
public final class M3uConstants 
{	
	/**
	 * Indicates that when parsing a playlist, this tag should be treated as the URI for the playlist
	 */
	public static final String URI_TAG = "URI_TAG";
	
	// private constructor and final
	private M3uConstants()
	{
		// Throwing here blocks creation even through reflection, because every call to this
		// constructor fails.
		throw new AssertionError("Not allowed");
	}
	
	/**
	 * Set of regex patterns used to parse the individual tags in the spec
	 */
	static class Patterns 
	{
		private static String tagPrefix(String tag){
			// For example, tagPrefix("#EXTINF") accepts both "#EXTINF:10" and "  #EXTINF : 10".
			return "\\s*" + tag + "\\s*:\\s*";		
		}	
		
		/**
		 * Group 1 is the duration, either -1 or a run of digits and dots; groups 2 and 3 both hold
		 * the optional title after the comma.
		 */
		static final Pattern extInfPattern = Pattern.compile(tagPrefix("#EXTINF") + 
				"\\s*" + "(-1|[0-9\\.]*)\\s*" + "(?:,((.*)))?");	
		
		/**
		 * Accepts up to ten NAME=VALUE attributes; each gives a name group followed by a value
		 * group, and the parse methods take the group after a known name as its value. Quoted
		 * values may contain commas, while unquoted ones stop at the next comma.
		 */
		static final Pattern mediaPattern = Pattern.compile(
				"^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");	
		
		/**
		 * Same attribute scheme as mediaPattern, but with at most eight attributes.
		 */
		static final Pattern streamInfPattern = Pattern.compile(
				"^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");		

		/**
		 * Group 1 is METHOD, group 3 is the quoted URI without its quotes, and group 4 holds the
		 * rest of the line after the URI.
		 */
		static final Pattern keyPattern = Pattern.compile(tagPrefix("#EXT-X-KEY") + "METHOD=([0-9A-Za-z\\-]*)"
				+ "(,URI=\"([^\\\\\"]*[^\"]*)\")?"
				+ "(?:,(.*))?"
				+ "(?:,IV=(.*))?");	
		
		/**
		 * The digit run may be empty, so a bare tag still matches with an empty group 1.
		 */
		static final Pattern targetDurationPattern = Pattern.compile(tagPrefix("#EXT-X-TARGETDURATION") + 
			"([0-9]*)");	
		
		static final Pattern mediaSequencePattern = Pattern.compile(tagPrefix("#EXT-X-MEDIA-SEQUENCE") + 
			"([0-9]*)");	
		
		/**
		 * Unlike the integer tags above, a dot is required here.
		 */
		static final Pattern mediaTimePattern = Pattern.compile(tagPrefix("#EXT-X-MEDIA-TIME") + 
				"([0-9]*\\.[0-9]*)");			

		/**
		 * Group 1 takes everything after the colon and is what parseDate reads.
		 */
		static final Pattern programDateTimePattern = Pattern.compile(tagPrefix("#EXT-X-PROGRAM-DATE-TIME") + 
				"(.*)");			

		/**
		 * Same eight-attribute scheme, for I-frame stream lines.
		 */
		static final Pattern iFramePattern = Pattern.compile(
				"^#EXT-X-I-FRAME-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?"
				+"([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");	
		
		/**
		 * Group 2 is the URI without quotes; group 3 is any text after it.
		 */
		static final Pattern mapPattern = Pattern.compile(tagPrefix("#EXT-X-MAP") 
				+ "(URI=\"([^\\\"]*)\")?"
				+ "(?:,(.*))?");	
		
		
		/**
		 * Tried in order, and the first that parses wins; each precision comes with a numeric
		 * zone, a literal Z, and an ISO offset.
		 */
		private final static String[] dateFormats = {
				"yyyy-MM-dd'T'HH:mm:ssZ",
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm:ssXXX",
				
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
				
				"yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ",
				"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX"
		};

		/**
		 * Pads or truncates the fractional seconds to exactly three digits (milliseconds).
		 */
		private static String normalizeFraction(String value) {
			Matcher m = Pattern.compile("\\.([0-9]+)").matcher(value);
			if (!m.find()) {
				return value;
			}
			// For "10:00:00.5Z", "5" + "00" gives "500"; for ".123456" the substring keeps "123".
			String millis = (m.group(1) + "00").substring(0, 3);
			return value.substring(0, m.start(1)) + millis + value.substring(m.end(1));
		}

		/**
		 * Given a date tyep string try to parse it using a set of possible date formats.
		 * @param dateString
		 * @param errOffset
		 * @return the time
		 * @throws ParseException if the date could not be parsed
		 */
		@SuppressLint("SimpleDateFormat")
		static long parseDate(String dateString, int errOffset) throws ParseException
		{
			// -1 marks that no format has succeeded yet.
			long time = -1;
			SimpleDateFormat formatter;
			Matcher matcher;
			// The last failure is kept so it can be attached as the cause.
			java.text.ParseException parseException = null;
			
			// find followed by matches requires the whole string, not just a prefix, to fit the
			// tag pattern.
			if ((matcher = programDateTimePattern.matcher(dateString)).find() && matcher.matches() && matcher.groupCount()>=1){
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				System.out.println(formatter.format(new Date()));
				
				String dateValue = normalizeFraction(matcher.group(1));
				for (String df:dateFormats){
					try{
						formatter = new SimpleDateFormat(df, Locale.US);
						// UTC is what applies to the literal 'Z' formats, which carry no zone of
						// their own.
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						System.out.println("trying format " + formatter.format(new Date()));
						Date date = formatter.parse(dateValue);
						time = date.getTime();
						break;
					} catch ( java.text.ParseException pe ){
						parseException = pe;
					} catch ( IllegalArgumentException ile){
						
					} catch( Exception e ){
					}
				}
				if( time == -1 ){
					throw new ParseException(dateString,errOffset,parseException);
				}
				return time;
			}
			// Reached when the string is not a PROGRAM-DATE-TIME line at all.
			throw new ParseException(dateString,errOffset," must specify date-time");
		}
	};
	
}

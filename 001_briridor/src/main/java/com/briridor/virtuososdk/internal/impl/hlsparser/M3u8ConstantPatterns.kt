/*
 * Holds the regular expressions that recognise HLS playlist lines and pull their values out
 * through capture groups. The EXTINF, EXT-X-MEDIA, STREAM-INF and I-FRAME patterns are anchored
 * with ^ to the line start. The EXT_KEY_* and byterange patterns instead search for one attribute
 * anywhere in a line. The duration, sequence, time and date patterns take their tag prefix from
 * M3u8Constants through buildTagPattern.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

import kotlin.text.Regex

object M3u8ConstantPatterns {
    /**
     * Allows whitespace around the tag and the colon. The tag text goes in unescaped, which works
     * because the tag strings hold only letters, '#' and '-'.
     */
    private fun buildTagPattern(tag: String): String {
        return "\\s*$tag\\s*:\\s*"
    }

    /**
     * Group 1 is the duration and may be empty. Groups 2 and 3 both hold the title. For
     * "#EXTINF:9.5,Intro" group 1 is "9.5" and group 3 is "Intro".
     */
    val EXTINF = Regex("^#EXTINF\\s*:\\s*(-1|[0-9\\.]*)\\s*(?:,((.*)))?")
    /**
     * Each pair captures a raw key and a value; a quoted value keeps its quotes and may contain
     * commas. For ":TYPE=AUDIO,NAME=\"En, US\"" group 1 is TYPE, group 2 is AUDIO, group 6 is NAME
     * and group 7 is "\"En, US\"". Pairs past the last optional group are simply left unmatched.
     */
    val EXT_X_MEDIA = Regex("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?")
    val EXT_X_STREAM_INF = Regex("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?")
    val EXT_X_TARGET_DURATION = Regex(buildTagPattern(M3u8Constants.EXT_X_TARGET_DURATION) + "([0-9]*)")
    val EXT_X_MEDIA_SEQUENCE = Regex(buildTagPattern(M3u8Constants.EXT_X_MEDIA_SEQUENCE) + "([0-9]*)")
    /**
     * A dot is required, so "12" does not match while "12.5" does.
     */
    val EXT_X_MEDIA_TIME = Regex(buildTagPattern(M3u8Constants.EXT_X_MEDIA_TIME) + "([0-9]*\\.[0-9]*)")
    val EXT_X_PROGRAM_DATE_TIME = buildTagPattern(M3u8Constants.EXT_X_PROGRAM_DATE_TIME) + Regex("(.*)")
    /**
     * The trailing comma-or-end check makes "SAMPLE-AES" fail on "SAMPLE-AES-CENC" at the '-', so
     * matching backtracks to the longer alternative.
     */
    val EXT_KEY_METHOD = Regex("METHOD=(NONE|AES-128|SAMPLE-AES|SAMPLE-AES-CENC|SAMPLE-AES-CTR)\\s*(?:,|\$)")
    val EXT_KEY_URI = Regex("URI=\"(.+?)\"")
    /**
     * The value ends at the first comma, dot or asterisk. For example, "IV=0x1A2B,KEYFORMAT"
     * yields "0x1A2B".
     */
    val EXT_KEY_IV = Regex("IV=([^,.*]+)")
    val EXT_KEY_ID = Regex("KEYID=([^,.*]+)")
    val EXT_KEY_FORMAT = Regex("KEYFORMAT=\"(.+?)\"")
    val EXT_KEY_FORMATVERSIONS = Regex("KEYFORMATVERSIONS=\"(.+?)\"")
    val EXT_BYTERANGE = Regex(":(\\d+(?:@\\d+)?)\\b")
    val EXT_ATTR_BYTERANGE = Regex("BYTERANGE=\"(\\d+(?:@\\d+)?)\\b\"")
    val EXT_X_I_FRAME_STREAM_INF = Regex("^#EXT-X-I-FRAME-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?")
}

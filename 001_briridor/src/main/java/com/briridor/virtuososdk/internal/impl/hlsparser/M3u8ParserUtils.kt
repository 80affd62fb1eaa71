package com.briridor.virtuososdk.internal.impl.hlsparser

import java.util.Locale

object M3u8ParserUtils {
    /**
     *  Utility function for parsing the "#EXTINF:" line within Media Segment of the Media Playlist
     *  and returning the duration.
     */
    fun parseExtInfDuration(line: String): Float {
        // Returns 0 when the line does not match or group 1 is not a valid float.
        var duration = 0F
        val matches = M3u8ConstantPatterns.EXTINF.find(line)
        matches?.let {
            if (matches.groups.size >= 2) {
                try {
                    duration = matches.groupValues[1].toFloat()
                } catch (e: NumberFormatException) {
                    //ignore and return default
                }
            }
        }
        return duration
    }

    /**
     *  Utility function for parsing the #EXT-X-MEDIA line within Master Playlist
     *  separating and matching up attributes and values.
     *
     *  returns a Map<String, String>
     */
    fun parseMediaInfLine(line: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val matches = M3u8ConstantPatterns.EXT_X_MEDIA.find(line)
        matches?.apply {
            // an attribute's value is captured in the group following its name
            val list = groups.mapIndexedNotNull { index, group ->
                group?.value?.lowercase(Locale.ROOT)?.let { key ->
                    when (key) {
                        "type" -> groups[index + 1]?.let { key to it.value }
                        "group-id" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "language" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "name" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "autoselect" -> groups[index + 1]?.let { key to it.value }
                        "default" -> groups[index + 1]?.let { key to it.value }
                        "uri" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "forced" -> groups[index + 1]?.let { key to it.value }
                        "characteristics" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "channels" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "instream-id" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "assoc-language" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        else -> null
                    }
                }
            }
            // If an attribute name appears more than once, the later pair overwrites the earlier
            // one.
            map.putAll(list)
        }
        return map
    }

    /**
     *  Utility function for parsing the #EXT-X-STREAM-INF line within a Media Playlist
     *  Master playlist file
     *
     *  returns a Map<String, String>
     */
    fun parseStreamInfLine(line: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val matches = M3u8ConstantPatterns.EXT_X_STREAM_INF.find(line)
        matches?.apply {
            // an attribute's value is captured in the group following its name
            val list = groups.mapIndexedNotNull { index, group ->
                group?.value?.lowercase(Locale.ROOT)?.let { key ->
                    when (key) {
                        "bandwidth" -> groups[index + 1]?.let { key to it.value.trim() }
                        "average-bandwidth" -> groups[index + 1]?.let { key to it.value.trim() }
                        "codecs" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "resolution" -> groups[index + 1]?.let { key to it.value.trim() }
                        "frame-rate" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "video-range" -> groups[index + 1]?.let { key to it.value.trim() }
                        "audio" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "video" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "subtitles" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "closed-captions" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "name" -> groups[index + 1]?.let { key to it.value.trim().replace("\"", "") }
                        "program-id" -> groups[index + 1]?.let { key to it.value.trim() }
                        else -> null
                    }
                }
            }
            map.putAll(list)
            // streams that do not have a program id still get a default program id attribute.
            if (!map.containsKey("program-id")) {
                // The default is "0".
                map.put("program-id", "0")
            }
        }
        return map
    }

    /**
     *  Utility function for parsing the #EXT-X-KEY line within a Media Playlist
     *
     *  returns a LinkedHashMap<String, String>
     */
    fun parseExtKeyLine(line: String): Map<String, String> {
        // The linked map keeps insertion order (METHOD, then URI, then the rest), and
        // buildExtKeyLine writes attributes in that iteration order. Without a URI match the map
        // stays empty.
        return linkedMapOf<String, String>().apply {
            val map = M3u8ConstantPatterns.EXT_KEY_URI.find(line)
            map?.apply {
                // Keys whose URI starts with "http" get METHOD, URI and IV only. Other URIs get
                // METHOD, URI, IV, KEYID, KEYFORMATVERSIONS and KEYFORMAT.
                if ((groups.size == 2) && (groupValues[1].startsWith("http"))) {
                    M3u8ConstantPatterns.EXT_KEY_METHOD.find(line)?.let {
                        if (it.groups.size == 2) put("METHOD", it.groupValues[1])
                    }
                    put("URI", groupValues[1])
                    M3u8ConstantPatterns.EXT_KEY_IV.find(line)?.let {
                        if (it.groups.size == 2) put("IV", it.groupValues[1])
                    }
                } else if (groups.size == 2) {
                    M3u8ConstantPatterns.EXT_KEY_METHOD.find(line)?.let {
                        if (it.groups.size == 2) put("METHOD", it.groupValues[1])
                    }
                    put("URI", groupValues[1])
                    M3u8ConstantPatterns.EXT_KEY_IV.find(line)?.let {
                        if (it.groups.size == 2) put("IV", it.groupValues[1])
                    }
                    M3u8ConstantPatterns.EXT_KEY_ID.find(line)?.let {
                        if (it.groups.size == 2) put("KEYID", it.groupValues[1])
                    }
                    M3u8ConstantPatterns.EXT_KEY_FORMATVERSIONS.find(line)?.let {
                        if (it.groups.size == 2) put("KEYFORMATVERSIONS", it.groupValues[1])
                    }
                    M3u8ConstantPatterns.EXT_KEY_FORMAT.find(line)?.let {
                        if (it.groups.size == 2) put("KEYFORMAT", it.groupValues[1])
                    }
                }
            }
        }
    }

    /**
     *  Utility function for parsing the #EXT-X-MAP line within a Media Playlist
     *
     *  returns a LinkedHashMap<String, String>
     */
    fun parseExtXMapLine(line: String): Map<String, String> {
        // The URI is found with the EXT-X-KEY URI pattern. A line without a URI yields an empty
        // map even if it has a BYTERANGE.
        var map = M3u8ConstantPatterns.EXT_KEY_URI.find(line)
        map?.apply {
            if ((groups.size == 2)) {
                return linkedMapOf<String, String>().apply {
                    put("uri",groupValues[1])
                    M3u8ConstantPatterns.EXT_ATTR_BYTERANGE.find(line)?.let {
                        if (it.groups.size == 2) put("byterange", it.groupValues[1])
                    }
                }
            }
        }

        return linkedMapOf<String, String>()
    }

    /**
     *  Utility function for parsing a byte range line within a Media Playlist
     *
     *  returns a Pair of offset and length
     */
    fun parseByteRangeLine(line: String): Pair<Int, Int> {
        // Both stay -1 when the line does not match at all, so callers can tell "no byte range"
        // apart from a zero range.
        var offset = -1
        var length = -1
        var map = M3u8ConstantPatterns.EXT_BYTERANGE.find(line)
        map?.apply {
            when (groupValues.size) {
                2 -> {
                    // The value is length[@offset], so "1000@200" gives length 1000 and offset
                    // 200, and "1000" gives offset 0. The pair is returned as offset to length. A
                    // non-numeric part makes toInt throw NumberFormatException to the caller.
                    val byteRange = groupValues[1].split("@")
                    length = byteRange[0].toInt()
                    offset = if (byteRange.size > 1) byteRange[1].toInt() else 0
                }
                else -> {
                    offset = 0
                    length = 0
                }
            }
        }

        return offset to length
    }

    /**
     *  Utility function for parsing the Map<String, String> ot construct an EXT-X-MEDIA line
     *
     *  returns a String
     */
    fun buildMediaInfLine(properties: Map<String, String>): String {
        val entries = properties.entries.map { entry ->
            when (entry.key) {
                "type" -> "${entry.key.uppercase()}=${entry.value}"
                "group-id" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "language" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "name" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "autoselect" -> "${entry.key.uppercase()}=${entry.value}"
                "default" -> "${entry.key.uppercase()}=${entry.value}"
                "uri" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "forced" -> "${entry.key.uppercase()}=${entry.value}"
                "characteristics" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "channels" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "instream-id" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "assoc-language" -> "${entry.key.uppercase()}=\"${entry.value}\""

                // add any new attributes above this.
                else -> ""
            }
        }

        // Unknown keys map to "" and are filtered out so the line gets no empty ",," entries. An
        // empty map gives just the tag prefix. Attributes keep the input map's iteration order.
        return entries.filter { it.isNotEmpty() }
            .joinToString(prefix = "#EXT-X-MEDIA:", separator = ",")
    }

    /**
     *  Utility function for parsing the Map<String, String> ot construct an EXT-X-STREAM-INF line
     *
     *  returns a String
     */
    fun buildStreamInfLine(properties: Map<String, String>): String {
        val entries = properties.entries.map { entry ->
            when (entry.key) {
                "bandwidth" -> "${entry.key.uppercase()}=${entry.value}"
                "average-bandwidth" -> "${entry.key.uppercase()}=${entry.value}"
                "codecs" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "resolution" -> "${entry.key.uppercase()}=${entry.value}"
                "frame-rate" -> "${entry.key.uppercase()}=${entry.value}"
                "video-range" -> "${entry.key.uppercase()}=${entry.value}"
                "audio" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "video" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "subtitles" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "closed-captions" -> if (entry.value == "NONE") "${entry.key.uppercase()}=${entry.value}" else "${entry.key.uppercase()}=\"${entry.value}\""
                "name" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "program-id" -> "${entry.key.uppercase()}=${entry.value}"

                // add any new attributes above this
                else -> ""
            }
        }
        return entries.filter { it.isNotEmpty() }
            .joinToString(prefix = "#EXT-X-STREAM-INF:", separator = ",")
    }

    /**
     *  Utility function for parsing the Map<String, String> ot construct an EXT-X-KEY line
     *
     *  returns a String
     */
    fun buildExtKeyLine(properties: Map<String, String>): String {
        // Only METHOD, IV and URI are written, so KEYID, KEYFORMAT and KEYFORMATVERSIONS from
        // parseExtKeyLine do not appear in the output.
        val entries = properties.entries.map { entry ->
            when (entry.key) {
                "METHOD" -> "${entry.key.uppercase()}=${entry.value}"
                "IV" -> "${entry.key.uppercase()}=${entry.value}"
                "URI" -> "${entry.key.uppercase()}=\"${entry.value}\""
                // add any new attributes above this
                else -> ""
            }
        }
        return entries.filter { it.isNotEmpty() }
            .joinToString(prefix = "#EXT-X-KEY:", separator = ",")
    }

    fun buildExtXMapLine(properties: Map<String, String>): String {
        val entries = properties.entries.map { entry ->
            when (entry.key) {
                "uri" -> "${entry.key.uppercase()}=\"${entry.value}\""
                "byterange" -> "${entry.key.uppercase()}=\"${entry.value}\""
                // add any new attributes above this
                else -> ""
            }
        }
        return entries.filter { it.isNotEmpty() }
                .joinToString(prefix = "#EXT-X-MAP:", separator = ",")

    }
}

/*
 * Holds the string constants for parsing HLS playlists. Tag names start with "#", and the regexes
 * in M3u8ConstantPatterns build their prefixes from them. Attribute keys are lowercase and grouped
 * by tag. Encryption methods and key attribute names keep the uppercase spelling used in
 * playlists.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

object M3u8Constants {
    const val URI_TAG = "URI_TAG"
    /**
     * Every tag constant starts with this, and every tag but EXTM3U also starts with EX_PREFIX.
     */
    const val COMMENT_PREFIX = "#"
    const val EX_PREFIX = "#EXT"
    const val EXTM3U = "#EXTM3U"
    const val EXTINF = "#EXTINF"
    const val EXT_X_MAP = "#EXT-X-MAP"
    const val EXT_X_TARGET_DURATION = "#EXT-X-TARGETDURATION"
    const val EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE"
    const val EXT_X_KEY = "#EXT-X-KEY"
    const val EXT_X_PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME"
    const val EXT_X_ALLOW_CACHE = "#EXT-X-ALLOW-CACHE"
    const val EXT_X_STREAM_INF = "#EXT-X-STREAM-INF"
    const val EXT_X_ENDLIST = "#EXT-X-ENDLIST"
    const val EXT_X_VERSION = "#EXT-X-VERSION"
    const val EXT_X_PLAYLIST_TYPE = "#EXT-X-PLAYLIST-TYPE"
    /**
     * This string is also a prefix of EXT_X_MEDIA_SEQUENCE and EXT_X_MEDIA_TIME. A startsWith test
     * on it therefore matches those lines too unless they are checked first.
     */
    const val EXT_X_MEDIA = "#EXT-X-MEDIA"
    const val EXT_X_MEDIA_TIME = "#EXT-X-MEDIA-TIME"
    const val EXT_X_IFRAME_STREAM_INF = "#EXT-X-I-FRAME-STREAM-INF"
    const val EXT_X_DISCONTINUITY = "#EXT-X-DISCONTINUITY"
    const val EXT_X_BITRATE = "#EXT-X-BITRATE"
    const val EXT_X_BYTERANGE = "#EXT-X-BYTERANGE"
    /**
     * This prefix is shared by every "#EXT-X-" tag above, so it can only serve as a catch-all
     * after the specific checks.
     */
    const val OTHER_EXT_X = "#EXT-X"

    //STREAM-INF keys
    const val BANDWIDTH_GROUP = "bandwidth"
    /**
     * These keys are lowercase, while playlists spell attributes in uppercase, such as BANDWIDTH.
     */
    const val PROGRAM_ID_GROUP = "program-id"
    const val CODECS_GROUP = "codecs"
    const val RESOLUTION_GROUP = "resolution"
    const val SUBTITLES_GROUP = "subtitles"
    const val AUDIO_GROUP = "audio"
    const val VIDEO_GROUP = "video"
    const val CC_GROUP = "closed-captions"
    const val AVG_BANDWIDTH_GROUP = "average-bandwidth"
    const val NAME_GROUP = "name"
    const val VIDEO_RANGE = "video-range"
    const val FRAME_RATE = "frame-rate"

    //EXT-X-MEDIA keys
    const val MEDIA_TYPE = "type"
    const val MEDIA_GROUP_ID = "group-id"
    /**
     * This has the same value as NAME_GROUP, so the two keys cannot be told apart by value.
     */
    const val MEDIA_NAME = "name"
    const val MEDIA_AUTOSELECT = "autoselect"
    const val MEDIA_DEFAULT = "default"
    const val MEDIA_FORCED = "forced"
    const val MEDIA_LANGUAGE = "language"
    const val MEDIA_URI = "uri"
    const val MEDIA_INSTREAM_ID = "instream-id"
    const val MEDIA_ASSOC_LANG = "assoc-language"
    const val MEDIA_CHARACTERISTICS = "characteristics"
    const val MEDIA_CHANNELS = "channels"

    //EXT-X-I-FRAME-STREAM-INF keys
    const val IFRAME_BANDWIDTH = "bandwidth"
    /**
     * These I-frame keys repeat the STREAM-INF key strings exactly.
     */
    const val IFRAME_AVG_BANDWIDTH = "average-bandwidth"
    const val IFRAME_RESOLUTION = "resolution"
    const val IFRAME_CC = "closed-captions"
    const val IFRAME_CODECS = "codecs"
    const val IFRAME_URI = "uri"

    //EXT-X-KEY keys
    const val METHOD_NONE = "NONE"
    /**
     * These values are the same alternatives that EXT_KEY_METHOD accepts.
     */
    const val METHOD_AES_128 = "AES-128"
    const val METHOD_SAMPLE_AES = "SAMPLE-AES"
    const val METHOD_SAMPLE_AES_CENC = "SAMPLE-AES-CENC"
    const val METHOD_SAMPLE_AES_CTR = "SAMPLE-AES-CTR"
    const val KEY_METHOD = "METHOD"
    const val KEY_IV = "IV"
    const val KEY_URI = "URI"
    const val KEY_ID = "KEYID"
    const val KEY_FORMAT = "KEYFORMAT"
    const val KEY_FORMAT_VERSIONS = "KEYFORMATVERSIONS"

    //EXT-X-MAP keys
    const val MAP_URI = "uri"
    /**
     * MAP_URI equals MEDIA_URI and IFRAME_URI.
     */
    const val MAP_BYTERANGE = "byterange"
}

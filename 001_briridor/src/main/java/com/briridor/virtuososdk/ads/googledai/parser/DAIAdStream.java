package com.briridor.virtuososdk.ads.googledai.parser;

import java.util.List;

/**
 * Root object that DAIParser.parseDAIStream builds. Field names double as JSON keys. The two
 * timestamps stay raw strings, so no date parsing or checking happens here.
 */
public class DAIAdStream {
    /**
     * The stream identifer associated with this response
     */
    public String stream_id;

    /**
     * The total duration of content and Ad Breaks
     */
    public float total_duration;

    /**
     * The total duration of the content.
     */
    public float content_duration;

    /**
     * Timestamp formatted string
     */
    public String valid_for;

    /**
     * Timestamp. See valid_for
     */
    public String valid_until;

    /**
     * URL for media verification data
     */
    public String media_verification_url;

    /**
     * URL to the stream manifest for the content
     */
    public String stream_manifest;

    /**
     * URL to the HLS master manifest for the content
     */
    public String hls_master_playlist;

    /**
     * List of Ad Breaks that have been inserted into the content.
     */
    public List<DAIAdBreak> ad_breaks;

    /**
     * List of information on subtitles existing for the content.
     */
    public List<DAIAdSubtitle> subtitles;
}

package com.briridor.virtuososdk.ads.googledai.parser;

/**
 * Plain data holder that Moshi fills from one subtitle entry of a DAI stream response. Moshi
 * matches JSON keys to field names.
 */
public class DAIAdSubtitle {

    /**
     * The subtitle language
     */
    public String language;

    /**
     * URL of the TTML subtitles
     */
    public String ttml;

    /**
     * URL of the WebVTT subtitles
     */
    public String webvtt;
}

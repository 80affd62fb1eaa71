package com.briridor.virtuososdk.ads.googledai.parser;

/**
 * Plain data holder that Moshi fills from one event entry of an ad in a DAI stream response.
 * Moshi matches JSON keys to field names.
 */
public class DAIAdEvent {

    /**
     * The stream time of the event
     */
    public float time;

    /**
     * The event type (start, firstquartile, midpoint, thirdquartile, complete ...)
     */
    public String type;
}

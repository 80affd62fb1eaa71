package com.briridor.virtuososdk.ads.googledai.parser;

import java.util.List;

/**
 * Plain data holder that Moshi fills from one ad entry in a DAI stream response. Moshi matches
 * JSON keys to field names, so these snake_case names must not be renamed.
 */
public class DAIAd {

    /**
     * The sequence number of this ad
     */
    public int seq;

    /**
     * The start time of this ad
     */
    public float start;

    /**
     * The duration of this ad
     */
    public float duration;

    /**
     * The title of this ad
     */
    public String title;

    /**
     * The description of the ad
     */
    public String description;

    /**
     * The advertiser for this ad
     */
    public String advertiser;

    /**
     * The system used to supply this ad
     */
    public String ad_system;

    /**
     * The identifier for this ad
     */
    public String ad_id;

    /**
     * The URL that can be used for click through from this ad
     */
    public String clickthrough_url;

    /**
     * The list of wrapper definitions that exist for this ad
     */
    public List<DAIAdWrapper> wrappers;

    /**
     * The events that exist for this ad.
     */
    public List<DAIAdEvent> events;
}

package com.briridor.virtuososdk.ads.googledai.parser;

/**
 * Wrapper entry of a DAIAd, mapped by Moshi. The field names must stay identical to the JSON keys.
 */
public class DAIAdWrapper {

    /**
     * The system source for the wrapper ad
     */
    public String system;

    /**
     * The ad identifier for the wrapper ad
     */
    public String ad_id;

    /**
     * The creative identifier for the wrapper ad
     */
    public String creative_id;

    /**
     * The creative ad identifier for the wrapper ad
     */
    public String creative_ad_id;

    /**
     * The deal identifier associated with the wrapper
     */
    public String deal_id;
}

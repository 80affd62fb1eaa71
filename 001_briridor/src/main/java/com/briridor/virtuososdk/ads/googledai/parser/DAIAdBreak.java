package com.briridor.virtuososdk.ads.googledai.parser;

import java.util.List;

/**
 * One ad break as Moshi maps it. The field names are the JSON keys.
 */
public class DAIAdBreak {
    /**
     * The start time for this break
     */
    public float start;

    /**
     * The duration of this break
     */
    public float duration;

    /**
     * The type of break, e.g. linear
     */
    public String type;

    /**
     * The list of ads in this break
     */
    public List<DAIAd> ads;
}

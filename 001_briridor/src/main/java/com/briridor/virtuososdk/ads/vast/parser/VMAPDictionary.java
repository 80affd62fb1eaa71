/*
 * Holds the element and attribute names of a VMAP playlist, which schedules ad breaks and points
 * each break at its ad data. Names are grouped by nesting: the root, then those inside an AdBreak,
 * then those inside its AdSource.
 */
package com.briridor.virtuososdk.ads.vast.parser;

public final class VMAPDictionary {

    public static final String VMAP = "VMAP";
    public static final String VERSION = "version";
    public static final String ADBREAK = "AdBreak";


    public static class _ADBREAK
    {
        /**
         * The timeOffset, breakType, breakId and repeatAfter names are attributes of the AdBreak
         * element.
         */
        public static final String TIME_OFFSET = "timeOffset";
        public static final String BREAK_TYPE = "breakType";
        public static final String BREAK_ID = "breakId";
        public static final String REPEAT_AFTER = "repeatAfter";
        public static final String AD_SOURCE = "AdSource";
        public static final String TRACKING_EVENTS = "TrackingEvents";
        public static final String EXTENSIONS = "Extensions";
        public static final String TRACKING = "Tracking";
        /**
         * The value is the event attribute of each Tracking element.
         */
        public static final String TRACKING_EVENT = "event";

        public static class _ADSOURCE
        {
            public static final String ID = "id";
            public static final String ALLOW_MULTIPLE = "allowMultipleAds";
            public static final String FOLLOW_REDIRECTS = "followRedirects";
            /**
             * An AdSource carries its ads in one of these three forms: inline VAST, custom data,
             * or a URI to fetch.
             */
            public static final String VAST_AD_DATA = "VASTAdData";
            public static final String CUSTOM_AD_DATA = "CustomAdData";
            public static final String AD_TAG_URI = "AdTagURI";
        }
    }

}

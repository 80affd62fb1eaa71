/*
 * Holds the exact element and attribute names of a VAST ad response as string constants, so that
 * code reading the XML can refer to them by name instead of repeating literals. Nested classes
 * follow the document's nesting: top-level names first, then names under an Ad, then names
 * specific to an InLine ad and to a Creative. Values are case-sensitive XML names, so each must
 * match the markup's spelling exactly. Capitalized values name elements, and lowercase values name
 * attributes.
 */
package com.briridor.virtuososdk.ads.vast.parser;

public final class VASTDictionary {

    public static final String VAST = "VAST";
    public static final String VERSION = "version";
    /**
     * The field Ad holds the element name, while the nested class AD groups the names found inside
     * that element; Java tells them apart only by case.
     */
    public static final String Ad = "Ad";

    public static class AD
    {
        /**
         * The lowercase "id" and "sequence" are attributes of the Ad element, not child elements.
         */
        public static final String ID = "id";
        public static final String SEQUENCE = "sequence";
        public static final String INLINE = "InLine";
        public static final String WRAPPER = "Wrapper";

        //Common to both AD node types
        public static final String AD_SYSTEM = "AdSystem";
        public static final String ERROR = "Error";
        public static final String EXTENSIONS = "Extensions";
        public static final String CREATIVES = "Creatives";
        public static final String CREATIVE = "Creative";

        public static class _INLINE
        {
            public static final String TITLE = "AdTitle";
            public static final String DESCRIPTION = "Description";
            public static final String PRICING = "Pricing";
            /**
             * The model and currency attributes sit on the Pricing element rather than being
             * children of InLine.
             */
            public static final String PRICING_MODEL = "model";
            public static final String PRICING_CURRENCY = "currency";
            public static final String ADVERTISER = "Advertiser";
            public static final String SURVEY = "Survey";
            public static final String IMPRESSION = "Impression";

        }

        public static class _CREATIVE
        {
            //Components
            public static final String LINEAR = "Linear";
            public static final String COMPANIONADS = "CompanionAds";
            public static final String COMPANION = "Companion";
            /**
             * The value is the container element "NonLinearAds", not a single NonLinear element,
             * unlike Linear beside it.
             */
            public static final String NONLINEAR = "NonLinearAds";
            /**
             * The skipoffset attribute belongs on the Linear element, not on Creative itself.
             */
            public static final String SKIP_OFFSET = "skipoffset";

            //Mark: Creative extensions
            public static final String CREATIVE_EXTENSION = "CreativeExtensions";

            //Mark: Icon elements
            public static final String ICONS = "Icons";
            public static final String ICON = "Icon";

            //Duration
            public static final String DURATION = "Duration";

            //Tracking events
            public static final String TRACKING_EVENTS = "TrackingEvents";
            public static final String TRACKING = "Tracking";
            /**
             * The event and offset names are attributes of each Tracking element.
             */
            public static final String EVENT = "event";
            public static final String OFFSET = "offset";

            //Video Clicks
            public static final String VIDEO_CLICKS = "VideoClicks";
            public static final String CLICK_THROUGH = "ClickThrough";
            public static final String CLICK_TRACKING = "ClickTracking";
            public static final String CUSTOM_CLICK = "CustomClick";

            //Media files
            public static final String MEDIAFILES = "MediaFiles";
            public static final String MEDIAFILE = "MediaFile";
            /**
             * The lowercase names from here down are attributes of a MediaFile element.
             */
            public static final String DELIVERY = "delivery";
            public static final String TYPE = "type";
            public static final String BITRATE = "bitrate";
            public static final String WIDTH = "width";
            public static final String HEIGHT = "height";
            public static final String MINBITRATE = "minBitrate";
            public static final String MAXBITRATE = "maxBitrate";
            public static final String SCALABLE = "scalable";
            /**
             * The constant name is shortened, but its value is the full attribute name
             * "maintainAspectRatio".
             */
            public static final String ASPECTRATION = "maintainAspectRatio";
            public static final String CODEC = "codec";
        }
    }


}

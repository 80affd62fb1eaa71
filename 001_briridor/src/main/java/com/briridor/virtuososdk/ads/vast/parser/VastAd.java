/*
 * Holds a parsed VAST ad as a tree of plain objects with public fields and no behavior of their
 * own. VastAd points to an InLine or a Wrapper, each of which carries impressions and creatives.
 * Each Creative may hold a Linear, CompanionAds or NonLinearAds part, with their own resources and
 * tracking entries. Whatever fills these objects writes the fields directly, so nothing here
 * checks values or keeps the parts consistent. Some lists start empty while others start null, so
 * readers must know which before iterating.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import java.util.ArrayList;
import java.util.List;

/*
 * Represents the ad element as parsed from the vast response file.
 */
public class VastAd {

    public String adId;
    public int sequence;
    public String adSystem;
    /**
     * inLine and wrapper are independent fields, and nothing here stops both or neither from being
     * set, so callers should null-check each.
     */
    public InLine inLine;
    public Wrapper wrapper;




    /*
     * An InLine ad object
     */
    public static class InLine {
        public String error;
        /**
         * InLine's lists start empty, so code can add to them or iterate over them without a null
         * check.
         */
        public List<Impression> impressions = new ArrayList<Impression>();
        public List<Creative> creatives = new ArrayList<Creative>();
        public String adTitle;
        public String description;
        public String survey;
        public String advertiser;
        public String pricingValue;
        public String pricingModel;
        public String pricingCurrency;
    }



    /*
     * A Wrapper ad object.
     */
    public static class Wrapper{
        public String VASTAdTagUri;
        /**
         * Unlike InLine's lists, these have no initializer and stay null until something assigns
         * them.
         */
        public List<Impression> impressions;
        public List<Creative> creatives;
        public String error;

    }


    /*
     * An InLine or Wrapper Creative object
     */
    public static class Creative {
        public String id;
        /**
         * Stays 0 when no sequence value is ever assigned.
         */
        public int sequence = 0;
        public String adId;
        public String apiFramework;
        public Linear linear;
        public CompanionAds companionAds;
        public NonLinearAds nonLinearAds;

    }

    public static class CompanionAds {
        public String required;
        public List<CompanionAds.Companion> companions = new ArrayList<CompanionAds.Companion>();

        public static class Companion {
            public String id;
            public int width, height;
            public int assetWidth, assetHeight;
            public int expandedWidth, expandedHeight;
            public String apiFramework;
            public String adSlotID;
            public StaticResource staticResource;
            public String iframeResource;
            public String htmlResource;
            public String altText;
            public String companionClickThrough;
            public String companionClickTracking;
            public List<Tracking> trackingEvents = new ArrayList<Tracking>();
        }
    }

    public static class NonLinearAds {

        /**
         * Both lists here start null, unlike CompanionAds.companions, which starts as an empty
         * list.
         */
        public List<NonLinearAds.NonLinear> nonLinears;
        public List<Tracking> trackingEvents;


        public static class NonLinear {
            public String id;
            public int width, height;
            public int expandedWidth, expandedHeight;
            public boolean scalable;
            public boolean maintainAspectRatio;
            public String minSuggestedDuration;
            public String apiFramework;
            public StaticResource staticResource;
            public String iframeResource;
            public String htmlResource;
            public String nonLinearClickThrough;
            public String nonLinearClickTracking;
        }
    }




    /*
     * A linear element in a video creative object
     */
    public static class Linear{
        /**
         * Kept as raw text, so any conversion to a time falls to the code that reads it.
         */
        public String skipoffset;
        /**
         * Starts at -1 so that a duration that was never filled in can be told apart from a real
         * one; durationString keeps the unparsed text separately.
         */
        public int   durationSeconds = -1;
        public String   durationString;
        public List<Linear.MediaFile> mediaFiles = new ArrayList<Linear.MediaFile>();
        public List<Tracking> trackingEvents = new ArrayList<Tracking>();
        public Linear.VideoClicks videoClicks;

        public static class CustomClick {
            public String id;
            public String url;
        }

        public static class ClickTracking {
            public String id;
            public String url;
        }

        public static class VideoClicks {
            public String clickThroughId;
            public String clickThrough;
            public List<Linear.ClickTracking> clickTracking = new ArrayList<Linear.ClickTracking>();
            public List<Linear.CustomClick> customClicks = new ArrayList<Linear.CustomClick>();
        }

        public static class MediaFile {
            public String id;
            public String delivery;
            public String type;
            public int    bitrate;
            public int    minBitrate;
            public int    maxBitrate;
            public int    width;
            public int    height;
            /**
             * Defaults to true while maintainAspectRatio defaults to false, so a media file whose
             * scalable flag is never set reads as scalable.
             */
            public boolean scalable = true;
            public boolean maintainAspectRatio;
            public String codec;
            public String apiFramework;
            public String url;
        }
    }




    public static class StaticResource {
        public String type;
        public String url;
    }


    /*
     * A tracking element for an ad
     */
    public static class Tracking {
        public String event;
        /**
         * Held as a string rather than a number; interpreting it is left to whoever consumes the
         * tracking entry.
         */
        public String offset;
        public String url;
    }



    /*
     * An impression URL for an ad
     */
    public static class Impression {
        public String id;
        public String url;
    }


}

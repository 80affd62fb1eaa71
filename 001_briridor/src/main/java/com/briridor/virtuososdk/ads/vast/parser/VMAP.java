/*
 * Plain data holders for a parsed VMAP document: its version and either one bare VAST document or
 * a list of ad breaks, each with an ad source and tracking events. AdBreak can round-trip its
 * tracking events through a JSON string. VirtuosoVideoAdPackage reads that string back when it
 * rebuilds VMAP XML.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a VMAP XML tag from the VMAP parser
 */
public class VMAP {

   public String version;
   
   /**
    * Set only when the parsed document was a bare VAST root rather than VMAP, in which case
    * adBreaks stays empty.
    */
   public VAST singleVAST = null;
   public ArrayList<AdBreak> adBreaks = new ArrayList<AdBreak>();
   
   protected void setSingleVastDocument(VAST vastDoc) {
      this.singleVAST = vastDoc;
   }
   

   public static class AdBreak 
   {
      public String timeOffset;
      public String breakType;
      public String breakId;
      public String repeatAfter;
      public AdSource adSource = new AdSource();
      public ArrayList<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
      
      
      /**
       * serialiseTracking
       * @return serialises all tracking events in the current vmap ad break into a json structure,
       * or null if serialising fails
       */
      public String serialiseTracking() {
         
         try {
            // Produces {"TrackingEvents":[{"Tracking":uri,"event":name},...]}. org.json drops a
            // key whose value is null, so an event with a null uri loses its "Tracking" key and is
            // skipped when deserialised.
            JSONObject root = new JSONObject();
            JSONArray trackers = new JSONArray();
            for (TrackingEvent te : trackingEvents) {
               JSONObject jo = new JSONObject();
               jo.put("Tracking", te.uri);
               jo.put("event", te.name);
               trackers.put(jo);
            }
            root.put("TrackingEvents", trackers);
            return root.toString();
         } catch (JSONException e) {
            CnCLogger.Log.w("Issue serialising VMAP tracking events", e);
         }
         
         return null;
      }
      
      /**
       * deserialiseTracking
       * @param strTracks tracking data previously serialised by a call to serialiseTracking
       */
      public void deserialiseTracking(String strTracks) {
         
         try {
            JSONObject root = new JSONObject(strTracks);
            JSONArray trackers = root.optJSONArray("TrackingEvents");
            // A missing or empty array keeps the current events. A non-empty array replaces them.
            if (trackers != null && trackers.length() > 0) {
               trackingEvents.clear();
               for (int count = 0 ; count < trackers.length() ; count++) {
                  // If an element is not an object, the JSONException stops the loop. Events added
                  // before it are kept, even though the old list was already cleared.
                  JSONObject trackObjectCursor = trackers.getJSONObject(count);
                  String uri = trackObjectCursor.optString("Tracking");
                  String event = trackObjectCursor.optString("event");
                  // Entries lacking either a uri or an event name are skipped rather than stored
                  // half-filled.
                  if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(event)) {
                     TrackingEvent te = new TrackingEvent();
                     te.uri = uri;
                     te.name = event;
                     trackingEvents.add(te);
                  }
               }
            }
         } catch (JSONException e) {
            CnCLogger.Log.w("Issue deserialising VMAP tracking events", e);
         }
      }
   }

   public static class AdSource 
   {
      /**
       * Both flags default to true and are overwritten only when the AdSource tag carries the
       * attribute.
       */
      public boolean allowMultipleAds = true;
      public boolean followRedirects = true;
      public String id;
      
      public VAST VASTAdData;
      /**
       * Only marks that a CustomAdData element was present. Its content is not kept.
       */
      public boolean customAdData;
      public String adTagUri;
   }

   public static class TrackingEvent {
      public String name;
      public String uri;
   }
   
}

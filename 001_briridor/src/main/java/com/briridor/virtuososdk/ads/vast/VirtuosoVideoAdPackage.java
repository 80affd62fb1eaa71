/*
 * Holds the video ads read from a database cursor for one asset and renders them on request as one
 * XML string. getInlineAdResponse chooses the format. It builds a VMAP document, in which each run
 * of consecutive ads with a matching break id becomes one ad break wrapping its own VAST element,
 * or a plain VAST document holding every ad. In both cases each ad writes its own XML into the
 * shared DOM document through generateVastXML. The serialised string is cached after the first
 * successful build. getAds hands out a fresh list each time.
 */
package com.briridor.virtuososdk.ads.vast;

import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.VirtuosoAdScheduling;
import com.briridor.virtuososdk.ads.vast.parser.VMAP;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the {@link IVideoAdPackage} interface. The inline ad
 * response is constructed on demand, the first time it is requested.
 */
public class VirtuosoVideoAdPackage implements IVideoAdPackage
{
   
   private int assetId;
   private ArrayList<VirtuosoVideoAd> videoAds;
   
   /**
    * Stays null until a build succeeds. A failed build leaves it null, so the next call tries
    * again.
    */
   private String cachedInlineAdResponse = null;
   
   /**
    * Constructor
    * @param assetId the id of the asset the ads belong to
    * @param cursor the database cursor containing the ads
    */
   public  VirtuosoVideoAdPackage(int assetId, Cursor cursor) {
      this.assetId = assetId;
      videoAds = new ArrayList<>();
      // moveToFirst returns false on an empty cursor, which leaves the package with no ads. The
      // cursor is read through to its last row and is not closed here.
      boolean hasQueue = cursor.moveToFirst();
      while (hasQueue)
      {
         // Each VirtuosoVideoAd is built from the row the cursor currently points at.
         VirtuosoVideoAd ad = new VirtuosoVideoAd(cursor);
         videoAds.add(ad);
         hasQueue = cursor.moveToNext();
      }
   }
   
   /**
    * Constructs a VMAP xml document
    * Groups consecutive ads sharing a break Id into a single ad break,
    * ads without id will be wrapped in individual break elements
    * @param doc the document to build into
    * @param ads the ads to add
    */
   private void buildVmap(Document doc, List<VirtuosoVideoAd>ads) {
      final String vmapNS = "http://www.iab.net/videosuite/vmap";
      final String namePrefix = "vmap:";

      Element vmap = doc.createElement(namePrefix+"VMAP");
      vmap.setAttribute("xmlns:vmap", vmapNS);
      vmap.setAttribute("version", "1.0");

      // The inner loop also advances i, so each pass of this loop handles one whole ad break
      // rather than one ad.
      for (int i=0 ; i<ads.size(); i++) {

         List<VirtuosoVideoAd> adPod = new ArrayList<>();
         adPod.add(ads.get(i));
         String breakId = adPod.get(0).getAdScheduling().getBreakId();

         if (ads.size() > i+1) {
            // Only consecutive ads are grouped, and ids are compared case-insensitively. For
            // example, break ids A, a, null, B give the breaks [0,1], [2] and [3], while A, B, A
            // give three breaks. A null id never matches, so such an ad stands alone.
            for (int j=i+1 ; j<ads.size() ; j++) {
               String id = ads.get(j).getAdScheduling().getBreakId();
               if (breakId != null && id != null && id.equalsIgnoreCase(breakId)) {
                  adPod.add(ads.get(j));
                  // Setting i to the last grouped ad lets the outer loop's i++ resume at the first
                  // ad not yet placed.
                  i = j;
               } else {
                  break;
               }
            }
         }

         // The break and source attributes come from the first ad of the pod only. The scheduling
         // of the other ads in the pod is ignored.
         VirtuosoAdScheduling scheduling = adPod.get(0).getAdScheduling();
         Element breakElement = doc.createElement(namePrefix+"AdBreak");
         // An empty offset defaults to "start" and an empty break type defaults to "linear", so
         // both required AdBreak attributes are always present.
         String entry = TextUtils.isEmpty(scheduling.getTimeOffset()) ? "start" : scheduling.getTimeOffset();
         breakElement.setAttribute("timeOffset", entry);
         entry = TextUtils.isEmpty(scheduling.getBreakType()) ? "linear" : scheduling.getBreakType();
         breakElement.setAttribute("breakType", entry);
         if (!TextUtils.isEmpty(scheduling.getBreakId())) {
            breakElement.setAttribute("breakId", scheduling.getBreakId());
         }
         if (!TextUtils.isEmpty(scheduling.getRepeatAfter())) {
            breakElement.setAttribute("repeatAfter", scheduling.getRepeatAfter());
         }
         Element sourceElement = doc.createElement(namePrefix+"AdSource");
         if (!TextUtils.isEmpty(scheduling.getAdSourceId()))
         {
            sourceElement.setAttribute("id", scheduling.getAdSourceId());
         }
         // These two flags are always written, as the literal strings "true" or "false".
         sourceElement.setAttribute("allowMultipleAds", scheduling.isAllowMultiple() ? "true" : "false");
         sourceElement.setAttribute("followRedirects", scheduling.isFollowRedirects() ? "true" : "false");
         
         Element vastData = doc.createElement(namePrefix + "VASTAdData");
         // A non-null parent element makes buildVast nest the VAST element inside VASTAdData,
         // without the schema attributes used for a root VAST.
         buildVast(doc, vastData, adPod);
         sourceElement.appendChild(vastData);
         breakElement.appendChild(sourceElement);
         if (!TextUtils.isEmpty(scheduling.getVmapTracking())) {
            Element trackingEvents = doc.createElement(namePrefix+"TrackingEvents");
            // The stored tracking is the JSON string produced by serialiseTracking. It is decoded
            // into a scratch AdBreak only to read its events back. If the JSON does not parse, an
            // empty TrackingEvents element is still appended.
            VMAP.AdBreak adBreak = new VMAP.AdBreak();
            adBreak.deserialiseTracking(scheduling.getVmapTracking());
            for (VMAP.TrackingEvent event: adBreak.trackingEvents) {
               Element tracking = doc.createElement(namePrefix+"Tracking");
               tracking.appendChild(doc.createTextNode(event.uri));
               tracking.setAttribute("event", event.name);
               trackingEvents.appendChild(tracking);
            }
            breakElement.appendChild(trackingEvents);
         }
         vmap.appendChild(breakElement);
      }
      // The root is attached only after all breaks have been added to it.
      doc.appendChild(vmap);
   }
   
   /**
    * A null vastData makes the VAST element the document root and gives it the schema-location
    * attributes. Otherwise it is appended under vastData. The version is 3.0 in both cases.
    */
   private void buildVast(Document doc, Element vastData, List<VirtuosoVideoAd>ads) {
      Element vast = doc.createElement("VAST");
      if (vastData == null)
      {
         vast.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
         vast.setAttribute("xsi:noNamespaceSchemaLocation", "vast.xsd");
      }
      vast.setAttribute("version", "3.0");
      for (VirtuosoVideoAd ad: ads) {
         ad.generateVastXML(doc, vast); 
      }
      
      if (vastData != null) {
         vastData.appendChild(vast);
      } else {
         doc.appendChild(vast);
      }
   }
   
   /* (non-Javadoc)
    * @see com.briridor.virtuososdk.client.ads.IVideoAdPackage#getAssetId()
    */
   @Override
   public int getAssetId() {
      return this.assetId;
   }

   /* (non-Javadoc)
    * @see com.briridor.virtuososdk.client.ads.IVideoAdPackage#getInlineAdResponse()
    */
   @Override
   public String getInlineAdResponse() {
      if (cachedInlineAdResponse == null)
      {
         try
         {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument(); 
            doc.setXmlStandalone(true);
            
            // more than one ad with a time offset on the first one is built as vmap,
            // anything else as a plain vast document
            if (videoAds.size() > 1 && !TextUtils.isEmpty(videoAds.get(0).getAdScheduling().getTimeOffset())) {
               // For example, three ads whose first has time offset "00:00:00" produce VMAP. A
               // single ad, or a list whose first ad has no offset, produces VAST, and an empty
               // list produces a VAST element with no ads.
               buildVmap(doc, videoAds);
               
            } else {
               buildVast(doc, null, videoAds);
            }
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the DOM to the writer as is.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            
            cachedInlineAdResponse = writer.toString();
            
         } catch (ParserConfigurationException e) {
            // Returns null without caching, so a later call rebuilds from scratch.
            return null;
            
         } catch (TransformerException e) {
            return null;
         }
         
      }
      return cachedInlineAdResponse;
   }

   /* (non-Javadoc)
    * @see com.briridor.virtuososdk.client.ads.IVideoAdPackage#getAds()
    */
   @Override
   public ArrayList<IVideoAd> getAds() {
      ArrayList<IVideoAd> ads = new ArrayList<IVideoAd>();
      // The list is copied, so callers that change the returned list do not affect this package.
      ads.addAll(videoAds);
      return ads;
   }

}

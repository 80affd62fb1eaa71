/*
 * Pull-parses VMAP XML into a VMAP object. parse walks the top-level events: a VMAP tag supplies
 * the version, each AdBreak is handed to parseAdBreak, which reads up to its closing tag, and a
 * bare VAST root is delegated to VastParser and ends the walk. After the whole document has been
 * read, ad breaks whose source is a tag URI are resolved by downloading and parsing that VAST, so
 * parse performs network I/O. The parser, the current break, the last text and the result live in
 * instance fields, and the result is replaced at the start of each parse.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Main class for the parsing of VMAP XML documents
 */
public class VMAPParser extends BaseAdParser
{

   /**
    * One VastParser serves inline VASTAdData, bare VAST roots and documents fetched from ad tag
    * URIs.
    */
   private VastParser vastParser = new VastParser();

   private VMAP vmap;
   private VMAP.AdBreak currentAdBreak;
   /**
    * Holds the text of the most recent TEXT event. It is read when a Tracking or AdTagURI element
    * closes.
    */
   private String currentText = null;
   
   /**
    * Checks to see if current ad break is valid according to requirements of the spec,
    * specifically have an AdSource and have timeoffset and breaktype attributes
    * @return boolean true if the current break is valid
    */
   private boolean isAdBreakValid() { 
      // Check content
      VMAP.AdSource as = currentAdBreak.adSource;
      // A source counts if it has any one of a tag URI, parsed inline VAST or custom data.
      if ( as.adTagUri == null && as.VASTAdData == null && !as.customAdData ) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i("VMAP AdBreak failed validation: no ad source");
         }
         return false;
      }
      // Only null is rejected here. An empty attribute value passes.
      if (currentAdBreak.timeOffset == null || currentAdBreak.breakType == null) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i("VMAP AdBreak failed validation: missing required attributes");
         }
         return false;
      }
      return true;
   }
   
   /**
    * Expects the parser on the AdBreak start tag. It leaves the parser on the tag that ended the
    * loop, and the caller's next() then moves past it.
    */
   private void parseAdBreak() throws XmlPullParserException, IOException {
      // parse the attributes of the ad break, the parser is positioned on its start tag
      currentAdBreak = new VMAP.AdBreak();
      
      for (int i = 0; i < mParser.getAttributeCount(); i++) {
         String attName = mParser.getAttributeName(i);
         if ("timeOffset".equalsIgnoreCase(attName)) {
            currentAdBreak.timeOffset = mParser.getAttributeValue(i);
         } else if ("breakType".equalsIgnoreCase(attName)) {
            currentAdBreak.breakType = mParser.getAttributeValue(i);
         } else if ("breakId".equalsIgnoreCase(attName)) {
            currentAdBreak.breakId = mParser.getAttributeValue(i);
         } else if ("repeatAfter".equalsIgnoreCase(attName)) {
            currentAdBreak.repeatAfter = mParser.getAttributeValue(i);
         }
      }
      
      // Stepping past the AdBreak start tag means the depth count covers only its children.
      mParser.next();
      int eventType = mParser.getEventType();
      VMAP.TrackingEvent currentTracking = null;
      boolean inExtensions = false;
      // Counts open elements inside the break. Dropping below zero means the loop reached a
      // closing tag outside the break and stops there.
      int vmapDepth = 0;
      boolean finished = false;
      while (eventType != XmlPullParser.END_DOCUMENT && !finished)
      {
         String name = mParser.getName();
         switch (eventType)
         {
         case XmlPullParser.START_TAG: {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("AdBreak Start tag " + name);
            vmapDepth++;
            if ("Extensions".equalsIgnoreCase(name))
            {
               CnCLogger.Log.w("Extensions not currently supported");
               inExtensions = true;
            }
            else if (inExtensions) {
               if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Ignoring " + name);
            } else if ("VASTAdData".equalsIgnoreCase(name)) {   
                  mParser.next();
                  // VastParser reads the inline VAST starting from the event after the VASTAdData
                  // start tag.
                  currentAdBreak.adSource.VASTAdData = vastParser.parseVAST(mParser); 
            } else if ("Tracking".equalsIgnoreCase(name))  {
               // extract the tracking event
               if (currentTracking != null) {
                  CnCLogger.Log.w("Overwriting another tracking tag");
               }
               currentTracking = new VMAP.TrackingEvent();
               // The factory is namespace aware, so the attribute is looked up with the empty
               // namespace.
               currentTracking.name = mParser.getAttributeValue("", "event");
            } else if ("AdSource".equalsIgnoreCase(name))
            {
               // process ad source attributes
               for (int ii = 0; ii < mParser.getAttributeCount(); ii++) {
                  final String attrName = mParser.getAttributeName(ii);
                  if ("id".equalsIgnoreCase(attrName)) {
                     currentAdBreak.adSource.id = mParser.getAttributeValue(ii);
                  } else if ("allowMultipleAds".equalsIgnoreCase(attrName)) {
                     // protectedParseBoolean gives true only for "true" in any case. So "1" or an
                     // empty value overrides the default true with false.
                     currentAdBreak.adSource.allowMultipleAds = protectedParseBoolean(mParser.getAttributeValue(ii));
                  } else if ("followRedirects".equalsIgnoreCase(attrName)) {
                     currentAdBreak.adSource.followRedirects = protectedParseBoolean(mParser.getAttributeValue(ii));
                  }
               }
            } else if (!"TrackingEvents".equalsIgnoreCase(name))
            {
               if ("CustomAdData".equalsIgnoreCase(name))
               {
                  currentAdBreak.adSource.customAdData = true;
               } else if (!"AdTagURI".equalsIgnoreCase(name)) {
                  if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))  CnCLogger.Log.d("Unhandled creative start tag: " + name);
               }
            }
            break;
         }
         case XmlPullParser.TEXT: {
            currentText = mParser.getText();
            break;
         }
         case XmlPullParser.END_TAG: {
            if ("AdBreak".equalsIgnoreCase(name))
            {
               // done with this
               finished = true;
            }
            else if ("Extensions".equalsIgnoreCase(name))
            {
               inExtensions = false;
            } 
            else if (!inExtensions) 
            {
               if ("Tracking".equalsIgnoreCase(name)) {
                  if (currentTracking != null) {
                     // parseCleanUrl returns null for a malformed URL. The event is still added
                     // with a null uri, which serialiseTracking later leaves out.
                     currentTracking.uri = parseCleanUrl(currentText);
                     currentAdBreak.trackingEvents.add(currentTracking);
                     currentTracking = null;
                  } else {
                     if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Closing tracking element with no open tracking object");
                     }
                  }
               } else if ("VASTAdData".equalsIgnoreCase(name)) {
                  if (currentAdBreak.adSource.VASTAdData == null) {
                     CnCLogger.Log.w("Inline vast data missing");
                  }
               } else if ("AdTagURI".equalsIgnoreCase(name)) {
                  // A malformed tag URI becomes null, so unless the break has inline VAST or
                  // custom data it fails validation.
                  currentAdBreak.adSource.adTagUri = parseCleanUrl(currentText);
               }
            }
            vmapDepth--;
            if (vmapDepth < 0) {
               if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                  CnCLogger.Log.d("Missed AdBreak close");
               }
               finished = true;
               break;
            }
            break;
         }
       } // end of switch  
       // Once finished, the parser is not advanced, so it stays on the closing tag for the caller.
       if (!finished) {
         eventType = mParser.next();
      }
   } 
      
      // finished with this add break. If valid add to the vmap
      if (this.isAdBreakValid()) {
         vmap.adBreaks.add(currentAdBreak);
      }
   }
   
   /**
    * Downloads and parses the vast document at the given URL
    * This must be called from a thread that can afford to perform network operations
    * @param vastUrl - the url of the VAST document to resolve
    */
   private VAST fetchVast(URL vastUrl) throws VastParserException {
      HttpURLConnection connection;
      try {
         connection = CommonUtil.Parser.getConnection(vastUrl);
         InputStream inputStream = connection.getInputStream();
         return vastParser.parse(new InputStreamReader(inputStream));
      } catch (IOException e) {
         // Error code 2 marks I/O failures, matching parse.
         throw new VastParserException("IO Error", 2, e);
      }
   }
   
   /**
    * Parses a vmap document
    * @param input the reader to parse the document from
    * @return VMAP the vmap object parsed from the input reader
    * @throws VastParserException on parse failure
    */
   public VMAP parse(Reader input) throws VastParserException
   {
      // A fresh result object is created for each call.
      vmap = new VMAP();
      try
       {
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          // With namespace awareness getName returns local names, so prefixed tags such as
          // vmap:AdBreak match "AdBreak".
          factory.setNamespaceAware(true);
         mParser = factory.newPullParser();
          mParser.setInput(input);
         
         int eventType = mParser.getEventType();
         boolean finished = false;
         int numVmapTags = 0;
         while (eventType != XmlPullParser.END_DOCUMENT && !finished)
         {
            String name = mParser.getName();
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
            {
               if ("AdBreak".equalsIgnoreCase(name)) {
                  // An AdBreak seen before any VMAP tag is still parsed; it only triggers a
                  // warning.
                  if ( numVmapTags < 1) {
                     CnCLogger.Log.w("VMAP Document missed root tag");
                  }
                  parseAdBreak();
               } else if ("VAST".equalsIgnoreCase(name)) {
               // single vast enclosed
                  VAST vast = vastParser.parseVAST(mParser);
                  vmap.setSingleVastDocument(vast);
                  // A bare VAST document ends the walk. The VMAP then holds only singleVAST, and
                  // no ad breaks are resolved.
                  finished = true;
               } else if ("VMAP".equalsIgnoreCase(name)) {
                  numVmapTags+=1;
                  // read version attribute
                  for (int ii = 0; ii < mParser.getAttributeCount(); ii++) {
                     final String attrName = mParser.getAttributeName(ii);
                     if ("version".equalsIgnoreCase(attrName)) {
                        vmap.version = mParser.getAttributeValue(ii);
                        break;
                     }
                  }
                  
               } else {
                  if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))  CnCLogger.Log.d("Unhandled start tag: " + name);
               }
               
               break;
            }
            case XmlPullParser.TEXT:
               currentText = mParser.getText();
               break;

            case XmlPullParser.END_TAG: {
               if ( "VMAP".equalsIgnoreCase(name)) {
                  finished = true;
                  break;
               }
               break;
            }
            
            default:
               break;
            }
             
            // After parseAdBreak this moves past the AdBreak end tag. After a finishing tag it
            // still advances once before the loop exits.
            eventType = mParser.next();
         } 
         
         // Now resolve any adTagUris
         for (VMAP.AdBreak adBreak : vmap.adBreaks) {
            URL adtaguri;
            if (adBreak.adSource.adTagUri != null) {
               // we need to resolve the vast url
               adtaguri = new URL(adBreak.adSource.adTagUri);
               adBreak.adSource.VASTAdData = fetchVast(adtaguri);
            }
         }
       }
       catch (XmlPullParserException xppe) {
          // Error code 3 marks XML syntax errors and carries the failing line and column.
          throw new VastParserException("Line " + xppe.getLineNumber() + " column " + xppe.getColumnNumber(), 3, xppe);
       }
       catch (IOException ioe) {
         throw new VastParserException("IO Error", 2, ioe);
       }

       return vmap;
   }

}

package com.briridor.virtuososdk.ads.vast.parser;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base class to help other vast parsers
 */
public class BaseAdParser
{
   /**
    * Index 0 is hours, 1 minutes, 2 seconds. Example: "01:02:03" gives 3600 + 120 + 3 = 3723.
    */
   private final static int[] secondsMultipliers    = { 60*60, 60, 1 };
   
   protected XmlPullParser mParser;
   protected String mText = null;
   
   /**
    * protected int parse
    * @param numStr
    * @return int version of string or -1 if there is a number format error
    */
   protected int protectedParseInt(String numStr) {
      // -1 is returned on failure, so a literal "-1" input cannot be told apart from an error.
      int value = -1;
      try {
         value = Integer.parseInt(numStr);
      } catch (NumberFormatException e) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Failed to parse " + numStr);
         }
      }
      
      return value;
   }
   
   /**
    * Parses a string boolean value and returns its bool equivalent
    * @param value the string value of the boolean 
    * @return boolean value (false if the string is not parsed or is empty)
    */
   protected boolean protectedParseBoolean(String value) {
      boolean result = false;
      if (!TextUtils.isEmpty(value)) {
         // Only "true", in any case, gives true. Values such as "1" or "yes" give false.
         result = "TRUE".equalsIgnoreCase(value);
      }
      return result;
   }
   
   /**
    * protected int parseDuration
    * Takes the current value of mText and attempts to parse it as a duration in seconds
    * @return seconds in the current mText field, 0 if it is empty or -1 if it is not in hh:mm:ss form
    */
   protected int parseDuration()
   {
      int result = 0;
      if (TextUtils.isEmpty(mText)) 
      {
         CnCLogger.Log.w("Duration empty");    
      }
      else {
         // expect format hh:mm:ss
         String[] timeStrings = mText.split(":");
         // Exactly three fields are required: "1:30" gives -1.
         if (timeStrings.length == 3) {
            int count;
            // add the val to total making sure the multiplier is correct 
            // eg element (index) 0 is hrs
            for (count = 0; count < timeStrings.length; count++) 
            {
               // An unparsable field adds 0 while the other fields still count. A fractional
               // part is dropped, so "00:01:30.000" gives 90.
               try {
                  int val = Integer.parseInt(timeStrings[count].split("\\.", 2)[0]);
                  result += (val * secondsMultipliers[count]); 
               }
               catch (NumberFormatException nfe) {
                  CnCLogger.Log.w("Could not parse time from " + timeStrings[count]);
               }
            }
         }
         else {
            CnCLogger.Log.w("Could not parse duration " + mText);
            result = -1;
         }
      }
      
      return result;
   }
   
   /**
    * Returns a valid URL as a string from the provided url or null if url is not well formed
    * @param aUrl the url string
    * @return the cleaned URL
    */
   protected String parseCleanUrl(String aUrl)
   {
      // A malformed url yields null, and callers store that null as is.
      String result = null;
      try {
         URL url = new URL(aUrl);
         result = url.toString(); 
      } catch (MalformedURLException e) {
       e.printStackTrace();
      }
      return result;
   }

}

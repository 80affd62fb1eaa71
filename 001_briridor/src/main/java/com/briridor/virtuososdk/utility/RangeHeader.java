package com.briridor.virtuososdk.utility;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Represents byte-range requests from a specified range header string and content size.
 */
public class RangeHeader {

    /**
     * Inner class, so it can only be created through a RangeHeader instance.
     */
    public class Range {
    	/**
    	 * The specified range start
    	 */
        public long start = 0;
        /**
    	 * The specified range end
    	 */
        public long end = 0;

        /**
         * Calculates the length of data to be returned.  Note that if this value is zero or less, then the
         * length is unknown and the range is actually a range request from start to the end of the content.
         * @return the length of data to be returned (if known) or -1
         */
        public long contentLength() {
            // A negative end counts as unknown, so an open range reports -1 here. For 0-499 the
            // length is 499 - 0 + 1 = 500.
            if(end >= 0) {
            	return (end - start + 1);
            }
            return -1;
        }
        
        @Override
        public String toString() {
        	return "Range : [start:" + start + ", end:" + end + "]";
        }
    }
    
    // The Range header value string as requested in the HTTP request.
    private String rangeSpec;
    // The total size of the content represented in the requested range.
    private long contentSize = 0;
    // The list of byte range descriptors in this range header.
    private List<String> specifiers = new ArrayList<String>();
    // Set to false when parsing finds the range request not satisfiable.
    private boolean satisfiable = true;
    // The Range object that represents the information contained in this range header.
    private Range range = new Range();

    /**
     * The Long is unboxed on assignment, so passing null throws NullPointerException.
     */
    public RangeHeader(String rangespec, Long contentsize) {
    	rangeSpec = rangespec;
    	contentSize = contentsize;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	        if(TextUtils.isEmpty(rangeSpec))
	            CnCLogger.Log.d("no range spec provided.");
	        else
	            CnCLogger.Log.d("range spec: " + rangeSpec);
        }
    }

    /**
     * @return Returns true if the range request is satisfiable.
     */
    public boolean isSatisfiable() {
        return satisfiable;
    }

    /**
     * @return Returns true if the content being returned is a partial range of the complete content.
     */
    public boolean isPartial() {
        long length = contentLength();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && CnCLogger.Log.isLevel(Level.CONFIG)) {
        	CnCLogger.Log.d("process get | is partial: (" + length + ") < " + contentSize);
        }
        // For example, with content 1000 and range 0-499, the length is 500 < 1000, so the range
        // is partial.
        return length < contentSize;
    }

    /**
     * Returns the single value response code for a byte-range request. The return value depends on the
     * data state of the request: if it is not satisfiable, then a response code of 416 will be returned, if
     * the requested data is the entire content then a response code of 200 will be returned and if the requested data
     * is just a part of the content then a response code of 206 will be returned.
     *
     * @return The HTTP response code that would be applicable to a range request for this range header.
     */
    public int responseStatusCode() {
    	final int RESPONSE_CODE_OK = 200;
    	final int RESPONSE_CODE_PARTIAL = 206;
    	final int RESPONSE_CODE_RANGE_NOT_SATISFIABLE = 416;

        // Unsatisfiable is checked first, so 416 is returned whatever the range covers.
        if (!satisfiable) {
            return RESPONSE_CODE_RANGE_NOT_SATISFIABLE;
        }
        else {
	        if (isPartial()) {
	            return RESPONSE_CODE_PARTIAL;
	        } else {
	            return RESPONSE_CODE_OK;
	        }
        }
    }

    /**
     * Gets range specific http headers for content range specifications.
     * At the moment, the only one we send is Content-Range.
     * @return a hashmap containing the byte range headers and values.
     */
    public HashMap<String,String> rangeRelatedHeaders() {
        HashMap<String,String> headers = new HashMap<String,String>();
        if(satisfiable) {
            if(isPartial()) {
                // For example, "bytes 0-499/1000".
                String byteRange = "bytes " + range.start +"-" + range.end + "/" +contentSize;
                headers.put("Content-Range", byteRange);
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            	CnCLogger.Log.d("%%%%%%%%%%%%%%%%%%%%%%%%ResponseSize: " + contentLength());
            }
        }

        return headers;
    }
    

    /**
     * Returns the wire content length of the content being transmitted
     * based on whether the resource is partial or full.
     *
     * @return the wire content length
     */
    public long contentLength() {
        // A start at or below zero with a negative end (such as "bytes=0-", which leaves end at -1)
        // means the whole content.
        if(range.start <=0 && range.end < 0) {
            return contentSize;
        }
        return range.contentLength();
    }

    /**
     * Parses a range request header value to extract the range specifications and calculates the start
     * and end range based on a specified total content size.
     */
    public Range parse() {
        if(rangeSpec != null) {
            // Only the "bytes=" unit is stripped. A non-numeric token later makes Long.valueOf
            // throw NumberFormatException, which is not caught here.
            String rangeString = rangeSpec.trim().replace("bytes=","");

            // Specifiers are appended to the list and never cleared here; resetAndParse clears
            // them before reparsing.
            StringTokenizer primaryRangeTokens = new StringTokenizer(rangeString, ",");
            while(primaryRangeTokens.hasMoreTokens()) {
                String primarySpecifier = primaryRangeTokens.nextToken();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                	CnCLogger.Log.d("adding specifier: " + primarySpecifier);
                }
                this.specifiers.add(primarySpecifier);
            }
        }
        
        // An end of -1 marks an open end. With no specifiers, the range stays 0 to -1, satisfiable
        // stays true, and the whole content is served.
        range.start = 0;
        range.end = -1;
        boolean rangeSpecSatisfiable = false;

        if (specifiers.size() > 0) {
            // Each specifier overwrites range, so only the last one takes effect. For example,
            // "bytes=0-99,200-299" gives 200-299.
            for (String specifier : specifiers) {
                String actualSpecifier = specifier.trim();
                if(actualSpecifier.startsWith("-")) {
                    // actually a negative number
                    // this indicates a suffix range request, i.e. last X bytes
                    range.start = (contentSize + Long.valueOf(actualSpecifier));
                    if(range.start < 0) {
                        range.start = 0;
                    }
                    range.end = contentSize - 1;
                    rangeSpecSatisfiable = true;
                }
                else {
                    // split drops trailing empty strings, so "500-" yields one token.
                    String[] rangeTokens = actualSpecifier.split("-");
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    	CnCLogger.Log.d("calculating range from tokens: " + actualSpecifier);
                    }
                    if(rangeTokens.length > 0) {

                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && CnCLogger.Log.isLevel(Level.CONFIG)) {
                        	String message = "Number of tokens: " + rangeTokens.length + " [ " + rangeTokens[0];
                            if(rangeTokens.length > 1)
                                message += " , " + rangeTokens[1];
                            message += " ]";
                            CnCLogger.Log.d(message);
                        }

                        range.start = Long.valueOf(rangeTokens[0].trim());

                        if(rangeTokens.length > 1) {
                            range.end = Long.valueOf(rangeTokens[1].trim());
                        }
                        else {
                            // An open "N-" with N > 0 ends at the last byte. "0-" leaves end at
                            // -1, which contentLength treats as the whole content.
                            if(range.start > 0) {
                                range.end = contentSize -1;
                            }
                        }

                        // A closed range must end inside the content and not before its start.
                        // With size 1000, "100-999" passes and "100-1000" fails.
                        boolean matchToContentSize = (range.end >= 0 && range.end < contentSize) && range.end >= range.start;
                        // An open end is accepted when start is at most contentSize, and the
                        // content is not empty.
                        boolean matchDangling = (range.end < 0 && contentSize > 0) && range.start <= contentSize;

                        // the last evaluated specifier decides satisfiability
                        rangeSpecSatisfiable = matchToContentSize || matchDangling;
                    }
                }
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            	CnCLogger.Log.d("range parse result: " + range);
            }
            // satisfiable is only ever set to false here; only resetAndParse sets it back to true.
            if (!rangeSpecSatisfiable) {
                satisfiable = false;
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                	CnCLogger.Log.i("Not satisfiable: " + range);
            }
        }
        return range;
    }

    /**
     * Resets the range header for reuse. Clears all setting objects and parses a new
     * range with the given parameters.
     *
     * @param rangeSpec The range header string value
     * @param rangeEnd  The end of the range request (i.e. content size)
     *
     * @return The range parse result
     */
    public Range resetAndParse(String rangeSpec, long rangeEnd) {
        this.rangeSpec = rangeSpec;
        contentSize = rangeEnd;
        // A new Range is created, so a Range returned by an earlier parse is not changed by this
        // one.
        range = new Range();
        satisfiable = true;
        // Cleared because parse appends to specifiers; without this, old specifiers would be
        // evaluated again.
        specifiers.clear();
        return parse();
    }
}

/*
 * Represents a DASH Initialization element and keeps its sourceURL and byte range as fields, so
 * the initialization URL can be resolved or replaced and the element written back. parse works
 * like the SegmentURL parse but trims spaces around the range numbers. url resolves against the
 * base from parse time, updateUri replaces the reference and clears that base, and
 * attributesToXmlString restores sourceURL and range when the tree is serialized.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.google.android.exoplayer2.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Encapsulates the Initialization element of a segment
 *
 */
public class VirtuosoInitialization extends ElementTree {
	public static final String MPD_TAG = "Initialization";
	    
	    /**
	     * start is the first byte of range, or 0 when the attribute is absent; length counts bytes
	     * inclusively and stays -1 without an end offset.
	     */
	    public final long start;
	    public final long length;
	    
	    /**
	     * These fields are public and changed by updateUri.
	     */
	    public String baseUri;
	    public String referenceUri;
	    
	    private VirtuosoInitialization(String attributes, String unmodifiedAttributes, String text, List<ElementTree> children, String baseUri, String referenceUri, long start, long length) {
	    	super(MPD_TAG, attributes, unmodifiedAttributes, text, children);
	    	this.baseUri = baseUri;
	    	this.referenceUri = referenceUri;
	    	this.start = start;
	    	this.length = length;
	    }
	    
	    static VirtuosoInitialization parse(XmlPullParser parser, String baseUrl) throws XmlPullParserException, IOException {
	    	// sourceURL is kept out of the attributes and held in referenceUri, so updateUri
	    	// can replace it and attributesToXmlString writes it back. range is kept out of
	    	// unmodifiedAttributes only, as attributesToXmlString writes it from start and length.
	    	String attributes = parseAttributes(parser, "sourceURL");
	    	String unmodifiedAttributes = parseAttributes(parser, new String[]{"sourceURL", "range"});

	        String sourceUrl = parser.getAttributeValue(null, "sourceURL");
	        long start = 0;
	        long length = -1;
	        String rangeText = parser.getAttributeValue(null, "range");
	        if (rangeText != null) {
	        	// Example: "0 - 861" splits into "0 " and " 861", which trim to start 0 and length
	        	// 862.
	        	String[] rangeTextArray = rangeText.split("-");
	          start = Long.parseLong(rangeTextArray[0].trim());
	          if (rangeTextArray.length == 2) {
	              length = Long.parseLong(rangeTextArray[1].trim()) - start + 1;
	          }
	        }

	    	String text = null;
	        List<ElementTree> children = new ArrayList<ElementTree>();
	          
	        do {
	            parser.next();
	            if (ParserUtil.isTextTag(parser)) {
	                text = parser.getText();
	            }
	            else if (ParserUtil.isStartTag(parser)) {
	                children.add(ElementTree.parseElementTree(parser));
	            }
	        } while (!ParserUtil.isEndTag(parser, MPD_TAG));
	        
	        return new VirtuosoInitialization(attributes, unmodifiedAttributes, text, children, baseUrl, sourceUrl, start, length);
	    }
	    
	    /**
	     * Returns the reference as written, which may be relative; url() gives the resolved form.
	     */
	    public String sourceUrl() {
	    	return referenceUri;
	    }
	    
	    public String url() {
	    	return UriUtil.resolve(baseUri, referenceUri);
	    }
	    
	    public void updateUri(String newUri) {
	    	baseUri = null;
	    	referenceUri = newUri;
	    }
	    
	    @Override
		protected String attributesToXmlString() {
			StringBuffer sb = new StringBuffer();
			if (!TextUtils.isEmpty(referenceUri)) {
				sb.append(" sourceURL=\"").append(TextUtils.htmlEncode(referenceUri)).append("\" ");
			}
			// The inclusive end is start + length - 1, so start 0 with length 862 writes "0-861".
			if (start > 0 || length > 0) {
				sb.append(" range=\"").append(start).append("-").append(start + length - 1).append("\" ");
			}
			return sb.toString();
	    }
}

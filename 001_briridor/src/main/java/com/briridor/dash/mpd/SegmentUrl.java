/*
 * Models a DASH SegmentURL element so that its media reference and byte range can be read,
 * resolved, replaced and written back as XML. parse reads the attributes, turns mediaRange into a
 * start offset and a length, and passes any nested elements to ElementTree.parseElementTree until
 * the closing tag. url resolves the stored reference against the base URL from parse time, and
 * updateUri swaps the reference and clears that base. During serialization, attributesToXmlString
 * writes media and mediaRange back from the fields.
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
 * A Virtuoso extension to derive SegmentUrl so that we can dynamically create instances and maintain original URL
 * 
 *
 */
public class SegmentUrl extends ElementTree {

	public static final String MPD_TAG = "SegmentURL";
	
	/**
	 * start is the first byte of mediaRange, or 0 when the attribute is absent; length counts
	 * bytes inclusively and stays -1 when no end offset is given.
	 */
	public final long start;
    public final long length;
    
    /**
     * baseUri is the base URL in effect when the element was parsed, and referenceUri is the media
     * attribute as written, which may be relative; updateUri changes both.
     */
    String baseUri;
    String referenceUri;
    
    private SegmentUrl(String attributes, String unmodifiedAttributes, String text, List<ElementTree> children, String baseUri, String referenceUri, long start, long length) {
    	super(MPD_TAG, attributes, unmodifiedAttributes, text, children);
    	this.baseUri = baseUri;
    	this.referenceUri = referenceUri;
    	this.start = start;
    	this.length = length;
    }
    
    /**
     * The media attribute is kept out of the attributes and held in referenceUri, so
     * updateUri can replace it and attributesToXmlString writes it back. mediaRange is kept out
     * of unmodifiedAttributes only, as attributesToXmlString writes it from start and length.
     */
    static SegmentUrl parse(XmlPullParser parser, String baseUrl) throws XmlPullParserException, IOException {
    	String attributes = parseAttributes(parser, "media");
    	// Excluding both names here stops toXmlString from writing them twice, because it appends
    	// unmodifiedAttributes right after attributesToXmlString.
    	String unmodifiedAttributes = parseAttributes(parser, new String[]{"media", "mediaRange"});
        
    	String text = null;
        List<ElementTree> children = new ArrayList<ElementTree>();
        
        String sourceUrl = parser.getAttributeValue(null, "media");
        long start = 0;
        long length = -1;
        String rangeText = parser.getAttributeValue(null, "mediaRange");
        if (rangeText != null) {
        	// Example: "100-199" gives start 100 and length 199 - 100 + 1 = 100. "100" alone gives
        	// start 100 and length -1. A non-numeric part throws NumberFormatException.
        	String[] rangeTextArray = rangeText.split("-");
          start = Long.parseLong(rangeTextArray[0]);
          if (rangeTextArray.length == 2) {
              length = Long.parseLong(rangeTextArray[1]) - start + 1;
          }
        }
          
        do {
            parser.next();
            if (ParserUtil.isTextTag(parser)) {
                text = parser.getText();
            }
            else if (ParserUtil.isStartTag(parser)) {
                children.add(ElementTree.parseElementTree(parser));
            }
        } while (!ParserUtil.isEndTag(parser, MPD_TAG));
        
        return new SegmentUrl(attributes, unmodifiedAttributes, text, children, baseUrl, sourceUrl, start, length);
    }
    
    SegmentUrl copy() {
    	// The copy gets the same field values and children, so updateUri on the copy leaves the
    	// original's reference unchanged.
    	return new SegmentUrl(attributes, unmodifiedAttributes, text, children, baseUri, referenceUri, start, length);
    }
    
    @Override
	protected String attributesToXmlString() {
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(referenceUri)) {
			sb.append(" media=\"").append(TextUtils.htmlEncode(referenceUri)).append("\" ");
		}
		// The inclusive end is rebuilt as start + length - 1, so start 100 with length 100 writes
		// "100-199". When start is 0 and length is -1, no range is written.
		if (start > 0 || length > 0) {
			sb.append(" mediaRange=\"").append(start).append("-").append(start + length - 1).append("\" ");
		}
		return sb.toString();
    }
    
    public String url() {
    	return UriUtil.resolve(baseUri, referenceUri);
    }
    
    public void updateUri(String newUri) {
    	// Clearing baseUri stops url() from resolving newUri against the old base.
    	baseUri = null;
    	referenceUri = newUri;
    }
    
    public String mediaReference() {
    	return referenceUri;
    }
}

/*
 * Parses a DASH AdaptationSet into a tree that holds its content type, language, MIME type, ids,
 * base URL, representations and segment information, and keeps other children as generic
 * ElementTree nodes so the set can be written back. parse walks the element in one pass. The first
 * BaseURL sets the base for the children after it, SegmentBase, SegmentList and SegmentTemplate
 * replace the segment information taken from the parent, and each Representation is parsed with
 * the base URL and segment information in effect at that moment. If contentType gives no type, the
 * type is derived from the MIME type. On output, internalsToXmlString writes the segment
 * information and then the representations after the generic children.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.MimeTypes;
import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extension to allow modification of internal variables but provide a clean external interface
 *
 */
public class VirtuosoAdaptationSet extends ElementTree {

	public static final String MPD_TAG = "AdaptationSet";
	
	/**
	 * Values stored in type. TYPE_UNKNOWN stays when neither contentType nor any MIME check
	 * matches.
	 */
	public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO   = 2;
    public static final int TYPE_AUDIO   = 3;
    public static final int TYPE_TEXT    = 5;
    public static final int TYPE_INIT    = 6;

    /**
     * The type of the adaptation set.
     */
    public final int type;

    /**
     * The representations in the adaptation set.
     */
    public final List<VirtuosoRepresentation> representations;
    
    /**
     * A segment for the adaptation set.
     */
    public final VirtuosoSegment vsegment;
    
    /**
     * BaseUrl
     */
    public String baseUrl;

    
    /**
     * the adaptation set ID
     */
    public final String setId;

    /**
     * the adaptation set group ID
     */
    public final String group;

    
    /**
     * language 
     */
    public final String language;
    
    /**
     * MIME type
     */
    public final String mimetype;
    
    /**
     * The selected bitrate
     */
    public int selectedBitrate;
    
    VirtuosoAdaptationSet(String unmodifiedAttributes, String text, String baseUrl, int type, String language, String mimetype, String setId, String group, List<ElementTree> children, List<VirtuosoRepresentation> representations, VirtuosoSegment vsegment) {
        // The same string goes in as attributes and as unmodifiedAttributes, and this class writes
        // no extra attributes, so the set's attribute text is written back unchanged.
        super(MPD_TAG, unmodifiedAttributes, unmodifiedAttributes, text, children);
    	this.type = type;
        this.baseUrl = baseUrl;
        this.representations = representations;
        this.language = language;
        this.mimetype = mimetype;
        this.setId = setId;
        this.group = group;
        this.vsegment = vsegment;
    }
    
    public static VirtuosoAdaptationSet parse(XmlPullParser parser, String defaultBaseUrl, VirtuosoSegment vsegment, MimeTypeSettings mimeTypeSettings)
            throws XmlPullParserException, IOException {

    	String unmodifiedAttributes = parseAttributes(parser);

        int id = parseContentType(parser);
        String language = ParserUtil.parseString(parser, "lang");
        String mimeType = ParserUtil.parseString(parser, "mimeType");
        String setId = ParserUtil.parseString(parser, "id");
        String group = ParserUtil.parseString(parser, "group");
        String text = null;
        
        List<ElementTree> children = new ArrayList<ElementTree>();
        
        // The base URL and segment information start from the values passed in by the parent and
        // are only replaced by elements inside this set.
        String baseUrl = defaultBaseUrl;
        VirtuosoSegment segmentBase = vsegment;
        boolean isBaseUrlAdded = false;
        List<VirtuosoRepresentation> representations = new ArrayList<VirtuosoRepresentation>();
        do {
            parser.next();
            // Order matters: a Representation that comes before a BaseURL or a segment element is
            // parsed with the earlier base URL and segment information.
            if (ParserUtil.isStartTag(parser, "BaseURL")) {
             // only the first BaseURL is used
             if (!isBaseUrlAdded) {
            	 baseUrl = parseBaseUrl(parser, baseUrl, children);
              isBaseUrlAdded = true;
             }
            } else if (ParserUtil.isStartTag(parser, "Representation")) {
                representations.add(VirtuosoRepresentation.parse(parser, baseUrl, mimeType, language, segmentBase));
            } else if (ParserUtil.isStartTag(parser, "SegmentBase")) {
                // The cast means the inherited segment must be null or of the same class as the
                // element being parsed; any other kind throws ClassCastException.
                segmentBase = SingleSegmentBase.parseSegmentBase(parser, baseUrl, (SingleSegmentBase) segmentBase);
            } else if (ParserUtil.isStartTag(parser, "SegmentList")) {
                segmentBase = SegmentList.parse(parser, baseUrl, (SegmentList) segmentBase);
            } else if (ParserUtil.isStartTag(parser, "SegmentTemplate")) {
                segmentBase = SegmentTemplate.parse(parser, baseUrl, (SegmentTemplate) segmentBase);
            }
            else if (ParserUtil.isTextTag(parser)) {
                text = parser.getText();
            }
            else if (ParserUtil.isStartTag(parser)) {
            	children.add(ElementTree.parseElementTree(parser));
            }
        } while (!ParserUtil.isEndTag(parser, MPD_TAG));
        
        // Example: with no contentType and mimeType "audio/mp4", the type becomes TYPE_AUDIO. With
        // no usable mimeType on the set but "video/mp4" on its first representation, the type
        // becomes TYPE_VIDEO and the stored MIME type becomes "video/mp4".
        if (id == TYPE_UNKNOWN) {
            id = contentTypeFromMime(mimeType, mimeTypeSettings);
            if (id == TYPE_UNKNOWN && representations.size() > 0) {
                String representationMimeType = representations.get(0).mimeType;
                // The check is skipped when the representation's MIME type equals the set's,
                // because it would give the same unknown result.
                if (!TextUtils.isEmpty(representationMimeType) && !representationMimeType.equals(mimeType)) {
                    id = contentTypeFromMime(representationMimeType, mimeTypeSettings);
                    mimeType = representationMimeType;
                }
            }
        }
        return new VirtuosoAdaptationSet(unmodifiedAttributes, text, baseUrl, id, language, mimeType, setId, group, children, representations, segmentBase);
    }

    protected static int contentTypeFromMime(String mimeType, MimeTypeSettings mimeTypeSettings) {
        int id = TYPE_UNKNOWN;
        if (!TextUtils.isEmpty(mimeType)) {
            // The checks run in order audio, video, text, so a MIME type that matches more than
            // one branch gets the first matching type. The settings calls use the numeric
            // arguments shown.
            if (mimeType.startsWith("audio") || mimeTypeSettings.isValidMimeTypeForSegment(8, 3, mimeType)) {
                id = TYPE_AUDIO;
            } else if (mimeType.startsWith("video") || mimeTypeSettings.isValidMimeTypeForSegment(8, 2, mimeType)) {
                id = TYPE_VIDEO;
            } else if (MimeTypes.isText(mimeType) || mimeTypeSettings.isValidMimeTypeForSegment(8, 4, mimeType) || mimeTypeSettings.isValidMimeTypeForSegment(8, 5, mimeType)) {
                id = TYPE_TEXT;
            }
        }
        return id;
    }

    protected static int parseContentType(XmlPullParser parser) {
        String contentType = parser.getAttributeValue(null, "contentType");
        // Matching is by prefix: "audio" gives TYPE_AUDIO, "text" gives TYPE_TEXT, and null, empty
        // or any other value gives TYPE_UNKNOWN.
        return !TextUtils.isEmpty(contentType) ? (contentType.startsWith("audio") ? TYPE_AUDIO
                : (contentType.startsWith("video") ? TYPE_VIDEO
                        : (contentType.startsWith("text") ? TYPE_TEXT : TYPE_UNKNOWN)))
                        : TYPE_UNKNOWN;
    }

    @Override
	protected String internalsToXmlString(int childIndent) {
		StringBuffer sb = new StringBuffer();
		
		// now we need to add any internal elements such as SegmentList to the tree
		if (vsegment != null) {
			sb.append(vsegment.toXmlString(childIndent));
		}
		
		// and finally add the representations
		for (VirtuosoRepresentation rep : representations) {
			// Each representation gets the set's segment information just before it is written, so
			// serializing changes the representations' state.
			rep.setParentSegment(vsegment);
			sb.append(rep.toXmlString(childIndent));
		}
		
		return sb.toString();
	}
    
    @Override
	public void updateBaseUrl(String newBaseUrl) {
		// super rewrites the text of the BaseURL child nodes, and the resolved baseUrl field is
		// then rewritten the same way so both match. buildBaseUrl leaves a value unchanged unless
		// it is a valid URL.
		super.updateBaseUrl(newBaseUrl);
    	if (baseUrl != null) {
    		baseUrl = buildBaseUrl(baseUrl, newBaseUrl);
        }
	}
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        
        if ( obj != null && obj instanceof VirtuosoAdaptationSet )
        {
            
           VirtuosoAdaptationSet set = (VirtuosoAdaptationSet)obj;
           // Two sets are equal when setId, group, baseUrl, language and mimetype all match, with
           // null equal only to null. Type, representations and segment are not compared. baseUrl
           // can change through updateBaseUrl, which changes the result.
           retVal = !( !compareNullable(setId, set.setId ) || 
                       !compareNullable(group, set.group ) ||  
                       !compareNullable(baseUrl, set.baseUrl) ||
                       !compareNullable(language,set.language ) ||
                       !compareNullable(mimetype,set.mimetype ) );
                        
        }
        
        return retVal;
    }
    

    /**
     * Compares two strings where either may be null; two nulls count as equal.
     */
    public boolean compareNullable( @Nullable String lhs, @Nullable String rhs)
    {
        boolean retVal = false;
        if ( lhs == null )
        {
            retVal = ( rhs == null );
        }
        else
        {
            retVal = lhs.equals(rhs);
        }
        
        return retVal;
    }
    
}

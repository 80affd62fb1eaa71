/*
 * Parses and holds one Representation element of a DASH MPD: its bandwidth, id, codecs, MIME type,
 * language, base URL and the segment description that locates its media. The MIME type and
 * language are inherited from the caller, and the segment can be inherited from a parent default.
 * A shared default is copied before this representation's base URL is written into it.
 * setParentSegment marks a segment equal to the parent's, so the representation's XML output
 * leaves it out. updateBaseUrl passes a new base down to the representation and its segment.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VirtuosoRepresentation extends ElementTree
{
    public static final String MPD_TAG = "Representation";
    public final String identifier;
    public String baseUrl;
    public final String mimeType;
    public final String language;
    public final int bandwidth;
    public final String codec;
    public final VirtuosoSegment vsegment;
    /**
     * Set by setParentSegment when vsegment equals the parent's segment. While true,
     * internalsToXmlString writes no segment for this representation.
     */
    private boolean segmentShared = false;

    VirtuosoRepresentation(String attributes, String internals, String baseUrl, String mimeType, String language, int bandwidth, List<ElementTree> tree, VirtuosoSegment segment, String Id, String codecs)
    {
        super(MPD_TAG, attributes, attributes, internals, tree);
        this.baseUrl = baseUrl;
        this.mimeType = mimeType;
        this.language = language;
        this.bandwidth = bandwidth;
        this.vsegment = segment;
        this.identifier = Id;
        this.codec = codecs;
    }

    /**
     * Only a SegmentBase, SegmentList or SegmentTemplate child replaces the default segment. The
     * default segment is passed as the parent of whichever kind is found, so that type's missing
     * attributes are inherited from it.
     */
    public static VirtuosoRepresentation parse(XmlPullParser xpp, String parentBaseUrl, String parentMimeType, String parentLanguage, VirtuosoSegment defaultSegment) throws XmlPullParserException, IOException
    {
        String xmlAttributes = Element.parseAttributes(xpp);
        int bandwidth = ParserUtil.parseInt(xpp, "bandwidth");
        String mimeType = ParserUtil.parseString(xpp, "mimeType", parentMimeType);
        String language = ParserUtil.parseString(xpp, "lang", parentLanguage);
        String identifier = xpp.getAttributeValue(null, "id");
        String codecs = xpp.getAttributeValue(null, "codecs");
        String text = null;
        List<ElementTree> tree = new ArrayList<ElementTree>();
        VirtuosoSegment representationSegment = null;
        boolean parsedBaseUrl = false;
        // Until a BaseURL child is read, the parent's base URL applies. Segment children parsed
        // before BaseURL therefore see the parent's URL.
        String baseUrl = parentBaseUrl;
        do
        {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "BaseURL"))
            {
                // only the first BaseURL of the representation is used
                if (!parsedBaseUrl)
                {
                	baseUrl = parseBaseUrl(xpp, parentBaseUrl, tree);
                	parsedBaseUrl = true;
                }
            }
            else if (ParserUtil.isStartTag(xpp, "SegmentBase"))
            {
                representationSegment = SingleSegmentBase.parseSegmentBase(xpp, baseUrl, (SingleSegmentBase)defaultSegment);
            }
            else if (ParserUtil.isStartTag(xpp, "SegmentList"))
            {
                representationSegment = SegmentList.parse(xpp, baseUrl, (SegmentList) defaultSegment);
            }
            else if (ParserUtil.isStartTag(xpp, "SegmentTemplate"))
            {
                representationSegment = SegmentTemplate.parse(xpp, baseUrl, (SegmentTemplate) defaultSegment);
            }
            else if (ParserUtil.isTextTag(xpp))
            {
                text = xpp.getText();
            }
            else if (ParserUtil.isStartTag(xpp))
            {
                tree.add(parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, MPD_TAG));

        // check for the default segment being used
        if (representationSegment == null)
        {
            if (defaultSegment != null)
            {
                // adjust relative links if base url has changed
                if (defaultSegment instanceof SingleSegmentBase)
                {
                    if (parsedBaseUrl) {
                        // update the media url of a copy of the shared single segment
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("updating baseurl for segment");
                        // A single segment's media URL is the base URL itself. The shared default
                        // is copied so that setting it here leaves other representations
                        // unchanged.
                        defaultSegment = defaultSegment.copy();
                        ((SingleSegmentBase) defaultSegment).mediaUrl = baseUrl;
                    }
                }
                else if(defaultSegment instanceof SegmentList)
                {
                    SegmentList segmentList = (SegmentList)defaultSegment;
                    if (parsedBaseUrl)
                    {
                        // update links in a copy of the shared segment list
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("updating baseurl for segment lists");
                        // copy gives a new list of SegmentUrl copies, so setting each baseUri
                        // below does not touch the parent's list.
                        defaultSegment = segmentList = segmentList.copy();
                        int size = segmentList.segmentUrlList.size();
                        segmentList.segmentBaseUrl = baseUrl;
                        for (int i = 0; i < size; i++)
                        {
                            segmentList.segmentUrlList.get(i).baseUri = baseUrl;
                        }
                    }
                }
                else
                {
                    // Only support Single Segment, Segment list and segment template
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Segment is not a Single Segment or Segment List");
                    SegmentTemplate segmentTemplate = (SegmentTemplate)defaultSegment;
                    if (!TextUtils.equals(baseUrl, segmentTemplate.segmentBaseUrl))
                    {
                        // the template is shared: a copy takes this representation's base url
                        defaultSegment = segmentTemplate = (SegmentTemplate) segmentTemplate.copy();
                    }
                    segmentTemplate.segmentBaseUrl = baseUrl;
                }

                // When no default exists either, the fallback is a bare SingleSegmentBase built
                // around this representation's base URL, so vsegment is never null after parse.
                representationSegment = defaultSegment;
            }
            else
            {
                // we have nothing to work with here, make a basic single segmentBase and return it
                representationSegment = new SingleSegmentBase(null, null, null, 1, 0, null, baseUrl , 0, -1);
            }
        }
		return new VirtuosoRepresentation(xmlAttributes, text, baseUrl, mimeType, language, bandwidth, tree, representationSegment, identifier, codecs);
    }

    @Override
	public boolean equals(Object o)
	{
		if (o instanceof VirtuosoRepresentation)
		{
			VirtuosoRepresentation other = (VirtuosoRepresentation) o;
            // Bandwidth must match exactly. For each nullable field, a null on this side matches
            // any value on the other, so a.equals(b) can be true while b.equals(a) is false.
            return (this.bandwidth == other.bandwidth &&
                    (this.identifier == null || this.identifier.equals(other.identifier)) &&
                    (this.baseUrl == null || this.baseUrl.equals(other.baseUrl)) &&
                    (this.mimeType == null || this.mimeType.equals(other.mimeType)) &&
                    (this.language == null || this.language.equals(other.language)) &&
                    (this.codec == null || this.codec.equals(other.codec)));
		}
		return false;
	}

    public void setParentSegment(VirtuosoSegment parent)
    {
        if(parent != null && vsegment != null)
        {
            // Sharing is decided by the segment's equals, not by identity, so an equal copy also
            // counts as shared.
            if(parent.equals(vsegment))
                segmentShared = true;
        }
    }

    @Override
    public void updateBaseUrl(String baseUrl)
    {
        super.updateBaseUrl(baseUrl);
        if (this.baseUrl != null)
        {
            // A null base URL is left as null rather than built from the new base.
            this.baseUrl = buildBaseUrl(this.baseUrl, baseUrl);
        }

        if (vsegment != null)
        {
            vsegment.updateBaseUrl(baseUrl);
        }
    }

    @Override
    protected String internalsToXmlString(int indent)
    {
        StringBuffer buffer = new StringBuffer();

        // Only the segment is written. A shared one is left out because it is equal to the
        // parent's.
        if (vsegment != null && !segmentShared)
        {
            buffer.append(vsegment.toXmlString(indent));
        }

        return buffer.toString();
    }
}

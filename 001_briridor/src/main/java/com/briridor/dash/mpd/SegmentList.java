/*
 * Describes a segment list: an explicit, ordered set of media segment URLs, optionally with an
 * initialization and a timeline. parse reads one SegmentList element from the pull parser, fills
 * in any value or child it lacks from the parent list, and builds the object. Sequence numbers map
 * to list positions by subtracting startNumber. The sequence-number methods and segmentUrls all
 * use that mapping. internalsToXmlString writes the initialization first, then each SegmentURL, to
 * turn the list back into MPD XML.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SegmentList extends MultiSegmentBase
{

    /**
     * Entries are kept in document order, so index 0 is sequence number startNumber. The list is
     * null when neither this element nor an inherited parent had any SegmentURL children.
     */
    final List<SegmentUrl> segmentUrlList;

    private SegmentList(String attributes, String internals, List<ElementTree> tree, long timescale, long presentationTimeOffset,
                        VirtuosoInitialization initialization, int startNumber, long duration, List<TimelineEntry> timeline, List<SegmentUrl> segmentUrlList,
                        String segmentBaseUrl)
    {
        super("SegmentList", attributes, attributes, internals, tree, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, segmentBaseUrl);
        this.segmentUrlList = segmentUrlList;
    }

    /**
     * Each attribute falls back to the parent's value, or to 1, 0, -1 and 1 when there is no
     * parent. The loop starts by moving past the SegmentList start tag and stops at its end tag.
     * Children not handled by name are kept as generic trees, so they are not lost when the XML is
     * written back.
     */
    static VirtuosoSegment parse(XmlPullParser xpp, String baseUrl, SegmentList parentSegment) throws XmlPullParserException, IOException
    {
        String xmlAttributes = Element.parseAttributes(xpp);
        long timescale = ParserUtil.parseLong(xpp, "timescale", parentSegment != null ? parentSegment.timescale : 1);
        long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parentSegment != null ? parentSegment.presentationTimeOffset : 0);
        long duration = ParserUtil.parseLong(xpp, "duration", parentSegment != null ? parentSegment.duration : -1);
        int startNumber = ParserUtil.parseInt(xpp, "startNumber", parentSegment != null ? parentSegment.startNumber : 1);

        // The initialization is taken from the parent first, so if there is no Initialization
        // child the parent's is kept.
        VirtuosoInitialization initialization = parentSegment != null ? parentSegment.initializationData : null;
        List<TimelineEntry> timeline = null;
        List<SegmentUrl> segmentUrlList = null;
        String internals = null;
        List<ElementTree> tree = new ArrayList<ElementTree>();

        do
        {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "Initialization"))
            {
                initialization = VirtuosoInitialization.parse(xpp, baseUrl);
            }
            else if (ParserUtil.isStartTag(xpp, "SegmentURL"))
            {
                // The list is only created when the first SegmentURL appears, so null still means
                // "none seen" when the parent fallback after the loop runs.
                if (segmentUrlList == null)
                {
                    segmentUrlList = new ArrayList<SegmentUrl>();
                }
                segmentUrlList.add(SegmentUrl.parse(xpp, baseUrl));
            }
            else if (ParserUtil.isStartTag(xpp, "SegmentTimeline"))
            {
                // parseTimeline also adds the raw SegmentTimeline element to tree, so it is
                // written back out with the other children.
                timeline = parseTimeline(xpp, tree);
            }
            else if (ParserUtil.isTextTag(xpp))
            {
                // If the element has more than one text node, only the last one is kept.
                internals = xpp.getText();
            }
            else if(ParserUtil.isStartTag(xpp))
            {
                tree.add(parseElementTree(xpp));
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentList"));

        // A missing timeline or URL list falls back to the parent's object itself, so the two
        // lists share it.
        if (parentSegment != null)
        {
            initialization = initialization != null ? initialization : parentSegment.initializationData;
            timeline = timeline != null ? timeline : parentSegment.timeline;
            segmentUrlList = segmentUrlList != null ? segmentUrlList : parentSegment.segmentUrlList;
        }

        return new SegmentList(xmlAttributes, internals, tree, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, segmentUrlList, baseUrl);
    }

    @Override
    SegmentList copy()
    {
        // the segment urls carry the base url too, so each gets its own copy
        List<SegmentUrl> segmentUrls = new ArrayList<SegmentUrl>();
        // The timeline and initialization are passed by reference, but each SegmentUrl is copied.
        // That way a caller can set baseUri on the copies without changing the original list.
        for (SegmentUrl segmentUrl : segmentUrlList)
        {
            segmentUrls.add(segmentUrl.copy());
        }
        return new SegmentList(attributes, text, children, timescale, presentationTimeOffset, initializationData, startNumber, duration, timeline, segmentUrls, segmentBaseUrl);
    }

    @Override
    public SegmentUrl getSegmentUrlElement(int position)
    {
        // Out-of-range positions return null here, while the sequence-number lookups below rely on
        // List.get and throw IndexOutOfBoundsException instead.
        if (segmentUrlList == null || segmentUrlList.size() <= position || position < 0)
        {
            return null;
        }
        return segmentUrlList.get(position);
    }

    @Override
    public boolean isList()
    {
        return true;
    }

    @Override
    protected String internalsToXmlString(int indent)
    {
        StringBuffer buffer = new StringBuffer();

        String string = super.internalsToXmlString(indent);
        if (!TextUtils.isEmpty(string))
        {
            buffer.append(string);
        }

        if (segmentUrlList != null)
        {
            for (SegmentUrl segmentUrl : segmentUrlList)
            {
                buffer.append(segmentUrl.toXmlString(indent));
            }
        }

        return buffer.toString();
    }

    @Override
    public int getNumSegments(long periodDurationUs)
    {
        // The period duration is not used: the count is just the number of SegmentURL entries.
        return segmentUrlList.size();
    }

    @Override
    public SegmentUrl getSegmentUrlElementBySequence(int sequenceNumber)
    {
        // Example: with startNumber 3, sequence 5 reads index 2.
        return segmentUrlList.get(sequenceNumber - startNumber);
    }

    @Override
    public String getSegmentUrl(int sequenceNumber)
    {
        return segmentUrlList.get(sequenceNumber - startNumber).url();
    }

    @Override
    public int getLastSequenceNumber(long periodDurationUs)
    {
        // Example: with startNumber 3 and four URLs, the last sequence number is 3 + 4 - 1 = 6.
        return getNumSegments(periodDurationUs) + startNumber - 1;
    }

    @Override
    public int getStartSequenceNumber()
    {
        return startNumber;
    }

    @Override
    public List<String> segmentUrls(long periodDurationUs)
    {
        List<String> list = new ArrayList<String>();
        int last = getLastSequenceNumber(periodDurationUs);
        int current = getStartSequenceNumber();
        // Each sequence number from start to last is turned into its segment's url(), in list
        // order.
        for(int i = current; i <= last; i++)
        {
            list.add(getSegmentUrl(i));
        }
        return list;
    }
}

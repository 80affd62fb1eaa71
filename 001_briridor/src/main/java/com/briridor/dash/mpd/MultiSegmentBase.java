package com.briridor.dash.mpd;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class MultiSegmentBase extends VirtuosoSegment
{
    final int startNumber;
    final long duration;
    final List<TimelineEntry> timeline;
    String segmentBaseUrl;

    protected MultiSegmentBase(String tag, String attributes, String unmodifiedAttributes, String internals, List<ElementTree> tree, long timescale, long presentationTimeOffset,
                               VirtuosoInitialization initialization, int startNumber, long duration, List<TimelineEntry> timeline, String segmentBaseUrl)
    {
        super(tag, attributes, unmodifiedAttributes, internals, tree, timescale, presentationTimeOffset, initialization);
        this.startNumber = startNumber;
        this.duration = duration;
        this.timeline = timeline;
        this.segmentBaseUrl = segmentBaseUrl;
    }

    static List<TimelineEntry> parseTimeline(XmlPullParser xpp, List<ElementTree> tree) throws XmlPullParserException, IOException
    {
        String tagName = xpp.getName();
        String attributes = Element.parseAttributes(xpp);
        List<ElementTree> internalTree = new ArrayList<ElementTree>();

        // create internal list to work with
        List<TimelineEntry> timeline = new ArrayList<TimelineEntry>();

        long elapsedTime = 0;
        // duration of an entry whose negative r repeats it until the next entry's start time
        long openDuration = 0;

        do
        {
            xpp.next();
            if (ParserUtil.isStartTag(xpp, "S"))
            {
                long startTime = ParserUtil.parseLong(xpp, "t", elapsedTime);
                for (; openDuration > 0 && elapsedTime < startTime; elapsedTime += openDuration)
                {
                    timeline.add(new TimelineEntry(elapsedTime, openDuration));
                }
                elapsedTime = startTime;
                long duration = ParserUtil.parseLong(xpp, "d");
                int repeat = ParserUtil.parseInt(xpp, "r", 0);
                // a negative r on the last entry leaves only its first segment: the period end is not known here
                openDuration = repeat < 0 ? duration : 0;
                int numSegments = Math.max(repeat, 0) + 1;

                // now create a timelineentry for each entry in the segment
                // record elapsed time so that repeated segment entries work (t is only specified for first segment)
                for (int i = 0; i < numSegments; i++)
                {
                    timeline.add(new TimelineEntry(elapsedTime, duration));
                    elapsedTime += duration;
                }

                // add the raw xml for this entry to the internal list
                String entryAttributes = Element.parseAttributes(xpp);
                internalTree.add(new ElementTree("S", entryAttributes, entryAttributes, null));

            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentTimeline"));

        // add the parsed SegmentTimeline object to tree
        tree.add(new ElementTree(tagName, attributes, attributes, internalTree));

        // return list of segments
        return timeline;
    }

    @Override
    public String baseUrl()
    {
        return segmentBaseUrl;
    }

    @Override
    public void updateBaseUrl(String baseUrl)
    {
        super.updateBaseUrl(baseUrl);
        segmentBaseUrl = buildBaseUrl(segmentBaseUrl, baseUrl);
    }
}

/*
 * Describes a segment template: media and initialization URLs are built from UrlTemplate patterns
 * instead of being listed. parse reads one SegmentTemplate element and takes any missing value,
 * template or timeline from a parent template. Segment numbers and times come either from a parsed
 * SegmentTimeline or from the fixed duration and timescale. Each URL is built from
 * representationId and bandwidth, which are set on the segment before use, and is resolved against
 * segmentBaseUrl. attributesToXmlString writes the resolved initialization and media values back
 * into the XML.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.google.android.exoplayer2.util.UriUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UrlTemplate;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SegmentTemplate extends MultiSegmentBase
{
    final UrlTemplate mediaTemplate;
    final UrlTemplate initializationTemplate;

    /**
     * The attribute is compiled into a new UrlTemplate when present. When it is absent,
     * defaultValue is returned as is, so a child template shares the parent's UrlTemplate object.
     */
    static UrlTemplate parseUrlTemplate(XmlPullParser xpp, String name, UrlTemplate defaultValue) {
        String valueString = xpp.getAttributeValue(null, name);
        if (valueString != null) {
            return UrlTemplate.compile(valueString);
        }
        return defaultValue;
    }

    private SegmentTemplate(String attributes, String unmodifiedAttributes, String text, List<ElementTree> tree, long timescale, long presentationTimeOffset,
                            VirtuosoInitialization initialization, int startNumber, long duration, List<TimelineEntry> timeline,
                            UrlTemplate mediaTemplate, UrlTemplate initializationTemplate, String segmentBaseUrl)
    {
        super("SegmentTemplate", attributes, unmodifiedAttributes, text, tree, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, segmentBaseUrl);
        this.mediaTemplate = mediaTemplate;
        this.initializationTemplate = initializationTemplate;
    }

    static VirtuosoSegment parse(XmlPullParser xpp, String baseUrl, SegmentTemplate parentTemplate) throws XmlPullParserException, IOException
    {
        String xmlAttributes = Element.parseAttributes(xpp);
        // The second attribute string is built with media and initialization named. These are the
        // two attributes that attributesToXmlString writes itself, with resolved URLs.
        String unmodifiedAttributes = Element.parseAttributes(xpp, new String[]{"media","initialization"});
        String text = null;
        List<ElementTree> tree = new ArrayList<>();
        // Without a parent, timescale defaults to 1, presentationTimeOffset to 0, duration to -1
        // and startNumber to 1.
        long timescale = ParserUtil.parseLong(xpp, "timescale", parentTemplate != null ? parentTemplate.timescale : 1);
        long presentationTimeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parentTemplate != null ? parentTemplate.presentationTimeOffset : 0);
        long duration = ParserUtil.parseLong(xpp, "duration", parentTemplate != null ? parentTemplate.duration : -1);
        int startNumber = ParserUtil.parseInt(xpp, "startNumber", parentTemplate != null ? parentTemplate.startNumber : 1);
        List<TimelineEntry> timeline = null;
        UrlTemplate mediaTemplate = parseUrlTemplate(xpp, "media", parentTemplate != null ? parentTemplate.mediaTemplate : null);
        UrlTemplate initializationTemplate = parseUrlTemplate(xpp, "initialization",  parentTemplate != null ? parentTemplate.initializationTemplate : null);
        VirtuosoInitialization initialization = parentTemplate != null ? parentTemplate.initializationData : null;

        do
        {
            xpp.next();
            if(ParserUtil.isStartTag(xpp, "Initialization"))
            {
                initialization = VirtuosoInitialization.parse(xpp, baseUrl);
            }
            else if(ParserUtil.isStartTag(xpp, "SegmentTimeline"))
            {
                timeline = parseTimeline(xpp, tree);
            }
            else if(ParserUtil.isTextTag(xpp))
            {
                text = xpp.getText();
            }
            else if(ParserUtil.isStartTag(xpp))
            {
                tree.add(parseElementTree(xpp));
            }
        }while (!ParserUtil.isEndTag(xpp, "SegmentTemplate"));

        // A missing timeline falls back to the parent's list object, which is then shared. The
        // templates were already inherited by parseUrlTemplate.
        if (parentTemplate != null)
        {
            initialization = initialization != null ? initialization : parentTemplate.initializationData;
            timeline = timeline != null ? timeline : parentTemplate.timeline;
        }

        return new SegmentTemplate(xmlAttributes, unmodifiedAttributes, text, tree, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, mediaTemplate, initializationTemplate, baseUrl);
    }

    @Override
    public int getNumSegments(long periodDurationUs) {
        if (timeline != null) {
            return timeline.size();
        } else {
            // Without a timeline, the segment count is the period split into fixed-length
            // segments, rounded up. Example: duration 180000 at timescale 90000 gives 2000000 us,
            // so a 9000000 us period gives ceil(4.5) = 5 segments.
            long durationUs = (duration * 1000000L) / timescale;
            return (int) Util.ceilDivide(periodDurationUs, durationUs);
        }
    }

    @Override
    public boolean isTemplate()
    {
        return true;
    }

    @Override
    public UrlTemplate getInitializationTemplate()
    {
        return initializationTemplate;
    }

    @Override
    public UrlTemplate getMediaTemplate()
    {
        return mediaTemplate;
    }

    @Override
    public String getSegmentUrl(int sequenceNumber)
    {
        long time;
        if (timeline != null)
        {
            // With a timeline, the time is the start time of the entry at the sequence number's
            // offset from startNumber, in timescale units.
            time = timeline.get(sequenceNumber - startNumber).startTime;
        }
        else
        {
            // Without a timeline, the time is derived from the fixed duration. Example: duration
            // 4000, startNumber 1 and sequence 3 give time 8000.
            time = (this.duration *  (sequenceNumber - startNumber));
        }
        // representationId and bandwidth are the fields set through withRepresentationId and
        // withBandwidth, so they must be set before this call.
        return mediaTemplate.buildUri(representationId, sequenceNumber, bandwidth, time);
    }

    @Override
    public int getLastSequenceNumber(long periodDurationUs)
    {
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
        for(int i = current; i <= last; i++)
        {
            // Each built URL is resolved against segmentBaseUrl, so relative template output
            // becomes an absolute URL.
            list.add(UriUtil.resolve(segmentBaseUrl, getSegmentUrl(i)));
        }
        return list;
    }

    @Override
    public String initializationUrl() {
        if (initializationTemplate != null)
        {
            // The initialization template is filled with number 0 and time 0. Only the
            // representation id and bandwidth vary it.
            String urlString = initializationTemplate.buildUri(representationId, 0, bandwidth, 0);
            return UriUtil.resolve(segmentBaseUrl, urlString);
        }
        return super.initializationUrl();
    }

    @Override
    public void updateBaseUrl(String baseUrl)
    {
        super.updateBaseUrl(baseUrl);
        // Inherited templates are the same objects as the parent's, so this update reaches every
        // template that shares them.
        if (initializationTemplate != null) {
            initializationTemplate.updateBaseUri(baseUrl);
        }
        if (mediaTemplate != null) {
            mediaTemplate.updateBaseUri(baseUrl);
        }
    }

    @Override
    protected String attributesToXmlString()
    {
        StringBuffer buffer = new StringBuffer();

        // The value may come from the template or, failing that, from an Initialization element
        // through super.initializationUrl.
        String initializationUrl = initializationUrl();
        if (!TextUtils.isEmpty(initializationUrl))
        {
            buffer.append(" initialization=\"").append(TextUtils.htmlEncode(initializationUrl)).append("\" ");
        }

        // Now add the media template
        if (mediaTemplate != null)
        {
        	String mediatemplate = mediaTemplate.rebuildTemplate();
        	if (!TextUtils.isEmpty(mediatemplate))
        	{
        		// The media pattern is written resolved against segmentBaseUrl and HTML-encoded,
        		// so quotes and ampersands cannot break the quoted attribute.
        		String resolvedMedia =UriUtil.resolve(segmentBaseUrl, mediatemplate);
        		buffer.append(" media=\"").append(TextUtils.htmlEncode(resolvedMedia)).append("\" ");
        	}
        }

        return buffer.toString();
    }
}

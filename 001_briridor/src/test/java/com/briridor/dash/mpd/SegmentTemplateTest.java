/*
 * Robolectric tests for DASH segment templates and lists. They parse XML fragments into segment
 * objects and check the segment and initialization URLs worked out from them. They also write the
 * template back with toXmlString and parse it again, or search the written XML.
 */
package com.briridor.dash.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * A DASH SegmentTemplate gives the segment list of a representation and is written back as a
 * template in the generated manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentTemplateTest {

    /**
     * next() moves the parser onto the first start tag, which is where SegmentTemplate.parse
     * expects to begin.
     */
    private static VirtuosoSegment parse(String xml, String baseUrl) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader(xml));
        xpp.next();
        return SegmentTemplate.parse(xpp, baseUrl, null);
    }

    @Test
    public void templateGivesTheSegmentsOfThePeriodAndIsWrittenBack() throws Exception {
        // timescale 1000 with duration 4000 means 4 s segments. $Number%03d$ pads the number to
        // three digits, and $$ is a literal dollar sign.
        VirtuosoSegment template = parse("<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number%03d$-$$.m4s\"/>",
                "http://127.0.0.1/dash/");
        template.withRepresentationId("v1").withBandwidth(500000);

        // 10 s of 4 s segments: three segments, numbered from startNumber
        assertEquals(Arrays.asList("http://127.0.0.1/dash/v1/seg-001-$.m4s", "http://127.0.0.1/dash/v1/seg-002-$.m4s",
                "http://127.0.0.1/dash/v1/seg-003-$.m4s"), template.segmentUrls(10000000L));
        // The initialization URL has $RepresentationID$ replaced with "v1" and is resolved against
        // the base URL.
        assertEquals("http://127.0.0.1/dash/v1/init.mp4", template.initializationUrl());

        String xml = template.toXmlString();
        // The written media attribute is resolved against the base URL but keeps its placeholders,
        // so the manifest can still be expanded for each representation.
        assertTrue(xml, xml.contains("media=\"http://127.0.0.1/dash/$RepresentationID$/seg-$Number%03d$-$$.m4s\""));
    }

    @Test
    public void ampersandsInTheTemplateAreEscapedSoTheWrittenTemplateParsesBack() throws Exception {
        // The parser decodes &amp; to &, so toXmlString has to escape it again for the output to
        // parse.
        VirtuosoSegment template = parse("<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"init.mp4?a=1&amp;b=2\""
                + " media=\"seg-$Number$.m4s?a=1&amp;b=2\"><Label id=\"x&amp;y\">Tom &amp; Jerry</Label></SegmentTemplate>",
                "http://127.0.0.1/dash/");

        VirtuosoSegment again = parse(template.toXmlString(), "http://127.0.0.1/dash/");
        assertEquals("http://127.0.0.1/dash/init.mp4?a=1&b=2", again.initializationUrl());
        assertEquals(Arrays.asList("http://127.0.0.1/dash/seg-1.m4s?a=1&b=2"), again.segmentUrls(4000000L));
        assertEquals("Tom & Jerry", again.children.get(0).text);
        // Attributes of the child element must survive the round trip unchanged, escaping
        // included.
        assertEquals(template.children.get(0).attributes, again.children.get(0).attributes);
    }

    @Test
    public void negativeRepeatRunsUntilTheNextEntrysStart() throws Exception {
        // The first S has r=-1, so it repeats every 2000 until t=6000: times 0, 2000 and 4000,
        // then 6000 from the second S. With 7000000 as the 7 s limit, four segments result.
        VirtuosoSegment template = parse("<SegmentTemplate timescale=\"1000\" media=\"seg-$Time$.m4s\"><SegmentTimeline>"
                + "<S t=\"0\" d=\"2000\" r=\"-1\"/><S t=\"6000\" d=\"1000\"/></SegmentTimeline></SegmentTemplate>",
                "http://127.0.0.1/dash/");

        assertEquals(Arrays.asList("http://127.0.0.1/dash/seg-0.m4s", "http://127.0.0.1/dash/seg-2000.m4s",
                "http://127.0.0.1/dash/seg-4000.m4s", "http://127.0.0.1/dash/seg-6000.m4s"), template.segmentUrls(7000000L));
    }

    @Test
    public void rangesAreWrittenOnce() throws Exception {
        VirtuosoSegment template = parse("<SegmentTemplate timescale=\"1000\" duration=\"4000\" media=\"seg-$Number$.m4s\">"
                + "<Initialization sourceURL=\"init.mp4\" range=\"0-861\"/></SegmentTemplate>", "http://127.0.0.1/dash/");
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new StringReader("<SegmentList timescale=\"1000\" duration=\"4000\">"
                + "<SegmentURL media=\"all.mp4\" mediaRange=\"862-9999\"/></SegmentList>"));
        xpp.next();
        VirtuosoSegment list = SegmentList.parse(xpp, "http://127.0.0.1/dash/", null);

        // an attribute written twice makes the manifest invalid XML
        String xml = template.toXmlString();
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the attribute appears.
        assertEquals(xml, 1, xml.split(" range=\"0-861\"", -1).length - 1);
        xml = list.toXmlString();
        assertEquals(xml, 1, xml.split(" mediaRange=\"862-9999\"", -1).length - 1);
    }

    @Test
    public void representationsOfOneTemplateKeepTheirOwnBaseUrls() throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        // One SegmentTemplate shared by two Representations, each with its own relative BaseURL.
        xpp.setInput(new StringReader("<AdaptationSet contentType=\"video\"><SegmentTemplate timescale=\"1000\" duration=\"4000\" media=\"seg-$Number$.m4s\"/>"
                + "<Representation id=\"v1\" bandwidth=\"500000\"><BaseURL>v1/</BaseURL></Representation>"
                + "<Representation id=\"v2\" bandwidth=\"900000\"><BaseURL>v2/</BaseURL></Representation></AdaptationSet>"));
        xpp.next();
        VirtuosoAdaptationSet set = VirtuosoAdaptationSet.parse(xpp, "http://127.0.0.1/dash/", null, null);

        // Each representation resolves the shared media pattern against its own BaseURL, which in
        // turn is resolved against the set's base.
        assertEquals(Arrays.asList("http://127.0.0.1/dash/v1/seg-1.m4s"), set.representations.get(0).vsegment.segmentUrls(4000000L));
        assertEquals(Arrays.asList("http://127.0.0.1/dash/v2/seg-1.m4s"), set.representations.get(1).vsegment.segmentUrls(4000000L));
    }
}

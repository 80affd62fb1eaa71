/*
 * Parses a DASH SegmentBase element into a segment that stands for one whole resource at a single
 * URL, optionally narrowed by a byte range from the indexRange attribute. parseSegmentBase takes
 * its timescale, time offset, range and initialization from a parent SegmentBase when one is given
 * and the attribute is absent. It then reads parser events until the closing SegmentBase tag,
 * collecting an Initialization, any text and other child elements. The overrides treat the result
 * as exactly one segment with sequence number 0 and the stored url, and updateBaseUrl rewrites
 * that url when the base changes.
 */
package com.briridor.dash.mpd;

import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SegmentBase extends VirtuosoSegment {
    /**
     * Byte count of the index range, or -1 when neither the attribute nor a parent gave an end.
     */
    public final long rangeLength;
    public final long rangeStart;
    public String url;

    SegmentBase(String xmlns, String text, List<ElementTree> children, long timescale, long timeOffset, VirtuosoInitialization initializationInfo, String baseUri, long rangeStart2, long rangeLength2) {
        super("SegmentBase", xmlns, xmlns, text, children, timescale, timeOffset, initializationInfo);
        this.url = baseUri;
        this.rangeStart = rangeStart2;
        this.rangeLength = rangeLength2;
    }

    static VirtuosoSegment parseSegmentBase(XmlPullParser xpp, String baseUrl, SegmentBase parent) throws XmlPullParserException, ManifestIOException {
        String xmlns = Element.parseAttributes(xpp);
        long timescale = ParserUtil.parseLong(xpp, "timescale", parent != null ? parent.timescale : 1);
        long timeOffset = ParserUtil.parseLong(xpp, "presentationTimeOffset", parent != null ? parent.timeOffset : 0);
        long rangeStart2 = parent != null ? parent.rangeStart : 0;
        long rangeLength2 = parent != null ? parent.rangeLength : -1;
        String indexRangeText = xpp.getAttributeValue(null, "indexRange");
        if (indexRangeText != null) {
            String[] rangeTextArray = indexRangeText.split("-");
            rangeStart2 = Long.parseLong(rangeTextArray[0].trim());
            if (rangeTextArray.length == 2) {
                // The range end is inclusive, so "100-199" gives start 100 and length 199 - 100 +
                // 1 = 100; text without a dash keeps the inherited or default length.
                rangeLength2 = (Long.parseLong(rangeTextArray[1].trim()) - rangeStart2) + 1;
            }
        }
        String text = null;
        List<ElementTree> children = new ArrayList<>();
        VirtuosoInitialization initialization = parent != null ? parent.initializationInfo : null;
        // The parser advances before the first check, so the SegmentBase start tag is not read
        // again as a child; the loop stops at the matching end tag.
        do {
            try {
                xpp.next();
                if (ParserUtil.isStartTag(xpp, "Initialization")) {
                    initialization = VirtuosoInitialization.parseInitialization(xpp, baseUrl);
                } else if (ParserUtil.isTextTag(xpp)) {
                    text = xpp.getText();
                } else if (ParserUtil.isStartTag(xpp)) {
                    children.add(ElementTree.parseElementTree(xpp));
                }
            } catch (IOException ex) {
                // A ManifestIOException is rethrown as is; any other IOException is wrapped with
                // code 216 but keeps its stack trace.
                if (ex instanceof ManifestIOException) {
                    throw ((ManifestIOException) ex);
                }
                String message;
                if (ex.getMessage() != null) {
                    message = "Failed to parse segment with IO error " + ex.getMessage();
                } else {
                    message = "Failed to parse segment with IO error";
                }
                ManifestIOException th = new ManifestIOException(message, "", 216, "VirtuosoSegment");
                th.setStackTrace(ex.getStackTrace());
                throw th;
            }
        } while (!ParserUtil.isEndTag(xpp, "SegmentBase"));
        return new SegmentBase(xmlns, text, children, timescale, timeOffset, initialization, baseUrl, rangeStart2, rangeLength2);
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public String baseUrl() {
        return this.url;
    }

    @Override
    public List<String> segmentUrls(long duration) {
        return Arrays.asList(this.url);
    }

    @Override
    public int getNumSegments(long duration) {
        return 1;
    }

    @Override
    public String getSegmentUrl(int sequenceNumber) {
        // The sequence number is ignored because every index maps to the one url.
        return this.url;
    }

    @Override
    public int getLastSequenceNumber(long duration) {
        // With a single segment, the first and last sequence numbers are both 0.
        return 0;
    }

    @Override
    public int getStartSequenceNumber() {
        return 0;
    }

    @Override
    public void updateBaseUrl(String baseUrl) {
        super.updateBaseUrl(baseUrl);
        String str = this.url;
        // A null url stays null rather than being combined with the new base.
        if (str != null) {
            this.url = buildBaseUrl(str, baseUrl);
        }
    }
}

/*
 * Parses a DASH SegmentBase element into a segment description that treats the whole media as one
 * segment at a single URL, with an optional byte range for its index. parseSegmentBase reads the
 * attributes first, then walks child nodes until the closing SegmentBase tag. Timescale,
 * presentation offset, index range and initialization data come from a parent when the element
 * omits them. The resulting object answers sequence queries with fixed values: one segment,
 * sequence numbers from zero, and the same media URL for every index, which updateBaseUrl can
 * later resolve against a container URL.
 */
package com.briridor.dash.mpd;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SingleSegmentBase extends VirtuosoSegment {
    
    /**
     * Not final because updateBaseUrl replaces it with the URL resolved against the container.
     */
    public String mediaUrl;
    
    /**
     * Byte range of the segment index; an indexLength of -1 means no end was known, either from
     * the element or from a parent.
     */
    public final long indexStart;
    public final long indexLength;

    SingleSegmentBase(String filename, String periodId, List<ElementTree> extensions, long timescale, long presentationTimeOffset,
                      VirtuosoInitialization initializationData, String mediaUrl, long indexStart, long indexLength) {
        super("SegmentBase", filename, filename, periodId, extensions, timescale, presentationTimeOffset, initializationData);
        this.mediaUrl = mediaUrl;
        this.indexStart = indexStart;
        this.indexLength = indexLength;
    }
    
    /**
     * Parse a single segment base from the current position in the xml parser.
     * 
     * @param parser the xml parser
     * @param currentURL the media URL (downloadable)
     * @param parent the parent segment base for setting defaults
     * 
     * @return the segment base parsed from the xml
     * 
     * @throws XmlPullParserException
     * @throws IOException
     */
    static VirtuosoSegment parseSegmentBase(XmlPullParser parser, String currentURL, SingleSegmentBase parent) throws XmlPullParserException, IOException {
        
        String filename = Element.parseAttributes(parser);

        // Defaults apply only when the attribute is missing: 1 for timescale and 0 for offset
        // without a parent, otherwise the parent's values.
        long timescale = ParserUtil.parseLong(parser, "timescale", ((parent == null) ? 1 : parent.timescale));
        long presentationTimeOffset = ParserUtil.parseLong(parser, "presentationTimeOffset", (parent == null ? 0 : parent.presentationTimeOffset));
        
        long indexStart = (parent == null) ? 0 : parent.indexStart;
        long indexLength = (parent == null) ? -1L : parent.indexLength;

        String indexRangeText = parser.getAttributeValue(null, "indexRange");
        if (indexRangeText != null) {
            // The range end is inclusive, so "100-199" gives indexStart 100 and indexLength 199 -
            // 100 + 1 = 100; a value without a dash sets only the start and keeps the inherited
            // length.
            String[] indexRange = indexRangeText.split("-");
            indexStart = Long.parseLong(indexRange[0].trim());
            if (indexRange.length == 2) {
                indexLength = (Long.parseLong(indexRange[1].trim()) - indexStart) + 1;
            }
        }
        
        String periodId = null;
        List<ElementTree> extensions = new ArrayList<ElementTree>();
        VirtuosoInitialization initializationData = ((parent == null) ? null : parent.initializationData);
        // The loop advances before testing, so the SegmentBase start tag itself is not read as an
        // extension; each text node overwrites periodId, and the last one is kept.
        do {
            parser.next();
            if (ParserUtil.isStartTag(parser, "Initialization")) {
                initializationData = VirtuosoInitialization.parse(parser, currentURL);
            } else if (ParserUtil.isTextTag(parser)) {
                periodId = parser.getText();
            } else if (ParserUtil.isStartTag(parser)) {
                extensions.add(ElementTree.parseElementTree(parser));
            }
        } while (!ParserUtil.isEndTag(parser, "SegmentBase"));
        
        // currentURL is stored unresolved here and is only rewritten through updateBaseUrl.
        return new SingleSegmentBase(filename, periodId, extensions, timescale, presentationTimeOffset, initializationData, currentURL, indexStart, indexLength);
    }

    @Override
    public boolean isSingle() {
        return true;
    }

    @Override
    public String baseUrl() {
        return mediaUrl;
    }

    @Override
    public int getLastSequenceNumber(long presentationTime) {
        // Always zero because there is only one segment, whatever the presentation time.
        return 0;
    }
    
    @Override
    public List<String> segmentUrls(long sequence) {
        return Arrays.asList(mediaUrl);
    }

    @Override
    public int getStartSequenceNumber() {
        return 0;
    }

    @Override
    public int getNumSegments(long totalDuration) {
        return 1;
    }

    @Override
    public String getSegmentUrl(int index) {
        return mediaUrl;
    }

    @Override
    public void updateBaseUrl(String containerURL) {
        super.updateBaseUrl(containerURL);
        // Skips resolution when no media URL was set, leaving mediaUrl null.
        if (mediaUrl != null) {
            mediaUrl = buildBaseUrl(mediaUrl, containerURL);
        }
    }

}

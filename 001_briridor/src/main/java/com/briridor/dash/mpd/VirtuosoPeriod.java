/*
 * Parses one DASH Period element into its adaptation sets, an optional segment description and
 * other children, and writes them back as XML. parse takes the inherited base URL and a default
 * start from the manifest parser. start and duration come from attributes, with duration -1 when
 * it is absent. duration is not final and is written afterwards by the manifest parser when it is
 * unknown.
 */
package com.briridor.dash.mpd;

import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VirtuosoPeriod extends ElementTree
{
	public final static String MPD_TAG = "Period";

	/**
	 * In milliseconds, as durationUs shows by multiplying by 1000.
	 */
	public long duration;
	public final long start;
	public final VirtuosoSegment vsegment;
    public final List<VirtuosoAdaptationSet> adaptationSets;
	public String baseUrl;

	VirtuosoPeriod(String attributes, String text, String baseUrl, long start, long duration, List<ElementTree> children,
			 List<VirtuosoAdaptationSet> adaptationSets, VirtuosoSegment segment)
	{
		super(MPD_TAG, attributes, attributes, text, children);
        this.baseUrl = baseUrl;
        this.adaptationSets = adaptationSets;
        this.vsegment = segment;
		this.start = start;
		this.duration = duration;
	}

	public static VirtuosoPeriod parse(XmlPullParser xpp, String baseUrl, long defaultStartMs, MimeTypeSettings mimeTypeSettings)
	throws XmlPullParserException, IOException {
        final String attributes = Element.parseAttributes(xpp);
		// start falls back to defaultStartMs, which the manifest passes as the previous period's
		// end.
		long startMs = ParserUtil.parseDuration(xpp, "start", defaultStartMs);
		long durationMs = ParserUtil.parseDuration(xpp, "duration", -1L);

		List<ElementTree> children = new ArrayList<ElementTree>();
        List<VirtuosoAdaptationSet> adaptationSets = new ArrayList<VirtuosoAdaptationSet>();
        boolean hasBaseUrl = false;
        String text = null;
        VirtuosoSegment segment = null;
		// The parser sits on the Period start tag, so the first next() moves into its content.
		do {
			xpp.next();
			if (ParserUtil.isStartTag(xpp, "BaseURL")) {
				if (!hasBaseUrl) { // only the first BaseURL is used
					baseUrl = parseBaseUrl(xpp, baseUrl, children);
					hasBaseUrl = true;
				}
			} else if (ParserUtil.isStartTag(xpp, "AdaptationSet")) {
                // Each adaptation set receives the segment element parsed so far, so a
                // SegmentBase, SegmentList or SegmentTemplate only reaches sets that follow it,
                // and a later one replaces it for the sets after that.
                VirtuosoAdaptationSet adaptationSet = VirtuosoAdaptationSet.parse(xpp, baseUrl, segment, mimeTypeSettings);
                adaptationSets.add(adaptationSet);
			} else if (ParserUtil.isStartTag(xpp, "SegmentBase")) {
                segment = SingleSegmentBase.parseSegmentBase(xpp, baseUrl, null);
			} else if (ParserUtil.isStartTag(xpp, "SegmentList")) {
                segment = SegmentList.parse(xpp, baseUrl, null);
			} else if (ParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segment = SegmentTemplate.parse(xpp, baseUrl, (SegmentTemplate)null);
			} else if (ParserUtil.isTextTag(xpp)) {
				text = xpp.getText();
			} else if (ParserUtil.isStartTag(xpp)) {
                children.add(ElementTree.parseElementTree(xpp));
			}
		} while (!ParserUtil.isEndTag(xpp, MPD_TAG));
		return new VirtuosoPeriod(attributes, text, baseUrl, startMs, durationMs, children, adaptationSets, segment);
	}

	@Override
	protected String internalsToXmlString(int indent) {
		StringBuffer sb = new StringBuffer();
		// The segment is written before the adaptation sets.
		if (this.vsegment != null) {
			sb.append(this.vsegment.toXmlString(indent));
		}
		for (VirtuosoAdaptationSet a : this.adaptationSets) {
			sb.append(a.toXmlString(indent));
		}
		return sb.toString();
	}

	public long durationUs()
	{
		// Milliseconds to microseconds, e.g. 2500 becomes 2500000.
		return duration*1000L;
	}

	@Override
	public void updateBaseUrl(String baseUrl) {
		super.updateBaseUrl(baseUrl);
		// Combines with buildBaseUrl only when the period has its own base URL, so a null one
		// stays null.
		if (this.baseUrl != null) {
			this.baseUrl = buildBaseUrl(this.baseUrl, baseUrl);
		}
	}
}

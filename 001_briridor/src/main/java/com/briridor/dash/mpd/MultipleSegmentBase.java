/*
 * Holds the numbering, duration and timeline shared by segment kinds that address many segments,
 * on top of the fields VirtuosoSegment keeps. parseTimeline is called with the parser on a
 * SegmentTimeline start tag. It expands each S child into one TimelineEntry per segment and
 * appends a rebuilt SegmentTimeline tree to the caller's list. The stored base URL is returned by
 * baseUrl and is recombined with each new base URL passed to updateBaseUrl.
 */
package com.briridor.dash.mpd;

import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class MultipleSegmentBase extends VirtuosoSegment{

	final int startNumber;
	final long segmentDuration;
	/**
	 * Holds one entry per segment after repeats are expanded, in start-time order as read from the
	 * manifest.
	 */
	final List<TimelineEntry> timeline;
	String baseUri;
	
	protected MultipleSegmentBase(String tag, String attributes,
			String unmodifiedAttributes, String text,
			List<ElementTree> children, long timescale, long timeOffset,
			VirtuosoInitialization initializationInfo, int startNumber,
			long duration, List<TimelineEntry> timeline, 
			String baseUri){
		super(tag, attributes, unmodifiedAttributes, text, children, timescale, timeOffset, initializationInfo);
		this.startNumber = startNumber;
		this.segmentDuration = duration;
		this.timeline = timeline;
		this.baseUri = baseUri;
	}
	
	static List<TimelineEntry> parseTimeline(XmlPullParser parser, List<ElementTree> trees) throws XmlPullParserException, ManifestIOException{
		String tag = parser.getName();
		String attributes = Element.parseAttributes(parser);
		List<ElementTree> sTrees = new ArrayList<ElementTree>();
		List<TimelineEntry> timeline = new ArrayList<TimelineEntry>();
		long time = 0;
		//duration of an entry whose negative r repeats it until the next entry's start time
		long openDuration = 0;
		try {
			do
			{
				parser.next();
				//S element: start time t, duration d and repeat count r.
				if(ParserUtil.isStartTag(parser, "S")){ //$NON-NLS-1$
					long startTime = ParserUtil.parseLong(parser, "t", time); //$NON-NLS-1$
					// Fills the gap left by a preceding negative-r entry: with t=0 d=2 r=-1
					// followed by t=10, this adds entries at 2, 4, 6 and 8 before time jumps to
					// 10.
					for(; openDuration > 0 && time < startTime; time += openDuration){
						timeline.add(new TimelineEntry(time, openDuration));
					}
					time = startTime;
					long duration = ParserUtil.parseLong(parser, "d"); //$NON-NLS-1$
					int repeat = ParserUtil.parseInt(parser, "r", 0); //$NON-NLS-1$
					//a negative r on the last entry leaves only its first segment: the period end is not known here
					openDuration = repeat < 0 ? duration : 0;
					// Without r one entry is added; r=2 gives three entries, each starting d after
					// the previous one.
					int repeatCount = Math.max(repeat, 0) + 1;
					String sattributes = Element.parseAttributes(parser);
					sTrees.add(new ElementTree("S", sattributes, sattributes, null)); //$NON-NLS-1$
				
					for(int i = 0; i < repeatCount; i++){
						timeline.add(new TimelineEntry(time, duration));
						time += duration;
					}
				}
			}while(!ParserUtil.isEndTag(parser, "SegmentTimeline")); //$NON-NLS-1$
		} catch (IOException e) {
			ManifestIOException manifestError = new ManifestIOException((e.getMessage() != null) ? "Failed to segment timeline with IO error " + e.getMessage() : "Failed to segment timeline with IO error", "", 294, "VirtuosoSegment" );//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			manifestError.setStackTrace(e.getStackTrace());
			throw manifestError;
		}
		// The tree is added only after the closing tag is reached, so an IO failure leaves the
		// caller's tree list unchanged.
		trees.add(new ElementTree(tag, attributes, attributes, sTrees));
		return timeline;
	}
	
	@Override
	public String baseUrl() {
		return baseUri;
	}
	
	@Override
	public void updateBaseUrl(String newBaseUrl) {
		super.updateBaseUrl(newBaseUrl);
		// Super is updated first, then the stored base is combined with the new one; because the
		// result replaces baseUri, repeated calls build on the previous result.
		baseUri = buildBaseUrl(baseUri, newBaseUrl);
	}
}

/*
 * Models a SegmentList element whose segments are given as explicit SegmentURL entries. parse
 * reads the element's attributes and walks its children until the closing tag. When the element is
 * nested under another list, parse fills anything missing from that parent. Sequence numbers map
 * to list positions by subtracting startNumber, and getLastSequenceNumber, segmentUrls and the URL
 * getters all rely on that mapping. internalsToXmlString writes the base element content followed
 * by the stored SegmentURL entries.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.virtuososdk.manifestparsing.ManifestIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VirtuosoSegmentList extends MultipleSegmentBase{

	/**
	 * Positions follow document order; the list is null when neither this element nor a parent
	 * list had any SegmentURL.
	 */
	final List<SegmentUrl> segmentUrlList;
	
	private VirtuosoSegmentList(String attributes, String text,
			List<ElementTree> trees, long timescale, long timeOffset,
			VirtuosoInitialization initializationInfo, int startnumber,
			long duration, List<TimelineEntry> timeline, List<SegmentUrl> segmentUrlList, String baseUrl){
		super("SegmentList", attributes, attributes, text, trees, timescale, timeOffset, initializationInfo, startnumber, duration, timeline, baseUrl); //$NON-NLS-1$
		this.segmentUrlList = segmentUrlList;
	}
	
	/**
	 * Parse a segment list tag.  Both our representation XML object tree as well as the returned object
	 * are populated.
	 * @param parser - XMLPullParser set to the segment list start tag
	 * @param baseUrl - Base url for building full urls
	 * @param parentSegment - Parent segment (if this segment list is nested in a representation)
	 * @throws XmlPullParserException - for any xml parsing exceptions
	 * @throws ManifestIOException for any exceptions parsing the stream
	 */
	static VirtuosoSegment parse(XmlPullParser parser, String baseUrl, VirtuosoSegmentList parentSegment) throws XmlPullParserException, ManifestIOException{
		String attributes = Element.parseAttributes(parser);
		// Each attribute falls back to the parent's value, else to timescale 1, offset 0, duration
		// -1 and startNumber 1.
		long timescale = ParserUtil.parseLong(parser, "timescale", parentSegment != null ? parentSegment.timescale : 1); //$NON-NLS-1$
		long presentationTimeOffset = ParserUtil.parseLong(parser, "presentationTimeOffset", parentSegment != null ? parentSegment.timeOffset: 0); //$NON-NLS-1$
		long duration = ParserUtil.parseLong(parser, "duration", parentSegment != null ? parentSegment.segmentDuration : -1); //$NON-NLS-1$
		int startNumber = ParserUtil.parseInt(parser, "startNumber", parentSegment != null ? parentSegment.startNumber : 1); //$NON-NLS-1$
		List<SegmentUrl> urlList = null;
		List<TimelineEntry> timeline = null;
		VirtuosoInitialization initializationInfo = null;
		
		String text = null;
		List<ElementTree> trees = new ArrayList<ElementTree>();
		
		if(parentSegment != null){
			initializationInfo = parentSegment.initializationInfo;
		}
		
		try {
			do
			{
				parser.next();
				if (ParserUtil.isStartTag(parser, "Initialization")){ //$NON-NLS-1$
					initializationInfo = VirtuosoInitialization.parseInitialization(parser, baseUrl);
				}else if(ParserUtil.isStartTag(parser, "SegmentURL")){ //$NON-NLS-1$
					if(urlList == null){
						urlList = new ArrayList<SegmentUrl>();
					}
					urlList.add(SegmentUrl.parseSegmentUrl(parser, baseUrl));
				}else if(ParserUtil.isStartTag(parser, "SegmentTimeline")){ //$NON-NLS-1$
					timeline = MultipleSegmentBase.parseTimeline(parser, trees);
				} else if(ParserUtil.isTextTag(parser)){
					text = parser.getText();
				}else if(ParserUtil.isStartTag(parser)){
					trees.add(ElementTree.parseElementTree(parser));
				}
			}while(!ParserUtil.isEndTag(parser, "SegmentList")); //$NON-NLS-1$
		} catch (IOException e) {
			// A ManifestIOException from a nested parse is rethrown unchanged so its own message
			// is kept rather than wrapped again.
			if(e instanceof ManifestIOException){
				throw (ManifestIOException) e;
			}
			ManifestIOException manifestError = new ManifestIOException((e.getMessage() != null) ? "Failed to parse segment with IO error " + e.getMessage() : "Failed to parse segment with IO error", "", 426, "VirtuosoSegment" );//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			manifestError.setStackTrace(e.getStackTrace());
			throw manifestError;
		}
		
		// Values found in this element win; the parent's timeline and URL list are used only when
		// this element had none of its own.
		if(parentSegment != null){
			return new VirtuosoSegmentList(attributes, text, trees, timescale, presentationTimeOffset, initializationInfo != null ? initializationInfo : parentSegment.initializationInfo, startNumber, duration, timeline != null ? timeline : parentSegment.timeline, urlList != null ? urlList : parentSegment.segmentUrlList, baseUrl);
		}else{
			return new VirtuosoSegmentList(attributes, text, trees, timescale, presentationTimeOffset, initializationInfo, startNumber, duration, timeline, urlList, baseUrl);
		}
	}

	@Override
	public SegmentUrl getSegmentUrlElement(int index){
		// Out-of-range or negative indexes, or a missing list, give null instead of throwing.
		if(segmentUrlList != null && segmentUrlList.size() > index && index >= 0){
			return segmentUrlList.get(index);
		}else{
			return null;
		}
	}
	
	@Override
	public boolean isList(){
		return true;
	}
	
	@Override
	protected String internalsToXmlString(int indent) {
		// Base content is written first, then each SegmentURL in list order.
		StringBuffer res = new StringBuffer();
		String segment = super.internalsToXmlString(indent);
		if(!TextUtils.isEmpty(segment)){
			res.append(segment);
		}
		if(segmentUrlList != null){
			for(SegmentUrl child : segmentUrlList){
				res.append(child.toXmlString(indent));
			}
		}
		return res.toString();
	}
	
	@Override
	public int getNumSegments(long representationDurationMs) {
	    return segmentUrlList.size();
	}
	
	@Override
	public SegmentUrl getSegmentUrlElementBySequence(int sequenceNumber) {
	    // Sequence numbers start at startNumber: with startNumber 5, sequence 7 reads position 2.
	    return segmentUrlList.get(sequenceNumber - startNumber);
	}

	@Override
	public String getSegmentUrl(int number) {
	    return segmentUrlList.get(number - startNumber).url();
	}
	
	@Override
	public int getLastSequenceNumber(long presentationTimeMs) {
	    // The time argument is not used; with four URLs and startNumber 5 this gives 8.
	    return getNumSegments(presentationTimeMs) + startNumber - 1;
	}
	
	@Override
	public int getStartSequenceNumber() {
	    return startNumber;
	}
	
	@Override
	public List<String> segmentUrls(long representationDurationMs) {
	    List<String> segementUrls = new ArrayList<String>();
	    int lastSequenceNumber = getLastSequenceNumber(representationDurationMs);
	    // The range is inclusive, so the example above yields the URLs at positions 0 to 3 in
	    // order.
	    for (int i = getStartSequenceNumber(); i <= lastSequenceNumber; i++) {
	        segementUrls.add(getSegmentUrl(i));
	    }
	    return segementUrls;
	}
}

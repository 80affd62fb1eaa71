package com.briridor.dash.mpd;

import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses an MPD manifest stream into the SDK's description object.
 */
public class MediaPresentationDescriptionParser extends DefaultHandler {

    private final String contentId;
    private final XmlPullParserFactory parserFactory;
    private MimeTypeSettings mimeTypeSettings;

	public MediaPresentationDescriptionParser() {
		this((String) null);
	}

	public MediaPresentationDescriptionParser(MimeTypeSettings mimeTypeSettings) {
		this((String) null);
		this.mimeTypeSettings = mimeTypeSettings;
	}
	
	 public MediaPresentationDescriptionParser(String contentId) {
	        this.contentId = contentId;
	        try {
	            // Created once per parser instance. The checked exception is rethrown unchecked,
	            // so construction never declares it.
	            parserFactory = XmlPullParserFactory.newInstance();
	        } catch (XmlPullParserException e) {
	            // Should never happen.
	            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
	        }
	 }
	
    public VirtuosoMediaPresentationDescription parse(String connectionUrl, InputStream inputStream)
            throws IOException, ParserException {
        try {
            XmlPullParser xpp = parserFactory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream.
            xpp.setInput(inputStream, null);
            // The first event after the document start must be a start tag named exactly "MPD";
            // anything else is rejected before parsing.
            if (xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseDescription(xpp, connectionUrl);
        } catch (XmlPullParserException e) {
            // XML and date parse errors are wrapped in ParserException, while IOException
            // propagates unchanged.
            throw new ParserException(e);
        } catch (ParseException e) {
            throw new ParserException(e);
        }
    }

	/**
	 * Called to parse the description from the given parser.
	 *
	 * @param xpp The pull parser, positioned on the MPD element.
	 * @param connectionUrl The URL the manifest was loaded from.
	 * @return The parsed manifest.
	 * @throws XmlPullParserException If an error occurs parsing the manifest.
	 * @throws java.io.IOException If an error occurs reading the input.
	 */
	protected VirtuosoMediaPresentationDescription parseDescription(XmlPullParser xpp,
	        String connectionUrl) throws XmlPullParserException, IOException, ParseException {
	    // Overridable hook. xpp is still positioned on the MPD start tag.
	    return VirtuosoMediaPresentationDescription.parse(xpp, connectionUrl, mimeTypeSettings);
	}
}

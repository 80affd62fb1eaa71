package com.briridor.dash.mpd;

import com.google.android.exoplayer2.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers over XmlPullParser. Attributes are read with a null namespace, so they are
 * matched by name only.
 */
public final class ParserUtil {

    // prevent creating instance from this class.
    private ParserUtil() {
        // nothing to do
    }

    /**
     * Determine whether the XmlPullParser is at an end tag.
     *
     * @throws XmlPullParserException
     */
    public static boolean isEndTag(XmlPullParser xpp, String tagName) throws XmlPullParserException {
        // Matches on name only, so a nested element with the same name also matches. Callers hand
        // each child to a recursive parse, so their loops only see the outer end tag.
        return xpp.getEventType() == XmlPullParser.END_TAG && tagName.equals(xpp.getName());
    }

    /**
     * Determine whether the XmlPullParser is at a start tag.
     *
     * @throws XmlPullParserException
     */
    public static boolean isStartTag(XmlPullParser xpp, String tagName) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG && tagName.equals(xpp.getName());
    }

    /**
     * Determine whether the XmlPullParser is at a start tag.
     *
     * @throws XmlPullParserException
     */
    public static boolean isStartTag(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG;
    }

    /**
     * Determine whether the XmlPullParser is at a text tag.
     *
     * @throws XmlPullParserException
     */
    public static boolean isTextTag(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.TEXT;
    }

    /**
     * Remove namespace prefix of a XML element name or attribute name.
     * 
     * @param namespacePrefixedName The attribute name (in plain text) or the name of XML element.
     * @return Name without namespace prefix.  Input string if no namespace prefix is found.
     */
    public static String removeNamespacePrefix(String namespacePrefixedName) {
        // The greedy pattern removes everything up to the last colon. "cenc:pssh" becomes "pssh"
        // and "a:b:c" becomes "c". A name with no colon is returned unchanged.
        return namespacePrefixedName.replaceFirst("^.*:", "");
    }
    

    /**
     * Parses an integer from the input {@link XmlPullParser}. If there is no attribute with
     * the given name the default value of -1 is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @return The integer value.
     */
    public static int parseInt(XmlPullParser parser, String name) {
        return parseInt(parser, name, -1);
    }

    /**
     * Parses an integer from the input {@link XmlPullParser}. If there is no attribute with
     * the given name the given default value is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @param defaultValue The default value to return if there is no attribute with the given name.
     * @return The integer value.
     */
    public static int parseInt(XmlPullParser parser, String name, int defaultValue) {
        String attr = parser.getAttributeValue(null, name);
        if (attr != null) {
            // The default applies only when the attribute is missing. An empty, non-numeric or
            // out-of-range value throws NumberFormatException.
            return Integer.parseInt(attr);
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses a long from the input {@link XmlPullParser}. If there is no attribute with
     * the given name the default value of -1 is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @return The long value.
     */
    public static long parseLong(XmlPullParser parser, String name) {
        // The default -1 cannot be told apart from an attribute whose value is actually -1.
        return parseLong(parser, name, -1);
    }

    /**
     * Parses a long from the input {@link XmlPullParser}. If there is no attribute with
     * the given name the given default value is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @param defaultValue The default value to return if there is no attribute with the given name.
     * @return The long value.
     */
    public static long parseLong(XmlPullParser parser, String name, long defaultValue) {
        String attr = parser.getAttributeValue(null, name);
        if (attr != null) {
            return Long.parseLong(attr);
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses a {@link String} from the input {@link XmlPullParser}. If there is no attribute with
     * the given name null is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @return The string value.
     */
    public static String parseString(XmlPullParser parser, String name) {
        return parseString(parser, name, null);
    }

    /**
     * Parses a {@link String} from the input {@link XmlPullParser}. If there is no attribute with
     * the given name {@code defaultValue} is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @param defaultValue The default value to return if there is no attribute with the given name.
     * @return The string value.
     */
    public static String parseString(XmlPullParser parser, String name, String defaultValue) {
        String attr = parser.getAttributeValue(null, name);
        if (attr != null) {
            // An attribute present with an empty value returns "", not the default.
            return attr;
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses a duration from the input {@link XmlPullParser}. If there is no attribute with
     * the given name the given default value is returned.
     *
     * @param parser The tag to parse.
     * @param name The attribute name.
     * @param defaultValue The default value to return if there is no attribute with the given name.
     * @return The long value.
     */
    public static long parseDuration(XmlPullParser parser, String name, long defaultValue) {
        String attr = parser.getAttributeValue(null, name);
        if (attr != null) {
            // Parses an xs:duration such as "PT1M30S" into milliseconds, 90000 in that case.
            return Util.parseXsDuration(attr);
        } else {
            return defaultValue;
        }
    }
    
}

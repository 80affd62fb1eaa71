package com.briridor.dash.mpd;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * A parsed XML element kept as its name, a ready-serialized attribute string and its text.
 */
public class Element {

    public final String attributes;
    public final String unmodifiedAttributes;
    public final String name;
    public String text;

    public Element(String aName, String anAttributes, String unmodifiedAttrs) {
        this(aName, anAttributes, unmodifiedAttrs, null);
    }

    public Element(String aName, String anAttributes, String unmodifiedAttrs, String aText) {
        name = aName;
        // A null or empty attribute string or text becomes "", so serializing never appends
        // "null". Text is trimmed. unmodifiedAttributes is stored as given and may be null.
        attributes = TextUtils.isEmpty(anAttributes) ? "" : anAttributes;
        unmodifiedAttributes = unmodifiedAttrs;
        text = TextUtils.isEmpty(aText) ? "" : aText.trim();
    }

    /**
     * Get all attributes of an XML element as a string.
     */
    public static String parseAttributes(XmlPullParser xpp) {
        return parseAttributes(xpp, (String) null);
    }

    /**
     * Get attributes of an XML element as a string.  Exclude the value(s) of excludedAttrName.
     * If excludedAttrName is null or empty string, no value is excluded.
     *
     * @param excludedAttrName
     */
    public static String parseAttributes(XmlPullParser xpp, String excludedAttrName) {
        // Each kept attribute is written as a leading space plus name="value", e.g. ` id="1"
        // bandwidth="500"`. No attributes gives "". Values are appended as the parser returns
        // them, with XML special characters escaped.
        StringBuffer attrBuffer = new StringBuffer();
        int attr_num = xpp.getAttributeCount();
        String attrName;
        String attrValue;
        boolean excluded;
        for (int i = 0; i < attr_num; i++) {
            attrName = xpp.getAttributeName(i);
            // Exact, case-sensitive match on the attribute name as the parser reports it.
            excluded = (!TextUtils.isEmpty(excludedAttrName) && excludedAttrName.equals(attrName));
            if (!excluded) {
                attrValue = xpp.getAttributeValue(i);
                attrBuffer.append(" ").append(attrName).append("=\"").append(TextUtils.htmlEncode(attrValue)).append("\"");
            }
        }
        return attrBuffer.toString();
    }

    /**
     * Get attributes of an XML element as a string.  Exclude the value(s) of excludedAttrs.
     * If excludedAttrs is an empty array, no value is excluded.
     *
     * @param excludedAttrs
     */
    public static String parseAttributes(XmlPullParser xpp, String[] excludedAttrs) {
        StringBuffer attrBuffer = new StringBuffer();
        String attrName;
        String attrValue;
        boolean excluded;
        int attr_num = xpp.getAttributeCount();
        for (int i = 0; i < attr_num; i++) {
            attrName = xpp.getAttributeName(i);
            excluded = false;
            // excludedAttrs must not be null. Null or empty entries in it exclude nothing.
            for (int j = 0; j < excludedAttrs.length; j++) {
                if (!TextUtils.isEmpty(excludedAttrs[j]) && excludedAttrs[j].equals(attrName)) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                attrValue = xpp.getAttributeValue(i);
                attrBuffer.append(" ").append(attrName).append("=\"").append(TextUtils.htmlEncode(attrValue)).append("\"");
            }
        }
        return attrBuffer.toString();
    }

}

package com.briridor.dash.mpd;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.exoplayer2.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for representing elements tree from MPD file
 * Keeps unparsed information to render back after updating a tree
 *
 */
public class ElementTree extends Element {

	protected static final String CRLF = "\r\n";
	protected static final String TAB = "\t";
	protected static final String XML_START_WITH_SLASH = "</";
	protected static final String XML_END = ">";
	protected static final String XML_START = "<";
	protected static final String XML_END_WITH_SLASH = "/>";
	
	public List<ElementTree> children;

	protected ElementTree(String name, String attributes, String unmodifiedAttrubutes, List<ElementTree> children) {
		this(name, attributes, unmodifiedAttrubutes, null, children);
	}

	protected ElementTree(String name, String attributes, String unmodifiedAttributes, String text, List<ElementTree> children) {
		super(name, attributes, unmodifiedAttributes, text);
		
		// children is never null; callers must not add to it, as it is a read-only view.
		if (children == null) {
			this.children = Collections.emptyList();
		}
		else {
			this.children = Collections.unmodifiableList(children);
		}
	}

	/**
	 * Expects the parser on a start tag and consumes through its matching end tag, recursing for
	 * each nested start tag. Only the last text event is kept. The attributes are stored both as
	 * attributes and as unmodified attributes.
	 */
	public static ElementTree parseElementTree(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String name = xpp.getName();
		String unmodifiedAttributes = parseAttributes(xpp);
		List<ElementTree> children = null;

		String text = "";
		
		do {
			xpp.next();
			if (ParserUtil.isTextTag(xpp)) {
				text = xpp.getText();
			}
			else if (ParserUtil.isStartTag(xpp)) {
				if (children == null) children = new ArrayList<ElementTree>();
				children.add(ElementTree.parseElementTree(xpp));
			}
					
		} while (!ParserUtil.isEndTag(xpp, name));
		
		return new ElementTree(name, unmodifiedAttributes, unmodifiedAttributes, text, children);
	}
	
	/**
	 * Expects the parser on a BaseURL start tag and reads only the next event as its text; the
	 * BaseURL end tag is left for the caller's loop. Records a BaseURL child and returns the text
	 * resolved against the current base.
	 */
	protected static String parseBaseUrl(XmlPullParser parser, String baseUrl, List<ElementTree> children) throws XmlPullParserException, IOException {
		String unmodifiedAttributes = parseAttributes(parser);
		parser.next();
		String text = parser.getText();
		ElementTree elementTree = new ElementTree("BaseURL", unmodifiedAttributes, unmodifiedAttributes, text, null);
		children.add(elementTree);
		return UriUtil.resolve(baseUrl, text);
	}
	

	/**
	 * Breadth-first walk over all descendants, not this element itself, rewriting BaseURL text in
	 * place.
	 */
	public void updateBaseUrl(String baseUrl) {
		List<ElementTree> queue = new LinkedList<ElementTree>();
		queue.addAll(children);
		while (!queue.isEmpty()) {
			ElementTree elementTree = queue.remove(0);
			if ("BaseURL".equals(elementTree.name)) {
				String tmpBase = elementTree.text;
				elementTree.text = buildBaseUrl(tmpBase, baseUrl);
			}
			List<ElementTree> list = elementTree.children;
			if ((list == null) || (list.size() == 0)) {
				continue;
			}
			queue.addAll(list);
		}
	}
	
	public String rawChildrenData(String excludeTag) {
		return rawChildrenData(true, excludeTag);
	}

	public String rawChildrenData(boolean excludeInternals) {
		return rawChildrenData(excludeInternals, null);
	}
	
	public String rawChildrenData(boolean excludeInternals, String excludeTag) {
		StringBuffer sb = new StringBuffer();
		for (ElementTree child : children) {
			// excludeTag is matched case-sensitively against direct children here and against
			// their children inside toXmlString; deeper levels are written unfiltered.
			if (TextUtils.isEmpty(excludeTag) || !child.name.equals(excludeTag)) {
				sb.append(child.toXmlString(0, excludeInternals, excludeTag));
			}
		}
		
		// now we need to add any internal elements such as SegmentList to the tree
		String internals;
		// Internals go after all children, at indentation 0.
		if (!excludeInternals && !TextUtils.isEmpty( (internals = internalsToXmlString(0)) )) {
			sb.append(internals);
		}
		
		return sb.toString();
	}
	
	/**
	 * Check to see if this element has any ContentProtection children.
	 * @return <code>true</code> if there are content protection components
	 */
	public boolean hasContentProtection() {
		for (ElementTree child : children) {			
			if (child.name.equalsIgnoreCase("ContentProtection"))
				return true;
		}
		return false;
	}
	
	/**
	 * Check to see if this element has any Widevine protection components in it.
	 * @return <code>true</code> if there are widevine protection components
	 */
	public boolean hasWidevineProtection() {
		for (ElementTree child : children) {			
			Element current = child;
			if (current.name.equalsIgnoreCase("ContentProtection")) {
				if (!TextUtils.isEmpty(current.attributes)) {
					// Attributes are lowercased first, so the scheme id matches in any case. Only
					// direct ContentProtection children are checked.
					if (current.attributes.toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Obtain the CENC pssh data string if it exists
	 * @return the data string found or <code>null</code>
	 */
	public String cencPsshData() {
		for (ElementTree child : children) {			
			if (child.name.equalsIgnoreCase("ContentProtection")) {
				if (!TextUtils.isEmpty(child.attributes)) {
					if (child.attributes.toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
						// Returns the first matching grandchild's text; the "cenc:" prefix is
						// matched literally.
						for (ElementTree gchild : child.children) {
							if (gchild.name.equalsIgnoreCase("cenc:pssh")) {
								return gchild.text;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	
	public String rawChildrenDataNoBaseUrl() {
		return rawChildrenData("BaseURL");
	}
	
	public String rawChildrenData() {
		return rawChildrenData(null);
	}
	
	/**
	 * Dumps A tree to xml string
	 * @return xml representation of a tree
	 */
	public String toXmlString(int indentation, boolean excludeInternals, String removeTag) {
		
		// Output order is start tag (rewritten attributes, then unmodified ones), text indented
		// one more tab, children, internals, then an explicit closing tag; every line ends with
		// CRLF.
		StringBuffer sb = new StringBuffer();
		
		String prefix = "";
		for (int i = 0; i < indentation; i++) {
			prefix = prefix + TAB;
		}
		
		// start tag
		sb.append(prefix).append(XML_START).append(name).append(attributesToXmlString());
		if (!TextUtils.isEmpty(unmodifiedAttributes)) {
			sb.append(unmodifiedAttributes);
		}
		sb.append(XML_END).append(CRLF);
		
		// text
		if (!TextUtils.isEmpty(text)) {
			sb.append(prefix).append(TAB).append(TextUtils.htmlEncode(text)).append(CRLF);
		}
		
		int childIndent = indentation + 1;
		// children
		for (ElementTree child : children) {
			if (TextUtils.isEmpty(removeTag) || !child.name.equals(removeTag)) {
				// The one-argument overload resets removeTag to null and always includes
				// internals, so these options never reach below the children.
				sb.append(child.toXmlString(childIndent));
			}
		}
		
		// now we need to add any internal elements such as SegmentList to the tree
		String internals;
		if (!excludeInternals && !TextUtils.isEmpty( (internals = internalsToXmlString(childIndent)))) {
			sb.append(internals);
		}
		
		// closing tag
		sb.append(prefix).append(XML_START_WITH_SLASH).append(name).append(XML_END).append(CRLF);
		
		return sb.toString();
	}
	
	/**
	 * Dumps A tree to xml string
	 * @return xml representation of a tree
	 */
	public String toXmlString(int indentation) {
		return toXmlString(indentation, false, null);
	}
	
	/**
	 * Dumps A tree to xml string
	 * @return xml representation of a tree
	 */
	public String toXmlString() {
		return toXmlString(0);
	}
	
	/**
	 * Overridden by derived classes that require the ability to serialize internal state outside of children ( such as SegmentLists internal state )
	 */
	protected String internalsToXmlString(int indentation) { return null; }
	
	/**
	 * Overridden by derived classes that require the ability to serialize attributes that they may have modified
	 */
	protected String attributesToXmlString() { return ""; }
	
	/**
	 * Replaces everything up to the last slash of a valid url with the new base
	 */
	protected String buildBaseUrl(String source, String base) {
		if (URLUtil.isValidUrl(source) && (-1 != source.lastIndexOf("/"))) {
			String wo = source.substring(source.lastIndexOf("/") + 1, source.length());
			source = base + wo;
		}
		return source;
	}
}

/*
 * Compiles a segment URL template into literal pieces alternating with identifier slots, then
 * fills the slots to build a URL. The three lists are filled together in compile, so urlPieces
 * always has one more entry than identifiers and formatTags, and slot i sits between piece i and
 * piece i+1. updateBaseUri rewrites the first piece in place, and buildUri and rebuildTemplate
 * both read that change; rebuildTemplate writes template text that compile reads back to the same
 * lists.
 */
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A DASH SegmentTemplate URL template ($RepresentationID$, $Number$, $Bandwidth$, $Time$, with
 * optional %0[width]d format tags, $$ for a literal dollar) that can be rebased onto another base
 * URL and written back out as a template.
 */
public final class UrlTemplate {

	private static final String REPRESENTATION = "RepresentationID";
	private static final String NUMBER = "Number";
	private static final String BANDWIDTH = "Bandwidth";
	private static final String TIME = "Time";
	private static final String ESCAPED_DOLLAR = "$$";
	private static final String DEFAULT_FORMAT_TAG = "%01d";

	private static final int REPRESENTATION_ID = 1;
	private static final int NUMBER_ID = 2;
	private static final int BANDWIDTH_ID = 3;
	private static final int TIME_ID = 4;

	private final List<String> urlPieces;
	private final List<Integer> identifiers;
	private final List<String> formatTags;

	private UrlTemplate(List<String> urlPieces, List<Integer> identifiers, List<String> formatTags) {
		this.urlPieces = urlPieces;
		this.identifiers = identifiers;
		this.formatTags = formatTags;
	}

	/**
	 * Compiles a template string.
	 * @throws IllegalArgumentException if the template has an unknown or unterminated identifier
	 */
	public static UrlTemplate compile(String template) {
		List<String> pieces = new ArrayList<>();
		List<Integer> identifiers = new ArrayList<>();
		List<String> formatTags = new ArrayList<>();
		StringBuilder piece = new StringBuilder();
		int index = 0;
		while (index < template.length()) {
			int dollar = template.indexOf('$', index);
			if (dollar == -1) {
				piece.append(template.substring(index));
				index = template.length();
			} else if (dollar != index) {
				// Text before the next dollar is copied, and the next pass starts with index on
				// that dollar.
				piece.append(template, index, dollar);
				index = dollar;
			} else if (template.startsWith(ESCAPED_DOLLAR, index)) {
				piece.append('$');
				index += 2;
			} else {
				// A lone dollar opens an identifier that runs to the next dollar; "a$Time" has no
				// closing dollar and throws.
				int end = template.indexOf('$', index + 1);
				if (end == -1) {
					throw new IllegalArgumentException("Unterminated identifier in template: " + template);
				}
				String identifier = template.substring(index + 1, end);
				String formatTag = DEFAULT_FORMAT_TAG;
				// A width tag is split off the name, and a tag without a conversion letter gets d:
				// "Number%05" becomes name Number and tag "%05d", so segment 7 builds as 00007.
				int formatTagIndex = identifier.indexOf("%0");
				if (formatTagIndex != -1) {
					formatTag = identifier.substring(formatTagIndex);
					if (!formatTag.endsWith("d") && !formatTag.endsWith("x") && !formatTag.endsWith("X")) {
						formatTag += "d";
					}
					identifier = identifier.substring(0, formatTagIndex);
				}
				int id;
				switch (identifier) {
					case REPRESENTATION:
						id = REPRESENTATION_ID;
						break;
					case NUMBER:
						id = NUMBER_ID;
						break;
					case BANDWIDTH:
						id = BANDWIDTH_ID;
						break;
					case TIME:
						id = TIME_ID;
						break;
					default:
						throw new IllegalArgumentException("Invalid template identifier: " + identifier);
				}
				// The literal gathered so far closes before each slot, so a template that starts
				// with an identifier gets an empty first piece.
				pieces.add(piece.toString());
				piece.setLength(0);
				identifiers.add(id);
				formatTags.add(formatTag);
				index = end + 1;
			}
		}
		// The trailing literal, possibly empty, is the extra piece after the last slot.
		pieces.add(piece.toString());
		return new UrlTemplate(pieces, identifiers, formatTags);
	}

	/**
	 * Fills the identifiers in.
	 */
	public String buildUri(String representationId, int segmentNumber, int bandwidth, long time) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < identifiers.size(); i++) {
			builder.append(urlPieces.get(i));
			String formatTag = formatTags.get(i);
			// RepresentationID is appended raw, so a format tag on it has no effect here; the
			// default branch is the Time slot, as compile gives no other id.
			switch (identifiers.get(i)) {
				case REPRESENTATION_ID:
					builder.append(representationId);
					break;
				case NUMBER_ID:
					builder.append(String.format(Locale.US, formatTag, segmentNumber));
					break;
				case BANDWIDTH_ID:
					builder.append(String.format(Locale.US, formatTag, bandwidth));
					break;
				default:
					builder.append(String.format(Locale.US, formatTag, time));
					break;
			}
		}
		builder.append(urlPieces.get(identifiers.size()));
		return builder.toString();
	}

	/**
	 * Moves the template onto a new base: when the leading literal is a URL, everything up to its
	 * last '/' is replaced by the base.
	 */
	public void updateBaseUri(String baseUri) {
		String first = urlPieces.get(0);
		if (URLUtil.isValidUrl(first) && first.lastIndexOf('/') != -1) {
			urlPieces.set(0, baseUri + first.substring(first.lastIndexOf('/') + 1));
		}
	}

	/**
	 * @return the template string, identifiers and format tags written back in template form
	 */
	public String rebuildTemplate() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < identifiers.size(); i++) {
			// Literal dollars are doubled again so compile reads them back as single dollars.
			builder.append(urlPieces.get(i).replace("$", ESCAPED_DOLLAR)).append('$');
			switch (identifiers.get(i)) {
				case REPRESENTATION_ID:
					builder.append(REPRESENTATION);
					break;
				case NUMBER_ID:
					builder.append(NUMBER);
					break;
				case BANDWIDTH_ID:
					builder.append(BANDWIDTH);
					break;
				default:
					builder.append(TIME);
					break;
			}
			// The default %01d is left out, so "$Number$" comes back unchanged, while "Number%05"
			// is written as "$Number%05d$".
			if (!DEFAULT_FORMAT_TAG.equals(formatTags.get(i))) {
				builder.append(formatTags.get(i));
			}
			builder.append('$');
		}
		builder.append(urlPieces.get(identifiers.size()).replace("$", ESCAPED_DOLLAR));
		return builder.toString();
	}
}

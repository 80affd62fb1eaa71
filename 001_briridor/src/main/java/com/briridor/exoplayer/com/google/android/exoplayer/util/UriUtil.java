package com.briridor.exoplayer.com.google.android.exoplayer.util;

/**
 * The URI index helper the DASH model calls ({@code com.google.android.exoplayer2.util.UriUtil}
 * keeps it private).
 */
public final class UriUtil {

	private static final int INDEX_COUNT = 4;
	private static final int SCHEME_COLON = 0;
	private static final int PATH = 1;
	private static final int QUERY = 2;
	private static final int FRAGMENT = 3;

	private UriUtil() {
	}

	/**
	 * Finds where the parts of a URI reference start.
	 *
	 * @return {index of the scheme colon or -1, start of the path, start of the query or its end
	 *     position, start of the fragment or the string length}
	 */
	public static int[] getUriIndices(String uriString) {
		int[] indices = new int[INDEX_COUNT];
		if (uriString.isEmpty()) {
			indices[SCHEME_COLON] = -1;
			return indices;
		}
		int length = uriString.length();
		int fragmentIndex = uriString.indexOf('#');
		if (fragmentIndex == -1) {
			fragmentIndex = length;
		}
		int queryIndex = uriString.indexOf('?');
		if (queryIndex == -1 || queryIndex > fragmentIndex) {
			queryIndex = fragmentIndex;
		}
		int schemeIndexLimit = uriString.indexOf('/');
		if (schemeIndexLimit == -1 || schemeIndexLimit > queryIndex) {
			schemeIndexLimit = queryIndex;
		}
		int schemeIndex = uriString.indexOf(':');
		if (schemeIndex > schemeIndexLimit) {
			schemeIndex = -1;
		}
		boolean hasAuthority = schemeIndex + 2 < queryIndex
				&& uriString.charAt(schemeIndex + 1) == '/'
				&& uriString.charAt(schemeIndex + 2) == '/';
		int pathIndex;
		if (hasAuthority) {
			pathIndex = uriString.indexOf('/', schemeIndex + 3);
			if (pathIndex == -1 || pathIndex > queryIndex) {
				pathIndex = queryIndex;
			}
		} else {
			pathIndex = schemeIndex + 1;
		}
		indices[SCHEME_COLON] = schemeIndex;
		indices[PATH] = pathIndex;
		indices[QUERY] = queryIndex;
		indices[FRAGMENT] = fragmentIndex;
		return indices;
	}
}

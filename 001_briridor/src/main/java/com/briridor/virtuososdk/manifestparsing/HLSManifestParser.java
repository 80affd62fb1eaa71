package com.briridor.virtuososdk.manifestparsing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsIFrameInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Fetches an HLS (M3U8) manifest and parses it into objects we carry with the stream.
 * 
 * This is a synchronous call. The result is reported through the observer: either a
 * parsed manifest, a list of playlists, or an error.
 */
public final class HLSManifestParser
{	
	/**
	 * Download and parse the manifest, reporting the outcome to the observer.
	 */
	public static void parseManifest(URL aManifestUrl, @NonNull HlsManifestParser.M3u8ParserObserver aObserver, int aManifestType, String aLocalFolder, Object metadata) {
		// Every outcome, including errors, is reported through the observer, so it must be present
		// before any work starts.
		if(aObserver == null) {
			throw new NullPointerException("observer");
		} if(aManifestUrl == null && metadata == null) {
			// A null url is accepted only when metadata is supplied; the manifest is then built
			// from the metadata alone.
			throw new NullPointerException("url");
		} else if(aManifestUrl == null && (metadata instanceof HlsMediaInfo) && ((HlsMediaInfo)metadata).getManifestType() == 4) {
			// Metadata of manifest type 4 cannot stand in for a url, so type 4 still needs one.
			throw new NullPointerException("url");
		}
		
		Playlist playlist = null;
		VirtuosoDAI daiDoc = null;
		try {			
			// attempt to parse the Url
			if(aManifestUrl != null) {
				// uplynk html pages are resolved to the manifest url they reference
				aManifestUrl = resolveRedirect(aManifestUrl);
				
				// parse the manifest data one way or the other
				HttpURLConnection conn = CommonUtil.Parser.getConnection(aManifestUrl);

				int code = conn.getResponseCode();
				if (code != 200) {
					// attempt to parse any custom error code
					int customError = CommonUtil.checkCustomServerErrors(conn);
					if (customError > 0) {
						aObserver.onError(customError, "Custom error");
						return;
					}
					// A 405 is retried once as a POST, and only a 201 reply to it is accepted.
					if (code == 405) {
						// try a POST
						conn = CommonUtil.Parser.getConnection(aManifestUrl);
						conn.setRequestMethod("POST");
						code = conn.getResponseCode();
						if (code != 201) {
							throw new IOException("Cannot parse url, request failed with code " + code);
						}
					} else {
						throw new IOException("Cannot parse url, request failed with code " + code);
					}
				}
				BufferedInputStream stream;
				try {
					// If reading the body or following a DAI document fails with an IOException,
					// the manifest is fetched again with a plain request and read without DAI
					// handling.
					ParsedStream parsed = openDaiStream(conn.getInputStream(), aManifestUrl);
					stream = parsed.stream;
					daiDoc = parsed.dai;
				}catch (IOException e) {
					conn.disconnect();
					conn = CommonUtil.Parser.getConnection(aManifestUrl);
					code = conn.getResponseCode();
					if (code != 200) {
						// attempt to parse any custom error code
						int customError = CommonUtil.checkCustomServerErrors(conn);
						if (customError > 0) {
							aObserver.onError(customError, "Custom error");
							return;
						}
					}
					stream = new BufferedInputStream(conn.getInputStream());
				}
				// A ParseException from here is reported as error 3 by the outer catch.
				playlist = Playlist.parse(stream);

				// if we get to here (exception hasn't been raised) then notify the observer
				aObserver.onManifestDownloadComplete(aManifestUrl.toString(), playlist.getRawManifest());
			}
			
			if(playlist != null) {
				List<com.briridor.virtuososdk.hlsm3u8.impl.Element> elements =  playlist.getElements();
				//check the elements for playlists
				int numplaylists = 0;
				
				for(Element elem : elements) {
					if(elem.isPlayList()) {
						numplaylists++;
					}
				}
				
				// No elements at all gives error 4. Elements without any playlist entries are
				// treated as a single media playlist and reported as one manifest.
				if(elements == null || elements.isEmpty() || numplaylists == 0) {
					if(elements == null || elements.isEmpty()) {
						aObserver.onError(4, "no content");
					} else {
						// The DAI document is always reported before the matching completion
						// callback.
						if(daiDoc != null)
							aObserver.onDAIDocument(daiDoc);
						aObserver.onManifestParseComplete(new HlsManifest(playlist, aManifestUrl, aManifestType, aLocalFolder, metadata));
					}
				} else {
					List<IHlsPlaylistInfo> infos = new ArrayList<IHlsPlaylistInfo>();
					List<IHlsMediaInfo> mediaInfos = new ArrayList<IHlsMediaInfo>();
					List<IHlsIFrameInfo> iframeInfos = new ArrayList<IHlsIFrameInfo>();
					//generate the base path relative to the manifest url
					String uriFolder = getBaseUrl(aManifestUrl);
					for(com.briridor.virtuososdk.hlsm3u8.impl.Element element :playlist.getElements()) {
						//if its playlist info add to the list
						if(element.isPlayList()) {
							try {
								URI playlistUri = resolveUri(element.getURI(), uriFolder);
								//call the assignment of this playlist type to the abstracted interface for connecting classes
								infos.add(new HlsPlaylistInfo(playlistUri, element.getPlayListInfo()));
							} catch (URISyntaxException ex) {
								// One unresolvable playlist or media uri aborts the whole parse
								// with error 5.
								aObserver.onError(5, "invalid playlist uri");
								return;
							}
						} 
						if(element.isMedia()) {
							try {
								URI playlistUri = resolveUri(element.getURI(), uriFolder);
								mediaInfos.add(new HlsMediaInfo(playlistUri, element.getMediaInfo()));
							} catch (URISyntaxException ex) {
								aObserver.onError(5, "invalid media info uri");
								return;
							}
						}
						// Iframe entries whose uri cannot be resolved are dropped without
						// reporting an error.
						if(element.isIframe()) {
							try {
								URI playlistUri = resolveUri(element.getURI(), uriFolder);
								iframeInfos.add(new HlsIFrameInfo(playlistUri, element.getIFrameInfo()));
							} catch (URISyntaxException ex) {
							}
						}
					}
					if(daiDoc != null)
						aObserver.onDAIDocument(daiDoc);
					aObserver.onPlaylistParseComplete(mediaInfos.toArray(new IHlsMediaInfo[]{}), infos.toArray(new IHlsPlaylistInfo[]{}), iframeInfos.toArray(new IHlsIFrameInfo[]{}), playlist, aManifestUrl.toString());
				}
			}
			else if(aManifestUrl == null && metadata != null && (metadata instanceof HlsMediaInfo) && ((HlsMediaInfo)metadata).getManifestType() != 4) {
				// With no url, the manifest carries a null playlist and relies on the metadata.
				aObserver.onManifestParseComplete(new HlsManifest(playlist, aManifestUrl, aManifestType, aLocalFolder, metadata));
			} else {
				aObserver.onError(6, "no playlist retrieved from url " + aManifestUrl.toString());
			}
		} catch(IOException e) {
			// Error codes: 2 for I/O failures, 3 for parse failures.
			aObserver.onError(2, e.getMessage());
		} catch(ParseException p) {
			aObserver.onError(3, p.getMessage());
		}	
	}

	/**
	 * The response may be a JSON DAI document rather than an m3u8 stream, so we peek at
	 * the first character. A DAI document contains the url to the master manifest,
	 * which is then opened instead.
	 */
	private static ParsedStream openDaiStream(InputStream stream, URL url) throws IOException, ParseException {
		BufferedInputStream bis = new BufferedInputStream(stream);
		if (!bis.markSupported()) {
			CnCLogger.Log.w("Cannot check for DAI stream on HLS asset");
			return new ParsedStream(bis, null);
		}

		// The mark lets the peeked bytes be replayed, so the stream is reset to its start on both
		// branches.
		bis.mark(200);
		char b = (char) bis.read();
		// A leading '{' is taken to mean a JSON DAI document rather than m3u8 text.
		if (b == '{') {
			// DAiStream
			bis.reset();
			DAIProcessor daiProcessor = new DAIProcessor();
			VirtuosoDAI daiDocument = daiProcessor.parseDAIStream(bis, url.toString());
			// this needs to switch back and parse as original parser does
			String streamUrl = daiDocument.getMasterManifestUrl();
			//AdStream
			if(!TextUtils.isEmpty(streamUrl)) {
				// The stream returned is the master manifest named by the DAI document, not the
				// original response.
				URL daiUrl = new URL(streamUrl);
				HttpURLConnection conn2 = CommonUtil.Parser.getConnection(daiUrl);
				bis = new BufferedInputStream(conn2.getInputStream());
			} else {
				// This escapes to the caller and is reported there as error 3.
				throw new ParseException("", 0, "DAI Ad definitions do not have a valid master manifest url");
			}
			return new ParsedStream(bis, daiDocument);
		} else {
			bis.reset();
		}
		return new ParsedStream(bis, null);
	}

	/**
	 * Returns a copy of the url, except for uplynk html pages, where the page is
	 * downloaded and the url held in its "main_url" script variable is returned.
	 */
	private static URL resolveRedirect(URL url)  throws IOException {
		HttpURLConnection conn = null;
		URL currentUrl = new URL(url.toString());
		BufferedInputStream in = null;
		
		// Only urls containing both "uplynk.com" and "html" are fetched. Any other url comes back
		// as a new URL with the same text.
		if (url.toString().contains("uplynk.com") && url.toString().contains("html")) {
			try {
				conn = CommonUtil.Parser.getConnection(url);
				in = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				StringBuffer sb = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String content = sb.toString();
				Scanner s = new Scanner(content);
				s.useDelimiter("var main_url = '"); s.next();
				s.useDelimiter("'"); s.next();
				String new_url = s.next();
				currentUrl = new URL(new_url);
			} catch (NoSuchElementException e) {
				throw new IOException("main_url not found in page");
			} finally {
				if (in != null) {
					try { in.close(); } catch (IOException ex) {}
				}
				if (conn != null)
					conn.disconnect();
			}
		}
		return currentUrl;
	}	



	/**
	 * Takes a uri and a base folder, and creates an absolute URI from them
	 * if the uri is relative.
	 * @throws URISyntaxException 
	 */
	private static URI resolveUri(URI aUri, String aFolderUri) throws URISyntaxException {
		URI playlistUri = aUri;
		if(playlistUri != null) {
			// Null, empty or absolute uris are returned unchanged.
			if(!TextUtils.isEmpty(playlistUri.toString()) && !playlistUri.isAbsolute()) {
				//build off the base uri structure
				String chunkuri = playlistUri.toString();
				//append this onto the parallel directory, or replace the path when root-relative
				if(!chunkuri.startsWith("/") && !aFolderUri.endsWith("/"))
					aFolderUri += "/";
				playlistUri = chunkuri.startsWith("/") ? new URI(aFolderUri).resolve(playlistUri) : new URI(aFolderUri + chunkuri);
			}			
		}
		return playlistUri;
	}
	
	
	/**
	 * Builds the base URL (the url without its last path segment) that relative
	 * entries in the manifest are resolved against.
	 */
		private static String getBaseUrl(URL uri) {
			// get base uri path
			String path = uri.getPath(); 
			if (path != null && !TextUtils.isEmpty(path)) {
				// "/a/b/master.m3u8" gives "/a/b", and "/x.m3u8" gives "".
				int extIndex = path.lastIndexOf("/");
				path = path.substring(0, extIndex);
			} else {
				path = "";
			}
			
			String baseUri = path;
			
			try {
				
				// Query and fragment are always dropped. If the URI constructor rejects the parts,
				// the fallback builds the string by hand, without user info.
				URI basepath = new URI(uri.getProtocol(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, null, null);
				baseUri = basepath.toString();
			} catch (final URISyntaxException uriEx) {
				StringBuilder basepath = new StringBuilder();
				basepath.append(uri.getProtocol());
				basepath.append("://");
				basepath.append(uri.getHost());
				if(uri.getPort() != -1) {
					basepath.append(':');
					basepath.append(uri.getPort());
				} 
				basepath.append(path);
				baseUri = basepath.toString();
	 
			}		
			return baseUri;
		}
		/**
		 * Pairs the stream to parse with its DAI document, which is null when the response was
		 * plain m3u8.
		 */
		private static class ParsedStream {
			final BufferedInputStream stream;
			final VirtuosoDAI dai;

			public ParsedStream(BufferedInputStream stream, VirtuosoDAI dai) {
				this.stream = stream;
				this.dai = dai;
			}
		}
}

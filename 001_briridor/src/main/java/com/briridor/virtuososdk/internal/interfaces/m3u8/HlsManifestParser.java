package com.briridor.virtuososdk.internal.interfaces.m3u8;

import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;

/**
 * A streaming media manifest parser. Each instance of a parser will produce the following:
 * <pre>
 * * {@link IHlsPlaylistInfo} variant playlist presentation array
 * * {@link IHlsIFrameInfo} A representation of an i-frame presentation
 * * {@link Playlist} a parsed representation of the native M3U8 playlist presentation
 * * {@link IHlsMediaInfo} media presentation info
 * * {@link IHlsManifest} a presentation of the desired HTTP requests to be performed in order to fully download a parsed playlist presentation identified by the information above
 * </pre>
 */
public final class HlsManifestParser {

	/**
	 * Callbacks for each stage of a parse. The manifest download returns new playlist contents,
	 * then come the parsed manifest, the playlist, i-frame and media results, errors, and a DAI
	 * document.
	 */
	public interface M3u8ParserObserver {
		public void onManifestDownloadComplete(String playlistFileName, String newPlaylistFileContents);		
		public void onManifestParseComplete(IHlsManifest manifest);
		public void onPlaylistParseComplete(IHlsMediaInfo[] playlistMedia, IHlsPlaylistInfo[] playlistInfo, IHlsIFrameInfo[] iframeInfo, Playlist parserPlaylist, String subfolder);
        void onError(int errorCode, String errorMessage);
        void onDAIDocument(VirtuosoDAI VirtuosoDAI);
	}

	// non-instantiable
	private HlsManifestParser(){}

}

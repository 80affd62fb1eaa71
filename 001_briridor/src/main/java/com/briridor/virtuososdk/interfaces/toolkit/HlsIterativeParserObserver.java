/*
 * Drives an iterative HLS parse in which each parsed manifest decides what gets parsed next. When
 * a master playlist is parsed, it chooses one variant by codec and bitrate and queues the matching
 * audio and subtitle renditions. In fast-play mode it also queues extra variants. It records which
 * manifest URLs belong to the download set and which to the fast-play set, then hands the chosen
 * variant straight to parseNextManifest. Subclasses then call continueProcessing to drain the
 * queues. All progress lives in the shared VirtuosoManifestProcessorState passed to the
 * constructor, so every callback reads and changes the same lists and sets.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsIFrameInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base observer class for iterative parsing implementations
 */
public abstract class HlsIterativeParserObserver implements HlsManifestParser.M3u8ParserObserver 
{
	/**
	 * Mutable progress of one manifest walk. The queues list what still needs parsing, and the two
	 * URL sets let later callbacks tell whether a manifest belongs to the download or to fast
	 * play.
	 */
	public static class VirtuosoManifestProcessorState
	{
		public final HLSAssetBuilder.HLSAssetParams assetParams;
		public boolean holdLock;	
		public String topLevelManifestUrl;
		public Map<String,String> topLevelManifestStringMap;
		public IEngVSegmentedFile fromFile;
		public VirtuosoDAI daiDocument;
		public List<IHlsMediaInfo> mediaInfoToParse;
		public List<IHlsIFrameInfo> iframeInfoToParse;
		public List<IHlsPlaylistInfo> fastPlaylistsToParse;
		public Set<String> downloadManifestUrls;
		public Set<String> fastPlayManifestUrls;
		public String codecs;
		public String[] formats;
		/**
		 * Stays -1 until onPlaylistParseComplete picks a variant, and then holds that variant's
		 * bandwidth.
		 */
		public int selectedBitRate = -1 ;
		
		public VirtuosoManifestProcessorState(HLSAssetBuilder.HLSAssetParams assetParams, String codecs)
		{
			this.assetParams = assetParams;
			this.codecs = codecs;
			this.mediaInfoToParse = new ArrayList<>();
			this.iframeInfoToParse = new ArrayList<>();
			this.topLevelManifestStringMap = new HashMap<>();
			this.fastPlaylistsToParse = new ArrayList<>();
			this.downloadManifestUrls = new HashSet<>();
			this.fastPlayManifestUrls = new HashSet<>();
			this.formats = null;
			this.fromFile = null;
			this.daiDocument = null;
			holdLock = false;
				
		}
	}
	
	protected  VirtuosoManifestProcessorState state;
	
	protected abstract boolean isLanguageAllowed(String lang, boolean subtitles);
	
	protected abstract boolean isCodecAllowed(String codec);
	
	protected abstract void parseNextManifest(VirtuosoManifestProcessorState state, URL url, int manifesttype, String subFolder, Object infoObject);

	protected abstract void manifestCompleted(ISegmentedAssetFromParserObserver observer, IEngVSegmentedFile from, int errorCode, boolean fromFile, boolean fastPlay);
	
	public HlsIterativeParserObserver(VirtuosoManifestProcessorState currentState)
	{
		state = currentState;
	}
	
	/**
	 * @return boolean true if continuing to enqueue, false if no more to enqueue
	 */
	protected boolean continueProcessing()
	{
		// Returns false only when all three queues are empty. Otherwise it takes the head of each
		// non-empty queue, so one call can start up to three parses.
		if(state.mediaInfoToParse.isEmpty() &&
				state.iframeInfoToParse.isEmpty() &&
				state.fastPlaylistsToParse.isEmpty())
		{
			return false;
		}
		
		if(!state.mediaInfoToParse.isEmpty())
		{
			IHlsMediaInfo info = state.mediaInfoToParse.get(0); 
			// The item is removed before its URL is converted, so an entry with a malformed URL is
			// logged and dropped rather than retried.
			state.mediaInfoToParse.remove(0);
			URL url = null;
			try
			{
				if(info.getURI() != null &&
						!TextUtils.isEmpty(info.getURI().toString()))
				{
					// A rendition with a null or empty URI is still passed on, with a null URL.
					url = info.getURI().toURL();
				}
				
				parseNextManifest(state, url, info.getManifestType(), info.getSubFolder(), info);
			}
			catch(MalformedURLException e)
			{
				CnCLogger.Log.e("Invalid ext-x-media URL", e);
			}
		}
		
		if(!state.iframeInfoToParse.isEmpty())
		{
			IHlsIFrameInfo ifi = state.iframeInfoToParse.get(0); 
			state.iframeInfoToParse.remove(0);
			URL url = null;
			try
			{
				if(!TextUtils.isEmpty(ifi.getUri().toString()))
				{
					url = ifi.getUri().toURL();
				}
				
				// Passes manifest type 8 together with the subfolder built from the resolution.
				parseNextManifest(state, url, 8, ifi.getSubfolder(), ifi);
			}
			catch(MalformedURLException e)
			{
				CnCLogger.Log.e("Invalid ext-x-iframe-stream-inf URL", e);
			}
		}
		
		if(!state.fastPlaylistsToParse.isEmpty())
		{
			IHlsPlaylistInfo pi = state.fastPlaylistsToParse.get(0);
			state.fastPlaylistsToParse.remove(0);
			URL url = null;
			try {
				if(!TextUtils.isEmpty(pi.getURI().toString()))
				{
					url = pi.getURI().toURL();
				}
				// The URL is recorded before parsing starts, so when this manifest's parse
				// completes, onPlaylistParseComplete finds it in fastPlayManifestUrls.
				state.fastPlayManifestUrls.add(url.toString());
				parseNextManifest(state, url, 2, null, pi);
			} catch (MalformedURLException e) {
				CnCLogger.Log.e("Invalid playlist for fastplay at line: " + pi.getLine(), e);
			}
		}
		
		return true;
	}
	
	@Override
	public void setHoldLock(boolean hold)
	{
		state.holdLock = hold;
	}
	
	@Override
	public void onPlaylistParseComplete(final IHlsMediaInfo[] mediaInfo, final IHlsPlaylistInfo[] playlistInfo, final IHlsIFrameInfo[] iframeInfo, Playlist pl, String manifestUrl) 
	{
	
		// Pending renditions from an earlier master parse are discarded and rebuilt from this
		// manifest's media entries.
		state.mediaInfoToParse.clear();
		
		IHlsPlaylistInfo downloadPlaylistInfo = null;
		IHlsPlaylistInfo fallbackPlaylistInfo = null;
		IHlsPlaylistInfo selectedPlaylistInfo = null;
		
		boolean topLevel = false;
		if(state.topLevelManifestUrl != null &&
				state.topLevelManifestUrl.equals(manifestUrl))
		{
			topLevel = true;
		}
		
		// Extra fast-play variants are chosen only from the top-level manifest. Renditions are
		// tagged for fast play whenever the parsed manifest's own URL is already in the fast-play
		// set.
		boolean fastplay = state.assetParams.fastPlay && topLevel;
		boolean fastPlayManifest = state.assetParams.fastPlay && state.fastPlayManifestUrls.contains(manifestUrl);
		
		// Only the top-level manifest and URLs queued earlier for download add their renditions
		// and chosen variant to the download set.
		boolean download = topLevel || state.downloadManifestUrls.contains(manifestUrl);
		
		IHlsPlaylistInfo fastQualityLow = null;
		IHlsPlaylistInfo fastQualityFallback = null;
		IHlsPlaylistInfo fastQualityHigh = null;
		
		
		
		for ( IHlsPlaylistInfo info : playlistInfo )
		{
			if(isCodecAllowed(info.getCodecs()))
			{
				// The first variant whose bandwidth equals the target is taken. Without fast play
				// the loop stops there. With fast play it keeps going only to collect the
				// fast-play picks, and fallback and selected stop changing once a match is found.
				if(downloadPlaylistInfo == null)
				{
					if(info.getBandWidth() == state.assetParams.videoBitrate)
					{
						downloadPlaylistInfo = info;
						if(!fastplay)
						{
							break;
						}
					}
					
					// Fallback is the highest bandwidth strictly below the target. Selected is the
					// lowest bandwidth overall. For a 2,000,000 target and variants of 800,000,
					// 1,500,000 and 3,000,000, fallback is 1,500,000 and selected is 800,000.
					if(fallbackPlaylistInfo == null ||
							info.getBandWidth() > fallbackPlaylistInfo.getBandWidth())
					{
						if(info.getBandWidth() < state.assetParams.videoBitrate)
						{
							fallbackPlaylistInfo = info; 
						}
					}
					
					if(selectedPlaylistInfo == null || info.getBandWidth() < selectedPlaylistInfo.getBandWidth())
					{
						selectedPlaylistInfo = info;
					}
				}
				
				if(fastplay)
				{
					// fastQualityLow holds the first allowed variant in list order,
					// fastQualityHigh the highest bandwidth, and fastQualityFallback the lowest.
					if(fastQualityLow == null)
					{
						fastQualityLow = info;
					}
					
					if(fastQualityHigh == null || 
							info.getBandWidth() > fastQualityHigh.getBandWidth())
					{
						fastQualityHigh = info;
					}
					
					if(fastQualityFallback == null || 
							info.getBandWidth() < fastQualityFallback.getBandWidth())
					{
						fastQualityFallback = info;
					}
				}
			
			}
		}
		
		
		
		if(downloadPlaylistInfo == null )
		{
			// Fallback is preferred over the lowest variant. With a 500,000 target and the
			// variants above, no fallback exists, so the 800,000 variant is downloaded.
			downloadPlaylistInfo = fallbackPlaylistInfo != null ? fallbackPlaylistInfo : selectedPlaylistInfo;
		}
		
		// If we still don't have anything selected then its time to bail!.  No surviving codecs.
		if(downloadPlaylistInfo == null)
		{
			if(state.formats != null && state.formats.length > 0)
			{
				// Error code 3 is used in both cases. The message names the requested formats only
				// when some were given.
				onError(3, "no streams match desirec codecs: " + TextUtils.join(",", state.formats));
			}
			else
			{
				onError(3, "manifest contains no playlists");
			}
				
			return; // nothing more to do.
		}
		
		// note selected bitrate
		state.selectedBitRate = downloadPlaylistInfo.getBandWidth();
		
		if(fastplay)	// add to list of fastplay playlists?
		{
			// add the first, highest and lowest allowed playlists, skipping duplicates
			if(fastQualityLow !=null && fastQualityLow != downloadPlaylistInfo)
			{
				state.fastPlaylistsToParse.add(fastQualityLow);
			}
			
			if(fastQualityHigh!= null && 
					fastQualityHigh != downloadPlaylistInfo &&
					fastQualityHigh != fastQualityLow)
			{
				state.fastPlaylistsToParse.add(fastQualityHigh);
			}
			
			if(fastQualityFallback != null &&
					fastQualityFallback != downloadPlaylistInfo &&
					fastQualityFallback != fastQualityLow &&
					fastQualityFallback != fastQualityHigh)
			{
				state.fastPlaylistsToParse.add(fastQualityFallback);
			}
			
			// A fast-play pick that is the download variant itself is not queued twice. Its URL is
			// still added so its parse is treated as fast play.
			if(fastQualityLow == downloadPlaylistInfo || 
					fastQualityHigh == downloadPlaylistInfo ||
					fastQualityFallback == downloadPlaylistInfo)
			{
				state.fastPlayManifestUrls.add(downloadPlaylistInfo.getURI().toString());
			}
		}
		
		// now find media to parse.
		for(IHlsMediaInfo info : mediaInfo)
		{
			if("subtitles".equalsIgnoreCase(info.getType()))
			{
				// A subtitle rendition is kept only when the chosen variant names a subtitle group
				// that matches the rendition's group ID, ignoring case, and the language is
				// allowed.
				if(!TextUtils.isEmpty(downloadPlaylistInfo.getSubtitleGroup()) &&
						downloadPlaylistInfo.getSubtitleGroup().equalsIgnoreCase(info.getGroupID()))
				{
					if(isLanguageAllowed(info.getLanguage(),true))
					{
						state.mediaInfoToParse.add(info);
						if(info.getURI() != null)
						{
							String uri = info.getURI().toString();
							if (download) {
								state.downloadManifestUrls.add(uri);
							}

							if (fastPlayManifest) {
								state.fastPlayManifestUrls.add(uri);
							}
						}
					}
				}
			}
			else if("audio".equalsIgnoreCase(info.getType()))
			{
				// An audio rendition is kept when any codec-allowed variant, not only the chosen
				// one, uses its group. The break adds each rendition at most once.
				if(isLanguageAllowed(info.getLanguage(), false)){

					// add first match only.
					for(IHlsPlaylistInfo pi : playlistInfo)
					{
						if(isCodecAllowed(pi.getCodecs()))
						{
							if(!TextUtils.isEmpty(pi.getAudioGroup()) &&
									pi.getAudioGroup().equalsIgnoreCase(info.getGroupID()))
							{
								state.mediaInfoToParse.add(info);

								// Renditions without a URI are still queued but are not added to
								// either URL set.
								if(info.getURI() != null)
								{
									String uri = info.getURI().toString();
									if (download) {
										state.downloadManifestUrls.add(uri);
									}

									if (fastPlayManifest) {
										state.fastPlayManifestUrls.add(uri);
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		
		if(download)
		{
			state.downloadManifestUrls.add(downloadPlaylistInfo.getURI().toString());
		}
		
		try
		{
			// The chosen variant is parsed at once, with type 2, instead of going through a queue.
			// A malformed URL ends the walk through manifestCompleted with no file and error code
			// 5.
			parseNextManifest(state, downloadPlaylistInfo.getURI().toURL(), 2, null, downloadPlaylistInfo);
		}
		catch(MalformedURLException e)
		{
			manifestCompleted(state.assetParams.assetObserver, null, 5, false, state.assetParams.fastPlay);
		}
	
	}
	
	@Override
	public void onManifestDownloadComplete(String manifestUrl, String manifest) 
	{
		// Only the top-level manifest's raw text is cached, keyed by its URL. All other downloads
		// are ignored here.
		if(state.topLevelManifestUrl != null && state.topLevelManifestUrl.equals(manifestUrl.toString()))
		{
			state.topLevelManifestStringMap.put(state.topLevelManifestUrl, manifest);
		}
	}

	/**
	 * Called when daidocument is discovered.  Stores the discovered document.
	 */
	@Override
	public void onDAIDocument(VirtuosoDAI doc) {
		state.daiDocument = doc;
	}
}

/*
 * Drives a step-by-step walk through an HLS manifest tree. When a playlist listing variants has
 * been parsed, it picks one variant by bitrate and allowed codecs, queues the matching subtitle
 * and audio renditions and, for fast play, up to three extra variants, then starts parsing the
 * chosen variant. All progress lives in a shared VirtuosoManifestProcessorState, whose URL sets
 * mark which manifests belong to the download and which to fast play, so later callbacks can tell
 * them apart. Subclasses supply the parse launch, the codec and language filters and the
 * completion handler, while continueProcessing takes the next queued items and reports whether any
 * were left.
 */
package com.briridor.virtuososdk.manifestparsing;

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

public abstract class HlsIterativeParserObserver implements HlsManifestParser.M3u8ParserObserver {

    /**
     * Mutable progress shared by the callbacks of one parse; it starts with no selected bitrate
     * (-1), empty queues and URL sets, and formats, fromFile and daiDocument unset.
     */
    public static class VirtuosoManifestProcessorState {
        public final HLSAssetBuilder.HLSAssetParams assetParams;
        public String codecs;

        /**
         * Bandwidth of the variant chosen in onPlaylistParseComplete; stays -1 until a variant is
         * picked, and also when none qualifies.
         */
        public int selectedBitRate;
        /**
         * Compared by string equality with each callback's URL to detect the top-level manifest;
         * while null, no URL counts as top level.
         */
        public String topLevelManifestUrl;
        /**
         * Only read here, to build the error message when no variant passes the codec filter.
         */
        public String[] formats;
        public boolean addedToQueue;
        public PermissionResult permissionResult;
        public IEngVSegmentedFile fromFile;
        public VirtuosoDAI daiDocument;
        /**
         * This list, iframeInfoToParse and fastPlaylistsToParse are work queues that
         * continueProcessing drains head first, one entry from each per call.
         */
        public List<IHlsMediaInfo> mediaInfoToParse;
        public List<IHlsIFrameInfo> iframeInfoToParse;
        public Map<String,String> topLevelManifestStringMap;
        public List<IHlsPlaylistInfo> fastPlaylistsToParse;
        /**
         * A URL enters this set when the manifest that listed it was already a member, starting
         * from the top level.
         */
        public Set<String> downloadManifestUrls;
        /**
         * Membership here only counts while the asset params support fast play.
         */
        public Set<String> fastPlayManifestUrls;
        public boolean downloadRequestedEventCreated;
        public VirtuosoManifestProcessorState(HLSAssetBuilder.HLSAssetParams param, String codecs) {
            this.selectedBitRate = -1;
            this.addedToQueue = false;
            this.permissionResult = null;
            this.downloadRequestedEventCreated = false;
            this.assetParams = param;
            this.codecs = codecs;
            this.mediaInfoToParse = new ArrayList<>();
            this.iframeInfoToParse = new ArrayList<>();
            this.topLevelManifestStringMap = new HashMap<>();
            this.fastPlaylistsToParse = new ArrayList<>();
            this.downloadManifestUrls = new HashSet<>();
            this.fastPlayManifestUrls = new HashSet<>();
            this.formats = null;
            fromFile = null;
            daiDocument = null;
        }
    }

    protected VirtuosoManifestProcessorState state;

    public HlsIterativeParserObserver(VirtuosoManifestProcessorState state) {
        this.state = state;
    }


    /**
     * Chooses the variant to download, fills the rendition and fast play queues, then passes the
     * chosen variant to parseNextManifest; failures go to onError or manifestCompleted instead.
     */
    @Override
    public void onPlaylistParseComplete(IHlsMediaInfo[] mediaInfo, IHlsPlaylistInfo[] playlists, IHlsIFrameInfo[] iframes, Playlist returnedPlaylist, String url) {

        // Cleared first so renditions left from an earlier manifest are not parsed again; an error
        // return below leaves it empty.
        state.mediaInfoToParse.clear();
        // A download manifest is the top level or a URL registered by its parent; both fast play
        // flags are false whenever the asset params lack fast play support.
        boolean isTopLevel = state.topLevelManifestUrl != null && state.topLevelManifestUrl.equals(url);
        boolean isFastPlayAndTopLevel = state.assetParams.supportsFastPlay() && isTopLevel;
        boolean isFastPlayManifest = state.assetParams.supportsFastPlay() && state.fastPlayManifestUrls.contains(url);

        boolean isDownloadManifest = isTopLevel || state.downloadManifestUrls.contains(url);

        IHlsPlaylistInfo playlistToDL = null;
        IHlsPlaylistInfo highestLessThanDesired = null;
        IHlsPlaylistInfo lowestPlaylistAvailable = null;
        IHlsPlaylistInfo firstFastPlaylist = null;
        IHlsPlaylistInfo highestFastPlaylist = null;
        IHlsPlaylistInfo lowestFastPlaylist = null;

        // Variants with disallowed codecs are skipped entirely, so they can neither be chosen nor
        // serve as fast play candidates.
        for ( IHlsPlaylistInfo info : playlists) {
            if (!isCodecAllowed(info.getCodecs())) {
                continue;
            }
            // Selection candidates are tracked only until an exact bitrate match; after that,
            // later variants feed only the fast play trackers.
            if (playlistToDL == null) {
                if (info.getBandWidth() == state.assetParams.getDesiredVideoBitrate()) {
                    playlistToDL = info;
                    // Without fast play on the top-level manifest the match is all that is needed,
                    // so the loop ends; otherwise it runs on so every variant reaches the fast
                    // play trackers.
                    if (!isFastPlayAndTopLevel) {
                        break;
                    }
                }
                if (highestLessThanDesired == null || info.getBandWidth() > highestLessThanDesired.getBandWidth()) {
                    if (info.getBandWidth() < state.assetParams.getDesiredVideoBitrate()) {
                        highestLessThanDesired = info;
                    }
                }
                if (lowestPlaylistAvailable == null || info.getBandWidth() < lowestPlaylistAvailable.getBandWidth()) {
                    lowestPlaylistAvailable = info;
                }
            }
            if (isFastPlayAndTopLevel) {
                if (firstFastPlaylist == null) {
                    firstFastPlaylist = info;
                }
                if (highestFastPlaylist == null || info.getBandWidth() > highestFastPlaylist.getBandWidth()) {
                    highestFastPlaylist = info;
                }
                if (lowestFastPlaylist == null || info.getBandWidth() < lowestFastPlaylist.getBandWidth()) {
                    lowestFastPlaylist = info;
                }
            }
        }

        // Fallback order is exact match, then the highest bitrate below the desired one, then the
        // lowest available. Example: desired 2000000 with 800000, 1500000 and 3000000 picks
        // 1500000; desired 500000 picks 800000, since nothing lies below it.
        if (playlistToDL == null) {
            playlistToDL = highestLessThanDesired != null ? highestLessThanDesired : lowestPlaylistAvailable;
        }
        // Still null only when no variant passed the codec filter, including an empty list; error
        // 3 is reported and nothing is queued or parsed.
        if (playlistToDL == null) {
            if (state.formats != null && state.formats.length > 0) {
                onError(3, "no streams match desirec codecs: " + TextUtils.join(",", state.formats));
            } else {
                onError(3, "manifest contains no playlists");
            }
            return;
        }
        state.selectedBitRate = playlistToDL.getBandWidth();
        // save off the to be loaded fastplay playlists, we support three: first, highest and lowest
        if (isFastPlayAndTopLevel) {
            // Each candidate is queued once and never when it is the chosen variant. Example:
            // 800000, 1500000 and 3000000 listed in that order with 1500000 chosen queue 800000 as
            // first and 3000000 as highest; lowest equals first and is skipped.
            if (firstFastPlaylist != null && firstFastPlaylist != playlistToDL) {
                state.fastPlaylistsToParse.add(firstFastPlaylist);
            }
            if (highestFastPlaylist != null && highestFastPlaylist != playlistToDL && highestFastPlaylist != firstFastPlaylist) {
                state.fastPlaylistsToParse.add(highestFastPlaylist);
            }
            if (lowestFastPlaylist != null && lowestFastPlaylist != playlistToDL && lowestFastPlaylist != firstFastPlaylist && lowestFastPlaylist != highestFastPlaylist) {
                state.fastPlaylistsToParse.add(lowestFastPlaylist);
            }
            // A chosen variant that is also a fast play candidate is not queued again, so its URL
            // is marked as fast play here instead.
            if (firstFastPlaylist == playlistToDL || highestFastPlaylist == playlistToDL || lowestFastPlaylist == playlistToDL) {
                state.fastPlayManifestUrls.add(playlistToDL.getURI().toString());
            }
        }
        // no error, save off ext-x-media entries to parse later

        for (IHlsMediaInfo m : mediaInfo) {
            // Subtitle renditions need the chosen variant's subtitle group and an allowed
            // language; one without a URI is still queued but registers no URL.
            if ("subtitles".equalsIgnoreCase(m.getType()) && !TextUtils.isEmpty(playlistToDL.getSubtitleGroup()) && playlistToDL.getSubtitleGroup().equalsIgnoreCase(m.getGroupID())) {
                if (isLanguageAllowed(m.getLanguage(), true)) {
                    state.mediaInfoToParse.add(m);
                    if (m.getURI() != null) {
                        String uri = m.getURI().toString();
                        if (isDownloadManifest) {
                            state.downloadManifestUrls.add(uri);
                        }
                        if (isFastPlayManifest) {
                            state.fastPlayManifestUrls.add(uri);
                        }
                    }
                }
            } else if ("audio".equalsIgnoreCase(m.getType()) && isLanguageAllowed(m.getLanguage(), false)) {
                // Audio renditions are kept when any allowed variant, not only the chosen one,
                // references their group; the break queues each rendition at most once.
                for (IHlsPlaylistInfo info : playlists) {
                    if (isCodecAllowed(info.getCodecs()) && !TextUtils.isEmpty(info.getAudioGroup()) && info.getAudioGroup().equalsIgnoreCase(m.getGroupID())) {
                        state.mediaInfoToParse.add(m);
                        if (m.getURI() != null) {
                            String uri = m.getURI().toString();
                            if (isDownloadManifest) {
                                state.downloadManifestUrls.add(uri);
                            }
                            if (isFastPlayManifest) {
                                state.fastPlayManifestUrls.add(uri);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // parse the selected playlist next

        try {
            // The chosen variant inherits download membership before its parse starts with type 2
            // and the variant as the info object.
            if (isDownloadManifest) {
                state.downloadManifestUrls.add(playlistToDL.getURI().toString());
            }
            parseNextManifest(state, playlistToDL.getURI().toURL(), 2, null, playlistToDL);
        } catch (MalformedURLException e) {
            // A URI that cannot become a URL ends the asset with error 5 and no file.
            manifestCompleted(state.assetParams.assetObserver, null, 5, false, state.assetParams.supportsFastPlay());
        }

    }

    /**
     * Only the top-level manifest's raw text is kept; downloads of other URLs are ignored here.
     */
    @Override
    public void onManifestDownloadComplete(String url, String manifest) {
        // if this was the top level manifest then save it off
        if (state.topLevelManifestUrl != null && state.topLevelManifestUrl.equals(url.toString())) {
            state.topLevelManifestStringMap.put(state.topLevelManifestUrl, manifest);
        }

    }

    @Override
    public void onDAIDocument(VirtuosoDAI daiDocument) {
        state.daiDocument = daiDocument;
    }
    /**
     * Sets up the next elements to parse.
     * @return true if there were more elements to parse
     */
    protected boolean continueProcessing() {
        // Done only when all three queues are empty on entry, so true is returned even if every
        // dispatched URL turns out malformed.
        boolean parsingDone = (state.mediaInfoToParse.isEmpty() && state.iframeInfoToParse.isEmpty() && state.fastPlaylistsToParse.isEmpty());

        if (!parsingDone) {
            // One entry from each non-empty queue is dispatched per call, so up to three parses
            // can start from a single call.
            if (!state.mediaInfoToParse.isEmpty()) {
                IHlsMediaInfo nextInfo = state.mediaInfoToParse.get(0);
                state.mediaInfoToParse.remove(0);
                try {
                    // A missing or empty URI becomes a null URL, passed with the rendition's own
                    // manifest type and subfolder.
                    parseNextManifest(state, (nextInfo.getURI() == null || TextUtils.isEmpty(nextInfo.getURI().toString())) ? null : nextInfo.getURI().toURL(), nextInfo.getManifestType(), nextInfo.getSubFolder(), nextInfo);
                } catch (MalformedURLException e) {
                    CnCLogger.Log.e("Invalid ext-x-media URL",e);
                }
            }
            if (!state.iframeInfoToParse.isEmpty()) {
                IHlsIFrameInfo nextInfo = state.iframeInfoToParse.get(0);
                state.iframeInfoToParse.remove(0);
                try {
                    parseNextManifest(state, (TextUtils.isEmpty(nextInfo.getUri().toString())) ? null : nextInfo.getUri().toURL(), 8, nextInfo.getSubfolder(), nextInfo);
                } catch (MalformedURLException e) {
                    CnCLogger.Log.e("Invalid ext-x-iframe-stream-inf URL",e);
                }
            }
            if (!state.fastPlaylistsToParse.isEmpty()) {
                IHlsPlaylistInfo nextInfo = state.fastPlaylistsToParse.get(0);
                state.fastPlaylistsToParse.remove(0);
                try {
                    URL urlToParse = (TextUtils.isEmpty(nextInfo.getURI().toString())) ? null : nextInfo.getURI().toURL();
                    // Registered before the parse starts, so any callback for this URL already
                    // finds it in the fast play set.
                    state.fastPlayManifestUrls.add(urlToParse.toString());
                    parseNextManifest(state, urlToParse, 2, null, nextInfo);
                } catch (MalformedURLException e) {
                    CnCLogger.Log.e("Invalid playlist for fastplay at line: " + nextInfo.getLine(), e);
                }

            }
        }
        return !parsingDone;
    }

    /**
     * Starts the parse of a URL; receives the shared state plus the type, subfolder and info
     * object chosen above.
     */
    abstract protected void parseNextManifest(VirtuosoManifestProcessorState state, URL url, int manifestType, String subfolder, Object info);

    abstract protected boolean isCodecAllowed(String codecs);

    /**
     * The flag is true for subtitle renditions and false for audio ones.
     */
    abstract protected boolean isLanguageAllowed(String language, boolean subtitles);

    abstract protected void manifestCompleted(ISegmentedAssetFromParserObserver dispatcher, IEngVSegmentedFile fromFile, int err, boolean downloadOnly, boolean allowFastPlay);

}

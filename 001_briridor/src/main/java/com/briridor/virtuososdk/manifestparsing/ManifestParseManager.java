/*
 * Turns HLS, MPEG-DASH and Smooth Streaming manifests into segmented-file assets, moves each
 * asset's download status through parsing, and reports the outcome to observers. Every entry point
 * first sets status -2, runs a parser, hands the result to a populate task, then settles the
 * status and calls finishManifest. For an HLS asset with status 0, finishManifest writes local
 * copies of the manifest (saved, generated and fast-play) before it starts ad handling or calls
 * the asset observer. HLS parsing is iterative: a shared state object is carried across one
 * HlsManifestObserver per playlist until continueProcessing() reports nothing left. Joining the
 * download queue goes through queueForPermission, which blocks the calling thread until the queue
 * answers.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.hlsm3u8.impl.M3u8ParseUtils;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okio.Okio;
import okio.Sink;

/**
 * One injected instance serves all parses. It also acts as the DownloadStartObserver handed to the
 * DASH and HSS populate tasks, so their call to signalDownloadReady lands in queueForPermission
 * here.
 */
@Singleton
public class ManifestParseManager implements IManifestParseManager, DownloadStartObserver
{

    private Context context;
    private String authority;
    private IInternalSettings settings;
    private IInternalAssetManager assetManager;
    private IEngVAdParserManager adManager;
    
    /**
     * Null when no background processing manager exists at construction. queueForPermission checks
     * for null before calling it; the populate tasks receive it as is.
     */
    private IManifestParserObserver manifestParserObserver;
    /**
     * Read once in the constructor, so a later change to the ads setting is not seen by this
     * instance. It gates both the ad refresh in finishManifest and the DAI step in
     * HlsManifestObserver.
     */
    private boolean adsEnabled;
    
    /**
     * Class constructor
     * @param context A valid context object for use throughout the manager class
     * @param authority The authority for access to the application's content providers
     * @param settings SDK settings for access SDK settings.
     * @param manager The asset manager reference.
     * @param adManager The Ad Parser Manager
     */
    @Inject
    public ManifestParseManager(@Named("ApplicationContext") Context context,
            @Named("AppAuthority") String authority,
            IInternalSettings settings,
            IInternalAssetManager manager,
            IEngVAdParserManager adManager)
    {
        this.context = context;
        this.authority = authority;
        this.settings = settings;
        this.assetManager = manager;
        this.adManager = adManager;

        // Use the background processing manager's parser observer, if one is available
        final IBackgroundProcessingManager mgr = CommonUtil.getBackgroundProcessingManager(context);
        // Without a manager, manifestParserObserver stays null and the willAddToQueue hook is
        // skipped.
        if(null != mgr) {
            manifestParserObserver = mgr.getManifestParserObserver();
        }
        adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
        
    }

    /**
     * Passes a null manifest string. No saved copy, no merge with downloaded tags and no fast-play
     * file come from this path, but a generated playlist is still built from the stored root rows
     * when they exist.
     */
    private void completeManifest(ISegmentedAssetFromParserObserver obs, IEngVSegmentedFile mpd, int status, boolean added, boolean showFastPlay)
    {
        finishManifest(obs, mpd, status, added, showFastPlay, null);
    }

    /**
     * Runs once at the end of every parse. The file and ad work applies only to a successful,
     * still-early asset; the observer step at the end runs whatever the status.
     */
    @SuppressWarnings("Recycle")
    private void finishManifest(
            ISegmentedAssetFromParserObserver obs,
            IEngVSegmentedFile mpd,
            int status,
            boolean added,
            boolean showFastPlay,
            String manifestString)
    {
        // Requires a non-null asset, status 0 and a download status of 2 or less. A failed parse
        // skips straight to the observer callback below.
        if(null != mpd && status == 0 && mpd.getDownloadStatus() <= 2) {
            // Keep a copy of the original manifest
            if(!TextUtils.isEmpty(manifestString)) {
                // The file name is appended straight onto getLocalBaseDir() with no separator
                // added, and the same holds for the other files written here.
                File original = new File(((ISegmentedAsset)mpd).getLocalBaseDir() + "original_manifest");
                try {
                    if (!original.exists()) {
                        original.createNewFile();
                    }
                    // Okio.sink(File) opens the file without append, so each parse replaces the
                    // earlier copy. An IOException is only printed and the method carries on.
                    Sink out = Okio.buffer(Okio.sink(original))
                            .writeUtf8(manifestString);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // We need the manifest so we can work on it
            Cursor c = null;
            // Builds the generated master playlist from the rows stored for this asset. Its lines
            // end in "\r\n" and its stream URIs hold a localhost placeholder.
            StringBuilder adEnabledBuilder = new StringBuilder();
            String newLine = "\r\n";
            // These indices point at the '\n' that ends a line, so inserts at index+1 land right
            // after that line. After the header, for example, "#EXTM3U\r\n" puts the last "\r\n"
            // at 7, so the index is 8 and inserts go at 9.
            int mediaTagStartIndex = 0;
            int contentListStartIndex = 0;
            int streamListEndIndex = 0;
            String firstStreamInf = null;
            List<String> mediaTags =  new ArrayList<>();


            try {
                // Column order line, lang, type, sub_folder matches the getString/getInt indexes 0
                // to 3 below. Sorting on type DESC puts rows with higher type values first, which
                // decides which stream-inf row becomes firstStreamInf.
                c = context.getContentResolver().query(
                        RootManifest.RootManifestColumns.CONTENT_URI(authority),
                        new String[] {
                                "line",
                                "lang",
                                "type",
                                "sub_folder"
                        },
                        "uuid=?",
                        new String[] {((IIdentifier)mpd).getUuid()},
                        "type DESC");
                // With no cursor or no rows the builder stays empty, and the length check below
                // skips the merge and the generated_manifest file.
                if(c != null && c.getCount() > 0)
                {
                    adEnabledBuilder.append("#EXTM3U").append(newLine);
                    contentListStartIndex = adEnabledBuilder.lastIndexOf(newLine) + 1;
                    while (c.moveToNext())
                    {
                        // check if the line is for a media tag
                        String line = c.getString(0);
                        // Stored media lines carry the placeholder URI_TAG, which is replaced with
                        // a URL-encoded local path. With subfolder "aud", type 3 and lang "en",
                        // the text "aud/" + authority + ".m3u8?type=3&lang=en&sub=aud" is encoded,
                        // so "/" becomes %2F, "?" %3F, "=" %3D and "&" %26.
                        if(line.startsWith("#EXT-X-MEDIA:")) {
                            //attach the localHost path.
                            String language = c.getString(1);
                            // Null language or subfolder become empty strings. An empty subfolder
                            // still gets a "/" appended, so its path starts with "/".
                            if(language == null) language = "";
                            String subfolder = c.getString(3);
                            if(subfolder == null) subfolder = "";
                            String subfolderPath = subfolder;
                            if(!subfolder.endsWith("/")) {
                                subfolderPath = subfolder + "/";
                            }
                            int type = c.getInt(2);
                            String urlEncoded = URLEncoder.encode(subfolderPath + authority + ".m3u8?type=" + type + "&lang=" + language + "&sub=" + subfolder, "UTF-8");
                            line = line.replace("URI_TAG", urlEncoded);
                            // Only type 3 media rows add their group-id to mediaTags. The merge
                            // below keeps an extra stream-inf only if its AUDIO group is in this
                            // list.
                            if(type == 3) {
                                mediaTags.add(M3u8ParseUtils.parseMediaInfLine(line).get("group-id"));
                            }

                        }
                        adEnabledBuilder.append(line).append(newLine);

                        // Each stream-inf row is followed by a placeholder URI that carries that
                        // row's type. streamListEndIndex then moves to the end of this URI line,
                        // so it always marks the end of the last stream pair.
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            // append the content file.
                            adEnabledBuilder.append( "{{REPLACE_WITH_LOCALHOST_PATH}}");
                            int contentType = c.getInt(2);
                            String suffix =  ".m3u8?type=" + contentType;
                            adEnabledBuilder.append(suffix).append(newLine);
                            streamListEndIndex = adEnabledBuilder.lastIndexOf(newLine) + 1;
                            // Keeps the first stream-inf seen. Its exact text is matched against
                            // the downloaded manifest to find the stream URI the extra variants
                            // must share.
                            if (firstStreamInf == null) {
                                firstStreamInf = line;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure part-way through is only logged. Whatever lines were already appended
                // are still written out below.
                CnCLogger.Log.e("problem retrieving root cursor", e);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            // media tags are inserted directly after the header
            mediaTagStartIndex = contentListStartIndex;

            if (adEnabledBuilder.length() > 0)  {

                // Now check the manifest we downloaded to insert all matching tags with a uri
                if(manifestString != null) {
                    // First pass: find the URI line that follows firstStreamInf in the downloaded
                    // text. If firstStreamInf is null no line equals it, uri stays null and no
                    // extra streams are added later.
                    String uri = null;
                    ArrayList<String> streamInfList = new ArrayList<>();
                    Scanner scanner = new Scanner(manifestString);
                    while(scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if(line.equals(firstStreamInf)) {
                            uri = scanner.nextLine();
                            break;
                        }
                    }
                    // A fresh Scanner restarts from the top for the second pass.
                    scanner = new Scanner(manifestString);
                    //If we have audio tags that we can keep, don't insert them again
                    while(scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if(line.equals(firstStreamInf)) {
                            //don't add first stream inf again
                            continue;
                        }
                        // Reading the next line consumes this variant's URI, so it is never
                        // examined as a tag. A variant is kept only if its URI equals the first
                        // stream's URI, its AUDIO group came from a type 3 row and its codecs pass
                        // isCodecAllowed.
                        if(line.startsWith("#EXT-X-STREAM-INF:")){
                            //once we reach this stage, the uri will follow
                            if(scanner.nextLine().equals(uri)) {
                                Map<String,String> values = M3u8ParseUtils.parseStreamInfLine(line);
                                boolean isAudioIncluded = mediaTags.contains(values.get("audio"));
                                boolean isCodecAllowed = isCodecAllowed(values.get("codecs"));
                                //This stream shares the first stream's uri, so it is listed as well
                                if(isAudioIncluded && isCodecAllowed) {
                                    streamInfList.add(line);
                                }
                            }
                        } else if(line.startsWith("#EXT-X-MEDIA:")) {
                            //This is a media tag!
                            Map<String,String> values = M3u8ParseUtils.parseMediaInfLine(line);
                            // Media tags with a URI are skipped because the stored rows already
                            // list them with local paths. Those without one, such as tags whose
                            // audio is muxed into the stream, are copied in.
                            String tagUri = "";
                            if(values.containsKey("uri")) tagUri = values.get("uri");
                            if(TextUtils.isEmpty(tagUri))
                            {
                                // Each insert goes to the same fixed position, so copied media
                                // tags end up in reverse order. streamListEndIndex grows by the
                                // inserted length so it still points at the end of the stream
                                // list.
                                adEnabledBuilder.insert(mediaTagStartIndex + 1, line + newLine);
                                if (streamListEndIndex != 0) streamListEndIndex = streamListEndIndex + line.length() + newLine.length();
                            }
                        } else if(line.startsWith("#EXT-X") && !line.startsWith("#EXT-X-STREAM-INF") && !line.startsWith("#EXTM3U"))
                        {
                            String tag = line + newLine;
                            // Inserted straight after the header and ahead of earlier copies, so
                            // these tags also come out reversed. Adding "#EXT-X-VERSION:4\r\n" (18
                            // chars) moves mediaTagStartIndex from 8 to 26, the '\n' ending that
                            // tag.
                            adEnabledBuilder.insert(contentListStartIndex + 1, tag);
                            mediaTagStartIndex = mediaTagStartIndex + tag.length();
                            if (streamListEndIndex != 0) streamListEndIndex = streamListEndIndex + tag.length();
                        }
                    }
                    // Needs both kept variants and a known end of the stream list. Each kept
                    // variant is appended after the last stored stream with the placeholder path
                    // and a fixed type of 2.
                    if(streamInfList.size() > 0 && streamListEndIndex != 0) {
                        StringBuilder tagsBuilder = new StringBuilder();
                        for(String infLine :streamInfList) {
                            tagsBuilder.append(infLine).append(newLine).append("{{REPLACE_WITH_LOCALHOST_PATH}}").append(".m3u8?type=2").append(newLine);
                        }
                        adEnabledBuilder.insert(streamListEndIndex+1, tagsBuilder.toString());
                    }
                }

                // Got string, now the new file
                File streamList = new File(((ISegmentedAsset)mpd).getLocalBaseDir() + "generated_manifest");
                try {
                    if (!streamList.exists()) {
                        streamList.createNewFile();
                    }
                    Sink out = Okio.buffer(Okio.sink(streamList))
                            .writeUtf8(adEnabledBuilder.toString());
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //Create a version of the manifest that points to local asset for fastplay
            if(showFastPlay && manifestString != null) {
                StringBuilder fastPlayBuilder = new StringBuilder();
                c = null;
                try
                {
                    //Check for segments matching where a local file path is available to the segment
                    c = context.getContentResolver().query(
                            FileSegment.SegmentColumns.CONTENT_URI(authority),
                            null,
                            "parentUuid=? AND isRaw=1 AND fileType=10",
                            new String[]{((IIdentifier) mpd).getUuid()},
                            null);
                    if (c != null && c.getCount() > 0) {

                        int urlIndex = c.getColumnIndex("assetUrl");
                        int fileIndex = c.getColumnIndex("filePath");
                        Map<String, String> urlMap = new HashMap<>();

                        // If two rows share an assetUrl, the later row's filePath wins.
                        while(c.moveToNext())
                        {
                            //The map here is the segment associated with the file path
                            urlMap.put(c.getString(urlIndex), c.getString(fileIndex));
                        }
                        Scanner scanner = new Scanner(manifestString);
                        while(scanner.hasNextLine())
                        {
                            String line = scanner.nextLine();
                            // Only lines that start with "http" and exactly match a stored
                            // assetUrl are rewritten as placeholder plus local path. Every line is
                            // re-terminated with "\r\n".
                            if(line.startsWith("http") && urlMap.containsKey(line)) {
                                fastPlayBuilder.append("{{REPLACE_WITH_LOCALHOST_PATH}}" + urlMap.get(line));
                            } else {
                                fastPlayBuilder.append(line);
                            }
                            fastPlayBuilder.append(newLine);
                        }

                    } else {
                        //Did not find any value, put the default
                        fastPlayBuilder = new StringBuilder(manifestString);
                    }

                    // An empty downloaded manifest leaves the builder empty, and no fast-play file
                    // is written.
                    if (fastPlayBuilder.length() > 0) {

                        // Got string, now the new file
                        File streamList = new File(((ISegmentedAsset) mpd).getLocalBaseDir() + "fastplay_manifest");
                        try {
                            if (!streamList.exists()) {
                                streamList.createNewFile();
                            }
                            Sink out = Okio.buffer(Okio.sink(streamList))
                                    .writeUtf8(fastPlayBuilder.toString());
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // no fast play manifest is written when the segment lookup fails
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }

            // Assets with ad support 1 get the ad refresh job rescheduled once their files are in
            // place.
            if(adsEnabled && mpd.adSupport() == 1)
            {
                AdRefreshWorker.reschedule(context);
            }

        }

        // Ad support 2 delays the observer until ad processing reports back. Both the success and
        // the error callback complete the observer and reschedule the refresh job, so the observer
        // gets its result on both paths.
        if(adsEnabled && status == 0 && added && null != mpd && mpd.adSupport() == 2)
        {
            VastProcessor.VastParserObserver vastObserver = new VastProcessor.VastParserObserver() {
                @Override
                public void onVastParseComplete(URL url, IEngVAsset engVAsset, List<IVideoAd> list) {
                    // Vmap default processor has been completed
                    if(null != obs) {
                        try {
                            obs.complete(mpd, status, added);
                        } catch (Exception ce) {
                            CnCLogger.Log.e("unable to perform callback", ce);
                        }
                    }

                    AdRefreshWorker.reschedule(context);
                }

                @Override
                public void onError(int code, String responseUrl, IEngVAsset baseAsset) {
                    // The ad error goes to the ad manager's observers before the asset observer is
                    // told that parsing is complete.
                    adManager.notifyObserverError(mpd, code, responseUrl);

                    // Vast check failed, start retry process
                    if(null != obs) {
                        try {
                            obs.complete(mpd, status, added);
                        } catch (Exception ce) {
                            CnCLogger.Log.e("unable to perform callback", ce);
                        }
                    }

                    AdRefreshWorker.reschedule(context);
                }
            };

            adManager.initiateAdsForAsset(mpd,vastObserver);
        } else {
            // On every other path the observer is called at once. An exception thrown by the
            // observer is logged so it cannot escape into the parser.
            if(null != obs) {
                try {
                    obs.complete(mpd, status, added);
                } catch (Exception e) {
                    CnCLogger.Log.e("unable to perform callback", e);
                }
            }
        }
    }

    /**
     * Status -2 is one of the two values queueForPermission accepts. updateFromParser stores the
     * change before parsing starts.
     */
    private void markAsParsing(@NonNull IEngVSegmentedFile mpd)
    {
        ((IEngVAsset)mpd).setDownloadStatus(-2);
        assetManager.updateFromParser(mpd);
    }

    /**
     * Used only by the DASH path. Writes an XML declaration and the manifest built by the populate
     * task, replacing any earlier generated_manifest.
     */
    private void writeGeneratedManifest(Context context, MPDPopulateTask mpdPopulator, IEngVSegmentedFile newMPD)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("\r\n");
        builder = mpdPopulator.buildManifestXml(context, builder, newMPD, null);

        File streamList = new File(((ISegmentedAsset)newMPD).getLocalBaseDir() + "generated_manifest");
        try {
            if (!streamList.exists()) {
                streamList.createNewFile();
            }
            Sink out = Okio.buffer(Okio.sink(streamList))
                    .writeUtf8(builder.toString());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks the calling thread on a latch until the queue's callback fires. await has no timeout,
     * so the method returns only after that callback or an interrupt. For a status other than 0 or
     * -2 it returns a PermissionResult with default fields and queues nothing.
     */
    @NonNull
    private PermissionResult queueForPermission(@NonNull final IEngVSegmentedFile mpd, @Nullable IQueue.IQueuedAssetPermissionObserver observer)
    {
        final PermissionResult permissionResult = new PermissionResult();
        final CountDownLatch latch = new CountDownLatch(1);
        // Place file in the queue and await permission response
        if (mpd.getDownloadStatus() == 0 || mpd.getDownloadStatus() == -2) {
            try {
                if( null != manifestParserObserver){
                    // The client hook runs before queueing. Anything it throws is logged and
                    // queueing still goes ahead.
                    manifestParserObserver.willAddToQueue(mpd,assetManager,context);
                }
            } catch (Exception e) {
                CnCLogger.Log.w("Exception thrown by client code in willAddToQueue: ", e);
            }
            try {
                IQueue.IQueuedAssetPermissionObserver addAssetObserver =
                        new IQueue.IQueuedAssetPermissionObserver() {
                            // Copies the queue's answer into the shared result and releases the
                            // latch. The caller's own permission observer is not called here; the
                            // parse methods call it later with these values.
                            @Override
                            public void onQueuedWithAssetPermission(
                                    boolean queued,
                                    boolean assetCreated,
                                    IAsset newAsset,
                                    int aAssetPermissionCode) {
                                //This method is an observer for when a parsed asset has been
                                //added to the queue
                                permissionResult.queued = queued;
                                permissionResult.permitted = assetCreated;
                                permissionResult.toAdd =  newAsset;
                                permissionResult.aAssetPermissionCode = aAssetPermissionCode;
                                latch.countDown();
                            }
                        };
                // Only whether a caller observer exists is passed on, as a flag. If add throws,
                // the exception is logged at debug level and the partly filled result is returned.
                assetManager.getDownloadQueue().add(mpd, addAssetObserver, observer!= null);
                latch.await();
            } catch (Exception e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.",e);
                }
            }
        }
        return permissionResult;
    }

    /**
     * Any status of -1 or below, such as the -2 set by markAsParsing, becomes 1 before the queue
     * is told parsing has finished. Failures are logged at debug level only.
     */
    private void markParseComplete(@NonNull IEngVSegmentedFile mpd) {
        try {
            if(mpd.getDownloadStatus() <= -1)
            {
                ((IEngVAsset) mpd).internalUpdateDownloadStatus(1);
            }
            assetManager.getDownloadQueue().setParseComplete(mpd);
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.",e);
            }
        }
    }

    /**
     * Checks if a given codec id is desired based on ISettings. If no audio codecs were set,
     * all codecs will return true
     *
     * @param codecName codec tag from master HLS manifest
     * @return true or false if codec is allowed
     */
    @Override
    public boolean isCodecAllowed(String codecName)
    {
        String[] audioFormats = settings.getAudioCodecsToDownload();
        if(null == audioFormats || audioFormats.length == 0) return true;
        boolean isAudioFormat = false;
        if(audioFormats != null && audioFormats.length > 0) {
            for(String format : audioFormats) {
                // Case-insensitive substring match. With settings {"MP4A"} and codecs
                // "avc1.4d401f,mp4a.40.2" the result is true. A null or empty codec string is
                // rejected whenever any formats are configured.
                if(!TextUtils.isEmpty(codecName) && (codecName.toLowerCase(Locale.US).contains(format.toLowerCase(Locale.US)))) {
                    isAudioFormat = true;
                    break;
                }
            }
        }
        return isAudioFormat;
    }

    @Override
    public boolean isLanguageAllowed(String lang, boolean isCaptions)
    {
        LanguageSettings langSettings = settings.getLanguageSettings();
        // Captions are checked against the closed-caption language rules, everything else against
        // the audio language rules.
        return isCaptions ? langSettings.ccLanguageAllowed(lang) : langSettings.audioLanguageAllowed(lang);
    }

    /**
     * Entry point for a new HLS asset. It seeds the shared state that every later playlist's
     * observer reads, marks the asset as parsing, and starts parsing at the top-level URL.
     */
    @Override
    public void virtuosoHLSFileFromManifestAsync(@NonNull final IEngVSegmentedFile mpd,
            @NonNull final HlsIterativeParserObserver.VirtuosoManifestProcessorState state,
            @Nullable final URL manifestUrl,
            final int streamType)
    {
        state.topLevelManifestUrl = manifestUrl.toString();
        state.formats = settings.getAudioCodecsToDownload();
        state.fromFile = mpd;
        markAsParsing(mpd);
        try {
            virtuosoHLSFileFromManifestAsync(state, manifestUrl, streamType, null, null);
        } catch (Exception e) {
            // If the parse throws, status becomes 21 unless it is already 20 or 21. The change is
            // stored through the DI helper's asset manager, and the exception is rethrown to the
            // caller.
            if(!(mpd.getDownloadStatus() == 21 || mpd.getDownloadStatus() == 20))
            {
                ((IEngVAsset) mpd).setDownloadStatus(21);

                IInternalAssetManager assetManager = CommonUtil.getDIAssetHelper().getAssetManager();
                assetManager.updateFromParser(mpd);
            }
            throw e;
        }
    }

    /**
     * Called for the top-level playlist and again from parseNextManifest for each later playlist.
     * Every call makes a new observer, and they all share the same state.
     */
    public void virtuosoHLSFileFromManifestAsync(
                @NonNull final HlsIterativeParserObserver.VirtuosoManifestProcessorState state,
                @Nullable final URL manifestUrl,
                final int streamType,
                String subfolder,
                @Nullable Object infoObj)
    {
        HlsIterativeParserObserver parserObserver = new HlsManifestObserver(state, this);
        parseHLSFromManifestAsync(parserObserver, manifestUrl, streamType, subfolder, infoObj);
    }

    @Override
    public void parseHLSFromManifestAsync(@NonNull HlsManifestParser.M3u8ParserObserver observer,
                                          @Nullable final URL manifestUrl,
                                          final int streamType,
                                          @Nullable String subfolder,
                                          @Nullable Object infoObj)
    {
        HLSManifestParser.parseManifest(manifestUrl, observer, streamType, subfolder, infoObj);
    }

    /**
     * DASH runs from parse to completion in this one call. Parser error codes 2 and 5 set status
     * 20 and other codes set 21; either way the observer gets the parser's error code and
     * added=false.
     */
    @Override
    public void virtuosoMPDFileFromManifest(@NonNull MPDAssetBuilder.MPDAssetParams params, @NonNull IEngVSegmentedFile mpd)
    {
        markAsParsing(mpd);
        MPDManifestParser.MPDParseResult result = MPDManifestParser.parseManifest(params.getManifestUrl(),settings.getMimeTypeSettings());
        int status = 0;

        if (result.isErrorResult()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Error on manifest parser - { error: " + result.getErrorCode() + ", msg:" + result.getErrorMsg() + "}");
            if(result.errorCode == 2 || result.errorCode == 5) {
                mpd.setDownloadStatus(20);
            } else {
                mpd.setDownloadStatus(21);
            }
            assetManager.updateFromParser(mpd);
            completeManifest(params.assetObserver, mpd, result.getErrorCode(), false, params.supportsFastPlay());
        } else {
            VirtuosoMediaPresentationDescription fastPlayManifest = null;
            VirtuosoMediaPresentationDescription downloadManifest = null;
            boolean res = true;
            try {
                VirtuosoMediaPresentationDescription manifest = result.getManifest();
                // A fast-play version is built only when the asset supports it. Both conversions
                // filter by the desired bitrates, the codec list and the language settings.
                if(params.supportsFastPlay()) {
                    fastPlayManifest = manifest.convertFastPlayManifest(params.getDesiredVideoBitrate(), params.getDesiredAudioBitrate(), settings.getAudioCodecsToDownload(), settings.getLanguageSettings());
                }
                downloadManifest = manifest.convert(params.getDesiredVideoBitrate(), params.getDesiredAudioBitrate(), settings.getAudioCodecsToDownload(), settings.getLanguageSettings());
            } catch (ParserException e) {
                String errMsg = "Invalid MPEG-DASH manifest";
                if(settings.getAudioCodecsToDownload() != null && settings.getAudioCodecsToDownload().length > 0) errMsg = "no streams match desirec codecs: " + TextUtils.join(",", settings.getAudioCodecsToDownload());
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Error on manifest parser - { error: 3, msg:" + errMsg + "}");
                mpd.setDownloadStatus(21);
                assetManager.updateFromParser(mpd);
                completeManifest(params.assetObserver, mpd, 3, false, params.supportsFastPlay());
                res = false;
            }
            if(res)
            {
                MPDPopulateTask mpdPopulator = new MPDPopulateTask(params, mpd, downloadManifest, fastPlayManifest);
                // Passing this as the start observer means the populate task queues the asset
                // through signalDownloadReady, and getPermissionResult returns that answer.
                mpdPopulator.configure(adManager, context, authority, settings, assetManager, "content://", "/content", this, manifestParserObserver);
                res = mpdPopulator.populateAsset();
                PermissionResult permissionResult = new PermissionResult();
                if(res){
                    writeGeneratedManifest(context, mpdPopulator, mpd);
                    // When queueing, markParseComplete moves status -2 to 1. When not queueing, a
                    // status still negative becomes 0 and the asset is flagged pending.
                    if(params.addToQueue()){
                        permissionResult = mpdPopulator.getPermissionResult();
                        markParseComplete(mpd);
                    } else if(mpd.getDownloadStatus() < 0) { //status has not been set by the populate
                        mpd.setDownloadStatus(0);
                        ((IEngVAsset)mpd).setPending(true);
                        assetManager.updateFromParser(mpd);
                    }
                    // Download status 19 is reported to the observer as status 8. The permission
                    // result then carries this asset and the code Integer.MAX_VALUE.
                    if(mpd.getDownloadStatus() == 19){
                        status = 8;
                        permissionResult.toAdd = mpd;
                        permissionResult.aAssetPermissionCode = Integer.MAX_VALUE;
                    }

                }

                // Last safeguard: a status still negative here becomes 21 with pending cleared, so
                // no asset is left in a parsing state.
                if(mpd.getDownloadStatus() < 0) {
                    CnCLogger.Log.w("MPD Download status not updated correctly at completion of parsing");
                    mpd.setDownloadStatus(21);
                    ((IEngVAsset)mpd).setPending(false);
                    assetManager.updateFromParser(mpd);
                }

                // added is true only when queueing was requested and the queue accepted the asset.
                completeManifest(params.assetObserver, mpd, status, params.addToQueue() && permissionResult.queued, params.supportsFastPlay());

                // only signal the observer if the asset was populated
                if( res && null != params.permissionObserver) params.permissionObserver.onQueuedWithAssetPermission(permissionResult.queued, permissionResult.permitted, permissionResult.toAdd, permissionResult.aAssetPermissionCode);

            }
        }
    }

    /**
     * Same flow as the DASH path, except there is no generated manifest file and no mapping of
     * status 19. Success is reported with status 0.
     */
    @Override
    public void virtuosoHSSFileFromManifestAsync(
            @NonNull final HSSAssetBuilder.HSSAssetParams params,
            @NonNull final IEngVSegmentedFile hss)
    {
        markAsParsing(hss);
        final HSSManifestParser.HSSParseResult result =
                HSSManifestParser.parseManifest(params.getManifestUrl());
        if (result.isErrorResult()) {

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Error on manifest parser - { error: " + result.getErrorCode() + ", msg:" + result.getErrorMsg() + "}");
            }
            if(result.errorCode == 2 || result.errorCode == 5) {
                hss.setDownloadStatus(20);
            } else {
                hss.setDownloadStatus(21);
            }
            assetManager.updateFromParser(hss);

            completeManifest(
                    params.assetObserver,
                    hss,
                    result.getErrorCode(),
                    false,
                    params.supportsFastPlay());
        } else {
            HssPopulateTask hssPopulator = new HssPopulateTask(params, hss, result.getManifest());
            hssPopulator.configure(
                    adManager,
                    context,
                    authority,
                    settings,
                    assetManager,
                    "content://",
                    "/content",
                    this,
                    manifestParserObserver);
            boolean res = hssPopulator.populateAsset();
            PermissionResult permissionResult = new PermissionResult();
            if(res){
                if(params.addToQueue()){
                    permissionResult = hssPopulator.getPermissionResult();
                    markParseComplete(hss);
                } else if(hss.getDownloadStatus() < 0) { //status has not been set by the populate
                    hss.setDownloadStatus(0);
                    ((IEngVAsset)hss).setPending(true);
                    assetManager.updateFromParser(hss);
                }
            }

            if(hss.getDownloadStatus() < 0) {
                CnCLogger.Log.w("HSS Download status not updated correctly at completion of parsing");
                hss.setDownloadStatus(21);
                ((IEngVAsset)hss).setPending(false);
                assetManager.updateFromParser(hss);
            }

            completeManifest(params.assetObserver, hss, 0, params.addToQueue() && permissionResult.queued, params.supportsFastPlay());

            // only signal the observer if the asset was populated
            if( res && null != params.permissionObserver) params.permissionObserver.onQueuedWithAssetPermission(permissionResult.queued, permissionResult.permitted, permissionResult.toAdd, permissionResult.aAssetPermissionCode);
        }
    }

    /**
     * Called by the populate tasks. Returns null when the caller did not ask for queueing;
     * otherwise it blocks in queueForPermission.
     */
    @Override
    public PermissionResult signalDownloadReady(@NonNull IEngVSegmentedFile vf, @NonNull AssetParams params)
    {
        PermissionResult res = null;
        if(params.addToQueue()) {
            res = queueForPermission(vf, params.permissionObserver);
        }
        return res;
    }

    /**
     * Handles one parsed HLS playlist. State such as URL lists, the permission result and the
     * queued flag lives in the shared state object, so it survives across the chain of observers.
     */
    static class HlsManifestObserver extends HlsIterativeParserObserver
    {
        ManifestParseManager manager;
        IEngVSegmentedFile file;
        public HlsManifestObserver(VirtuosoManifestProcessorState currentState, ManifestParseManager manager)
        {
            super(currentState);
            this.manager = manager;
            // Captured once from the state. markParseComplete and onError use it, while the
            // completion path reads state.fromFile again.
            this.file = currentState.fromFile;
        }

        @Override
        protected void manifestCompleted(ISegmentedAssetFromParserObserver obs, IEngVSegmentedFile file, int status, boolean addedToQueue, boolean showFastPlay)
        {
            manager.completeManifest(obs,file, status, addedToQueue, showFastPlay);
        }

        @Override
        protected void parseNextManifest(VirtuosoManifestProcessorState currentState, URL manifestUrl, int streamType, String subfolder, Object infoObj)
        {
            // Sends the next playlist to the manager, which creates a fresh observer over the same
            // state.
            manager.virtuosoHLSFileFromManifestAsync(currentState, manifestUrl, streamType, subfolder, infoObj);
        }

        @Override
        protected boolean isCodecAllowed(String codecName)
        {
            return manager.isCodecAllowed(codecName);
        }

        @Override
        protected boolean isLanguageAllowed(String lang, boolean isCaptions)
        {
            return manager.isLanguageAllowed(lang, isCaptions);
        }


        @Override
        public void onError(int code, String response) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Error on manifest parser - { error: " + code + ", msg:" + response + "}");
            }
            // Same status mapping as the other formats: codes 2 and 5 give status 20 and others
            // give 21. The observer gets the error code with added=false and no fast play.
            if(code == 2 || code == 5)
            {
                file.setDownloadStatus(20);
            } else {
                file.setDownloadStatus(21);
            }
            manager.assetManager.updateFromParser(file);

            manager.completeManifest(state.assetParams.assetObserver, file, code, false, false);
        }

        @Override
        public void onManifestParseComplete(IHlsManifest manifest)
        {
            HlsManifest hls = (HlsManifest)manifest;
            String manifestPath = hls.manifestURL() == null ? "" : hls.manifestURL().toString();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Populating manifest from " + manifestPath);

            // Before any URL lists exist, the first playlist's own URL is treated as one to
            // download, and also to fast-play when the asset supports it.
            if (state.downloadManifestUrls.size() == 0 && state.fastPlayManifestUrls.size() == 0 &&
                    !TextUtils.isEmpty(manifestPath)) {
                // we dont have a list yet to check if these are the urls, we will add the topLevelManifest
                state.downloadManifestUrls.add(manifestPath);
                if (state.assetParams.supportsFastPlay()) {
                    state.fastPlayManifestUrls.add(manifestPath);
                }
            }

            HlsPopulateTask hlsPopulator = new HlsPopulateTask(
                    state.assetParams,
                    (VirtuosoSegmentedFile) state.fromFile, hls,
                    state.codecs,
                    state.downloadManifestUrls.contains(manifestPath),
                    state.fastPlayManifestUrls.contains(manifestPath),
                    state);
            // The start observer is handed over only until the asset has been queued, so a later
            // playlist cannot queue it again.
            hlsPopulator.configure(
                    manager.adManager,
                    manager.context,
                    manager.authority,
                    manager.settings,
                    manager.assetManager,
                    "content://",
                    "/content",
                    state.addedToQueue ? null : startObserver,
                    manager.manifestParserObserver);
            boolean success = hlsPopulator.populateAsset();
            // Keeps the first permission result produced by a successful populate. Later playlists
            // do not overwrite it.
            if (success && state.permissionResult == null) {
                if (hlsPopulator.permissionResult != null) {
                    state.permissionResult = hlsPopulator.permissionResult;
                }
            }

            // Final steps run only once continueProcessing() reports no more playlists, so only
            // the last observer in the chain finishes the asset.
            if (!continueProcessing()) { //do not continue if there is something waiting to process
                int status = 0;
                IEngVSegmentedFile f = state.fromFile;
                PermissionResult permissionResult = new PermissionResult();

                if (success) {
                    //Check ads if needed.
                    if (manager.adsEnabled && state.daiDocument != null) {
                        f.setAdSupport(1);
                        DAIProcessor daiProcessor = new DAIProcessor();
                        daiProcessor.processManifestSegments(state.daiDocument, f, manager.context);
                        state.daiDocument.setAssetId(f.getId());
                        state.daiDocument.persist();
                    }
                    // Same status settling as the DASH path: queued assets go through
                    // markParseComplete, and others still negative become 0 and pending.
                    if (state.assetParams.addToQueue()) {
                        permissionResult = state.permissionResult;
                        manager.markParseComplete(file);
                    } else if (f.getDownloadStatus() < 0) { //status has not been set by the populate
                        f.setDownloadStatus(0);
                        ((IEngVAsset) f).setPending(true);
                        manager.assetManager.updateFromParser(f);
                    }
                    if (f.getDownloadStatus() == 19) {
                        status = 8;
                        permissionResult.toAdd = f;
                        permissionResult.aAssetPermissionCode = Integer.MAX_VALUE;
                    }
                }

                String withManifest = null;
                // The top-level playlist's downloaded text, looked up by its URL, is what
                // finishManifest saves and merges into the generated and fast-play files.
                if (null != state.topLevelManifestUrl && state.topLevelManifestStringMap.containsKey(state.topLevelManifestUrl)) {
                    withManifest = state.topLevelManifestStringMap.get(state.topLevelManifestUrl);
                }
                if (f.getDownloadStatus() < 0) {
                    CnCLogger.Log.w("HLS Download status not updated correctly at completion of parsing");
                    f.setDownloadStatus(21);
                    ((IEngVAsset) f).setPending(false);
                    manager.assetManager.updateFromParser(f);
                }

                // Unlike the other formats, a null permission result counts as queued here when
                // working out added.
                manager.finishManifest(state.assetParams.assetObserver, f, status, state.assetParams.addToQueue() && (permissionResult == null || permissionResult.queued) , state.assetParams.supportsFastPlay(), withManifest);

                // The caller's permission observer is called only if populate succeeded and a
                // permission result exists.
                if (success && null != state.assetParams.permissionObserver) {
                    if(permissionResult !=null){
                        state.assetParams.permissionObserver.onQueuedWithAssetPermission(permissionResult.queued, permissionResult.permitted, permissionResult.toAdd, permissionResult.aAssetPermissionCode);
                    }
                }
            }
        }

        /**
         * Queues at most once per shared state, blocking in queueForPermission. After the first
         * call every later one returns null, even when that first call had queueing turned off.
         */
        DownloadStartObserver startObserver = new DownloadStartObserver() {
            @Override
            public PermissionResult signalDownloadReady(@NonNull IEngVSegmentedFile vf, @NonNull AssetParams params)
            {
                PermissionResult result = null;
                if (!state.addedToQueue) {
                    result =  manager.signalDownloadReady(vf, params);
                    state.addedToQueue = true;
                }
                return result;
            }
        };
    }
}

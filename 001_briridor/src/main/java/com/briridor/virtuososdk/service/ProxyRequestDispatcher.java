package com.briridor.virtuososdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.proxy.MirroredSource;
import com.briridor.virtuososdk.proxy.RecordedRequest;
import com.briridor.virtuososdk.proxy.VirtuosoQueueDispatcher;
import com.briridor.virtuososdk.proxy.VirtuosoServerResponse;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.NamedRunnable;
import com.briridor.virtuososdk.utility.RangeHeader;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Headers;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

/**
 * Extends the queue dispatcher so that the proxy server calls dispatch for each recorded request.
 * One injected instance holds the host, the port and the service dependencies. The playback state
 * below is static and is therefore shared by every instance and by the background store tasks.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
class ProxyRequestDispatcher extends VirtuosoQueueDispatcher {

    // Listening port of the proxy. Together with hostAddress it must be set through setPort and
    // setHostAddress before requests arrive, because handleRequest builds every absolute URL it
    // writes into playlists from these two values.
    private int port = 0;
    private InetAddress hostAddress = null;

    private final IInternalAssetManager assetManager;
    private final IInternalSettings settings;
    private final IRegistryInstance registry;
    private final IEventInstance eventInstance;
    private IEngVAdManager adManager;
    private final IVirtuosoClock clock;

    // Taken from the application context in the constructor. The manifest branches still test it
    // for null and answer 500 when it is missing.
    ContentResolver contentResolver = null;
    Context context;

    // Maps a proxy-relative fastplay path to the origin URL of that segment. It is filled by
    // sendFastPlayPlaylist and consulted when a fastplay file is missing on disk, so that the
    // request can be passed through or redirected.
    private static Map<String, String> remoteUrlByPath = new HashMap<>();
    // Maps an origin URL to the local proxy URL for fastplay segments whose download status is 10.
    // sendFastPlayPlaylist uses it to rewrite origin URLs inside the fastplay manifest so that
    // those segments are served from the proxy.
    private static Map<String, String> localUrlByRemote = new HashMap<>();

    // The segmented asset whose playlist or manifest was served last. It is static so that later
    // segment requests, the chunked map loader and SegmentStoreTask all see the same asset. A
    // request for a file whose name is a bare UUID resets it to null.
    private static IEngVSegmentedFile currentSegmentedFile;
    // True when the request that last set currentSegmentedFile came under an /fp/ path. While it
    // is true, segment requests send no playback_initiated event.
    private static boolean currentFastPlay = false;
    // Lookup from local paths and file names to segment info for the current asset. It is volatile
    // because the DASH branch can replace the whole map, and synchronized because the background
    // chunk loader writes into it while request threads read it.
    private static volatile Map<String, SegmentPlaybackInfo> segmentInfoMap = Collections.synchronizedMap(new HashMap<String, SegmentPlaybackInfo>());
    // Counters and DRM flags collected while the fastplay maps are built and reported in the
    // fastplay_initiated event. They are reset only when sendFastPlayPlaylist switches to a
    // different asset.
    private int totalFastplaySegments;
    private int filledFastplaySegments;
    private boolean hasDrmSegment;
    private boolean drmSegmentsComplete;
    // Time of the playback_initiated event for each "assetId:id" key. Access is guarded by
    // synchronizing on the map itself, and entries are never removed here, so each key reports
    // playback once per process.
    private static Map<String, Date> assetPlaybackStarted = new HashMap<>();
    // Time of the fastplay_initiated event for each "assetId:id" key. isFastPlayRecent reads it to
    // skip a playback event that arrives within five seconds of fastplay starting.
    private static Map<String, Date> fastplayStarted = new HashMap<>();

    // Flipped by the toggle_emulator debug page. While it is true, every generated URL uses the
    // fixed loopback address on port 5000 instead of the real host and port.
    private boolean localhostEmulator = false;

    // Receives its collaborators through injection and keeps the application context. The content
    // resolver is captured from that context once here and is used for the database queries of
    // later requests.
    @Inject
    public ProxyRequestDispatcher(
            final IInternalAssetManager assetManager,
            @Named("ApplicationContext") final Context context,
            final IVirtuosoClock clock,
            final IInternalSettings settings,
            final IRegistryInstance registry,
            final IEventInstance eventInstance,
            final IEngVAdManager adManager) {
        super();

        this.assetManager = assetManager;
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.settings = settings;
        this.registry = registry;
        this.eventInstance = eventInstance;
        this.adManager = adManager;
        this.clock = clock;
    }

    // Routes one request and builds its response. It rejects methods other than GET and HEAD,
    // decodes the path, and sends /ads/ and /ext/ paths to their own handlers. It classifies the
    // remaining names (playlist.m3u8 entry, other .m3u8, .mpd, manifest, crossdomain.xml, /fp/
    // fastplay, plain file), resolves the file on disk, and takes the first matching branch of the
    // chain below. Each branch sets a status; some return early and the rest fall through to the
    // single return at the end.
    private VirtuosoServerResponse handleRequest(RecordedRequest request, Executor backendQueue) {
        String indexAddress = "http://" + hostAddress.getHostAddress() + ":" + port;
        if (localhostEmulator) {
            indexAddress = "http://127.0.0.1:5000";
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Handling Request");
        }
        // Upper-casing with a fixed locale keeps the comparison independent of the device
        // language. HEAD runs the same lookups as GET, but some branches skip database work when
        // onlyDoHead is set.
        String method = request.getMethod().toUpperCase(Locale.ENGLISH);
        boolean onlyDoHead = method.equals("HEAD");
        if (!method.equals("GET") && !onlyDoHead) {
            return new VirtuosoServerResponse().setStatus("HTTP/1.1 501 Not Implemented");
        }

        String requestURI = request.getPath();
        Uri requestUri;
        // The path is URL-decoded before it is parsed. An encoded query, such as the one
        // sendMasterPlaylist places in URI_TAG, therefore becomes a real query string that
        // getQueryParameter can read later.
        try {
            requestUri = Uri.parse(URLDecoder.decode(requestURI,"UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // The single-argument decode uses the platform default charset. It is reached only if
            // UTF-8 is reported as unsupported.
            requestUri = Uri.parse(URLDecoder.decode(requestURI));
        }
        String path = requestUri.getPath();
        requestUri.getQuery();

        //We will interpret any ad requests first
        if(path.startsWith("/ads/")) {
            // Ad callbacks return before any file resolution or permission check. handleAdRequest
            // needs exactly three path segments, such as /ads/impression/42.
            return handleAdRequest(requestUri);
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("THEPROXYREQUEST INT received request: " + requestURI);
            Headers headers = request.getHeaders();
            CnCLogger.Log.d("THEPROXYREQUEST INT HEADERS: " + headers.toString());
        }

        // The request path is used directly as a device file path. pathName keeps its case for the
        // suffix tests, while filename and absolutePath are lower-cased so that manifest,
        // crossdomain.xml and the /fp/ and .ism markers match in any case.
        File requestFile = new File(path);
        String pathName = requestFile.getName();
        String filename = pathName.toLowerCase(Locale.US);

        String absolutePath = requestFile.getAbsolutePath().toLowerCase(Locale.US);

        // Paths under /ext/ are debug pages answered by handleReferenceBrowse. The authority is
        // needed there and also for trimming paths below.
        boolean requestForFullFileOnly =  path.startsWith("/ext/");
        String authority = CommonUtil.getAuthority(context);

        VirtuosoServerResponse response = new VirtuosoServerResponse();

        // Marks the response as a HEAD reply before any branch fills it, so the branches below can
        // set status and headers in the usual way.
        if (onlyDoHead) {
            response.setHeadResponse();
        }

        if (requestForFullFileOnly) {
            return handleReferenceBrowse(requestUri, indexAddress, pathName, authority);
        }


        // isM3U8 and isMPEGDASH compare the name exactly as sent. isHLSEntryPoint ignores case,
        // but it is only evaluated once the name already ends in a lower-case .m3u8.
        boolean isM3U8 = pathName.endsWith(".m3u8");
        boolean isMPEGDASH = pathName.endsWith(".mpd");
        boolean isManifest = filename.equals("manifest");
        boolean isCrossDomain = filename.equals("crossdomain.xml");
        boolean isHLSEntryPoint = false;
        if (isM3U8) {
            isHLSEntryPoint = pathName.equalsIgnoreCase("playlist.m3u8");
        }

        // Any path with an /fp/ directory, in any letter case, is handled as fastplay content.
        boolean isFastPlaySegment = absolutePath.contains("/fp/");
        File uriFile;
        // Fragment requests under an .ism folder map to a file named after the last path element,
        // placed directly in front of the authority. For example,
        // "/d/app.auth/v.ism/QualityLevels(1)/Fragments(v=0)" with authority "app.auth" becomes
        // "/d/Fragments(v=0)". The path must contain the authority for this substring to work.
        if (absolutePath.contains("/qualitylevels(") && absolutePath.contains("/fragments(") && absolutePath.contains(".ism")) {
            String hssFragBasePath = requestFile.getAbsolutePath();
            String finalHssFragPath = hssFragBasePath.substring(0, hssFragBasePath.indexOf(authority)) + pathName;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("hss fragment path: " + finalHssFragPath);
            uriFile = new File(finalHssFragPath);
        }
        else if (!requestFile.exists() && !isM3U8 && !isHLSEntryPoint && !isManifest && !isMPEGDASH) {
            // For a non-manifest file missing at the requested path, the "/authority" element is
            // removed from the path. For example, "/data/app.auth/x/seg.ts" becomes
            // "/data/x/seg.ts".
            uriFile = new File(path.replace("/" + authority, ""));
        }
        else {
            uriFile = requestFile;
        }

        // File.length() returns 0 both for an empty file and for one that does not exist, so
        // either case tries the segment map. The map is checked by full path, then bare name, then
        // absolute path, and the recorded file path of the first hit replaces uriFile.
        if (uriFile.length() == 0 && !isM3U8 && !isHLSEntryPoint && !isManifest
                && !isMPEGDASH) {


            File tempU = resolveLocalFile(segmentInfoMap,Arrays.asList(path, pathName, uriFile.getAbsolutePath()));
            if (tempU != null) { uriFile = tempU;
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("requesting file " + uriFile.getName());
        }

        // Returns a fixed cross-domain policy document. No file or permission lookup is done for
        // it.
        if (isCrossDomain) {
            response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "text/html")
                    .setBody("<?xml version=\"1.0\" ?><cross-domain-policy><site-control " +
                            "permitted-cross-domain-policies=\"master-only\"/><allow-access-from " +
                            "domain=\"*\"/><allow-http-request-headers-from domain=\"*\" " +
                            "headers=\"*\"/></cross-domain-policy>");
        }
        else if (isManifest) {
            // A manifest request names the .ism folder. The folder name without its ".ism" suffix
            // is the asset UUID; for example, ".../abc123.ism/manifest" gives "abc123". That UUID
            // must pass the play permission check before anything is served.
            if (contentResolver == null) {
                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return response;
            } else {
                File folder = uriFile.getParentFile();
                if (folder == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent for File " + uriFile.getPath() + " not found");
                    return response;
                }
                String isxFileFolderUUID = folder.getName();
                folder.getParentFile().getName();
                isxFileFolderUUID = isxFileFolderUUID.substring(0, isxFileFolderUUID.lastIndexOf(".ism"));
                PermissionManager manager = new PermissionManager();
                // canPlay must return exactly 1. Any other value, including other positive codes,
                // results in a 403.
                if (manager.canPlay(isxFileFolderUUID) != 1) {
                    //File MUST have permission to play
                    response.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return response;
                }
                IIdentifier record = assetManager.get(isxFileFolderUUID);
                // Only a record of type 4 is accepted as a segmented file. It becomes the current
                // file, and the segment map is rebuilt from scratch for it.
                if (record != null && record.getType() == 4) {
                    currentSegmentedFile = (IEngVSegmentedFile) record;
                    segmentInfoMap.clear();
                    currentFastPlay = isFastPlaySegment;
                    // HEAD requests skip rebuilding the map but still receive the manifest body
                    // below.
                    if (!onlyDoHead) {
                        IPlaybackInfoQueryResult segmentCursor = currentSegmentedFile.queryPlaybackInfo(context, null, null);
                        SegmentPlaybackInfo info;
                        while(segmentCursor.hasNext() && (info = segmentCursor.next()) != null) {
                            String segmentPath;
                            // A segment without a stored file path gets one generated, and
                            // generateFilePath caches it on the info object.
                            if (info.filePath != null) {
                                segmentPath = info.filePath;
                            } else {
                                segmentPath = generateFilePath(info, currentSegmentedFile);
                            }
                            String leftPart = segmentPath.substring(0, segmentPath.lastIndexOf("/")+1);
                            String rightPart = segmentPath.substring(segmentPath.lastIndexOf("/")+1);

                            if (rightPart.contains("-")) {
                                // e.g. 4f787912-3bf5-4f76-bcd5-0c07aac8cd79-playlist.m3u8 => playlist.m3u8
                                rightPart = rightPart.substring(rightPart.indexOf("-")+1);
                            }
                            // Each segment is stored under two keys: its directory plus the
                            // shortened name, and the shortened name alone. This lets lookups by
                            // full path or by pathName both succeed. Only the first hyphen is cut,
                            // so "a-b-c.ts" becomes "b-c.ts".
                            String key = leftPart + rightPart;
                            segmentInfoMap.put(key, info);
                            segmentInfoMap.put(rightPart, info);
                        }
                        segmentCursor.close();
                    }
                    // The manifest text comes from the record itself, not from a file on disk.
                    String content = currentSegmentedFile.getPlaybackManifest();
                    response.setStatus("HTTP/1.1 200 OK").setBody(content);
                } else {
                    //Could not find an entry in the database
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent HLS for File " + uriFile.getPath() + " not found");
                }
            }
        }
        else if (!uriFile.exists() && isFastPlaySegment) {
            // A missing fastplay file with a known origin URL is proxied straight from the origin.
            // Because the local file does not exist, the range is parsed against a length of 0.
            if (remoteUrlByPath.containsKey(path)) {
                String rangeValue = request.getHeader("Range");
                RangeHeader r;
                if (rangeValue == null) {
                    rangeValue = "";
                }
                r = new RangeHeader(rangeValue, uriFile.length());
                RangeHeader.Range range = r.parse();

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Delivering fastplay file via passthrough: " + pathName);
                }
                // If the pass-through fails, the player is redirected to the origin with a 301
                // instead.
                if (!passThroughRemote(response, remoteUrlByPath.get(path), range)) {
                    response.addHeader("Location", remoteUrlByPath.get(path));
                    response.setStatus("HTTP/1.1 301 Moved Permanently");
                }
            }
            else {
                // Otherwise the request is for a fastplay playlist. Two levels up from the file is
                // the asset folder, and one more level up is the root. For "/R/X/fp/playlist.m3u8"
                // the folder name is "X" and the root UUID is "R", and the permission check runs
                // on the root.
                File folder = uriFile.getParentFile();
                if (folder != null) { folder = folder.getParentFile(); }

                if (folder == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent auth for File " + uriFile.getPath() + " not found");
                    return response;
                }

                String isxFileFolderUUID = folder.getName();
                folder = folder.getParentFile();
                if (folder == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent for File auth " + uriFile.getPath() + " not found");
                    return response;
                }

                String rootUUID = folder.getName();
                PermissionManager manager = new PermissionManager();
                if (manager.canPlay(rootUUID) != 1) {
                    //File MUST have permission to play
                    response.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return response;
                }
                // A request for playlist.m3u8 or playlist.mpd serves the stored fastplay_manifest
                // file. Any other name is read from the asset's base directory under its
                // lower-cased file name.
                boolean isPlaylistFile = (isHLSEntryPoint || pathName.equalsIgnoreCase("playlist.mpd"));
                if (isPlaylistFile) {
                    sendFastPlayPlaylist(response, folder, rootUUID, indexAddress, isxFileFolderUUID, "fastplay_manifest");
                }
                else {
                    sendFastPlayPlaylist(response, folder, rootUUID, indexAddress, isxFileFolderUUID, filename);
                }
            }
        }
        else if ( !uriFile.exists() && (!(isMPEGDASH || isM3U8) || isHLSEntryPoint)) {
            //Attempt to see what we're looking for has been cached from the manifest
            if (isHLSEntryPoint) {
                // A missing playlist.m3u8 is generated as a master playlist. The parent folder
                // name, for example "X" in "/R/X/playlist.m3u8", becomes the variant path prefix,
                // and the grandparent "R" is the root UUID checked for permission.
                File folder = uriFile.getParentFile();
                if (folder == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent auth for File " + uriFile.getPath() + " not found");
                    return response;
                }

                String isxFileFolderUUID = folder.getName();
                folder = folder.getParentFile();
                if (folder == null) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("Parent for File auth " + uriFile.getPath() + " not found");
                    return response;
                }

                String rootUUID = folder.getName();
                PermissionManager manager = new PermissionManager();
                if (manager.canPlay(rootUUID) != 1) {
                    //File MUST have permission to play
                    response.setStatus("HTTP/1.1 403 FORBIDDEN");
                    return response;
                }
                sendMasterPlaylist(response, folder, rootUUID, indexAddress, isxFileFolderUUID);
            }
            else if (segmentInfoMap.containsKey(path) || segmentInfoMap.containsKey(pathName) || segmentInfoMap.containsKey(uriFile.getAbsolutePath())) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("File missing - request remote and store");
                }
                if (!isInsideLocalBaseDir(uriFile)) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                    CnCLogger.Log.e("File " + uriFile.getPath() + " not found");
                    return response;
                }
                // fetchMissingSegment returns false when it finds no segment info or cannot
                // deliver any content, and that outcome becomes a 404 here.
                if (!fetchMissingSegment(response, uriFile, pathName, path, authority, null, backendQueue)) {
                    CnCLogger.Log.e("Failed to fetch any remote content for: " + path);
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                }
            }
            else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("NOT IN MAP");
                }
                //everything failed - we didn't find the url in the map, file doesn't exist
                response.setStatus("HTTP/1.1 404 NOT FOUND");
                CnCLogger.Log.e("File " + uriFile.getPath() + " not found");
            }
        }
        else if ( ( !(isMPEGDASH || isM3U8) && !uriFile.canRead() ) || uriFile.isDirectory()) {
            response.setStatus("HTTP/1.1 403 FORBIDDEN");
            CnCLogger.Log.e("Cannot read file " + uriFile.getPath());
        }
        else {
            // An existing playlist.m3u8 on disk is sent unchanged and fully buffered in memory.
            if (isHLSEntryPoint) {
                try {
                    Buffer buffer = new Buffer();
                    buffer.writeAll(Okio.source(uriFile));
                    response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "application/x-mpegURL").setBody(buffer);
                }
                catch(Exception e) {
                    response.setStatus("HTTP/1.1 404 NOT FOUND");
                }
            }
            //playback request for a segment or asset file
            else if (!isM3U8 && !isMPEGDASH) {
                // Key files take the decryption branch further down. Every other name here is a
                // media segment or a single-file asset.
                if (!pathName.endsWith(".key")) {
                    IAsset currentAsset = null;
                    int extPt;
                    boolean matchesId = false;
                    // A file whose name before the last dot is a lower-case UUID, such as
                    // "1e42a1fc-3664-4e21-99c1-4a1190c67202.mp4", is looked up as a single-file
                    // asset. In that example the third group starts with 4 and the fourth with 9,
                    // as the pattern requires. A match resets the segmented state so the asset is
                    // not taken for a segment of the last playlist.
                    if ((extPt = pathName.lastIndexOf(".")) > 0) {
                        matchesId = pathName.substring(0, extPt).matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
                    }
                    if (matchesId) {
                        //is a segment file
                        currentSegmentedFile = null;
                        currentFastPlay = false;
                        IIdentifier record = assetManager.get(pathName.substring(0, extPt));
                        currentAsset = (record != null) ? (IAsset)record : null;
                    }
                    // When a segmented file is current, it takes precedence over the single asset
                    // for the status checks and the playback event.
                    IAsset currentAssetOrSegFile = currentAsset;
                    if (currentSegmentedFile != null) {
                        currentAssetOrSegFile = currentSegmentedFile;
                    }
                    // The playback_initiated event is sent at most once per "assetId:id" key, and
                    // only when the status is 10. It is not sent for fastplay requests, while the
                    // current playback is fastplay, or within five seconds of a fastplay start for
                    // the same key. The synchronized block stops two parallel segment requests
                    // from both sending it.
                    if (currentAssetOrSegFile != null && !onlyDoHead) {
                        synchronized (assetPlaybackStarted) {
                            if (currentAssetOrSegFile.getDownloadStatus() == 10 && !isFastPlaySegment && !currentFastPlay) {
                                if (!assetPlaybackStarted.containsKey(currentAssetOrSegFile.getAssetId() + ":" + ((IIdentifier) currentAssetOrSegFile).getId()) &&
                                        !isFastPlayRecent(currentAssetOrSegFile.getAssetId() + ":" + ((IIdentifier) currentAssetOrSegFile).getId())) {
                                    String networkType;
                                    // The event records the network type, reported as cellular or
                                    // otherwise as wifi.
                                    if (CommonUtil.NetworkHelpers.isCell(context)) {
                                        networkType = "cellular";
                                    } else {
                                        networkType = "wifi";
                                    }
                                    InterfaceFactory.virtuosoEvent("playback_initiated", currentAssetOrSegFile.getAssetId(), ((IIdentifier) currentAssetOrSegFile).getUuid(), networkType)
                                            .setAssetId(((IIdentifier) currentAssetOrSegFile).getId())
                                            .save(context, CommonUtil.getAuthority(context));
                                    assetPlaybackStarted.put(currentAssetOrSegFile.getAssetId() + ":" + ((IIdentifier) currentAssetOrSegFile).getId(), new Date());
                                }
                            }
                        }
                    }
                    // Segment info is looked up in the same order as before: full path, file name,
                    // absolute path. An empty or missing local file is then replaced by the
                    // segment's recorded file path.
                    SegmentPlaybackInfo segInfo = null;
                    if (currentSegmentedFile != null) {
                        segInfo = segmentInfoMap.get(path);
                        if (segInfo == null) segInfo = segmentInfoMap.get(pathName);
                        if (segInfo == null) segInfo = segmentInfoMap.get(uriFile.getAbsolutePath());

                        if (uriFile.length() == 0 && segInfo != null) {
                            String filePath;
                            if (segInfo.filePath != null) {
                                filePath = segInfo.filePath;
                            } else {
                                filePath = generateFilePath(segInfo, currentSegmentedFile);
                            }
                            uriFile = new File(filePath);
                        }
                    }
                    // Segmented playback requires the resolved file to lie inside the current
                    // asset's base directory. Single-file playback only requires that the asset
                    // record exists.
                    if (currentSegmentedFile != null ? !isInsideLocalBaseDir(uriFile) : currentAsset == null) {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("File " + uriFile.getPath() + " not found");
                        return response;
                    }
                    BufferedSource source = null;
                    //deliver from local file if exists
                    try {
                        String rangeValue = request.getHeader("Range");
                        RangeHeader rangeHeader;
                        if (rangeValue == null) {
                            rangeValue = "";
                        }
                        // The range is parsed against the local file length. When the range cannot
                        // be satisfied from local bytes, or the file is empty, the origin has to
                        // provide the data.
                        rangeHeader = new RangeHeader(rangeValue, uriFile.length());
                        RangeHeader.Range r = rangeHeader.parse();
                        if (!rangeHeader.isSatisfiable() || uriFile.length() <= 0) {
                            //We can satisfy nothing from the local file
                            if (isFastPlaySegment) {
                                //if this is a fastplay segment, we can attempt
                                //a passthrough to the original source
                                if (remoteUrlByPath.containsKey(path)) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Delivering fastplay file from remote: " + pathName);
                                    }
                                    if (!passThroughRemote(response, remoteUrlByPath.get(path), r)) {
                                        response.addHeader("Location", remoteUrlByPath.get(path));
                                        response.setStatus("HTTP/1.1 301 Moved Permanently");
                                    }
                                    // The fastplay pass-through returns at once, so the local
                                    // range status below does not overwrite the origin's status.
                                    // With no origin URL recorded for the path, no body is set,
                                    // and only the range status and headers further down are
                                    // applied.
                                    return response;
                                }
                            }
                            else {
                                // The origin URL and expected full length come from the segment
                                // info for segmented files and from the asset record otherwise. A
                                // missing segment info leaves the URL null and the length at -1.
                                String remoteURLStr = null;
                                double contentLength = -1;
                                if (currentSegmentedFile != null) {
                                    if (segInfo != null) {
                                        remoteURLStr = segInfo.remotePath;
                                        contentLength = segInfo.contentLength;
                                    }
                                } else {
                                    remoteURLStr = currentAssetOrSegFile.getAssetURL();
                                    contentLength = currentAssetOrSegFile.getContentLength();
                                }
                                // When the expected length exceeds what is on disk, the range is
                                // parsed again against the full length. For example, with 1000
                                // bytes local and 5000 expected, "bytes=2000-" is resolved against
                                // 5000.
                                if (contentLength > 0 && contentLength > uriFile.length()) {
                                    r = (new RangeHeader(rangeValue, (long)contentLength)).parse();
                                }

                                // A range starting at most one byte past the local data continues
                                // the file, so it is fetched and appended. With 1000 bytes on
                                // disk, a start of 1001 passes (1000 >= 1000) and is stored, while
                                // a start of 1002 leaves a gap and is only passed through.
                                if (uriFile.length() >= r.start - 1) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Range not available - request from remote and store");
                                    }
                                    boolean result = false;
                                    if (currentSegmentedFile != null) {
                                        result = fetchMissingSegment(response, uriFile, pathName, path, authority, r, backendQueue);
                                    }
                                    else {
                                        result = fetchMissingAsset(response, uriFile, pathName, path, currentAssetOrSegFile, authority, r, backendQueue);
                                    }
                                    if (!result) {
                                        //give up and return 404
                                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                            CnCLogger.Log.i("Could not send file which did not contain a satisfiable range: " + pathName);
                                        }
                                    }
                                    // This path returns immediately, so the local range status and
                                    // headers below are not applied over the remote response.
                                    return response;
                                } else {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Range not available and non-continuous range - request from remote");
                                    }
                                    if (!passThroughRemote(response, remoteURLStr, r)) {
                                        response.addHeader("Location", remoteURLStr);
                                        response.setStatus("HTTP/1.1 301 Moved Permanently");
                                    }
                                    return response;
                                }
                            }
                        }
                        else {
                            // A request that is not partial wants the whole file. It is served
                            // from disk only when the completeness test below passes; otherwise
                            // the rest is fetched from the origin starting at byte 0.
                            if (!rangeHeader.isPartial()) {
                                // We have a full range request to satisfy for a file
                                // we possess.  Deliver what we have if it is complete.
                                if ( (currentSegmentedFile != null || currentAssetOrSegFile.getDownloadStatus() == 10) &&
                                        (segInfo == null || segInfo.downloadStatus == 10) ) {
                                    // For segmented files only the segment info's status is
                                    // checked, and a missing segment info counts as complete. For
                                    // single assets the asset status must be 10.
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Deliver complete file from local");
                                    }
                                    // The file is streamed with its current length, and the
                                    // response takes ownership of the source.
                                    source = Okio.buffer(Okio.source(uriFile));
                                    response.setContinuousBody(source, uriFile.length(), null);
                                } else {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("No range requested. Starting point satisfiable but download incomplete");
                                    }
                                    // The fetch runs without a range so the whole object is
                                    // requested again. The store task skips the bytes already on
                                    // disk and appends only the rest.
                                    boolean result = false;
                                    if (currentSegmentedFile != null) {
                                        result = fetchMissingSegment(response, uriFile, pathName, path, authority, null, backendQueue);
                                    }
                                    else {
                                        result = fetchMissingAsset(response, uriFile, pathName, path, currentAssetOrSegFile, authority, null, backendQueue);
                                    }
                                    if (!result) {
                                        //give up.  Deliver what we have if the file
                                        //has some data, otherwise return 404
                                        if (uriFile.length() > 0) {
                                            source = Okio.buffer(Okio.source(uriFile));
                                            response.setContinuousBody(source, uriFile.length(), null);
                                        } else {
                                            response.setStatus("HTTP/1.1 404 NOT FOUND");
                                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                                CnCLogger.Log.i("Could not send file which was not marked complete: " + pathName);
                                            }
                                            return response;
                                        }
                                    } else {
                                        return response;
                                    }
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Deliver partial range from local");
                                }
                                // We have a partial, satisfiable content range to send.
                                // Read the requested portion of the file into memory.
                                BufferedInputStream fin = null;
                                // The requested slice is read into a byte array starting at
                                // r.start, so the whole partial range is held in memory before it
                                // is sent.
                                try {
                                    fin = new BufferedInputStream(new FileInputStream(uriFile));
                                    fin.skip(r.start);
                                    byte[] content = new byte[(int) r.contentLength()];
                                    fin.read(content);
                                    Buffer buffer = new Buffer();
                                    buffer.write(content);
                                    response.setBody(buffer);
                                }
                                finally {
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                        }
                                    }
                                    catch (Exception e) {
                                        // do nothing
                                    }
                                }
                            }
                            // Segmented files of any type other than 7 get an explicit content
                            // type. It is the segment's stored MIME type when present, and
                            // otherwise MPEG transport stream.
                            if (currentSegmentedFile != null && ((ISegmentedAsset) currentSegmentedFile).segmentedFileType() != 7) {
                                String mimeType = "video/MP2T";
                                if (segInfo != null && segInfo.mimeType != null) {
                                    mimeType = segInfo.mimeType;
                                }
                                response.addHeader("content-type", mimeType);
                            }
                        }
                        // The status and range headers computed from the local file apply to every
                        // local delivery that did not return earlier.
                        response.setResponseCode(rangeHeader.responseStatusCode());
                        Map<String, String> rangeHeaders = rangeHeader.rangeRelatedHeaders();
                        if (rangeHeaders.size() > 0) {
                            for(String key : rangeHeaders.keySet()) {
                                response.addHeader(key, rangeHeaders.get(key));
                            }
                        }
                    }
                    catch(Exception erf) {
                        // On any failure the open file source is closed and the reply becomes a
                        // 500.
                        if (source != null) {
                            try {
                                source.close();
                            } catch (Exception e1) {
                                // Do nothing
                            }
                        }
                        response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                        CnCLogger.Log.e("Error sending file(fname): " + erf);
                    }
                }
                else {
                    // A stored key file is checked against the base directory, decrypted with the
                    // registry-derived key, and sent in clear. The file is read with a single read
                    // into a 4096-byte buffer, so only that first chunk is decrypted.
                    if (!isInsideLocalBaseDir(uriFile)) {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("File " + uriFile.getPath() + " not found");
                        return response;
                    }
                    boolean decryptionDelivery = false;
                    if (uriFile.length() > 0) {
                        BufferedInputStream in = null;
                        try {
                            byte[] buffer = new byte[4096];
                            in = new BufferedInputStream(new FileInputStream(uriFile));
                            byte[] content = new byte[in.read(buffer)];

                            System.arraycopy(buffer, 0, content, 0, content.length);
                            // A null or empty plaintext is turned into an exception, so it takes
                            // the same failure path as a decryption error.
                            byte[] plain = KeyCipher.decrypt(KeyCipher.buildKeyParams(registry), content);
                            if (plain == null || plain.length == 0) {
                                throw new Exception("encryption key is empty after decryption");
                            }
                            Buffer outBuffer = new Buffer();
                            outBuffer.write(plain);
                            response.setStatus("HTTP/1.1 200 OK")
                                    .addHeader("content-type", "application/octet-stream")
                                    .setBody(outBuffer);
                            decryptionDelivery = true;
                        } catch (Exception e) {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e1) {
                                    // Do nothing
                                }
                            }
                            CnCLogger.Log.e("Failed on decryption [" + e.getClass().getSimpleName() + "] " + e.getMessage());
                        }
                    }
                    // If the local key could not be delivered, it is downloaded again, which also
                    // re-encrypts and stores it. When that also fails, a file with data gives a
                    // 500 and an empty file gives a 404.
                    if (!decryptionDelivery) {
                        if (!fetchMissingSegment(response, uriFile, pathName, path, authority, null, backendQueue)) {
                            if (uriFile.length() > 0) {
                                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                            } else {
                                response.setStatus("HTTP/1.1 404 NOT FOUND");
                            }
                        }
                    }
                }
            }
            else if (isMPEGDASH) {
                // DASH manifests take the root UUID from the grandparent of the file, for example
                // "R" for "/R/X/manifest.mpd". They need a record of type 4.
                if (contentResolver == null) {
                    response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    return response;
                } else {
                    File folder = uriFile.getParentFile();
                    folder.getName();
                    String rootUUID = folder.getParentFile().getName();
                    PermissionManager manager = new PermissionManager();
                    if (manager.canPlay(rootUUID) != 1) {
                        //File MUST have permission to play
                        response.setStatus("HTTP/1.1 403 FORBIDDEN");
                        return response;
                    }
                    IIdentifier record = assetManager.get(rootUUID);
                    if (record != null && record.getType() == 4) {
                        if (!onlyDoHead) {
                            boolean shouldEmptyCache = true;
                            // A repeated request for the asset already playing keeps the existing
                            // map, while a different asset clears it.
                            if (currentSegmentedFile == null || currentSegmentedFile.getId() != record.getId()) {
                                segmentInfoMap.clear();
                            } else {
                                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Additional request for current playing asset. Not clearing caches");
                                }
                                shouldEmptyCache = false;
                            }
                            currentSegmentedFile = (IEngVSegmentedFile) record;
                            currentFastPlay = isFastPlaySegment;
                            // The map is presized for the expected segment count at the default
                            // 0.75 load factor. For example, 300 segments give a capacity of 400,
                            // so filling it does not trigger a resize.
                            int totalFiles = currentSegmentedFile.getSegmentCount(context, "fastplay!=2", null);
                            if (shouldEmptyCache) {
                                segmentInfoMap = Collections.synchronizedMap(new HashMap<String, SegmentPlaybackInfo>((int)Math.ceil(totalFiles / 0.75)));
                            }
                            int chunkLimit = -1;
                            // Assets with more than 1000 segments load only the first 500 rows
                            // here. A background task loads the rest, so the manifest reply does
                            // not wait for them.
                            if (((ISegmentedAsset)currentSegmentedFile).getTotalSegments() > 1000){
                                // Load the first chunk here and the rest in a background task
                                chunkLimit = 500;
                            }
                            final int limit = chunkLimit;
                            IPlaybackInfoQueryResult segmentCursor = null;
                            try {
                                // Raw rows and rows with a fastplay value of 2 are left out of the
                                // map.
                                segmentCursor = currentSegmentedFile.queryPlaybackInfo(context, "isRaw=0 AND fastplay!=2", null);

                                if (limit > 0) {
                                    //We're going to get a chunk first right here and then
                                    //set the limit for anything that requires further querying.
                                    segmentCursor.setLimit(limit);
                                }

                                SegmentPlaybackInfo info;
                                while (segmentCursor.hasNext() && (info = segmentCursor.next()) != null)  {
                                    String segPath;
                                    if (info.filePath != null) {
                                        segPath = info.filePath;
                                    } else {
                                        segPath = generateFilePath(info, currentSegmentedFile);
                                    }
                                    String leftPart = segPath.substring(0, segPath.lastIndexOf("/")+1);
                                    String rightPart = segPath.substring(segPath.lastIndexOf("/")+1);
                                    if (rightPart.contains("-")) {
                                        // e.g. 4f787912-3bf5-4f76-bcd5-0c07aac8cd79-playlist.m3u8 => playlist.m3u8
                                        rightPart = rightPart.substring(rightPart.indexOf("-")+1);
                                    }
                                    String key = leftPart + rightPart;
                                    segmentInfoMap.put(key, info);
                                }
                            } catch (Exception e) {
                                CnCLogger.Log.e("exception getting segments for uuid: " + rootUUID, e);
                            } finally {
                                if (segmentCursor != null) {
                                    segmentCursor.close();
                                }
                            }

                            // The background task is scheduled only when the map was freshly
                            // created. A repeated request for the same asset already has one
                            // loading or loaded.
                            if (limit > 0 && shouldEmptyCache) {
                                backendQueue.execute(new NamedRunnable("ProcessMap_%d", ((IIdentifier)currentSegmentedFile).getId()) {
                                    @Override
                                    protected void execute() {
                                        // The file and its id are captured once. Each row checks
                                        // the static current file, and loading stops as soon as
                                        // playback switches to another asset, so rows for the old
                                        // asset stop being added to the new map.
                                        final IEngVSegmentedFile f = currentSegmentedFile;
                                        final int id = f.getId();
                                        IPlaybackInfoQueryResult cursor = null;
                                        try {
                                            cursor = f.queryPlaybackInfo(context, "isRaw=0 AND fastplay!=2", null);
                                            // Skips the 500 rows that were already loaded
                                            // synchronously.
                                            cursor.setInitialOffset(limit);
                                            SegmentPlaybackInfo info;
                                            while (cursor.hasNext() && (info = cursor.next()) != null)  {
                                                //Continue where we left off until we have no more
                                                //cursor hits or we are no longer on the same file
                                                if (currentSegmentedFile == null || currentSegmentedFile.getId() != id) {
                                                    return;
                                                }
                                                String segPath;
                                                if (info.filePath != null) {
                                                    segPath = info.filePath;
                                                } else {
                                                    segPath = generateFilePath(info, f);
                                                }
                                                String leftPart = segPath.substring(0, segPath.lastIndexOf("/")+1);
                                                String rightPart = segPath.substring(segPath.lastIndexOf("/")+1);
                                                if (rightPart.contains("-")) {
                                                    // e.g. 4f787912-3bf5-4f76-bcd5-0c07aac8cd79-playlist.m3u8 => playlist.m3u8
                                                    rightPart = rightPart.substring(rightPart.indexOf("-")+1);
                                                }
                                                String key = leftPart + rightPart;
                                                segmentInfoMap.put(key, info);
                                            }
                                        } catch (Exception e) {
                                            CnCLogger.Log.e("exception getting segments for uuid: " + f.getUuid(), e);
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        //read generated manifest first and
                        //replace the proxy location with the localhost prefix
                        String content;
                        String localManifestFilePath = ((ISegmentedAsset) record).getLocalBaseDir() + "generated_manifest";
                        content = readTextFile(localManifestFilePath);
                        if (content != null) {
                            //read and replace localhost address here, from the localhost prefix
                            content = content.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..", indexAddress);
                        } else {
                            // generated_manifest file does not exist yet, so create new dash manifest xml directly
                            StringBuilder sbMPDXML = new StringBuilder();
                            // Without a generated manifest, the DASH XML is rebuilt from the raw
                            // segment rows after an XML declaration line.
                            sbMPDXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                            sbMPDXML.append("\r\n");
                            content = appendDashManifest(context, sbMPDXML, (IEngVSegmentedFile)record, indexAddress).toString();
                        }
                        response.setStatus("HTTP/1.1 200 OK");
                        // getBytes uses the platform default charset here.
                        byte[] bytes = content.getBytes();
                        Buffer buffer = new Buffer();
                        buffer.write(bytes);
                        response.setBody(buffer);
                        response.addHeader("content-type", "application/dash+xml");

                    } else {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("Parent HLS for File " + uriFile.getPath() + " not found");
                    }
                }
            }
            else {
                // Variant playlists read their type from the query, defaulting to "2", together
                // with an optional subfolder. Both come from the query that sendMasterPlaylist
                // writes into the master playlist.
                String type = requestUri.getQueryParameter("type");
                if (TextUtils.isEmpty(type)) {
                    type = "2";
                }
                String subfolder = requestUri.getQueryParameter("sub");

                if (contentResolver == null) {
                    response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                    return response;
                } else {
                    File folder = uriFile.getParentFile();
                    // For type "2" the asset UUID is the name of the file's folder. For any other
                    // type it is three levels up; for example, "X" for "/X/a/b/list.m3u8".
                    if (!type.equals("2")) {
                        //Not HLS so add another level to the relative file structure
                        folder = folder.getParentFile().getParentFile();
                    }
                    if (folder == null) {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("Parent for File " + uriFile.getPath() + " not found");
                        return response;
                    }

                    String isxFileFolderUUID = folder.getName();
                    pathName.substring(0, pathName.lastIndexOf(".m3u8"));
                    PermissionManager manager = new PermissionManager();
                    if (manager.canPlay(isxFileFolderUUID) != 1) {
                        //File MUST have permission to play
                        response.setStatus("HTTP/1.1 403 FORBIDDEN");
                        return response;
                    }

                    IIdentifier record = assetManager.get(isxFileFolderUUID);
                    if (record != null && record.getType() == 4) {
                        IIdentifier temp = currentSegmentedFile;
                        currentSegmentedFile = (IEngVSegmentedFile) record;
                        currentFastPlay = isFastPlaySegment;
                        // The map is cleared only when the asset changes, so keys added by an
                        // earlier variant playlist of the same asset stay usable.
                        if (temp == null || !record.getUuid().equals(temp.getUuid())) segmentInfoMap.clear();
                        StringBuilder sbLive = new StringBuilder();
                        ISegmentQueryResult segmentCursor = null;
                        int segCount = 0;
                        StringBuilder segBuffer = null;
                        StringBuilder keyBuffer = null;
                        try {
                            segmentCursor = currentSegmentedFile.querySegmentsForTypes(context, type, subfolder);
                            IEngVirtuosoFileSegment seg;
                            // Rows become playlist lines in order. Ad rows being updated and
                            // fastplay-only rows are skipped. Raw rows collect tag lines, and
                            // encryption rows prepare an #EXT-X-KEY line. A media row first
                            // flushes the collected tag lines and key line and then adds its own
                            // proxy URL.
                            while (segmentCursor.hasNext() && (seg = (IEngVirtuosoFileSegment)segmentCursor.next()) != null)  {
                                segCount ++;
                                if (seg.updatingAd()) continue;

                                if (seg.isFastPlayOnly()) {
                                    continue;
                                }
                                // Raw tag lines are buffered rather than written, so they come out
                                // just before the next media URL. A stored value of "null" is
                                // treated as no data.
                                if (seg.isRawDataSegment()) {
                                    if (segBuffer == null) segBuffer = new StringBuilder();
                                    segBuffer.append(seg.getRawTag());
                                    if (!TextUtils.isEmpty(seg.getRawData()) && !"null".equalsIgnoreCase(seg.getRawData()))
                                        segBuffer.append(":").append(seg.getRawData());
                                    segBuffer.append("\r\n");
                                }
                                else if (seg.isEncryptionSegment()) {
                                    // Each encryption row creates a new builder, so only the
                                    // latest key row before a media row is written out.
                                    keyBuffer = new StringBuilder();
                                    keyBuffer.append("#EXT-X-KEY:").append("METHOD=").append(seg.encryptMethod()).append(",URI=\"");
                                    // When keys are downloaded, the key URI points at the proxy,
                                    // and the key path is added to the map so that the later key
                                    // request can be resolved. Otherwise the origin URI is kept.
                                    if (currentSegmentedFile.downloadEncryptionKeys()) {
                                        String key = segmentFilePath(seg);
                                        keyBuffer.append(indexAddress + key);
                                        segmentInfoMap.put(key, seg.getPlaybackInfo());
                                    }
                                    else {
                                        keyBuffer.append(seg.getRemotePath());
                                    }
                                    keyBuffer.append("\"");
                                    String segEncData = seg.encryptData();
                                    if (segEncData != null) {
                                        keyBuffer.append(",");

                                        // IV=0x00000000000000000000000000001002,
                                        // IV length can not be less than 34
                                        // if less than 34 ,then we need to padd
                                        int iStartPos = segEncData.indexOf("IV=");
                                        // Pads a short IV with zeros after its "0x" prefix up to
                                        // 34 characters. For example, "IV=0x1002" has a
                                        // 6-character IV, so 28 zeros are inserted at iStartPos+5,
                                        // giving 0x followed by 32 digits that end in 1002. A
                                        // longer IV is only logged.
                                        if (iStartPos > -1 && segEncData.length() > (iStartPos+3)) {
                                            String strIV = segEncData.substring(iStartPos+3);
                                            int iEndPos = strIV.indexOf(",");
                                            if (iEndPos > -1) {
                                                strIV = strIV.substring(0, iEndPos);
                                            }
                                            int iCurrentIVLen = strIV.getBytes().length;
                                            if (iCurrentIVLen != 34) {
                                                CnCLogger.Log.w("encryption IV size is incorrect: " + iCurrentIVLen);
                                            }

                                            int iDiff = 34 - iCurrentIVLen;
                                            if (iDiff > 0) {
                                                CnCLogger.Log.w("encryption IV size = " + iCurrentIVLen + " less than 34 , diff = " + iDiff);
                                                CnCLogger.Log.w("original encryption data = " + segEncData + " will padd.");
                                                StringBuilder sbPadd = new StringBuilder();
                                                sbPadd.append(segEncData.substring(0, iStartPos+5));
                                                for (int index=0;index<iDiff;++index) {
                                                    sbPadd.append("0");
                                                }
                                                sbPadd.append(segEncData.substring(iStartPos+5));

                                                segEncData = sbPadd.toString();
                                                CnCLogger.Log.w("padded encryption data = " + segEncData);
                                            }

                                        }

                                        keyBuffer.append(segEncData);
                                    }

                                    keyBuffer.append("\r\n");
                                }
                                else {
                                    if (segBuffer != null) {
                                        sbLive.append(segBuffer);
                                        segBuffer = null;
                                    }
                                    if (keyBuffer != null) {
                                        sbLive.append(keyBuffer);
                                        keyBuffer = null;
                                    }
                                    // The map key is the segment's internal file path, which is
                                    // the same path the player requests after the base URL.
                                    String key = segmentFilePath(seg);
                                    sbLive.append(indexAddress + key);

                                    //add e.g. key = /files/assets/1e42a1fc-3664-4e21-99c1-4a1190c67202/14fa693b-1a0d.ts
                                    segmentInfoMap.put(key, seg.getPlaybackInfo());
                                    sbLive.append("\r\n");
                                }
                            }
                        }catch(Exception e) {
                            CnCLogger.Log.e("exception getting segments for uuid: " + currentSegmentedFile.getUuid(), e);
                        }
                        finally {
                            if (segmentCursor != null) segmentCursor.close();
                        }

                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Getting segments for  " + type + " and " + subfolder + " retrieved " + segCount + " records");
                        }

                        // The playlist is closed with an end-list tag, so the player receives it
                        // as a complete list.
                        sbLive.append("#EXT-X-ENDLIST").append("\r\n");
                        String content = sbLive.toString();

                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            //Log out the segment listing if it's 'debug' level to see
                            //the progress through each segment live
                            CnCLogger.Log.d("New Manifest For Playback");
                            StringTokenizer st = new StringTokenizer(content, "\r\n");
                            while(st.hasMoreTokens()){
                                CnCLogger.Log.d(".m3u8 %s", st.nextToken());
                            }
                        }
                        response.setStatus("HTTP/1.1 200 OK");
                        response.setBody(content);
                        response.addHeader("content-type", "application/x-mpegURL");
                    } else {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        CnCLogger.Log.e("Parent HLS for File " + uriFile.getPath() + " not found");
                    }
                }
            }
        }

        return response;
    }

    // Rebuilds one DASH XML element, and recursively its children, from raw segment rows linked
    // through rawId. Before the element, a SegmentTemplate gets a BaseURL of the first media
    // child's subtype. A SegmentBase gets one BaseURL per media child, with the local base
    // directory removed. The attribute string is appended directly after the tag name, so it must
    // carry its own leading space. Media references are rewritten to proxy URLs, and the same
    // builder is returned with the closing tag added.
    private static StringBuilder appendSegmentXml(Context context, StringBuilder sbingMPDXml, IEngVSegmentedFile isxFile, IEngVirtuosoFileSegment parentXmlFileSegment, IEngVirtuosoFileSegment currentXmlFileSegment, String indexAddress) {
        String tag = currentXmlFileSegment.getRawTag();
        String isxFileFolderHierarchy = ((ISegmentedAsset)isxFile).getLocalBaseDir();
        if ("SegmentBase".equals(tag) || "SegmentTemplate".equals(tag)) {
            ISegmentQueryResult segmentCursor = null;
            try {
                segmentCursor = isxFile.querySegmentsForRawParent(context, currentXmlFileSegment.getRawId(), false);
                IEngVirtuosoFileSegment sibling;
                while(segmentCursor.hasNext() && (sibling = (IEngVirtuosoFileSegment)segmentCursor.next()) != null) {
                    if (sibling.isRawDataSegment()) continue;
                    if ("SegmentTemplate".equals(tag)) {
                        String subtype = sibling.getSubtype();
                        // e.g. /3262505678/ or /video1/ or /audio1/
                        String basePlaylistFullFilePathFragment = subtype + "/";
                        sbingMPDXml.append("<BaseURL>");
                        sbingMPDXml.append(basePlaylistFullFilePathFragment);
                        sbingMPDXml.append("</BaseURL>");
                        sbingMPDXml.append("\r\n");
                        break;
                    }
                    if ("SegmentBase".equals(tag)) {
                        String playlistFullFilePath = segmentFilePath(sibling);
                        String basePlaylistFullFilePathFragment = playlistFullFilePath.replace(isxFileFolderHierarchy, "");
                        sbingMPDXml.append("<BaseURL>");
                        // e.g.  <BaseURL>../files/assets/3262505678/video-289-0000f1ff.mp4</BaseURL>
                        sbingMPDXml.append(basePlaylistFullFilePathFragment);
                        sbingMPDXml.append("</BaseURL>");
                        sbingMPDXml.append("\r\n");
                    }
                }
            } finally {
                if (segmentCursor != null) {
                    segmentCursor.close();
                }
            }
        }

        sbingMPDXml.append("<");
        sbingMPDXml.append(tag);

        String attributes = currentXmlFileSegment.getRawAttribs();
        if (!TextUtils.isEmpty(attributes)) {
            sbingMPDXml.append(attributes);
        }
        // Initialization elements get a sourceURL attribute that points at the proxy copy of each
        // non-raw child.
        if (tag.equals("Initialization")) {
            ISegmentQueryResult segmentCursor = null;
            try {
                segmentCursor = isxFile.querySegmentsForRawParent(context, currentXmlFileSegment.getRawId(), false);
                IEngVirtuosoFileSegment sibling;
                while (segmentCursor.hasNext() && (sibling = (IEngVirtuosoFileSegment)segmentCursor.next()) != null)  {
                    if (sibling.isRawDataSegment()) continue;
                    sbingMPDXml.append(" sourceURL=\"");
                    String playlistFullFilePath = segmentFilePath(sibling);
                    sbingMPDXml.append(indexAddress + playlistFullFilePath);
                    sbingMPDXml.append("\"");
                }
            } finally {
                if (segmentCursor != null) {
                    segmentCursor.close();
                }
            }
        }

        boolean appendRowXmlData = true;
        String thisXmlBlobData = currentXmlFileSegment.getRawData();
        // A SegmentURL inside a SegmentList stores its origin URL as raw data. Instead of writing
        // that text, the code finds the sibling row with the same remote path among the parent's
        // children and uses its proxy URL as the media attribute.
        if (parentXmlFileSegment != null && "SegmentList".equals(parentXmlFileSegment.getRawTag()) && "SegmentURL".equals(tag)) {
                appendRowXmlData = false;

                String currentXmlAssetUrl = thisXmlBlobData;
                // Search its sibling
                ISegmentQueryResult segmentCursor = null;
                try {
                    segmentCursor = isxFile.querySegmentsForRawParent(context, parentXmlFileSegment.getRawId(),false);
                    IEngVirtuosoFileSegment sibling;
                    while (segmentCursor.hasNext() && (sibling = (IEngVirtuosoFileSegment)segmentCursor.next()) != null)  {
                        if (sibling.isRawDataSegment()) continue;

                        String assetUrlOfSibling  = sibling.getRemotePath();
                        if (currentXmlAssetUrl.equals(assetUrlOfSibling)) {
                            sbingMPDXml.append(" media=\"");
                            String playlistFullFilePath = segmentFilePath(sibling);
                            sbingMPDXml.append(indexAddress + playlistFullFilePath);
                            sbingMPDXml.append("\"");
                            break;
                        }
                    }
                } finally {
                    if (segmentCursor != null) segmentCursor.close();
                }

        }

        sbingMPDXml.append(">");
        sbingMPDXml.append("\r\n");

        if (appendRowXmlData && !TextUtils.isEmpty(thisXmlBlobData)) {
            sbingMPDXml.append(thisXmlBlobData);
            sbingMPDXml.append("\r\n");
        }

        // Stored encryption data is written verbatim inside the element.
        String encryptData = currentXmlFileSegment.encryptData();
        if (!TextUtils.isEmpty(encryptData)) {
            sbingMPDXml.append(encryptData);
            sbingMPDXml.append("\r\n");
        }

        // The MPD root gets a BaseURL made of the proxy address plus the asset's base directory,
        // so relative URLs resolve to the proxy.
        if (tag.equals("MPD")) {
            sbingMPDXml.append("<BaseURL>");
            sbingMPDXml.append(indexAddress + isxFileFolderHierarchy);
            sbingMPDXml.append("</BaseURL>");
            sbingMPDXml.append("\r\n");
        }

        // continue to handle its children element
        ISegmentQueryResult segmentCursor = null;
        try {
            // Children are the raw rows under this element, excluding this row itself and rows of
            // type 7. Each child is rendered with this element as its parent, so the recursion
            // follows the depth of the stored tree.
            segmentCursor = isxFile.querySegmentsForRawParent(context, currentXmlFileSegment.getRawId(), true);
            IEngVirtuosoFileSegment child;
            while (segmentCursor.hasNext() && (child = (IEngVirtuosoFileSegment)segmentCursor.next()) != null)  {
                if (child.getId() == currentXmlFileSegment.getId()) continue;

                if ( !child.isRawDataSegment() || child.getType() == 7) continue;
                // then continue to process child
                sbingMPDXml = appendSegmentXml(context, sbingMPDXml, isxFile,currentXmlFileSegment,child, indexAddress);
            }
        } finally {
            if (segmentCursor != null) {
                segmentCursor.close();
            }
        }


        sbingMPDXml.append("</");
        sbingMPDXml.append(tag);
        sbingMPDXml.append(">");
        sbingMPDXml.append("\r\n");

        return sbingMPDXml;
    }

    // Finds the root element row (raw, with rawId 0) and renders the whole tree from it. With no
    // root row, the builder is returned holding only what it already had.
    private static StringBuilder appendDashManifest(Context context, StringBuilder sbingMPDXml, IEngVSegmentedFile isxFile, String indexAddress) {
        if (sbingMPDXml == null) sbingMPDXml = new StringBuilder();

        IEngVirtuosoFileSegment mpdXmlSegment = null;
        ISegmentQueryResult segmentCursor = null;
        try {
            segmentCursor = isxFile.querySegments(context, "isRaw=1 AND rawId=0", null);
            if (segmentCursor.hasNext()) {
                mpdXmlSegment = (IEngVirtuosoFileSegment)segmentCursor.next();
            }
        } finally {
            if (segmentCursor != null) {
                segmentCursor.close();
            }
        }
        if (mpdXmlSegment != null) {
            sbingMPDXml = appendSegmentXml(context, sbingMPDXml, isxFile, null,mpdXmlSegment, indexAddress);
        }
        return sbingMPDXml;
    }

    // True when fastplay for this key started less than 5000 ms ago. For example, a fastplay start
    // 3000 ms earlier counts as recent, while one 6000 ms earlier does not. It uses the system
    // clock, not the injected one.
    private boolean isFastPlayRecent(String id) {
        boolean recent = false;
        if (fastplayStarted.containsKey(id)) {
            Date last = fastplayStarted.get(id);
            long difference = System.currentTimeMillis() - last.getTime();
            recent = (difference < 5000);
        }
        return recent;
    }


    /**
     * Returns the internal file path of a segment, generating it first if not yet set.
     * @param s the segment to retrieve the file path for
     * @return a path to the segment
     */
    private static String segmentFilePath(IEngVirtuosoFileSegment s) {
        String path;
        // generateFilePath on the segment fills internalFilePath, which is then read again.
        if ((path = s.internalFilePath()) == null) {
            s.generateFilePath();
            path = s.internalFilePath();
        }
        return path;
    }

    // Compares canonical paths, so ".." elements and symbolic links are resolved before the prefix
    // test. The separator appended to the base stops "/a/b" from accepting "/a/bc/f.ts". With no
    // current segmented file or a null file the answer is false.
    private static boolean isInsideLocalBaseDir(File file) {
        IEngVSegmentedFile segmentedFile = currentSegmentedFile;
        if (segmentedFile == null || file == null) {
            return false;
        }
        String baseDir = ((ISegmentedAsset) segmentedFile).getLocalBaseDir();
        if (baseDir == null) {
            baseDir = "";
        }
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // Builds the segment's local path from its remote URL, id, the asset base directory, subtype,
    // encryption flag, fastplay type and ad flag. The path is cached on the info so later lookups
    // reuse it.
    private String generateFilePath(SegmentPlaybackInfo s, IEngVSegmentedFile currentSegmentedFile) {
        String path;
        path = VirtuosoSegmentedFile.generateSegmentFilePath(s.remotePath, s.segmentId, ((ISegmentedAsset)currentSegmentedFile).getLocalBaseDir() , s.subType, s.isEncryption, s.fastplayType, s.containsAds==1 );
        s.filePath = path;
        return path;
    }

    // Maps the second path segment to an event type (adtracking 2, impression 1, error 3) and the
    // third to a numeric id. For example, "/ads/adtracking/17" sends type 2 for id 17. A wrong
    // segment count, an unknown type or a non-numeric id yields a 500 without contacting the ad
    // manager.
    private VirtuosoServerResponse handleAdRequest(Uri uri) {
        //We have a format for our ad requests like:
        // /ads/impression/adId
        // or for tracking for example
        // /ads/adtracking/adId
        // /ads/error/adId
        List<String> path = uri.getPathSegments();
        if(path.size() != 3) {
            CnCLogger.Log.w("Unrecognised ad dispatch: " + uri.getPath());
            VirtuosoServerResponse response = new VirtuosoServerResponse();
            response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
            return response;
        }

        String type = path.get(1);
        String idStr = path.get(2);
        int id;

        try {
            id = Integer.parseInt(idStr);
            int eventType = 1;
            if("adtracking".equalsIgnoreCase(type)) {
                eventType = 2;
            }
            else if("impression".equalsIgnoreCase(type)) {
                eventType = 1;
            }
            else if("error".equalsIgnoreCase(type)) {
                eventType = 3;
            }
            else {
                CnCLogger.Log.w("Unrecognised ad type: " + type);
                VirtuosoServerResponse response = new VirtuosoServerResponse();
                response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
                return response;
            }

            adManager.sendTrackingResponse(eventType, id);

        }
        catch(NumberFormatException e) {
            CnCLogger.Log.w("Unrecognised ad id: " + idStr);
            VirtuosoServerResponse response = new VirtuosoServerResponse();
            response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
            return response;
        }

        VirtuosoServerResponse response = new VirtuosoServerResponse();
        response.setStatus("HTTP/1.1 200 OK");

        return response;
    }


    // Serves debug HTML pages, but only when the app's authority equals the reference provider
    // authority; any other app gets a 404. "list" links every downloaded asset of content type 4,
    // "toggle_emulator" flips to loopback URLs, and the db_ pages dump provider tables. Any other
    // name is treated as an asset UUID and shown in an autoplaying video element.
    private VirtuosoServerResponse handleReferenceBrowse(Uri requestUri, String indexAddress, String pathName, String authority) {
        VirtuosoServerResponse response = new VirtuosoServerResponse();
        if (authority.equals("com.briridor.virtuososdk.provider.reference")) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>");
            sb.append("<html><body>");
            if (pathName.equalsIgnoreCase("list")) {
                Cursor c = null;
                try {
                    String[] projection = {
                            "uuid",
                            "playlist",
                            "description",
                            "assetId"};
                    c = assetManager.getDownloaded().getCursor(projection, "contentType=?", new String[]{ "4" });
                    if (c != null) {
                        int playlistCol = c.getColumnIndex("playlist");
                        int descCol = c.getColumnIndex("description");
                        int uuidCol = c.getColumnIndex("uuid");
                        int assetIdCol = c.getColumnIndex("assetId");
                        while(c.moveToNext()) {
                            String playlistPath = c.getString(playlistCol);
                            // HLS assets link to their own /ext/ page. Other assets link to an
                            // external web player, with the playlist path made relative to the
                            // proxy.
                            if (playlistPath.contains(".m3u8")) {
                                sb.append("<a href=\"").append(indexAddress).append("/ext/").append(c.getString(uuidCol)).append("\">");
                                sb.append(c.getString(descCol)+" - "+c.getString(assetIdCol));
                                sb.append("</a>");
                                sb.append("<br />");
                            }
                            else {
                                sb.append("<a href=\"").append("http://amsplayer.azurewebsites.net/?player=silverlight&format=smooth&url=").append(indexAddress);
                                playlistPath = playlistPath.replace(CommonUtil.getProxy(), "");
                                if (!playlistPath.startsWith("/")) {
                                    sb.append("/");
                                }
                                sb.append(playlistPath);
                                sb.append("\">");
                                sb.append(c.getString(descCol)+" - "+c.getString(assetIdCol));
                                sb.append("</a>");
                                sb.append("<br />");
                            }
                        }
                    }
                }
                catch (Exception e) {
                    //return nothing so we don't crash the thread
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
            else if (pathName.equalsIgnoreCase("toggle_emulator")) {
                localhostEmulator = !localhostEmulator;
                sb.append("Proxy Server using localhost urls = ");
                sb.append(localhostEmulator);
            }
            else if (pathName.equalsIgnoreCase("db_file")) {
                sb = appendTableForUri(sb, com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(authority),
                        requestUri);
            }
            else if (pathName.equalsIgnoreCase("db_root")) {
                sb = appendTableForUri(sb, RootManifest.RootManifestColumns.CONTENT_URI(authority),
                        requestUri);
            }
            else if (pathName.equalsIgnoreCase("db_frag")) {
                sb = appendTableForUri(sb, FileSegment.SegmentColumns.CONTENT_URI(authority),
                        requestUri);
            }
            else {
                IEngVSegmentedFile record = (IEngVSegmentedFile)assetManager.get(pathName);
                int w = record.getWidth();
                int h = record.getHeight();
                // Assets without a stored width use 640 by 480.
                if (w == -1) {
                    w = 640;
                    h = 480;
                }
                String playlist = null;
                try {
                    playlist = ((IAsset)record).getPlaybackURL().getPath();
                }
                catch(Exception e) {
                    //return nothing
                }
                if (playlist != null) {
                    sb.append("<video id=\"video\" width=\""+w+"\" height=\""+h+"\" " +
                            "autoplay controls>");
                    sb.append("<source src=\"")
                            .append(indexAddress)
                            .append(playlist).append("\" ");

                    sb.append("type=\"application/x-mpegURL\" />");
                    sb.append("</video>");
                }
            }
            sb.append("</body></html>");
            response.setStatus("HTTP/1.1 200 OK").addHeader("content-type", "text/html")
                    .setBody(sb.toString());
        } else {
            response.setStatus("HTTP/1.1 404 NOT FOUND");
            CnCLogger.Log.e("Cannot use external browser unless through reference app.");
        }
        return response;
    }

    // Builds the master playlist for a missing playlist.m3u8. It prefers the stored
    // generated_manifest, with its placeholder replaced by the variant base. Otherwise it copies
    // the root manifest rows, rewriting media URIs and adding a variant URL after each stream
    // line. If that yields nothing, it writes a single-variant playlist from the asset's bitrate
    // and codecs.
    private void sendMasterPlaylist(VirtuosoServerResponse response, File folder ,
                                    String rootUUID, String indexAddress, String playlistPath) {

        String lf = "\r\n";
        String content = null;
        // A missing or non-positive bitrate falls back to Integer.MAX_VALUE as the BANDWIDTH in
        // the backup playlist.
        long maxBitrate = Integer.MAX_VALUE;
        String codecs = null;

        Cursor cursor = null;
        try {
            cursor = assetManager.getCursor(new String[]{
                    "bitrate",
                    "hlsCodecs"},
            "uuid=?", new String[]{rootUUID});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    maxBitrate = cursor.getLong(0);
                    if (maxBitrate <= 0) {
                        maxBitrate = Integer.MAX_VALUE;
                    }
                    codecs = cursor.getString(1);
                }
            }
        }
        catch(Exception e) {
            CnCLogger.Log.e("problem retrieving asset", e);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        IIdentifier record = assetManager.get(rootUUID);

        if (!folder.getPath().startsWith("/")) {
            indexAddress = indexAddress + "/";
        }
        String subFolder = folder.getPath();
        if (!subFolder.endsWith("/")) {
            subFolder = subFolder + "/";
        }

        if (record != null && record instanceof IEngVSegmentedFile) {
            // attempt to use the same structure as the manifest protocol
            String manifestPath = ((ISegmentedAsset)record).getLocalBaseDir() + "generated_manifest";
            String masterPlaylistContent = readTextFile(manifestPath);
            if (masterPlaylistContent != null) {
                masterPlaylistContent = masterPlaylistContent.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..",indexAddress + subFolder + playlistPath);
                masterPlaylistContent = masterPlaylistContent + lf;
                content = masterPlaylistContent;
            }
        }

        if (content == null || content.length() == 0) {

            StringBuilder sb = new StringBuilder();
            Cursor rootCursor = null;
            try {
                // Rows of the root manifest are read in descending type order.
                rootCursor = context.getContentResolver().query(RootManifest.RootManifestColumns.CONTENT_URI(CommonUtil.getAuthority(context)),
                        new String[] { "line",
                                        "lang",
                                        "type",
                                        "sub_folder"},
                        "uuid=?", new String[] { rootUUID }, "type DESC" );

                if (rootCursor  != null && rootCursor.getCount() > 0) {
                    sb.append("#EXTM3U").append(lf);
                    while (rootCursor.moveToNext()) {
                        String line = rootCursor.getString(0);
                        // Media lines have URI_TAG replaced by a URL-encoded relative variant
                        // path, with type, language and subfolder in the query. handleRequest
                        // decodes the whole path before parsing, which turns this back into a
                        // query. For example, subfolder "audio1", prefix "X", type 1 and language
                        // "en" encode "audio1/X.m3u8?type=1&lang=en&sub=audio1".
                        if (line.startsWith("#EXT-X-MEDIA:")) {
                            String lang = rootCursor.getString(1);
                            if (lang == null) lang = "";
                            String subfolder = rootCursor.getString(3);
                            if (subfolder == null) subfolder = "";
                            String subfolderPath;
                            if (!subfolder.endsWith("/")) {
                                subfolderPath = subfolder+"/";
                            } else {
                                subfolderPath = subfolder;
                            }
                            line = line.replace("URI_TAG", URLEncoder.encode(subfolderPath + playlistPath + ".m3u8?type=" + rootCursor.getInt(2)
                                    + "&lang=" + lang + "&sub=" + subfolder, "UTF-8"));
                        }
                        sb.append(line);
                        sb.append(lf);
                        if (line.startsWith("#EXT-X-STREAM-INF:")) {
                            sb.append(indexAddress);
                            sb.append(subFolder);
                            sb.append(playlistPath + ".m3u8?type=" + rootCursor.getInt(2));
                            sb.append(lf);
                        }
                    }
                }
            }
            catch(Exception e) {
                CnCLogger.Log.e("problem retrieving root cursor", e);
            }
            finally {
                if (rootCursor  != null && !rootCursor.isClosed()) {
                    rootCursor.close();
                }
            }

            // When no root rows exist or the query failed, a single-variant playlist is written
            // instead.
            if (sb.length() == 0) {
                //BACKUP IN CASE ROOT MANIFEST FETCH FAILED
                sb.append("#EXTM3U").append(lf);
                sb.append("#EXT-X-STREAM-INF:");
                // #EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=720000,resolution=640x480
                sb.append("PROGRAM-ID=1");
                sb.append(",");
                sb.append("BANDWIDTH=");
                sb.append(maxBitrate);
                if (!TextUtils.isEmpty(codecs) ) {
                    sb.append(",");
                    sb.append("CODECS=");
                    sb.append(codecs);
                }
                sb.append(lf);
                sb.append(indexAddress); //master playlist path
                sb.append(subFolder);
                sb.append(playlistPath + ".m3u8");
            }
            sb.append(lf);

            content = sb.toString();
        }


        response.setStatus("HTTP/1.1 200 OK");
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d(content);
        }
        response.setBody(content).addHeader("content-type", "application/x-mpegURL");
    }

    // Records one fastplay_initiated event per "assetId:id" of the current file. The event carries
    // the total and filled fastplay segment counts and a DRM status of downloaded, not_downloaded
    // or not_needed. It relies on currentSegmentedFile being set, which sendFastPlayPlaylist does
    // before calling it.
    private void sendFastPlayEvent() {
        synchronized (fastplayStarted) {
            if (!fastplayStarted.containsKey(currentSegmentedFile.getAssetId() + ":" + currentSegmentedFile.getId())) {
                String networkType;
                if (CommonUtil.NetworkHelpers.isCell(context)) {
                    networkType = "cellular";
                } else {
                    networkType = "wifi";
                }
                IEngVEvent event = InterfaceFactory.virtuosoEvent("fastplay_initiated", currentSegmentedFile.getAssetId(), currentSegmentedFile.getUuid(), networkType);
                event.setAssetId(currentSegmentedFile.getId());
                event.setCustom();
                HashMap<String, String> data = new HashMap<>();
                data.put("total_fastplay_seg", "" + totalFastplaySegments);
                data.put("filled_fastplay_seg", "" + filledFastplaySegments);
                data.put("drm_status",
                        hasDrmSegment ? (drmSegmentsComplete ? "downloaded" : "not_downloaded" ) : "not_needed");
                event.setData(data);
                eventInstance.addEvent(event);
                fastplayStarted.put(currentSegmentedFile.getAssetId() + ":" + currentSegmentedFile.getId(), new Date());
            }
        }
    }

    // Serves a stored fastplay manifest for the asset rootUUID. When that asset is not the current
    // one, all fastplay state is rebuilt first: the segment map, the origin-URL map used for
    // pass-through, the map of completed segments used to rewrite the manifest, and the counters
    // for the event. It then sends the event and returns the manifest with its placeholders
    // pointing at the proxy fastplay folder. Nothing is set on the response when the record is not
    // a segmented file.
    private void sendFastPlayPlaylist(VirtuosoServerResponse response,
                                      File folder,
                                      final String rootUUID,
                                      String indexAddress,
                                      String playlistPath,
                                      String manifestFile) {

        String lf = "\r\n";

        IIdentifier record = assetManager.get(rootUUID);
        if (record != null && record instanceof IEngVSegmentedFile) {
            if (!folder.getPath().startsWith("/")) {
                indexAddress = indexAddress + "/";
            }
            String subFolder = folder.getPath();
            if (!subFolder.endsWith("/")) {
                subFolder = subFolder + "/";
            }

            String localhostTag = indexAddress + subFolder + playlistPath + "/fp/" ;

            String localUrlReplacement = subFolder + playlistPath + "/fp/" ;

            //Only for the playlist.m3u8 on HLS we remove this from the final fastplay URL
            if (((IEngVSegmentedFile)record).segmentedFileType() == 8) {
                localhostTag = indexAddress + subFolder + "fp/" ;
                localUrlReplacement = subFolder + "fp/" ;
            }

            try {
                // State is rebuilt only when the requested asset is not the current one, so
                // repeated fastplay requests reuse the existing maps.
                if (currentSegmentedFile == null || !((ISegmentedAsset)currentSegmentedFile).getUuid().equals(rootUUID)) {
                    currentSegmentedFile = (IEngVSegmentedFile)record;
                    segmentInfoMap.clear();

                    localUrlByRemote.clear();
                    remoteUrlByPath.clear();

                    totalFastplaySegments = 0;
                    filledFastplaySegments = 0;

                    hasDrmSegment = false;
                    // Starts as true so that any pending key segment can clear it. It only matters
                    // once hasDrmSegment becomes true.
                    drmSegmentsComplete = true;

                    final int localBaseDirLength = ((ISegmentedAsset)currentSegmentedFile).getLocalBaseDir().length();

                    ISegmentQueryResult segmentCursor = null;
                    try {
                        // Selects every row with a non-zero fastplay value.
                        segmentCursor = currentSegmentedFile.querySegments(context, "fastplay!=0", null);
                        IEngVirtuosoFileSegment seg;
                        while (segmentCursor.hasNext() && (seg = ((IEngVirtuosoFileSegment)segmentCursor.next())) != null)  {
                            String segPath = segmentFilePath(seg);
                            String segRemote = seg.getRemotePath();

                            // For type 8 files the path is made proxy-relative. The base directory
                            // and subtype folder are cut off, the name loses its prefix up to the
                            // first hyphen, and the result is placed under the fastplay folder.
                            // For base "/b/", subtype "video1" and path
                            // "/b/video1/fp/abc-seg1.ts", the index is 3 + 7 = 10, which leaves
                            // "fp/" and "seg1.ts".
                            if (((ISegmentedAsset)currentSegmentedFile).segmentedFileType() == 8) {
                                String segSubType = seg.getSubtype();

                                int segIndex = localBaseDirLength;
                                if (segSubType != null) segIndex += (segSubType.length()+1);

                                String leftPart = segPath.substring(segIndex, segPath.lastIndexOf("/")+1);
                                String rightPart = segPath.substring(segPath.lastIndexOf("/")+1);
                                if (rightPart.contains("-")) {
                                    //3262505678-playlist.m3u8 => playlist.m3u8
                                    rightPart = rightPart.substring(rightPart.indexOf("-")+1);
                                }
                                segPath = localUrlReplacement + leftPart + rightPart;
                            }

                            // Raw rows only supply an origin URL. Rows of type 7 also decide the
                            // DRM status, which becomes not downloaded if any of them is pending.
                            if (seg.isRawDataSegment()) {
                                remoteUrlByPath.put(segPath, seg.getRemotePath());

                                if (seg.getType() == 7) {
                                    //Key segments decide whether DRM keys are needed and complete
                                    hasDrmSegment = true;
                                    if (drmSegmentsComplete) {
                                        if (seg.isPending()) drmSegmentsComplete = false;
                                    }
                                }
                            } else {
                                // Media rows are counted, mapped for lookup and mapped to their
                                // origin. Rows with status 10 are also registered so that their
                                // origin URL in the manifest is rewritten to the local proxy URL.
                                totalFastplaySegments++;
                                if (!seg.isPending()) {
                                    filledFastplaySegments++;
                                }

                                segmentInfoMap.put(segPath, seg.getPlaybackInfo());
                                if (seg.getDownloadStatus() == 10) {
                                    localUrlByRemote.put(segRemote, indexAddress + segPath);
                                }
                                remoteUrlByPath.put(segPath, seg.getRemotePath());
                            }
                        }
                    }
                    catch (Exception e) {
                        CnCLogger.Log.e("exception getting segements for uuid: " + rootUUID);
                    }
                    finally {
                        if (segmentCursor != null) segmentCursor.close();
                    }

                    // Type 8 files also map non-fastplay media rows by origin file name, so the
                    // player's requests for them under the fastplay folder can be passed through.
                    // A subtype of "xTEMPLATED_CNC_SUBFOLDERaudio1" adds "audio1/", and an origin
                    // ".../v/seg9.ts" adds "seg9.ts".
                    if (((ISegmentedAsset)currentSegmentedFile).segmentedFileType() == 8) {
                        Cursor cursor = null;
                        try {
                            // Now lets get information about trimmed segments for keys etc.
                            cursor = contentResolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(CommonUtil.getAuthority(context))
                                            + "/parent/" + ((ISegmentedAsset)currentSegmentedFile).getUuid()),
                                    new String[] {"assetUrl", "fileSubtype"},
                                    "isRaw=0 AND fastplay=0", null, null );
                            if (cursor != null && cursor.getCount() > 0) {
                                int assetIndex = cursor.getColumnIndex("assetUrl");
                                int subtypeIndex = cursor.getColumnIndex("fileSubtype");
                                while(cursor.moveToNext()) {
                                    String remoteUrl = cursor.getString(assetIndex);
                                    if (remoteUrl != null) {
                                        StringBuffer sb = new StringBuffer(localUrlReplacement);
                                        // Fetch first file info from file type column
                                        String fileType = cursor.getString(subtypeIndex);
                                        if (!TextUtils.isEmpty(fileType)) {
                                            String[] details = fileType.split("TEMPLATED_CNC_SUBFOLDER");
                                            if (details.length > 1) {
                                                sb.append(details[1]).append("/");
                                            }
                                        }
                                        URL url = new URL(remoteUrl);
                                        // Concatenate location with file name from original url

                                        String fileName;
                                        String path = url.getPath();
                                        int pos = path.lastIndexOf("/") + 1;

                                        if (pos >= 0) {
                                            fileName = path.substring(pos);
                                        } else {
                                            fileName = "";
                                        }
                                        sb.append(fileName);
                                        remoteUrlByPath.put(sb.toString(), remoteUrl);
                                    }
                                }
                            }
                        }
                        finally {
                            if (cursor != null) cursor.close();
                        }
                    }
                }

                //We always want to send an analytics event here that we are starting fastplay
                sendFastPlayEvent();

                // The manifest is read fresh on each request. Placeholders followed by a slash are
                // replaced first so that the tag's own trailing slash is not doubled; then the
                // origin URLs of completed segments are swapped for local URLs. A missing manifest
                // gives a 500, and any exception is only logged.
                String content = readTextFile(((ISegmentedAsset)record).getLocalBaseDir() + manifestFile);

                if (content != null) {
                    content = content.replace("{{REPLACE_WITH_LOCALHOST_PATH}}/", localhostTag);
                    content = content.replace("{{REPLACE_WITH_LOCALHOST_PATH}}", localhostTag);

                    for(Map.Entry<String, String> replaceable : localUrlByRemote.entrySet()) {
                        content = content.replace(replaceable.getKey(), replaceable.getValue());
                    }

                    content = content + lf;

                    response.setStatus("HTTP/1.1 200 OK");
                    response.setBody(content).addHeader("content-type", "application/x-mpegURL");
                }
                else {
                    response.setStatus("HTTP/1.1 500 SERVER ERROR");
                }
            }
            catch (Exception e) {
                CnCLogger.Log.w("" + e.getMessage());
            }
        }
    }

    // Password seed and salt read from the registry for key derivation.
    private static class KeyParams {
        private String seed;
        private byte[] salt;
    }

    // Keeps downloaded HLS keys encrypted on disk. Before a key is written, it is encrypted with
    // an AES key derived by PBKDF2 from the registry seed and salt, and it is decrypted again when
    // served. Both directions use Cipher's default AES transformation, so both must run with the
    // same provider defaults.
    private static class KeyCipher {

        private final static char[] sHexChars =  "0123456789ABCDEF".toCharArray();

        static byte[] encrypt(KeyParams params, byte[] clear) throws Exception {
            byte[] key = deriveKey(params.seed.toCharArray(), params.salt);
            return aesEncrypt(key, clear);
        }

        static byte[] decrypt(KeyParams params, byte[] encrypted) throws Exception {
            byte[] key = deriveKey(params.seed.toCharArray(), params.salt);
            byte[] clear = aesDecrypt(key, encrypted);

            return clear;
        }

        /**
         * Both values are read on every call. Each one throws a RuntimeException when its registry
         * entry is empty.
         */
        static KeyParams buildKeyParams(IRegistryInstance registry) {
            KeyParams params = new KeyParams();
            params.seed = loadSeed(registry);
            params.salt = loadSalt(registry);
            return params;
        }

        private static byte[] loadSalt(IRegistryInstance registry) {
            // The salt is stored as Base64 without padding.
            String salt = registry.get("simpleWidgetTextLength");
            if (!TextUtils.isEmpty(salt)) {
                return Base64.decode(salt, Base64.NO_PADDING);
            }
            throw new RuntimeException("Invalid Salt");
        }

        private static String loadSeed(IRegistryInstance registry) {
            String seed = registry.get("simpleWidgetLineLength");
            if (!TextUtils.isEmpty(seed)) {
                return seed;
            }
            throw new RuntimeException("Invalid Seed");
        }

        /**
         * The key length follows the salt size at 8 bits per salt byte, so a 16-byte salt yields a
         * 128-bit key. AES accepts only 128, 192 or 256 bits, so the salt has to be 16, 24 or 32
         * bytes long.
         */
        private static byte[] deriveKey(char[] password, byte[] salt) throws Exception {
            int iterations = 1000;
            int keyLen = salt.length * 8;
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLen);
            SecretKeyFactory skf = keyFactory();
            try {
                return skf.generateSecret(spec).getEncoded();
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: "+e.getMessage());
                throw e;
            }
        }

        /**
         * Tries three algorithm names in turn and returns the first one the platform offers. Only
         * when none exists is NoSuchAlgorithmException rethrown.
         */
        private static SecretKeyFactory keyFactory() throws Exception {
            SecretKeyFactory skf;
            try {
                skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("PBKDF2WithHmacSHA1");
                }
                return  skf;
            }
            catch (NoSuchAlgorithmException e) {
                //do nothing
            }

            try {
                skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("PBEWITHHMACSHA1");
                }
                return  skf;
            }
            catch (NoSuchAlgorithmException e) {
                //do nothing
            }

            try {
                skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("PBEWITHHMACSHA");
                }
                return  skf;
            }
            catch (NoSuchAlgorithmException e) {
                CnCLogger.Log.e("Exhausted algorithm attempts");

                throw e;
            }
        }

        private static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            return cipher.doFinal(clear);
        }

        private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sks);
            return cipher.doFinal(encrypted);
        }
    }

    // Dumps a provider table as HTML rows, 250 per query, ordered by _id. The list_fields
    // parameter fetches one row and emits only the column names. Otherwise, fields sets the
    // projection and uuid filters by uuid or parentUuid, depending on the table. Pages advance as
    // "0, 250", "250, 250" and so on until a query returns no rows, and an error ends the table
    // early.
    private StringBuilder appendTableForUri(StringBuilder sb, Uri uri, Uri requestUri) {
        if (sb == null) sb = new StringBuilder();

        //Don't even recognise the selection arguments or where
        //clause - only try this for UUID related to appending
        int offsetSize = 250;

        Set<String> paramSet = requestUri.getQueryParameterNames();
        boolean headerOnly = paramSet.contains("list_fields");

        String[] projection = null;
        String[] selectionArgs = null;
        String selection = null;
        int offset = 0;
        String limit =offset+ ", " +offsetSize;

        if (headerOnly) {
            limit ="0, 1";
        }
        else {
            //see if we re-assign any parameters
            String fields = requestUri.getQueryParameter("fields");
            String uuid = requestUri.getQueryParameter("uuid");

            if (!TextUtils.isEmpty(fields)) {
                projection = fields.split(",");
            }

            if (!TextUtils.isEmpty(uuid)) {
                if ("manifest".equals(uri.getLastPathSegment())
                        || "content".equals(uri.getLastPathSegment())) {
                    selection = "uuid=?";
                }
                else if ("fragment".equals(uri.getLastPathSegment())) {
                    selection = "parentUuid=?";
                }

                selectionArgs = new String[1];
                selectionArgs[0] = uuid;
            }
        }

        sb.append("<table>");
        boolean appendedHeader = false;

        Cursor c = null;
        try {
            do {
                c = contentResolver.query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        "_id ASC LIMIT " + limit);
                if (c != null) {
                    if (!appendedHeader) {
                        sb = appendCursorHeader(sb, c, headerOnly);
                        appendedHeader = true;
                    }

                    if (c.getCount() > 0 && !headerOnly){
                        if (c.moveToFirst()) {
                            do {
                                sb = appendCursorRow(sb, c);
                            } while (c.moveToNext());
                        }
                        offset += offsetSize;
                        limit =offset+ ", " +offsetSize;
                    }
                    else {
                        limit = null;
                    }

                    if (limit != null) {
                        c.close();
                        c = null;
                    }
                }
                else {
                    limit = null;
                }
            }
            while (limit != null);

        }catch(Exception e) {
            //return nothing so we don't crash the thread
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        sb.append("</table>");

        return sb;
    }

    // Writes one table row per cursor row. Null values print as "null" and unreadable columns as
    // "NSV".
    private StringBuilder appendCursorRow(StringBuilder sb, Cursor c) {
        if (sb == null) sb = new StringBuilder();

        sb.append("<tr>");
        int count = c.getColumnCount();
        for (int i=0; i<count; i++) {
            sb.append("<td>");

            String val = "NSV";
            try {
                val = c.getString(i);
                if (val == null) val = "null";
            }catch(Exception e) {
                val = "NSV";
            }
            sb.append(val);
            sb.append("</td>");
        }
        sb.append("</tr>");

        return sb;
    }

    // Column names are written as th cells in header-only mode, and otherwise as td cells above
    // the data rows.
    private StringBuilder appendCursorHeader(StringBuilder sb, Cursor c, boolean headerOnly) {
        if (sb == null) sb = new StringBuilder();
        sb.append("<tr>");
        String[] columns = c.getColumnNames();

        String tag = (headerOnly) ? "th" : "td";
        for (int i=0; i<columns.length; i++) {
            sb.append("<");
            sb.append(tag).append(">");
            sb.append(columns[i]);
            sb.append("</");
            sb.append(tag);
            sb.append(">");
        }
        sb.append("</tr>");

        return sb;
    }

    // Writes the mirrored copy of an origin response for a single-file asset into its local file,
    // and updates the asset record when the stream ends. Offsets are absolute positions in the
    // asset: startOffset is where the response begins and endOffset is where it should end.
    static class AssetStoreTask extends NamedRunnable {
        private final IEngVAsset asset;
        private final BufferedSink sink;
        private final Sink fileSink;
        private final BufferedSource source;
        private final long startOffset;
        private final long endOffset;
        private final long existingLength;
        private final Context context;
        private final IVirtuosoClock clock;

        public AssetStoreTask(Context context, IVirtuosoClock clock,  IEngVAsset asset, BufferedSink sink, Sink fileSink, BufferedSource source, String path, long startOffset, long endOffset, long existingLength) {

            super("FileStore_%d", ((IIdentifier) asset).getId());
            this.context = context;
            this.asset = asset;
            this.sink = sink;
            this.fileSink = fileSink;
            this.source = source;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.existingLength = existingLength;
            this.clock = clock;
        }

        /**
         * Reads up to 8192 bytes per step. Bytes below existingLength are already on disk, so they
         * are read but discarded. For start 0, end 12000 and 5000 existing bytes, the first reads
         * are capped to stop at 5000 and are dropped; bytes 5000 to 12000 are then appended to the
         * file, which was opened for appending.
         */
        @Override
        protected void execute() {
            Buffer buffer = null;
            long offset = startOffset;
            try {
                buffer = new Buffer();
                while (!source.exhausted() && offset < endOffset) {
                    long remaining = endOffset - offset;
                    boolean ignore = false;
                    long chunk = remaining;
                    if (existingLength > 0) {
                        //We're writing a file which already has some content
                        //so we skip writing the part of the range that is
                        //already within the existing file
                        if (offset < existingLength) {
                            ignore = true;
                            chunk = existingLength - offset;
                            if (chunk >= remaining) {
                                chunk = remaining;
                            }
                        }
                    }

                    long read = source.read(buffer, (chunk < 8192)? chunk : 8192);
                    if (! ignore) fileSink.write(buffer, read);
                    else buffer.clear();
                    offset+=read;
                    CnCLogger.Log.dev("Written file bytes so far/of/remaining: " + offset + " / " + endOffset + " / " + chunk + " on " + fileSink.toString());
                    fileSink.flush();
                }
                fileSink.close();

                // The record is set to the expected length and to the number of bytes reached.
                // Only a stream that reached endOffset marks the asset as status 10 and not
                // pending, with a completion time taken from the injected clock.
                asset.setContentLength(endOffset);
                asset.setCurrentSize(offset);

                if (offset == endOffset) {
                    asset.setDownloadStatus(10);
                    asset.setPending(false);
                    asset.setCompletionTime(clock.reloadIfNeeded().timeInSeconds());
                }

                // Broadcasts the stored size and the asset under the authority-prefixed
                // downloaded-file action.
                Bundle args = new Bundle();
                args.putLong("virtuoso_file_segment_size", (int)offset);
                args.putParcelable("virtuoso_file_group", asset);

                StringBuilder sb = new StringBuilder(CommonUtil.getAuthority(context)).append(".")
                        .append("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE");

                CommonUtil.Broadcasts.sendBroadcast(sb.toString(), args, VirtuosoService.ServiceMessageReceiver.class);
            }
            catch(IOException e) {
                // On an I/O failure the buffered sink is closed and the record is left unchanged.
                try {
                    if (sink != null) {
                        sink.close();
                    }
                } catch (Exception e1) {
                    CnCLogger.Log.w("problem buffered File sync lock", e1);
                }
            }
        }
    }

    // Segment counterpart of AssetStoreTask. It mirrors the origin stream into the segment's file,
    // skipping bytes already on disk, then saves the size reached on the segment and broadcasts it
    // along with the current segmented file. totalLength is the absolute end of the response, that
    // is, its start offset plus the content length.
    static class SegmentStoreTask extends NamedRunnable {

        private final IEngVirtuosoFileSegment segment;
        private final BufferedSink sink;
        private final BufferedSource source;
        private final Sink fileSink;
        private final long totalLength;
        private final long existingLength;
        private final long startOffset;

        public SegmentStoreTask(IEngVirtuosoFileSegment fileSegment, BufferedSink sink, Sink fileSink, BufferedSource source,
                                long totalLength, long existingLength, long startOffset) {
            super("FileStore_%d", fileSegment.getId());
            this.segment = fileSegment;
            this.sink = sink;
            this.source = source;
            this.fileSink = fileSink;
            this.totalLength = totalLength;
            this.existingLength = existingLength;
            this.startOffset = startOffset;
        }

        @Override
        protected void execute() {
            Buffer buffer = null;
            long offset = startOffset;
            try {
                buffer = new Buffer();
                // Uses the same chunking as AssetStoreTask. For example, start 2000 with 1000
                // existing bytes writes everything, because every offset is already past the
                // existing data.
                while (!source.exhausted() && offset < totalLength) {
                    long remaining = totalLength - offset;
                    boolean ignore = false;
                    long chunk = remaining;
                    if (existingLength > 0) {
                        //We're writing a file which already has some content
                        //so we skip writing the part of the range that is
                        //already within the existing file
                        if (offset < existingLength) {
                            ignore = true;
                            chunk = existingLength - offset;
                            if (chunk >= remaining) {
                                chunk = remaining;
                            }
                        }
                    }

                    long read = source.read(buffer, chunk < 8192 ? chunk : 8192);
                    if (! ignore) fileSink.write(buffer, read);
                    else buffer.clear();
                    offset+=read;
                    fileSink.flush();
                }
                fileSink.close();

                segment.setContentLength(totalLength);
                segment.setCurrentSize(offset);
                // Unlike the asset task, this does not change the status. Completeness is reported
                // through the broadcast flag, which is true only when offset reached totalLength.
                segment.update(CommonUtil.getApplicationContext(), false);

                Bundle args = new Bundle();
                args.putLong("virtuoso_file_segment_size", (int)offset);
                args.putParcelable("virtuoso_file_group", currentSegmentedFile);
                args.putInt("virtuoso_file_segment", segment.getId());
                args.putBoolean("virtuoso_file_complete", (offset == totalLength));
                args.putParcelable("virtuoso_file_group", currentSegmentedFile);

                // The broadcast action uses the provider authority of currentSegmentedFile as it
                // stands when the task finishes.
                StringBuilder sb = new StringBuilder(((IEngVIdentifier)currentSegmentedFile).clientProviderAuth())
                        .append(".").append("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE");
                CommonUtil.Broadcasts.sendBroadcast(sb.toString(), args, VirtuosoService.ServiceMessageReceiver.class);
            }
            catch (Exception e) {
                try {
                    if (sink != null) {
                        sink.close();
                    }
                } catch (Exception e1) {
                    CnCLogger.Log.w("problem buffered File sync lock", e1);
                }
            }
        }
    }

    // Reads a whole file as UTF-8. It returns null when the file does not exist or cannot be read,
    // and callers treat that as no stored manifest.
    private static String readTextFile(String filename) {
        String fileText = null;
        File manifestFile = new File(filename);
        if (manifestFile.exists()) {
            BufferedSource fileBufferedSource = null;

            try {
                fileBufferedSource = Okio.buffer(Okio.source(manifestFile));
                fileText = fileBufferedSource.readUtf8();
            } catch (FileNotFoundException e) {
                //Fail silently
            } catch (IOException e) {
                // Fail Silently
            }
            finally {
                if (fileBufferedSource != null) {
                    try {
                        fileBufferedSource.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        return fileText;
    }

    public void setHostAddress(InetAddress hostAddress) {
        this.hostAddress = hostAddress;
        if (port > 0) {
            CommonUtil.setProxy("http://" + this.hostAddress.getHostAddress() + ":" + this.port + "/");
        }
    }

    public void setPort(int port) {
        this.port = port;
        if (hostAddress != null) {
            CommonUtil.setProxy("http://" + hostAddress.getHostAddress() + ":" + this.port + "/");
        }
    }

    // Entry point from the queue dispatcher. The executor is the backend queue used for store
    // tasks and for chunked map loading.
    @Override
    public VirtuosoServerResponse dispatch(RecordedRequest request, Executor executor) {
        return handleRequest(request, executor);
    }

    // Streams an origin URL directly to the player without storing it. A range with a positive
    // length is forwarded: start 100 and end 199 become "bytes=100-199", and an end below 0 leaves
    // it open as "bytes=100-". The origin status is copied to the response in every case. Only a
    // 2xx reply with a positive length is streamed, with the connection handed to the response so
    // it stays open. Returns true only in that case; handleRequest answers false with a 301
    // redirect.
    private boolean passThroughRemote(VirtuosoServerResponse response, String remoteUrlStr, RangeHeader.Range r) {
        boolean success = false;
        HttpURLConnection connection = null;
        boolean disconnect = false;
        try {
            URL remoteUrl = new URL(remoteUrlStr);
            connection = CommonUtil.Parser.getConnection(remoteUrl);

            if (r != null && r.contentLength() > 0) {
                StringBuffer rangeHeader = new StringBuffer();
                rangeHeader.append("bytes=").append(r.start).append("-");
                if (r.end >= 0) {
                    rangeHeader.append(r.end);
                }
                connection.setRequestProperty("Range", rangeHeader.toString());
            }

            int responseCode = connection.getResponseCode();
            response.setResponseCode(responseCode);
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                long contentLength = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentLength = connection.getContentLengthLong();
                } else {
                    contentLength = connection.getContentLength();
                }
                String contentRange = connection.getHeaderField("Content-Range");
                if (!TextUtils.isEmpty(contentRange)) {
                    response.setHeader("Content-Range", contentRange);
                }

                // A 2xx reply with no declared length is treated as having no content: the
                // response is closed and the connection dropped.
                if (contentLength > 0) {
                    BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()));
                    response.setContinuousBody(source, contentLength, connection);
                    success = true;
                } else {
                    //no content
                    response.close();
                    disconnect = true;
                }
            }
            else {
                //assume failure
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Response code results in not returning body content: " + responseCode + " for: " + remoteUrlStr);
                }
                //response code invalid
                disconnect = true;
            }
        } catch (MalformedURLException e) {
            CnCLogger.Log.w("Original URL in segment is malformed while attempting playback on missing download: "+remoteUrlStr);
        } catch (IOException e) {
            CnCLogger.Log.w("IOException handled in pass through from original source: "+e.getMessage());
            disconnect = true;
        }

        if (disconnect && connection != null) connection.disconnect();
        return success;
    }

    // Fills a missing or incomplete segment from its origin and returns true when a response is
    // ready. That covers a configured error code for a failed segment of a completed download, a
    // key downloaded and stored again encrypted, or a media stream split between the player and a
    // SegmentStoreTask that appends it to the file. Ranges that start past the file end plus one,
    // bad status codes, empty bodies, lock conflicts and I/O errors fall back to pass-through.
    boolean fetchMissingSegment(VirtuosoServerResponse response, File uriFile, String pathName, String path, String authority, RangeHeader.Range r, Executor backendQueue) {

        //get the segment from the local cache at this point
        SegmentPlaybackInfo segInfo = resolveLocalFileInfo(segmentInfoMap,Arrays.asList(path, pathName, uriFile.getAbsolutePath()));
        // The two extra lookups repeat keys that resolveLocalFileInfo already checked; the order
        // is path, name, absolute path.
        if (segInfo == null) segInfo = segmentInfoMap.get(pathName);
        if (segInfo == null) segInfo = segmentInfoMap.get(uriFile.getAbsolutePath());

        if (segInfo == null) {
            return false;
        }

        //Don't try to fetch a segment that's definitely
        //permanently missing if it's not a key
        if (currentSegmentedFile.getDownloadStatus() == 10
                && !pathName.endsWith(".key")
                && segInfo.downloadStatus != 10) {
            //Set a web response that the segment is missing
            int httpErrorCode = settings.getSegmentErrorHttpCode();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Complete with errored segment returning " + httpErrorCode);
            }
            response.setResponseCode(httpErrorCode);
            return true;
        }

        FileOutputStream fos = null;
        FileLock fileSync = null;
        BufferedSink fileBufferedSink = null;
        boolean success = false;
        boolean fallback = false;
        boolean cleanup = false;
        HttpURLConnection connection = null;

        try {
            // A start more than one byte past the local data would leave a gap (for example, 1000
            // bytes on disk and a start of 1002), so the request is only passed through.
            if (r != null && r.start - 1 > uriFile.length()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Playback range does not overlap existing file");
                }
                fallback = true;
            }
            else {
                // Media files with data are appended to. Key files are always rewritten from
                // scratch, because the stored key is replaced as a whole.
                if (uriFile.length() > 0 && !pathName.endsWith(".key")) {
                    fos = new FileOutputStream(uriFile, true);
                } else {
                    fos = new FileOutputStream(uriFile);
                }

                // An exclusive lock on the file stops two threads of this process from writing it
                // at once; a second attempt throws OverlappingFileLockException and falls back to
                // pass-through. On the streaming path the lock is held until the store task closes
                // the file sink, since closing the stream closes its channel.
                fileSync = fos.getChannel().lock();
                connection = CommonUtil.Parser.getConnection(new URL(segInfo.remotePath));

                if (r != null) {
                    StringBuffer rangeHeader = new StringBuffer();
                    rangeHeader.append("bytes=").append(r.start).append("-");
                    if (r.end >= 0) {
                        rangeHeader.append(r.end);
                    }
                    connection.setRequestProperty("Range", rangeHeader.toString());
                }

                Sink fileSink = Okio.sink(fos);
                fileBufferedSink = Okio.buffer(fileSink);
                int responseCode = connection.getResponseCode();
                response.setResponseCode(responseCode);
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    long contentLength = -1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        contentLength = connection.getContentLengthLong();
                    } else {
                        contentLength = connection.getContentLength();
                    }

                    if (contentLength > 0) {
                        IEngVirtuosoFileSegment fileSegment = null;
                        if ((fileSegment = (IEngVirtuosoFileSegment) currentSegmentedFile.getSegmentById(context, segInfo.segmentId)) == null) {
                            //We've encountered an error with the database retrieving the segment id
                            return false;
                        }
                        // Keys are read completely into memory, encrypted with the
                        // registry-derived key and written to disk, and then the clear key is sent
                        // to the player. If encryption fails, nothing is written, the segment
                        // record is left unchanged, and the broadcast reports the key as
                        // incomplete with size 0.
                        if (pathName.endsWith(".key")) {
                            Buffer keyBuff = new Buffer();

                            BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()));
                            byte[] keyRaw = new byte[(int) source.readAll(keyBuff)];
                            keyBuff.read(keyRaw);

                            source.close();
                            connection.disconnect();

                            boolean isEncrypted = false;
                            int encryptedKeyLength = 0;
                            try {
                                byte[] encrypted = KeyCipher.encrypt(KeyCipher.buildKeyParams(registry), keyRaw);
                                encryptedKeyLength = encrypted.length;
                                fileBufferedSink.write(encrypted);

                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Stored encrypted key to disk file: " + pathName);
                                }

                                fileBufferedSink.flush();
                                isEncrypted = true;
                            } catch (Exception e) {
                                CnCLogger.Log.e("Error encrypting HLS encryption key in HTTP Server: " + e.toString(), e);
                            }
                            fileBufferedSink.close();
                            if (isEncrypted) {
                                fileSegment.setContentLength(encryptedKeyLength);
                                fileSegment.setCurrentSize(encryptedKeyLength);
                                fileSegment.update(CommonUtil.getApplicationContext(), false);
                            }
                            Bundle args = new Bundle();
                            args.putLong("virtuoso_file_segment_size", encryptedKeyLength);
                            args.putParcelable("virtuoso_file_group", currentSegmentedFile);
                            args.putInt("virtuoso_file_segment", fileSegment.getId());
                            args.putBoolean("virtuoso_file_complete", (isEncrypted));
                            StringBuilder sb = new StringBuilder(((IEngVIdentifier)currentSegmentedFile).clientProviderAuth())
                                    .append(".").append("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE");
                            CommonUtil.Broadcasts.sendBroadcast(sb.toString(), args, VirtuosoService.ServiceMessageReceiver.class);

                            //deliver the data we just downloaded
                            Buffer keyBuffer = new Buffer();
                            keyBuffer.write(keyRaw);
                            response.setBody(keyBuffer);
                        } else {
                            // MirroredSource gives two readers over one origin stream. The
                            // original goes to the player and the mirror to the store task, which
                            // writes from r.start (or 0) up to r.start plus the content length,
                            // skipping what the file already holds.
                            MirroredSource mirroredSource = new MirroredSource(Okio.source(connection.getInputStream()));
                            BufferedSource source = Okio.buffer(mirroredSource.original());
                            response.setContinuousBody(source, contentLength, connection);
                            BufferedSource mirror = Okio.buffer(mirroredSource.mirror());

                            Runnable backendTask = new SegmentStoreTask(fileSegment, fileBufferedSink,
                                    fileSink, mirror,
                                    ((r == null) ? 0 : r.start) + contentLength, uriFile.length(), (r == null) ? 0 : r.start);
                            backendQueue.execute(backendTask);
                        }
                        success = true;
                        // The content type comes from the origin, then from the URL's file name,
                        // and otherwise defaults to octet-stream.
                        if (connection.getContentType() != null) {
                            response.addHeader("content-type", connection.getContentType());
                        } else if (URLConnection.guessContentTypeFromName(segInfo.remotePath) != null) {
                            response.addHeader("content-type", URLConnection.guessContentTypeFromName(segInfo.remotePath));
                        } else {
                            response.addHeader("content-type", "application/octet-stream");
                        }
                    } else {
                        fallback = true;
                        cleanup = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.i("Length reported as zero on remote request, cannot passthrough and store: " + path);
                        }
                    }
                } else {
                    fallback = true;
                    cleanup = true;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Response code results in not returning body content: " + responseCode + " for: " + path);
                    }
                }
            }
        } catch (MalformedURLException e) {
            CnCLogger.Log.w("Original URL in segment is malformed while attempting playback on missing download: " + segInfo.remotePath);
            success = false;
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    CnCLogger.Log.w("problem closing fos");
                }
            }
        } catch (OverlappingFileLockException | NonWritableChannelException ofe) {
            //Two threads have requested data on the same file, or the
            //outgoing file stream is not writeable when requesting the lock
            fallback = true;
            cleanup = true;
        } catch (IOException ex) {
            fallback = true;
            cleanup = true;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Failure to passthrough and store missing segment during playback: " + ex.getMessage());
            }
        } catch (Exception ex) {
            fallback = true;
            cleanup = true;
        }

        // Failed attempts release the lock, close the file sink and disconnect before falling
        // back. Successful attempts leave these open for the streaming response and the store
        // task.
        if (cleanup) {
            // Cleanup code for if an operation failed
            if (fileSync != null) {
                try {
                    fileSync.release();
                } catch (Exception e) {
                    CnCLogger.Log.w("problem releasing lock", e);
                }
            }

            if (fileBufferedSink != null) {
                try {
                    fileBufferedSink.close();
                }
                catch(Exception e) {
                    CnCLogger.Log.w("problem buffered File sync lock", e);
                }
            }

            if (connection != null) {
               try {
                   connection.disconnect();
               }
               catch (Exception e) {
                   CnCLogger.Log.w("problem buffered url connection disconnect", e);
               }
            }
        }

        // The pass-through result becomes the return value, so a failed pass-through ends as
        // false.
        if (fallback) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Falling back to pass through request for: " + path);
            }
            success = passThroughRemote(response, segInfo.remotePath, r);
        }
        return success;
    }

    // Returns the file recorded for the first matching key, generating and caching its path when
    // needed. It returns null when no key matches or the path is empty.
    File resolveLocalFile(Map<String, SegmentPlaybackInfo> map, List<String> keys) {
        SegmentPlaybackInfo si = resolveLocalFileInfo(map, keys);

        File uriFile = null;
        if (si != null) {
            String pathBase = si.filePath;
            if (pathBase == null && currentSegmentedFile != null) {
                pathBase = generateFilePath(si, currentSegmentedFile);
            }

            if (!TextUtils.isEmpty(pathBase)) {
                uriFile = new File(pathBase);
            }
        }
        return uriFile;
    }

    // Single-file counterpart of fetchMissingSegment, using the asset's own URL and an
    // AssetStoreTask. There is no errored-segment shortcut and no key handling, so a file with
    // data is always opened for append. Only IEngVAsset records can be stored; any other record
    // returns false at once.
    private boolean fetchMissingAsset(VirtuosoServerResponse response, File uriFile, String pathName, String path, IAsset asset, String authority, RangeHeader.Range r, Executor backendQueue) {
        if (!(asset instanceof IEngVAsset)) {
            CnCLogger.Log.w("fetchMissingAsset method called for an object which is not IEngVAsset");
            return false;
        }
        FileOutputStream fos = null;
        FileLock fileSync = null;
        BufferedSink fileBufferedSink = null;
        boolean success = false;
        boolean fallback = false;
        boolean cleanup = false;
        HttpURLConnection connection = null;
        try {
            if (r != null && r.start - 1 > uriFile.length()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Playback range does not overlap existing file");
                }
                fallback = true;
            }
            else {
                if (uriFile.length() > 0) {
                    fos = new FileOutputStream(uriFile, true);
                }
                else  {
                    fos = new FileOutputStream(uriFile);
                }
                fileSync = fos.getChannel().lock();

                connection =  CommonUtil.Parser.getConnection(new URL(asset.getAssetURL()));

                if (r != null) {
                    StringBuffer rangeHeader = new StringBuffer();
                    rangeHeader.append("bytes=").append(r.start).append("-");
                    if (r.end >= 0) {
                        rangeHeader.append(r.end);
                    }
                    connection.setRequestProperty("Range", rangeHeader.toString());
                }

                Sink fileSink = Okio.sink(fos);
                fileBufferedSink = Okio.buffer(fileSink);
                int responseCode = connection.getResponseCode();
                response.setResponseCode(responseCode);
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    long contentLength = -1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        contentLength = connection.getContentLengthLong();
                    } else {
                        contentLength = connection.getContentLength();
                    }
                    if (contentLength > 0) {
                        MirroredSource mirroredSource = new MirroredSource(Okio.source(connection.getInputStream()));
                        BufferedSource source = Okio.buffer(mirroredSource.original());
                        response.setContinuousBody(source, contentLength, connection);
                        BufferedSource mirror = Okio.buffer(mirroredSource.mirror());
                        // The store task gets absolute offsets; for example, r.start 4000 and
                        // content length 6000 give 4000 to 10000. It also gets the current file
                        // length, so it appends only what is new.
                        Runnable backendTask = new AssetStoreTask(context, clock,  (IEngVAsset)asset, fileBufferedSink, fileSink, mirror,
                                authority, (r == null? 0 : r.start), (r == null? 0 : r.start) + contentLength, uriFile.length());
                        backendQueue.execute(backendTask);

                        success = true;
                        if (connection.getContentType() != null) {
                            response.addHeader("content-type", connection.getContentType());
                        } else if (URLConnection.guessContentTypeFromName(asset.getAssetURL()) != null) {
                            response.addHeader("content-type", URLConnection.guessContentTypeFromName(asset.getAssetURL()));
                        } else {
                            response.addHeader("content-type", "application/octet-stream");
                        }
                    } else {
                        fallback = true;
                        cleanup = true;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.i("Length reported as zero on remote request, cannot passthrough and store: " + path);
                        }
                    }
                } else {
                    fallback = true;
                    cleanup = true;
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Response code results in not returning body content: " + responseCode+ " for: " + path);
                    }
                }
            }
        } catch (MalformedURLException e) {
            CnCLogger.Log.w("Original URL in segment is malformed while attempting playback on missing download: "+asset.getAssetURL());
            success = false;
            if (fos != null) {
                try {
                    fos.close();
                }
                catch(Exception e2) {
                    e2.printStackTrace();
                    CnCLogger.Log.w("problem closing fos");
                }
            }
        } catch (OverlappingFileLockException | NonWritableChannelException ofe) {
            //Two threads have requested data on the same file, or the
            //outgoing file stream is not writeable when requesting the lock
            fallback = true;
            cleanup = true;
        } catch (IOException ex) {
            fallback = true;
            cleanup = true;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Failure to passthrough and store missing segment during playback: " + ex.getMessage());
            }
        }
        if (cleanup) {
            if (fileSync != null) {
                try {
                    fileSync.release();
                }
                catch(Exception e) {
                    CnCLogger.Log.w("problem releasing lock", e);
                }
            }
            if (fileBufferedSink != null) {
                try {
                    fileBufferedSink.close();
                }
                catch(Exception e) {
                    CnCLogger.Log.w("problem buffered File sync lock", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (fallback) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Falling back to pass through request for: " + path);
            }
            success = passThroughRemote(response, asset.getAssetURL(), r);
        }
        return success;
    }

    // Returns the info of the first key present in the map. Failing that, for type 8 files with a
    // non-empty file name at index 1 of keys, it searches for rows whose origin URL ends in "/"
    // plus that name. If there are no rows, it retries with the part after a digits-and-hyphen
    // prefix; for example, "12-seg5.ts" becomes "seg5.ts". Each row found is added to
    // segmentInfoMap under its directory plus its name with the first hyphen prefix removed, and
    // then the keys are checked again. keys must hold at least two entries.
    SegmentPlaybackInfo resolveLocalFileInfo(Map<String, SegmentPlaybackInfo> map, List<String> keys) {
        SegmentPlaybackInfo si = null;
        for (String key : keys) {
            if (map.containsKey(key)) {
                si = map.get(key);
                break;
            }
        }
        if (si == null && currentSegmentedFile != null && currentSegmentedFile.segmentedFileType() == 8
                && !TextUtils.isEmpty(keys.get( 1 ))) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Performing lookup on missing segment");

            IPlaybackInfoQueryResult cursor = null;
            try {
                cursor = currentSegmentedFile.queryPlaybackInfo(context, "assetUrl LIKE ?", new String[] { "%/" + keys.get(1) });
                //Fallback to different string if LIKE doesn't work
                boolean multiCopyFormat = false;
                Matcher matcher;
                if (cursor != null && cursor.size() <= 0
                        && (matcher = Pattern.compile("(\\d+)(-)(.+)").matcher(keys.get(1))).matches()) {
                    String suffix = matcher.group(3);
                    cursor.close();
                    cursor = currentSegmentedFile.queryPlaybackInfo(context, "assetUrl LIKE ?", new String[] { "%/" + suffix });
                    multiCopyFormat = true;
                }
                SegmentPlaybackInfo info;
                while (cursor.hasNext() && (info = cursor.next()) != null) {

                    String pathBase = info.filePath;
                    if (pathBase == null)
                        pathBase = generateFilePath(info, currentSegmentedFile);
                    String path = pathBase.substring(0, pathBase.lastIndexOf("/") + 1);
                    String pathName = pathBase.substring(pathBase.lastIndexOf("/") + 1);
                    //Multi copy format doesn't have a uuid prefix
                    if (multiCopyFormat) {
                        // For the retried form the full stored name is also added as a key, so a
                        // request that names the file with its prefix still finds it.
                        segmentInfoMap.put(path + pathName, info);
                    }
                    if (pathName.contains("-"))
                        pathName = pathName.substring(pathName.indexOf("-") + 1);
                    pathName = path + pathName;
                    segmentInfoMap.put(pathName, info);
                }
            } catch (Exception e) {
                CnCLogger.Log.w("Failed to complete lookup on missing segment: " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }

            for (String key : keys) {
                if (map.containsKey(key)) return map.get(key);
            }
        }
        return si;
    }
}

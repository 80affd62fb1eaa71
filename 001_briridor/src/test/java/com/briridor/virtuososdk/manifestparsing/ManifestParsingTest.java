/*
 * Drives the HLS, DASH and Smooth Streaming parsers over manifests served by an OkHttp
 * MockWebServer on 127.0.0.1. Its dispatcher maps each known path to a fixed body and every other
 * path to 404. For HLS, Collector extends the iterative observer: parse starts at a top-level URL,
 * each finished playlist is stored, and continueProcessing moves the chain on. Codec and language
 * checks go to a ManifestParseManager built over proxied settings. The DASH and HSS tests call the
 * parsers' static parseManifest and inspect the result objects. The last test fixes the error
 * codes expected for malformed and unreachable input.
 */
package com.briridor.virtuososdk.manifestparsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.internal.impl.hlsparser.M3u8ParserUtils;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest parsers the way ManifestParseManager drives them, against manifests served on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestParsingTest {

    /**
     * There are three variants at 800k, 1.2M and 2M, and only the 1.2M one pairs video with ac-3
     * audio. Two audio renditions share group "aud": English is default and autoselect, French is
     * neither. All URIs are relative to /hls/.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-VERSION:4\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=YES,DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"French\",LANGUAGE=\"fr\",AUTOSELECT=NO,DEFAULT=NO,URI=\"audio/fr.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=640x360,AUDIO=\"aud\"\n"
            + "low/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,CODECS=\"avc1.4d401f,ac-3\",RESOLUTION=960x540,AUDIO=\"aud\"\n"
            + "ac3/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1280x720,AUDIO=\"aud\"\n"
            + "high/index.m3u8\n";

    /**
     * Each media playlist has two segments of 6.0 and 4.5 seconds, named prefix0.ts and
     * prefix1.ts, so the segment list shows which playlist each segment came from.
     */
    static String media(String prefix) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.0,\n" + prefix + "0.ts\n#EXTINF:4.5,\n" + prefix + "1.ts\n#EXT-X-ENDLIST\n";
    }

    /**
     * The map tag carries both a URI and a BYTERANGE of 720@0, followed by a single media segment.
     */
    static final String FMP4 = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"\n#EXTINF:6.0,\nseg0.m4s\n#EXT-X-ENDLIST\n";

    /**
     * One 12-second period holds two adaptation sets. The video set has representations at 500k
     * and 1.5M and uses a zero-padded $Number%03d$ template. The audio set, in English, has
     * representations at 64k and 128k.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\" minBufferTime=\"PT2S\">\n"
            + "<Period id=\"p0\" duration=\"PT12S\">\n"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
            + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number%03d$.m4s\" startNumber=\"1\"/>\n"
            + "<Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401f\" width=\"640\" height=\"360\"/>\n"
            + "<Representation id=\"v2\" bandwidth=\"1500000\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\"/>\n"
            + "</AdaptationSet>\n"
            + "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">\n"
            + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\" startNumber=\"1\"/>\n"
            + "<Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/>\n"
            + "<Representation id=\"a2\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/>\n"
            + "</AdaptationSet>\n</Period>\n</MPD>\n";

    /**
     * The video stream has two quality levels, at 1.5M and 500k, and the audio stream has one at
     * 128k. Each stream has two chunks of 20000000, which add up to the declared Duration.
     */
    static final String ISM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">\n"
            + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"2\" MaxWidth=\"1280\" MaxHeight=\"720\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
            + "<QualityLevel Index=\"0\" Bitrate=\"1500000\" FourCC=\"AVC1\" MaxWidth=\"1280\" MaxHeight=\"720\" CodecPrivateData=\"000000016742\"/>\n"
            + "<QualityLevel Index=\"1\" Bitrate=\"500000\" FourCC=\"AVC1\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"000000016742\"/>\n"
            + "<c d=\"20000000\"/><c d=\"20000000\"/>\n"
            + "</StreamIndex>\n"
            + "<StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
            + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>\n"
            + "<c d=\"20000000\"/><c d=\"20000000\"/>\n"
            + "</StreamIndex>\n"
            + "</SmoothStreamingMedia>\n";

    /**
     * A new server is created and started before each test and shut down after it.
     */
    MockWebServer server;
    /**
     * This is the body served at /hls/dai.json. Only the DAI test sets it before parsing.
     */
    String daiAnswer;

    @Before
    public void start() throws Exception {
        // An empty metadata bundle is created when the package has none, so the metadata is never
        // null for the code under test.
        android.content.pm.ApplicationInfo app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        if (app.metaData == null) {
            app.metaData = new android.os.Bundle();
        }
        com.briridor.virtuososdk.utility.CommonUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The switch compares the whole request path, so any path not listed, including
                // one with a query string, gets a 404.
                switch (path) {
                    case "/hls/master.m3u8": return new MockResponse().setBody(MASTER);
                    case "/hls/low/index.m3u8": return new MockResponse().setBody(media("low"));
                    case "/hls/high/index.m3u8": return new MockResponse().setBody(media("high"));
                    case "/hls/ac3/index.m3u8": return new MockResponse().setBody(media("ac3"));
                    case "/hls/audio/en.m3u8": return new MockResponse().setBody(media("en"));
                    case "/hls/audio/fr.m3u8": return new MockResponse().setBody(media("fr"));
                    // The variant URI starts with "/", so it must resolve against the host root to
                    // /hls/low/index.m3u8 rather than under /hls/.
                    case "/hls/rooted.m3u8": return new MockResponse().setBody("#EXTM3U\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\"\n/hls/low/index.m3u8\n");
                    case "/hls/fmp4.m3u8": return new MockResponse().setBody(FMP4);
                    case "/hls/dai.json": return new MockResponse().setBody(daiAnswer);
                    case "/dash/manifest.mpd": return new MockResponse().setBody(MPD);
                    case "/hss/video.ism/Manifest": return new MockResponse().setBody(ISM);
                    // These three paths serve bodies that do not parse: HTML in place of an MPD,
                    // truncated HSS XML, and HTML in place of a playlist.
                    case "/bad.mpd": return new MockResponse().setBody("<html><body>not a manifest</body></html>");
                    case "/bad/Manifest": return new MockResponse().setBody("<SmoothStreamingMedia");
                    case "/bad.m3u8": return new MockResponse().setBody("<html>not a playlist</html>\n");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 lets the system choose a free port, which url reads back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * This only works after start, because the port is not known until the server binds.
     */
    URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getPort() + path);
    }

    /** Collects what the HLS chain reports; filters as the manager's settings would. */
    static class Collector extends HlsIterativeParserObserver {
        final List<IHlsManifest> manifests = new ArrayList<>();
        final ManifestParseManager manager;
        /**
         * This holds the last code reported through onError or manifestCompleted. It stays 0 when
         * neither reports, and a later parse on the same collector overwrites it.
         */
        int error;

        Collector(HLSAssetBuilder.HLSAssetParams params, ManifestParseManager manager) {
            // The processor state wraps the asset's parameters, and its second argument is null.
            super(new VirtuosoManifestProcessorState(params, null));
            this.manager = manager;
        }

        void parse(URL master) {
            // The top-level URL is recorded in the state before the first request. The first
            // request passes type 2 with no subfolder and no info.
            state.topLevelManifestUrl = master.toString();
            HLSManifestParser.parseManifest(master, this, 2, null, null);
        }

        @Override
        protected void parseNextManifest(VirtuosoManifestProcessorState s, URL url, int type, String subfolder, Object info) {
            // Each follow-up playlist the chain asks for goes through the same static parser, with
            // this collector as its observer.
            HLSManifestParser.parseManifest(url, this, type, subfolder, info);
        }

        @Override
        protected boolean isCodecAllowed(String codecs) {
            // Codec and language decisions come from the manager's filters, which read the proxied
            // settings.
            return manager.isCodecAllowed(codecs);
        }

        @Override
        protected boolean isLanguageAllowed(String language, boolean subtitles) {
            return manager.isLanguageAllowed(language, subtitles);
        }

        @Override
        protected void manifestCompleted(ISegmentedAssetFromParserObserver o, IEngVSegmentedFile f, int err, boolean q, boolean fp) {
            // Only the error code is kept from the completion call.
            error = err;
        }

        @Override
        public void onManifestParseComplete(IHlsManifest manifest) {
            // The manifest is stored before continueProcessing runs, so manifests keeps the order
            // in which playlists finished.
            manifests.add(manifest);
            continueProcessing();
        }

        @Override
        public void onError(int code, String message) {
            error = code;
        }

        /**
         * Each entry reads "subfolder:uri". Variant playlists have a null subfolder, which prints
         * as "null". Audio renditions get a subfolder built from their attributes, for example
         * "English-GIDaud-LANGen-AYES-DYES".
         */
        List<String> segments() {
            List<String> urls = new ArrayList<>();
            for (IHlsManifest m : manifests) {
                for (Element e : m.elements()) {
                    urls.add(m.getSubfolder() + ":" + e.getURI());
                }
            }
            return urls;
        }
    }

    /** The manager over settings that answer the codec and language filters. */
    static ManifestParseManager manager(final String[] audioCodecs, final LanguageSettings languages) {
        // Only three settings methods are answered. Every other method gets a type default through
        // defaultValue.
        IInternalSettings settings = (IInternalSettings) Proxy.newProxyInstance(IInternalSettings.class.getClassLoader(),
                new Class<?>[]{IInternalSettings.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getAudioCodecsToDownload": return audioCodecs;
                            case "getLanguageSettings": return languages;
                            case "getMimeTypeSettings": return new MimeTypeSettings(null);
                            default: return defaultValue(method.getReturnType());
                        }
                    }
                });
        // The manager gets a fixed test authority, and its last two arguments are null.
        return new ManifestParseManager(RuntimeEnvironment.getApplication(), "com.briridor.test.authority", settings, null, null);
    }

    /**
     * Primitive return types get zero or false, because a proxy returning null for a primitive
     * throws NullPointerException. Every other type gets null.
     */
    static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        return null;
    }

    @Test
    public void hlsMasterGivesTheChosenRenditionAndTheAllowedAudio() throws Exception {
        // Only audio codecs containing mp4a and only English audio are allowed.
        ManifestParseManager manager = manager(new String[]{"mp4a"}, new LanguageSettings().addAudioLanguage("en"));
        // The 1.5M target sits between the 1.2M and 2M variants.
        HLSAssetBuilder.HLSAssetParams params = new HLSAssetBuilder().assetId("hls-1")
                .manifestUrl(url("/hls/master.m3u8")).desiredVideoBitrate(1500000).build();
        Collector hls = new Collector(params, manager);
        hls.parse(url("/hls/master.m3u8"));

        assertEquals(0, hls.error);
        // 1.2M is nearest below 1.5M but its ac-3 audio is filtered out: 800k is the choice
        assertEquals(800000, hls.state.selectedBitRate);
        // the chosen rendition's segments, then the English audio; French is filtered by language
        assertEquals(Arrays.asList("null:low0.ts", "null:low1.ts",
                "English-GIDaud-LANGen-AYES-DYES:en0.ts", "English-GIDaud-LANGen-AYES-DYES:en1.ts"), hls.segments());
        // The first stored manifest is the low variant. It keeps its target duration of 6, its
        // end-list flag, and the fractional 4.5-second duration of its second segment.
        IHlsManifest low = hls.manifests.get(0);
        assertEquals(6, low.targetDuration());
        assertTrue(low.isEndSet());
        assertEquals(4.5f, low.elements().get(1).getFloatDuration(), 0f);
    }

    @Test
    public void mapTagWithAByteRangeKeepsItsUri() throws Exception {
        // A null codec list is passed here, and the language settings are left empty.
        Collector hls = new Collector(new HLSAssetBuilder().assetId("fmp4").manifestUrl(url("/hls/fmp4.m3u8")).build(), manager(null, new LanguageSettings()));
        hls.parse(url("/hls/fmp4.m3u8"));
        assertEquals(0, hls.error);
        // The map URI is listed as an element ahead of the media segment, even though its tag also
        // carries a byte range.
        assertEquals(Arrays.asList("null:init.mp4", "null:seg0.m4s"), hls.segments());
    }

    @Test
    public void daiAnswerLargerThanTheReadBufferLeadsToItsMaster() throws Exception {
        // over 8 kB with a two-byte character in the first 8 kB, so a character reader reads past one buffer
        StringBuilder breaks = new StringBuilder();
        // This builds 100 ad breaks starting at i × 60 seconds. Each is about 85 characters,
        // giving roughly 8.5k characters in all, and each title holds é, which takes two bytes in
        // UTF-8.
        for (int i = 0; i < 100; i++) {
            breaks.append(i == 0 ? "" : ",").append("{\"start\":").append(i * 60)
                    .append(",\"duration\":10,\"type\":\"mid\",\"ads\":[{\"seq\":1,\"duration\":10,\"title\":\"Caf\u00e9\"}]}");
        }
        // The answer's master playlist field points at the served HLS master, so the chain goes on
        // from the JSON to the master.
        daiAnswer = "{\"stream_id\":\"s1\",\"valid_for\":\"1h0m0s\",\"hls_master_playlist\":\"" + url("/hls/master.m3u8") + "\",\"ad_breaks\":[" + breaks + "]}";
        Collector hls = new Collector(new HLSAssetBuilder().assetId("dai").manifestUrl(url("/hls/dai.json")).build(), manager(null, new LanguageSettings()));
        hls.parse(url("/hls/dai.json"));
        assertEquals(0, hls.error);
        assertEquals(100, hls.state.daiDocument.getCuePoints().size());
    }

    @Test
    public void relativeKeyLineIsRebuiltWithItsIv() {
        // The key line has a relative key URI and a 32-hex-digit IV. Parsing it and rebuilding it
        // must give back the identical string.
        String line = "#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k1.bin\",IV=0x0000000000000000000000000000002A";
        assertEquals(line, M3u8ParserUtils.INSTANCE.buildExtKeyLine(M3u8ParserUtils.INSTANCE.parseExtKeyLine(line)));
    }

    @Test
    public void dashManifestKeepsOneRepresentationPerSet() throws Exception {
        // The manifest is parsed with MimeTypeSettings built from null.
        MPDManifestParser.MPDParseResult result = MPDManifestParser.parseManifest(url("/dash/manifest.mpd"), new MimeTypeSettings(null));
        assertFalse(result.getErrorMsg(), result.isErrorResult());

        // The targets are 1,000,000 and 100,000. The 1.5M video representation is above the first,
        // so 500k is kept. The 128k audio representation is above the second, so 64k is kept.
        VirtuosoMediaPresentationDescription mpd = result.getManifest().convert(1000000, 100000, null, new LanguageSettings());
        VirtuosoPeriod period = mpd.periods.get(0);
        assertEquals(2, period.adaptationSets.size());
        for (VirtuosoAdaptationSet set : period.adaptationSets) {
            assertEquals(1, set.representations.size());
            // the highest bitrate below each target is kept
            assertEquals(set.type == 2 ? 500000 : 64000, set.representations.get(0).bandwidth);
        }
        // The serialized media template is made absolute against the manifest's /dash/ directory,
        // and its %03d format survives unchanged.
        String xml = mpd.toXmlString();
        assertTrue(xml, xml.contains("media=\"http://127.0.0.1:" + server.getPort() + "/dash/$RepresentationID$/seg-$Number%03d$.m4s\""));
    }

    @Test
    public void rootRelativeVariantUriIsTakenFromTheHostRoot() throws Exception {
        Collector hls = new Collector(new HLSAssetBuilder().assetId("rooted").manifestUrl(url("/hls/rooted.m3u8")).build(), manager(null, new LanguageSettings()));
        hls.parse(url("/hls/rooted.m3u8"));
        assertEquals(0, hls.error);
        assertEquals(Arrays.asList("null:low0.ts", "null:low1.ts"), hls.segments());
    }

    @Test
    public void smoothStreamingManifestGivesItsStreams() throws Exception {
        // The HSS parser takes only a URL, with no mime-type settings.
        HSSManifestParser.HSSParseResult result = HSSManifestParser.parseManifest(url("/hss/video.ism/Manifest"));
        assertFalse(result.getErrorMsg(), result.isErrorResult());
        HssManifest manifest = result.getManifest();
        assertEquals(2, manifest.majorVersion());
        assertEquals(2, manifest.streamIndices().size());
        // The streams keep the manifest's order, so index 0 is the video stream, with its two
        // quality levels and two chunks.
        StreamIndex video = manifest.streamIndices().get(0);
        assertEquals("video", video.type());
        assertEquals(2, video.qualityLevels().size());
        assertEquals(2, video.chunks().size());
    }

    @Test
    public void malformedOrUnreachableManifestsEndInTheParserError() throws Exception {
        // One collector is reused for both parses. The HTML body yields code 3, then the 404
        // yields code 2, which overwrites it. Neither run stores a manifest.
        Collector hls = new Collector(new HLSAssetBuilder().assetId("bad").manifestUrl(url("/bad.m3u8")).build(), manager(null, new LanguageSettings()));
        hls.parse(url("/bad.m3u8"));
        assertEquals(3, hls.error);
        hls.parse(url("/missing.m3u8"));
        assertEquals(2, hls.error);
        assertTrue(hls.manifests.isEmpty());

        // The DASH and HSS parsers report the same codes through their result objects: 3 for an
        // unparsable body and 2 for a 404.
        assertEquals(3, MPDManifestParser.parseManifest(url("/bad.mpd"), new MimeTypeSettings(null)).getErrorCode());
        assertEquals(3, HSSManifestParser.parseManifest(url("/bad/Manifest")).getErrorCode());
        assertEquals(2, HSSManifestParser.parseManifest(url("/missing/Manifest")).getErrorCode());
    }
}

package com.briridor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;

import androidx.startup.InitializationProvider;

import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the example host under Robolectric: create, resume (startup and the reads), pause. Each
 * call's result is printed (surefire keeps it in target/surefire-reports/*-output.txt). The backplane
 * is the loopback stand-in (it refuses the licence), unless -Dbackplane.url names another; the media
 * (a file, HLS, DASH and Smooth Streaming manifests) come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

	static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=640x360\n"
			+ "low/index.m3u8\n";
	static final String MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
			+ "#EXTINF:6.0,\nseg0.ts\n#EXTINF:4.5,\nseg1.ts\n#EXT-X-ENDLIST\n";
	static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\">\n"
			+ "<Period id=\"p0\" duration=\"PT8S\">\n<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n"
			+ "<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\" startNumber=\"1\"/>\n"
			+ "<Representation id=\"v1\" bandwidth=\"500000\" codecs=\"avc1.4d401f\" width=\"640\" height=\"360\"/>\n"
			+ "</AdaptationSet>\n<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"en\">\n"
			+ "<SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\" startNumber=\"1\"/>\n"
			+ "<Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"/>\n"
			+ "</AdaptationSet>\n</Period>\n</MPD>\n";
	static final String ISM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">\n"
			+ "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"1\" MaxWidth=\"640\" MaxHeight=\"360\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
			+ "<QualityLevel Index=\"0\" Bitrate=\"500000\" FourCC=\"AVC1\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"000000016742\"/>\n"
			+ "<c d=\"20000000\"/><c d=\"20000000\"/>\n</StreamIndex>\n</SmoothStreamingMedia>\n";

	/** Paths the media server served, in order. */
	static final java.util.List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** The media server: the file and the manifests ExampleActivity asks for. */
	static MockWebServer media() throws Exception {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				served.add(request.getPath());
				switch (request.getPath()) {
					case "/file.mp4": return new MockResponse().setBody("not really a movie").setHeader("Content-Type", "video/mp4");
					case "/hls/master.m3u8": return new MockResponse().setBody(MASTER);
					case "/hls/low/index.m3u8": return new MockResponse().setBody(MEDIA);
					case "/dash/manifest.mpd": return new MockResponse().setBody(MPD);
					case "/hss/video.ism/Manifest": return new MockResponse().setBody(ISM);
					default: return new MockResponse().setResponseCode(404);
				}
			}
		});
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		return server;
	}

	@Test
	public void hostRunsTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device: mounted storage with room, a charged battery, and the proxy service answering a bind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// The process start creates the manifest's startup provider, which starts WorkManager.
		Robolectric.buildContentProvider(InitializationProvider.class).create("com.briridor.example.androidx-startup");
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VirtuosoClientHTTPService.class), new Binder());

		BackplaneStandIn backplane = null;
		String url = System.getProperty("backplane.url");
		if (url == null) {
			backplane = new BackplaneStandIn("example-public-key", "example-private-key").start();
			url = backplane.url();
		}
		MockWebServer media = media();
		try {
			Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_BACKPLANE_URL, url)
					.putExtra(ExampleActivity.EXTRA_MEDIA_URL, "http://127.0.0.1:" + media.getPort() + "/");
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).create();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The starter's start of the download service: the service runs, as the system would run it.
			Intent started = shadowOf(app).getNextStartedService();
			System.out.println("service started -> " + started.getComponent().getShortClassName() + " " + started.getAction());
			ServiceController<VirtuosoService> service = Robolectric.buildService(VirtuosoService.class, started).create().startCommand(0, 1);
			// the parser observers' bind reaches the running service
			Intent observe = new Intent("android.intent.action.OBSERVE_PARSER").setComponent(new ComponentName(app, VirtuosoService.class));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(observe, observe.getComponent(), service.get().onBind(observe));
			controller.start().resume();
			ExampleActivity activity = controller.get();
			// waits for the parses and, with the stand-in, for the sync after registration (its licence answer);
			// the device's clock runs on (the library's clock and retries are timed)
			for (int i = 0, startId = 2; i < 300 && (parsed(activity) < 3 || backplane != null && !has(activity, "invalid license")); i++) {
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
				// the asset manager's starts of the service (one a manifest to parse) run, as the system would run them
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
					service.get().onStartCommand(next, 0, startId++);
				}
				Thread.sleep(100);
			}
			assertEquals(3, parsed(activity));
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (sent.getAction().endsWith("BACKPLANE_REGISTRATION_COMPLETE")) {
					System.out.println("REGISTRATION_COMPLETE broadcast -> did_fail=" + sent.getBooleanExtra("did_fail", true)
							+ " failure_reason_code=" + sent.getIntExtra("failure_reason_code", -1));
				}
			}
			for (String line : activity.lines) {
				assertTrue(line, !line.contains("SegmentedAssetAsync parsed") || line.contains("error=0"));
			}
			controller.pause();
			assertTrue(activity.lines.get(activity.lines.size() - 1).startsWith("onPause()"));
			if (backplane != null) {
				for (BackplaneStandIn.Seen seen : backplane.seen()) {
					System.out.println("backplane stand-in saw -> " + seen.path + " signatureValid=" + seen.signatureValid);
				}
				// validate, then register (signed), then sync, whose answer carries no licence: the check refuses it
				assertTrue(backplane.last("client/register").signatureValid);
				assertTrue(has(activity, "requestComplete(type, result, reason) -> 2, 0, "));
				assertTrue(has(activity, "invalid license"));
				// the queued file meets the licence check in the downloader: it is never fetched
				System.out.println("media server served -> " + served);
				assertTrue(!served.contains("/file.mp4"));
			}
		} finally {
			media.shutdown();
			if (backplane != null) {
				backplane.stop();
			}
		}
	}

	private static boolean has(ExampleActivity activity, String text) {
		for (String line : new java.util.ArrayList<>(activity.lines)) {
			if (line.contains(text)) return true;
		}
		return false;
	}

	private static int parsed(ExampleActivity activity) {
		int n = 0;
		for (String line : new java.util.ArrayList<>(activity.lines)) {
			if (line.contains("SegmentedAssetAsync parsed")) n++;
		}
		return n;
	}
}

package com.briridor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.stubs.backplane.BackplaneState;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.google.firebase.messaging.FirebaseMessagingService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example host under Robolectric: create, resume (startup and the reads), pause. Each
 * call's result is printed (surefire keeps it in target/surefire-reports/*-output.txt). The backplane
 * is the loopback stand-in (it refuses the licence), unless -Dbackplane.url names another; the media
 * (a file, HLS, DASH and Smooth Streaming manifests) come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHostTest.ShadowReceiverFactory.class)
public class ExampleHostTest {

	/**
	 * A device makes a manifest receiver when a broadcast reaches it; Robolectric makes them all at the
	 * app's start. The ADM receiver's class can't load on a Google device (it carries no ADM), and no ADM
	 * broadcast comes there: it stands as a receiver that is never called.
	 */
	@Implements(AppComponentFactory.class)
	public static class ShadowReceiverFactory {
		@Implementation
		protected BroadcastReceiver instantiateReceiver(ClassLoader loader, String name, Intent intent) throws Exception {
			try {
				return (BroadcastReceiver) loader.loadClass(name).getDeclaredConstructor().newInstance();
			} catch (NoClassDefFoundError e) {
				return new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent received) {
						throw new IllegalStateException(name + " needs " + e.getMessage());
					}
				};
			}
		}
	}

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

	static final String OBSERVE_PARSER = "android.intent.action.OBSERVE_PARSER";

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
		// The device: mounted storage with room and a charged battery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// The process start creates the manifest's startup provider, which starts WorkManager.
		Robolectric.buildContentProvider(InitializationProvider.class).create("com.briridor.example.androidx-startup");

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
			java.util.Map<String, Service> running = new java.util.HashMap<>();
			start(running, started, 1);
			// the parser observers' bind reaches the running service, onResume's bind of the proxy the proxy service
			bind(app, running, new Intent(OBSERVE_PARSER), VirtuosoService.class);
			bind(app, running, new Intent("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE"), VirtuosoClientHTTPService.class);
			controller.start().resume();
			ExampleActivity activity = controller.get();
			// waits for the parses and, with the stand-in, for the sync after registration (its licence answer);
			// the device's clock runs on (the library's clock and retries are timed)
			for (int i = 0, startId = 2; i < 300 && (parsed(activity) < 3 || backplane != null && !has(activity, "invalid license")); i++) {
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
				// the library's starts of its services (the proxy's, one a manifest to parse) run, as the system would
				// run them; Robolectric lists the binds too, and the parser observers' bind starts nothing
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
					if (!OBSERVE_PARSER.equals(next.getAction())) start(running, next, startId++);
				}
				Thread.sleep(100);
			}
			assertEquals(3, parsed(activity));
			// FCM hands the app a token: to the service the manifest declares for its MESSAGING_EVENT
			String fcm = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
					.setPackage(app.getPackageName()), 0).serviceInfo.name;
			((FirebaseMessagingService) service(running, fcm)).onNewToken("example-fcm-token");
			// the library's scheduled work that WorkManager ran
			List<WorkInfo> ran = WorkManager.getInstance(app).getWorkInfos(
					WorkQuery.fromStates(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED)).get();
			for (WorkInfo work : ran) {
				System.out.println("WorkManager ran -> " + work.getTags() + " " + work.getState());
			}
			assertTrue(!ran.isEmpty());
			for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
				if (sent.getAction().endsWith("BACKPLANE_REGISTRATION_COMPLETE")) {
					System.out.println("REGISTRATION_COMPLETE broadcast -> did_fail=" + sent.getBooleanExtra("did_fail", true)
							+ " failure_reason_code=" + sent.getIntExtra("failure_reason_code", -1));
				}
			}
			for (String line : new ArrayList<>(activity.lines)) {
				assertTrue(line, !line.contains("SegmentedAssetAsync parsed") || line.contains("error=0"));
			}
			controller.pause();
			assertTrue(activity.lines.get(activity.lines.size() - 1).startsWith("onPause()"));
			assertTrue(has(activity, "getHTTPProxyBaseUri() -> http://"));
			if (backplane != null) {
				// the token is registered with the backplane, as the FCM kind ("gcm")
				for (int i = 0; i < 100 && backplane.last("client/registerPush") == null; i++) {
					Thread.sleep(100);
				}
				JSONObject header = backplane.last("client/registerPush").body.getJSONObject("request_header");
				BackplaneState.Device device = backplane.state().device(header.getString("device_id"));
				System.out.println("backplane stand-in push registration -> " + device.pushService + " " + device.pushToken);
				assertEquals("gcm", device.pushService);
				assertEquals("example-fcm-token", device.pushToken);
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

	/** A start as the system makes it: to the service the intent names, created at its first start or bind. */
	private static void start(java.util.Map<String, Service> running, Intent intent, int startId) throws Exception {
		service(running, intent.getComponent().getClassName()).onStartCommand(intent, 0, startId);
	}

	private static Service service(java.util.Map<String, Service> running, String name) throws Exception {
		if (!running.containsKey(name)) {
			running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
		}
		return running.get(name);
	}

	/** The library's bind with this intent reaches the running service (created if it isn't). */
	private static void bind(Application app, java.util.Map<String, Service> running, Intent intent, Class<?> to) throws Exception {
		intent.setComponent(new ComponentName(app, to));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(running, to.getName()).onBind(intent));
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

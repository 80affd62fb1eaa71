/*
 * Drives the library through an activity's lifecycle and records each call's result as a "call ->
 * result" line in the public lines list, also printed to standard output. onCreate sets up
 * Firebase when no app exists, builds Virtuoso and registers a backplane observer and an engine
 * observer. onResume resumes the library, then runs startup, readState and addAssets in that
 * order. onPause records the proxy base URI before pausing the library. print is synchronized, so
 * lines from observer callbacks and from lifecycle calls are added one at a time.
 */
package com.briridor.example;

import android.app.Activity;
import android.os.Bundle;

import com.briridor.virtuososdk.client.EngineObserver;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: starts the library, registers with the backplane, reads settings and device
 * state, adds one asset of each kind, and prints what each call returned. The backplane URL comes
 * from the intent extra "backplane_url", the media server's from "media_url" (loopback URLs; by
 * default ones with nothing behind them).
 */
public class ExampleActivity extends Activity {

	/**
	 * A missing extra gives null, and startup then falls back to DEFAULT_BACKPLANE_URL.
	 */
	public static final String EXTRA_BACKPLANE_URL = "backplane_url";
	static final String DEFAULT_BACKPLANE_URL = "http://127.0.0.1:9/";
	/** Base URL of the media: file.mp4, hls/master.m3u8, dash/manifest.mpd, hss/video.ism/Manifest. */
	public static final String EXTRA_MEDIA_URL = "media_url";

	/** What each call returned, in order. */
	public final List<String> lines = new ArrayList<>();

	/**
	 * Assigned in onCreate; onResume and onPause use it, so they depend on onCreate having run
	 * first.
	 */
	private Virtuoso virtuoso;

	/**
	 * For example, print("onResume()", "done") adds the line "onResume() -> done".
	 */
	private synchronized void print(String call, Object result) {
		String line = call + " -> " + result;
		lines.add(line);
		System.out.println(line);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Google host's Firebase project (a host's google-services.json would give it; here in code)
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId("1:1000000000:android:0000000000000000")
					.setProjectId("example-project").setApiKey("example-api-key").build());
		}
		// Virtuoso is built before any observer is added, since both registrations go through it.
		virtuoso = new Virtuoso(this);
		print("new Virtuoso(context)", virtuoso);
		// what the backplane broadcasts carry (type 3 validate, 2 register, 1 sync) and the engine status
		virtuoso.addObserver((Observers.IBackplaneObserver) (type, result, reason) ->
				print("backplane requestComplete(type, result, reason)", type + ", " + result + ", " + reason));
		virtuoso.addObserver(new EngineObserver() {
			@Override
			public void engineStatusChanged(int status) {
				print("engineStatusChanged", status);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The library is resumed before startup, the state reads and the asset additions. Each
		// resume runs all three again with the same asset ids.
		virtuoso.onResume();
		print("onResume()", "done");
		startup();
		readState();
		addAssets();
	}

	@Override
	protected void onPause() {
		// where a player finds the downloaded assets
		print("getHTTPProxyBaseUri()", virtuoso.getHTTPProxyBaseUri());
		virtuoso.onPause();
		print("onPause()", "done");
		super.onPause();
	}

	private void startup() {
		String url = getIntent().getStringExtra(EXTRA_BACKPLANE_URL);
		try {
			URL backplane = new URL(url != null ? url : DEFAULT_BACKPLANE_URL);
			// Fixed user, device and key values. The lambda reports push availability later, so
			// the "requested" line only records that the call returned.
			virtuoso.startup(backplane, "example-user", "example-device", "example-public-key", "example-private-key",
					(pushService, availabilityCode) -> print("push availability", pushService + "/" + availabilityCode));
			print("startup(" + backplane + ", ...)", "requested");
		} catch (MalformedURLException e) {
			// Reached only with a malformed extra, since the default URL is well-formed; startup
			// is then never called.
			print("startup", e);
		}
	}

	private void readState() {
		// Each value is read once, at this moment, after startup has only been requested.
		ISettings settings = virtuoso.getSettings();
		print("getSettings().getMaxStorageAllowed()", settings.getMaxStorageAllowed());
		print("getSettings().getBatteryThreshold()", settings.getBatteryThreshold());
		print("getSettings().getCellularDataQuota()", settings.getCellularDataQuota());
		print("getSettings().getHeadroom()", settings.getHeadroom());
		print("getBackplane().getSettings().getURL()", virtuoso.getBackplane().getSettings().getURL());
		print("getBackplane().getSettings().getUserId()", virtuoso.getBackplane().getSettings().getUserId());
		print("isPowerStatusOK()", virtuoso.isPowerStatusOK());
		print("isNetworkStatusOK()", virtuoso.isNetworkStatusOK());
		print("isDiskStatusOK()", virtuoso.isDiskStatusOK());
		print("getStorageUsed()", virtuoso.getStorageUsed());
		print("getAllowableStorageRemaining()", virtuoso.getAllowableStorageRemaining());
		print("getCurrentVirtuosoTime()", virtuoso.getCurrentVirtuosoTime());
	}

	/** One asset of each kind; the segmented ones report when their manifest is parsed. */
	private void addAssets() {
		// Without the extra, the media base is the same default URL as the backplane.
		String base = getIntent().getStringExtra(EXTRA_MEDIA_URL);
		if (base == null) {
			base = DEFAULT_BACKPLANE_URL;
		}
		// The file asset is created synchronously and then queued; the printed size is read after
		// the add.
		IAssetManager assets = virtuoso.getAssetManager();
		try {
			IFile file = assets.createFileAsset(new FileAssetBuilder().assetId("example-file")
					.manifestUrl(new URL(base + "file.mp4")).withMimeType("video/mp4").build());
			print("createFileAsset(file.mp4)", file);
			assets.getQueue().add(file);
			print("getQueue().add(file)", "queue size " + assets.getQueue().size());
			// The three segmented assets are created asynchronously, and each one reports through
			// its own parsed observer. HLS is given only a video bitrate; DASH and HSS are given
			// video and audio bitrates.
			assets.createHLSSegmentedAssetAsync(new HLSAssetBuilder().assetId("example-hls")
					.manifestUrl(new URL(base + "hls/master.m3u8")).desiredVideoBitrate(1000000)
					.assetObserver(parsed("HLS")).build());
			assets.createMPDSegmentedAssetAsync(new MPDAssetBuilder().assetId("example-dash")
					.manifestUrl(new URL(base + "dash/manifest.mpd")).desiredVideoBitrate(1000000).desiredAudioBitrate(100000)
					.assetObserver(parsed("DASH")).build());
			assets.createHSSSegmentedAssetAsync(new HSSAssetBuilder().assetId("example-hss")
					.manifestUrl(new URL(base + "hss/video.ism/Manifest")).desiredVideoBitrate(1000000).desiredAudioBitrate(100000)
					.assetObserver(parsed("HSS")).build());
		} catch (MalformedURLException e) {
			// A malformed URL stops the remaining assets, but assets created before it stay.
			print("addAssets", e);
		}
	}

	/**
	 * The captured kind names the line: parsed("DASH") prints "createDASHSegmentedAssetAsync
	 * parsed -> asset error=... queued=...".
	 */
	private ISegmentedAssetFromParserObserver parsed(final String kind) {
		return (asset, error, queued) -> print("create" + kind + "SegmentedAssetAsync parsed",
				asset + " error=" + error + " queued=" + queued);
	}
}

package com.briridor.example;

import android.app.Activity;
import android.os.Bundle;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: starts the library, registers with the backplane, reads settings and device
 * state, and prints what each call returned. The backplane URL comes from the intent extra
 * "backplane_url" (a loopback URL; by default one with nothing behind it).
 */
public class ExampleActivity extends Activity {

	public static final String EXTRA_BACKPLANE_URL = "backplane_url";
	static final String DEFAULT_BACKPLANE_URL = "http://127.0.0.1:9/";

	/** What each call returned, in order. */
	public final List<String> lines = new ArrayList<>();

	private Virtuoso virtuoso;

	private void print(String call, Object result) {
		String line = call + " -> " + result;
		lines.add(line);
		System.out.println(line);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		virtuoso = new Virtuoso(this);
		print("new Virtuoso(context)", virtuoso);
	}

	@Override
	protected void onResume() {
		super.onResume();
		virtuoso.onResume();
		print("onResume()", "done");
		startup();
		readState();
	}

	@Override
	protected void onPause() {
		virtuoso.onPause();
		print("onPause()", "done");
		super.onPause();
	}

	private void startup() {
		String url = getIntent().getStringExtra(EXTRA_BACKPLANE_URL);
		try {
			URL backplane = new URL(url != null ? url : DEFAULT_BACKPLANE_URL);
			virtuoso.startup(backplane, "example-user", "example-device", "example-public-key", "example-private-key",
					(pushService, availabilityCode) -> print("push availability", pushService + "/" + availabilityCode));
			print("startup(" + backplane + ", ...)", "requested");
		} catch (MalformedURLException e) {
			print("startup", e);
		}
	}

	private void readState() {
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
}

package com.briridor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;

import com.briridor.stubs.backplane.BackplaneStandIn;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the example host under Robolectric: create, resume (startup and the reads), pause. Each
 * call's result is printed (surefire keeps it in target/surefire-reports/*-output.txt). The backplane
 * is the loopback stand-in (it refuses the licence), unless -Dbackplane.url names another.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

	@Test
	public void hostRunsTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device: mounted storage with room, a charged battery, and the proxy service answering a bind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VirtuosoClientHTTPService.class), new Binder());

		BackplaneStandIn backplane = null;
		String url = System.getProperty("backplane.url");
		if (url == null) {
			backplane = new BackplaneStandIn("example-public-key", "example-private-key").start();
			url = backplane.url();
		}
		try {
			Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_BACKPLANE_URL, url);
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).create();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The starter's start of the download service: the service runs, as the system would run it.
			Intent started = shadowOf(app).getNextStartedService();
			System.out.println("service started -> " + started.getComponent().getShortClassName() + " " + started.getAction());
			Robolectric.buildService(VirtuosoService.class, started).create().startCommand(0, 1);
			controller.start().resume();
			for (int i = 0; i < 30 && backplane != null && backplane.seen().isEmpty(); i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			controller.pause();
			ExampleActivity activity = controller.get();
			assertTrue(activity.lines.get(activity.lines.size() - 1).startsWith("onPause()"));
			if (backplane != null) {
				for (BackplaneStandIn.Seen seen : backplane.seen()) {
					System.out.println("backplane stand-in saw -> " + seen.path + " signatureValid=" + seen.signatureValid);
				}
			}
		} finally {
			if (backplane != null) {
				backplane.stop();
			}
		}
	}
}

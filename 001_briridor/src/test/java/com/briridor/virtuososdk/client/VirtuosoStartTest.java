/*
 * Starts the library the way a host does, from a fresh process that FreshProcess sets up before
 * each test, and checks what construction, the lifecycle calls and shutdown leave behind. Work the
 * library posts to the main looper runs only when idle() drains it, so tests idle before they read
 * started or bound services and while they wait for broadcasts. The device checks read a sticky
 * battery broadcast and shadowed file system stats that each test registers itself.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.host.FreshProcess;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start of the library as a host makes it (the host manifest is src/test/AndroidManifest.xml):
 * construction, lifecycle, shutdown, device state and observers.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoStartTest {

	/**
	 * Matches the provider authority in the host test manifest; the status broadcast below is sent
	 * with it as a prefix of its action.
	 */
	private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";

	private final Application app = RuntimeEnvironment.getApplication();

	/** A fresh process (host/FreshProcess). */
	@Before
	public void aFreshProcess() throws Exception {
		FreshProcess.start(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBuildsTheGraphAndStartsTheServiceThroughTheStarter() {
		Virtuoso virtuoso = new Virtuoso(app);
		assertNotNull(virtuoso.getAssetManager());
		assertNotNull(virtuoso.getSettings());
		assertNotNull(virtuoso.getBackplane());
		// The start is only seen once the main looper has been drained.
		idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the starter started no service", started);
		assertEquals(VirtuosoService.class.getName(), started.getComponent().getClassName());
		assertEquals("virtuoso.intent.action.START_SERVICE", started.getAction());
		// The start intent has to carry the foreground notification under this extra key.
		assertNotNull("no foreground notification", started.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice"));
	}

	@Test
	public void resumeBindsTheProxyAndPauseReleasesIt() {
		Virtuoso virtuoso = new Virtuoso(app);
		idle();
		// One resume binds exactly one connection, and the matching pause unbinds that one
		// connection.
		virtuoso.onResume();
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		virtuoso.onPause();
		idle();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void shutdownSetsAuthenticationStatusFour() {
		Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.shutdown();
		IInternalBackplaneSettings settings = (IInternalBackplaneSettings) virtuoso.getBackplane().getSettings();
		// refresh rereads the stored settings, so the assertion sees the status that shutdown
		// wrote.
		settings.refresh();
		assertEquals(4, settings.getAuthenticationStatus());
	}

	@Test
	public void powerStatusFollowsTheBatteryThreshold() {
		// A level of 30 on a scale of 100, unplugged, is 0.3: below a 0.5 threshold the power
		// check fails, above 0.2 it passes.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.getSettings().setBatteryThreshold(0.5f).save();
		assertFalse(virtuoso.isPowerStatusOK());
		virtuoso.getSettings().setBatteryThreshold(0.2f).save();
		assertTrue(virtuoso.isPowerStatusOK());

		// 1 << 20 blocks in all, half of them free and available, so the disk check passes.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		assertTrue(virtuoso.isDiskStatusOK());
		assertEquals(0, virtuoso.getStorageUsed());
		assertTrue(virtuoso.getAllowableStorageRemaining() > 0);
		virtuoso.isNetworkStatusOK();
		assertNull("no trusted time without a time source", virtuoso.getCurrentVirtuosoTime());
	}

	@Test
	public void blockedReasonFlagsHoldEachFailingCheck() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.getSettings().setBatteryThreshold(0.2f).save();
		// With the battery at 0.3 over a 0.2 threshold and half the disk free, no flag is set;
		// raising the threshold to 0.5 sets POWER alone.
		assertEquals(0, virtuoso.getBlockedReasonFlags());

		virtuoso.getSettings().setBatteryThreshold(0.5f).save();
		assertEquals(Common.EngineBlockedReason.POWER, virtuoso.getBlockedReasonFlags());

		// Back to 0.2 so that only the disk check fails; unmounted storage gives DISK_UNAVAILABLE.
		virtuoso.getSettings().setBatteryThreshold(0.2f).save();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(Common.EngineBlockedReason.DISK_UNAVAILABLE, virtuoso.getBlockedReasonFlags());
	}

	@Test
	public void engineObserverReceivesTheServiceStatusBroadcast() throws Exception {
		Virtuoso virtuoso = new Virtuoso(app);
		virtuoso.onResume();
		final CountDownLatch received = new CountDownLatch(1);
		final int[] status = {-1};
		virtuoso.addObserver(new EngineObserver() {
			@Override
			public void engineStatusChanged(int aStatus) {
				status[0] = aStatus;
				received.countDown();
			}
		});
		Bundle bundle = new Bundle();
		bundle.putInt("engineStatus", 2);
		// Sent to the content box's receiver with the authority-prefixed action, after onResume,
		// with engine status 2 in the bundle.
		CommonUtil.Broadcasts.sendBroadcast(AUTHORITY + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", bundle,
				VirtuosoContentBox.ClientMessageReceiver.class);
		// Up to 50 waits of 100 ms, with the main looper drained between them, before the status
		// is checked.
		for (int i = 0; i < 50 && !received.await(100, TimeUnit.MILLISECONDS); i++) {
			idle();
		}
		assertEquals(2, status[0]);
	}
}

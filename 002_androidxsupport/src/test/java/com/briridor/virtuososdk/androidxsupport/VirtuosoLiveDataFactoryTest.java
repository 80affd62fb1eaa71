/*
 * Checks that the LiveData from VirtuosoLiveDataFactory track a Virtuoso created against a
 * LifecycleRegistry that the test moves by hand. start registers a plain Binder for the HTTP
 * service, creates the Virtuoso and moves the owner to resumed. Tests then change assets, the
 * queue, playlists or the engine, and wait with await, which observes from the owner and runs the
 * main looper. Tests that need the download engine first create VirtuosoService in this process
 * with runTheService and register its binder, so the library's bind reaches it.
 */
package com.briridor.virtuososdk.androidxsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.androidxsupport.EnginePauseHelper.EnginePauseState;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.autodownload.PlaylistConfigBuilder;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

/** The factory's LiveData, bound to a lifecycle the test drives, follow the library a host starts. */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoLiveDataFactoryTest {

	/**
	 * The test host's provider authority, used to build the download/complete content URI.
	 */
	private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The factory is a singleton, so the same instance serves every test.
	 */
	private final VirtuosoLiveDataFactory factory = VirtuosoLiveDataFactory.getInstance();
	private LifecycleRegistry lifecycle;
	private LifecycleOwner owner;
	private Virtuoso virtuoso;

	@Before
	public void start() {
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VirtuosoClientHTTPService.class), new Binder());
		// The lambda reads lifecycle only when it is called, so the owner can exist before the
		// registry; the registry in turn needs the owner.
		owner = () -> lifecycle;
		lifecycle = new LifecycleRegistry(owner);
		// The Virtuoso is created before the registry moves, so it sees ON_START and ON_RESUME as
		// they happen.
		virtuoso = factory.createVirtuosoWithLifecycle(owner, app);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		// Runs the work posted to the main looper, so binds and posted values settle before each
		// test starts.
		idle();
	}

	/**
	 * Robolectric's main looper runs only when told to, so posted LiveData updates wait for this
	 * call.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Observes the LiveData from the owner and waits until its value passes the check. */
	static <T> T await(LifecycleOwner owner, LiveData<T> data, Predicate<T> check) throws InterruptedException {
		// An empty observer makes the LiveData active so that it updates; the observer stays
		// registered.
		data.observe(owner, v -> { });
		// Up to 100 rounds of 50 ms each, about five seconds, running the looper every round. A
		// null value never passes the check.
		for (int i = 0; i < 100; i++) {
			idle();
			T value = data.getValue();
			if (value != null && check.test(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		// Reports the last value held, so a failure shows how far the LiveData got.
		throw new AssertionError("LiveData never reached the expected value, last: " + data.getValue());
	}

	/** The download service runs in this process and answers the library's bind, as on a device. */
	private VirtuosoService runTheService() {
		// The same intent, with the START_VIRTUOSO_SERVICE action, is used both to create the
		// service and for onBind.
		Intent bind = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
		VirtuosoService service = Robolectric.buildService(VirtuosoService.class, bind).create().get();
		// From here, Robolectric hands this binder to any bind to the VirtuosoService component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.onBind(bind));
		return service;
	}

	/** What the download thread tells the service once a download, past the licence check, completes. */
	private static void reportDownloaded(VirtuosoService service, ISegmentedAsset asset) throws Exception {
		((IEngVAsset) asset).setDownloadStatus(10);
		Bundle update = new Bundle();
		update.putInt("download_update_type", 3);
		update.putParcelable("download_update_data", (Parcelable) asset);
		// Both fields are private, hence reflection. The observer is called with the service's own
		// downloader, so the update reaches it as if that downloader had sent it.
		Field observer = VirtuosoService.class.getDeclaredField("downloaderObserver");
		Field engine = VirtuosoService.class.getDeclaredField("downloader");
		observer.setAccessible(true);
		engine.setAccessible(true);
		((DownloaderInterfaces.DownloaderObserver) observer.get(service))
				.downloadUpdate((DownloaderInterfaces.IDownloader) engine.get(service), 3, update);
	}

	/**
	 * Scans the list by asset id; an empty list gives false.
	 */
	static boolean holds(List<ISegmentedAsset> list, String assetId) {
		for (ISegmentedAsset asset : list) {
			if (assetId.equals(asset.getAssetId())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theVirtuosoFollowsTheOwnersResumeAndPause() {
		// ON_RESUME reached Virtuoso.onResume: it bound the playback proxy.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// ON_PAUSE unbinds the proxy: one connection is unbound and none is left bound.
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		idle();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		// ON_RESUME binds it again.
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void assetListsFollowTheAssetManagerAndTheDownloader() throws Exception {
		ISegmentedAsset asset = virtuoso.getAssetManager().createSegmentedAsset("a1", "meta");
		assertNotNull(asset);
		await(owner, factory.getAssetList(), list -> holds(list, "a1"));
		// Adding the asset to the queue must show up in the queue list as well.
		virtuoso.getAssetManager().getQueue().add(asset);
		await(owner, factory.getQueueList(), list -> holds(list, "a1"));

		// The downloader marks the asset complete through the provider.
		ContentValues values = new ContentValues();
		// The content value and the URI with the asset's id go to the test provider. update
		// returns the number of rows changed, and 1 is expected.
		values.put("errorType", 10);
		assertEquals(1, app.getContentResolver().update(
				Uri.parse("content://" + AUTHORITY + "/download/complete/" + ((IIdentifier) asset).getId()), values, null, null));
		await(owner, factory.getDownloadedAssetList(), list -> holds(list, "a1"));
	}

	@Test
	public void assetStatusFollowsOneAsset() throws Exception {
		// The service runs first, so the report below reaches a real VirtuosoService.
		VirtuosoService service = runTheService();
		ISegmentedAsset asset = virtuoso.getAssetManager().createSegmentedAsset("a2", "meta");
		virtuoso.getAssetManager().getQueue().add(asset);
		SegmentedAssetLiveData status = factory.getAssetStatus("a2");
		// The first value is the asset just created, matched by its id.
		assertEquals(((IIdentifier) asset).getId(), ((IIdentifier) await(owner, status, a -> true)).getId());
		reportDownloaded(service, asset);
		// Waits for the status that reportDownloaded set.
		await(owner, status, a -> a.getDownloadStatus() == 10);
		// The service deletes it and tells the client: the LiveData holds no asset.
		virtuoso.getAssetManager().delete(asset);
		// Polls like await but for null. await cannot be used here, because it never accepts a
		// null value.
		for (int i = 0; i < 100 && status.getValue() != null; i++) {
			idle();
			Thread.sleep(50);
		}
		assertNull(status.getValue());
	}

	@Test
	public void engineStatusThroughputAndPauseFollowTheBoundService() throws Exception {
		runTheService();
		EnginePauseHelper pause = factory.getPauseHelper();
		// Waits for the pause state that the bound service reports.
		await(owner, pause, s -> s == EnginePauseState.RESUMED);
		// Waits for an engine status other than 2; the same value is then awaited after pausing.
		await(owner, factory.getEngineStatus(), s -> s != 2);
		// Any throughput value counts; the check is only that one arrives.
		assertNotNull(await(owner, factory.getThroughput(), t -> true));

		// The owner pauses and resumes without stopping (a dialog): the LiveData keep following.
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		// pauseDownloads returns true when the request is taken.
		assertTrue(pause.pauseDownloads());
		await(owner, pause, s -> s == EnginePauseState.PAUSED);
		await(owner, factory.getEngineStatus(), s -> s == 2);
		// The request is taken; without a licence the engine stays paused.
		assertTrue(pause.resumeDownloads());
		// After a resume request the state is RESUMING, while the engine status stays 2.
		assertEquals(EnginePauseState.RESUMING, await(owner, pause, s -> true));
		assertEquals(2, (int) factory.getEngineStatus().getValue());
	}

	@Test
	public void playlistListFollowsThePlaylistManager() throws Exception {
		// The playlist list starts empty.
		await(owner, factory.getPlaylistList(), List::isEmpty);
		virtuoso.getAssetManager().getPlaylistManager().create(new PlaylistConfigBuilder().withName("series").build());
		// The new playlist must appear as the only item, under its name.
		await(owner, factory.getPlaylistList(), list -> list.size() == 1 && "series".equals(list.get(0).getName()));
	}
}

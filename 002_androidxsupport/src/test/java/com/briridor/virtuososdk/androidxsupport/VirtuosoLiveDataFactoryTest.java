package com.briridor.virtuososdk.androidxsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Predicate;

/** The factory's LiveData, bound to a lifecycle the test drives, follow the library a host starts. */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoLiveDataFactoryTest {

	private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";

	private final Application app = RuntimeEnvironment.getApplication();
	private final VirtuosoLiveDataFactory factory = VirtuosoLiveDataFactory.getInstance();
	private LifecycleRegistry lifecycle;
	private LifecycleOwner owner;
	private Virtuoso virtuoso;

	@Before
	public void start() {
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VirtuosoClientHTTPService.class), new Binder());
		owner = () -> lifecycle;
		lifecycle = new LifecycleRegistry(owner);
		virtuoso = factory.createVirtuosoWithLifecycle(owner, app);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Observes the LiveData from the owner and waits until its value passes the check. */
	static <T> T await(LifecycleOwner owner, LiveData<T> data, Predicate<T> check) throws InterruptedException {
		data.observe(owner, v -> { });
		for (int i = 0; i < 100; i++) {
			idle();
			T value = data.getValue();
			if (value != null && check.test(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("LiveData never reached the expected value, last: " + data.getValue());
	}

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
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		idle();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
		idle();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void assetListsFollowTheAssetManagerAndTheDownloader() throws Exception {
		ISegmentedAsset asset = virtuoso.getAssetManager().createSegmentedAsset("a1", "meta");
		assertNotNull(asset);
		await(owner, factory.getAssetList(), list -> holds(list, "a1"));
		virtuoso.getAssetManager().getQueue().add(asset);
		await(owner, factory.getQueueList(), list -> holds(list, "a1"));

		// The downloader marks the asset complete through the provider.
		ContentValues values = new ContentValues();
		values.put("errorType", 10);
		assertEquals(1, app.getContentResolver().update(
				Uri.parse("content://" + AUTHORITY + "/download/complete/" + ((IIdentifier) asset).getId()), values, null, null));
		await(owner, factory.getDownloadedAssetList(), list -> holds(list, "a1"));
	}
}

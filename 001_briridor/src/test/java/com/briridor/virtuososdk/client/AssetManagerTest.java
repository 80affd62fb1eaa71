package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.host.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The asset manager as the host calls it, through new Virtuoso(context).getAssetManager(), over the
 * provider the host manifest registers: file assets, queries, delete, expire and the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerTest {

	private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";

	private final Application app = RuntimeEnvironment.getApplication();
	private IAssetManager assets;

	@Before
	public void start() throws Exception {
		FreshProcess.start(app);
		assets = new Virtuoso(app).getAssetManager();
		// the database outlives the test's Application: start from no assets
		app.getContentResolver().delete(Uri.parse("content://" + AUTHORITY + "/content"), null, null);
	}

	private IFile file(String assetId) {
		return assets.createFileAsset("http://127.0.0.1:9/" + assetId + ".mp4", assetId, "video/mp4", "meta-" + assetId);
	}

	/** One column of the stored row, read through the provider's internal view. */
	private String stored(int id, String column) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/content/" + id),
				new String[]{column}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void aFileAssetIsStoredAndFoundByIdUuidAndAssetId() {
		IFile created = file("movie-1");
		assertNotNull(created);
		int id = ((IIdentifier) created).getId();
		assertTrue(id > 0);
		String uuid = ((IIdentifier) created).getUuid();

		IFile byId = (IFile) assets.get(id);
		assertEquals("movie-1", ((IAsset) byId).getAssetId());
		assertEquals(uuid, ((IIdentifier) byId).getUuid());
		assertEquals("video/mp4", byId.getExpectedMimeType());
		assertEquals("meta-movie-1", ((IAsset) byId).getMetadata());
		assertEquals(created.getFilePath(), byId.getFilePath());
		assertEquals(id, ((IIdentifier) assets.get(uuid)).getId());
		assertEquals(1, assets.getByAssetId("movie-1").size());
		assertTrue(assets.getByAssetId("other").isEmpty());

		// the row: a file (type 1), not queued, created not pending (status 0), with its authority
		assertEquals("1", stored(id, "contentType"));
		assertEquals("0", stored(id, "errorType"));
		assertEquals("0", stored(id, "pending"));
		assertEquals(AUTHORITY, stored(id, "clientAuthority"));
		assertEquals("http://127.0.0.1:9/movie-1.mp4", stored(id, "assetUrl"));
	}

	@Test
	public void queryDeleteAndExpireGoThroughTheProvider() {
		IAsset a = (IAsset) file("a");
		IAsset b = (IAsset) file("b");
		IAsset c = (IAsset) file("c");
		assertEquals(3, assets.getCursor().getCount());

		assets.delete(a);
		int aId = ((IIdentifier) a).getId();
		assertEquals("1", stored(aId, "contentState"));
		Cursor left = assets.getCursor(new String[]{"assetId"}, null, null);
		assertEquals(2, left.getCount());
		left.close();

		assets.expire(b);
		int bId = ((IIdentifier) b).getId();
		assertEquals("11", stored(bId, "errorType"));
		assertEquals("3", stored(bId, "contentState"));
		IAsset expired = (IAsset) assets.get(bId);
		assertTrue(expired.isExpired());
		Cursor e = assets.getExpired().getCursor();
		assertEquals(1, e.getCount());
		e.close();
		assertFalse(((IAsset) assets.get(((IIdentifier) c).getId())).isExpired());
	}

	@Test
	public void queueAddMoveFlushPauseAndResume() {
		IQueue queue = assets.getQueue();
		IAsset a = (IAsset) file("a");
		IAsset b = (IAsset) file("b");
		IAsset c = (IAsset) file("c");
		queue.add(a);
		queue.add(b);
		queue.add(c);
		assertEquals(3, queue.size());
		int aId = ((IIdentifier) a).getId(), bId = ((IIdentifier) b).getId(), cId = ((IIdentifier) c).getId();
		assertEquals("0", stored(aId, "queuePosition"));
		assertEquals("2", stored(cId, "queuePosition"));

		queue.move(c, 0);
		assertEquals("0", stored(cId, "queuePosition"));
		assertEquals("1", stored(aId, "queuePosition"));
		assertEquals("2", stored(bId, "queuePosition"));

		// queued, the file is pending download (1); paused it is 9, resumed pending again (its
		// permission, none needed here, counts as granted)
		assertEquals("1", stored(aId, "errorType"));
		assets.pauseDownload(aId);
		assertEquals("9", stored(aId, "errorType"));
		assets.resumeDownload(aId);
		assertEquals("1", stored(aId, "errorType"));

		queue.flush();
		assertEquals(0, queue.size());
		assertEquals("0", stored(bId, "pending"));
	}

	@Test
	public void anAssetIdAlreadyStoredIsRefusedWithCodeNine() throws Exception {
		file("dup");
		final CountDownLatch done = new CountDownLatch(1);
		final int[] code = {-1};
		assets.createHLSSegmentedAssetAsync(new HLSAssetBuilder().assetId("dup").manifestUrl(new URL("http://127.0.0.1:9/dup.m3u8"))
				.assetObserver((asset, error, queued) -> {
					code[0] = error;
					done.countDown();
				}).build());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(9, code[0]);
		assertEquals(1, assets.getByAssetId("dup").size());
	}
}

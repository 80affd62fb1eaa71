package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.host.FreshProcess;
import com.briridor.virtuososdk.manager.IntegrityManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.AssetBuilderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
		assertEquals(id, assets.get(uuid).getId());
		assertEquals(1, assets.getByAssetId("movie-1").size());
		assertTrue(assets.getByAssetId("other").isEmpty());

		// the row: a file (type 1), pending as created but not queued (status 0), with its authority
		assertEquals("1", stored(id, "contentType"));
		assertEquals("0", stored(id, "errorType"));
		assertEquals("1", stored(id, "pending"));
		assertEquals(AUTHORITY, stored(id, "clientAuthority"));
		assertEquals("http://127.0.0.1:9/movie-1.mp4", stored(id, "assetUrl"));
	}

	@Test
	public void fileParamsPassedInAParcelMakeTheFileAsset() throws Exception {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new FileAssetBuilder().assetId("movie-2").manifestUrl(new URL("http://127.0.0.1:9/movie-2.mp4"))
				.withMimeType("video/mp4").build(), 0);
		parcel.setDataPosition(0);
		FileAssetBuilder.FileAssetParams params = parcel.readParcelable(FileAssetBuilder.class.getClassLoader());
		parcel.recycle();
		IFile created = assets.createFileAsset(params);
		assertEquals("video/mp4", created.getExpectedMimeType());
		assertEquals("http://127.0.0.1:9/movie-2.mp4", stored(((IIdentifier) created).getId(), "assetUrl"));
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

	@Test
	public void aBlockingDashCreateKeepsTheParamsAncillaryFiles() throws Exception {
		MPDAssetBuilder.MPDAssetParams params = new MPDAssetBuilder().assetId("dash").manifestUrl(new URL("http://127.0.0.1:9/dash.mpd"))
				.withAncillaryFiles(Collections.singletonList(new AncillaryFile(new URL("http://127.0.0.1:9/en.vtt"), "English", new String[]{"subtitles"}, null)))
				.build();
		Thread create = new Thread(() -> assets.createMPDSegmentedAsset(params));
		create.start();
		// the asset is stored with its files before the service is started to parse its manifest
		Intent next = null;
		for (int i = 0; i < 200 && (next == null || !next.getBooleanExtra("manifest_parsing", false)); i++) {
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedService();
		}
		create.interrupt();
		List<AncillaryFile> files = ((ISegmentedAsset) assets.getByAssetId("dash").get(0)).getAncillaryFiles(app);
		assertNotNull(files);
		assertEquals("http://127.0.0.1:9/en.vtt", files.get(0).srcUrl.toString());
	}

	@Test
	public void paramsRebuiltForAPlaylistAreAutoCreated() throws Exception {
		// the playlist's next item is made from them, and its download request is reported as pushed
		for (AssetParams params : Arrays.asList(new HLSAssetBuilder().assetId("hls").manifestUrl(new URL("http://127.0.0.1:9/master.m3u8")).build(),
				new MPDAssetBuilder().assetId("dash").manifestUrl(new URL("http://127.0.0.1:9/dash.mpd")).build())) {
			assertTrue(AssetBuilderHelper.cloneforAutodownload(params, "series").isAutoCreated());
		}
	}

	/**
	 * With the service the host's start starts: a file added to the queue, a file and an HLS asset
	 * not added. Only the queued file is in the queue and is the item the downloader is handed (its
	 * call for the next item, past the licence check); the files not added are pending, so the
	 * integrity scan the service runs 5 s after its start passes them by.
	 */
	@Test
	public void onlyAQueuedAssetIsQueuedAndHandedToTheDownloaderAndUnqueuedFilesOutliveTheIntegrityScan() throws Exception {
		MockWebServer origin = new MockWebServer();
		origin.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().equals("/master.m3u8")) {
					return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n");
				}
				return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
			}
		});
		origin.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			shadowOf(Looper.getMainLooper()).idle();
			VirtuosoService service = Robolectric.buildService(VirtuosoService.class, shadowOf(app).getNextStartedService())
					.create().startCommand(0, 1).get();
			IAsset queued = (IAsset) file("queued");
			IAsset kept = (IAsset) file("kept");
			assets.getQueue().add(queued);
			assets.createHLSSegmentedAssetAsync(new HLSAssetBuilder().assetId("hls").desiredVideoBitrate(1_000_000)
					.manifestUrl(new URL(origin.url("/master.m3u8").toString())).build());
			// the service runs the parse it is started for (the asset manager starts it from its own thread)
			IAsset hls = null;
			for (int i = 0, startId = 2; i < 200 && (hls == null || hls.getDownloadStatus() < 0); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
					service.onStartCommand(next, 0, startId++);
				}
				List<IIdentifier> made = assets.getByAssetId("hls");
				hls = made.isEmpty() ? null : (IAsset) made.get(0);
			}
			assertEquals(0, hls.getDownloadStatus());
			// 10 s of service time: the integrity scan runs 5 s after the service's start
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			for (Thread scan : Thread.getAllStackTraces().keySet()) {
				if (scan instanceof IntegrityManager) scan.join(10_000);
			}

			assertEquals(1, assets.getQueue().size());
			assertNotNull(assets.get(((IIdentifier) queued).getId()));
			assertNotNull(assets.get(((IIdentifier) kept).getId()));
			// the downloader's call for its next item: the queued file; once it is gone, nothing
			Bundle next = service.getItemBundle(null);
			assertEquals("queued", ((IAsset) next.getParcelable("download_file_data")).getAssetId());
			assets.delete(queued);
			assertNull(service.getItemBundle(null));
		} finally {
			origin.shutdown();
		}
	}
}

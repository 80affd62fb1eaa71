/*
 * Runs the downloader's file transfer against a MockWebServer on loopback under Robolectric, with
 * its collaborators replaced by dynamic proxies. Setup installs a DI asset helper that holds a
 * real connectivity monitor and fake clock, backplane settings and registry. It then builds
 * DownloaderImpl with proxies for quota, battery, settings, events and the asset manager, plus an
 * observer that records each update type. The download helper reaches the private download thread
 * by reflection, sets a throttle, runs one attempt and then the completion handling, so the
 * licence check in front of them is never met. The other tests call the public Pause, Resume and
 * NewSecondaryItem, which do meet that check and, with no download session, stop at the status the
 * tests expect.
 */
package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download engine's file path, run behind the licence check: the download thread is given a
 * queued file directly, against an origin on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderImplTest {
    private final MockWebServer origin = new MockWebServer();
    /**
     * Update types from the observer; copy-on-write because engine threads may add to it while the
     * test thread reads it.
     */
    private final List<Integer> updates = new CopyOnWriteArrayList<>();
    /**
     * Marker answer meaning "return the proxy itself", for chaining methods such as
     * reloadIfNeeded.
     */
    private static final Object SELF = new Object();
    private Context context;
    private DownloaderImpl downloader;

    /** An interface whose methods answer from the map (by name), else a zero value. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Calls are matched by method name only, so every overload of a name gets the same answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (answers.containsKey(m.getName())) return answers.get(m.getName()) == SELF ? p : answers.get(m.getName());
            Class<?> r = m.getReturnType();
            // Primitive returns need a non-null box, or unboxing the proxy's answer would throw;
            // object returns fall through to null.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0.0;
            if (r == float.class) return 0f;
            // Object methods get identity behaviour: toString names the interface and equals holds
            // only for the same proxy.
            if (m.getName().equals("toString")) return type.getSimpleName();
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == a[0];
            return null;
        });
    }

    private static void set(VirtuosoDIAssetHelper helper, String field, Object value) throws Exception {
        // Writes a private field of the helper directly, in place of injection.
        Field f = VirtuosoDIAssetHelper.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(helper, value);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CommonUtil.setApplicationContext(context);
        android.content.pm.ApplicationInfo app = org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (app.metaData == null) app.metaData = new Bundle();
        // The client package metadata is set to the same string that is passed to DownloaderImpl
        // below.
        app.metaData.putString("com.briridor.virtuososdk.client.pckg", "com.briridor.virtuososdk.test.provider");
        // the DI helper hands out the connectivity monitor the engine asks for
        Method setComponent = CommonUtil.class.getDeclaredMethod("setDIContextComponent", VirtuosoContextComponent.class);
        setComponent.setAccessible(true);
        // The context component is a proxy with no answers, so each of its methods returns null or
        // a zero value.
        setComponent.invoke(null, fake(VirtuosoContextComponent.class, Collections.emptyMap()));
        VirtuosoDIAssetHelper helper = new VirtuosoDIAssetHelper();
        set(helper, "connectivityMonitor", new ConnectivityMonitor(context));
        set(helper, "clock", fake(com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock.class,
                Map.of("reloadIfNeeded", SELF, "timeInSeconds", System.currentTimeMillis() / 1000, "time", System.currentTimeMillis())));
        // the licence check reads the backplane settings and registry through the helper too
        IInternalBackplaneSettings backplane = fake(IInternalBackplaneSettings.class, Map.of("getBackplaneAuthenticationStatus", 1,
                "getMaxDownloadsPerAccount", -1L, "getMaxDownloadsPerAsset", -1L, "getMaxCopiesPerAsset", -1L));
        // Every registry get answers with an empty string.
        IRegistryInstance registry = fake(IRegistryInstance.class, Map.of("get", ""));
        set(helper, "backplaneSettings", backplane);
        set(helper, "registryInstance", registry);
        Method setHelper = CommonUtil.class.getDeclaredMethod("setDIAssetHelper", VirtuosoDIAssetHelper.class);
        setHelper.setAccessible(true);
        // The helper is installed before DownloaderImpl is built, so the engine and the licence
        // check find these fakes.
        setHelper.invoke(null, helper);
        // Port 0 lets the server pick a free port; origin.url builds addresses with whatever port
        // it chose.
        origin.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        DownloaderInterfaces.DownloaderObserver observer = new DownloaderInterfaces.DownloaderObserver() {
            @Override public void downloadUpdate(DownloaderInterfaces.IDownloader d, int type, Parcelable b) { updates.add(type); }
            @Override public void quotaUpdate(DownloaderInterfaces.IDownloader d, Bundle b) { }
            @Override public void segmentsComplete(DownloaderInterfaces.IDownloader d, Bundle b) { }
            @Override public void hlsProgressUpdate(DownloaderInterfaces.IDownloader d, Bundle b, boolean e) { }
            @Override public void saveFileState(DownloaderInterfaces.IDownloader d, Bundle b, boolean m) { }
        };
        // Double.MAX_VALUE quotas keep the storage and cellular limits out of the way, and up to 5
        // segment errors are allowed.
        Map<String, Object> quota = Map.of("getAllowedStorageQuota", Double.MAX_VALUE, "getAllowedCellQuota", Double.MAX_VALUE,
                "getMaxSegmentErrors", 5, "getProgressUpdateConfiguration", new Bundle());
        // The same backplane and registry proxies go to both the engine and the helper, so both
        // read identical answers.
        downloader = new DownloaderImpl(context, "com.briridor.virtuososdk.test.provider", observer,
                fake(DownloaderInterfaces.DownloadProvider.class, quota),
                fake(IBatteryMonitor.class, Map.of("getLevel", 100, "isCharging", true, "isInit", true)),
                fake(IInternalSettings.class, Map.of("getMaxStorageAllowed", Double.MAX_VALUE, "getCellularDataQuota", Double.MAX_VALUE)),
                backplane,
                registry,
                fake(IEventInstance.class, Collections.emptyMap()),
                fake(IInternalAssetManager.class, Map.of("getDownloadQueue",
                        fake(com.briridor.virtuososdk.internal.interfaces.IInternalQueue.class, Collections.emptyMap()))));
    }

    /** The origin answers every request with a fresh response from the supplier. */
    private void serve(java.util.function.Supplier<MockResponse> response) {
        origin.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                // The supplier is called once per request, and calling serve again swaps the
                // behaviour between downloads within one test.
                return response.get();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        origin.shutdown();
    }

    private VirtuosoFile queuedFile(String path) throws Exception {
        // Every queued file writes to f.bin in the files directory, so a later download in the
        // same test overwrites the earlier output.
        VirtuosoFile file = new VirtuosoFile(origin.url(path).toString(), "asset-1", -1, "application/octet-stream", null);
        File out = new File(context.getFilesDir(), "f.bin");
        file.setFilePath(out.getAbsolutePath());
        return file;
    }

    /** The file download behind the licence check (downloadItem2 checks it first): downloadWithRetries. */
    private int download(VirtuosoFile file) throws Exception {
        // state is private; it is read here so the thread can be built as requestDownload would
        // build it.
        Field stateField = DownloaderImpl.class.getDeclaredField("state");
        stateField.setAccessible(true);
        DownloaderImpl.DownloadState state = (DownloaderImpl.DownloadState) stateField.get(downloader);
        // what requestDownload does past the licence check before it starts the thread
        java.lang.reflect.Constructor<?> throttle = Class.forName(DownloaderImpl.class.getName() + "$ThrottleSettings").getDeclaredConstructor(int.class);
        throttle.setAccessible(true);
        Field throttleField = DownloaderImpl.DownloadState.class.getDeclaredField("throttle");
        throttleField.setAccessible(true);
        // ThrottleSettings is a private nested class; an instance made with 1 becomes the state's
        // throttle before the thread runs.
        throttleField.set(state, throttle.newInstance(1));
        DownloaderImpl.DownloadThread thread = new DownloaderImpl.DownloadThread(file, downloader, state);
        Method m = DownloaderImpl.DownloadThread.class.getDeclaredMethod("downloadWithRetries", int.class, java.util.concurrent.atomic.AtomicBoolean.class);
        m.setAccessible(true);
        // A single attempt: downloadWithRetries is called with 1 and a new AtomicBoolean set to
        // false, on the test thread.
        int result = (Integer) m.invoke(thread, 1, new java.util.concurrent.atomic.AtomicBoolean(false));
        // the thread's completion handling for that result, as run() does after the attempts
        Method complete = DownloaderImpl.DownloadThread.class.getDeclaredMethod("handleFileCompletion", int.class, com.briridor.virtuososdk.internal.interfaces.IEngVAsset.class);
        complete.setAccessible(true);
        // The completion handling receives the attempt's result and the file itself, which is what
        // the tests then read the download status from.
        complete.invoke(thread, result, file);
        return result;
    }

    @Test
    public void aQueuedFileDownloadsToDiskAndTheObserverHearsProgressAndCompletion() throws Exception {
        byte[] body = new byte[300_000];
        // 300 000 bytes whose values follow the index, so a truncated or shifted write fails the
        // array comparison.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        serve(() -> new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body)));
        VirtuosoFile file = queuedFile("/media/f.bin");

        // A full transfer: result 0, the server saw the requested path, the file matches byte for
        // byte, update types 2 and 3 were heard, and the status ends at 10.
        assertEquals(0, download(file));

        assertEquals("/media/f.bin", origin.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertArrayEquals(body, Files.readAllBytes(new File(file.internalFilePath()).toPath()));
        assertTrue("progress " + updates, updates.contains(2));
        assertTrue("completion " + updates, updates.contains(3));
        assertEquals(10, file.getDownloadStatus());
    }

    @Test
    public void aFailingOriginEndsInTheDownloadError() throws Exception {
        serve(() -> new MockResponse().setResponseCode(404));
        VirtuosoFile missing = queuedFile("/media/missing.bin");
        // A 404 gives result 6 and leaves the file at status 4, and the observer hears update type
        // 0.
        assertEquals(6, download(missing));
        assertEquals(4, missing.getDownloadStatus());
        assertTrue("engine status " + updates, updates.contains(0));

        serve(() -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        VirtuosoFile dropped = queuedFile("/media/drop.bin");
        // Dropping the connection after the request gives result 518, with the same status 4.
        assertEquals(518, download(dropped));
        assertEquals(4, dropped.getDownloadStatus());
    }

    private int awaitStatus(int wanted) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and returns the last status even if
        // it never matched, so a failed assertion shows what was reached.
        for (int i = 0; i < 100 && downloader.status().status() != wanted; i++) Thread.sleep(50);
        return downloader.status().status();
    }

    @Test
    public void pauseHoldsTheEngineAndResumeMeetsTheLicenceCheck() throws Exception {
        downloader.InitializationComplete();
        // Waits for status 1 after initialization without asserting it.
        awaitStatus(1);

        downloader.Pause();
        assertEquals(2, awaitStatus(2));
        assertTrue(downloader.isPaused());

        // no download session: resuming leaves the engine blocked on authentication
        downloader.Resume();
        // Resume lands on 6, where the engine stays.
        assertEquals(6, awaitStatus(6));
    }

    @Test
    public void aFastPlayRequestOnTheSecondaryThreadMeetsTheLicenceCheck() throws Exception {
        serve(() -> new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("x"));
        VirtuosoFile file = queuedFile("/media/fp.bin");
        // The download limit is set on the file before it is parcelled into the request.
        file.setAssetDownloadLimit(-1);
        List<Integer> secondary = new CopyOnWriteArrayList<>();
        List<VirtuosoEngineStatus> statuses = new CopyOnWriteArrayList<>();
        Bundle request = new Bundle();
        request.putParcelable("download_file_data", file);

        // NewSecondaryItem runs on its own thread and the test waits up to 20 seconds for it; the
        // callback records every kind and, for kind 0, the engine status parcelled in the bundle.
        Thread caller = new Thread(() -> downloader.NewSecondaryItem(request, (d, kind, data) -> {
            secondary.add(kind);
            if (kind == 0) statuses.add(((Bundle) data).getParcelable("download_update_data"));
        }));
        caller.start();
        caller.join(20_000);

        // no download session: the secondary thread stops before the origin with the auth failure
        assertEquals(0, origin.getRequestCount());
        assertTrue("secondary " + secondary, secondary.contains(1));
        // The last status reported is 6, with failure_reason 18.
        VirtuosoEngineStatus last = statuses.get(statuses.size() - 1);
        assertEquals(6, last.status());
        assertEquals(18, last.extras().getInt("failure_reason"));
    }
}

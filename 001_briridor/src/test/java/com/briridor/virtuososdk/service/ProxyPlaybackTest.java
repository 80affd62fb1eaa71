/*
 * Runs the local playback proxy end to end. Each test writes a file or builds an asset, hands it
 * to a ProxyRequestDispatcher through a fake asset manager, and starts VirtuosoWebServer on a
 * loopback port. It then fetches URLs with OkHttp the way a player would. setUp must run first,
 * because it installs the application context, the client package meta-data and, by reflection, a
 * DI helper with a clock; serve later fills more fields of that same helper, so the helper is
 * state shared by setUp, serve and the code under test.
 */
package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.proxy.VirtuosoWebServer;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Playback of a stored file through the local proxy: the whole file, and Range requests. */
@RunWith(RobolectricTestRunner.class)
public class ProxyPlaybackTest {
    /**
     * One server per test instance. serve starts it and tearDown closes it, so each test gets its
     * own port.
     */
    private final VirtuosoWebServer server = new VirtuosoWebServer();
    private final OkHttpClient player = new OkHttpClient();
    private Context context;
    private VirtuosoDIAssetHelper helper;

    /**
     * Builds an implementation of any interface with a JDK dynamic proxy. A method whose name is a
     * key in answers returns that value. A method that returns the interface type returns the
     * proxy itself. Methods returning boolean, int, long or double get false or zero, and any
     * other return type gets null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Lookup is by method name only, so every overload of a named method gets the same
            // answer, whatever its arguments.
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            // Returning the proxy keeps builder-style chains such as a.setX().setY() working on a
            // fake.
            if (m.getReturnType() == type) return p;
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0.0;
            return null;
        });
    }

    @Before
    public void setUp() throws Exception {
        // CommonUtil holds the application context statically, so it is set before anything below
        // reads it.
        context = RuntimeEnvironment.getApplication();
        CommonUtil.setApplicationContext(context);
        // Robolectric's package info for the test app can be changed, so the client package key
        // can be added to the manifest meta-data that the code under test reads.
        android.content.pm.ApplicationInfo app = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The shadow package info may carry no meta-data Bundle; one is created so putString has
        // somewhere to write.
        if (app.metaData == null) app.metaData = new Bundle();
        app.metaData.putString("com.briridor.virtuososdk.client.pckg", "com.briridor.virtuososdk.test.provider");
        // the DI helper the playback event asks for its clock
        java.lang.reflect.Method setComponent = CommonUtil.class.getDeclaredMethod("setDIContextComponent", VirtuosoContextComponent.class);
        setComponent.setAccessible(true);
        setComponent.invoke(null, fake(VirtuosoContextComponent.class, Collections.emptyMap()));
        // A fresh helper whose private fields are filled by set, here and in serve. The clock fake
        // answers time in milliseconds and timeInSeconds from the same moment divided by 1000; for
        // example 5,000,123 ms gives 5,000. Both values are captured once, so this clock does not
        // advance.
        helper = new VirtuosoDIAssetHelper();
        set("clock", fake(IVirtuosoClock.class, Map.of("time", System.currentTimeMillis(), "timeInSeconds", System.currentTimeMillis() / 1000)));
        // The helper is installed only after its clock field is set.
        java.lang.reflect.Method setHelper = CommonUtil.class.getDeclaredMethod("setDIAssetHelper", VirtuosoDIAssetHelper.class);
        setHelper.setAccessible(true);
        setHelper.invoke(null, helper);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The proxy on loopback with an asset store holding the asset; returns its base URL. */
    private String serve(VirtuosoFile asset) throws Exception {
        // Every get call on this asset manager returns the one asset, whatever id is asked for.
        // The playlist manager is a fake of its own, so a caller of getPlaylistManager gets an
        // object and not null.
        IInternalAssetManager assets = fake(IInternalAssetManager.class, Map.of("get", asset, "getPlaylistManager",
                fake(com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager.class, Collections.emptyMap())));
        set("assetManager", assets);
        set("eventInstance", fake(IEventInstance.class, Collections.emptyMap()));
        set("backplaneSettings", fake(IInternalBackplaneSettings.class, Collections.emptyMap()));
        // The dispatcher gets its own fakes, separate from those in the helper. Its clock fake
        // answers zero for time and timeInSeconds, because its answer map is empty. Its last
        // argument is null.
        ProxyRequestDispatcher dispatcher = new ProxyRequestDispatcher(assets, context,
                fake(IVirtuosoClock.class, Collections.emptyMap()), fake(IInternalSettings.class, Collections.emptyMap()),
                fake(IRegistryInstance.class, Collections.emptyMap()), fake(IEventInstance.class, Collections.emptyMap()), null);
        server.setDispatcher(dispatcher);
        // Loopback only: the server is reachable from this process and not from the network.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, so getPort is only meaningful after start.
        server.start(loopback, 0);
        // The dispatcher was built before the port existed, so it learns the port and host after
        // start.
        dispatcher.setPort(server.getPort());
        dispatcher.setHostAddress(loopback);
        // The base URL has no trailing slash, so tests append an absolute file path or a /media/
        // path directly.
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Writes a private field of the shared DI helper by name. A misspelt name throws
     * NoSuchFieldException and fails the calling test.
     */
    private void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = VirtuosoDIAssetHelper.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(helper, value);
    }

    @Test
    public void aStoredFilePlaysWholeAndByRange() throws Exception {
        VirtuosoFile asset = new VirtuosoFile("http://127.0.0.1:9/never.mp4", "asset-1", -1, "video/mp4", null);
        byte[] body = new byte[50_000];
        // Each byte is i*13 cut to a byte, so slices at different offsets hold different bytes.
        // For example, index 20 gives 260, which is stored as 4.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 13);
        // The file is kept under the app's files directory and named by the asset's UUID.
        File stored = new File(context.getFilesDir(), asset.getUuid() + ".mp4");
        Files.write(stored.toPath(), body);
        asset.setFilePath(stored.getAbsolutePath());
        asset.setDownloadStatus(10);

        // The request path is the stored file's absolute path appended to the base URL.
        String url = serve(asset) + stored.getAbsolutePath();

        // With no Range header, the proxy answers 200 with all 50,000 bytes.
        try (Response r = player.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, r.code());
            assertArrayEquals(body, r.body().bytes());
        }
        // bytes=100-199 includes both ends, so 100 bytes come back. Content-Range reports them
        // against the 50,000 total, and copyOfRange's end is exclusive, hence 200.
        try (Response r = player.newCall(new Request.Builder().url(url).header("Range", "bytes=100-199").build()).execute()) {
            assertEquals(206, r.code());
            assertEquals("bytes 100-199/50000", r.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(body, 100, 200), r.body().bytes());
        }
    }

    @Test
    public void aSuffixRangePlaysTheLastBytes() throws Exception {
        VirtuosoFile asset = new VirtuosoFile("http://127.0.0.1:9/never.mp4", "asset-3", -1, "video/mp4", null);
        byte[] body = new byte[50_000];
        // A different multiplier from the first test, 7 instead of 13, so the two tests' files
        // hold different bytes.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        File stored = new File(context.getFilesDir(), asset.getUuid() + ".mp4");
        Files.write(stored.toPath(), body);
        asset.setFilePath(stored.getAbsolutePath());
        asset.setDownloadStatus(10);

        String url = serve(asset) + stored.getAbsolutePath();

        // A suffix range asks for the last 100 bytes. The start is 50,000 - 100 = 49,900 and the
        // end is the last index, 49,999.
        try (Response r = player.newCall(new Request.Builder().url(url).header("Range", "bytes=-100").build()).execute()) {
            assertEquals(206, r.code());
            assertEquals("bytes 49900-49999/50000", r.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(body, 49900, 50000), r.body().bytes());
        }
    }

    @Test
    public void aManifestOfAnAssetThatMayNotPlayIsForbidden() throws Exception {
        // This asset has no mime type and no stored file; only its manifest path is requested.
        VirtuosoFile asset = new VirtuosoFile("http://127.0.0.1:9/never.mpd", "asset-2", -1, null, null);
        // The end window is set 3600 seconds before now, in seconds, so it has already passed when
        // the request arrives.
        asset.setEndWindow(System.currentTimeMillis() / 1000 - 3600);
        // The manifest is asked for by a /media/<uuid>/v/manifest.mpd path rather than by a file
        // path.
        String url = serve(asset) + "/media/" + asset.getUuid() + "/v/manifest.mpd";

        try (Response r = player.newCall(new Request.Builder().url(url).build()).execute()) {
            // A past end window makes the proxy refuse with 403.
            assertEquals(403, r.code());
        }
    }
}

package com.briridor.virtuososdk.drm;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.briridor.stubs.drm.LicenseServerStandIn;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The automatic DRM refresh: the worker picks the protected assets whose licence segments are due by
 * its windows (48 h after a licence was got, 1 h after another failure) and refreshes their licences;
 * each refresh is a key request to the licence server (the refusing stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceMediaDrm.class, ShadowDeviceMediaCrypto.class})
public class DrmRefreshWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LicenseServerStandIn licenceServer;
    private String authority;

    @Before
    public void setUp() throws Exception {
        licenceServer = new LicenseServerStandIn();
        // Set before any worker runs: the shadow's getKeyRequest copies this value into every key
        // request, and its own default is empty.
        ShadowDeviceMediaDrm.defaultUrl = licenceServer.url();
        // The returned authority is used for every insert and as the file's clientAuthority, so
        // the rows land in the provider started here.
        authority = DrmTestHost.start(context);
    }

    @After
    public void tearDown() {
        licenceServer.stop();
        DrmTestHost.stop();
    }

    // Each asset's init data is a Widevine pssh atom wrapping the asset's own name, so every
    // request body tells which asset it came from.
    private byte[] pssh(String asset) {
        return PsshAtomUtil.buildPsshAtom(UUIDS.WIDEVINE_UUID, asset.getBytes());
    }

    /** A protected asset with one Widevine licence segment in the given state. */
    private void protectedAsset(String asset, int errorType, long modifyTime, long completeTime) {
        ContentValues file = new ContentValues();
        file.put("uuid", asset);
        file.put("assetId", asset);
        file.put("protected", 1);
        file.put("clientAuthority", authority);
        context.getContentResolver().insert(File.FileColumns.CONTENT_URI(authority), file);

        ContentValues segment = new ContentValues();
        segment.put("parentUuid", asset);
        segment.put("fileType", 7);
        segment.put("errorType", errorType);
        segment.put("modifyTime", modifyTime);
        segment.put("completeTime", completeTime);
        // The atom is stored as Base64 without line breaks, and the request bodies are encoded the
        // same way for comparison.
        segment.put("assetUrl", Base64.encodeToString(pssh(asset), Base64.NO_WRAP));
        segment.put("rawData", UUIDS.WIDEVINE_UUID.toString());
        context.getContentResolver().insert(FileSegment.SegmentColumns.CONTENT_URI(authority), segment);
    }

    @Test
    public void refreshesTheAssetsDueByTheWindows() {
        // Times are in seconds. Worked cases: errorType 10 at 49 h ago is due. now - 3600 + 60 is
        // 3540 s ago, just under an hour, so it is not due. errorType 3 at 2 h ago is due.
        // errorType 1 is expected to send nothing.
        long now = System.currentTimeMillis() / 1000;
        protectedAsset("licensed-49h-ago", 10, now - 49 * 3600, now - 49 * 3600);
        protectedAsset("licensed-1h-ago", 10, now - 3600 + 60, now - 3600 + 60);
        protectedAsset("io-failure-2h-ago", 3, now - 2 * 3600, 0);
        protectedAsset("never-fetched", 1, now - 3 * 3600, 0);

        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker.Result result = new DrmRefreshWorker(context, params).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        // Byte arrays compare by identity, so bodies become Base64 strings before going into the
        // set. The set comparison ignores order and would also hide a duplicate request.
        Set<String> requested = new HashSet<>();
        for (LicenseServerStandIn.Received request : licenceServer.received()) {
            requested.add(Base64.encodeToString(request.body, Base64.NO_WRAP));
        }
        Set<String> due = new HashSet<>();
        due.add(Base64.encodeToString(pssh("licensed-49h-ago"), Base64.NO_WRAP));
        due.add(Base64.encodeToString(pssh("io-failure-2h-ago"), Base64.NO_WRAP));
        assertEquals(due, requested);
    }

    @Test
    public void refreshesAKeyErrorOnlyOnceItsWindowHasPassed() {
        long now = System.currentTimeMillis() / 1000;
        // Both rows have errorType 14 and no completeTime. Only the 5 h one may be requested, so
        // the test passes only if this type's window ends after 3 h and no later than 5 h.
        protectedAsset("key-error-5h-ago", 14, now - 5 * 3600, 0);
        protectedAsset("key-error-3h-ago", 14, now - 3 * 3600, 0);

        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        new DrmRefreshWorker(context, params).doWork();

        // Exactly one request, and its body must be the older asset's atom.
        assertEquals(1, licenceServer.received().size());
        assertEquals(Base64.encodeToString(pssh("key-error-5h-ago"), Base64.NO_WRAP),
                Base64.encodeToString(licenceServer.received().get(0).body, Base64.NO_WRAP));
    }
}

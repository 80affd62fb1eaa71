/*
 * Checks that FileManager.remove, given a deletion object for a directory holding one written
 * segment file, removes that directory and sends at least one delete to the content store.
 * RecordingStore, registered under the authority that the app's metadata also names, records each
 * delete Uri in a static list. The test polls that list because the deletion runs off the test
 * thread.
 */
package com.briridor.virtuososdk.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A deletion removes the asset's files on the deletion thread and its rows from the store. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerDeletionTest {
    private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";
    /**
     * The list is static because Robolectric creates the provider, so the test reads what that
     * instance recorded through the class.
     */
    static final List<Uri> deleted = new CopyOnWriteArrayList<>();

    /** The content store as far as the deletion uses it: it records the rows asked to go. */
    public static class RecordingStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Each delete is recorded and reported as one affected row.
         */
        @Override public int delete(Uri u, String s, String[] a) { deleted.add(u); return 1; }
    }

    @Test
    public void aDeletionRemovesTheFilesAndTheRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommonUtil.setApplicationContext(context);
        // The package's applicationInfo is changed through the Robolectric shadow. A metadata
        // bundle is created when there is none, then the client package key is set to the test
        // authority.
        android.content.pm.ApplicationInfo app = org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (app.metaData == null) app.metaData = new android.os.Bundle();
        app.metaData.putString("com.briridor.virtuososdk.client.pckg", AUTHORITY);
        Robolectric.setupContentProvider(RecordingStore.class, AUTHORITY);
        // The asset directory holds a nested folder with a 1000-byte file, so removing it means
        // removing a non-empty tree.
        File dir = new File(context.getFilesDir(), "media/asset-1");
        File segment = new File(dir, "seg/1.ts");
        segment.getParentFile().mkdirs();
        Files.write(segment.toPath(), new byte[1000]);

        IEventInstance events = (IEventInstance) Proxy.newProxyInstance(IEventInstance.class.getClassLoader(),
                new Class<?>[] {IEventInstance.class}, (p, m, a) -> null);
        FileManager manager = new FileManager(context, AUTHORITY, events);
        // FileDeletionObject is an inner class, so it needs the enclosing manager instance.
        FileManager.FileDeletionObject object = manager.new FileDeletionObject();
        object.mId = 7;
        object.mUuid = "uuid-1";
        object.mAssetId = "asset-1";
        // mFileName carries the absolute path of the directory to remove, not a single file.
        object.mFileName = dir.getAbsolutePath();
        object.mState = 1;
        object.mContext = context;
        manager.remove(object);

        // The test waits at most 100 × 50 ms, which is about 5 seconds, and stops as soon as any
        // row delete is recorded.
        for (int i = 0; i < 100 && deleted.isEmpty(); i++) Thread.sleep(50);
        // The loop waits only for a row delete, so this check expects the files to be gone by the
        // time that delete is seen.
        assertFalse(dir.exists());
        assertTrue("rows " + deleted, !deleted.isEmpty());
    }
}

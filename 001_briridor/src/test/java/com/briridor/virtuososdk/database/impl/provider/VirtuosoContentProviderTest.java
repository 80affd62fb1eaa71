/*
 * Exercises the SDK's content provider through a ContentResolver, with Robolectric creating the
 * provider under an authority read from, or written into, the app's manifest metadata. Each test
 * starts the provider itself, and the VSdkDb singleton is released afterwards so the next test
 * opens the database again. Helpers insert asset rows, queue them and read one column back;
 * queueOrder also asserts that queue positions run densely from 0. The tests cover settings, the
 * asset lifecycle, queue order, registry upserts, report tables, cookies and licences. Two upgrade
 * tests start from a hand-built database file at an older version.
 */
package com.briridor.virtuososdk.database.impl.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.VSdkDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtuosoContentProviderTest {

    private Context context;
    private ContentResolver resolver;
    private String auth;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Reaches the mutable package info so the metadata the provider reads can be set before
        // the provider is created.
        ApplicationInfo app = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none; a bundle is created so the put below
        // has somewhere to go.
        if (app.metaData == null) {
            app.metaData = new Bundle();
        }
        auth = app.metaData.getString(VirtuosoContentProvider.META_DATA_AUTHORITY);
        // A declared authority is kept and the test one is used only when none exists, so the
        // provider and the URIs built here always agree.
        if (auth == null) {
            auth = "com.briridor.virtuososdk.test.provider";
            app.metaData.putString(VirtuosoContentProvider.META_DATA_AUTHORITY, auth);
        }
    }

    private void startProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = auth;
        // The ProviderInfo's authority matches the metadata, so the resolver routes content URIs
        // for auth to this instance.
        Robolectric.buildContentProvider(VirtuosoContentProvider.class).create(info);
    }

    @After
    public void tearDown() {
        // Release only when an instance exists; the upgrade tests also call tearDown themselves
        // before building their own database.
        if (VSdkDb.getInstance() != null) {
            VSdkDb.release();
        }
    }

    private Uri uri(String path) {
        return Uri.parse("content://" + auth + "/" + path);
    }

    private long addAsset(String uuid, int status) {
        ContentValues v = new ContentValues();
        v.put("uuid", uuid);
        v.put("assetId", "id-" + uuid);
        v.put("contentType", 1);
        v.put("errorType", status);
        v.put("pending", 0);
        Uri row = resolver.insert(uri("content"), v);
        // The returned URI has the form content/<id>, so its second path segment is the new row
        // id.
        return Long.parseLong(row.getPathSegments().get(1));
    }

    private void queue(long id, int position) {
        ContentValues v = new ContentValues();
        v.put("queuePosition", position);
        // The update must touch exactly one row, the asset whose id is appended to queue/add.
        v.put("pending", true);
        assertEquals(1, resolver.update(ContentUris.withAppendedId(uri("queue/add"), id), v, null, null));
    }

    private List<String> queueOrder() {
        List<String> order = new ArrayList<>();
        try (Cursor c = resolver.query(uri("internal/queue/queuedAssets"), new String[] {"uuid", "queuePosition"},
                null, null, "queuePosition ASC")) {
            while (c.moveToNext()) {
                // Each row's position must equal its index in the list, so positions read 0, 1, 2
                // and so on; a gap or a duplicate fails here.
                assertEquals(order.size(), c.getInt(1));
                order.add(c.getString(0));
            }
        }
        return order;
    }

    private String value(String path, String column, String where, String... args) {
        try (Cursor c = resolver.query(uri(path), new String[] {column}, where, args, null)) {
            // Gives the first matching row's column as a string, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void settingsAreSavedAndReadBackThroughTheProvider() {
        startProvider();
        // Settings are read back into a fresh instance so the default row exists for save to
        // update.
        Settings settings = new Settings(context, auth, new RegistryInstance(context, auth));
        settings.refresh();   // as the engine's onResume does: the row with defaults exists
        settings.setMaxStorageAllowed(4096L).setDrmSecurityLevel(1).setAutomaticDeleteInterval(60).save();
        // A second Settings sees the values the first one saved, so they were read back through
        // the provider.
        Settings other = new Settings(context, auth, new RegistryInstance(context, auth));
        assertEquals(4096L, other.getMaxStorageAllowed());
        assertEquals(1, other.getDrmSecurityLevel());
        assertEquals(60, other.getAutomaticDeleteInterval());
        // Read as a string, the maxStorage column gives "4096".
        assertEquals("4096", value("settings", "maxStorage", null));
        // a value staged without a change is not a change
        other.setDrmSecurityLevel(1).setPlatformDRMProperties(java.util.Map.of("securityLevel", "L3")).save();
        // setDrmSecurityLevel(1) repeats the stored value; save still has to store the new
        // platform property map, which a third Settings reads back as L3.
        assertEquals("L3", new Settings(context, auth, new RegistryInstance(context, auth))
                .getPlatformDRMProperties().get("securityLevel"));
    }

    @Test
    public void assetRowsInsertQueryAndDelete() {
        startProvider();
        // The status passed in is stored as errorType on the new row.
        long id = addAsset("a", 10);
        try (Cursor c = resolver.query(uri("assets/root"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("a", c.getString(c.getColumnIndex("uuid")));
            // The assets/root projection includes a playlist column even though none was inserted.
            assertTrue(c.getColumnIndex("playlist") >= 0);
        }
        // content/cid/<uuid> resolves a uuid to its row id.
        assertEquals(String.valueOf(id), value("content/cid/a", "_id", null));

        ContentValues reason = new ContentValues();
        reason.put("delete_reason", 1);
        // An update on assets/delete with a reason marks the row instead of removing it:
        // contentState becomes 2 and the asset drops out of assets/root.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(uri("assets/delete"), id), reason, null, null));
        assertEquals("2", value("content/" + id, "contentState", null));
        try (Cursor c = resolver.query(uri("assets/root"), new String[] {"_id"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // a downloaded asset removed is kept for the backplane report
        assertEquals("a", value("dremoved", "uuid", null));
        // A delete on assets/delete then removes the marked row, and the content table is empty
        // afterwards.
        assertEquals(1, resolver.delete(uri("assets/delete"), null, null));
        assertNull(value("content", "_id", null));
    }

    @Test
    public void queueAddMoveCompleteAndFlushKeepTheOrder() {
        startProvider();
        long a = addAsset("a", 1), b = addAsset("b", 1), c = addAsset("c", 1);
        // Integer.MAX_VALUE appends, so a and then b go to the end; c at 0 goes ahead of them,
        // which gives c, a, b.
        queue(a, Integer.MAX_VALUE);
        queue(b, Integer.MAX_VALUE);
        queue(c, 0);
        assertEquals(List.of("c", "a", "b"), queueOrder());

        ContentValues move = new ContentValues();
        move.put("queuePosition", 0);
        // Moving b to 0 shifts c and a down one, giving b, c, a; download/next returns the head of
        // the queue.
        resolver.update(ContentUris.withAppendedId(uri("queue/move"), b), move, null, null);
        assertEquals(List.of("b", "c", "a"), queueOrder());
        assertEquals("b", value("download/next", "uuid", null));

        ContentValues done = new ContentValues();
        done.put("errorType", 10);
        // Completing b with errorType 10 takes it off the queue, and c becomes next.
        resolver.update(ContentUris.withAppendedId(uri("download/complete"), b), done, null, null);
        assertEquals(List.of("c", "a"), queueOrder());
        assertEquals("c", value("download/next", "uuid", null));

        // flush empties the queue; a, still queued, has its errorType reset to 0, while the
        // completed b keeps 10.
        resolver.update(uri("queue/flush"), new ContentValues(), null, null);
        assertEquals(List.of(), queueOrder());
        assertEquals("0", value("content/" + a, "errorType", null));
        assertEquals("10", value("content/" + b, "errorType", null));
    }

    @Test
    public void registrySetStoresNewAndChangedKeys() {
        startProvider();
        Uri reg = Registry.RegistryColumns.CONTENT_URI(auth);
        for (String val : new String[] {"1", "2"}) {
            ContentValues v = new ContentValues();
            v.put("name", "cell_quota_used");
            v.put("value", val);
            // Both updates report one row: the first stores a new name and the second changes its
            // value, so the query then finds a single row holding "2".
            assertEquals(1, resolver.update(reg, v, "name=?", new String[] {"cell_quota_used"}));
        }
        try (Cursor c = resolver.query(reg, Registry.RegistryColumns.DEFAULT_PROJECTION, "name=?",
                new String[] {"cell_quota_used"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Column 1 of the default projection is the value.
            assertEquals("2", c.getString(1));
        }
    }

    @Test
    public void reportRowsCookiesAndLicencesKeepWhatTheirReadersNeed() {
        startProvider();
        ContentValues viewed = new ContentValues();
        viewed.put("assetId", "x");
        viewed.put("uuid", "u");
        resolver.insert(AssetViewed.Columns.CONTENT_URI(auth), viewed);
        // No timestamp was supplied, yet the stored one is positive, so the provider stamps it on
        // insert.
        assertTrue(Long.parseLong(value("assetviewed", AssetViewed.Columns.TIMESTAMP, null)) > 0);

        Uri cookies = uri("cookies");
        ContentValues c1 = new ContentValues();
        c1.put("_id", "http://h/a|s");
        c1.put("value", "v1");
        ContentValues c2 = new ContentValues(c1);
        c2.put("value", "v2");
        ContentValues other = new ContentValues();
        other.put("_id", "http://h/ab|s");
        other.put("value", "w");
        assertEquals(3, resolver.bulkInsert(cookies, new ContentValues[] {c1, c2, other}));
        assertEquals("v2", value("cookies", "value", "WHERE URI =", "http://h/a"));
        // The delete takes the full id as its argument and removes one row; the lookup then finds
        // nothing for that URI.
        assertEquals(1, resolver.delete(cookies, "", new String[] {"http://h/a|s"}));
        assertNull(value("cookies", "value", "WHERE URI =", "http://h/a"));

        ContentValues key = new ContentValues();
        key.put("uuid", "u");
        key.put("key", "k1");
        key.put("cache_id", "c");
        assertNotNull(resolver.insert(License.LicenseColumns.CONTENT_URI(auth), key));
        key.put("key", "k2");
        // A second licence with the same uuid and cache_id is accepted, and the lookup then reads
        // k2.
        assertNotNull(resolver.insert(License.LicenseColumns.CONTENT_URI(auth), key));
        assertEquals("k2", value("license/uuid/u", "key", "cache_id=?", "c"));
    }

    @Test
    public void upgradeFrom62AddsTheColumnsTheReadersUse() {
        // a provider declared in the manifest has already opened a new database: start from a v62 one
        tearDown();
        // The database the manifest-declared provider already opened is dropped, then version-62
        // tables are built by hand.
        context.deleteDatabase("virtuososdk.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("virtuososdk.db"), null);
        old.execSQL("CREATE TABLE assetViewed (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT);");
        old.execSQL("CREATE TABLE downloadEnd (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT, reason TEXT);");
        old.execSQL("CREATE TABLE assetQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, queueName TEXT, assetId TEXT, assetIndex INTEGER, complete INTEGER DEFAULT 0, pending BOOLEAN DEFAULT 0, deleted BOOLEAN DEFAULT 0 );");
        old.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, destinationPath TEXT);");
        // This downloadEnd row predates the timestamp column the upgrade adds.
        old.execSQL("INSERT INTO downloadEnd (assetId, uuid, reason) VALUES ('x', 'u', 'r')");
        // With the version set to 62, the provider's open runs the upgrade from there.
        old.setVersion(62);
        old.close();
        startProvider();
        // The upgraded row reads timestamp 0.
        assertEquals("0", value("dend", OutstandingDownloadEnds.Columns.TIMESTAMP, null));
        ContentValues item = new ContentValues();
        item.put("queueName", "p");
        item.put("itemState", 2);
        // These inserts and the drmSecurityLevel default of -1 only work if the upgrade added the
        // playlist and settings columns they use.
        assertNotNull(resolver.insert(uri("internal/playlistitem"), item));
        ContentValues control = new ContentValues();
        control.put("name", "p");
        control.put("pendingCount", 1);
        assertNotNull(resolver.insert(uri("internal/playlist"), control));
        ContentValues level = new ContentValues();
        level.put("destinationPath", "/");
        resolver.insert(uri("settings"), level);
        assertEquals("-1", value("settings", "drmSecurityLevel", null));
    }

    @Test
    public void upgradeFrom3KeepsTheAssetsAndReachesTheLatestSchema() {
        tearDown();
        context.deleteDatabase("virtuososdk.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("virtuososdk.db"), null);
        // Version 3 kept assets in a file table; its row must come through as a content row.
        old.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, assetUrl TEXT, description TEXT, expectedSize INTEGER DEFAULT -1, currentSize INTEGER, filePath TEXT, errorType INTEGER, assetId TEXT, mimeType TEXT, errorCount INTEGER, creationTime INTEGER, modifyTime INTEGER, pending BOOLEAN DEFAULT 1);");
        old.execSQL("CREATE TABLE registry (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT );");
        old.execSQL("CREATE TABLE fragment (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT);");
        old.execSQL("INSERT INTO file (uuid, assetId, pending) VALUES ('u', 'a', 0)");
        old.setVersion(3);
        old.close();
        startProvider();
        assertEquals("a", value("content", "assetId", "uuid=?", "u"));
        // The carried-over row reads fastplay 0.
        assertEquals("0", value("content", "fastplay", "uuid=?", "u"));
        assertEquals("-1", value("settings", "drmSecurityLevel", null));
    }
}

/*
 * Checks that one expiry scan over a single stored row, whose end window ended an hour before the
 * clock's time, calls the asset manager's expire once with that row's id and resets the registry
 * integrity flag once. A Robolectric content provider serves the row. Dynamic proxies stand in for
 * the clock, backplane settings, asset manager, queue, providers and registry, and each logs its
 * calls into one shared list. Reflection installs these fakes into CommonUtil's DI holders and the
 * worker's private fields, then invokes the private scan directly. The assertions read only that
 * call log.
 */
package com.briridor.virtuososdk.manager;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The expiry worker expires an asset whose window has passed. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryWorkerTest {
    /**
     * The worker's authority field is set to this same value, so the worker's content URIs resolve
     * to the Store provider registered under it.
     */
    private static final String AUTHORITY = "com.briridor.virtuososdk.test.provider";
    /**
     * Seconds since the epoch, computed once when the class loads. It is static because
     * Robolectric creates Store itself and Store cannot reach the test instance. Store's endWindow
     * and the fake clock both use this value, so the row always ends exactly 3600 seconds before
     * "now".
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * Each proxy call is logged here as "Type.method[args]", for example
     * "IInternalAssetManager.expire[7]". The list is a concurrent one, so entries can be added
     * from any thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /** The store's file rows: one asset past its end window, on the first page of the expiry scan. */
    public static class Store extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Only a query whose selection starts with "errorType<>11" and whose order clause
            // contains "LIMIT 0," gets a row. Every other query, including any later page, gets
            // null.
            if (s == null || !s.startsWith("errorType<>11") || o == null || !o.contains("LIMIT 0,")) return null;
            // The cursor is built over exactly the requested projection, so the row's columns line
            // up with whatever columns the scan asked for.
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                // Each column is filled by name, and unlisted columns get 0. For example, with NOW
                // = 1,000,000 the endWindow is 996,400 while startWindow is 0.
                switch (p[i]) {
                    case "_id": row[i] = 7; break;
                    case "uuid": row[i] = "uuid-7"; break;
                    case "ead": case "eap": row[i] = -1L; break;
                    case "startWindow": row[i] = 0L; break;
                    case "endWindow": row[i] = NOW - 3600; break;
                    // The value 10 differs from 11, which matches what the selection filter
                    // admits.
                    case "errorType": row[i] = 10; break;
                    case "filePath": case "assetId": row[i] = "a"; break;
                    default: row[i] = 0;
                }
            }
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            calls.add(type.getSimpleName() + "." + m.getName() + (a == null ? "" : java.util.Arrays.toString(a)));
            if (answers.containsKey(m.getName())) return answers.get(m.getName());
            // A method whose return type is the faked interface itself returns the proxy, so
            // chained calls keep landing on the fake.
            if (m.getReturnType() == type) return p;
            Class<?> r = m.getReturnType();
            // Primitive return types get zero or false because a proxy handler that returns null
            // for a primitive return type throws NullPointerException. Other types get null.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0.0;
            return null;
        });
    }

    /**
     * getDeclaredField does not search superclasses, so owner must be the class that declares the
     * field. That is why the worker's inherited fields are set with VirtuosoBaseWorker as owner.
     */
    private static void set(Class<?> owner, Object target, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void anAssetPastItsWindowIsExpired() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The application context is installed in CommonUtil before the provider and fakes are set
        // up.
        CommonUtil.setApplicationContext(context);
        Robolectric.setupContentProvider(Store.class, AUTHORITY);
        // Both clock readings agree: timeInSeconds gives NOW and time gives NOW * 1000
        // milliseconds.
        IVirtuosoClock clock = fake(IVirtuosoClock.class, Map.of("timeInSeconds", NOW, "time", NOW * 1000));
        IInternalBackplaneSettings backplane = fake(IInternalBackplaneSettings.class, Map.of());
        // The queue and both asset providers expose this one Uri, so whichever of them the scan
        // queries, the query reaches Store.
        Uri rows = Uri.parse("content://" + AUTHORITY + "/assets");
        // Each answer is a further proxy whose CONTENT_URI method returns the shared Uri.
        IInternalAssetManager assets = fake(IInternalAssetManager.class, Map.of(
                "getQueue", fake(IQueue.class, Map.of("CONTENT_URI", rows)),
                "getDownloaded", fake(IAssetProvider.class, Map.of("CONTENT_URI", rows)),
                "getDeferred", fake(IAssetProvider.class, Map.of("CONTENT_URI", rows))));
        IRegistryInstance registry = fake(IRegistryInstance.class, Map.of());

        // The setter is static, as invoke with a null receiver shows. It is made accessible and
        // given a component proxy whose methods all return defaults.
        Method setComponent = CommonUtil.class.getDeclaredMethod("setDIContextComponent", VirtuosoContextComponent.class);
        setComponent.setAccessible(true);
        setComponent.invoke(null, fake(VirtuosoContextComponent.class, Map.of()));
        // The helper receives the fake clock and backplane settings through its private fields
        // before it is installed in CommonUtil.
        VirtuosoDIAssetHelper helper = new VirtuosoDIAssetHelper();
        set(VirtuosoDIAssetHelper.class, helper, "clock", clock);
        set(VirtuosoDIAssetHelper.class, helper, "backplaneSettings", backplane);
        Method setHelper = CommonUtil.class.getDeclaredMethod("setDIAssetHelper", VirtuosoDIAssetHelper.class);
        setHelper.setAccessible(true);
        setHelper.invoke(null, helper);

        // A WorkerParameters is built reflectively with placeholder arguments: 0 for ints, a
        // random UUID, empty Data, an empty collection and fresh RuntimeExtras. Any other
        // parameter type stays null.
        Constructor<?> params = WorkerParameters.class.getConstructors()[0];
        Object[] args = new Object[params.getParameterCount()];
        Class<?>[] types = params.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) args[i] = 0;
            else if (types[i] == java.util.UUID.class) args[i] = java.util.UUID.randomUUID();
            else if (types[i] == androidx.work.Data.class) args[i] = androidx.work.Data.EMPTY;
            else if (types[i] == java.util.Collection.class) args[i] = java.util.Collections.emptyList();
            else if (types[i] == WorkerParameters.RuntimeExtras.class) args[i] = new WorkerParameters.RuntimeExtras();
        }
        // These field writes run after construction, so they replace whatever the constructor
        // assigned.
        ExpiryWorker worker = new ExpiryWorker(context, (WorkerParameters) params.newInstance(args));
        set(VirtuosoBaseWorker.class, worker, "clock", clock);
        set(VirtuosoBaseWorker.class, worker, "assetManager", assets);
        set(VirtuosoBaseWorker.class, worker, "registryInstance", registry);
        set(VirtuosoBaseWorker.class, worker, "authority", AUTHORITY);

        // doWork's scan (its scheduling of the next run needs WorkManager, which the tests cannot start)
        set(ExpiryWorker.class, worker, "contentResolver", context.getContentResolver());
        Method scan = ExpiryWorker.class.getDeclaredMethod("expireOutdatedContent");
        scan.setAccessible(true);
        scan.invoke(worker);

        // The id 7 comes from Store's _id column. Counting exact matches proves expire ran once
        // for that row and not for any other row.
        assertEquals(1, calls.stream().filter(c -> c.equals("IInternalAssetManager.expire[7]")).count());
        assertEquals(1, calls.stream().filter(c -> c.equals("IRegistryInstance.set[reset_integrity, reset]")).count());
    }
}

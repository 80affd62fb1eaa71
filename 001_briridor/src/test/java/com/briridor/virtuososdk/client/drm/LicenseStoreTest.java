/*
 * Checks that licence keys are stored per asset through the provider that DrmTestHost starts
 * before each test and stops after it. Saving needs an asset id; lookups by cache id, listing and
 * the three removals are each checked against two assets so that each call's reach shows.
 */
package com.briridor.virtuososdk.client.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briridor.virtuososdk.drm.DrmTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence store: keys of assets saved, read and removed through the provider. */
@RunWith(RobolectricTestRunner.class)
public class LicenseStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DrmTestHost.start(context);
    }

    @After
    public void tearDown() {
        DrmTestHost.stop();
    }

    @Test
    public void keysAreStoredPerAssetAndRemovedByIdAssetOrAll() {
        ILicenseManager assetA = new LicenseManager().withAssetId("asset-a");
        ILicenseManager assetB = new LicenseManager().withAssetId("asset-b");
        byte[] k1 = {1, 2, 3};
        byte[] k2 = {4, 5};
        byte[] k3 = {6};

        assertTrue(assetA.saveKey(context, "cache-1", k1));
        assertTrue(assetA.saveKey(context, "cache-2", k2));
        assertTrue(assetB.saveKey(context, "cache-3", k3));
        // A manager never given an asset id refuses to save and returns false.
        assertFalse(new LicenseManager().saveKey(context, "cache-4", k3));

        assertArrayEquals(k1, assetA.getKey(context, "cache-1"));
        // getKey finds a key by its cache id alone: assetA reads the key that assetB saved.
        assertArrayEquals(k3, assetA.getKey(context, "cache-3"));
        assertEquals(2, assetA.getKeys(context).size());
        assertEquals(1, assetB.getKeys(context).size());

        assetA.removeKey(context, "cache-1");
        assertNull(assetA.getKey(context, "cache-1"));
        assertArrayEquals(k2, assetA.getKey(context, "cache-2"));

        // removeKeys clears only assetA's keys, so assetB's key is still there.
        assetA.removeKeys(context);
        assertTrue(assetA.getKeys(context).isEmpty());
        assertArrayEquals(k3, assetB.getKey(context, "cache-3"));

        // Called on assetA, removeAllKeys still removes assetB's key.
        assetA.removeAllKeys(context);
        assertNull(assetB.getKey(context, "cache-3"));
    }
}

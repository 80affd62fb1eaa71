/*
 * Prepares a Robolectric application to host the SDK's content provider. start records the
 * application context, settles the provider authority in the package metadata and creates the
 * provider under that authority. stop releases the database singleton when one exists.
 */
package com.briridor.virtuososdk.drm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.database.impl.provider.VirtuosoContentProvider;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.robolectric.Robolectric;

/** The host's part for the DRM tests: its context, its provider authority and the running provider. */
public final class DrmTestHost {

    private static final String AUTHORITY_KEY = "com.briridor.virtuososdk.client.pckg";

    private DrmTestHost() {}

    /** Sets up the host and returns the provider authority. */
    public static String start(Context context) {
        CommonUtil.setApplicationContext(context);
        ApplicationInfo app = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The package info may carry no metadata bundle, so one is made before the authority is
        // written into it.
        if (app.metaData == null) {
            app.metaData = new Bundle();
        }
        String authority = app.metaData.getString(AUTHORITY_KEY);
        // A value already in the manifest is kept. Otherwise a fixed test authority is written
        // back, so the metadata and the provider created below name the same authority.
        if (authority == null) {
            authority = "com.briridor.virtuososdk.test.provider";
            app.metaData.putString(AUTHORITY_KEY, authority);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        Robolectric.buildContentProvider(VirtuosoContentProvider.class).create(info);
        return authority;
    }

    public static void stop() {
        if (VSdkDb.getInstance() != null) {
            VSdkDb.release();
        }
    }
}

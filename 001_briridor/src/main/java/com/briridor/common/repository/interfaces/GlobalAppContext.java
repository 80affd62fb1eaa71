/*
 * Gives one shared handle to the application context stored in CommonUtil. The first
 * getInstance(Context) with a non-null context stores it, later calls leave it unchanged, and get
 * reads it back, null until then.
 */
package com.briridor.common.repository.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The application context, held by CommonUtil. getInstance(Context) sets it when none is set yet.
 */
public final class GlobalAppContext {
    private static final GlobalAppContext INSTANCE = new GlobalAppContext();

    private GlobalAppContext() {
    }

    public static GlobalAppContext getInstance(Context context) {
        if (context != null && CommonUtil.getApplicationContext() == null) {
            // A context whose getApplicationContext returns null is stored as it is.
            Context app = context.getApplicationContext();
            CommonUtil.setApplicationContext(app != null ? app : context);
        }
        return INSTANCE;
    }

    public static GlobalAppContext getInstance() {
        return INSTANCE;
    }

    public Context get() {
        return CommonUtil.getApplicationContext();
    }
}

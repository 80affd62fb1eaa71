/*
 * One eagerly built instance that caches whether the storage is mounted and how many bytes are
 * free. Both values change only in update(), which the constructor calls once. root() picks the
 * configured path if there is one, else the app's external files folder, else the shared external
 * storage folder. existing() climbs to the nearest folder that exists, so space and write access
 * are measured on a target not yet created.
 */
package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.os.Environment;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * State of the storage the SDK writes to: the shared external storage, or the absolute path the
 * settings give ({@link #setExternalStoragePath}). {@link #update()} refreshes it.
 */
public final class ExternalStorageInfo {
    private static final ExternalStorageInfo INSTANCE = new ExternalStorageInfo();

    private String externalStoragePath;
    private boolean mounted;
    private double bytesFree;

    public static ExternalStorageInfo getInstance() {
        return INSTANCE;
    }

    private ExternalStorageInfo() {
        // At class load the application context may still be null; root() then falls back to the
        // shared external storage folder.
        update();
    }

    /**
     * Does not refresh mounted or bytesFree; call update() afterwards.
     */
    public synchronized void setExternalStoragePath(String path) {
        externalStoragePath = path;
    }

    public synchronized void update() {
        File root = root();
        if (externalStoragePath != null) {
            // A configured path counts as mounted whatever the state of its volume.
            mounted = true;
        } else {
            mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        File existing = existing(root);
        // For a path /sdcard/a/b where only /sdcard exists, this is the usable space of /sdcard; 0
        // when no ancestor exists.
        bytesFree = existing == null ? 0 : existing.getUsableSpace();
    }

    private File root() {
        if (externalStoragePath != null) {
            return new File(externalStoragePath);
        }
        Context context = CommonUtil.getApplicationContext();
        File dir = context == null ? null : context.getExternalFilesDir(null);
        return dir != null ? dir : Environment.getExternalStorageDirectory();
    }

    // the path itself or its nearest parent that exists
    private static File existing(File file) {
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file;
    }

    public synchronized boolean isMounted() {
        return mounted;
    }

    public synchronized boolean isWritable(Context context) {
        // Walks the path afresh on each call but uses the mounted flag cached by the last
        // update().
        File existing = existing(root());
        return mounted && existing != null && existing.canWrite();
    }

    public synchronized double getBytesFree() {
        return bytesFree;
    }
}

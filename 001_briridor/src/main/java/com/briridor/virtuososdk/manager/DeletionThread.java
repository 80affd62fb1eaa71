/*
 * Runs on its own thread and takes the objects in array order. delete() checks each object for
 * null, an empty path, a missing file and an unwritable parent folder before it deletes
 * recursively, and it maps the result to a DeletionResponse code. A RuntimeException for one
 * object is logged and reported as FAILURE, so the rest still run. The listener hears itemDeleted
 * once per object, then deleteComplete.
 */
package com.briridor.virtuososdk.manager;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Deletes the files (or whole folders) of the deletion objects it is given, reports a
 * {@link FileManager.DeletionResponse} code for each to its listener, then reports completion.
 */
public class DeletionThread extends Thread {
    private final DeletionListener listener;
    /**
     * Starts as an empty array, so a thread started without setDeletionObjects only reports
     * completion.
     */
    private FileManager.FileDeletionObject[] deletionObjects = new FileManager.FileDeletionObject[0];

    public DeletionThread(DeletionListener listener) {
        super("DeletionThread");
        this.listener = listener;
    }

    /**
     * Call before start(); run() walks whatever array is set when the loop begins.
     */
    public void setDeletionObjects(FileManager.FileDeletionObject[] deletionObjects) {
        this.deletionObjects = deletionObjects;
    }

    @Override
    public void run() {
        try {
            for (FileManager.FileDeletionObject object : deletionObjects) {
                int response;
                try {
                    response = delete(object);
                } catch (RuntimeException e) {
                    CnCLogger.Log.e("deletion failed", e);
                    response = FileManager.DeletionResponse.FAILURE;
                }
                listener.itemDeleted(response, object);
            }
        } finally {
            // Sits in finally, so completion is reported even when a listener call throws.
            listener.deleteComplete();
        }
    }

    private static int delete(FileManager.FileDeletionObject object) {
        if (object == null) {
            return FileManager.DeletionResponse.INVALID;
        }
        if (object.mFileName == null || object.mFileName.isEmpty()) {
            return FileManager.DeletionResponse.NO_PATH;
        }
        File file = new File(object.mFileName);
        if (!file.exists()) {
            return FileManager.DeletionResponse.NO_FILE;
        }
        // The absolute form gives a relative name its folder: new File("a.ts").getParentFile() is
        // null, but the absolute one is the working directory.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.canWrite()) {
            return FileManager.DeletionResponse.NOT_WRITABLE;
        }
        return deleteRecursively(file) ? FileManager.DeletionResponse.SUCCESS : FileManager.DeletionResponse.FAILURE;
    }

    private static boolean deleteRecursively(File file) {
        // listFiles returns null for a file that is not a folder, or when the folder cannot be
        // read, and the loop is then skipped.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        boolean ok = true;
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursively(child);
            }
        }
        // delete() runs before the && check, so the folder is still tried when a child failed, and
        // the result is false if any part failed.
        return file.delete() && ok;
    }
}

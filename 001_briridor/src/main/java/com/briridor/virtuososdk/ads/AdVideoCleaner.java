/*
 * Deletes advert rows whose asset file is absent or not in a usable state, then deletes ad cache
 * entries and files that no creative slot references. expireOldCacheItems runs both passes through
 * the resolver and authority given to the constructor. First it groups every advert id by asset
 * id, drops the groups whose ad-supported file passes the state check, and deletes the remaining
 * adverts one by one. Then it collects the file ids referenced by creative slots and removes each
 * unreferenced cache row along with its file on disk. deleteFile and deleteDirectoryContents do
 * the disk work, emptying directories before deleting them.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.briridor.virtuososdk.database.impl.provider.AdCreativeSlot;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class AdVideoCleaner
{

    /**
     * These columns are read from ad-supported file rows during the first pass.
     */
    private static final String[] cacheProjection = new String[]{ "_id", "contentState", "errorType" };

    private ContentResolver resolver;
    private String authority;

    public AdVideoCleaner(ContentResolver resolver, String authority)
    {
        this.resolver = resolver;
        this.authority = authority;
    }

    /**
     * A null or empty path is skipped. A directory is emptied first because File.delete only
     * removes empty directories.
     */
    private void deleteFile(String filePath)
    {
        if ( TextUtils.isEmpty( filePath ))
            return;

        File fileToDelete;
        fileToDelete = new File(filePath);
        if (! (fileToDelete.canWrite()) )
            CnCLogger.Log.w("File deletion failed for: " + filePath + " not writable");
        if ( "/".equalsIgnoreCase( filePath ))
            CnCLogger.Log.w("File deletion failed for: " + filePath + " cannot delete root");

        if (fileToDelete.isDirectory()) {
            deleteDirectoryContents(fileToDelete);
        }

        if ( !fileToDelete.delete() ) {
            CnCLogger.Log.w("File deletion failed for: " + filePath);
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("File deletion succeeded for: " + filePath);
            }
        }
    }

    /**
     * Works depth-first: each subdirectory is emptied before its own delete. listFiles returns
     * null when the path cannot be listed, which ends the call.
     */
    private void  deleteDirectoryContents(File directory)
    {
        File[] files = directory.listFiles();
        if(files==null)
            return;

        final int numFiles = files.length;
        for (int i = 0; i < numFiles; i++) {
            String path = files[i].getPath();
            if (files[i].isDirectory()) {
                deleteDirectoryContents(files[i]);
            }
            if ( !files[i].delete() ) {
                CnCLogger.Log.w("File deletion failed for: " + path);
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("File deletion succeeded for: " + path);
                }
            }

        }
    }

    public void expireOldCacheItems() {
        Cursor c = null;
        Cursor adsCursor = null;
        // Expire ads, grouped by asset id, unless their asset file is kept
        try {
            c = resolver.query(Advert.Columns.CONTENT_URI(this.authority), Advert.DEFAULT_PROJECTION, null, null, null);
            if (null != c) {
                if (c.getCount() > 0) {
                    // Maps each asset id to its advert ids; for example, adverts 3 and 4 on asset
                    // 10 give 10 -> [3, 4].
                    ArrayMap<Integer, ArrayList<Integer>> connectedAssets = new ArrayMap<>();
                    int idIndex = c.getColumnIndex("_id");
                    int assetIdIndex = c.getColumnIndex("assetid");
                    boolean hasData = c.moveToFirst();
                    while (hasData) {
                        int id = c.getInt(idIndex);
                        int assetId = c.getInt(assetIdIndex);
                        ArrayList<Integer> assets = connectedAssets.get(assetId);
                        if (null == assets) {
                            assets = new ArrayList<>();
                        }
                        assets.add(id);
                        // Putting the list back only matters for a newly created list; for an
                        // existing list it rewrites the same entry.
                        connectedAssets.put(assetId, assets);
                        hasData = c.moveToNext();
                    }
                    // Now query the files that are ads
                    int idIndexFile;
                    int contentStateIndex;
                    int errorTypeIndex;
                    // Reads only file rows with adSupport>0; their _id is matched against the
                    // asset-id keys of the map.
                    adsCursor = resolver.query(com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(this.authority), cacheProjection, "adSupport>0", null, null);
                    if (null != adsCursor && adsCursor.moveToFirst()) {
                        hasData = true;
                        idIndexFile = adsCursor.getColumnIndex("_id");
                        contentStateIndex = adsCursor.getColumnIndex("contentState");
                        errorTypeIndex = adsCursor.getColumnIndex("errorType");
                    } else {
                        // With no ad-supported files, the loop below never runs, so these index
                        // values are never read.
                        hasData = false;
                        idIndexFile = 0;
                        contentStateIndex = 0;
                        errorTypeIndex = 0;
                    }
                    while (hasData) {
                        int id = adsCursor.getInt(idIndexFile);
                        // An asset key that matches no ad-supported file stays in the map, so its
                        // adverts are deleted.
                        if (connectedAssets.containsKey(id)) {
                            int errorType = adsCursor.getInt(errorTypeIndex);
                            int contentState = adsCursor.getInt(contentStateIndex);
                            // Ads of files in content state 0 without error 11 or 14 are kept
                            if (contentState == 0 && errorType != 11 && errorType != 14) {
                                // Removing the key keeps that asset's adverts. For example, file
                                // 10 with contentState 0 and errorType 0 keeps adverts 3 and 4,
                                // while errorType 11 leaves key 10 in place and both adverts are
                                // deleted.
                                connectedAssets.remove(id);
                            }
                        }
                        hasData = adsCursor.moveToNext();
                    }
                    if (connectedAssets.size() > 0) {
                        for (ArrayList<Integer> adIds : connectedAssets.values()) {
                            for (int adId : adIds) {
                                // Each advert is deleted by appending its id to the table URI. Any
                                // row count other than one is only logged, and the loop carries
                                // on.
                                int rows = resolver.delete(ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(this.authority), adId), null, null);
                                if (rows != 1) {
                                    CnCLogger.Log.w("Deleted " + rows + " rows in ad expiry checks");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Both cursors are closed even when a query or delete throws; the exception still
            // reaches the caller.
            if (adsCursor != null && !adsCursor.isClosed()) {
                adsCursor.close();
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // Now clean-up our ad cache folders, remove any orphaned files
        Cursor creativesCursor = null;
        Cursor adCacheCursor = null;
        // Holds the mfid of every creative slot; a cache row whose _id is not in this set is
        // removed.
        final HashSet<Integer> referencedFiles = new HashSet<>();
        try {
            creativesCursor = resolver.query(AdCreativeSlot.Columns.CONTENT_URI(this.authority),
                    new String[]{ "mfid" },
                    null, null, null);
            if (creativesCursor != null) {
                boolean hasData = creativesCursor.moveToFirst();
                while (hasData) {
                    // Column 0 is mfid, the only column in the projection.
                    referencedFiles.add(creativesCursor.getInt(0));
                    hasData = creativesCursor.moveToNext();
                }
            }
            adCacheCursor = resolver.query(AdVideoCache.Columns.CONTENT_URI(this.authority), AdVideoCache.DEFAULT_PROJECTION, null, null, null);
            if (adCacheCursor != null) {
                boolean hasData = adCacheCursor.moveToFirst();
                int idIndexFile = 0;
                int filePathIndex = 0;
                // Column indexes are looked up only when a first row exists.
                if (hasData) {
                    idIndexFile = adCacheCursor.getColumnIndex("_id");
                    filePathIndex = adCacheCursor.getColumnIndex("filePath");
                }
                while (hasData) {
                    int id = adCacheCursor.getInt(idIndexFile);
                    // deleteFile only logs failures, so the cache row below is deleted even when
                    // the file stays on disk.
                    if (!referencedFiles.contains(id)) {
                        // Delete the file
                        deleteFile(adCacheCursor.getString(filePathIndex));
                        // Now remove the cache item entry
                        resolver.delete(ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(this.authority), id), null, null);
                    }
                    hasData = adCacheCursor.moveToNext();
                }
            }
        }
        finally {
            // Closed in finally, so an exception from deleteFile or a delete does not leave the
            // cursors open.
            if (adCacheCursor != null && !adCacheCursor.isClosed()) {
                adCacheCursor.close();
            }
            if (creativesCursor != null && !creativesCursor.isClosed()) {
                creativesCursor.close();
            }
        }
    }

}

/*
 * Every call first maps its URI to an int code through the UriMatcher that onCreate builds, so
 * nothing works until onCreate has found an authority. Codes fall into ranges: asset views,
 * single-row asset updates, whole-queue operations and plain tables, with one-row table paths
 * offset by ROW. query, insert, update and delete handle their special codes first; otherwise they
 * apply the path's own filter, ANDed with the caller's selection, to the table plainTable names.
 * Every database use sits between lock() and unlock(), and queue edits run in one transaction.
 * After a change, notify() announces the URI and derived paths such as assets/root.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's content provider, at the authority the host names in the meta-data
 * com.briridor.virtuososdk.client.pckg. It serves the tables VSdkDb creates under the URI paths
 * the stores, asset manager, queue, downloader, events, registry, licence and cookie code use.
 *
 * Asset rows (table file) are seen through several views. Client views (/assets/..., /queue/
 * queuedAssets, /managed/root, /feed/deferred) come wrapped in AssetCursorWrapper (or
 * QueuedAssetCursorWrapper for a queue projection); internal views (/content, /internal/...)
 * return the rows as stored. The queue keeps queuePosition as 0..n-1 over queued rows
 * (pending=1, contentState=0, status not DOWNLOAD_NOT_PENDING); rows outside the queue hold
 * Integer.MAX_VALUE. A row with status 0 (a created file, a parsed asset not added) is not queued.
 */
public class VirtuosoContentProvider extends ContentProvider {

    /**
     * Here this is only named in the error log; CommonUtil.getAuthority reads the authority
     * itself.
     */
    static final String META_DATA_AUTHORITY = "com.briridor.virtuososdk.client.pckg";
    /**
     * The queuePosition of every row outside the queue. As a requested position it means "at the
     * end", because enterQueue clamps it to the queue size. Rows holding it are also skipped by
     * leaveQueue.
     */
    private static final int NOT_QUEUED = Integer.MAX_VALUE;
    /**
     * DOWNLOADABLE drops a row once its errorCount reaches 3. A NULL count is read as 0 through
     * IFNULL.
     */
    private static final int MAX_ERRORS = 3;

    /** Asset status codes (Common.AssetStatus) the provider applies. */
    private static final int STATUS_NOT_PENDING = 0;
    private static final int STATUS_PENDING = 1;
    /**
     * Used by the downloaded views, by flushQueue, which leaves such rows' status alone, and by
     * removedRecord.
     */
    private static final int STATUS_COMPLETE = 10;
    private static final int STATUS_EXPIRED = 11;

    /**
     * The status is stored in the errorType column. SQLite's IS NOT is null-safe, so a row whose
     * errorType is NULL still counts as queued, while a row with status 0 never does, even with
     * pending=1.
     */
    private static final String QUEUED = "pending=1 AND contentState=0 AND errorType IS NOT " + STATUS_NOT_PENDING;
    /** Not paused, complete, expired, denied, blocked or failed to parse, nor still parsing. */
    private static final String DOWNLOADABLE = QUEUED + " AND errorType>=-1 AND errorType<9 AND IFNULL(errorCount,0)<" + MAX_ERRORS;
    private static final String PLAYLIST_CONTROL_TABLE = VSdkDb.PLAYLIST_CONTROL_TABLE_NAME;
    private static final String COOKIES_TABLE = VSdkDb.COOKIES_TABLE_NAME;
    /** UPDATE_FLAGS: a meta key of the settings stores, no column. */
    private static final String UPDATE_FLAGS = "update_flags";
    /** COOKIE_QUERY_URI and SP_KEY_DELIMITER: the cookie store's selection form. */
    private static final String COOKIE_QUERY_URI = "WHERE URI =";
    /**
     * A cookie row's _id starts with its URI followed by this delimiter. The COOKIES query matches
     * on that prefix: a URI argument "a.com" gives the prefix "a.com|", which has length 6, so the
     * test is substr(_id,1,6)='a.com|'.
     */
    private static final String COOKIE_KEY_DELIMITER = "|";

    // asset views
    private static final int CONTENT = 1, CONTENT_ID = 2, CONTENT_CID = 3, CONTENT_DEFERRED = 4,
            ASSETS_ROOT = 5, ASSETS_DOWNLOADED = 6, ASSETS_DEFERRED = 7, ASSETS_EXPIRED = 8,
            INTERNAL_ROOT = 9, INTERNAL_DOWNLOADED = 10, INTERNAL_EXPIRED = 11, MANAGED_ROOT = 12,
            FEED_DEFERRED = 13, QUEUE_ASSETS = 14, INTERNAL_QUEUE_ASSETS = 15, QUEUE_PARSING = 16,
            DOWNLOAD_NEXT = 17, ASSETS_DELETE = 18;
    // updates of one asset row by id
    private static final int UPDATE_NOTIFY = 30, UPDATE_SILENT = 31, UPDATE_COMPLETE = 32, UPDATE_ERROR = 33,
            UPDATE_PARSED = 34, QUEUE_ADD = 35, QUEUE_MOVE = 36, QUEUE_RESET = 37, QUEUE_PAUSE = 38,
            ASSET_DELETE_ID = 39, ASSET_EXPIRE_ID = 40;
    // whole-queue operations
    private static final int QUEUE_FLUSH = 50, QUEUE_RESET_PERM = 51;
    // segments and manifests
    private static final int FRAGMENT = 60, FRAGMENT_ID = 61, FRAGMENT_PARENT = 62, FRAGMENT_COUNTS = 63,
            FRAGMENT_SIZEINFO = 64, FRAGMENT_ORPHANED = 65, MANIFEST = 66;
    // plain tables
    private static final int SETTINGS = 70, BACKPLANE = 71, REGISTRY = 72, EVENT = 73, LICENSE = 74,
            LICENSE_UUID = 75, DEND = 76, DREMOVED = 77, ASSET_VIEWED = 78, FEED = 79, FEED_ID = 80,
            FEED_CID = 81, FEED_COUNT = 82, VASTAD = 83, ADTRACKING = 84, ADSLOT = 85, ADVIDEO = 86,
            ADVIDEO_NEXT = 87, ADIMPRESSION = 88, COOKIES = 89, PLAYLIST = 90, PLAYLIST_ID = 91,
            PLAYLIST_ITEM = 92, PLAYLIST_ITEM_ID = 93, PLAYLIST_ITEMS_BY_NAME = 94;
    /** Added to a plain table's code for its one-row path "&lt;path&gt;/#". */
    private static final int ROW = 1000;

    private String mAuthority;
    private UriMatcher mMatcher;

    /**
     * When no authority is found it returns false and leaves mMatcher null, so any later match()
     * call fails. The database is initialised under the same authority before the matcher is
     * built.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        mAuthority = CommonUtil.getAuthority(context);
        if (TextUtils.isEmpty(mAuthority)) {
            CnCLogger.Log.e("No authority in meta-data " + META_DATA_AUTHORITY);
            return false;
        }
        VSdkDb.init(context, mAuthority);
        mMatcher = buildMatcher(mAuthority);
        return true;
    }

    /**
     * Several paths share a code. For example, assets/delete and assets/switch_delete both map to
     * ASSETS_DELETE, and the internal/ and managed/ update paths all map to UPDATE_NOTIFY. The
     * handlers therefore cannot tell the aliases apart.
     */
    static UriMatcher buildMatcher(String a) {
        UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
        m.addURI(a, "content", CONTENT);
        m.addURI(a, "content/#", CONTENT_ID);
        m.addURI(a, "content/cid/*", CONTENT_CID);
        m.addURI(a, "content/deferred", CONTENT_DEFERRED);
        m.addURI(a, "assets/root", ASSETS_ROOT);
        m.addURI(a, "assets/downloaded", ASSETS_DOWNLOADED);
        m.addURI(a, "assets/deferred", ASSETS_DEFERRED);
        m.addURI(a, "assets/expiredAssets", ASSETS_EXPIRED);
        m.addURI(a, "assets/delete", ASSETS_DELETE);
        m.addURI(a, "assets/switch_delete", ASSETS_DELETE);
        m.addURI(a, "assets/delete/#", ASSET_DELETE_ID);
        m.addURI(a, "assets/switch_delete/#", ASSET_DELETE_ID);
        m.addURI(a, "assets/expire/#", ASSET_EXPIRE_ID);
        m.addURI(a, "assets/update/#", UPDATE_NOTIFY);
        m.addURI(a, "internal/root", INTERNAL_ROOT);
        m.addURI(a, "internal/downloaded", INTERNAL_DOWNLOADED);
        m.addURI(a, "internal/expiredAssets", INTERNAL_EXPIRED);
        m.addURI(a, "internal/queue/queuedAssets", INTERNAL_QUEUE_ASSETS);
        m.addURI(a, "internal/queueParsing", QUEUE_PARSING);
        m.addURI(a, "internal/update/#", UPDATE_NOTIFY);
        m.addURI(a, "internal/parserupdate/#", UPDATE_NOTIFY);
        m.addURI(a, "internal/downloaderupdate/#", UPDATE_NOTIFY);
        m.addURI(a, "internal/silentupdate/#", UPDATE_SILENT);
        m.addURI(a, "internal/downloadersilentupdate/#", UPDATE_SILENT);
        m.addURI(a, "internal/parsecomplete/#", UPDATE_PARSED);
        m.addURI(a, "managed/root", MANAGED_ROOT);
        m.addURI(a, "managed/update/#", UPDATE_NOTIFY);
        m.addURI(a, "feed/deferred", FEED_DEFERRED);
        m.addURI(a, "queueParsing", QUEUE_PARSING);
        m.addURI(a, "queue/queuedAssets", QUEUE_ASSETS);
        // Each queue and download path is registered both plain and with "rpq" glued to its action
        // segment, e.g. queue/add/5 and queue/addrpq/5. Only DOWNLOAD_NEXT reads the suffix, from
        // its last segment; for the others both forms behave the same.
        for (String rpq : new String[] {"", "rpq"}) {
            m.addURI(a, "queue/add" + rpq + "/#", QUEUE_ADD);
            m.addURI(a, "queue/move" + rpq + "/#", QUEUE_MOVE);
            m.addURI(a, "queue/reset" + rpq + "/#", QUEUE_RESET);
            m.addURI(a, "download/next" + rpq, DOWNLOAD_NEXT);
            m.addURI(a, "download/complete" + rpq + "/#", UPDATE_COMPLETE);
            m.addURI(a, "download/error" + rpq + "/#", UPDATE_ERROR);
            m.addURI(a, "download/maxerror" + rpq + "/#", UPDATE_ERROR);
        }
        // This registers queue/resetperm, queue/resetmad, queue/resetmda and queue/resetmac.
        // update later takes the text after "reset" to choose which permission answers to clear.
        for (String perm : new String[] {"perm", "mad", "mda", "mac"}) {
            m.addURI(a, "queue/reset" + perm, QUEUE_RESET_PERM);
        }
        m.addURI(a, "queue/flush", QUEUE_FLUSH);
        m.addURI(a, "queue/pause/#", QUEUE_PAUSE);
        m.addURI(a, "fragment", FRAGMENT);
        m.addURI(a, "fragment/#", FRAGMENT_ID);
        m.addURI(a, "fragment/parent/*", FRAGMENT_PARENT);
        m.addURI(a, "fragment/counts/*", FRAGMENT_COUNTS);
        m.addURI(a, "fragment/sizeinfo/*", FRAGMENT_SIZEINFO);
        m.addURI(a, "fragment/orphaned", FRAGMENT_ORPHANED);
        m.addURI(a, "manifest", MANIFEST);
        m.addURI(a, "settings", SETTINGS);
        m.addURI(a, "backplane", BACKPLANE);
        m.addURI(a, "registry", REGISTRY);
        m.addURI(a, "event", EVENT);
        m.addURI(a, "license", LICENSE);
        m.addURI(a, "license/uuid/*", LICENSE_UUID);
        m.addURI(a, "dend", DEND);
        m.addURI(a, "dremoved", DREMOVED);
        m.addURI(a, "assetviewed", ASSET_VIEWED);
        m.addURI(a, "feed", FEED);
        m.addURI(a, "feed/#", FEED_ID);
        m.addURI(a, "feed/cid/*", FEED_CID);
        m.addURI(a, "feedCount", FEED_COUNT);
        m.addURI(a, "vastad", VASTAD);
        m.addURI(a, "adtracking", ADTRACKING);
        m.addURI(a, "adslot", ADSLOT);
        m.addURI(a, "advideo", ADVIDEO);
        m.addURI(a, "advideo/next", ADVIDEO_NEXT);
        m.addURI(a, "adimpression", ADIMPRESSION);
        m.addURI(a, "cookies", COOKIES);
        m.addURI(a, "internal/playlist", PLAYLIST);
        m.addURI(a, "internal/playlist/#", PLAYLIST_ID);
        m.addURI(a, "internal/playlistitem", PLAYLIST_ITEM);
        m.addURI(a, "internal/playlistitem/#", PLAYLIST_ITEM_ID);
        m.addURI(a, "playlist", PLAYLIST);
        m.addURI(a, "playlistitems/*", PLAYLIST_ITEMS_BY_NAME);
        // The two arrays are paired by index, so they must stay the same length and order.
        // "event/7", for example, gets the code 73 + 1000 = 1073.
        String[] rowPaths = {"manifest", "event", "license", "dend", "dremoved", "assetviewed", "vastad",
                "adtracking", "adslot", "advideo", "adimpression"};
        int[] rowCodes = {MANIFEST, EVENT, LICENSE, DEND, DREMOVED, ASSET_VIEWED, VASTAD, ADTRACKING, ADSLOT,
                ADVIDEO, ADIMPRESSION};
        for (int i = 0; i < rowPaths.length; i++) {
            m.addURI(a, rowPaths[i] + "/#", rowCodes[i] + ROW);
        }
        return m;
    }

    /** The table behind a plain (one table, caller's selection) path; null for the other paths. */
    private static String plainTable(int code) {
        // The ROW offset is removed first, so "event/7" resolves to the event table exactly as
        // "event" does. Asset views other than the content paths, and every update-only code, give
        // null; callers turn that into an IllegalArgumentException, except getType.
        switch (code >= ROW ? code - ROW : code) {
            case CONTENT: case CONTENT_ID: case CONTENT_CID: return VSdkDb.FILE_TABLE_NAME;
            case FRAGMENT: case FRAGMENT_ID: case FRAGMENT_PARENT: return VSdkDb.FRAGMENT_TABLE_NAME;
            case MANIFEST: return VSdkDb.ROOT_MANIFEST_TABLE_NAME;
            case SETTINGS: return VSdkDb.SETTINGS_TABLE_NAME;
            case BACKPLANE: return VSdkDb.BACKPLANE_TABLE_NAME;
            case REGISTRY: return VSdkDb.REGISTRY_TABLE_NAME;
            case EVENT: return VSdkDb.EVENT_TABLE_NAME;
            case LICENSE: case LICENSE_UUID: return VSdkDb.LICENSE_TABLE_NAME;
            case DEND: return VSdkDb.DOWNLOAD_END_TABLE_NAME;
            case DREMOVED: return VSdkDb.DOWNLOAD_REMOVED_TABLE_NAME;
            case ASSET_VIEWED: return VSdkDb.ASSET_VIEWED_TABLE_NAME;
            case FEED: case FEED_ID: case FEED_CID: return VSdkDb.FEED_TABLE_NAME;
            case VASTAD: return VSdkDb.VAST_AD_TABLE_NAME;
            case ADTRACKING: return VSdkDb.VAST_TRACKING_TABLE_NAME;
            case ADSLOT: return VSdkDb.AD_CREATIVE_SLOT_TABLE_NAME;
            case ADVIDEO: case ADVIDEO_NEXT: return VSdkDb.AD_VIDEO_CACHE_TABLE_NAME;
            case ADIMPRESSION: return VSdkDb.AD_RESPONSE_TABLE_NAME;
            case COOKIES: return COOKIES_TABLE;
            case PLAYLIST: case PLAYLIST_ID: return PLAYLIST_CONTROL_TABLE;
            case PLAYLIST_ITEM: case PLAYLIST_ITEM_ID: case PLAYLIST_ITEMS_BY_NAME: return VSdkDb.ASSET_QUEUE_TABLE_NAME;
            default: return null;
        }
    }

    /** The row filter a path adds to the caller's selection, with its arguments. */
    private static Selection pathSelection(int code, Uri uri) {
        // Every one-row path filters on _id, taken from the last segment, which is bound as an
        // argument. For ".../dend/12" the filter is "_id=?" with "12".
        if (code >= ROW) {
            return new Selection("_id=?", uri.getLastPathSegment());
        }
        switch (code) {
            case CONTENT_ID: case FRAGMENT_ID: case FEED_ID: case PLAYLIST_ID: case PLAYLIST_ITEM_ID:
                return new Selection("_id=?", uri.getLastPathSegment());
            case CONTENT_CID: return new Selection("uuid=?", uri.getLastPathSegment());
            case FRAGMENT_PARENT: return new Selection("parentUuid=?", uri.getLastPathSegment());
            case LICENSE_UUID: return new Selection("uuid=?", uri.getLastPathSegment());
            case FEED_CID: return new Selection("feedUuid=?", uri.getLastPathSegment());
            case PLAYLIST_ITEMS_BY_NAME: return new Selection("queueName=?", uri.getLastPathSegment());
            // the ad media download queue: the rows the fetcher has not yet completed or given up on
            case ADVIDEO_NEXT: return new Selection("pending=1");
            case ASSETS_ROOT: case MANAGED_ROOT: case FEED_DEFERRED:
                return new Selection("contentState=0");
            case ASSETS_DEFERRED: case CONTENT_DEFERRED:
                // created and neither queued nor downloaded (status DOWNLOAD_NOT_PENDING)
                return new Selection("contentState=0 AND errorType=" + STATUS_NOT_PENDING);
            case ASSETS_DOWNLOADED: case INTERNAL_DOWNLOADED:
                return new Selection("contentState=0 AND errorType=" + STATUS_COMPLETE);
            case ASSETS_EXPIRED: case INTERNAL_EXPIRED:
                return new Selection("errorType=" + STATUS_EXPIRED);
            case QUEUE_ASSETS: case INTERNAL_QUEUE_ASSETS: return new Selection(QUEUED);
            case QUEUE_PARSING: return new Selection("contentState=0 AND errorType IN (-3,-2)");
            // A null where clause adds no filter. The Selection constructor also drops the
            // arguments, so the caller's selection is used unchanged.
            default: return new Selection(null);
        }
    }

    /**
     * This relies on the asset view codes from CONTENT to DOWNLOAD_NEXT being contiguous.
     * ASSETS_DELETE (18) is outside the range, so delete checks it separately. A new asset view
     * code must fall inside the range.
     */
    private static boolean isAssetView(int code) {
        return code >= CONTENT && code <= DOWNLOAD_NEXT;
    }

    /**
     * Only these codes get wrapped cursors. INTERNAL_*, CONTENT*, QUEUE_PARSING and DOWNLOAD_NEXT
     * return the stored columns directly.
     */
    private static boolean isClientAssetView(int code) {
        switch (code) {
            case ASSETS_ROOT: case ASSETS_DOWNLOADED: case ASSETS_DEFERRED: case ASSETS_EXPIRED:
            case MANAGED_ROOT: case FEED_DEFERRED: case QUEUE_ASSETS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unknown URIs throw here, before any database access. getType calls the matcher directly and
     * returns null instead.
     */
    private int match(Uri uri) {
        int code = mMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The helper last locked with: every helper gives back the one database lock, and this one stays after a release. */
    private volatile VSdkDb.DatabaseHelper locked;

    /**
     * The helper is fetched afresh on each call and remembered, so unlock() releases through it.
     * Every lock() is paired with an unlock() in a finally block.
     */
    private SQLiteDatabase lock() {
        VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        locked = helper;
        return db;
    }

    private void unlock() {
        locked.releaseDatabase();
    }

    private void notify(String path) {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + mAuthority + "/" + path), null);
    }

    /**
     * PLAYLIST and PLAYLIST_ITEM each match both an internal path and a public one. The shared
     * "playlist" or "playlistitems" path is notified as well, so both sets of observers hear of
     * the change.
     */
    private void notify(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        int code = mMatcher.match(uri);
        if (code == PLAYLIST || code == PLAYLIST_ID) {
            notify("playlist");
        } else if (code == PLAYLIST_ITEM || code == PLAYLIST_ITEM_ID) {
            notify("playlistitems");
        }
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Matching happens before lock(), so a bad URI never opens the database.
        int code = match(uri);
        SQLiteDatabase db = lock();
        try {
            switch (code) {
                // Returns one row per fileType, with its segment count, for the parent uuid in the
                // last segment. The caller's projection, selection and sort are ignored, and no
                // notification URI is set.
                case FRAGMENT_COUNTS:
                    return db.rawQuery("SELECT fileType, COUNT(*) FROM fragment WHERE parentUuid=? GROUP BY fileType",
                            new String[] {uri.getLastPathSegment()});
                case FRAGMENT_SIZEINFO:
                    // Gives the count, average sizes and total current size of a parent's
                    // segments, grouped by fileType and errorType, for the two errorType values
                    // listed.
                    return db.rawQuery("SELECT fileType, errorType, COUNT(*), AVG(currentSize), AVG(expectedSize), SUM(currentSize)"
                            + " FROM fragment WHERE parentUuid=? AND errorType IN (2,10) GROUP BY fileType, errorType",
                            new String[] {uri.getLastPathSegment()});
                // A single row holding the feed row count. Everything the caller passes is
                // ignored.
                case FEED_COUNT:
                    return db.rawQuery("SELECT COUNT(*) FROM feed", null);
                case COOKIES:
                    // The prefix match is used only for the cookie store's exact selection string
                    // with one argument. Any other cookie query falls through to the plain table
                    // path and uses the caller's selection as given.
                    if (COOKIE_QUERY_URI.equals(selection) && selectionArgs != null && selectionArgs.length == 1) {
                        String prefix = selectionArgs[0] + COOKIE_KEY_DELIMITER;
                        return db.query(COOKIES_TABLE, projection, "substr(_id,1,?)=?",
                                new String[] {String.valueOf(prefix.length()), prefix}, null, null, sortOrder);
                    }
                    break;
                default:
                    break;
            }
            if (isAssetView(code)) {
                return queryAssets(db, code, uri, projection, selection, selectionArgs, sortOrder);
            }
            String table = plainTable(code);
            if (table == null) {
                throw new IllegalArgumentException("No query on " + uri);
            }
            // The path's filter comes first, so its arguments precede the caller's, matching the
            // order of the placeholders.
            Selection s = pathSelection(code, uri).and(selection, selectionArgs);
            Cursor c = db.query(table, projection, s.where, s.args, null, null, sortOrder);
            // Ties the cursor to this URI so that notify(uri) after a write reaches its observers.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } finally {
            unlock();
        }
    }

    private Cursor queryAssets(SQLiteDatabase db, int code, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        Selection s;
        if (code == DOWNLOAD_NEXT) {
            String where = DOWNLOADABLE;
            // The last segment is "next" or "nextrpq", so the suffix decides which permission
            // codes qualify. Without "rpq", Integer.MAX_VALUE also qualifies.
            if (uri.getLastPathSegment().endsWith("rpq")) {
                // with permission required at queue time only a granted (or unneeded) permission downloads
                where += " AND downloadPermissionCode IN (-1,0)";
            } else {
                where += " AND downloadPermissionCode IN (-1,0," + Integer.MAX_VALUE + ")";
            }
            s = new Selection(where).and(selection, selectionArgs);
            // Without a caller order the rows come in queue order, so the first row is the head of
            // the queue.
            if (sortOrder == null) sortOrder = "queuePosition ASC";
        } else {
            s = pathSelection(code, uri).and(selection, selectionArgs);
        }
        if (!isClientAssetView(code)) {
            Cursor c = db.query(VSdkDb.FILE_TABLE_NAME, projection, s.where, s.args, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }
        // The wrappers compute their columns from the whole row, so the full row is read and the
        // client's projection applied by the wrapper. "playlist" is made from the file path.
        Cursor full = db.query(VSdkDb.FILE_TABLE_NAME, new String[] {"*", "filePath AS playlist"}, s.where, s.args,
                null, null, sortOrder);
        full.setNotificationUri(getContext().getContentResolver(), uri);
        // A null projection exposes every column, including the playlist alias.
        // QueuedAssetCursorWrapper is used only for the client queue view with an explicit
        // projection.
        if (projection == null) {
            return new AssetCursorWrapper(full, mAuthority, full.getColumnNames());
        }
        if (code == QUEUE_ASSETS) {
            return new QueuedAssetCursorWrapper(full, mAuthority, projection);
        }
        return new AssetCursorWrapper(full, mAuthority, projection);
    }

    // ---------------------------------------------------------------- insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // The values are copied, so removing UPDATE_FLAGS and adding defaults never changes the
        // caller's object.
        values = values == null ? new ContentValues() : new ContentValues(values);
        values.remove(UPDATE_FLAGS);
        String table = plainTable(code);
        if (table == null) {
            throw new IllegalArgumentException("No insert on " + uri);
        }
        // Download-end and asset-viewed rows without a timestamp get the current time in
        // milliseconds.
        if ((code == DEND || code == ASSET_VIEWED) && !values.containsKey("timestamp")) {
            values.put("timestamp", System.currentTimeMillis());
        }
        // A new asset row is outside the queue unless the caller says otherwise. This keeps
        // queuePosition values 0..n-1 for queued rows only.
        if (code == CONTENT && !values.containsKey("queuePosition")) {
            values.put("queuePosition", NOT_QUEUED);
        }
        // keys and cookies replace the row they share a key with; registry names are unique too
        int conflict = (code == LICENSE || code == LICENSE_UUID || code == COOKIES || code == REGISTRY)
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
        long id;
        SQLiteDatabase db = lock();
        try {
            // A constraint failure throws SQLiteConstraintException here rather than giving -1, so
            // it is turned into an IllegalArgumentException.
            id = db.insertWithOnConflict(table, null, values, conflict);
        } catch (SQLiteConstraintException e) {
            // a refused row (a playlist name already used) reaches the caller as a bad argument
            throw new IllegalArgumentException("Insert on " + uri + " refused: " + e.getMessage(), e);
        } finally {
            unlock();
        }
        // A failed insert returns null and sends no notification.
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(baseUri(code, uri), id);
        notify(uri);
        // A new asset row also changes the client asset list, so its observers are told too.
        if (code == CONTENT) {
            notify("assets/root");
        }
        return result;
    }

    private Uri baseUri(int code, Uri uri) {
        // The trailing id segment is removed only for paths ending in "#". Other paths, such as
        // content/cid/<uuid>, keep their full URI, and the new id is appended after it.
        if (code >= ROW || code == CONTENT_ID || code == FEED_ID || code == FRAGMENT_ID || code == PLAYLIST_ID
                || code == PLAYLIST_ITEM_ID) {
            List<String> segs = uri.getPathSegments();
            return Uri.parse("content://" + mAuthority + "/" + TextUtils.join("/", segs.subList(0, segs.size() - 1)));
        }
        return uri;
    }

    /**
     * All rows go in within one transaction, with one notification at the end if any row went in.
     * A row whose insert gives a negative id is skipped, not counted, and does not roll back the
     * others. Unlike insert, no timestamp or queuePosition defaults are added.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int code = match(uri);
        String table = plainTable(code);
        if (table == null) {
            throw new IllegalArgumentException("No insert on " + uri);
        }
        int conflict = (code == LICENSE || code == COOKIES || code == REGISTRY)
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
        int count = 0;
        SQLiteDatabase db = lock();
        try {
            db.beginTransaction();
            try {
                for (ContentValues v : values) {
                    ContentValues cv = new ContentValues(v);
                    cv.remove(UPDATE_FLAGS);
                    if (db.insertWithOnConflict(table, null, cv, conflict) >= 0) {
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            unlock();
        }
        if (count > 0) {
            notify(uri);
        }
        return count;
    }

    // ---------------------------------------------------------------- update

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        values = values == null ? new ContentValues() : new ContentValues(values);
        values.remove(UPDATE_FLAGS);
        // The codes from UPDATE_NOTIFY to ASSET_EXPIRE_ID each target one asset row, whose id is
        // the last segment; the "#" in the matcher guarantees a numeric segment.
        if (code >= UPDATE_NOTIFY && code <= ASSET_EXPIRE_ID) {
            return updateAsset(code, uri, Integer.parseInt(uri.getLastPathSegment()), values);
        }
        if (code == QUEUE_FLUSH) {
            return flushQueue();
        }
        if (code == QUEUE_RESET_PERM) {
            // For ".../queue/resetmad" the last segment is "resetmad", so the type passed on is
            // "mad".
            return resetPermissions(uri.getLastPathSegment().substring("reset".length()));
        }
        String table = plainTable(code);
        // An unknown table throws, but an empty value set for a known table returns 0 without
        // opening the database.
        if (table == null || values.size() == 0) {
            if (table == null) throw new IllegalArgumentException("No update on " + uri);
            return 0;
        }
        Selection s = pathSelection(code, uri).and(selection, selectionArgs);
        int count;
        SQLiteDatabase db = lock();
        try {
            count = db.update(table, values, s.where, s.args);
            // If the update matched no row and a name is given, the whole value set is inserted as
            // a new row. The result then counts as one updated row, so a set on a new key still
            // notifies.
            if (count == 0 && code == REGISTRY && values.containsKey(Registry.RegistryColumns.NAME)) {
                // RegistryInstance.set updates by name; a key not stored yet gets its row here
                count = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0 ? 1 : 0;
            }
        } finally {
            unlock();
        }
        if (count > 0) {
            notify(uri);
            // Edits made through the content paths also change the client asset list, so its
            // observers are notified.
            if (code == CONTENT || code == CONTENT_ID || code == CONTENT_CID) {
                notify("assets/root");
            }
        }
        return count;
    }

    /** Reads one column of the asset row, or null without a row. */
    private static String assetValue(SQLiteDatabase db, long id, String column) {
        // Returns the column as a string, or null when the row is missing or the column is NULL.
        // Callers read null as "no row".
        Cursor c = db.query(VSdkDb.FILE_TABLE_NAME, new String[] {column}, "_id=?", new String[] {String.valueOf(id)},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static int queuedCount(SQLiteDatabase db, long excludeId) {
        // The row itself is left out, so for a row already queued the size counts only the other
        // rows.
        return (int) DatabaseUtils.queryNumEntries(db, VSdkDb.FILE_TABLE_NAME, QUEUED + " AND _id!=?",
                new String[] {String.valueOf(excludeId)});
    }

    /** Takes the row out of the queue order: later rows move up one place. */
    private static void leaveQueue(SQLiteDatabase db, long id) {
        // The row's own position is left unchanged; the caller sets it. For example, with rows at
        // 0,1,2,3, taking out the row at 1 moves the rows at 2 and 3 to 1 and 2.
        String pos = assetValue(db, id, "queuePosition");
        String pending = assetValue(db, id, "pending");
        // Rows that are not pending, or that already hold NOT_QUEUED, have no place in the order,
        // so nothing shifts.
        if (pos == null || !"1".equals(pending) || Long.parseLong(pos) >= NOT_QUEUED) {
            return;
        }
        db.execSQL("UPDATE file SET queuePosition=queuePosition-1 WHERE " + QUEUED + " AND queuePosition>? AND _id!=?",
                new Object[] {Long.parseLong(pos), id});
    }

    /** Puts the row in the queue at position (clamped to 0..size); later rows move down one place. */
    private static int enterQueue(SQLiteDatabase db, long id, int position) {
        // For example, with three other queued rows at 0,1,2: a request for NOT_QUEUED gives 3 and
        // shifts nothing, and a request for 1 moves the rows at 1 and 2 to 2 and 3 and returns 1.
        // A negative request gives 0. Callers must call leaveQueue first when the row is already
        // in the queue.
        int size = queuedCount(db, id);
        int p = position < 0 ? 0 : Math.min(position, size);
        db.execSQL("UPDATE file SET queuePosition=queuePosition+1 WHERE " + QUEUED + " AND queuePosition>=? AND _id!=?",
                new Object[] {p, id});
        return p;
    }

    /**
     * The position shifts, the row update and any removed-download record are committed in one
     * transaction, so the queue order is never seen half changed.
     */
    private int updateAsset(int code, Uri uri, long id, ContentValues values) {
        int count;
        boolean wasQueued;
        ContentValues removed = null;
        SQLiteDatabase db = lock();
        try {
            db.beginTransaction();
            try {
                // A missing row returns 0. The transaction then ends without being marked
                // successful, and no notification is sent.
                String pendingNow = assetValue(db, id, "pending");
                if (pendingNow == null) {
                    return 0;
                }
                // Taken from the row as stored, before this update. The later choices about
                // leaving the queue and about notifications all depend on it.
                wasQueued = DatabaseUtils.queryNumEntries(db, VSdkDb.FILE_TABLE_NAME, QUEUED + " AND _id=?",
                        new String[] {String.valueOf(id)}) > 0;
                // the status the row has after this update; status 0 keeps it out of the queue
                boolean notPending = String.valueOf(STATUS_NOT_PENDING).equals(values.containsKey("errorType")
                        ? values.getAsString("errorType") : assetValue(db, id, "errorType"));
                switch (code) {
                    // With no position requested the row goes to the end. A row that is already
                    // queued first leaves its old slot, so a re-add moves it instead of leaving a
                    // gap.
                    case QUEUE_ADD: {
                        int position = values.containsKey("queuePosition") ? values.getAsInteger("queuePosition") : NOT_QUEUED;
                        if (wasQueued) leaveQueue(db, id);
                        values.put("queuePosition", enterQueue(db, id, position));
                        values.put("pending", 1);
                        values.put("addedToQueue", 1);
                        // a row entering the queue no longer "not pending" (flush reverses this)
                        if (notPending) {
                            // Without this the row would have pending=1 but status 0, which QUEUED
                            // excludes, so it would hold a position without counting as queued.
                            values.put("errorType", STATUS_PENDING);
                        }
                        break;
                    }
                    case QUEUE_MOVE: {
                        // Moving a row that is not in the queue does nothing and returns 0.
                        if (!wasQueued) {
                            return 0;
                        }
                        int position = values.containsKey("queuePosition") ? values.getAsInteger("queuePosition") : NOT_QUEUED;
                        leaveQueue(db, id);
                        values.put("queuePosition", enterQueue(db, id, position));
                        break;
                    }
                    // Zeroing errorCount brings the row back under the MAX_ERRORS limit in
                    // DOWNLOADABLE. The queue position is not touched.
                    case QUEUE_RESET:
                        values.put("errorCount", 0);
                        values.put("hlsRetryCount", 0);
                        values.put("segmentErrorCount", 0);
                        break;
                    case UPDATE_COMPLETE:
                        if (wasQueued) leaveQueue(db, id);
                        values.put("pending", 0);
                        values.put("queuePosition", NOT_QUEUED);
                        // completeTime is stored in seconds. A missing, null or non-positive value
                        // is replaced with the current time divided by 1000.
                        if (!values.containsKey("completeTime") || values.getAsLong("completeTime") == null
                                || values.getAsLong("completeTime") <= 0) {
                            values.put("completeTime", System.currentTimeMillis() / 1000);
                        }
                        break;
                    case ASSET_DELETE_ID: {
                        Integer reason = values.getAsInteger(CommonUtil.EXTRA_FILE_DELETE_REASON);
                        // Only the delete reason is kept from the caller. Reason 1 selects the
                        // remote delete state, reason 2 the internal one, and anything else,
                        // including none, the default.
                        values.clear();
                        int r = reason == null ? 0 : reason;
                        values.put("contentState", r == 1 ? File.CONTENT_STATE_FOR_DELETE_REMOTE
                                : r == 2 ? File.CONTENT_STATE_FOR_DELETE_INTERNAL : File.CONTENT_STATE_FOR_DELETE);
                        if (wasQueued) leaveQueue(db, id);
                        values.put("pending", 0);
                        values.put("queuePosition", NOT_QUEUED);
                        // This is read before the update, so the record depends on the row's
                        // status and permission as they were before the delete.
                        removed = removedRecord(db, id);
                        break;
                    }
                    case ASSET_EXPIRE_ID:
                        if (wasQueued) leaveQueue(db, id);
                        // The row is taken out of the queue and marked expired in both the status
                        // and the content state.
                        values.put("errorType", STATUS_EXPIRED);
                        // the state the downloader reads for content expired under it
                        values.put("contentState", File.CONTENT_STATE_EXPIRED);
                        values.put("pending", 0);
                        values.put("queuePosition", NOT_QUEUED);
                        break;
                    default:
                        // the caller's values hold its queue state; a row leaving the queue closes the gap
                        Boolean pending = values.getAsBoolean("pending");
                        // If a queued row turns not pending, or gets status 0, it closes its gap.
                        // If it stays queued, the caller's queuePosition is dropped so only the
                        // queue operations move it. An unqueued row that becomes pending with a
                        // non-zero status enters at the requested position, or at the end.
                        if (wasQueued && (pending != null && !pending || notPending)) {
                            leaveQueue(db, id);
                            values.put("queuePosition", NOT_QUEUED);
                        } else if (wasQueued) {
                            values.remove("queuePosition");
                        } else if (pending != null && pending && !notPending) {
                            Integer position = values.getAsInteger("queuePosition");
                            values.put("queuePosition", enterQueue(db, id, position == null ? NOT_QUEUED : position));
                        }
                        break;
                }
                // An empty value set counts as one updated row without a write, so the
                // notifications below still go out.
                count = values.size() == 0 ? 1
                        : db.update(VSdkDb.FILE_TABLE_NAME, values, "_id=?", new String[] {String.valueOf(id)});
                if (removed != null) {
                    // The record is inserted in the same transaction as the delete marking, so the
                    // two are committed together.
                    db.insert(VSdkDb.DOWNLOAD_REMOVED_TABLE_NAME, null, removed);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            unlock();
        }
        // Zero from the update, or an early return, means no notifications at all.
        if (count <= 0) {
            return count;
        }
        switch (code) {
            // Silent updates skip every notification, including assets/root.
            case UPDATE_SILENT:
                return count;
            case QUEUE_ADD:
                notifyQueue(id);
                notify("dq/switch");
                break;
            case QUEUE_MOVE:
            case QUEUE_RESET:
                notifyQueue(id);
                break;
            case QUEUE_PAUSE:
                notify("dq/pause/" + id);
                notifyQueue(id);
                break;
            case UPDATE_PARSED:
                notifyQueue(id);
                notify("dq/switch");
                break;
            case UPDATE_COMPLETE:
                notify("assets/downloaded");
                notifyQueue(id);
                break;
            case ASSET_DELETE_ID:
            case ASSET_EXPIRE_ID:
                // Only a row that was queued announces its removal from the download queue.
                // assets/deletion is sent in every case.
                if (wasQueued) {
                    notify("dq/removal/" + id);
                    notifyQueue(id);
                }
                notify("assets/deletion");
                break;
            default:
                notifyQueue(id);
                break;
        }
        // Every non-silent change that reaches this point also refreshes the client asset list.
        notify("assets/root");
        return count;
    }

    /** A removed-download record for a row that was downloaded or had download permission. */
    private static ContentValues removedRecord(SQLiteDatabase db, long id) {
        Cursor c = db.query(VSdkDb.FILE_TABLE_NAME, new String[] {"assetId", "uuid", "errorType", "downloadPermissionCode"},
                "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            // A row qualifies when it is complete (status 10) or its permission code is 0.
            // Otherwise null is returned and no record is written.
            if (c.moveToFirst() && (c.getInt(2) == STATUS_COMPLETE || c.getInt(3) == 0)) {
                ContentValues v = new ContentValues();
                v.put("assetId", c.getString(0));
                v.put("uuid", c.getString(1));
                return v;
            }
            return null;
        } finally {
            c.close();
        }
    }

    private void notifyQueue(long id) {
        // Notifies the single row's queue path, the queue list and the general queue observer
        // path.
        notify("queue/queuedAsset/" + id);
        notify("queue/queuedAssets");
        notify("queue/observerchange");
    }

    /** Takes every row out of the queue; rows not complete go back to not pending. */
    private int flushQueue() {
        int count;
        SQLiteDatabase db = lock();
        try {
            ContentValues v = new ContentValues();
            v.put("pending", 0);
            v.put("queuePosition", NOT_QUEUED);
            db.beginTransaction();
            try {
                ContentValues status = new ContentValues(v);
                status.put("errorType", STATUS_NOT_PENDING);
                // The order matters. First, queued rows that are not complete or expired leave and
                // go back to status 0. The second update then catches the queued rows still left,
                // which are the complete or expired ones, and takes them out with their status
                // unchanged. Rows changed by the first update no longer match QUEUED, so none is
                // counted twice.
                count = db.update(VSdkDb.FILE_TABLE_NAME, status, QUEUED + " AND errorType!=? AND errorType!=?",
                        new String[] {String.valueOf(STATUS_COMPLETE), String.valueOf(STATUS_EXPIRED)});
                count += db.update(VSdkDb.FILE_TABLE_NAME, v, QUEUED, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            unlock();
        }
        // These notifications go out even when no row changed.
        notify("dq/removal");
        notify("queue/queuedAssets");
        notify("queue/observerchange");
        notify("assets/root");
        return count;
    }

    /**
     * Clears stored permission answers on queued rows so they are asked again: "perm" all of them,
     * "mda", "mad" and "mac" those denied for the account, asset or copies limit.
     */
    private int resetPermissions(String type) {
        String where = QUEUED;
        String[] args = null;
        switch (type) {
            case "mda": where += " AND downloadPermissionCode=?"; args = new String[] {"-61"}; break;
            case "mad": where += " AND downloadPermissionCode=?"; args = new String[] {"-62"}; break;
            case "mac": where += " AND downloadPermissionCode=?"; args = new String[] {"-64"}; break;
            // "perm", and any other type, resets every queued row whose code is not already -1.
            default: where += " AND downloadPermissionCode!=?"; args = new String[] {"-1"}; break;
        }
        ContentValues v = new ContentValues();
        // After the reset the code is -1, which DOWNLOAD_NEXT accepts in both its forms, and
        // errorCount is 0 again.
        v.put("downloadPermissionCode", -1);
        v.putNull("downloadPermissionResponse");
        v.put("errorCount", 0);
        int count;
        SQLiteDatabase db = lock();
        try {
            count = db.update(VSdkDb.FILE_TABLE_NAME, v, where, args);
        } finally {
            unlock();
        }
        if (count > 0) {
            notify("queue/queuedAssets");
            notify("queue/observerchange");
        }
        return count;
    }

    // ---------------------------------------------------------------- delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count;
        SQLiteDatabase db = lock();
        try {
            switch (code) {
                case FRAGMENT_ORPHANED:
                    // The IS NOT NULL filter is needed: if the subquery returned a NULL, NOT IN
                    // would never be true and no segment would be removed.
                    count = db.delete(VSdkDb.FRAGMENT_TABLE_NAME,
                            "parentUuid NOT IN (SELECT uuid FROM file WHERE uuid IS NOT NULL)", null);
                    break;
                case ASSETS_DELETE:
                    // The caller's selection is used as given. A null selection removes every
                    // asset row.
                    count = db.delete(VSdkDb.FILE_TABLE_NAME, selection, selectionArgs);
                    break;
                case COOKIES:
                    // With an empty selection and one argument, that argument is taken as the row
                    // _id.
                    if (TextUtils.isEmpty(selection) && selectionArgs != null && selectionArgs.length == 1) {
                        // PersistentCookies names the row key in the arguments alone
                        count = db.delete(COOKIES_TABLE, "_id=?", selectionArgs);
                        break;
                    }
                    // fall through
                default: {
                    String table = plainTable(code);
                    if (table == null) {
                        throw new IllegalArgumentException("No delete on " + uri);
                    }
                    Selection s = pathSelection(code, uri).and(selection, selectionArgs);
                    count = db.delete(table, s.where, s.args);
                    break;
                }
            }
        } finally {
            unlock();
        }
        if (count > 0) {
            notify(uri);
            // ASSETS_DELETE is outside the asset view range, so it is named explicitly here to
            // refresh the asset list and queue observers.
            if (isAssetView(code) || code == ASSETS_DELETE) {
                notify("assets/root");
                notify("queue/observerchange");
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Uses the matcher directly, so an unknown URI gives null instead of an exception.
        int code = mMatcher.match(uri);
        switch (code) {
            case CONTENT_ID: case CONTENT_CID: return File.FileColumns.CONTENT_ITEM_TYPE;
            case FRAGMENT: case FRAGMENT_PARENT: return FileSegment.SegmentColumns.CONTENT_TYPE;
            case MANIFEST: return RootManifest.RootManifestColumns.CONTENT_TYPE;
            case REGISTRY: return Registry.RegistryColumns.CONTENT_TYPE;
            case LICENSE: case LICENSE_UUID: return License.LicenseColumns.CONTENT_TYPE;
            case DEND: return OutstandingDownloadEnds.Columns.CONTENT_TYPE;
            case DREMOVED: return OutstandingDownloadsRemoved.Columns.CONTENT_TYPE;
            case ASSET_VIEWED: return AssetViewed.Columns.CONTENT_TYPE;
            case UriMatcher.NO_MATCH: return null;
            default:
                // Asset views share the file directory type. Other codes get a type built from
                // their table name.
                return isAssetView(code) ? File.FileColumns.CONTENT_TYPE : "vnd.android.cursor.dir/vnd.virtuososdk." + plainTable(code);
        }
    }

    /** A where clause with its arguments; the caller's selection is joined with AND. */
    private static final class Selection {
        final String where;
        final String[] args;

        Selection(String where, String... args) {
            this.where = where;
            // Arguments are kept only when there is a where clause, so a null filter never carries
            // stray arguments.
            this.args = where == null ? null : args;
        }

        Selection and(String selection, String[] selectionArgs) {
            // An empty caller selection returns the path filter unchanged, and any caller
            // arguments are dropped.
            if (TextUtils.isEmpty(selection)) {
                return this;
            }
            if (where == null) {
                return new Selection(selection, selectionArgs);
            }
            List<String> all = new ArrayList<>();
            if (args != null) all.addAll(Arrays.asList(args));
            if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
            // For example, "_id=?" with ["5"] joined with "name=?" with ["x"] gives "(_id=?) AND
            // (name=?)" with ["5","x"]. The parentheses keep a caller's OR from escaping the path
            // filter.
            return new Selection("(" + where + ") AND (" + selection + ")", all.toArray(new String[0]));
        }
    }
}

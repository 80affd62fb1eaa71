/*
 * Keeps the SDK's single SQLite database: a process-wide instance created by init, a wrapper that
 * hands out one shared connection under a static lock and can close it after idle time, and a
 * versioned schema that every install reaches through one chain of upgrade steps. Opening the
 * database makes SQLiteOpenHelper call onCreate or onUpgrade, and both lead into upgradeSchema, so
 * fresh installs and upgraded installs share the same path from version 62 on. Callers take the
 * connection with getReadableDatabase or getWritableDatabase, which both acquire the same lock,
 * and must pair each call with releaseDatabase. The static authority is set by the constructor
 * before the helper opens the database, because the upgrade steps and the sync broadcast read it.
 * A nested helper holds the key material and file re-encryption that one upgrade step uses,
 * including a byte generator driven by a registry seed.
 */
package com.briridor.virtuososdk.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.database.impl.provider.Utility;
import com.briridor.virtuososdk.monitor.DirectoryMaintainer;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide access point: init builds at most one instance, and getInstance and getHelper hand
 * out that instance and its DatabaseHelper until release clears it.
 */
public class VSdkDb {
    /**
     * Set only by init and cleared only by release; getInstance reads it without synchronization
     * and returns null before init or after release.
     */
    private static VSdkDb instance;
    /**
     * One reentrant lock shared by every reader, writer and closeDatabase; because it is
     * reentrant, a thread may take it several times but must release it once for each get call.
     */
    static private Lock dbLock = new ReentrantLock();
    /**
     * Static, so the connection outlives any one DatabaseHelper; openDatabase and the get methods
     * reopen it whenever it is null or has been closed.
     */
    static private SQLiteDatabase database;
    /**
     * Holds the client string passed to init; upgrade step 4 writes it into every file row and
     * onUpgrade builds the sync action name from it, so it must be set before the database first
     * opens.
     */
    private static String authority;
    /**
     * Raised by upgrade step 33 and read by onUpgrade once upgradeSchema returns, to decide
     * whether to send the backplane sync broadcast.
     */
    private static boolean backplaneSyncRequired = false;


    /**
     * Synchronized so that two threads calling at once cannot both build an instance; a later call
     * does nothing, so a different client string passed after the first call is ignored and
     * authority keeps its first value.
     */
    public static synchronized void init(Context context, String client) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("initialising the db.");
        }
        if (instance == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("creating the db instance.");
            }
            instance = new VSdkDb(context, client);
        }
    }

    /**
     * Closes the open helper and drops the instance; a later init builds a new instance and
     * reopens the database. Calling it before init leaves instance null at this point.
     */
    public static void release() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("releasing the db instance.");
        }
        // Closing through the helper leaves the static database object closed; because every open
        // path checks isOpen, a new helper opens a fresh connection instead of reusing the closed
        // one.
        instance.dbHelper.openHelper.close();
        instance = null;
    }

    public static VSdkDb getInstance() {
        return instance;
    }

    /**
     * Returns null before init or after release, so callers must check the result before calling
     * getReadableDatabase on it.
     */
    public static DatabaseHelper getHelper() {
        if (instance != null) {
            return instance.dbHelper;
        } else {
            return null;
        }
    }

    /**
     * Provides a wrapper for SQLiteOpenHelper to handle database close requests and
     * centralise thread synchronised read/write access
     */
    public static class DatabaseHelper {
        /**
         * The SQLiteOpenHelper whose first getWritableDatabase call runs onCreate or onUpgrade;
         * closeDatabase and release close the connection through it.
         */
        private SdkSQLiteHelper openHelper = null;
        /**
         * Bound to the main looper, so closeRunnable always runs on the main thread whatever
         * thread touched the database last.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Schedules the idle timer before opening, so the very first open, which may run a long
         * chain of upgrade steps on the calling thread, already counts as activity.
         */
        DatabaseHelper(Context context) {
            openHelper = new SdkSQLiteHelper(context);
            resetIdleTimer();
            openDatabase();
        }

        /**
         * Drops every pending message and callback on the handler (the null token matches all), so
         * at most one closeRunnable is ever waiting, then pushes it 600000 ms, ten minutes, into
         * the future. It also clears any pending close request, so a request made before a
         * database access is forgotten.
         */
        private synchronized void resetIdleTimer() {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(closeRunnable, 600000);
            closeRequested = false;
        }

        /**
         * Fires after ten idle minutes. It closes the database only if setCloseRequested(true) was
         * called and no get call has run since; otherwise it schedules itself again, so the timer
         * keeps ticking while the process lives. Example: a request at minute 0 with no access
         * closes at the next firing; an access at minute 3 clears the request and restarts the ten
         * minutes.
         */
        private Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                if (closeRequested) {
                    closeDatabase();
                } else {
                    handler.postDelayed(closeRunnable, 600000);
                }
            }
        };

        /**
         * Synchronized on the helper, as is resetIdleTimer; the first call on a new or older
         * database file triggers onCreate or onUpgrade inside getWritableDatabase before
         * returning.
         */
        private synchronized void openDatabase() {
            if (database == null || !database.isOpen()) {
                database = openHelper.getWritableDatabase();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Database opened");
                }
            }
        }

        /**
         * Returns the same writable connection as getWritableDatabase; there is no separate
         * read-only handle. The lock is taken first and stays held after return, so every call
         * must be matched by releaseDatabase, usually in a finally block, or other threads block
         * on their next get and closeDatabase can never run.
         */
        public SQLiteDatabase getReadableDatabase() {
            dbLock.lock();
            resetIdleTimer();
            // This repeats the null or closed test that openDatabase makes again inside its
            // synchronized block, so a race between two callers still opens only once.
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            return database;
        }

        /**
         * Same steps as getReadableDatabase; the two names exist for callers but share one
         * connection and one lock.
         */
        public SQLiteDatabase getWritableDatabase() {
            dbLock.lock();
            resetIdleTimer();
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            return database;
        }

        /**
         * Must run on the thread that took the lock. ReentrantLock throws
         * IllegalMonitorStateException when the caller holds no lock, and that case is caught and
         * logged here instead of propagating.
         */
        public void releaseDatabase() {
            try {
                dbLock.unlock();
            } catch (Exception ex) {
                CnCLogger.Log.e("exception while unlocking database", ex);
            }
        }

        /**
         * Only marks the helper; the actual close happens at the next closeRunnable firing, and
         * any get call before then cancels the request.
         */
        public void setCloseRequested(boolean closeRequested) {
            this.closeRequested = closeRequested;
        }

        /**
         * Waits for the lock, so it cannot close the connection while another thread is between a
         * get and its releaseDatabase. After it runs the static database is closed, and the next
         * get reopens it.
         */
        public void closeDatabase() {
            try {
                dbLock.lock();
                openHelper.close();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Database closed");
                }
                dbLock.unlock();
            } catch (Exception ex) {
                CnCLogger.Log.e("exception while closing database", ex);
            }
        }

        /**
         * Written by setCloseRequested, cleared by resetIdleTimer and read by closeRunnable on the
         * main thread.
         */
        private boolean closeRequested = false;

        /**
         * Provides the SQLiteOpenHelper that manages transitions between database versions as
         * new features are added.
         */
        private static class SdkSQLiteHelper extends SQLiteOpenHelper {
            /**
             * Kept so onUpgrade can send the sync broadcast with a Context.
             */
            Context context;
            SdkSQLiteHelper(Context context) {
                // The version 63 must match the target in onCreate. Raising it also needs a new
                // block in upgradeSchema that moves oldVersion up to the new value.
                super(context, "virtuososdk.db", new TrackedCursorFactory(), 63);
                this.context = context;
            }

            /**
             * Reads only the column metadata of a query over the whole table; getColumnIndex gives
             * -1 for a missing column. Any exception, such as a missing table, is logged and
             * reported as false, so a false result can also mean the table itself is absent.
             */
            private boolean columnExists(SQLiteDatabase db, String tbl, String col) {
                boolean exists = false;
                Cursor c = null;
                //test the existence of the provided col in the specified table
                try {
                    c = db.query(tbl, null, null, null, null, null, null);
                    if (c != null) {
                        int idx = c.getColumnIndex(col);
                        exists = (idx >= 0);
                    }
                } catch (Exception ex) {
                    CnCLogger.Log.w("Exception in checkColumnExistsInTable ", ex);
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
                return exists;
            }

            /**
             * Builds the fragment table with every column that the upgrade steps add one by one;
             * only the 0-2 branch calls it, after its own DROP, since it has no DROP of its own.
             */
            private void createFragmentTable(SQLiteDatabase db) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Creating fragment table");
                }
                db.execSQL("CREATE TABLE fragment (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT, assetUrl TEXT, expectedSize INTEGER, currentSize INTEGER, filePath TEXT, errorType INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, duration INTEGER DEFAULT 0, enc_fragment BOOLEAN DEFAULT 0, enc_method TEXT, enc_data TEXT, httpStatusCode INTEGER DEFAULT 0, customHeaders TEXT, pending BOOLEAN DEFAULT 1, contentLength INTEGER DEFAULT -1, isRaw BOOLEAN DEFAULT 0, rawTag TEXT, rawData TEXT, fileType INTEGER DEFAULT 0,mimeType TEXT, fileSubtype TEXT, rawAttribs TEXT, rawId INTEGER DEFAULT 0, rawParent INTEGER DEFAULT 0, lastPercentContribution INTEGER Default 0, containsAd INTEGER DEFAULT 0, fastplay INTEGER DEFAULT 0, fpBitRate INTEGER DEFAULT 0, segIndx INTEGER DEFAULT 0 );");
            }

            /**
             * Has no DROP, so it throws if the manifest table already exists; it runs once in the
             * 0-2 branch after a DROP and once in upgrade step 24 for older installs.
             */
            private void createManifestTable(SQLiteDatabase db) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Creating root Manifest table");
                }
                db.execSQL("CREATE TABLE manifest (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, line TEXT, lang TEXT, type INTEGER, sub_folder TEXT);");
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // A fresh database reuses the upgrade path from version 0. The 63 here must stay
                // equal to the version passed to the SQLiteOpenHelper constructor.
                upgradeSchema(db, 0, 63);
            }

            /**
             * SQLiteOpenHelper calls this when the stored version is below 63. The broadcast is
             * sent after the whole chain completes, and only when step 33 has set the static flag.
             * Example: upgrading from 30 passes through 33, so the client receives
             * force_backplane_sync=true on the action built from authority plus
             * ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE".
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Upgrading database from version " + oldVersion + " to " + newVersion);
                }
                upgradeSchema(db, oldVersion, newVersion);

                if (backplaneSyncRequired) {
                    //send sync to the client
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("force_backplane_sync", true);
                    // The action name is prefixed with the client authority, so only the receiver
                    // registered under that prefix matches; the flag stays true for the life of
                    // the process once set.
                    CommonUtil.Broadcasts.sendBroadcastWithContext(
                            authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", bundle, context,
                            VirtuosoService.ServiceMessageReceiver.class);
                }
            }

            /**
             * A chain of plain if blocks in ascending order, not else-if, so a single pass falls
             * through every later block: each block advances oldVersion and the next block tests
             * the new value. Example: old 60 and new 63 runs the 60 block (drmFailAsset), then 61
             * (asset queue table), then 62, and returns 63. The return value is the version
             * reached.
             */
            int upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
                // 9999 on either side forces a rebuild: only the file and registry tables are
                // dropped here, and onCreate then runs the full 0 to 63 path, whose 0-2 branch
                // drops and recreates the remaining tables. The return value is newVersion as
                // passed in, not 63.
                if (newVersion == 9999 || oldVersion == 9999) {
                    db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
                    onCreate(db);
                    return newVersion;
                }
                // A downgrade is refused with an exception, which propagates out of
                // SQLiteOpenHelper and fails the database open.
                if (oldVersion > newVersion) {
                    throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than the new version");
                }
                if (oldVersion == newVersion) {
                    return oldVersion;
                }
                // Versions 0 to 2, which include a fresh database coming through onCreate, are not
                // migrated. Every table is dropped and recreated in its latest form, and
                // oldVersion jumps straight to 62, so only the blocks from 62 on run. Any column
                // that a later block adds with ALTER must also be in the matching CREATE
                // statement, or fresh installs and upgraded installs end up with different
                // schemas.
                if (oldVersion == 0 || oldVersion == 1 || oldVersion == 2) {
                    // Every table is dropped before its create call because createFileTable,
                    // createRegistryTable, createEventTable, createFeedTable, createFragmentTable
                    // and createManifestTable have no DROP of their own and throw on an existing
                    // table.
                    db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
                    createFileTable(db);

                    db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
                    createRegistryTable(db);

                    db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
                    createEventTable(db);

                    db.execSQL("DROP TABLE IF EXISTS " + FEED_TABLE_NAME);
                    createFeedTable(db);

                    //drop the fragment table - it will be recreated
                    db.execSQL("DROP TABLE IF EXISTS " + FRAGMENT_TABLE_NAME);
                    createFragmentTable(db);

                    db.execSQL("DROP TABLE IF EXISTS " + ROOT_MANIFEST_TABLE_NAME);
                    createManifestTable(db);

                    // The providers table is only dropped and never recreated; the settings,
                    // backplane, asset key, download and ad tables that follow drop themselves
                    // inside their create helpers.
                    db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE_NAME);
                    createSettingsTable(db);
                    createBackplaneTable(db);
                    createAssetKeysTable(db);
                    // Must follow the table creates, and in particular createAssetKeysTable,
                    // because the key indexes at the end of createIndexes target the asset_keys
                    // table.
                    createIndexes(db);
                    // Both calls find no row in the freshly created registry, so they generate and
                    // insert the salt and seed rows now; their return values are not needed here.
                    VSdkDb.EncryptionHelper.getSalt(db);
                    VSdkDb.EncryptionHelper.getSeed(db);
                    createDownloadRemovedTable(db);
                    createDownloadEndTable(db);
                    createAssetViewedTable(db);
                    createAdTables(db);
                    createAssetQueueTable(db);
                    // Jumping to 62 makes the 62 block below run for fresh installs too, so its
                    // ALTER and CREATE statements add the asset queue, settings, download-end and
                    // asset-viewed columns and the two extra tables to the freshly built schema as
                    // well.
                    oldVersion = 62;
                }
                // Version 3 gains four file columns and every existing file row gets content type
                // 1; dropping the fragment table discards all its rows, and later steps add its
                // remaining columns.
                if (oldVersion == 3) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD addedToQueue BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentType INTEGER");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD parentUuid TEXT");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD completeTime INTEGER");
                    // defaulting all files to content type 1
                    ContentValues valsdx = new ContentValues();
                    valsdx.put("contentType", 1);
                    db.update(FILE_TABLE_NAME, valsdx, null, null);

                    db.execSQL("DROP TABLE IF EXISTS " + FRAGMENT_TABLE_NAME);
                    // Later steps add the remaining fragment columns, so only the base columns are created here.
                    db.execSQL("CREATE TABLE fragment (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT, assetUrl TEXT, expectedSize INTEGER, currentSize INTEGER, filePath TEXT, errorType INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, pending BOOLEAN DEFAULT 1);");
                    oldVersion = 4;
                }
                // Stamps every existing file row with the current client authority, which is why
                // authority must already be set when the helper opens the database.
                if (oldVersion == 4) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD clientAuthority TEXT");
                    //set all existing items to the current authority
                    ContentValues valsdx = new ContentValues();
                    valsdx.put("clientAuthority", authority);
                    db.update(FILE_TABLE_NAME, valsdx, null, null);
                    oldVersion = 5;
                }
                if (oldVersion == 5) {
                    oldVersion = 6;
                }
                // The event table is dropped here and only comes back, with its base columns, in
                // step 10.
                if (oldVersion == 6) {
                    db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
                    oldVersion = 7;
                }
                if (oldVersion == 7) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsFragmentCompletedCount INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsFragmentCount INTEGER DEFAULT 0");
                    oldVersion = 8;
                }
                if (oldVersion == 8) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentState INTEGER DEFAULT 0");
                    oldVersion = 9;
                }
                // The first file and fragment contentLength columns default to -1, the same
                // default that createFileTable and createFragmentTable use.
                if (oldVersion == 9) {
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD contentLength INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentLength INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsRetryCount INTEGER DEFAULT 0");
                    oldVersion = 10;
                }

                // Adds the fragment encryption columns that reencryptInsecureKeys later filters on
                // (enc_fragment) and recreates the event table dropped in step 6.
                if (oldVersion == 10) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD bitrate INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD targetDuration INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD duration INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_method TEXT");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_fragment BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_data TEXT");
                    // add the new events table
                    // Later steps add the remaining event columns, so only the base columns are created here.
                    db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, timeStamp INTEGER DEFAULT 0, eventName TEXT, assetId TEXT, stringData TEXT, numericData INTEGER, hasNumericData INTEGER, bearer TEXT, provider TEXT, custom INTEGER);");
                    oldVersion = 11;
                }

                if (oldVersion == 11) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD firstPlayTime INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD startWindow INTEGER DEFAULT 0");
                    // Long.MAX_VALUE concatenates as 9223372036854775807, the same literal default
                    // createFileTable declares for endWindow.
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD endWindow INTEGER DEFAULT " + Long.MAX_VALUE);
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD eap INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD ead INTEGER DEFAULT -1");
                    oldVersion = 12;
                }

                if (oldVersion == 12) { // custom headers and httpcode
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD httpStatusCode INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD customHeaders TEXT");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD httpStatusCode INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD customHeaders TEXT");
                    oldVersion = 13;
                }


                if (oldVersion == 13) {
                    //nothing actually changed
                    oldVersion = 14;
                }

                if (oldVersion == 14) {
                    oldVersion = 15;
                }

                // These three catalog tables are dropped by literal name; no constant in this
                // class refers to them.
                if (oldVersion == 15) { // remove old Catalog tables
                    db.execSQL("DROP TABLE IF EXISTS catalog");
                    db.execSQL("DROP TABLE IF EXISTS catalogType");
                    db.execSQL("DROP TABLE IF EXISTS network");
                    oldVersion = 16;
                }

                if (oldVersion == 16) {
                    oldVersion = 17;
                }

                if (oldVersion == 17) {
                    oldVersion = 18;
                }

                if (oldVersion == 18) {
                    oldVersion = 19;
                }

                // Creates the feed table with its base columns; steps 30 and 31 later add
                // feedType, deleteItemsAfter and downloadSequentially, which createFeedTable
                // already includes.
                if (oldVersion == 19) { // add the feed table
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("creating feed table on upgrade");
                    }
                    // Later steps add the remaining feed columns, so only the base columns are created here.
                    db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedUuid TEXT, creationTime INTEGER DEFAULT 0, udpateTime INTEGER DEFAULT 0, bitRate INTEGER DEFAULT -1, deleteItems INTEGER DEFAULT -1, maxItems INTEGER DEFAULT -1,pendingItems INTEGER DEFAULT 0);");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD feedUuid TEXT");
                    oldVersion = 20;
                }

                if (oldVersion == 20) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subscribed INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subscription_creation_time INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD autoCreated INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD isRaw BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawTag TEXT");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawData TEXT");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD playlistType TEXT");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVersion TEXT");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsCodecs TEXT");
                    oldVersion = 21;
                }

                // Builds the settings table and the backplane table from the name and value rows
                // of the registry; see migrateRegistryToSettings.
                if (oldVersion == 21) {
                    migrateRegistryToSettings(db);
                    oldVersion = 22;
                }


                if (oldVersion == 22) {
                    // remove the whole empty provider table
                    db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE_NAME);
                    // add the removed flag to files
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD removed INTEGER DEFAULT 0");
                    // Adds queuePosition with default Integer.MAX_VALUE, 2147483647, the same
                    // default createFileTable declares, and orders the queued files from the
                    // registry list.
                    queueMigration(db);

                    // The asset_keys table and the segIndx column come in later steps, so this
                    // first pass can stop early; step 59 builds the full set.
                    try {
                        // Each CREATE INDEX is a separate statement, so indexes created before the
                        // failing one remain; the segIndx index cannot be built at this point
                        // because that fragment column only arrives in step 59, and the statements
                        // after it are skipped until step 59 calls createIndexes again.
                        createIndexes(db);
                    } catch (SQLiteException ex) {
                        CnCLogger.Log.w("Index creation deferred to a later upgrade step", ex);
                    }
                    oldVersion = 23;
                }

                if (oldVersion == 23) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD audio_bitrate INTEGER");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD manifest_string TEXT");
                    oldVersion = 24;
                }

                if (oldVersion == 24) {
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fileType INTEGER");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fileSubtype TEXT");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD mimeType TEXT");
                    // new fields hls count
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVideoFragmentCount INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVideoFragmentCompletedCount INTEGER DEFAULT 0");
                    // The first creation of the manifest table on the upgrade path; the 0-2 branch
                    // creates it on its own.
                    createManifestTable(db);
                    oldVersion = 25;
                }

                // The update writes -1 into width and height for every existing file row, matching
                // the column defaults.
                if (oldVersion == 25) { // video width & height fields
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD width INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD height INTEGER DEFAULT -1");
                    //fix rows
                    ContentValues values = new ContentValues();
                    values.put("width", -1);
                    values.put("height", -1);
                    db.update(FILE_TABLE_NAME, values, null, null);
                    oldVersion = 26;
                }

                // Versions 26 and 27 share one block and both land on 28; the backplane table it
                // alters exists since step 21.
                if (oldVersion == 26 || oldVersion == 27) {
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMpd INTEGER DEFAULT 100");
                    oldVersion = 28;
                }

                if (oldVersion == 28) {
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawAttribs TEXT");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawId INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawParent INTEGER DEFAULT 0");
                    oldVersion = 29;
                }

                // The new column starts at -1 and updateSubContentTypes then fills it for content
                // types 1 and 4 only.
                if (oldVersion == 29) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subContentType INTEGER DEFAULT -1");
                    updateSubContentTypes(db);
                    oldVersion = 30;
                }

                if (oldVersion == 30) {
                    db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD feedType TEXT");
                    oldVersion = 31;
                }

                if (oldVersion == 31) {
                    db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD deleteItemsAfter INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD downloadSequentially INTEGER DEFAULT 1");
                    // existing rows get the new defaults
                    resetFeedDefaults(db);
                    oldVersion = 32;
                }

                if (oldVersion == 32) { // change the way the keys are stored
                    // dumpRegistry only writes the registry to the debug log;
                    // reencryptInsecureKeys then rewrites the encrypted fragment files with the
                    // salted key and can take a while for many files.
                    dumpRegistry(db);
                    reencryptInsecureKeys(db);
                    oldVersion = 33;
                }

                if (oldVersion == 33) { // add support for generating a license in offline mode
                    //first add the new columns
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD licenseKey TEXT");
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD licenseSig TEXT");

                    // Adds the "ids" registry row; on an install that already has one, the UNIQUE
                    // name makes the insert fail and only an error is logged.
                    insertIdsEntry(db);

                    // Signs an initial license from the first backplane row's keys; without both
                    // keys it logs a warning and leaves the new columns empty.
                    generateLicense(db);

                    //send sync to the client
                    backplaneSyncRequired = true;
                    oldVersion = 34;
                }

                if (oldVersion == 34) {
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD protected BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD unsupportedProtection BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hasAllLicenses BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD protectionUuid TEXT");
                    // createAssetKeysTable drops any existing asset_keys table first, so keys
                    // stored before version 34 are discarded; the table it creates already has
                    // cache_id.
                    createAssetKeysTable(db);
                    createKeyIndexes(db);
                    oldVersion = 35;
                }
                if (oldVersion == 35) {
                    try {
                        //column may already exist
                        db.execSQL("ALTER TABLE " + LICENSE_TABLE_NAME + " ADD cache_id TEXT");

                    } catch (Exception ex) {
                        //drop the exception
                    }
                    // All key index statements use IF NOT EXISTS, so repeating createKeyIndexes is
                    // harmless, but removeDuplicateKeys scans and prunes the table each time.
                    createKeyIndexes(db);
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD durationSeconds INTEGER DEFAULT -1");
                    oldVersion = 36;
                }



                if (oldVersion == 36) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD segsMaxDownloadErrors INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD segErrorHttpCode INTEGER DEFAULT 200");
                    // The two new backplane limits default to the largest long, written as the
                    // literal 9223372036854775807.
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMda INTEGER DEFAULT 9223372036854775807");
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMad INTEGER DEFAULT 9223372036854775807");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD segmentErrorCount INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD downloadPermissionCode INTEGER DEFAULT -1");
                    // Both create helpers drop their table first, so any download-removed and
                    // download-end rows are lost; the tables they create already carry uuid, which
                    // step 42 checks for.
                    createDownloadRemovedTable(db);
                    createDownloadEndTable(db);
                    oldVersion = 37;
                }

                if (oldVersion == 37) {
                    // add field to events
                    db.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD user_id TEXT");
                    // add field for the last known backplane startup timestamp
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD startup_time INTEGER DEFAULT 0");
                    // Copies data from the first backplane row: its last authentication time
                    // becomes the new startup_time, and its user id is written into user_id on
                    // every event row.
                    Cursor queryCursor = null;
                    try {
                        // get the last authentication and user id from backplane and set on the device row
                        queryCursor = db.query(BACKPLANE_TABLE_NAME,
                                new String[]{"_id", "last_authentication", "backplaneUser"},
                                null, null, null, null, null);
                        // Only the first row is read; an empty backplane table leaves both new
                        // columns at their defaults.
                        if (queryCursor != null && queryCursor.moveToFirst()) {
                            int device_id = queryCursor.getInt(queryCursor.getColumnIndex("_id"));
                            long lastAuthentication = queryCursor.getLong(queryCursor.getColumnIndex("last_authentication"));
                            // Only positive times are copied; for example -1, the default
                            // migrateRegistryToSettings stores, leaves startup_time at 0 and every
                            // event user_id null.
                            if (lastAuthentication > 0) {
                                ContentValues values = new ContentValues();
                                values.put("startup_time", lastAuthentication);
                                db.update(BACKPLANE_TABLE_NAME, values, "_id=" + device_id, null);
                                String backplaneUser = queryCursor.getString(queryCursor.getColumnIndex("backplaneUser"));
                                if (!TextUtils.isEmpty(backplaneUser)) {
                                    //move the user_id to event
                                    ContentValues userIdValue = new ContentValues();
                                    userIdValue.put("user_id", queryCursor.getString(queryCursor.getColumnIndex("backplaneUser")));
                                    // No where clause, so every existing event row receives the
                                    // same user id.
                                    db.update(EVENT_TABLE_NAME, userIdValue, null, null);
                                }
                            }
                        }
                    } finally {
                        if (queryCursor != null && !queryCursor.isClosed()) {
                            queryCursor.close();
                        }
                    }
                    oldVersion = 38;
                }

                if (oldVersion == 38) {
                    // add field to backplane
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD requirePermisionOnQueued BOOLEAN DEFAULT 0");
                    // add field to assets
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD downloadPermissionResponse TEXT");
                    oldVersion = 39;
                }

                // Versions 39 to 41 share one block. The first try covers two ALTERs, so if the
                // fragment column already exists, the file activePercentOfDownloads ALTER in the
                // same try is skipped; assetDownloadLimit has its own try.
                if (oldVersion == 39 || oldVersion == 40 || oldVersion == 41) {
                    try {
                        db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD lastPercentContribution INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD activePercentOfDownloads INTEGER DEFAULT 0");
                    } catch (SQLiteException ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("LAST_PERCENT_CONTRIBUTION upgrade failed. Assume already complete");
                        }
                    }
                    try {
                        db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD assetDownloadLimit INTEGER DEFAULT -1");
                    } catch (SQLiteException ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("ASSET_DOWNLOAD_LIMIT upgrade failed. Assume already complete");
                        }
                    }
                    oldVersion = 42;
                }

                if (oldVersion == 42) {
                    // Step 36 may already have created both tables with uuid.
                    if (!columnExists(db, DOWNLOAD_REMOVED_TABLE_NAME, "uuid")) {
                        db.execSQL("ALTER TABLE " + DOWNLOAD_REMOVED_TABLE_NAME + " ADD uuid TEXT");
                    }
                    if (!columnExists(db, DOWNLOAD_END_TABLE_NAME, "uuid")) {
                        db.execSQL("ALTER TABLE " + DOWNLOAD_END_TABLE_NAME + " ADD uuid TEXT");
                    }
                    // The asset viewed table is dropped and recreated empty, with both assetId and
                    // uuid.
                    createAssetViewedTable(db);
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD alwaysRequestPermission INTEGER DEFAULT 0");
                    oldVersion = 43;
                }

                if (oldVersion == 43) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD maxDownloadConnections INTEGER DEFAULT 0");
                    oldVersion = 44;
                }

                if (oldVersion == 44) {
                    db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMca INTEGER DEFAULT 9223372036854775807");
                    oldVersion = 45;
                }

                if (oldVersion == 45) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD audioCodecsToDL TEXT");
                    oldVersion = 46;
                }

                if (oldVersion == 46) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD pauseNotifications INTEGER DEFAULT 1");
                    oldVersion = 47;
                }

                // Detects the older settings shape by the absence of audioCodecsToDL. newSchema
                // starts true, so if the probe itself throws, the table is left as it is.
                if (oldVersion == 47) {
                    boolean newSchema = true;
                    Cursor c = null;
                    try{
                        c = db.query(SETTINGS_TABLE_NAME, null, null, null, null, null, null);
                        if (c != null) {
                            int idx = c.getColumnIndex("audioCodecsToDL");
                            newSchema = (idx >= 0);
                        }
                    } catch (Exception ex) {
                        CnCLogger.Log.w("Exception in audio codes upgrade test ", ex);
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }

                    if(!newSchema) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("AUDIO_CODECS column requires renaming");
                        }
                        // Rename, create, copy and drop run in one transaction; if an
                        // SQLiteException occurs before setTransactionSuccessful, endTransaction
                        // does not commit these statements.
                        db.beginTransaction();
                        try {
                            // Renaming keeps the old rows, and the DROP inside createSettingsTable
                            // then finds no settings table to remove.
                            db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " RENAME TO tmp_settings");
                            // Creates the latest settings column set, which already contains
                            // columns that later steps add on other paths.
                            createSettingsTable(db);
                            // INSERT...SELECT copies by position, so the old desiredVideoFormats
                            // value lands in audioCodecsToDL; columns left out of the list, from
                            // autoRenewDrmLicense onward, take their defaults.
                            db.execSQL("INSERT INTO " + SETTINGS_TABLE_NAME +
                                    "(" + settingsColumns(false) + ")" +
                                    " SELECT " + settingsColumns(true) +
                                    " FROM tmp_settings");
                            db.execSQL("DROP TABLE tmp_settings");
                            db.setTransactionSuccessful();
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("AUDIO_CODECS column rename completed");
                            }
                        }catch (SQLiteException ex) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("AUDIO_CODECS column rename upgrade failed. Assume already complete", ex);
                            }
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Audio codecs does not need rename");
                        }
                    }

                    oldVersion = 48;
                }


                if (oldVersion == 48) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD externalLock INTEGER DEFAULT 0");
                    oldVersion = 49;
                }

                if (oldVersion == 49) {
                    db.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD assetUuid TEXT");
                    db.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD appState TEXT");
                    db.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD eventUuid TEXT");
                    oldVersion = 50;
                }

                // Ad support: new asset and fragment flags, five ad tables dropped and recreated
                // by createAdTables, and every fragment duration multiplied by 1000.
                if (oldVersion == 50) { // advertising support
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD adSupport INTEGER DEFAULT 0");

                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD containsAd INTEGER DEFAULT 0");

                    createAdTables(db);

                    // fragment durations are scaled by 1000
                    Cursor c = null;
                    try {
                        c = db.query(FRAGMENT_TABLE_NAME, new String[]{"_id", "duration"}, null, null, null, null, null);
                        // An empty fragment table makes moveToFirst return false and the loop
                        // never runs.
                        boolean hasRows = c.moveToFirst();
                        ContentValues cv = new ContentValues();
                        while (hasRows) {
                            // Columns 0 and 1 follow the projection order (_id, duration); for
                            // example a stored 6 becomes 6000. One ContentValues is reused, and
                            // each put replaces the previous value.
                            cv.put("duration", c.getLong(1) * 1000);
                            db.update(FRAGMENT_TABLE_NAME, cv, "_id=" + c.getInt(0), null);
                            hasRows = c.moveToNext();
                        }
                    } catch (Exception ex) {
                        // A failure is logged and the step still advances to 51, whatever rows
                        // were already scaled.
                        CnCLogger.Log.w("Fragment duration upgrade failed : " + ex.getMessage());
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                    oldVersion = 51;
                }

                if (oldVersion == 51) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD autoRenewDrmLicense INTEGER DEFAULT 1");
                    oldVersion = 52;
                }

                if (oldVersion == 52) { //need to create the indexes on the already existing table
                    // createKeyIndexes prunes duplicate uuid and cache_id pairs and then builds
                    // the unique index over them, which would otherwise fail on existing
                    // duplicates.
                    createKeyIndexes(db);
                    oldVersion = 53;
                }

                if (oldVersion == 53) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD langToDL TEXT");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD mimeTypeSettings TEXT");
                    oldVersion = 54;
                }

                if (oldVersion == 54) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD qaDRMRefresh INTEGER DEFAULT 0");
                    oldVersion = 55;
                }

                if (oldVersion == 55) {
                    // The adverts table that createAdTables builds in step 50 already has
                    // inactive, so the check skips the ALTER on that path.
                    if (!columnExists(db, VAST_AD_TABLE_NAME, "inactive")) {
                        db.execSQL("ALTER TABLE " + VAST_AD_TABLE_NAME + " ADD inactive INTEGER DEFAULT 0");
                    }
                    oldVersion = 56;
                }

                if (oldVersion == 56) {
                    oldVersion = 57;
                }

                if (oldVersion == 57) { // fast play support
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD fastplayCount INTEGER DEFAULT 5");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD fastplay BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD fastPlayReady BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fastplay INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fpBitRate INTEGER DEFAULT 0");
                    oldVersion = 58;
                }

                if (oldVersion == 58) {
                    // Adds externalLock only when it is missing, so installs that already have the
                    // column pass through this step unchanged.
                    if (!columnExists(db, SETTINGS_TABLE_NAME, "externalLock")) {
                        db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD externalLock INTEGER DEFAULT 0");
                    }
                    oldVersion = 59;
                }

                if (oldVersion == 59) {
                    db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD segIndx INTEGER DEFAULT 0");
                    // With segIndx now present, createIndexes completes the index set that step 22
                    // left unfinished; indexes that already exist are skipped by IF NOT EXISTS.
                    createIndexes(db);
                    oldVersion = 60;
                }

                if (oldVersion == 60) {
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD drmFailAsset INTEGER DEFAULT 0");
                    oldVersion = 61;
                }

                if (oldVersion == 61) {
                    // The helper drops any existing asset queue table and recreates it with its
                    // base columns; the 62 block adds the rest.
                    createAssetQueueTable(db);
                    oldVersion = 62;
                }

                // Columns and tables read by the provider's callers: report timestamps, the
                // playlist item state, playlist control rows, cookies and the settings of the
                // newer ISettings members.
                if (oldVersion == 62) {
                    db.execSQL("ALTER TABLE " + ASSET_VIEWED_TABLE_NAME + " ADD timestamp INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + DOWNLOAD_END_TABLE_NAME + " ADD timestamp INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + ASSET_QUEUE_TABLE_NAME + " ADD expired BOOLEAN DEFAULT 0");
                    db.execSQL("ALTER TABLE " + ASSET_QUEUE_TABLE_NAME + " ADD itemState INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + ASSET_QUEUE_TABLE_NAME + " ADD pendingDate INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + ASSET_QUEUE_TABLE_NAME + " ADD playbackDate INTEGER DEFAULT 0");
                    // Both tables use IF NOT EXISTS; playlistControl names are UNIQUE and cookies
                    // rows are keyed by a text _id. This block is the only place either table is
                    // created.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_CONTROL_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, assetHistory BOOLEAN DEFAULT 0, playbackRequired BOOLEAN DEFAULT 0, searchFromBeginning BOOLEAN DEFAULT 0, pendingCount INTEGER DEFAULT 0, status INTEGER DEFAULT 0);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + COOKIES_TABLE_NAME + " (_id TEXT PRIMARY KEY, value TEXT);");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD drmProperties TEXT");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD drmSecurityLevel INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD autoDeleteEnabled INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD autoDeleteInterval INTEGER DEFAULT 3600");
                    db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD resetOnSizeChange INTEGER DEFAULT 0");
                    oldVersion = 63;
                }

                // Calls itself again with the version reached when the chain stopped short of the
                // target; for a target of 63 a single pass from any version 0 to 62 already
                // reaches it.
                if (oldVersion != newVersion) {
                    return upgradeSchema(db,oldVersion,newVersion);
                }
                return oldVersion;
            }

            /**
             * The full file schema in one statement, including columns the upgrade steps add with
             * ALTER; the table name is the literal "file", which must stay equal to
             * FILE_TABLE_NAME used by the DROP statements.
             */
            void createFileTable(SQLiteDatabase db) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Creating file table");
                }
                db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, parentUuid TEXT, feedUuid TEXT, assetUrl TEXT, description TEXT, expectedSize INTEGER DEFAULT -1, contentLength INTEGER DEFAULT -1, currentSize INTEGER, filePath TEXT, errorType INTEGER, assetId TEXT, mimeType TEXT, errorCount INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, pending BOOLEAN DEFAULT 1, addedToQueue BOOLEAN DEFAULT 0, clientAuthority TEXT, hlsFragmentCompletedCount INTEGER DEFAULT 0, hlsVideoFragmentCompletedCount INTEGER DEFAULT 0, hlsFragmentCount INTEGER DEFAULT 0, hlsVideoFragmentCount INTEGER DEFAULT 0, bitrate INTEGER DEFAULT 0, audio_bitrate INTEGER DEFAULT 0,targetDuration INTEGER DEFAULT 0, manifest_string TEXT, hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1, hlsVersion TEXT, playlistType TEXT, hlsCodecs TEXT, contentType INTEGER, subContentType INTEGER DEFAULT -1, width INTEGER DEFAULT -1, height INTEGER DEFAULT -1, contentState INTEGER DEFAULT 0, firstPlayTime INTEGER DEFAULT 0, startWindow INTEGER DEFAULT 0, endWindow INTEGER DEFAULT 9223372036854775807, eap INTEGER DEFAULT -1, ead INTEGER DEFAULT -1, httpStatusCode INTEGER DEFAULT 0, customHeaders TEXT, hlsRetryCount INTEGER DEFAULT 0, subscribed BOOLEAN DEFAULT 0, subscription_creation_time INTEGER DEFAULT 0, removed INTEGER DEFAULT 0, queuePosition INTEGER DEFAULT 2147483647, protected BOOLEAN DEFAULT 0, unsupportedProtection BOOLEAN DEFAULT 0, hasAllLicenses BOOLEAN DEFAULT 0, protectionUuid TEXT, durationSeconds INTEGER DEFAULT -1, segmentErrorCount INTEGER DEFAULT 0, downloadPermissionCode INTEGER DEFAULT -1, downloadPermissionResponse TEXT, autoCreated BOOLEAN DEFAULT 0, activePercentOfDownloads INTEGER DEFAULT 0, assetDownloadLimit INTEGER DEFAULT -1, adSupport INTEGER DEFAULT 0, fastplay BOOLEAN DEFAULT 0, fastPlayReady BOOLEAN DEFAULT 0 );");
            }

            /**
             * name is UNIQUE, so the "ids" row that insertIdsEntry adds can exist only once.
             */
            void createRegistryTable(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE registry (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT );");
                insertIdsEntry(db);
            }

            /**
             * Builds a license from the first backplane row: licenseKey is a Base64 header, and
             * licenseSig comes from CommonUtil.encodeHmacSHA256 called with the private key and a
             * Base64 string of that header followed by the public key.
             */
            void generateLicense(SQLiteDatabase db) {
                String JWTHeader2Hw = "{\"max_sdk\":\"0.0\",\"expire_date\":0,\"expire_days\":0}";
                // NO_WRAP keeps the Base64 text on one line, so it can be concatenated and stored
                // as a single value.
                String JWTHeader2 = Base64.encodeToString(JWTHeader2Hw.getBytes(), Base64.NO_WRAP);

                String key = null;
                String pbk = null;
                int backplaneId = -1;
                //get the details from the first row of the backplane table
                Cursor queryCursor = null;
                try {
                    queryCursor = db.query(BACKPLANE_TABLE_NAME,
                            new String[]{"_id", "publicKey", "privateKey"},
                            null, null, null, null, null);
                    if (queryCursor != null && queryCursor.moveToFirst()) {
                        backplaneId = queryCursor.getInt(queryCursor.getColumnIndex("_id"));
                        pbk = queryCursor.getString(queryCursor.getColumnIndex("publicKey"));
                        key = queryCursor.getString(queryCursor.getColumnIndex("privateKey"));
                    }
                } finally {
                    if (queryCursor != null && !queryCursor.isClosed()) {
                        queryCursor.close();
                    }
                }

                // Covers an empty backplane table too: no row leaves both keys null and
                // backplaneId at -1, so the method returns before any update.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(pbk)) {
                    CnCLogger.Log.w("Cannot generate intial license");
                    return;
                }
                String JWTSignature2 = JWTHeader2 + pbk;
                String licenseKey = JWTHeader2;
                // Example: with header text H and public key K, the signature input is the Base64
                // of the string H+K.
                String qkey = Base64.encodeToString(JWTSignature2.getBytes(), Base64.NO_WRAP);
                try {
                    String licenseSig = CommonUtil.encodeHmacSHA256(key, qkey);
                    //update previously fetched row with these values
                    ContentValues values = new ContentValues();
                    values.put("licenseKey", licenseKey);
                    values.put("licenseSig", licenseSig);
                    // Updates the same row that the keys came from; any count other than one is
                    // only logged.
                    int rowsUpdated = db.update(BACKPLANE_TABLE_NAME, values, "_id=" + backplaneId, null);
                    if (rowsUpdated != 1) {
                        CnCLogger.Log.w("Problem updating license - not generated");
                    }
                } catch (Exception ex) {
                    CnCLogger.Log.w("Caught " + ex.getClass().getSimpleName() + " cannot generate intial license");
                }
            }

            /**
             * Stores a registry row named "ids" whose value is the current epoch seconds, a colon,
             * and a SHA-256 hex digest of the seconds, the word "vendor" and the seconds again.
             */
            void insertIdsEntry(SQLiteDatabase db) {
                Date d = new Date();
                // Integer division drops the milliseconds: 123456 ms gives "123", so the digest
                // input would be "123vendor123".
                String s1 = d.getTime() / 1000 + "";
                String content = s1 + "vendor" + s1;
                String idx;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.reset();
                    // BigInteger with signum 1 reads the digest as a positive number; toString(16)
                    // prints lowercase hex without leading zeros, so the value holds at most 64
                    // digits and fewer when the first digest bytes are zero.
                    idx = new BigInteger(1, digest.digest(content.getBytes())).toString(16);
                } catch (NoSuchAlgorithmException nsae) {
                    CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids creation");
                    // On a missing SHA-256 provider the digest part becomes "0".
                    idx = "0";
                }
                ContentValues idv = new ContentValues();
                idv.put("name", "ids");
                idv.put("value", s1 + ":" + idx);
                // The null column hack only matters for empty values, which cannot happen here;
                // insert returns -1 when a row named "ids" already exists.
                if (db.insert(REGISTRY_TABLE_NAME, "value", idv) == -1) {
                    CnCLogger.Log.e("Problem inserting ids in registry");
                }
            }

            /**
             * Builds the column lists for the step 47 copy. Both lists are identical except for
             * one name: true gives "..., maxDownloadConnections, desiredVideoFormats,
             * pauseNotifications" for the old table and false gives "..., audioCodecsToDL,
             * pauseNotifications" for the new one.
             */
            String settingsColumns(boolean useVideo) {
                // note that these need to be listed in the same order as the create query to make this work
                StringBuilder builder = new StringBuilder("_id, batteryThreshold, cellQuota, cellQuotaStart, destinationPath, httpHeaders, headroom, httpConnTimeout, httpSocketTimeout, maxStorage, progressUpdatePercent, progressUpdateSegment, progressUpdateTime, subsCanDelete, subsMaxBitrate, subsMaxEpisodes, segsMaxDownloadErrors, segErrorHttpCode, throttleDownload, alwaysRequestPermission, maxDownloadConnections, ");
                if (useVideo) {
                    builder.append("desiredVideoFormats");
                } else {
                    builder.append("audioCodecsToDL");

                }
                builder.append(", ")
                        .append("pauseNotifications");
                return builder.toString();
            }

            void createSettingsTable(SQLiteDatabase db) {
                // Dropping first removes any existing settings row, so callers outside the 0-2
                // branch and step 47 lose settings data.
                db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, batteryThreshold INTEGER, cellQuota INTEGER, cellQuotaStart INTEGER, destinationPath TEXT, httpHeaders TEXT, headroom INTEGER, httpConnTimeout INTEGER, httpSocketTimeout INTEGER, maxStorage INTEGER, progressUpdatePercent INTEGER, progressUpdateSegment INTEGER, progressUpdateTime INTEGER, subsCanDelete BOOLEAN DEFAULT 0, subsMaxBitrate INTEGER, subsMaxEpisodes INTEGER, segsMaxDownloadErrors INTEGER DEFAULT 0, segErrorHttpCode INTEGER DEFAULT 200, throttleDownload INTEGER DEFAULT 1, alwaysRequestPermission INTEGER DEFAULT 0, maxDownloadConnections INTEGER DEFAULT 0, audioCodecsToDL TEXT, pauseNotifications INTEGER DEFAULT 1, autoRenewDrmLicense INTEGER DEFAULT 1,langToDL TEXT,mimeTypeSettings TEXT, qaDRMRefresh INTEGER DEFAULT 0, externalLock INTEGER DEFAULT 0, fastplayCount INTEGER DEFAULT 5, drmFailAsset INTEGER DEFAULT 0 );");
            }

            /**
             * Drops the table first, so every stored key row is lost; the new table includes
             * cache_id, which the key indexes need.
             */
            void createAssetKeysTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + LICENSE_TABLE_NAME);
                db.execSQL("CREATE TABLE asset_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, key TEXT,cache_id TEXT )");
            }

            /**
             * Drop then create leaves the table empty every time this runs.
             */
            void createDownloadRemovedTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_REMOVED_TABLE_NAME);
                db.execSQL("CREATE TABLE downloadRemoved (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT);");
            }

            void createDownloadEndTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_END_TABLE_NAME);
                db.execSQL("CREATE TABLE downloadEnd (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT, reason TEXT);");
            }

            void createAssetViewedTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + ASSET_VIEWED_TABLE_NAME);
                db.execSQL("CREATE TABLE assetViewed (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT);");
            }

            /**
             * The full backplane column set in one statement; dropping first discards any device
             * row.
             */
            void createBackplaneTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + BACKPLANE_TABLE_NAME);
                db.execSQL("CREATE TABLE backplane (_id INTEGER PRIMARY KEY AUTOINCREMENT, backplaneMdd INTEGER, backplaneMoff INTEGER, backplaneEap INTEGER, backplaneEad INTEGER, backplaneUsedMdd INTEGER, download_enabled BOOLEAN DEFAULT 0, backplaneDevice TEXT, backplaneExternalDevice TEXT, backplaneUser TEXT, backplaneNickname TEXT, propertyRegId TEXT, registration_status INTEGER, last_authentication INTEGER, publicKey TEXT, privateKey TEXT, backplaneUrl TEXT, propertySenderId TEXT, disabled BOOLEAN DEFAULT 0, propertyAppVersion INTEGER DEFAULT -1, backplaneMpd INTEGER DEFAULT 100, backplaneMda INTEGER DEFAULT 9223372036854775807, backplaneMad INTEGER DEFAULT 9223372036854775807, startup_time INTEGER DEFAULT 0, requirePermisionOnQueued BOOLEAN DEFAULT 0, licenseKey TEXT, licenseSig TEXT, backplaneMca INTEGER DEFAULT 9223372036854775807 );");
            }

            /**
             * A null where clause with an empty argument array updates every feed row.
             */
            void resetFeedDefaults(SQLiteDatabase db){
                ContentValues v = new ContentValues();
                v.put("deleteItemsAfter", 1);
                v.put("downloadSequentially", 1);
                db.update(FEED_TABLE_NAME,v,null,new String[]{});
            }

            /**
             * Maps content type 4 to subtype 4 and type 1 to subtype 1; rows with any other
             * content type keep the -1 default.
             */
            void updateSubContentTypes(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("subContentType", 4);
                db.update(FILE_TABLE_NAME, values, "contentType=?", new String[]{"4"});
                ContentValues values1 = new ContentValues();
                values1.put("subContentType", 1);
                db.update(FILE_TABLE_NAME, values1, "contentType=?", new String[]{"1"});
            }

            /**
             * Feed table in its full form, including the feedType, deleteItemsAfter and
             * downloadSequentially columns that steps 30 and 31 add on the upgrade path.
             */
            void createFeedTable(SQLiteDatabase db) {
                // No DROP here. The 0-2 branch drops the table before calling this.
                db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedUuid TEXT, feedType TEXT, creationTime INTEGER DEFAULT 0, udpateTime INTEGER DEFAULT 0, deleteItemsAfter INTEGER DEFAULT 1, downloadSequentially INTEGER DEFAULT 1, bitRate INTEGER DEFAULT -1, deleteItems INTEGER DEFAULT -1, maxItems INTEGER DEFAULT -1,pendingItems INTEGER DEFAULT 0);");
            }

            /**
             * No DROP here. The 0-2 branch drops the table before calling this; step 10 creates the
             * event table with its base columns only.
             */
            void createEventTable(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, timeStamp INTEGER DEFAULT 0, eventName TEXT, assetId TEXT, stringData TEXT, numericData INTEGER, hasNumericData INTEGER, bearer TEXT, provider TEXT, user_id TEXT, custom INTEGER, assetUuid TEXT, appState TEXT, eventUuid TEXT);");
            }

            /**
             * Statements run in this order, so a missing column or table stops the rest; the
             * fragment segIndx index needs step 59's column and createKeyIndexes needs asset_keys.
             * Every statement uses IF NOT EXISTS, so repeated calls are allowed.
             */
            void createIndexes(SQLiteDatabase db) {
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_FeedUuid_idx ON " + FILE_TABLE_NAME + "(feedUuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_Uuid_idx ON " + FILE_TABLE_NAME + "(uuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_AssetId_idx ON " + FILE_TABLE_NAME + "(assetId);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_creation_idx ON " + FILE_TABLE_NAME + "(creationTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_modification_idx ON " + FILE_TABLE_NAME + "(modifyTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_completed_idx ON " + FILE_TABLE_NAME + "(completeTime);");
                // The registry index is UNIQUE on name, the same rule as the UNIQUE column
                // constraint in createRegistryTable.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS RegistryTable_name_idx ON " + REGISTRY_TABLE_NAME + "(name);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FragmentTable_parentUuid_idx ON " + FRAGMENT_TABLE_NAME + "(parentUuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FragmentTable_segIndx_idx ON " + FRAGMENT_TABLE_NAME + "(segIndx);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FeedTable_FeedUuid_idx ON " + FEED_TABLE_NAME + "(feedUuid);");
                createKeyIndexes(db);
            }

            /**
             * The two plain indexes come first; duplicates are removed before the unique index
             * because CREATE UNIQUE INDEX fails when the table already holds a repeated uuid and
             * cache_id pair.
             */
            void createKeyIndexes(SQLiteDatabase db) {
                db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_uuid_idx ON " + LICENSE_TABLE_NAME + "(uuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_cache_id_idx ON " + LICENSE_TABLE_NAME + "(cache_id);");
                removeDuplicateKeys(db);
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS KeyTable_uuidcache_idx ON " + LICENSE_TABLE_NAME + "(uuid, cache_id);");
            }

            /**
             * Keeps the first row of each uuid and cache_id pair in cursor order and deletes the
             * rest by _id after the scan, so no row is deleted while the cursor is still open on
             * the table.
             */
            void removeDuplicateKeys(SQLiteDatabase db) {
                Cursor queryCursor = null;
                Cursor keyCursor = null;
                try {
                    queryCursor = db.rawQuery("SELECT count(_id) FROM " + LICENSE_TABLE_NAME, null);
                    // A failed count or zero rows returns at once; the finally block still closes
                    // the count cursor.
                    if (queryCursor == null || !queryCursor.moveToFirst() || queryCursor.getInt(0) <= 0)
                        return;
                    Set<String> existingPairs = new HashSet<>();
                    List<Integer> rowsToRemove = new ArrayList<>();
                    keyCursor = db.query(LICENSE_TABLE_NAME, new String[]{"_id", "uuid", "cache_id"}, null, null, null, null, null);
                    if (keyCursor != null && keyCursor.moveToFirst()) {
                        boolean hasResults;
                        do {
                            // The pair key is the two strings joined; a null part becomes the text
                            // "null" through Java string concatenation.
                            String check = keyCursor.getString(1) + keyCursor.getString(2);
                            if (existingPairs.contains(check)) {
                                rowsToRemove.add(keyCursor.getInt(0));
                            } else {
                                existingPairs.add(check);
                            }
                            hasResults = keyCursor.moveToNext();
                        } while (hasResults);
                    }
                    for (Integer i : rowsToRemove) {
                        db.delete(LICENSE_TABLE_NAME, "_id = " + i.toString(), null);
                    }
                } finally {
                    if (queryCursor != null && !queryCursor.isClosed()) {
                        queryCursor.close();
                    }
                    if (keyCursor != null && !keyCursor.isClosed()) {
                        keyCursor.close();
                    }
                }
            }

            /**
             * Drops and recreates all five ad tables, so any stored ad data is discarded; adverts
             * already includes inactive, which step 55 checks for.
             */
            void createAdTables(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + VAST_AD_TABLE_NAME);
                db.execSQL("CREATE TABLE adverts (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetid INTEGER, adid TEXT, seq INTEGER DEFAULT 0, adsystem TEXT, modifyTime INTEGER, refreshTime INTEGER, title TEXT, descript TEXT, error TEXT, url TEXT, timeOffset TEXT, breakType TEXT, breakId TEXT, repeatAfter TEXT, sourceId TEXT, allowMulti BOOLEAN DEFAULT 0, followRedirects BOOLEAN DEFAULT 1, vmapTracking TEXT, startTime INTEGER DEFAULT 0, duration INTEGER  DEFAULT 0, inactive INTEGER DEFAULT 0);");

                db.execSQL("DROP TABLE IF EXISTS " + VAST_TRACKING_TABLE_NAME);
                db.execSQL("CREATE TABLE adTracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, name TEXT, videoOffset TEXT, url TEXT, adid TEXT, creativeid TEXT);");

                db.execSQL("DROP TABLE IF EXISTS " + AD_CREATIVE_SLOT_TABLE_NAME);
                db.execSQL("CREATE TABLE adslots (_id INTEGER PRIMARY KEY AUTOINCREMENT, adid TEXT, creativeid TEXT, seq INTEGER DEFAULT 0, skip TEXT, mediaid INTEGER, duration TEXT, duration_sec INTEGER DEFAULT 0, mfid INTEGER, delivery TEXT, type TEXT, width INTEGER, height INTEGER, scalable INTEGER);");

                db.execSQL("DROP TABLE IF EXISTS " + AD_VIDEO_CACHE_TABLE_NAME);
                db.execSQL("CREATE TABLE adfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetUrl TEXT, expectedSize INTEGER DEFAULT -1, contentLength INTEGER DEFAULT -1, currentSize INTEGER, filePath TEXT, errorType INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, httpStatusCode INTEGER DEFAULT 0, errorCount INTEGER, contentState INTEGER DEFAULT 0, pending BOOLEAN DEFAULT 1, metadata TEXT, mimeType TEXT, clientAuthority TEXT );");

                db.execSQL("DROP TABLE IF EXISTS " + AD_RESPONSE_TABLE_NAME);
                db.execSQL("CREATE TABLE adResponses (_id INTEGER PRIMARY KEY AUTOINCREMENT, impType INTEGER, impId INTEGER, senttime INTEGER DEFAULT 0, url TEXT);");
            }

            /**
             * Base asset queue columns only; the 62 block adds expired, itemState, pendingDate and
             * playbackDate for both fresh and upgraded installs.
             */
            void createAssetQueueTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + ASSET_QUEUE_TABLE_NAME);
                db.execSQL("CREATE TABLE assetQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, queueName TEXT, assetId TEXT, assetIndex INTEGER, complete INTEGER DEFAULT 0, pending BOOLEAN DEFAULT 0, deleted BOOLEAN DEFAULT 0 );");
            }

            /**
             * The Queue migration involves adding the queue index, retrieving the list
             * of queued items from the legacy pending queue in the registry, and
             * setting the queue index accordingly. Items not found in the legacy queue
             * retain the default of MAX INT.
             * @param db the DB to migrate queue on
             */
            private void queueMigration(SQLiteDatabase db) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("queue migration");
                }
                // Appends the numeric value of Integer.MAX_VALUE, 2147483647, as the column
                // default.
                db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE);
                // retrieve from the registry the pending queue and active download
                Cursor cursor = null;
                try {
                    // The registry dump runs only at debug level, and its cursor is closed inside
                    // this branch.
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("REGISTRY dump");
                        cursor = db.query(REGISTRY_TABLE_NAME, null, null, null, null, null, null);
                        if (cursor != null) {
                            StringBuilder sb = new StringBuilder();
                            for (String s : cursor.getColumnNames()) {
                                sb.append(s).append("\t");
                            }
                            CnCLogger.Log.d(sb.toString());
                            while (cursor.moveToNext()) {
                                sb = new StringBuilder();
                                for (int col = 0; col < cursor.getColumnCount(); col++) {
                                    String v = cursor.getString(col);
                                    if (TextUtils.isEmpty(v)) {
                                        v = "null";
                                    }
                                    sb.append(v).append("\t");
                                }
                                CnCLogger.Log.d(sb.toString());
                            }
                        }

                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Clearing the reference after closing keeps the finally block from acting on
                    // a cursor already closed.
                    cursor = null;
                    //prepopulate all items with MAX_INT
                    ContentValues values = new ContentValues();
                    values.put("queuePosition", Integer.MAX_VALUE);
                    // Every file row is set to the maximum position before the queued ones are
                    // numbered.
                    db.update(FILE_TABLE_NAME, values, null, null);

                    List<String> entries = null;
                    // Fetches both registry names, but only the pendingQueue row feeds the list of
                    // positions.
                    cursor = db.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"},
                            "name=? OR name=? ",
                            new String[]{"pendingQueue", "pendingQueueActive"}, null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(0);
                            String value = cursor.getString(1);
                            if ("pendingQueue".equals(name)) {
                                // The list is whatever Utility.csvToList returns for the stored
                                // value; if both names are absent the list stays null and no
                                // positions change.
                                entries = Utility.csvToList(value);
                            }
                            if ("pendingQueueActive".equals(name)) {
                                TextUtils.isEmpty(value);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                        cursor = null;
                    }

                    if (entries != null) {
                        // All position updates run in one transaction and are committed together.
                        db.beginTransaction();
                        try {
                            // The entry at index i gets position i; empty entries are skipped but
                            // still use up their index. Example: [a, "", c] gives a=0 and c=2, and
                            // a uuid that matches no file row updates nothing.
                            for (int i = 0; i < entries.size(); i++) {
                                String uiid = entries.get(i);
                                if (!TextUtils.isEmpty(uiid)) {
                                    ContentValues update = new ContentValues();
                                    update.put("queuePosition", i);
                                    db.update(FILE_TABLE_NAME, update, "uuid=?", new String[]{uiid});
                                }
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        // The debug dump of the whole file table shows the positions just written.
                        cursor = db.query(FILE_TABLE_NAME, null, null, null, null, null, null);
                        if (cursor != null) {
                            StringBuilder sb = new StringBuilder();
                            for (String s : cursor.getColumnNames()) {
                                sb.append(s).append("\t");
                            }
                            CnCLogger.Log.d(sb.toString());
                            while (cursor.moveToNext()) {
                                sb = new StringBuilder();
                                for (int col = 0; col < cursor.getColumnCount(); col++) {
                                    String v = cursor.getString(col);
                                    if (TextUtils.isEmpty(v)) {
                                        v = "null";
                                    }
                                    sb.append(v).append("\t");
                                }
                                CnCLogger.Log.d(sb.toString());
                            }


                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            /*
             * Re-encrypts the stored encrypted fragments with the salted key.
             */
            void reencryptInsecureKeys(SQLiteDatabase db) {

                // Rewrites every encrypted fragment file from the older key scheme to the salted
                // one; pending fragments are deleted instead of converted.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("reencryptInsecureKeys");
                }
                // Both calls read their registry rows and create them when absent, so the salt and
                // seed exist after this even on an empty registry.
                String seed = VSdkDb.EncryptionHelper.getSeed(db);
                byte[] salt = VSdkDb.EncryptionHelper.getSalt(db);

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("reencryptInsecureKeys salt length is: " + salt.length);
                }
                // Without a seed nothing can be decrypted, so no file is touched and only an error
                // is logged.
                if (!TextUtils.isEmpty(seed)) {
                    // select all insecure keys that need re-encrypted.
                    Cursor c = null;
                    int preCount = 0;
                    int fileCount = 0;
                    try {
                        // Only rows flagged enc_fragment=1 are read; unencrypted fragments are
                        // left alone.
                        c = db.query(FRAGMENT_TABLE_NAME, new String[]{"_id", "filePath", "pending"}, "enc_fragment=1", null, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            int filepathIndex = c.getColumnIndex("filePath");
                            int pendingIndex = c.getColumnIndex("pending");
                            int fragIdIndex = c.getColumnIndex("_id");
                            boolean success;
                            do {
                                String fname = c.getString(filepathIndex);
                                int pval = c.getInt(pendingIndex);
                                boolean pb = (pval == 1);
                                if (pb) {
                                    ++preCount;
                                }

                                if (!TextUtils.isEmpty(fname)) {
                                    File f = new File(fname);
                                    if (f.exists()) {
                                        // A pending fragment's partial file is deleted rather than
                                        // converted; both counters feed only the debug summary
                                        // below.
                                        if (pb) {
                                            f.delete();
                                            ++fileCount;
                                        } else {
                                            long sz = f.length();
                                            // Returns the new file size, or 0 when an error occurs
                                            // before the rewrite; only a positive size counts as
                                            // success.
                                            long rsz = EncryptionHelper.reencryptFile(seed, f, salt);
                                            if (rsz > 0) {
                                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                    CnCLogger.Log.d("reencrypted.");
                                                }

                                                // currentSize is rewritten only when the size
                                                // changed; for example a 4096-byte file rewritten as
                                                // 4100 bytes gets currentSize 4100.
                                                if (sz != rsz) {
                                                    //store the new size of the re-encrypted file
                                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                        CnCLogger.Log.d("updating size.");
                                                    }
                                                    ContentValues values = new ContentValues();
                                                    values.put("currentSize", rsz);
                                                    int rc = db.update(FRAGMENT_TABLE_NAME, values, "_id=" + c.getLong(fragIdIndex), null);
                                                    if (rc > 0) {
                                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                            CnCLogger.Log.d("updated okay.");
                                                        }
                                                    } else {
                                                        CnCLogger.Log.w("updated not okay.");
                                                    }
                                                }
                                            } else {
                                                CnCLogger.Log.e("reencrypt failed for " + fname);
                                            }
                                        }
                                    }
                                } else {
                                    CnCLogger.Log.w("encryption file " + fname + " not found");
                                }
                                success = c.moveToNext();
                            } while (success);
                        } else {
                            CnCLogger.Log.w("Did not retreive any encrypted segments.");
                        }
                        ContentValues values = new ContentValues();
                        values.put("currentSize", 0);
                        // Runs even when no encrypted rows were found: every pending encrypted
                        // fragment gets currentSize 0, whether or not its file existed.
                        int rc = db.update(FRAGMENT_TABLE_NAME, values, "pending=1 AND enc_fragment=1", null);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("reset " + rc + " pending encryptions : tracked [ presets: " + preCount + ", presets_file: " + fileCount);
                        }
                    } catch (Throwable ex) {
                        CnCLogger.Log.e("reencryption failed with Exception " + ex.getClass().getSimpleName() + " : " + ex.getMessage());
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                } else {
                    CnCLogger.Log.e("cannot perform reencryption. No access to vs");
                }
            }


            /**
             * Writes the whole registry table to the log only at debug level, one tab-separated
             * line per row, with empty values shown as "null".
             */
            void dumpRegistry(SQLiteDatabase db) {
                if (!CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    return;
                }

                Cursor cursor = null;
                try {
                    CnCLogger.Log.d("REGISTRY dump");
                    cursor = db.query(REGISTRY_TABLE_NAME, null, null, null, null, null, null);
                    if (cursor != null) {
                        StringBuilder sb = new StringBuilder();
                        for (String s : cursor.getColumnNames()) {
                            sb.append(s).append("\t");
                        }
                        CnCLogger.Log.d(sb.toString());
                        while (cursor.moveToNext()) {
                            sb = new StringBuilder();
                            for (int col = 0; col < cursor.getColumnCount(); col++) {
                                String v = cursor.getString(col);
                                if (TextUtils.isEmpty(v)) {
                                    v = "null";
                                }
                                sb.append(v).append("\t");
                            }
                            CnCLogger.Log.d(sb.toString());
                        }
                    }
                } catch (Exception ex) {
                    CnCLogger.Log.e("problem dumping registry.");
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }


            /**
             * Recreates settings and backplane empty, since both are dropped first. It
             * then builds one settings row, and at most one backplane row, from the registry
             * entries.
             */
            void migrateRegistryToSettings(SQLiteDatabase db) {

                // 1. create the 2 tables
                // Later steps add the remaining settings columns, so only the base columns are created here.
                db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
                // Base settings columns only; steps 36 onward add the rest, which
                // createSettingsTable declares in one go.
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, batteryThreshold INTEGER, cellQuota INTEGER, cellQuotaStart INTEGER, destinationPath TEXT, httpHeaders TEXT, headroom INTEGER, httpConnTimeout INTEGER, httpSocketTimeout INTEGER, maxStorage INTEGER, progressUpdatePercent INTEGER, progressUpdateSegment INTEGER, progressUpdateTime INTEGER, subsCanDelete BOOLEAN DEFAULT 0, subsMaxBitrate INTEGER, subsMaxEpisodes INTEGER, throttleDownload INTEGER DEFAULT 1);");
                // Later steps add the remaining backplane columns, so only the base columns are created here.
                db.execSQL("DROP TABLE IF EXISTS " + BACKPLANE_TABLE_NAME);
                // Base backplane columns only; later steps add the license, limit and startup
                // columns.
                db.execSQL("CREATE TABLE backplane (_id INTEGER PRIMARY KEY AUTOINCREMENT, backplaneMdd INTEGER, backplaneMoff INTEGER, backplaneEap INTEGER, backplaneEad INTEGER, backplaneUsedMdd INTEGER, download_enabled BOOLEAN DEFAULT 0, backplaneDevice TEXT, backplaneExternalDevice TEXT, backplaneUser TEXT, backplaneNickname TEXT, propertyRegId TEXT, registration_status INTEGER, last_authentication INTEGER, publicKey TEXT, privateKey TEXT, backplaneUrl TEXT, propertySenderId TEXT, disabled BOOLEAN DEFAULT 0, propertyAppVersion INTEGER DEFAULT -1 );");

                // 2. copy over data from the registry table

                final String[] requiredKeys = {
                        // goes into settings table
                        "client_configuration_socket_to",
                        "client_configuration_segment_rate",
                        "default_configuration_segment_rate",
                        "client_configuration_conn_to",
                        "client_configuration_headers",
                        "destination_path",
                        "max_storage",
                        "headroom",
                        "cell_data_quota",
                        "battery_threshold",
                        "headroom_override",
                        "max_storage_override",
                        "cell_data_quota_override",
                        "battery_threshold_override",
                        "destination_path_override",
                        "cell_quota_start_date",
                        "throttle_download",

                        // goes into backplane table
                        "backplaneMdd",
                        "backplaneMoff",
                        "backplaneEap",
                        "backplaneEad",
                        "download_enabled",
                        "backplaneUsedMdd",
                        "backplaneDevice",
                        "backplaneExternalDevice",
                        "backplaneUser",
                        "backplaneNickname",
                        "propertyRegId",
                        "registration_status",
                        "last_authentication",
                        "publicKey",
                        "privateKey",
                        "backplaneUrl",
                        "disabled",
                        "propertyAppVersion",
                        "propertySenderId",
                        "sdkfeatureflags"
                };



                // Columns for the single settings row; backplane values collect separately because
                // that row is inserted only when its four key fields are present.
                ContentValues values = new ContentValues();
                ContentValues valuesBp = new ContentValues(); // backplane info
                Cursor cursor = null;

                try {
                    // Every entry of requiredKeys binds one name=? term, so this placeholder list
                    // must stay the same length as the array when a key is added or removed.
                    cursor = db.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=? OR "
                            + "name=?", requiredKeys, null, null, null);
                    // Each row is tested against every known name with equalsIgnoreCase; an empty
                    // result makes isAfterLast true at once and the loop is skipped.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            if (cursor.getString(0).equalsIgnoreCase("client_configuration_socket_to")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("CLIENT_CONFIGURED_SOCKET_TIMEOUT: " + cursor.getString(1));
                                    }
                                    // A value that fails to parse is logged and left out, so the
                                    // default chosen after the loop applies instead.
                                    values.put("httpSocketTimeout", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("CLIENT_CONFIGURED_SOCKET_TIMEOUT");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("client_configuration_segment_rate")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("CLIENT_CONFIGURED_SEGMENT_RATE: " + cursor.getString(1));
                                    }
                                    values.put("progressUpdateSegment", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("CLIENT_CONFIGURED_SEGMENT_RATE");
                                }
                            }

                            // The default segment rate is taken only when no value is set yet,
                            // while the client rate is put unconditionally, so the client rate
                            // wins in either row order.
                            if (!values.containsKey("progressUpdateSegment") &&
                                    cursor.getString(0).equalsIgnoreCase("default_configuration_segment_rate")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEFAULT_CONFIGURED_SEGMENT_RATE: " + cursor.getString(1));
                                    }
                                    values.put("progressUpdateSegment", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEFAULT_CONFIGURED_SEGMENT_RATE");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("client_configuration_conn_to")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("CLIENT_CONFIGURED_CONNECTION_TIMEOUT: " + cursor.getString(1));
                                    }
                                    values.put("httpConnTimeout", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("CLIENT_CONFIGURED_CONNECTION_TIMEOUT");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("client_configuration_headers")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("CLIENT_CONFIGURED_HEADERS: " + cursor.getString(1));
                                    }
                                    values.put("httpHeaders", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("CLIENT_CONFIGURED_HEADERS");
                                }
                            }

                            // Base and override pairs follow one rule: the base key fills an empty
                            // slot and the override always writes. If the override comes first the
                            // base row is skipped, and if it comes second it replaces the base
                            // value, so the override wins whatever order the rows arrive in.
                            if (!values.containsKey("destinationPath") &&
                                    cursor.getString(0).equalsIgnoreCase("destination_path")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_DESTINATION_PATH: " + cursor.getString(1));
                                    }
                                    values.put("destinationPath", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_DESTINATION_PATH");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("destination_path_override")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_OVERRIDDEN_DESTINATION_PATH: " + cursor.getString(1));
                                    }
                                    values.put("destinationPath", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_OVERRIDDEN_DESTINATION_PATH");
                                }
                            }

                            if (!values.containsKey("maxStorage") &&
                                    cursor.getString(0).equalsIgnoreCase("max_storage")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_MAX_STORAGE: " + cursor.getString(1));
                                    }
                                    // The stored number is converted with CommonUtil.toMbytes
                                    // before it is kept; parse or conversion errors leave
                                    // maxStorage unset.
                                    values.put("maxStorage", CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_MAX_STORAGE");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("max_storage_override")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_OVERRIDDEN_MAX_STORAGE: " + cursor.getString(1));
                                    }
                                    values.put("maxStorage", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_OVERRIDDEN_MAX_STORAGE");
                                }
                            }

                            if (!values.containsKey("headroom") &&
                                    cursor.getString(0).equalsIgnoreCase("headroom")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_HEADROOM: " + cursor.getString(1));
                                    }
                                    values.put("headroom", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_HEADROOM");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("headroom_override")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_OVERRIDDEN_HEADROOM: " + cursor.getString(1));
                                    }
                                    values.put("headroom", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                }  catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_OVERRIDDEN_HEADROOM");
                                }
                            }

                            if (!values.containsKey("cellQuota") &&
                                    cursor.getString(0).equalsIgnoreCase("cell_data_quota")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_CELL_QUOTA: " + cursor.getString(1));
                                    }
                                    values.put("cellQuota", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_CELL_QUOTA");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("cell_data_quota_override")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_OVERRIDDEN_CELL_QUOTA: " + cursor.getString(1));
                                    }
                                    values.put("cellQuota", (long) CommonUtil.toMbytes(Double.parseDouble(cursor.getString(1))));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_OVERRIDDEN_CELL_QUOTA");
                                }
                            }

                            if (!values.containsKey("batteryThreshold") &&
                                    cursor.getString(0).equalsIgnoreCase("battery_threshold")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_BATTERY_THRESHOLD: " + cursor.getString(1));
                                    }
                                    // The stored fraction is scaled to a whole number: "0.5"
                                    // becomes 50, and the cast truncates, so "0.255" becomes 25.
                                    values.put("batteryThreshold", (int) (Double.parseDouble(cursor.getString(1)) * 100.0));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_BATTERY_THRESHOLD");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("battery_threshold_override")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD: " + cursor.getString(1));
                                    }
                                    values.put("batteryThreshold", (int) (Double.parseDouble(cursor.getString(1)) * 100.0));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("cell_quota_start_date")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("CELL_QUOTA_START: " + cursor.getString(1));
                                    }
                                    values.put("cellQuotaStart", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("CELL_QUOTA_START");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneUrl")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("BASE_URL: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneUrl", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("BASE_URL");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("throttle_download")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("THROTTLE_DOWNLOAD: " + cursor.getString(1));
                                    }
                                    values.put("throttleDownload", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("THROTTLE_DOWNLOAD");
                                }
                            }

                            if(cursor.getString(0).equalsIgnoreCase("sdkfeatureflags")) {
                                try{
                                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED: " + cursor.getString(1));
                                    }
                                    // Only bit 0 of the flags decides the disabled value: "3"
                                    // gives true and "2" gives false.
                                    valuesBp.put("disabled", (Integer.parseInt(cursor.getString(1)) & 1) == 1);
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneMdd")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("MDD: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneMdd", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("MDD");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneMoff")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("MOFF: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneMoff", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("MOFF");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneEap")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EAP: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneEap", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EAP");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneEad")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("EAD: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneEad", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("EAD");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("download_enabled")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_IS_DOWNLOAD_ENABLED: " + cursor.getString(1));
                                    }
                                    // Only the text "1" enables downloads; any other number gives
                                    // false, and non-numeric text leaves the key unset so the
                                    // later default of 0 applies.
                                    valuesBp.put("download_enabled", Integer.parseInt(cursor.getString(1)) == 1);
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_IS_DOWNLOAD_ENABLED");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneUsedMdd")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneUsedMdd", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA");
                                }
                            }


                            if (cursor.getString(0).equalsIgnoreCase("backplaneDevice")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_ID: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneDevice", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_ID");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneExternalDevice")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_ID_EXTERNAL: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneExternalDevice", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_ID_EXTERNAL");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneUser")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_USER_ID: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneUser", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_USER_ID");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("backplaneNickname")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_NICKAME: " + cursor.getString(1));
                                    }
                                    valuesBp.put("backplaneNickname", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_NICKAME");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("propertyRegId")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("DEVICE_NOTIFICATION_TOKEN: " + cursor.getString(1));
                                    }
                                    valuesBp.put("propertyRegId", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("DEVICE_NOTIFICATION_TOKEN");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("registration_status")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("AUTHENTICATION_STATUS: " + cursor.getString(1));
                                    }
                                    valuesBp.put("registration_status", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("AUTHENTICATION_STATUS");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("last_authentication")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("LAST_AUTHENTICATION: " + cursor.getString(1));
                                    }
                                    valuesBp.put("last_authentication", Long.parseLong(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("LAST_AUTHENTICATION");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("publicKey")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("PUBLIC_KEY: " + cursor.getString(1));
                                    }
                                    valuesBp.put("publicKey", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("PUBLIC_KEY");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("privateKey")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        // Only the label is logged here, not the key value.
                                        CnCLogger.Log.d("PRIVATE_KEY");
                                    }
                                    valuesBp.put("privateKey", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("PRIVATE_KEY");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("propertyAppVersion")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("APPLICATION_VERSION: " + cursor.getString(1));
                                    }
                                    valuesBp.put("propertyAppVersion", Integer.parseInt(cursor.getString(1)));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("APPLICATION_VERSION");
                                }
                            }

                            if (cursor.getString(0).equalsIgnoreCase("propertySenderId")) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("GCM_SENDER_ID: " + cursor.getString(1));
                                    }
                                    valuesBp.put("propertySenderId", cursor.getString(1));
                                } catch (Exception ex) {
                                    CnCLogger.Log.e("GCM_SENDER_ID");
                                }
                            }


                            cursor.moveToNext();
                        }
                    }

                    // Fills each settings column that no registry row supplied; a missing quota
                    // start becomes the current epoch seconds.
                    if (!values.containsKey("cellQuotaStart")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("CELL_QUOTA_START: setting default");
                        }
                        values.put("cellQuotaStart", System.currentTimeMillis() / 1000L);
                    }

                    if (!values.containsKey("maxStorage")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MAX_STORAGE: setting default");
                        }
                        // Fixed fallbacks follow for storage, battery, quota, path, headroom and
                        // progress reporting; each applies only when the loop left that key unset.
                        values.put("maxStorage", 100L);
                    }

                    if (!values.containsKey("batteryThreshold")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("BATTERY_THRESHOLD: setting default");
                        }
                        values.put("batteryThreshold", 100);
                    }

                    if (!values.containsKey("cellQuota")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("CELL_DATA_QUOTA: setting default");
                        }
                        values.put("cellQuota", 0L);
                    }

                    if (!values.containsKey("destinationPath")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("DESTINATION_PATH: setting default");
                        }
                        values.put("destinationPath", "/");
                    }

                    if (!values.containsKey("headroom")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("HEADROOM: setting default");
                        }
                        values.put("headroom", 100L);
                    }

                    if (!values.containsKey("progressUpdateSegment")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("PROGRESS_UPDATE_SEGMENT: setting default");
                        }
                        values.put("progressUpdateSegment", 10);
                    }

                    if (!values.containsKey("progressUpdateTime")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("PROGRESS_UPDATE_TIME: setting default");
                        }
                        values.put("progressUpdateTime", 3000L);
                    }

                    if (!values.containsKey("progressUpdatePercent")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("PROGRESS_UPDATE_PERCENT: setting default");
                        }
                        values.put("progressUpdatePercent", 1);
                    }

                    if (!values.containsKey("httpSocketTimeout")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("HTTP_SOCKET_TIMEOUT: setting default");
                        }
                        // Fallback socket and connection timeouts are 30000 and 60000 in the units
                        // the rest of the SDK reads from these columns.
                        values.put("httpSocketTimeout", 30000);
                    }

                    if (!values.containsKey("httpConnTimeout")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("HTTP_CONNECTION_TIMEOUT: setting default");
                        }
                        values.put("httpConnTimeout", 60000);
                    }

                    if (!values.containsKey("subsCanDelete")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("SUBSCRIPTIONS_CAN_AUTO_DELETE: setting default");
                        }
                        values.put("subsCanDelete", 1);
                    }

                    if (!values.containsKey("subsMaxEpisodes")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("SUBSCRIPTIONS_MAX_EPISODES: setting default");
                        }
                        values.put("subsMaxEpisodes", Integer.MAX_VALUE);
                    }

                    if (!values.containsKey("subsMaxBitrate")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("SUBSCRIPTIONS_MAX_BITRATE: setting default");
                        }
                        values.put("subsMaxBitrate", -1);
                    }

                    if (!values.containsKey("throttleDownload")) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("THROTTLE_DOWNLOAD: setting default");
                        }
                        values.put("throttleDownload", 1);
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Settings migration: " + values);
                    }
                    // Exactly one settings row is inserted, and -1 means the insert failed; the
                    // null column hack never matters because the defaults above guarantee
                    // non-empty values.
                    long sid = db.insert(SETTINGS_TABLE_NAME, "httpHeaders", values);
                    if (sid == -1) {
                        CnCLogger.Log.e("Problem inserting while migrating registry to settings");
                    }

                    // now check the validity of the required keys for backplane support
                    boolean migrateBP;
                    // A backplane row is written only when both keys, the user and the device id
                    // all came from the registry; otherwise the table stays empty and only a
                    // warning is logged.
                    migrateBP = valuesBp.containsKey("publicKey")
                            && valuesBp.containsKey("privateKey")
                            && valuesBp.containsKey("backplaneUser")
                            && valuesBp.containsKey("backplaneDevice");

                    if (migrateBP) {
                        // The device id also serves as the nickname when none was stored.
                        String devId = valuesBp.getAsString("backplaneDevice");
                        if (!valuesBp.containsKey("backplaneMdd")) {
                            valuesBp.put("backplaneMdd", 0);
                        }
                        if (!valuesBp.containsKey("backplaneMoff")) {
                            valuesBp.put("backplaneMoff", 0L);
                        }
                        if (!valuesBp.containsKey("backplaneEap")) {
                            // Missing Eap and Ead values become Long.MAX_VALUE, the largest long.
                            valuesBp.put("backplaneEap", Long.MAX_VALUE);
                        }
                        if (!valuesBp.containsKey("backplaneEad")) {
                            valuesBp.put("backplaneEad", Long.MAX_VALUE);
                        }
                        if (!valuesBp.containsKey("download_enabled")) {
                            valuesBp.put("download_enabled", 0);
                        }
                        if (!valuesBp.containsKey("backplaneUsedMdd")) {
                            valuesBp.put("backplaneUsedMdd", 0);
                        }

                        if (!valuesBp.containsKey("backplaneNickname")) {
                            valuesBp.put("backplaneNickname", devId);
                        }
                        if (!valuesBp.containsKey("backplaneExternalDevice")) {
                            valuesBp.putNull("backplaneExternalDevice");
                        }
                        if (!valuesBp.containsKey("propertyRegId")) {
                            valuesBp.putNull("propertyRegId");
                        }
                        if (!valuesBp.containsKey("registration_status")) {
                            valuesBp.put("registration_status", 0);
                        }
                        if (!valuesBp.containsKey("last_authentication")) {
                            // -1 marks a device that was never authenticated; step 37 copies only
                            // positive values into startup_time.
                            valuesBp.put("last_authentication", -1L);
                        }
                        if (!valuesBp.containsKey("backplaneUrl")) {
                            valuesBp.putNull("backplaneUrl");
                        }
                        if (!valuesBp.containsKey("disabled")) {
                            valuesBp.put("disabled", 0);
                        }

                        if (!valuesBp.containsKey("propertyAppVersion")) {
                            valuesBp.put("propertyAppVersion", -1);
                        }

                        if (!valuesBp.containsKey("propertySenderId")) {
                            valuesBp.putNull("propertySenderId");
                        }

                        sid = db.insert(BACKPLANE_TABLE_NAME, "propertyRegId", valuesBp);
                        if (sid == -1) {
                            CnCLogger.Log.e("Problem inserting while migrating registry to backplane");
                        }
                    } else {
                        CnCLogger.Log.w("Not migrating backplane");
                    }
                } catch (Exception ex) {
                    CnCLogger.Log.e("Problem migrating registry", ex);
                } finally {
                    // The cursor is closed whether the copy finished or stopped on an error.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

            }

        }
    }

    /**
     * Names shared by queries here and elsewhere; the CREATE statements spell the same names as
     * literals, so renaming a constant means changing its CREATE statement as well.
     */
    public static final String FILE_TABLE_NAME = "file";
    public static final String REGISTRY_TABLE_NAME = "registry";
    public static final String EVENT_TABLE_NAME = "event";
    public static final String FEED_TABLE_NAME = "feed";
    public static final String FRAGMENT_TABLE_NAME = "fragment";
    public static final String ROOT_MANIFEST_TABLE_NAME = "manifest";
    public static final String PROVIDER_TABLE_NAME = "providers";
    public static final String SETTINGS_TABLE_NAME = "settings";
    public static final String BACKPLANE_TABLE_NAME = "backplane";
    public static final String DOWNLOAD_REMOVED_TABLE_NAME = "downloadRemoved";
    public static final String DOWNLOAD_END_TABLE_NAME = "downloadEnd";
    public static final String ASSET_VIEWED_TABLE_NAME = "assetViewed";
    public static final String LICENSE_TABLE_NAME = "asset_keys";
    public static final String VAST_AD_TABLE_NAME = "adverts";
    public static final String VAST_TRACKING_TABLE_NAME = "adTracking";
    public static final String AD_RESPONSE_TABLE_NAME = "adResponses";
    public static final String AD_CREATIVE_SLOT_TABLE_NAME = "adslots";
    public static final String AD_VIDEO_CACHE_TABLE_NAME = "adfiles";
    public static final String ASSET_QUEUE_TABLE_NAME = "assetQueue";
    public static final String PLAYLIST_CONTROL_TABLE_NAME = "playlistControl";
    public static final String COOKIES_TABLE_NAME = "cookies";

    /**
     * The DirectoryMaintainer instance that resetDirectoryMonitor cancels and re-arms for the
     * configured destination path.
     */
    DirectoryMaintainer directoryMonitor;

    private DatabaseHelper dbHelper = null;

    /**
     * Sets authority before building the helper, because opening the database can run upgrade
     * steps that read it, then starts directory monitoring for the stored destination path.
     */
    private VSdkDb(Context c, String packageName) {
        authority = packageName;
        dbHelper = new DatabaseHelper(c);

        // start monitoring the file system for the configured destination path
        directoryMonitor = DirectoryMaintainer.getInstance();
        String path = null;
        Cursor queryCursor=null;
        // Takes the shared lock; the finally block releases it whether or not the query succeeded.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try{
            // Reads the destination path from the first settings row only.
            queryCursor = db.query(SETTINGS_TABLE_NAME, new String[]{"destinationPath"}, null, null, null, null, null);
            if (queryCursor != null && queryCursor.moveToFirst()) {
                path = queryCursor.getString(0);
            }
        } catch (Exception ex) {
            CnCLogger.Log.w("Could not get destination path for directory monitoring", ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            dbHelper.releaseDatabase();
        }
        // No settings row, a null value or a failed query all fall back to "/".
        if (path == null) {
            path = "/";
        }
        resetDirectoryMonitor(c, path);
    }

    /**
     * When Settings.pathIsAbsolute reports the path as flagged absolute, the flag is stripped and
     * the absolute mode is passed to the CommonUtil.Directory helpers, which work out the root,
     * media and key store directories to watch.
     */
    public void resetDirectoryMonitor(Context context, String destinationPath) {
        String path;
        boolean absolute = false;
        if (Settings.pathIsAbsolute(destinationPath)) {
            absolute = true;
            path = Settings.stripFlagFromDestinationPath(destinationPath);
        } else {
            path = destinationPath;
        }

        // All existing monitors are cancelled first, so only the directories for the new path are
        // watched afterwards.
        directoryMonitor.cancelAllMonitors();
        directoryMonitor.addandCreateDirectoryWithDependants(CommonUtil.Directory.getExpectedROOTPath(context, path, absolute),
                CommonUtil.Directory.getExpectedMediaPath(context, path, absolute),
                CommonUtil.Directory.getExpectedKSPath(context, path, absolute));
    }

    /**
     * Logs the whole file table as one debug message, a header of column names then one
     * tab-separated line per row; it does nothing below debug level.
     */
    public void dumpDbToLog() {
        if (!CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(FILE_TABLE_NAME, null, null, null, null, null, null);
            dbHelper.releaseDatabase();
            if (cursor != null) {
                StringBuilder sb = new StringBuilder();
                for (String s : cursor.getColumnNames()) {
                    sb.append(s).append("\t");
                }
                // Rows end with "\r\n" and are gathered into a single string, so the table goes
                // out as one log entry.
                sb.append("\r\n");
                while (cursor.moveToNext()) {
                    for (int col = 0; col < cursor.getColumnCount(); col++) {
                        String v = cursor.getString(col);
                        if (TextUtils.isEmpty(v)) {
                            v = "null";
                        }
                        sb.append(v).append("\t");
                    }
                    sb.append("\r\n");
                }
                CnCLogger.Log.d(sb.toString());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Key and file helpers for upgrade step 32: an older scheme whose AES key is generated from
     * the seed alone, and a newer one whose key comes from PBKDF2 over the seed and a random salt
     * stored in the registry.
     */
    static private class EncryptionHelper {
        /**
         * Uppercase digits, so toHex output is uppercase.
         */
        static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

        /**
         * Despite the parameter names, the third argument is the PBKDF2 salt and the second is the
         * data encrypted; reencryptFile passes the decrypted bytes second and the registry salt
         * third.
         */
        static byte[] encrypt(String seed, byte[] salt, byte[] keymaterial) throws Exception {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("encrypt");
            }

            byte[] rawKey = pbkdf2(seed.toCharArray(), keymaterial);
            return aesEncrypt(rawKey, salt);
        }

        /**
         * Same argument order as encrypt: the second argument is the ciphertext and the third the
         * PBKDF2 salt.
         */
        static byte[] decrypt(String seed, byte[] salt, byte[] keymaterial) throws Exception {
            byte[] rawKey = pbkdf2(seed.toCharArray(), keymaterial);
            return aesDecryptWithKey(rawKey, salt);
        }

        /**
         * The key is made from the seed's bytes by Sha1Prng alone, with no salt; the second
         * argument is the ciphertext.
         */
        static byte[] decryptInsecure(String seed, byte[] salt) throws Exception {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("decryptInsecure");
            }
            byte[] rawKey = deriveAesKey(seed.getBytes());
            return aesDecrypt(rawKey, salt);
        }

        /**
         * Two characters per byte: 0x3C gives v=60, 60>>>4=3 and 60&0x0F=12, so "3C"; the byte -1
         * masks to 255 and gives "FF".
         */
        private static String toHex(byte[] bytes) {
            char[] chars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                chars[j * 2] = HEX_CHARS[v >>> 4];
                chars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
            }
            return new String(chars);
        }

        /**
         * Reads the whole file into memory, decrypts it with the seed-only key, encrypts it with
         * the PBKDF2 key, overwrites the file in place, then reads it back and decrypts it again
         * to compare. Returns the new size, or 0 when an error stops it before the write.
         */
        static long reencryptFile(String seed, File f, byte[] salt) {
            int i = 0;
            long nesize = 0;
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            int size = (int)f.length();
            byte[] rdBuf = new byte[size];
            try {
                bis = new BufferedInputStream(new FileInputStream(f));
                // A single read call; if it returns fewer bytes, that is only logged and the whole
                // buffer is still decrypted.
                i = bis.read(rdBuf);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("read " + i + " from file of " + size);
                }
                if(size != i) {
                    CnCLogger.Log.e("did not read file fully");
                }
                try {
                    bis.close();
                } catch (Exception ex) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("caught exception closing bis after reading of file");
                    }
                }
                bis = null;

                //do decrypt / encrypt
                byte[] enc_data = null;
                byte[] dec_data = null;


                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("For File: " + f.getName());
                }
                enc_data = rdBuf;
                // Decrypt with the older seed-only key, then encrypt the plain bytes with the
                // PBKDF2 key built from the seed and the registry salt.
                dec_data = decryptInsecure(seed, enc_data);
                byte[] newenc_data = encrypt(seed, dec_data, salt);

                //write file with new content
                fos = new FileOutputStream(f);
                fos.write(newenc_data);
                fos.flush();
                try {
                    fos.close();
                    fos = null;
                } catch (Exception ex) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("caught exception closing fos after writing of file");
                    }
                }

                // Set right after the write, so a failure in the read-back check below still
                // returns the new positive size.
                nesize = f.length();
                File rf = new File(f.getAbsolutePath());
                bis = new BufferedInputStream(new FileInputStream(rf));
                byte[] rdnewBuf = new byte[(int)rf.length()];
                i = bis.read(rdnewBuf);
                if (i != rdnewBuf.length)
                {
                    CnCLogger.Log.e("did not read file fully 2");
                }
                try {
                    bis.close();
                } catch (Exception ex) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("caught exception closing bis after reading of file");
                    }
                }
                bis = null;
                // verify that the rewritten file decrypts to the same data
                byte[] recheck = decrypt(seed, rdnewBuf, salt);
                String old_data = toHex(dec_data);
                String new_data = toHex(recheck);
                if (!old_data.equals(new_data)) {
                    CnCLogger.Log.e("re-encrypt results in different data");
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("reencrypted file is: " + nesize);
                }
            } catch (Exception e) {
                CnCLogger.Log.e("caught exception ["+e.getClass().getSimpleName()+"]performing rencrypt: " + e.getMessage());

            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("caught exception closing bis in reencrypt");
                        }
                    }
                    bis = null;
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("caught exception closing fos in reencrypt");
                        }
                    }
                    fos = null;
                }
            }
            return nesize;
        }

        /**
         * The seed lives in the registry under the name "simpleWidgetLineLength"; when absent a
         * new one is generated and inserted. An exception is logged and may leave the result null,
         * which reencryptInsecureKeys treats as no seed.
         */
        static String getSeed(SQLiteDatabase db) {
            String seed = null;
            Cursor query = null;

            try {
                query = db.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=?", new String[]{"simpleWidgetLineLength"}, null, null, null);
                if (query != null && query.moveToFirst()) {
                    seed = query.getString(query.getColumnIndex("value"));
                } else {
                    CnCLogger.Log.e("Could not retrieve seed " + "Generating new");
                    // The most significant 64 bits of a random UUID printed in decimal, which can
                    // be negative, for example "-4011253485711316022".
                    seed = Long.toString(UUID.randomUUID().getMostSignificantBits());
                    ContentValues values = new ContentValues();
                    values.put("name", "simpleWidgetLineLength");
                    values.put("value", seed);
                    db.insert(REGISTRY_TABLE_NAME, null, values);
                }
            } catch (Throwable ex) {
                CnCLogger.Log.e("Failed to retrieve seed" + ex.getMessage());
            } finally {
                if (query != null && !query.isClosed()) {
                    query.close();
                }
            }

            return seed;
        }

        /**
         * Probes the largest AES key size the provider accepts: it tries 256 bits, then 192, then
         * 128, and returns the size in bytes (32, 24 or 16). The KeyGenerator is only initialised
         * to test support; no key is generated.
         */
        private static int getKeySize() throws NoSuchAlgorithmException {
            SecureRandom sch = new SecureRandom();
            int keySize = 32;
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");

            try {
                keyGen.init(keySize * 8, sch); //256 bits
            } catch (Exception ex1) {
                try {
                    keyGen.init(24 * 8, sch); //try 192 bits
                    keySize = 24;
                } catch (Exception ex2) {
                    keyGen.init(16 * 8, sch); //128 bits
                    keySize = 16;
                }
            }
            return keySize;
        }

        /**
         * Returns keySize bytes from Sha1Prng seeded with the seed; the same seed and key size
         * always give the same key. Wrapping the bytes in SecretKeySpec and calling getEncoded
         * returns those same bytes.
         */
        private static byte[] deriveAesKey(byte[] seed) throws Exception {
            int keySize = getKeySize();

            byte[] pbkdf2Key = Sha1Prng.generateBytes(seed, keySize);
            SecretKeySpec pbkdfKey = new SecretKeySpec(pbkdf2Key, "AES");

            return pbkdfKey.getEncoded();
        }

        /**
         * A random salt as long as the AES key getKeySize reports, stored as Base64 text without
         * padding; for example 32 bytes become 43 characters.
         */
        private static String generateSalt() throws NoSuchAlgorithmException {
            int keySize = getKeySize();
            byte[] saltBytes = new byte[keySize];

            SecureRandom sr = new SecureRandom();
            sr.nextBytes(saltBytes);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("salt length: " + saltBytes.length);
            }

            String rv = Base64.encodeToString(saltBytes, Base64.NO_PADDING);
            return rv;
        }

        /**
         * Reads the salt text from the registry row "simpleWidgetTextLength", generating and
         * inserting one when absent, and returns the decoded bytes; the NO_PADDING flag matches
         * the one used when encoding.
         */
        private static byte[] getSalt(SQLiteDatabase db) {
            String salt = null;
            Cursor query = null;

            try {
                query = db.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=?", new String[]{"simpleWidgetTextLength"}, null, null, null);
                if (query != null && query.moveToFirst()) {
                    salt = query.getString(query.getColumnIndex("value"));
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Generating salt");
                    }
                    // need to do an insert now
                    salt = generateSalt();
                    ContentValues values = new ContentValues();
                    values.put("name", "simpleWidgetTextLength");
                    values.put("value", salt);
                    db.insert(REGISTRY_TABLE_NAME, null, values);
                }
            } catch (Throwable ex) {
                CnCLogger.Log.e("Failed to retrieve salt: " + ex.getMessage());
            } finally {
                if (query != null && !query.isClosed()) {
                    query.close();
                }
            }

            return Base64.decode(salt, Base64.NO_PADDING);
        }

        /**
         * 1000 iterations, and the key length in bits is eight times the salt length, so a 32-byte
         * salt gives a 256-bit, 32-byte AES key; the key size therefore follows the stored salt.
         */
        private static byte[] pbkdf2(char[] password, byte[] salt) throws Exception {
            PBEKeySpec ks = new PBEKeySpec(password, salt, 1000, salt.length * 8);
            SecretKeyFactory skf = getKeyFactory();
            try {
                return skf.generateSecret(ks).getEncoded();
            } catch (InvalidKeySpecException ex) {
                CnCLogger.Log.e("InvalidKeySpecException: " + ex.getMessage());
                throw ex;
            }
        }

        /**
         * Tries three PBKDF2 factory names in turn and throws the last NoSuchAlgorithmException
         * when none is available.
         */
        private static SecretKeyFactory getKeyFactory() throws Exception {
            SecretKeyFactory skf = null;
            try {
                skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("PBKDF2WithHmacSHA1");
                }
            } catch (NoSuchAlgorithmException nsae) {
                try {
                    skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("PBEWITHHMACSHA1");
                    }
                } catch (NoSuchAlgorithmException nsae2) {
                    try {
                        skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("PBEWITHHMACSHA");
                        }
                    } catch (NoSuchAlgorithmException nsae3) {
                        CnCLogger.Log.e("Exhausted algorithm attempts");
                        throw nsae3;
                    }
                }
            }
            return skf;
        }

        /**
         * The transformation names only the algorithm, so mode and padding are the provider
         * defaults; encryption and decryption must run with the same defaults for files to
         * round-trip.
         */
        private static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encr = cipher.doFinal(clear);
            return encr;
        }

        private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decr = cipher.doFinal(encrypted);
            return decr;
        }

        /**
         * Same body as aesDecrypt; decrypt uses this one and decryptInsecure uses aesDecrypt.
         */
        private static byte[] aesDecryptWithKey(byte[] key, byte[] encrypted) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decr = cipher.doFinal(encrypted);
            return decr;
        }

        /**
         * A deterministic byte generator: generateBytes feeds the seed into a fresh instance and
         * reads output 20 bytes per block, so the same seed and size always give the same bytes.
         */
        static class Sha1Prng {

            /**
             * Lookup tables indexed by shiftIndex, the number of seed bytes in the last partial
             * word (0 to 3); nextBytes2 uses them to place the block counter and the padding word
             * after the seed bytes.
             */
            private static final int[] PAD_BITS = {-2147483648, 8388608, 32768, 128};
            private static final int[] LONG_SHIFT_HIGH = {0, 40, 48, 56};
            private static final int[] LONG_SHIFT_LOW = {0, 8, 16, 24};
            private static final int[] LEFT_SHIFTS = {0, 24, 16, 8};
            private static final int[] MASKS = {-1, 16777215, '\uffff', '\u00ff'};

            /**
             * 87 ints: slots 0 to 15 hold the current 16-word message block, 16 to 79 its expanded
             * schedule, 81 the byte position within the 64-byte block, and 82 to 86 the five
             * chaining words.
             */
            private transient int[] state;
            /**
             * Total number of seed bytes fed in; nextBytes2 turns it into the bit length written
             * into the block.
             */
            private transient long  byteCount;
            /**
             * Slots 0 to 4 save the chaining words when generation starts, 5 to 20 hold a second
             * block when the seed fills too much of the first, and 21 to 36 park the main block
             * during that extra pass.
             */
            private transient int[] stateCopy;
            /**
             * The last 20 output bytes; bufferPos 20 means nothing is left over for the next
             * request.
             */
            private transient byte[] buffer;
            private transient int bufferPos;
            /**
             * Counts generated blocks; its value is written into each block before the transform,
             * so successive blocks differ.
             */
            private transient long blockCounter;
            /**
             * -1 means no seed yet, 1 means seeded and still accepting seed bytes, 2 means output
             * has been produced.
             */
            private transient int phase;

            /**
             * Always uses a new instance, so no state carries over between calls.
             */
            static byte[] generateBytes(byte[] seed, int size) {
                Sha1Prng sPrng = new Sha1Prng();
                sPrng.setSeed(seed);
                byte[] output = new byte[size];

                sPrng.nextBytes2(output);
                return output;
            }

            /**
             * Starts in phase -1 with fixed starting values in the five chaining words and an
             * empty output buffer.
             */
            private Sha1Prng() {
                this.byteCount = 0L;
                this.blockCounter = 0L;
                this.phase = -1;
                this.state = new int[87];
                this.state[82] = 1732584193;
                this.state[83] = -271733879;
                this.state[84] = -1732584194;
                this.state[85] = 271733878;
                this.state[86] = -1009589776;

                this.stateCopy = new int[37];
                this.buffer = new byte[20];
                this.bufferPos = 20;
            }

            /**
             * Passes the inclusive end index length - 1 to addBytes, so the whole array is
             * absorbed.
             */
            private void update(byte[] newSeed) {
                addBytes(this.state, newSeed, 0, newSeed.length - 1);
                this.byteCount += (long) newSeed.length;
            }

            /**
             * Reseeding after output has started restores the chaining words saved when generation
             * began; an empty seed changes only the phase.
             */
            private void setSeed(byte[] seed) {
                if (seed == null) {
                    throw new NullPointerException("seed == null");
                } else {
                    if (this.phase == 2) {
                        System.arraycopy(this.stateCopy, 0, this.state, 82, 5);
                    }
                    this.phase = 1;
                    if (seed.length != 0) {
                        this.update(seed);
                    }

                }
            }

            /**
             * Expands the 16 message words into the 80-word schedule, runs 80 rounds in four
             * groups of 20, each group with its own mixing function and constant, then adds the
             * result into the chaining words in slots 82 to 86.
             */
            private static void transform(int[] state) {
                int a = state[82];
                int b = state[83];
                int c = state[84];
                int d = state[85];
                int e = state[86];

                int t;
                // Each new word is the XOR of the words 3, 8, 14 and 16 places back, rotated left
                // by one bit.
                for (t = 16; t < 80; ++t) {
                    int temp2 = state[t - 3] ^ state[t - 8] ^ state[t - 14] ^ state[t - 16];
                    state[t] = temp2 << 1 | temp2 >>> 31;
                }

                for (t = 0; t < 20; ++t) {
                    // Each round rotates a left by 5 and b left by 30 and shifts the five working
                    // words down by one place.
                    int temp21 = (a << 5 | a >>> 27) + ((b & c) + (~b & d)) + e + state[t] + 1518500249;
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp21;
                }

                for (t = 20; t < 40; ++t) {
                    int temp22 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + state[t] + 1859775393;
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp22;
                }

                for (t = 40; t < 60; ++t) {
                    int temp23 = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + state[t] - 1894007588;
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp23;
                }

                for (t = 60; t < 80; ++t) {
                    int temp24 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + state[t] - 899497514;
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp24;
                }

                // Adding into the saved words, not replacing them, lets each transform build on
                // every block absorbed before it.
                state[82] += a;
                state[83] += b;
                state[84] += c;
                state[85] += d;
                state[86] += e;
            }

            /**
             * Packs bytes from offset to end, inclusive, big-endian into the message words,
             * starting at the byte position in state[81] and running transform whenever 16 words
             * are full. Example from an empty block: 5 bytes fill word 0, put the fifth byte in
             * the top of word 1, and set state[81] to 5.
             */
            private static void addBytes(int[] state, byte[] bytes, int offset, int end) {
                int bufferByteCount = state[81] & 3;
                int wordPos = state[81] >> 2;
                // The new position is (old position + byte count) mod 64, for example (60 + 8) &
                // 0x3f = 4.
                int remaining = (state[81] + end - offset + 1) & 0x3f;
                state[81] = remaining;

                int count;
                // First completes a word that earlier calls left partly filled, shifting each byte
                // into the next lower byte position.
                if (bufferByteCount != 0) {
                    for (count = bufferByteCount; offset <= end && count < 4; ++offset) {
                        state[wordPos] |= (bytes[offset] & 255) << (3 - count << 3);
                        ++count;
                    }

                    if (count == 4) {
                        ++wordPos;
                        if (wordPos == 16) {
                            transform(state);
                            wordPos = 0;
                        }
                    }

                    if (offset > end) {
                        return;
                    }
                }

                // Then copies four bytes at a time into whole words, transforming whenever word 16
                // is reached.
                count = (end - offset + 1 >> 2);

                for (int t = 0; t < count; ++t) {
                    state[wordPos] = (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
                    offset += 4;
                    ++wordPos;
                    if (wordPos >= 16) {
                        transform(state);
                        wordPos = 0;
                    }
                }

                // A remainder of one to three bytes is left in the high bytes of the next word,
                // where the next call or nextBytes2 continues.
                count = end - offset + 1;
                if (count != 0) {
                    int word = (bytes[offset] & 255) << 24;
                    if (count != 1) {
                        word |= (bytes[offset + 1] & 255) << 16;
                        if (count != 2) {
                            word |= (bytes[offset + 2] & 255) << 8;
                        }
                    }

                    state[wordPos] = word;
                }

            }

            /**
             * On the first call after seeding it finishes the seed block with a zero fill and the
             * bit length, then repeatedly writes the block counter and a padding word after the
             * seed bytes, transforms, and copies out 20 bytes of chaining words. Example: 32
             * requested bytes take two passes, 20 bytes and then 12.
             */
            synchronized void nextBytes2(byte[] bytes) {
                if (bytes == null) {
                    throw new NullPointerException("bytes == null");
                } else {
                    // Computed from the byte position: 0 stays 0, and a position of 5 gives
                    // (5+7)>>2 = 3.
                    int exitCode = this.state[81] == 0?0:(this.state[81] + 7 >> 2);
                    if (this.phase == -1) {
                        throw new IllegalStateException("No seed supplied!");
                    } else {
                        int bytesCopied;
                        // Runs only once per seeding: it saves the chaining words and prepares the
                        // fixed part of the block.
                        if (this.phase == 1) {
                            System.arraycopy(this.state, 82, this.stateCopy, 0, 5);

                            for (bytesCopied = exitCode + 3; bytesCopied < 18; ++bytesCopied) {
                                this.state[bytesCopied] = 0;
                            }

                            // Example: a 20-byte seed gives 20*8 + 64 = 224.
                            long bitLength = (this.byteCount << 3) + 64L;
                            int offset;
                            // The length words go in slots 14 and 15 of this block when the
                            // position is below 48; otherwise they go into the second block kept
                            // in stateCopy.
                            if (this.state[81] < 48) {
                                this.state[14] = (int)(bitLength >>> 32);
                                this.state[15] = (int)(bitLength & -1L);
                            } else {
                                offset = 19;
                                this.stateCopy[offset] = (int)(bitLength >>> 32);
                                this.stateCopy[offset + 1] = (int)(bitLength & -1L);
                            }

                            this.bufferPos = 20;
                        }

                        this.phase = 2;
                        bytesCopied = 0;
                        if (bytes.length != 0) {
                            // Bytes left from an earlier call are used first; with a fresh
                            // instance bufferPos is 20 and nothing is copied.
                            int toCopy = Math.min(20 - this.bufferPos, bytes.length - bytesCopied);
                            if (toCopy > 0) {
                                System.arraycopy(this.buffer, this.bufferPos, bytes, bytesCopied, toCopy);
                                this.bufferPos += toCopy;
                                bytesCopied += toCopy;
                            }

                            if (bytesCopied < bytes.length) {
                                int shiftIndex = this.state[81] & 3;

                                while (true) {
                                    if (shiftIndex == 0) {
                                        this.state[exitCode] = (int)(this.blockCounter >>> 32);
                                        this.state[exitCode + 1] = (int)(this.blockCounter & -1L);
                                        this.state[exitCode + 2] = PAD_BITS[0];
                                    } else {
                                        this.state[exitCode] |= (int)(this.blockCounter >>> LONG_SHIFT_HIGH[shiftIndex] & (long)MASKS[shiftIndex]);
                                        this.state[exitCode + 1] = (int)(this.blockCounter >>> LONG_SHIFT_LOW[shiftIndex] & -1L);
                                        this.state[exitCode + 2] = (int)(this.blockCounter << LEFT_SHIFTS[shiftIndex] | (long)PAD_BITS[shiftIndex]);
                                    }

                                    // Above position 48 the block has no room left, so words 16
                                    // and 17 are saved into the second block before the transform
                                    // overwrites them.
                                    if (this.state[81] > 48) {
                                        this.stateCopy[5] = this.state[16];
                                        this.stateCopy[6] = this.state[17];
                                    }

                                    transform(this.state);
                                    // In that case the second block is transformed too, and the
                                    // main block's words are put back afterwards for the next
                                    // pass.
                                    if (this.state[81] > 48) {
                                        System.arraycopy(this.state, 0, this.stateCopy, 21, 16);
                                        System.arraycopy(this.stateCopy, 5, this.state, 0, 16);
                                        transform(this.state);
                                        System.arraycopy(this.stateCopy, 21, this.state, 0, 16);
                                    }

                                    ++this.blockCounter;
                                    byte offset1 = 0;

                                    // The five chaining words become the 20 output bytes, high
                                    // byte first.
                                    for (int t = 0; t < 5; ++t) {
                                        int word = this.state[t + 82];
                                        this.buffer[offset1] = (byte)(word >>> 24);
                                        this.buffer[offset1 + 1] = (byte)(word >>> 16);
                                        this.buffer[offset1 + 2] = (byte)(word >>> 8);
                                        this.buffer[offset1 + 3] = (byte)word;
                                        offset1 += 4;
                                    }

                                    this.bufferPos = 0;
                                    // Copies up to 20 bytes; the loop returns as soon as the
                                    // request is filled, so a 16-byte request uses one pass and a
                                    // 24-byte one uses two.
                                    int count = Math.min(20, bytes.length - bytesCopied);
                                    if (count > 0) {
                                        System.arraycopy(this.buffer, 0, bytes, bytesCopied, count);
                                        bytesCopied += count;
                                        this.bufferPos += count;
                                    }

                                    if (bytesCopied >= bytes.length) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}

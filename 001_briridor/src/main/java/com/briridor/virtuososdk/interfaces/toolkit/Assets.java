package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.AssetPermissionResponse;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadStartPermissionRequest;
import com.briridor.virtuososdk.backplane.DownloadsRemovedRequest;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.autodownload.VirtuosoPlaylistManager;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.client.database.Extensions;
import com.briridor.virtuososdk.command.DeleteAllCommand;
import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.FileUtilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Named;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/** Primary implementation of the asset manager interface */
public class Assets implements IInternalAssetManager {

    /** Scheme prefix of the content provider URIs */
    private final static String CONTENT_PREFIX = "content://";
    private final static String CONTENT_ENDPOINT = "/content";
    static final String BASE_CONTENT_FOR_AUTHORITY(String auth) {
        return CONTENT_PREFIX + auth;
    }

    /**
     * A String that can occur in the middle of a url that we can swap for an in app ip address.
     * Be sure that you substitute for it before you send it to the player.
     */
    public final static String REPLACE_LOCAL_HOST = "{{REPLACE_WITH_LOCALHOST_PATH}}";

    /**
     * For the adapter to handle the local host we suggest that you substitute the actual base
     * url for the server in place of the regex in REPLACE_LOCAL_HOST_REGEX
     */
    public final static String REPLACE_LOCAL_HOST_REGEX = "..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..";

    public final static String HANDLED_LOG_STRING = "Exception is gracefully handled.  Logging for tracking purposes.";

    private static final int MAX_CONCURRENT_PARSERS = 1;

    private final String mAuthority;
    private final Context mContext;
    private final Queue mQueue;
    private final Downloaded mDownloaded;
    private final Expired mExpired;
    private final Deferred mDeferred;
    private ParserQueue mParserQueue = null;
    private final DeferredFeedFiles mDeferredFeedFiles;
    private final ManagedFeedFiles mManagedFeedFiles;
    private final Feeds mFeeds;
    private final IEventInstance mEventInstance;
    private final IInternalBackplaneSettings mBackplaneSettings;
    private final IInternalSettings mSettings;
    private final IRegistryInstance mRegistry;
    private IEngVAdManager mAdManager;
    private IParsingServiceManager mParsingServiceManager;

    @Inject
    public Assets(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority,
                  IInternalSettings settings, IInternalBackplaneSettings backplaneSettings,
                  IRegistryInstance registry, IEventInstance eventInstance, IParsingServiceManager parserService,
                  IEngVAdManager adManager) {
        super();
        mAuthority = authority;
        mContext = context;
        mQueue = new Queue(this, eventInstance);
        mDownloaded = new Downloaded();
        mExpired = new Expired();
        mDeferred = new Deferred();
        mDeferredFeedFiles = new DeferredFeedFiles();
        mManagedFeedFiles = new ManagedFeedFiles();
        mFeeds = new Feeds();
        mEventInstance = eventInstance;
        mBackplaneSettings = backplaneSettings;
        mSettings = settings;
        mRegistry = registry;
        mParsingServiceManager = parserService;
        mAdManager = adManager;
    }

    private final Uri INTERNAL_CONTENT_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/internal/root");
    }

    @Override
    public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX + mAuthority + "/assets/root"); }

    private final Uri CONTENT_INSERTION_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT);
    }

    private final Uri CONTENT_DELETION_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/assets/delete");
    }

    private final Uri CONTENT_EXPIRE_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/assets/expire");
    }

    private final Uri CONTENT_CLIENTUPDATE_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/assets/update");
    }

    private final Uri CONTENT_INTERNALUPDATE_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/internal/update");
    }

    private final Uri CONTENT_SILENTUPDATE_URI() {
        return Uri.parse(CONTENT_PREFIX + mAuthority + "/internal/silentupdate");
    }

    /**
     * Static so it can be built from an authority string alone, without an Assets instance.
     */
    static final Uri CONTENT_PARSER_UPDATE_URI(String authority) {
        return Uri.parse(CONTENT_PREFIX + authority + "/internal/parserupdate");
    }

    /**
     * Requests a deletion with a reason code. The provider endpoint does the work; this method
     * only passes the reason along.
     */
    private void delete(Context c, int id, int deletion_reason) {
        if (Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) { Log.i("requesting delete on " + id); }
        // the playlists holding the asset hear of the deletion (a completed one moves them on)
        IAsset gone = (IAsset) get(id);
        if (gone != null)
            ((VirtuosoPlaylistManager) getPlaylistManager()).processDeletedAsset(gone.getAssetId(),
                    gone.getDownloadStatus() == Common.AssetStatus.DOWNLOAD_COMPLETE, gone.getFirstPlayTime(),
                    gone.getDownloadStatus() == Common.AssetStatus.EXPIRED);
        ContentValues values = new ContentValues();
        values.put("delete_reason", deletion_reason);
        c.getContentResolver().update(ContentUris.withAppendedId(CONTENT_DELETION_URI(), id), values, null, null);
        // After a delete, ask the service to process deferred subscriptions.
        Bundle data = new Bundle();
        data.putString("com.briridor.virtuososdk.client.pckg", mAuthority);
        String action = mAuthority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS";
        // The broadcast is sent whether or not the deletion update matched a row. The action is
        // prefixed by the authority, for example
        // "auth.virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS".
        CommonUtil.Broadcasts.sendBroadcast(action, data, VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Returns true only if at least one row changed. Provider exceptions are logged and reported
     * as false.
     */
    private boolean update(Uri uri, ContentValues values)
    {
        int updated = 0;

        try {
            updated = mContext.getContentResolver().update(uri, values, null, null);
        } catch (Exception e)
        {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d(HANDLED_LOG_STRING, e); }
        }
        return (updated > 0);
    }

    /** Retrieve a list of IIdentifier objects from a cursor retriever, in pages of 250 rows
     *
     * @param retriever the connector to the cursor generator
     */
    private List<IIdentifier> getList(IAssetProvider retriever, String ordering)
    {
        List<IIdentifier> vi_list = new ArrayList<>();
        int offset = 0;
        int limit = 250;

        String q = ordering;

        // A null or empty ordering falls back to id order, so get(int) and get(String) can pass
        // null and still get a well formed LIMIT clause.
        if (TextUtils.isEmpty(ordering)) {
            q = "_id ASC";
        }

        q += " LIMIT ";

        String actual_limit = "";
        actual_limit+=offset;
        actual_limit+=", ";
        actual_limit+=limit;

        Cursor c = null;
        try
        {
            c = retriever.getCursor(null, null, null, q + actual_limit);
            while (c != null && c.getCount() > 0)
            {
                Log.dev(IAssetProvider.class.getName(), "retrieving paged results: [" + c.getCount() + ", " + actual_limit + "]");
                if (c.moveToFirst())
                {
                    do
                    {
                        // hydrate returns null for an unknown content type, and that null is added
                        // as it is, so callers may find null entries in the list.
                        vi_list.add(hydrate(c));
                    } while (c.moveToNext());
                }
                offset+=limit;
                actual_limit = "";
                actual_limit+=offset;
                actual_limit+=", ";
                actual_limit+=limit;
                // Each page's cursor is closed before the next query. Only the last open cursor is
                // left for the finally block.
                c.close();
                c = null;
                c = retriever.getCursor(null, null, null, q + actual_limit);
            }
        } catch (Exception e)
        {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d(HANDLED_LOG_STRING, e); }
        }
        finally
        {
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return vi_list;
    }


    /** Hydrates a cursor response into an identifier.  The cursor must be pointing at
     * valid data.
     *
     * @param c the cursor
     * @return the converted identifier, or null for an unknown content type
     */
    private static IIdentifier hydrate(Cursor c)
    {
        // content type 1 is a single file, 4 a segmented asset
        int type = c.getInt(c.getColumnIndex("contentType"));
        if (type ==1)
        {
            return InterfaceFactory.virtuosoFile(c);
        }
        else if (type== 4)
        {
            return InterfaceFactory.virtuosoSegmented(c);
        }
        else
        {
            Log.e("Unknown identifier type " + type);
        }
        return null;
    }

    /**
     * Inserts a new asset row and gives the asset its database id. On success the id is set on the
     * asset; callers use that, not the return value. A null insertion URI throws
     * AssetCreationFailedException and leaves the id unset.
     */
    private boolean create(IEngVAsset asset) throws AssetCreationFailedException
    {
        ((IEngVIdentifier) asset).setClientProviderAuth(mAuthority);
        // The file path is generated before the row exists, so it depends only on the asset, the
        // settings and the registry, not on the database id.
        String path = FileUtilities.generateFilePath(asset, mSettings, mRegistry, mContext);

        // Segmented assets (type 4) get a base directory, status -3 and pending false. Files (type
        // 1) get a single file path. Other types get neither.
        if (((IIdentifier) asset).getType() == 4) {
            ((IEngVSegmentedFile)asset).setLocalBaseDir(path);
            asset.internalUpdateDownloadStatus(-3);
            asset.setPending(false);
        } else if (((IIdentifier) asset).getType() == 1) {
            ((IEngVFile) asset).setFilePath(path);
        }

        // Times are stored in whole seconds. For example 12,345,678 ms gives 12,345.
        long now = new Date().getTime() / 1000L;
        ((IAsset) asset).setStartWindow(now);
        ((IAsset) asset).setEndWindow(Long.MAX_VALUE);
        ((IAsset) asset).setEad(mBackplaneSettings.getExpiryAfterDownload ());
        ((IAsset) asset).setEap(mBackplaneSettings.getExpiryAfterPlay ());

        // The content values are taken after the windows and expiry values are set, so they are
        // stored with the row.
        ContentValues values = getAssetContentValues(asset);
        values.put("modifyTime", now);
        values.put("creationTime", now);

        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("inserting into db:  " + ((IIdentifier) asset).getUuid()); }

        Uri uri = mContext.getContentResolver().insert(CONTENT_INSERTION_URI(), values);

        if (uri != null)
        {
            // The new row's id is the second path segment of the returned URI. For example
            // ".../content/42" gives segments ["content", "42"], so the id is 42. A non-numeric
            // segment throws NumberFormatException.
            int id = Integer.parseInt(uri.getPathSegments().get(1));
            // Expiry is rescheduled as soon as the row exists, because the new windows may bring
            // the next expiry forward.
            ExpiryWorker.scheduleNextExpiry(mContext);
            ((IEngVIdentifier) asset).setId(id);
        }
        else
        {
            throw new AssetCreationFailedException("DB creation error");
        }
        return false;
    }

    /**
     * Engine assets supply their own full values. Other assets get a value set built from their
     * public getters, with segment fields added for segmented ones. A null asset yields empty
     * values.
     */
    private ContentValues getAssetContentValues(IAsset asset) {
        ContentValues cv;
        if (asset instanceof IEngVAsset) {
            cv = ((IEngVAsset) asset).getContentValues();
        } else {
            cv = new ContentValues();
            if (asset != null) {
                cv.put("firstPlayTime", asset.getFirstPlayTime());
                cv.put("description", asset.getMetadata());
                cv.put("startWindow", asset.getStartWindow());
                cv.put("ead", asset.getEad());
                cv.put("eap", asset.getEap());
                cv.put("endWindow", asset.getEndWindow());
                cv.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
                cv.put("assetDownloadLimit", asset.getAssetDownloadLimit());

                if (asset instanceof ISegmentedAsset) {
                    ISegmentedAsset sa = (ISegmentedAsset) asset;
                    cv.put("bitrate", sa.getBitRate());
                    cv.put("audio_bitrate", sa.getAudioBitRate());
                    cv.put("targetDuration", sa.getTargetDuration());
                    cv.put("hlsFragmentCount", sa.getTotalSegments());
                    cv.put("assetDownloadLimit", asset.getAssetDownloadLimit());
                    cv.put("fastplay", ((IAsset) sa).usesFastPlay());
                }
            }
        }
        return cv;
    }

    /** Base asset provider whose methods all return null; anonymous subclasses override the
     * query that they need for use with {@link #getList(IAssetProvider, String)}.
     */
    private class CursorRetriever implements IAssetProvider {

        @Override
        public Cursor getCursor() {
            return null;
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return null;
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
            return null;
        }

        @Override
        public Uri CONTENT_URI() {
            return null;
        }
    }

    @Override
    public IQueue getQueue() {
        return mQueue;
    }

    @Override
    public IAssetProvider getDownloaded() {
        return mDownloaded;
    }

    /**
     * Created lazily on first use. The second null check under the lock stops two threads from
     * each creating a ParserQueue.
     */
    @Override
    public IAssetProvider getParserQueue() {
        if (mParserQueue == null) {
            synchronized (this) {
                if (mParserQueue == null) {
                    mParserQueue = new ParserQueue();
                }
            }
        }
        return mParserQueue;
    }

    @Override
    public IAssetProvider getExpired() {
        return mExpired;
    }

    @Override
    public IAssetProvider getDeferred() {
        return mDeferred;
    }

    @Override
    public DeferredFeedFiles getDeferredFeedFiles() {
        return mDeferredFeedFiles;
    }

    @Override
    public IInternalQueue getDownloadQueue() {
        return mQueue;
    }

    /** Queries all rows of the content table.
     * @return a cursor over all rows ordered by id
     */
    public Cursor all()
    {
        return mContext.getContentResolver().query(Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT), null, null, null, "_id ASC");
    }

    /** Gets the count of rows in the internal table, not the restricted row count on the interface
     * @return The number of rows in the internal assets table
     */
    public int getInternalCount() {
        int count = 0;
        Cursor result = null;
        try {
            result = mContext.getContentResolver().query(Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT), new String[]{"_id"}, null, null, null);
            if (result != null) {
                count = result.getCount();
            }
        } finally {
            if (result != null && !result.isClosed()) {
                result.close();
            }
        }
        return count;
    }

    /** Returns a list of the asset ids associated with every asset that is currently stored
     * in the content table.
     * @param duplicates Set to true if you wish to include all versions of multi-copies in the returned list
     * @return a list of the asset ids associated with currently controlled files.
     */
    @Override
    public List<String> getCurrentAssets(boolean duplicates) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT), new String[]{"assetId"}, null, null, null);
            if (c != null) {
                int iidx = c.getColumnIndex("assetId");
                String aid;
                while (c.moveToNext()) {
                    aid = c.getString(iidx);
                    // Without duplicates, the first occurrence of each asset id keeps its place in
                    // the list. The contains check makes this quadratic in the row count.
                    if (!duplicates) {
                        if (!list.contains(aid)) {
                            list.add(aid);
                        }
                    } else {
                        list.add(aid);
                    }
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }


    /** Returns a list of the asset ids of assets whose stored permission response permits them,
     * plus those without a stored permission response.  Returns an empty list when no permission
     * checks are configured.
     * @param duplicates Set to true if you wish to include all versions of multi-copies in the returned list
     * @return a list of permitted asset ids.
     */
    @Override
    public List<String> getPermittedAssets(boolean duplicates) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        // Permission results are only considered when the backplane feature is on and at least one
        // limit is above -1 or permission is always requested. Otherwise the list is empty, which
        // means nothing is reported as permitted.
        boolean testPermissions = !mBackplaneSettings.getBackplaneFeatureDisabled() && (( mBackplaneSettings.getMaxDownloadsPerAccount() > -1L) || (mBackplaneSettings.getMaxDownloadsPerAsset() > -1) || (mBackplaneSettings.getMaxCopiesPerAsset() > -1) || mSettings.alwaysRequestPermission());
        if (!testPermissions) { return list; }
        try {
            c = mContext.getContentResolver().query(Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT), new String[]{"assetId", "downloadPermissionResponse"}, null, null, null);
            if (c != null) {
                int iidx = c.getColumnIndex("assetId");
                int permidx = c.getColumnIndex("downloadPermissionResponse");
                String aid;
                IAssetPermission aperm;
                while (c.moveToNext()) {
                    aid = c.getString(iidx);
                    aperm = (IAssetPermission) Extensions.AssetCursorWrapper.getBase64DeserializedObject(c, permidx);
                    if (aperm != null) {
                        if (aperm.isPermitted()) {
                            if (!duplicates) {
                                if (!list.contains(aid)) {
                                    list.add(aid);
                                }
                            } else {
                                list.add(aid);
                            }
                        }
                    } else { // no permission response stored
                        // Rows with no stored response are always added, without the duplicate
                        // check, so such an id can appear more than once even when duplicates is
                        // false.
                        list.add(aid);
                    }
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    /** Writes the asset's values through the internal or the silent update endpoint */
    @Override
    public boolean updateFromEngine(IEngVAsset asset, boolean silent) {
        Uri uri = silent?CONTENT_SILENTUPDATE_URI():CONTENT_INTERNALUPDATE_URI();
        return update(ContentUris.withAppendedId(uri, ((IIdentifier) asset).getId()), asset.getContentValues());
    }

   /**
    * Parser writes have their own endpoint, built with the same authority as every other URI here.
    */
   @Override
   public boolean updateFromParser(IEngVAsset asset)
    {
        return update(ContentUris.withAppendedId(CONTENT_PARSER_UPDATE_URI(mAuthority), ((IIdentifier) asset).getId()), asset.getContentValues());
    }

    @Override
    public long usedMBStorage() {
        // Converts the byte total to megabytes and truncates the fraction.
        return (long)CommonUtil.toMbytes(usedBytesStorage());
    }

    /**
     * Sums currentSize over the rows visible through CONTENT_URI(). If a query or read fails, the
     * sum gathered up to that point is returned.
     */
    @Override
    public double usedBytesStorage() {
        double size = 0;
        Cursor c = null;
        try {
            c = getCursor(new String[] {"currentSize"} , null, null);
            if (c != null && c.moveToFirst()){
                do {
                    long s = c.getLong(0);
                    size += s;
                }while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Caught exception while fetching total disk usage size: " + e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return size;
    }

    /** Lists the rows of the content table without any filtering.
     * @return the list of actual row representations in the database.
     */
    public List<IIdentifier> listAll() {
        return getList(new CursorRetriever() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                return mContext.getContentResolver().query(Uri.parse(CONTENT_PREFIX + mAuthority + CONTENT_ENDPOINT), null, null, null, sort);
            }
        }, "_id ASC");
    }

    /** Returns the assets from the internal root endpoint ordered by creation time.
     * @return a non-null list of found entities
     */
    @Override
    public List<IIdentifier> getList() {

        return getList(new CursorRetriever() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                return mContext.getContentResolver().query(INTERNAL_CONTENT_URI(), null, null, null, sort);
            }
        }, "creationTime ASC");
    }

    /** Returns the number of rows visible through {@link #CONTENT_URI()}.
     * @return the count of assets
     */
    public int getCount() {
        int count = 0;
        Cursor result = null;
        try {
            result = getCursor(new String[] {"_id"}, null, null);
            if (result != null) {
                count = result.getCount();
            }
        } finally {
            if (result != null && !result.isClosed()) {
                result.close();
            }
        }
        return count;
    }
    /** Authority specific cursor retrieval for the full list of assets.
     * @return An authority specific cursor for retrieving assets from the content controller.
     */
    @Override
    public Cursor getCursor() {
        return getCursor(null, null, null, null);
    }

    /** Authority specific cursor retrieval for the full list of assets using a query
     *
     * @param projection projection columns to map to query result
     * @param selection query matched to result column names
     * @param selectionArgs arguments for query parameters
     * @return An authority specific cursor for retrieving assets from the content controller.
     */
    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
        return getCursor(projection, selection, selectionArgs, null);
    }

    /** Authority specific cursor retrieval for the full list of assets using a query and an ordering
     *
     * @param projection projection columns to map to query result
     * @param selection query matched to result column names
     * @param selectionArgs arguments for query parameters
     * @param sortOrder sort order indicator
     * @return An authority specific cursor for retrieving assets from the content controller.
     */
    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri uri = CONTENT_URI();
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        // The notification URI lets observers of the returned cursor see changes made through this
        // URI. The caller must close the cursor.
        c.setNotificationUri(cr, uri);
        return c;
    }

    @Override
    public ManagedFeedFiles getManagedFeedFiles() {
        return mManagedFeedFiles;
    }

    @Override
    public Feeds getFeeds() {
        return mFeeds;
    }



    /** Retrieves an asset by its database id.
     * @param id the database id of the asset being selected
     * @return the asset, or null if not found
     */
    @Override
    public IIdentifier get(final int id)
    {
        List<IIdentifier> vi_list = getList(new CursorRetriever() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                return mContext.getContentResolver().query(
                        ContentUris.withAppendedId(Uri.parse(BASE_CONTENT_FOR_AUTHORITY(mAuthority) + CONTENT_ENDPOINT),id),
                        projection, selection, selectionArgs, sort);
            }
        }, null);
        if (!vi_list.isEmpty())
        {
            return vi_list.get(0);
        }
        else
        {
            return null;
        }
    }

    /** Retrieves an asset by its uuid.
     * @param uuid the universally unique identifier of the asset being selected
     * @return the asset, or null if not found
     */
    @Override
    public IIdentifier get(final String uuid)
    {
        List<IIdentifier> vi_list = getList(new CursorRetriever() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                return mContext.getContentResolver().query(
                        Uri.parse(BASE_CONTENT_FOR_AUTHORITY(mAuthority) + CONTENT_ENDPOINT + "/cid/" + uuid),
                        projection, selection, selectionArgs, sort);
            }
        }, null);
        if (!vi_list.isEmpty())
        {
            return vi_list.get(0);
        }
        else
        {
            return null;
        }
    }

    @Override
    public List<IIdentifier> getByAssetId(final String assetId)
    {
        return getList(new CursorRetriever() {
            @Override
            public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                ContentResolver cr = mContext.getContentResolver();
                Uri uri = Uri.parse(BASE_CONTENT_FOR_AUTHORITY(mAuthority) + CONTENT_ENDPOINT);
                return cr.query(uri,
                        projection, "assetId=?", new String[] {assetId}, sort);
            }
        }, "creationTime ASC");
    }

    @Override
    public IEngVAdManager getAdManager() {
        return mAdManager;
    }

    /** Creates a non-segmented asset in the database and records a download requested event.
     * @param assetUrl the direct download URL of the server used to download this file.
     * @param assetId the application specific identifier of the asset
     * @param mimeType the mime type of the file
     * @param metadata String free form metadata that can be associated with this asset
     * @return the file represented by this asset if creation was successful, otherwise null
     */
    @Override
    public IFile createFileAsset(String assetUrl, String assetId, String mimeType, String metadata) {
        // Size -1.0 is passed when the asset is created. On a creation failure this returns null
        // and records no event.
        IFile f = InterfaceFactory.virtuosoFile(assetUrl, assetId, -1.0, mimeType, metadata);
        try {
            create((IEngVAsset) f);
        } catch (AssetCreationFailedException e) {
            f = null;
        }

        if (f != null) {
            IEngVAsset a = (IEngVAsset) f;
            IEngVEvent evt = InterfaceFactory.virtuosoEvent("download_requested");
            evt.setCustom();
            evt.setAssetId(((IAsset) a).getAssetId());
            evt.setAssetUuId(((IIdentifier) a).getUuid());
            HashMap<String, String> data = new HashMap<>();
            String ads_required = "ads_required";
            // Only an adSupport of 0 is reported as "NO". Every other value is reported as "YES".
            data.put(ads_required, a.adSupport() == 0 ? "NO" : "YES");
            LanguageSettings settings = mSettings.getLanguageSettings();
            // Reasons: not auto created gives "user"; auto created with no feed uuid gives "push";
            // auto created with a feed gives "subscription" plus the feed uuid.
            if (a.autoCreated()) {
                if (TextUtils.isEmpty(a.feedUuid())) {
                    data.put("asset_creation_reason", "push");
                } else {
                    data.put("asset_creation_reason", "subscription");
                    data.put("asset_subscription_id", a.feedUuid());
                }
            } else {
                data.put("asset_creation_reason", "user");
            }
            String acstring = "asset_audio_codecs";
            String[] codecs = mSettings.getAudioCodecsToDownload();
            // Codecs are joined with commas. For example {"aac", "ac3"} gives "aac,ac3". A null or
            // empty list is reported as "All".
            if (codecs != null && codecs.length > 0) {
                data.put(acstring, TextUtils.join(",", codecs));
            } else {
                data.put(acstring, "All");
            }
            String aalstring = "asset_audio_languages";
            if (settings.hasAudioLanguagesConfigured()) {
                data.put(aalstring, TextUtils.join(",", settings.getConfiguredAudioLanguages()));
            } else {
                data.put(aalstring, "All");
            }
            String acstring_lang = "asset_cc_languages";
            if (settings.hasCCLanguagesConfigured()) {
                data.put(acstring_lang, TextUtils.join(",", settings.getConfiguredCCLanguages()));
            } else {
                data.put(acstring_lang, "All");
            }
            // Non-segmented assets have no bitrate choice, so fixed values are reported: requested
            // 0 and selected -1.
            data.put("asset_protection_type", "Passthrough");
            data.put("asset_request_audio_bitrate", "0");
            data.put("asset_request_video_bitrate", "0");
            data.put("asset_selected_audio_bitrate", "-1");
            data.put("asset_selected_video_bitrate", "-1");
            data.put("asset_type", "NonSegmented");
            String eadstring = "asset_expiryAfterDownload";
            // Long.MAX_VALUE means no limit and is reported as "-1". Any other value is reported
            // in full as a decimal string.
            if (((IAsset) a).getEad() != Long.MAX_VALUE) {
                data.put(eadstring, "" + ((IAsset) a).getEad());
            } else {
                data.put(eadstring, "-1");
            }
            String eapstring = "asset_expiryAfterPlay";
            if (((IAsset) a).getEap() != Long.MAX_VALUE) {
                data.put(eapstring, "" + ((IAsset) a).getEap());
            } else {
                data.put(eapstring, "-1");
            }
            // The expiry date is left out of the event when there is no end window.
            if (((IAsset) a).getEndWindow() != Long.MAX_VALUE) {
                data.put("asset_expiry_date", "" + ((IAsset) a).getEndWindow());
            }
            evt.setData(data);
            // The event is saved straight away through the authority, not added to the event
            // instance.
            evt.save(mContext, mAuthority);
        }

        return f;
    }

    /** Creates a file asset from the builder's params and queues it when they ask for it. */
    @Override
    public IFile createFileAsset(FileAssetBuilder.FileAssetParams params) {
        URL url = params.getFileUrl();
        IFile f = createFileAsset(url == null ? null : url.toString(), params.getAssetId(), params.getMimeType(), params.metadata);
        if (f != null && params.addToQueue()) {
            mQueue.add(f);
        }
        return f;
    }

    private VirtuosoPlaylistManager mPlaylistManager;

    /** The playlist manager over this authority, made on first use and joined to this asset manager. */
    @Override
    public synchronized IPlaylistManager getPlaylistManager() {
        if (mPlaylistManager == null) {
            mPlaylistManager = new VirtuosoPlaylistManager(mContext, mAuthority, mParsingServiceManager, new VirtuosoDIClockHelper().getClock());
            mPlaylistManager.setAssetManager(this);
        }
        return mPlaylistManager;
    }

    /** Deletes each asset as {@link #delete(IAsset)} does.
     * @return the uuids of the deleted assets, comma separated
     */
    @Override
    public String deleteAssets(List<IAsset> assets) {
        List<String> uuids = new ArrayList<>();
        for (IAsset asset : assets) {
            delete(asset);
            uuids.add(asset.getUuid());
        }
        return TextUtils.join(",", uuids);
    }

    /** Creates an empty HLS segmented asset without a manifest URL.
     * @param id the application specific identifier of the asset
     * @param metadata application specific information relating to the asset
     * @return the objects representation of the segmented media, or null if creation failed
     */
    @Override
    public ISegmentedAsset createSegmentedAsset(String id, String metadata) {
        ISegmentedAsset sa = null;
        try {
            sa = createHLSSegmentedAsset(id, null, metadata, true, true, false, 0, 0);
        } catch (AssetCreationFailedException e){}
        return sa;
    }

    /** Creates an MPEG Dash asset from a manifest URL and the other required params.
     * Blocks until the manifest is parsed.
     * @param url the manifest URL
     * @param video_bitrate the desired video bit rate
     * @param audio_bitrate the desired audio bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     * @return The asset or null if an error.
     */
    @Deprecated
    @Override
    public ISegmentedAsset createMPDSegmentedAsset(URL url, int video_bitrate, int audio_bitrate, final String assetId, String metadata, boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        return createMPDSegmentedAsset(
                new MPDAssetBuilder()
                        .assetId(assetId)
                        .desiredVideoBitrate(video_bitrate)
                        .desiredAudioBitrate(audio_bitrate)
                        .manifestUrl(url)
                        .addToQueue(enqueue)
                        .withMetadata(metadata)
                        .withPermissionObserver(assetPermissionObserver)
                        .build());
    }

    /**
     * Creates an MPEG Dash asset and blocks until the manifest is parsed.  Must not be called
     * from the main thread.
     *
     * @param params the parameters for this asset @see {@link MPDAssetBuilder}
     * @return The asset or null if an error.
     */
    @Override
    public ISegmentedAsset createMPDSegmentedAsset(MPDAssetBuilder.MPDAssetParams params) {
        ISegmentedAsset returnVal = null;

        // Parsing uses the network and the call blocks, so calling this from the main thread
        // throws instead of running.
        if (!CommonUtil.runningOnMainThread()) {
            ResultHolder r = new ResultHolder();
            CountDownLatch signal = new CountDownLatch(1);
            try {
                // the blocking observer releases the latch when parsing completes
                AddAssetProcessor.executeProcessor(
                        new MPDAssetBuilder(params)
                                .assetObserver(new BlockingSegmentedAssetParserObserver(r, signal))
                                .build(), this, mParsingServiceManager);
                // The wait has no timeout. It returns only after the observer's complete() counts
                // the latch down or the thread is interrupted.
                signal.await();
            } catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    Log.d("Exception in createMPDSegmentedAsset: This exception is handled and reported for the sake of tracking.", ex);
                }
                // The latch is released on failure so no other waiter on it stays blocked. The
                // result is whatever the observer stored, usually null.
                signal.countDown();
            }
            // Reading r.vi after await() is safe across threads because the latch orders the
            // observer's write before this read.
            if(r.vi != null){
                returnVal = (ISegmentedAsset)r.vi;
            }
        } else {
            throw new RuntimeException("createMPDSegmentedAsset must be called from a background thread as it both does network processing and blocks the thread until mainfest parsing is comleted");
        }
        return returnVal;
    }

    /**
     * Creates an HLS segmented asset and blocks until the manifest is parsed.  Must not be called
     * from the main thread.
     * @param params the parameters for this asset @see {@link HLSAssetBuilder}
     * @return The asset or null if an error.
     */
    @Override
    public ISegmentedAsset createHLSSegmentedAsset(HLSAssetBuilder.HLSAssetParams params) {
        ISegmentedAsset returnVal = null;
        if (!CommonUtil.runningOnMainThread()) {
            ResultHolder r = new ResultHolder();
            CountDownLatch signal = new CountDownLatch(1);
            try {
                params = new HLSAssetBuilder(params)
                        .assetObserver(new BlockingSegmentedAssetParserObserver(r, signal))
                        .build();
                AddAssetProcessor.executeProcessor(params, this, mParsingServiceManager);
                signal.await();
            } catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    Log.d("Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", ex);
                }
                signal.countDown();
            }
            if(r.vi != null){
                returnVal = (ISegmentedAsset)r.vi;
            }
        } else {
            throw new RuntimeException("createHLSSegmentedAsset must be called from a background thread as it both does network processing and blocks the thread until mainfest parsing is comleted");
        }
        return returnVal;
    }

    /** Creates a Microsoft Smooth Streaming (HSS) segmented asset from a manifest URL and the
     * other required parameters.  Bitrates of zero or less are replaced by 1.  This method will
     * block until the manifest is parsed.
     * @param url the manifest URL
     * @param video_bitrate the desired video bit rate
     * @param audio_bitrate the desired audio bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     * @return The asset or null if an error.
     */
    @Deprecated
    @Override
    public ISegmentedAsset createHSSSegmentedAsset(URL url, int video_bitrate, int audio_bitrate, final String assetId, String metadata, boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        // Values of zero or less become 1. For example 0 or -5 both become 1.
        if(video_bitrate <= 0) video_bitrate =1; // bitrates must be positive
        if(audio_bitrate <= 0) audio_bitrate =1; // bitrates must be positive
        return createHSSSegmentedAsset(
                new HSSAssetBuilder()
                        .assetId(assetId)
                        .desiredVideoBitrate(video_bitrate)
                        .desiredAudioBitrate(audio_bitrate)
                        .manifestUrl(url)
                        .addToQueue(enqueue)
                        .withMetadata(metadata)
                        .withPermissionObserver(assetPermissionObserver)
                        .build());
    }


    /**
     * Creates a Microsoft Smooth Streaming (HSS) segmented asset, using the provided params object.
     * Blocks until the manifest is parsed.  Must not be called from the main thread.
     * @param params the parameters for this asset @see {@link HSSAssetBuilder}
     * @return The asset or null if an error.
     */
    @Override
    public ISegmentedAsset createHSSSegmentedAsset(HSSAssetBuilder.HSSAssetParams params) {
        ISegmentedAsset returnVal = null;

        if (!CommonUtil.runningOnMainThread()) {
            ResultHolder r = new ResultHolder();
            CountDownLatch signal = new CountDownLatch(1);
            try {
                params = new HSSAssetBuilder(params)
                        .assetObserver(new BlockingSegmentedAssetParserObserver(r, signal))
                        .build();
                AddAssetProcessor.executeProcessor(params, this, mParsingServiceManager);
                signal.await();
            } catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    Log.d("Exception in createHLSSegmentedAsset: This exception is handled and reported for the sake of tracking.", ex);
                }
                signal.countDown();
            }
            if (r.vi != null) {
                returnVal = (ISegmentedAsset) r.vi;
            }
        } else {
            throw new RuntimeException("createHSsSegmentedAsset must be called from a background thread as it both does network processing and blocks the thread until mainfest parsing is comleted");
        }
        return returnVal;
    }



    /** Creates an MPEG Dash segmented asset asynchronously.  Bitrates of zero or less are replaced by 1.
     * @param assetCreationObserver the callback which will receive the callback when the manifest loading completes
     * @param url the manifest URL
     * @param video_bitrate the desired video bit rate
     * @param audio_bitrate the desired audio bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     */

    @Deprecated
    @Override
    public void createMPDSegmentedAssetAsync(ISegmentedAssetFromParserObserver assetCreationObserver, URL url, int video_bitrate, int audio_bitrate, final String assetId, String metadata, final boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        if(video_bitrate <= 0) video_bitrate =1; // bitrates must be positive
        if(audio_bitrate <= 0) audio_bitrate =1; // bitrates must be positive
        createMPDSegmentedAssetAsync(
                new MPDAssetBuilder()
                        .assetId(assetId)
                        .manifestUrl(url)
                        .desiredVideoBitrate(video_bitrate)
                        .desiredAudioBitrate(audio_bitrate)
                        .addToQueue(enqueue)
                        .assetObserver(assetCreationObserver)
                        .withMetadata(metadata)
                        .withPermissionObserver(assetPermissionObserver)
                        .build());
    }

    /**
     * Returns at once. Results reach the observer set in params.
     */
    @Override
    public void createMPDSegmentedAssetAsync(MPDAssetBuilder.MPDAssetParams params) {
        AddAssetProcessor.executeProcessor(params, this, mParsingServiceManager);
    }

    /**
     * Creates an HLS segmented asset and blocks until the manifest is parsed.
     * @param url the manifest URL
     * @param bitrate the desired video bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param downloadEncryptionKeys whether encryption keys are downloaded
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     * @return The asset or null if an error.
     */
    @Deprecated
    @Override
    public ISegmentedAsset createHLSSegmentedAsset(URL url, int bitrate, final String assetId, String metadata, boolean downloadEncryptionKeys, boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        return createHLSSegmentedAsset(
                new HLSAssetBuilder()
                        .assetId(assetId)
                        .manifestUrl(url)
                        .desiredVideoBitrate(bitrate)
                        .addToQueue(enqueue)
                        .downloadEncryptionKeys(downloadEncryptionKeys)
                        .withPermissionObserver(assetPermissionObserver)
                        .withMetadata(metadata)
                        .build());
    }



    /**
     * Creates an HLS segmented asset asynchronously.  A negative bitrate is replaced by 1.
     * @param assetCreationObserver the callback which will receive the callback when the manifest loading completes
     * @param url the manifest URL
     * @param bitrate the desired video bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param downloadEncryptionKeys whether encryption keys are downloaded
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     */
    @Deprecated
    @Override
    public void createHLSSegmentedAssetAsync(ISegmentedAssetFromParserObserver assetCreationObserver, URL url, int bitrate, final String assetId, String metadata, boolean downloadEncryptionKeys, boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        // Only negative values are replaced, so a bitrate of 0 is passed through as 0. For example
        // -3 becomes 1.
        if(bitrate < 0) bitrate =1; // bitrate must not be negative
        createHLSSegmentedAssetAsync(
                new HLSAssetBuilder()
                        .assetId(assetId)
                    .manifestUrl(url)
                    .addToQueue(enqueue)
                    .downloadEncryptionKeys(downloadEncryptionKeys)
                    .desiredVideoBitrate(bitrate)
                    .assetObserver(assetCreationObserver)
                    .withPermissionObserver(assetPermissionObserver)
                    .withMetadata(metadata)
                    .build());
    }

    @Override
    public void createHLSSegmentedAssetAsync(HLSAssetBuilder.HLSAssetParams params) {
        AddAssetProcessor.executeProcessor(params, this, mParsingServiceManager);
    }


    /** Creates a Microsoft Smooth Streaming (HSS) segmented asset asynchronously.  Bitrates of
     * zero or less are replaced by 1.
     * @param assetCreationObserver the callback which will receive the callback when the manifest loading completes
     * @param url the manifest URL
     * @param video_bitrate the desired video bit rate
     * @param audio_bitrate the desired audio bit rate
     * @param assetId the application specific identifier of the asset.
     * @param metadata application specific information relating to the asset
     * @param enqueue if true the asset is added to the download queue
     * @param assetPermissionObserver Optional asset permission observer.
     */

    @Deprecated
    @Override
    public void createHSSSegmentedAssetAsync(ISegmentedAssetFromParserObserver assetCreationObserver, URL url, int video_bitrate, int audio_bitrate, final String assetId, String metadata, final boolean enqueue, @Nullable IQueue.IQueuedAssetPermissionObserver assetPermissionObserver) {
        if(video_bitrate <= 0) video_bitrate =1; // bitrates must be positive
        if(audio_bitrate <= 0) audio_bitrate =1; // bitrates must be positive
        createHSSSegmentedAssetAsync(
                new HSSAssetBuilder()
                        .assetId(assetId)
                        .manifestUrl(url)
                        .desiredVideoBitrate(video_bitrate)
                        .desiredAudioBitrate(audio_bitrate)
                        .addToQueue(enqueue)
                        .assetObserver(assetCreationObserver)
                        .withMetadata(metadata)
                        .withPermissionObserver(assetPermissionObserver)
                        .build());
    }


    @Override
    public void createHSSSegmentedAssetAsync(HSSAssetBuilder.HSSAssetParams params) {
        AddAssetProcessor.executeProcessor(params, this, mParsingServiceManager);
    }

    @Override
    public void delete(IAsset asset) {
        // A null asset is ignored. The other delete and expire entry points that take an asset
        // cast it without such a check.
        if (asset == null) return;

        delete(mContext, ((IIdentifier) asset).getId(), FileManager.DELETION_REASON_USER);
    }

    /** Writes the client editable fields of the asset to the content provider and reschedules
     * expiry on success.
     * @param asset the asset to update.
     * @return true if successful, false otherwise.
     */
    @Override
    public boolean update(IAsset asset)
    {
        if (asset != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("modifyTime", new Date().getTime() / 1000L);
            contentValues.put("description", asset.getMetadata());
            contentValues.put("endWindow", asset.getEndWindow());
            contentValues.put("startWindow", asset.getStartWindow());
            contentValues.put("eap", asset.getEap());
            contentValues.put("ead", asset.getEad());
            contentValues.put("customHeaders", CommonUtil.bundleToJsonString(asset.getCustomHeaders(), "headers"));
            contentValues.put("firstPlayTime", asset.getFirstPlayTime());
            contentValues.put("assetDownloadLimit", asset.getAssetDownloadLimit());
            contentValues.put("adSupport", asset.adSupport());
            Uri uri = ContentUris.withAppendedId(CONTENT_CLIENTUPDATE_URI(), ((IIdentifier) asset).getId());
            boolean success = update(uri, contentValues);
            // Expiry is rescheduled only after a successful write, since the windows or the expiry
            // values may have changed.
            if (success) {
                ExpiryWorker.scheduleNextExpiry(mContext);
            }
            return success;
        }
        return false;
    }

    @Override
    public void delete(int id) {
        delete(mContext, id, FileManager.DELETION_REASON_USER);
    }

    @Override
    public void remotedelete(IAsset asset) {
        delete(mContext, ((IIdentifier) asset).getId(), FileManager.DELETION_REASON_REMOTE);
    }

    @Override
    public void internalDelete(IAsset asset) {
        delete(mContext, ((IIdentifier) asset).getId(), FileManager.DELETION_REASON_INTERNAL);
    }

    @Override
    public void internalDelete(int asset) {
        delete(mContext, asset, FileManager.DELETION_REASON_INTERNAL);
    }


    @Override
    public void expire(IAsset asset) {
        if (asset == null) {
            return;
        }
        expire(((IIdentifier) asset).getId());

    }

    @Override
    public void expire(int id) {
        // Sends an empty value set. The expire endpoint decides what to change.
        mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_EXPIRE_URI(), id), new ContentValues(), null, null);
    }

    /** Delete all downloads from the downloader and content controller.
     */
    @Override
    public void deleteAll() {
        deleteAll(false);
    }

    /** Delete all downloads from the downloader and content controller, notifying flush
     * observers before and after.
     * @param switch_account passed on to the delete command.
     */
    @Override
    public void deleteAll(boolean switch_account) {
        // Observers get the flush notice before the delete command runs and the flush_complete
        // notice after execute() returns.
        mContext.getContentResolver().notifyChange(Uri.parse(CONTENT_PREFIX+mAuthority+"/downloads/flush"), null);
        new DeleteAllCommand(switch_account, mSettings).init(mContext, mAuthority).execute();
        mContext.getContentResolver().notifyChange(Uri.parse(CONTENT_PREFIX+mAuthority+"/downloads/flush_complete"), null);
    }

    @Override
    public void pauseDownload(IAsset asset) {
        if (asset != null) {
            int assetStatus = asset.getDownloadStatus();

            // Only these statuses can be paused. The asset is moved to status 9, which
            // resumeDownload later checks.
            if (assetStatus == -1 ||
                    assetStatus == 15 ||
                    assetStatus == 1 ||
                    assetStatus == 2 ||
                    assetStatus == 12 ||
                    assetStatus == 13) {

                mQueue.pause(((IIdentifier) asset).getId(), 9);
            } else {
                // From any other status the call is only logged, and nothing changes.
                if (Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) { Log.i("Pause download called on asset in invalid state " + Common.AssetStatus.AssetStatusToString(asset.getDownloadStatus())); }
            }
        }
    }

    @Override
    public void pauseDownload(int asset_id) {
        try {
            IIdentifier vi = get(asset_id);
            // An id with no matching row does nothing and throws nothing. Only exceptions during
            // lookup or pausing become IllegalArgumentException.
            if (vi != null && vi instanceof IAsset) {
                pauseDownload((IAsset)vi);
            }
        } catch (Exception e) {
            Log.w("Could not find asset matching id");
            throw new IllegalArgumentException("Could not find asset for id " + asset_id);
        }
    }

    @Override
    public void resumeDownload(IAsset asset) {
        if (asset != null) {
            // Only status 9, the value written by pauseDownload, is resumed.
            if (asset.getDownloadStatus() == 9) {
                boolean hasContent = asset.getCurrentSize() > 0;
                boolean hasPermission = (asset.getLastPermissionResponse() != null &&  asset.getLastPermissionResponse().isPermitted());
                hasContent = hasContent || hasPermission;
                // Status 1 if bytes were already downloaded or a stored permission is granted,
                // otherwise 15. For example currentSize 0 and no response gives 15; currentSize
                // 2048 gives 1.
                int newStatus = hasContent ? 1 : 15;
                mQueue.pause(((IIdentifier) asset).getId(), newStatus);
            } else {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) { Log.i("Resume download called on asset which is not in paused state : " + Common.AssetStatus.AssetStatusToString(asset.getDownloadStatus())); }
            }
        }
    }

    @Override
    public void resumeDownload(int asset_id) {
        try {
            IIdentifier vi = get(asset_id);
            if (vi != null && vi instanceof IAsset) {
                resumeDownload((IAsset)vi);
            }
        } catch (Exception e) {
            Log.w("Could not find asset matching id");
            throw new IllegalArgumentException("Could not find asset for id " + asset_id);
        }
    }

    @Override
    public boolean addPermissionsObserverForAsset(ISegmentedAsset asset, IQueue.IQueuedAssetPermissionObserver permissionsObserver) {
        // Only engine segmented files can be watched. Other asset types return false.
        if (asset instanceof IEngVSegmentedFile) {
            IEngVSegmentedFile eSeg = (IEngVSegmentedFile)asset;
            return mParsingServiceManager.addPermissionsObserverForAsset(eSeg, permissionsObserver);
        } else {
            Log.w("Asset passed to add permissions observer was an unsuitable type for monitoring");
        }
        return false;
    }

    @Override
    public boolean addParserObserverForAsset(ISegmentedAsset asset, ISegmentedAssetFromParserObserver segmentedAssetFromParserObserver){
        // Only engine segmented files can be watched. Other asset types return false.
        if (asset instanceof IEngVSegmentedFile) {
            IEngVSegmentedFile eSeg = (IEngVSegmentedFile)asset;
            return mParsingServiceManager.addParserObserverForAsset(eSeg, segmentedAssetFromParserObserver);
        } else {
            Log.w("Asset passed to add permissions observer was an unsuitable type for monitoring");
        }
        return false;
    }

    @Override
    public void recordOfflinePlay(IAsset asset) {
        if (asset != null) {
            ContentValues cv = new ContentValues();
            cv.put("assetId", asset.getAssetId());
            cv.put("uuid", ((IIdentifier) asset).getUuid());
            // The play is stored locally first. The worker sends pending view records later.
            mContext.getContentResolver().insert(AssetViewed.Columns.CONTENT_URI(mAuthority), cv);
            ScheduledRequestWorker.scheduleAssetViewedRequest(mContext);
        }
    }

    @Override
    public void recordOfflinePlay(int asset_id) {
        IIdentifier vi = get(asset_id);
        if (vi != null && vi instanceof IAsset) {
            recordOfflinePlay((IAsset)vi);
        }
    }

    @Override
    public VirtuosoSegmentedFile createHLSSegmentedAsset(String assetId, String assetUrl, String metadata, boolean downloadEncryptionKeys, boolean enqueue, boolean fastPlay, int adSupportType, int targetBandwidth)
            throws AssetCreationFailedException {
        VirtuosoSegmentedFile vsf = VirtuosoSegmentedFile.hlsSegmentedFile(assetId, metadata, downloadEncryptionKeys, enqueue);
        if (assetUrl != null) {
            vsf.setAssetUrl(assetUrl);
        }
        vsf.setUseFastPlay(fastPlay);
        vsf.setAdSupport(adSupportType);
        // The fast play event is added before create(), so it is recorded even if creation then
        // throws.
        if (fastPlay) {
            IEngVEvent evt = InterfaceFactory.virtuosoEvent("fastplay_triggered", ((VirtuosoAsset) vsf).iAssetId, ((VirtuosoIdentifier) vsf).iUuid, CommonUtil.getCurrentBearer(mContext));
            evt.setCustom();
            mEventInstance.addEvent(evt);
        }
        // The target bandwidth is stored as the asset's bit rate before the row is inserted.
        vsf.iBitRate = targetBandwidth;
        create(vsf);
        return vsf;
    }

    @Override
    public VirtuosoSegmentedFile createHSSSegmentedAsset(String assetId, String assetUrl, String metadata, boolean enqueue, boolean fastPlay)
            throws AssetCreationFailedException {
        // Unlike the HLS and MPD engine creators, this one does not set ad support.
        VirtuosoSegmentedFile vsf = VirtuosoSegmentedFile.hssSegmentedFile(assetId, metadata, enqueue);
        if (assetUrl != null) {
            vsf.setAssetUrl(assetUrl);
        }
        vsf.setUseFastPlay(fastPlay);
        if (fastPlay) {
            IEngVEvent evt = InterfaceFactory.virtuosoEvent("fastplay_triggered", ((VirtuosoAsset) vsf).iAssetId, ((VirtuosoIdentifier) vsf).iUuid, CommonUtil.getCurrentBearer(mContext));
            evt.setCustom();
            mEventInstance.addEvent(evt);
        }
        create(vsf);
        return vsf;
    }

    @Override
    public VirtuosoSegmentedFile createMPDSegmentedAsset(String assetId, String assetUrl, String metadata, boolean enqueue, boolean fastPlay, int adSupportType, int videoBitRate, int audioBitRate)
            throws AssetCreationFailedException {
        VirtuosoSegmentedFile vsf = VirtuosoSegmentedFile.mpdSegmentedFile(assetId, metadata, enqueue);
        if (assetUrl != null) {
            vsf.setAssetUrl(assetUrl);
        }
        vsf.setUseFastPlay(fastPlay);
        vsf.setAdSupport(adSupportType);
        // The bitrates are stored as given, with no clamping.
        vsf.iBitRate = videoBitRate;
        vsf.iAudioBitRate = audioBitRate;
        if (fastPlay) {
            IEngVEvent evt = InterfaceFactory.virtuosoEvent("fastplay_triggered", ((VirtuosoAsset) vsf).iAssetId, ((VirtuosoIdentifier) vsf).iUuid, CommonUtil.getCurrentBearer(mContext));
            evt.setCustom();
            mEventInstance.addEvent(evt);
        }
        create(vsf);
        return vsf;

    }

    /** The DB request handlers for the queue */
    public final class Queue implements IInternalQueue {

        private final IInternalAssetManager assetManager;
        private final IEventInstance eventInstance;

        public Queue(IInternalAssetManager assetManager, IEventInstance eventInstance)
        {
            super();
            this.assetManager = assetManager;
            this.eventInstance = eventInstance;
        }

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/queuedAssets"); }

        @Override
        public final Uri CONTENT_LOOKUP_DB_ID_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+CONTENT_ENDPOINT+"/#"); }

        private final Uri INTERNAL_CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/queue/queuedAssets"); }

        /**
         * When permission is required at queue time, the add, move, reset and download endpoints
         * get an "rpq" suffix. For example "/queue/add" becomes "/queue/addrpq", so the provider
         * can tell the two modes apart by path.
         */
        private final String postfix() { return mBackplaneSettings.getRequirePermissionWhenQueued() ? "rpq":""; }
        private final Uri CONTENT_ADD_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/add"+postfix()); }

        private final Uri CONTENT_MOVE_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/move"+postfix()); }

        private final Uri CONTENT_RESET_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/reset"+postfix()); }

        /**
         * The suffix is appended directly. For example "perm" gives "/queue/resetperm". This path
         * does not get the "rpq" suffix.
         */
        private final Uri CONTENT_RESET_PERM_URI(String permtype) { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/reset"+permtype); }

        private final Uri CONTENT_FLUSH_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/flush"); }

        private final Uri CONTENT_PAUSE_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/pause"); }

        @Override
        public final Uri CONTENT_Q_OBS_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queue/observerchange"); }

        private final Uri CONTENT_DOWNLOAD_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/download/next"+postfix()); }

        private final Uri CONTENT_DOWNLOADER_UPDATE_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/downloaderupdate");
        }

        private final Uri CONTENT_DOWNLOADER_SILENT_UPDATE_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/downloadersilentupdate");
        }

        private final Uri CONTENT_DOWNLOAD_COMPLETE_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/download/complete"+postfix()); }

        private final Uri CONTENT_DOWNLOAD_ERROR_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/download/error"+postfix());
        }

        private final Uri CONTENT_DOWNLOAD_MAX_ERROR_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/download/maxerror"+postfix());
        }

        private final Uri CONTENT_COMPLETE_PARSE_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/parsecomplete");
        }

        /** Logical test of whether the reported permission code will allow the asset to
         * be queued.
         * @param aPermissionCode the permission code as returned by the permission response object
         * @return true if the asset may be queued
         */
        private boolean CanQueueWithPermission(int aPermissionCode) {
            switch (aPermissionCode)
            {
                case -1:
                case 0:
                case 13:
                case 14:
                case 17:
                    return true;
                case Integer.MAX_VALUE:
                    return !mBackplaneSettings.getRequirePermissionWhenQueued();
                default:
                    return false;
            }
        }

        /**
         * Only -1 and 0 allow download. Integer.MAX_VALUE follows the same setting as in
         * CanQueueWithPermission.
         */
        private boolean CanDownloadWithPermission(int aPermissionCode) {
            switch (aPermissionCode)
            {
                case -1:
                case 0:
                    return true;
                case Integer.MAX_VALUE:
                    return !mBackplaneSettings.getRequirePermissionWhenQueued();
                default:
                    return false;
            }
        }

        /** Queues the asset at the given position if the permission code allows it; otherwise
         * stores the permission result and clears the pending flag.  Notifies the observer either way.
         * @param asset to be added to the queue and inserted at position
         * @param position the position to add at in the queue
         * @param AssetPermissionCode the permission code of the permission check
         * @param aPermObserver optional observer set up to observe permission notifications
         */
        private void addAssetPostPermissionCheck(IAsset asset, int position, int AssetPermissionCode, @Nullable IQueue.IQueuedAssetPermissionObserver aPermObserver)
        {
            // A code that allows queuing does not always allow downloading. Codes 13, 14 and 17
            // pass CanQueueWithPermission but fail CanDownloadWithPermission, so the observer can
            // be told "queued but not downloadable".
            boolean queue = CanQueueWithPermission(AssetPermissionCode);
            ContentValues cv = getAssetContentValues(asset);
            IEngVAsset engAsset = (IEngVAsset) asset;
            if (queue)
            {
                int permCode = engAsset.getDownloadPermissionCode();
                cv.put("queuePosition", position);
                // A code of -1 means no permission columns are written at all, so the row keeps
                // whatever permission code and response it already had.
                if (permCode != -1)
                {
                    cv.put("downloadPermissionCode", permCode);
                    if (permCode != 0)
                    {
                        // store the status that came with the permission result
                        cv.put("errorType", asset.getDownloadStatus());
                        // These three codes set errorCount to 3. That makes maxErroredCount
                        // (errorCount > 2) count the asset, and clearRetryCount treats it as
                        // maxed. -62 and -64 are also the codes counted by deniedAssetCount and
                        // deniedAssetCopiesCount.
                        if (permCode == -62 || permCode == -300 || permCode == -64) {
                            cv.put("errorCount", 3);
                        }
                    }
                    cv.put("downloadPermissionResponse", engAsset.getBase64AssetPermission());
                }
                // Marked pending before the add update, so the provider sees the asset as waiting
                // for download when it assigns the queue position.
                cv.put("pending", true);
                int results = 0;
                Uri external = ContentUris.withAppendedId(CONTENT_ADD_URI(), ((IIdentifier) asset).getId());
                results = mContext.getContentResolver().update(external, cv, null, null);
                if (results > 0)
                {
                    // The provider may change status, pending flag and content state while adding.
                    // These are read back from the stored row so the caller's object matches the
                    // database.
                    IEngVAsset post_add = (IEngVAsset) get(((IIdentifier) asset).getId());
                    engAsset.internalUpdateDownloadStatus(((IAsset) post_add).getDownloadStatus());
                    engAsset.setPending(post_add.isPending());
                    engAsset.setContentState(post_add.getContentState());
                }
                // Expiry scheduling and the queue_for_download event run whenever queuing was
                // allowed, even if the add update changed no rows.
                ExpiryWorker.scheduleNextExpiry(mContext);
                String channel = CommonUtil.NetworkHelpers.isCell(CommonUtil.getApplicationContext()) ? "cellular" : "wifi";
                IEngVEvent evt = InterfaceFactory.virtuosoEvent("queue_for_download", asset.getAssetId(), ((IIdentifier) asset).getUuid(), channel);
                mEventInstance.addEvent(evt);
            }
            else
            {
                // not queued: store the permission result and clear the pending flag
                cv.put("downloadPermissionCode", engAsset.getDownloadPermissionCode());
                cv.put("downloadPermissionResponse", engAsset.getBase64AssetPermission());
                cv.put("pending", false);
                int results = mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_SILENTUPDATE_URI(), ((IIdentifier) asset).getId()), cv, null, null);
                if (results != 1)
                {
                    Log.w("Could not update asset after permissions prevented queuing: " + ((IIdentifier) asset).getUuid());
                }
            }
            if (aPermObserver !=null)
            {
                // The observer gets the queue decision and a separate download decision, both from
                // the same permission code.
                aPermObserver.onQueuedWithAssetPermission(queue, CanDownloadWithPermission(AssetPermissionCode), asset, AssetPermissionCode);
            }
        }
        private final class PermissionCallable implements Callable<IAssetPermission> {
            @NonNull private final IEngVAsset mAsset;
            private final boolean mClientPermissionObserver;

            PermissionCallable(@NonNull IEngVAsset asset, boolean clientPermissionObserver){
                mAsset = asset;
                mClientPermissionObserver=clientPermissionObserver;
            }
            @Override
            public IAssetPermission call() throws Exception {
                // Unlike getPermittedAssets, this test also counts a per-asset download limit
                // above -1, so a single asset with a limit triggers permission handling even when
                // no account-wide limits are set.
                boolean testPermissions = !mBackplaneSettings.getBackplaneFeatureDisabled() && (
                        (mBackplaneSettings.getMaxDownloadsPerAccount() > -1)
                                || (mBackplaneSettings.getMaxDownloadsPerAsset() > -1)
                                || (mBackplaneSettings.getMaxCopiesPerAsset() > -1)
                                || mSettings.alwaysRequestPermission()
                                || ((IAsset) mAsset).getAssetDownloadLimit()>-1);
                // A live backplane request is made only when permissions must be tested and either
                // the client wants permission results or permission is required at queue time.
                if (testPermissions && (mClientPermissionObserver || mBackplaneSettings.getRequirePermissionWhenQueued()) ) {

                    // the client observes permissions or permission is required when queued:
                    // request the permission from the backplane now
                    Bundle results = new Bundle();
                    // The end-permission and removed-downloads requests run before the start
                    // request and share one results bundle, so pending releases are reported
                    // before the new permission is asked for.
                    new DownloadEndPermissionRequest().executeToJson(mContext, results);
                    new DownloadsRemovedRequest().executeToJson(mContext, results);
                    DownloadStartPermissionRequest startRequest = new DownloadStartPermissionRequest(((IAsset) mAsset).getAssetId(), ((IIdentifier) mAsset).getUuid(), ((IAsset) mAsset).getAssetDownloadLimit());
                    startRequest.executeToJson(mContext, results);
                    IAssetPermission perm = startRequest.getAssetPermission();
                    mAsset.setPermissionResponse(perm);
                    mAsset.setDownloadPermissionCode(perm.getResponseCode ());
                    // The permission's asset status is copied to the asset only on denial. A
                    // granted permission leaves the download status unchanged.
                    if (perm.isDenied()) {
                        mAsset.setDownloadStatus(perm.getAssetStatus());
                    }
                    return ((IAsset) mAsset).getLastPermissionResponse();
                } else if (testPermissions) { // no client observer, but testing required

                    // Integer.MAX_VALUE is the placeholder for "testing required but not requested
                    // now". CanQueueWithPermission and CanDownloadWithPermission accept it only
                    // when permission is not required at queue time.
                    IAssetPermission assetPermission = new AssetPermissionResponse (Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MIN_VALUE);
                    mAsset.setPermissionResponse(assetPermission);
                    return assetPermission;
                } else { // no testing required for permission types
                    // -1 is the code used when no permission testing applies. Both Can... checks
                    // always accept it.
                    IAssetPermission assetPermission = new AssetPermissionResponse (-1,
                            Integer.MIN_VALUE, Integer.MIN_VALUE);
                    mAsset.setPermissionResponse(assetPermission);
                    return assetPermission;
                }
            }
        }

        @Override
        public void add(IAsset asset){ addAt(asset, Integer.MAX_VALUE, null); }

        @Override
        public void add(IAsset asset, @Nullable IQueue.IQueuedAssetPermissionObserver aPermObserver) {
            // With an observer the client's permissions are requested. Without one the
            // clientPermissions flag is false.
            addAt(asset, Integer.MAX_VALUE, aPermObserver, aPermObserver != null);
        }

        @Override
        public void add(IAsset asset, @Nullable IQueue.IQueuedAssetPermissionObserver aPermObserver, boolean clientPermissions) {
            addAt(asset, Integer.MAX_VALUE, aPermObserver, clientPermissions);
        }

        @Override
        public void addAt(IAsset asset, int position) { addAt(asset, position, null); }

        @Override
        public void addAt(IAsset asset, int position, @Nullable IQueue.IQueuedAssetPermissionObserver aPermObserver) {
            addAt(asset, position, aPermObserver, true);
        }

        /**
         * A null asset is reported to the observer as neither queued nor downloadable with code
         * -1, and nothing is written.
         */
        public void addAt(IAsset asset, int position, @Nullable IQueue.IQueuedAssetPermissionObserver aPermObserver, boolean clientPermissions) {
            if (asset == null) {
                if (aPermObserver != null) {
                    aPermObserver.onQueuedWithAssetPermission(false, false, asset, -1);
                }
                return;
            }
            // The permission check is posted elsewhere, but task.get() blocks the calling thread
            // until it finishes, so addAt is synchronous for its caller.
            FutureTask<IAssetPermission> task = new FutureTask<>(new PermissionCallable((IEngVAsset) asset, clientPermissions));
            CommonUtil.post(task);
            try {

                IAssetPermission perm = task.get();
                // The queue decision uses perm.getPermission(), while the stored download
                // permission code comes from the asset's getDownloadPermissionCode().
                addAssetPostPermissionCheck(asset, position, perm.getPermission(), aPermObserver);

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void setParseComplete(IAsset asset) {
            // The values are written through the parse-complete endpoint. The asset's status,
            // pending flag and content state are then reloaded from the stored row.
            ContentValues cv = getAssetContentValues(asset);
            int results = mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_COMPLETE_PARSE_URI(), ((IIdentifier) asset).getId()), cv, null, null);
            if (results > 0)
            {
                IEngVAsset post_parse = (IEngVAsset) get(((IIdentifier) asset).getId());
                IEngVAsset engAsset = (IEngVAsset) asset;
                engAsset.internalUpdateDownloadStatus(((IAsset) post_parse).getDownloadStatus());
                Log.d("After marking parse complete, download status : " + ((IAsset) post_parse).getDownloadStatus());
                engAsset.setPending(post_parse.isPending());
                engAsset.setContentState(post_parse.getContentState());
            }
            else
            {
                Log.w("Could not set parse complete on asset: " + ((IIdentifier) asset).getId());
            }
        }

        /**
         * Returns -1 when there is no such row or the query fails.
         */
        @Override public int contentstate(int aId)
        {
            int rval = -1;
            Cursor c = null;

            try {
                c = mContext.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(BASE_CONTENT_FOR_AUTHORITY(mAuthority) + CONTENT_ENDPOINT), aId), new String[] {"contentState"}, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    rval = c.getInt(0);
                    c.close();
                    c = null;
                }
            }
            catch (Exception ex)
            {
                Log.e("Problem retrieving state", ex);
            } finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return rval;
        }

        /** Returns the current count of the number of assets in the queue.
         * @return the size of the queue
         */
        @Override
        public int size()
        {
            Cursor c = null;
            int rval = 0;
            try {
                c =  mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id" }, null, null, null);
                if (c !=null)
                {
                    rval = c.getCount();
                }
            }
            catch (Exception e)
            {
                Log.w("Database issue getting cursor in queue.size()", e);
            }
            finally
            {
                if (c !=null && !c.isClosed())
                {
                    c.close();
                }
            }
            return rval;
        }

        /** Returns the number of queued assets with more than two errors
         * @return the count of such assets
         */
        @Override
        public int maxErroredCount()
        {
            Cursor c = null;
            int retval = 0;
            try {
                String selection = "errorCount>2";
                c = mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, selection, null, null);
                if (c != null)
                {
                    retval = c.getCount();
                }
            }
            finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return retval;
        }

        @Override
        public int deniedAccountCount() {
            Cursor c = null;
            int retval = 0;
            try {
                String selection = "downloadPermissionCode=-61";
                c = mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, selection, null, null);
                if (c != null)
                {
                    retval = c.getCount();
                }
            }
            finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return retval;
        }

        @Override
        public int deniedAssetCount() {
            Cursor c = null;
            int retval = 0;
            try {
                String selection = "downloadPermissionCode=-62";
                c = mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, selection, null, null);
                if (c != null)
                {
                    retval = c.getCount();
                }
            }
            finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return retval;
        }

        @Override
        public int deniedAssetCopiesCount() {
            Cursor c = null;
            int retval = 0;
            try {
                String selection = "downloadPermissionCode=-64";
                c = mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, selection, null, null);
                if (c != null)
                {
                    retval = c.getCount();
                }
            }
            finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return retval;
        }

        @Override
        public int unavailableFastPlayDownloadsCount() {
            Cursor c = null;
            int retval = 0;
            try {
                // count all assets which use fastplay and are not ready for it
                String selection = "(fastplay = 1 ) AND (fastPlayReady = 0)";
                c = mContext.getContentResolver().query(CONTENT_URI(), new String[]{"_id"}, selection, null, null);
                if (c != null)
                {
                    retval = c.getCount();
                }
            }
            finally {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return retval;
        }

        /** Returns a list of the assets in the queue in queue order, in all states.
         * @return a list of zero or more items representing the items in the queue.
         */
        @Override
        public List<IIdentifier> getList(){

            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    return mContext.getContentResolver().query(INTERNAL_CONTENT_URI(), projection, selection, selectionArgs, sort);
                }
            }, "queuePosition ASC");
        }

        /** Moves the asset to the position in the queue, writing its values along with the new position.
         *
         * @param asset the asset to move
         * @param position the absolute position in the list
         */
        @Override
        public void move(IAsset asset, int position) {
            if (asset == null) { return; }
            ContentValues cv = getAssetContentValues(asset);
            move(((IIdentifier) asset).getId(), position, cv);
        }

        /** Moves the asset to the position in the queue.
         * @param id the id of the asset to move in the queue
         * @param position the absolute position in the list
         */
        @Override
        public void move(int id, int position){
            move(id, position, null);
        }

        /** Moves the asset to the position in the queue.
         * @param id the id of the asset to move in the queue
         * @param position the absolute position in the list
         * @param assetUpdateData values to write along with the position, may be null
         */
        private void move(int id, int position, ContentValues assetUpdateData)
        {
            if (assetUpdateData == null) {
                assetUpdateData = new ContentValues();
            }
            assetUpdateData.put("queuePosition", position);
            mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_MOVE_URI(), id), assetUpdateData, null, null);
        }

        /** This clears the queue of ALL items in it,  thereby removing any downloads that may
         *  be in progress and disabling download operations until more are added.
         */
        @Override
        public void flush()
        {

            mContext.getContentResolver().notifyChange(Uri.parse(CONTENT_PREFIX+mAuthority+"/downloads/flush"), null);
            mContext.getContentResolver().update(CONTENT_FLUSH_URI(), new ContentValues(), null, null);
            mContext.getContentResolver().notifyChange(Uri.parse(CONTENT_PREFIX+mAuthority+"/downloads/flush_complete"), null);
        }

        /** Resets the retry count of the asset.  If the asset had reached three or more errors,
         * a max error reset event is recorded.
         * @return true if the retry count was reset
         */
        @Override
        public boolean clearRetryCount(int id)
        {
            boolean rval = false;
            Cursor c = null;

            try {

                // The row is read first so the event can tell whether the asset had reached the
                // error limit before the reset clears it.
                c = mContext.getContentResolver().query(ContentUris.withAppendedId(CONTENT_LOOKUP_DB_ID_URI(), id), null, null, null, null);
                if (c !=null && c.moveToFirst())
                {
                    IAsset asset = (IAsset) hydrate(c);
                    // Closed before the update so the cursor is not held open during the write.
                    c.close();
                    c = null;
                    boolean wasMaxed = asset.getErrorCount() >= 3L;
                    int results = mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_RESET_URI(), id), new ContentValues(), null, null);
                    // Success means exactly one row was reset. The event is sent only then, and
                    // only if the asset was maxed.
                    rval = (results ==1);
                    if (rval && wasMaxed)
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Reporting max errors reset log event."); }
                        IEngVEvent event = InterfaceFactory.virtuosoEvent("max_error_reset", asset.getAssetId(), ((IIdentifier) asset).getUuid(), CommonUtil.getCurrentBearer(mContext));
                        eventInstance.addEvent(event);
                    }
                }
                else
                {
                    // Even with no readable row the reset is still tried, but no event is sent.
                    int results = mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_RESET_URI(), id), new ContentValues(), null, null);
                    rval = (results ==1);
                }
            } catch (Exception e)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", e); }
            }
            finally
            {
                if (c!=null && !c.isClosed())
                {
                    c.close();
                }
            }
            return rval;

        }

        /**
         * Writes the new status into the errorType column through the pause endpoint.
         * pauseDownload and resumeDownload both use it.
         */
        public void pause(int id, int newDownloadStatus)
        {
            ContentValues cv = new ContentValues();
            cv.put("errorType", newDownloadStatus);
            mContext.getContentResolver().update(ContentUris.withAppendedId(CONTENT_PAUSE_URI(), id), cv, null, null);
        }

        @Override
        public void resetAllPermissionsOnAssets() {
            try { mContext.getContentResolver().update(CONTENT_RESET_PERM_URI("perm"), new ContentValues(), null, null); }
            catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", ex); }
            }
        }

        @Override
        public void resetMADPermissionsOnAssets() {
            try { mContext.getContentResolver().update(CONTENT_RESET_PERM_URI("mad"), new ContentValues(), null, null); }
            catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", ex); }
            }
        }

        @Override
        public void resetMDAPermissionsOnAssets() {
            try { mContext.getContentResolver().update(CONTENT_RESET_PERM_URI("mda"), new ContentValues(), null, null); }
            catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", ex); }
            }
        }

        @Override
        public void resetMACPermissionsOnAssets() {
            try { mContext.getContentResolver().update(CONTENT_RESET_PERM_URI("mac"), new ContentValues(), null, null); }
            catch (Exception ex) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", ex); }
            }
        }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(INTERNAL_CONTENT_URI(), projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        @Override
        public IIdentifier getNextDownload()
        {
            IIdentifier rval = null;
            Cursor c = null;
            try
            {
                // The first row from the download/next endpoint, in queue order, is the next
                // download. Returns null if there is none or on error.
                c = mContext.getContentResolver().query(CONTENT_DOWNLOAD_URI(), null, null, null, "queuePosition ASC");
                if (c != null && c.moveToFirst())
                {
                    rval = hydrate(c);
                    // ensure we close the cursor
                    c.close();
                    c =null;
                }
            }
            catch (Exception e)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Exception is gracefully handled.  Logging for tracking.", e); }
            }
            finally {
                if (c!=null && !c.isClosed())
                {
                    c.close();
                }
            }
            return rval;
        }

        @Override
        public boolean updateFromDownloader(IEngVAsset asset, boolean silent) {
            Uri uri = silent?CONTENT_DOWNLOADER_SILENT_UPDATE_URI():CONTENT_DOWNLOADER_UPDATE_URI();
            return update(ContentUris.withAppendedId(uri, ((IIdentifier) asset).getId()), asset.getContentValues());
        }

        @Override
        public boolean markComplete(IEngVAsset asset) {
                return update(ContentUris.withAppendedId(CONTENT_DOWNLOAD_COMPLETE_URI(), ((IIdentifier) asset).getId()), getAssetContentValues(asset));
        }

        @Override
        public boolean markErrored(IEngVAsset asset) {
            // At or above the downloader's error limit the asset goes to the max-error endpoint
            // instead of the normal error endpoint.
            Uri uri = (((IAsset) asset).getErrorCount() >=DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue())?CONTENT_DOWNLOAD_MAX_ERROR_URI():CONTENT_DOWNLOAD_ERROR_URI();
                return update(ContentUris.withAppendedId(uri, ((IIdentifier) asset).getId()), getAssetContentValues(asset));
        }
    }

    /** The DB request handlers for in progress parse */
    public final class ParserQueue implements IAssetProvider {

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/queueParsing"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            // Unlike the other providers, the three-argument form sorts by creation time by
            // default.
            return getCursor(projection, selection, selectionArgs, "creationTime ASC");
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }



        /** Returns a list of assets awaiting parsing currently in this queue
         * @return a list of items
         */
        public List<IIdentifier> getList()
        {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    return mContext.getContentResolver().query(ParserQueue.this.CONTENT_URI(), projection, selection, selectionArgs, sort);
                }
            }, "creationTime ASC");
        }
    }

    /** The DB request handlers for the deferred feed assets */
    public final class DeferredFeedFiles implements IInternalAssetManager.IDeferredFeedFiles {

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/feed/deferred"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        /** Returns a list of the deferred feed assets
         * @param feeduuid the feed to have retrieved
         * @return a list of items
         */
        @Override
        public List<IIdentifier> getList(final String feeduuid) {
            // Only auto-created rows are returned. A null or empty feed uuid returns rows from all
            // feeds, and a given one is bound as a selection argument.
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    String selectionString = "autoCreated=1";
                    String[] args = null;
                    if (!TextUtils.isEmpty(feeduuid)) {
                        selectionString += " AND feedUuid=?";
                        args = new String[]{feeduuid};
                    }
                    return mContext.getContentResolver().query(CONTENT_URI(), projection, selectionString, args, sort);
                }

                @Override
                public Uri CONTENT_URI() {
                    return DeferredFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /** Returns a list of all the assets in this queue
         * @return a list of items
         */
        @Override
        public List<IIdentifier> getList()
        {
            // Passes this provider to getList, which works because its four-argument getCursor
            // keeps the paged sort clause.
            return Assets.this.getList(this, "creationTime ASC");
        }

    }

    /** The DB request handlers for the managed feed queue */
    public final class ManagedFeedFiles implements IInternalAssetManager.IManagedFeedFiles {

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/managed/root"); }

        public final Uri CONTENT_MANAGED_UPDATE_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/managed/update"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        /** Returns a list of the managed feed assets
         * @return a list of items
         */
        public List<IIdentifier> getList()
        {
            return Assets.this.getList(this, "creationTime ASC");
        }

        /** Returns a list of the managed assets for this feed
         * @param feeduuid the feed to return assets for
         * @return a list of items
         */
        @Override
        public List<IIdentifier> getList(final String feeduuid) {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    // Only subscribed rows are returned. A null or empty feed uuid covers every
                    // feed.
                    String selectionString = "subscribed=1";
                    String[] args = null;
                    if (!TextUtils.isEmpty(feeduuid)) {
                        selectionString += " AND feedUuid=?";
                        args = new String[]{feeduuid};
                    }
                    return mContext.getContentResolver().query(CONTENT_URI(), projection, selectionString, args, sort);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /** Returns a list of subscribed assets that are not pending and are available to play.
         * @return a list of items
         */
        @Override
        public List<IIdentifier> getDownloadedList(final String feeduuid) {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    // Subscribed rows that are not pending, have an errorType other than 11, and a
                    // contentState of 0.
                    String selectionString = "subscribed=1 AND pending=0 AND errorType != 11 AND contentState=0";
                    String[] args = null;
                    if (!TextUtils.isEmpty(feeduuid)) {
                        selectionString += " AND feedUuid=?";
                        args = new String[]{feeduuid};
                    }
                    return mContext.getContentResolver().query(CONTENT_URI(), projection, selectionString, args, sort);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /** Returns a list of subscribed assets for this feed which are queued
         * @return a list of items
         */
        @Override
        public List<IIdentifier> getQueuedList(final String feeduuid) {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    // Subscribed rows that are pending, have a non-zero errorType, and a
                    // contentState of 0.
                    String selectionString = "subscribed=1 AND pending=1 AND errorType != 0 AND contentState=0";
                    String[] args = null;
                    if (!TextUtils.isEmpty(feeduuid)) {
                        selectionString += " AND feedUuid=?";
                        args = new String[]{feeduuid};
                    }
                    return mContext.getContentResolver().query(CONTENT_URI(), projection, selectionString, args, sort);
                }

                @Override
                public Uri CONTENT_URI() {
                    return ManagedFeedFiles.this.CONTENT_URI();
                }
            }, "creationTime ASC");
        }

        /** Writes a managed asset through the managed update endpoint
         * @param asset the asset to be updated
         * @return whether the update was successful
         */
        @Override
        public boolean update(IEngVAsset asset) {
            return Assets.this.update(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(), ((IIdentifier) asset).getId()), getAssetContentValues(asset));
        }


        /** Marks the asset as subscribed to the given feed
         * @param feeduuid the feed uuid
         * @param asset_id the asset id
         * @return whether the update is successful
         */
        @Override
        public boolean manageAsset(String feeduuid, int asset_id) {
            ContentValues cv = new ContentValues();
            cv.put("subscribed", 1);
            cv.put("feedUuid", feeduuid);
            return Assets.this.update(ContentUris.withAppendedId(CONTENT_MANAGED_UPDATE_URI(), asset_id), cv);
        }

    }

    /** The DB request handlers for the downloaded assets */
    public final class Downloaded implements IAssetProvider {

        /**
         * List queries use this internal endpoint, while cursors use the client-facing
         * CONTENT_URI().
         */
        private final Uri INTERNAL_CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/downloaded"); }

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/assets/downloaded"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        /** Returns a list of downloaded assets
         * @return a list of items
         */
        public List<IIdentifier> getList()
        {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    return mContext.getContentResolver().query(INTERNAL_CONTENT_URI(), projection, selection, selectionArgs, sort);
                }
            }, "creationTime ASC");
        }
    }

    /** The DB request handlers for the deferred assets */
    public final class Deferred implements IAssetProvider {

        private final Uri INTERNAL_CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/content/deferred"); }

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/assets/deferred"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        /** Returns a list of deferred assets
         * @return a list of items
         */
        public List<IIdentifier> getList()
        {
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    return mContext.getContentResolver().query(INTERNAL_CONTENT_URI(), projection, selection, selectionArgs, sort);
                }
            }, "creationTime ASC");
        }
    }

    /**
     * The DB request handlers for the expired assets
     */
    public final class Expired implements IAssetProvider {

        private final Uri INTERNAL_CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/internal/expiredAssets"); }

        @Override
        public final Uri CONTENT_URI() { return Uri.parse(CONTENT_PREFIX+mAuthority+"/assets/expiredAssets"); }

        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        /** Returns a list of expired assets ordered by modification time
         * @return a list of items
         */
        public List<IIdentifier> getList() {
            // Expired assets are listed in modification order, not creation order.
            return Assets.this.getList(new CursorRetriever() {
                @Override
                public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
                    return mContext.getContentResolver().query(INTERNAL_CONTENT_URI(), projection, selection, selectionArgs, sort);
                }
            }, "modifyTime ASC");
        }
    }

    public final class Feeds implements IInternalAssetManager.IFeeds {

        @Override
        public Uri CONTENT_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/feed");
        }

        private Uri COUNT_CONTENT_URI() {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/feedCount");
        }

        private Uri CONTENT_URI_UUID(String uuid) {
            return Uri.parse(CONTENT_PREFIX+mAuthority+"/feed/cid/"+uuid);
        }

        private Uri CONTENT_URI_ID(long id) {
            return ContentUris.withAppendedId(CONTENT_URI(), id);
        }

        /**
         * These private overloads do not set a notification URI, unlike the public getCursor
         * methods.
         */
        private Cursor getCursor(Uri uri) {
            return getCursor(uri, null, null, null, null);
        }

        private Cursor getCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            ContentResolver cr = mContext.getContentResolver();
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        /** Retrieves a feed based on a uuid
         * @param feeduuid the feed uuid associated with the feed you wish to return
         * @return the feed model, or null if the uuid is empty
         */
        @Override
        public VirtuosoFeed get(String feeduuid)
        {
            // An empty uuid gives null. Any other uuid gives a feed object, which is left
            // unrefreshed when no row matches.
            if (TextUtils.isEmpty(feeduuid)) { return null; }
            VirtuosoFeed rval = new VirtuosoFeed(feeduuid);
            Cursor feedCursor = null;
            try {
                feedCursor = getCursor(CONTENT_URI_UUID(feeduuid));
                if (feedCursor !=null)
                {
                    if (feedCursor.moveToFirst())
                    {
                        rval.refresh(feedCursor);
                    }
                    // ensure we close the cursor
                    feedCursor.close();
                    feedCursor = null;
                }
            }
            finally
            {
                if (feedCursor !=null && !feedCursor.isClosed())
                {
                    feedCursor.close();
                }
            }
            return rval;

        }

        @Override
        public long count() {
            long rval = 0;
            Cursor countCursor = null;
            try {
                countCursor = getCursor(COUNT_CONTENT_URI());
                if (countCursor !=null && countCursor.moveToFirst())
                {
                    // The count is the first column of the first row from the feedCount endpoint.
                    // Returns 0 when there is no row or on error.
                    rval = countCursor.getLong(0);
                    // ensure we close the cursor
                    countCursor.close();
                    countCursor = null;
                }
            }
            catch (Exception ex)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("This exception is handled gracefully.  Reporting for tracking purposes.", ex); }
            }
            finally
            {
                if (countCursor !=null && !countCursor.isClosed())
                {
                    countCursor.close();
                }
            }
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("Feed count is: " + rval); }
            return rval;
        }

        @Override
        public boolean hasSubscriptions() {
            return count()>0;
        }

        @Override
        public List<IIdentifier> getList() {
            Cursor c = null;
            List<IIdentifier> vi_list = new ArrayList<>();

            int offset = 0;
            int limit = 250;
            String q = "_id ASC";
            q += " LIMIT ";
            String actual_limit = "";
            actual_limit+=offset;
            actual_limit+=", ";
            actual_limit+=limit;
            try {
                // Pages 250 feeds at a time with the same LIMIT clause as Assets.getList. Example:
                // "_id ASC LIMIT 0, 250", then "_id ASC LIMIT 250, 250".
                c = getCursor(null, null, null, q + actual_limit);

                while (c != null && c.getCount() > 0)
                {
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d(Feeds.class.getName(), "retrieving paged results: [" + c.getCount() + ", " + actual_limit + "]"); }
                    if (c.moveToFirst())
                    {
                        do
                        {
                            vi_list.add(new VirtuosoFeed(c));
                        } while (c.moveToNext());
                    }
                    offset+=limit;
                    actual_limit = "";
                    actual_limit+=offset;
                    actual_limit+=", ";
                    actual_limit+=limit;
                    c.close();
                    c = null;
                    c = getCursor(null, null, null, q + actual_limit);
                }
            }
            catch (Exception ex)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { Log.d("This exception is handled gracefully.  Reporting for tracking purposes.", ex); }
            }
            finally
            {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }

            return vi_list;
        }

        @Override
        public List<IIdentifier> getAssets(VirtuosoFeed forFeed) {
            return mManagedFeedFiles.getList(forFeed.getUuid());
        }


        @Override
        public Cursor getCursor() {
            return getCursor(null, null, null, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
            return getCursor(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri uri = CONTENT_URI();
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(cr, uri);
            return c;
        }

        @Override
        public boolean save(VirtuosoFeed feed)
         {
            boolean ok = true;
            // New feeds are inserted and take their id from the second path segment of the
            // returned URI. Any failure, including a null URI, gives false.
            if (feed.isNew())
            {
                try {
                    Uri uri_new = mContext.getContentResolver().insert(CONTENT_URI(), feed.getContentValues());
                    int id = Integer.parseInt(uri_new.getPathSegments().get(1));
                    feed.setId(id);
                } catch (Exception ex) {
                    Log.e("feed Creation failed ", ex);
                    ok = false;
                }
            }
            else
            {

                int updated;
                try {
                    updated = mContext.getContentResolver().update(CONTENT_URI_ID(feed.getId()), feed.getContentValues(), null, null);
                    // Exactly one row is expected, but any positive count is treated as success.
                    if (updated != 1)
                    {
                        Log.e("feed update for(" + feed.getId() + ") failed " +updated);
                    }
                } catch (Exception ex) {
                    Log.e("feed update failed ", ex);
                    return false;
                }
                ok = updated > 0;
            }

            return ok;
        }




    }

    /**
     * Holds the parsed asset handed from the parser observer's thread to the thread waiting in a
     * blocking create method.
     */
    private class ResultHolder {
        IIdentifier vi = null;

    }

    /** Observer that stores the parsed asset and releases a latch, so that the synchronous
     *  create methods can wait for parsing to complete on a background thread.
     */
    private static class BlockingSegmentedAssetParserObserver implements ISegmentedAssetFromParserObserver {
        private ResultHolder r = null;
        private CountDownLatch signal = null;

        public BlockingSegmentedAssetParserObserver(ResultHolder r, CountDownLatch c)
        {
            this.r = r;
            this.signal = c;
        }

        /**
         * Called for errors as well as successes. The asset, possibly null, is stored whatever the
         * error code, and the waiting creator returns it.
         */
        @Override
        public void complete(ISegmentedAsset segmentedAssetClass, int error, boolean startInQueue) {
            // The result must be stored before the latch is released, or the waiting thread could
            // read an empty holder.
            r.vi = segmentedAssetClass;
            signal.countDown();
        }
    }
}

package com.briridor.virtuososdk.autodownload;

import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.autodownload.IPlaylist;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.autodownload.IPlaylistConfig;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.database.impl.provider.PlaylistControl;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylist;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistItem;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.utility.AssetBuilderHelper;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 *  This class represents a playlist manager, allowing access to manage playlists and playlists items.
 *
 *  Playlists are stored in the sdk database.
 *
 */
@Singleton
public class VirtuosoPlaylistManager implements IInternalPlaylistManager {

    //Cursor columns for the playlist table
    public static final int ID_COLUMN = 0;
    public static final int PLAYLIST_ID_COLUMN = 1;
    public static final int ASSET_ID_COLUMN = 2;
    public static final int INDEX_COLUMN = 3;
    public static final int COMPLETED_ID_COLUMN = 4;
    public static final int PENDING_ID_COLUMN = 5;
    public static final int DELETED_ID_COLUMN = 6;
    public static final int ITEM_STATE_COLUMN = 7;
    public static final int PENDING_DATE_COLUMN = 8;
    public static final int PLAYBACK_DATE_COLUMN = 9;
    public static final int EXPIRED_ID_COLUMN = 10;

    //cursor columns for playlist config table
    public static final int CONFIG_ID_COLUMN = 0;
    public static final int CONFIG_NAME_COLUMN = 1;
    public static final int CONFIG_ASSET_HIST_COLUMN = 2;
    public static final int CONFIG_PLAYBACK_REQ_COLUMN = 3;
    public static final int CONFIG_SEARCH_BEG_COLUMN = 4;
    public static final int CONFIG_COUNT_COLUMN = 5;
    public static final int CONFIG_STATUS_COLUMN = 6;

    private final Context context;
    private final ContentResolver resolver;
    private final String authority;
    private final Uri contentUri;
    private final IParsingServiceManager parsingServiceManager;
    private final IVirtuosoClock clock;
    private IInternalAssetManager assetManager;
    /**
     * -1 means no engine status report has been recorded yet.
     */
    long lastEngineCheckTime = -1;

    @Inject
    public VirtuosoPlaylistManager(@Named(value = "ApplicationContext") Context ctx, @Named(value="AppAuthority") String auth, IParsingServiceManager parsingServiceManager, IVirtuosoClock clock) {
        this.context = ctx;
        this.authority = auth;
        this.resolver = context.getContentResolver();
        this.contentUri = com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(auth);
        this.parsingServiceManager = parsingServiceManager;
        this.clock = clock;
    }

    /**
     *  Set the status of this playlist and store it in the playlist config table
     * @param playlist
     * @param status
     * @return
     */
    private boolean setPlaylistStatus(Playlist playlist, Common.PlaylistStatus status) {
        // The in-memory status is set before the database write and is kept even if the update
        // matches no row.
        playlist.status = status;
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        return updatePlaylistValues(playlist.configId, values);
    }

    /**
     * update pending flag for this items
     * @param playlist - the playlist this item belongs to
     * @param item - item to mark pending or ready
     * @param isPending - the pending value (1 or 0)
     * @return - true if set successful
     */
    private boolean setItemPending(Playlist playlist, IInternalPlaylistItem item, boolean isPending) {
        ContentValues values = new ContentValues();
        values.put("pending", isPending? 1: 0);
        // Updates every row for this asset in this playlist. The in-memory flag changes only when
        // at least one row matched.
        int count = resolver.update(contentUri, values, "queueName=? AND assetId=?", new String[]{playlist.getName(), item.getAssetId()});
        if (count > 0)
            item.setPending(isPending);
        return (count > 0);
    }

    /**
     * Set all the items in the group to the given status
     * @param group - group of items to update
     */
    private boolean setItemsStatus(PlaylistAssetGroup group, Common.PlaylistItemStatus status) {

        boolean success = true;
        for (PlaylistItem item : group.items) {
            // Keeps going after a failed item, so every item is attempted. The result is false if
            // any one failed.
            boolean result = updateItemStatus(item, status);
            success = (result && success);
        }
        return success;

    }

    private boolean setPlaylistsStatus(PlaylistAssetGroup group, Common.PlaylistStatus status) {

        boolean success = true;
        for (Playlist pl: group.playlists) {
            boolean result = setPlaylistStatus(pl, status);
            success = (result && success);
        }

        return success;
    }

    /**
     * Create a new asset and queue it for download
     * @param groups - list of playlists and playlist items pointing at same asset
     * @param synchronous - true if this is synchronous operation (recursive call)
     */
    private void createNextAssets(@NonNull List<PlaylistAssetGroup> groups, boolean synchronous) {

        for (PlaylistAssetGroup group : groups) {
            if (group.assetParams == null) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("NextDownload with null asset params for asset id: " + group.assetId);
                }
                continue;
            }
            // Items are set to CREATE_IN_PROCESS before the blocking create. If the process stops
            // mid-create, clearAllCreateInProcess later resolves them to CREATED or CREATE_FAILED,
            // depending on whether the asset exists.
            setItemsStatus(group, Common.PlaylistItemStatus.CREATE_IN_PROCESS);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Creating autodownload next assetId:" + group.assetId);
            }

            // Asset creation waits for the observer to complete
            // This ensures creation is handled before looking up the next asset
            CreateResult createResult = createAssetDownload(group, synchronous);

            // The CREATED status is written only on success with neither timedOut nor failed set.
            // On failure, createAssetDownload has already written CREATE_FAILED.
            if (createResult.success) {
                if (createResult.timedOut) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Autodownload asset create timeout on next assetId: " + group.assetId);
                    }
                } else if (!createResult.failed) {
                    setItemsStatus(group, Common.PlaylistItemStatus.CREATED);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Autodownload created and added to queue for next AssetId: " + group.assetId);
                    }
                }
            }
        }
    }

    private CreateResult createAssetDownload(@NonNull PlaylistAssetGroup group, boolean synchronous) {

        CreateResult result = new CreateResult();
        //Wait for our observer to return
        final CountDownLatch ready = new CountDownLatch(1);
        // Wraps the caller's own observer. The caller still receives complete(), and this class
        // also captures the asset and reason and releases the latch.
        final AssetCreateObserver obs = new AssetCreateObserver(ready, group.assetParams.assetObserver);
        IEngVSegmentedFile file = null;

        try {
            //Clone using the given params but replace the observer with our own so we can
            //get a synchronous result
            AssetParams clone = AssetBuilderHelper.cloneWithObserver(group.assetParams, obs, group.assetParams.permissionObserver);
            file = AddAssetProcessor.createAssetProcessor(clone, assetManager, parsingServiceManager)
                    .addAssetFromParams();
            // Blocks with no timeout until AssetCreateObserver counts the latch down, so the asset
            // creation path must always end in complete(). If addAssetFromParams throws, the catch
            // below counts down instead, so a later await returns at once.
            ready.await();
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Exception in createAssetDownload: This exception is handled and reported for the sake of tracking.",e);
            }
            ready.countDown();
        }
        // Success needs a reason of 0 and a non-null asset. When an exception skipped complete(),
        // status keeps its default 0 but asset stays null, so that case also falls into the
        // failure branch.
        if ((obs.status == 0 && obs.asset != null)) {
            IBackgroundProcessingManager bgr = CommonUtil.getBackgroundProcessingManager(context);

            if (bgr != null) {
                IPlaylistAssetProvider provider = bgr.getPlaylistProvider();
                if (provider != null) {
                    for (Playlist playlist : group.playlists) {
                        try {
                           provider.didProcessAssetForPlaylist(obs.asset, playlist.getName());
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Error occurred in didProcessAssetForPlaylist on asset id: "  + obs.asset.getAssetId() + " and playlist: " + playlist.getName() + " Exception: " + ex.getMessage());
                        }
                    }
                } else {
                    CnCLogger.Log.e("Playlist asset provider unavailable when trying to call didProcessAssetForPlaylist on asset id: " + obs.asset.getAssetId());
                }
            } else {
                CnCLogger.Log.e("Background processing manager unavailable when trying to call didProcessAssetForPlaylist on asset id: " + obs.asset.getAssetId());
            }

            result.success = true;
        } else {

            // Items and playlists are both marked failed before recovery runs. This is how
            // findAllAssetCreateFailedPlaylists finds them later.
            setItemsStatus(group, Common.PlaylistItemStatus.CREATE_FAILED);
            setPlaylistsStatus(group, Common.PlaylistStatus.ASSET_CREATE_FAILED);
            // A file created before the failure is deleted, so no orphan download is left behind.
            // fixCreateFailedItems runs only when synchronous is false. That method always calls
            // createNextAssets with true, so a failure inside it cannot call it again.
            if (file != null)
                assetManager.delete(file);
            //If called recursively return immediately to prevent infinite loop
            if (!synchronous)
                fixCreateFailedItems(synchronous);
            result.success = false;

        }

        return result;
    }

    /**
     * Query the playlist provider for next asset in each playlist attached to this asset
     * @param playlists  map of playlists eligible for getting next download item
     * @return
     */
    @NonNull
    private NextAssetResult processNextAssets(Map<String, PlaylistAssetGroup> playlists) {

        NextAssetResult result = new NextAssetResult();

        // A null or empty map returns a result with every flag false and no groups. Callers treat
        // that as nothing to create.
        if (playlists == null || playlists.size() == 0) return result;

        IBackgroundProcessingManager bgr = CommonUtil.getBackgroundProcessingManager(context);

        if (bgr == null) {
            if (CnCLogger.Log.shouldLog(Level.WARNING)) {
                CnCLogger.Log.w("Could not process next playlist downloads, background processing manager unavailable");
            }
            return result;
        }

        IPlaylistAssetProvider provider = bgr.getPlaylistProvider();

        if (provider == null) {
            if (CnCLogger.Log.shouldLog(Level.WARNING)) {
                CnCLogger.Log.w("Could not process next playlist downloads, playlist provider unavailable");
            }
            return result;
        }

        // Groups are looked up by key from the same map, so every group handled here is non-null.
        Iterator<String> it = playlists.keySet().iterator();
        while (it.hasNext()) {

            PlaylistAssetGroup group = playlists.get(it.next());
            IEngVAsset asset = getAssetById(group.assetId);
            if (asset == null) {

                try {
                    VirtuosoPlaylistAssetItem item = provider.getAssetParamsForAssetId(group.assetId);
                    // Every provider answer sets item statuses. Only CreateAsset adds a group for
                    // creation. The flags on result tell the callers whether to retry, stop, or
                    // leave the item pending.
                    switch (item.option) {
                        case CancelDownloading:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.i("PlaylistProvider requested cancel downloading. AssetId: " + group.assetId);
                            }
                            result.cancelled = true;
                            setItemsStatus(group, Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED);
                            setPlaylistsStatus(group, Common.PlaylistStatus.AUTODOWNLOAD_CANCELLED);
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                for (Playlist pl : group.playlists)
                                    CnCLogger.Log.i("Playlist status changed to autodownload canceled . Playlist: " + pl.getName());
                            }
                            break;
                        case TryAgainLater:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.i("PlaylistProvider requested try again later. Marking as pending AssetId: " + group.assetId);
                            }
                            // Resetting to UNINITIALIZED lets a later pass query the provider
                            // again for this asset.
                            setItemsStatus(group, Common.PlaylistItemStatus.UNINITIALIZED);
                            result.retryLater = true;
                            break;
                        case CreateAsset:
                            // The constructor and mergePlaylists always add at least one playlist,
                            // so index 0 exists. The first playlist's name is the one attached to
                            // the cloned params.
                            group.assetParams = AssetBuilderHelper.cloneforAutodownload(item.assetParams, group.playlists.get(0).getName());
                            result.addGroup(group);
                            break;
                        default:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.i("Request for next Asset returned Not Found. Marking Next-AssetID: Not-Found. Pending processing will repeat. AssetID " + group.assetId);
                            }
                            setItemsStatus(group, Common.PlaylistItemStatus.NOT_FOUND);
                            result.notFound = true;
                    }
                }catch(AssetNoLongerAvailableException ex) {

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Request for next asset: " + group.assetId + " exception.  Error: " + ex.getMessage());
                    }
                    setItemsStatus(group, Common.PlaylistItemStatus.NOT_FOUND);
                    result.notFound = true;

                } catch(Exception ex) {

                    CnCLogger.Log.e("Exception prevents processing next asset in playlist: "  + group.assetId + " Exception details: " + ex.getMessage());
                    setItemsStatus(group, Common.PlaylistItemStatus.CREATE_FAILED);
                    result.notFound = true;
                }

            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Next asset in playlist already downloaded AssetId: " + group.assetId);
                }
                // The asset already exists, so the provider is not asked. Playlist rows are marked
                // complete only when the asset reports a completion time above 0.
                if (asset.getCompletionTime() > 0)
                    processAssetDownloadComplete(group.assetId, asset.getCompletionTime());
            }
        }

        return result;
    }

    /**
     * Find the next asset in every playlist eligible for starting the next one on this item
     * @param item
     * @return
     */
    @Nullable
    private Map<String, PlaylistAssetGroup> findPlaylistGroups(IInternalPlaylistItem item) {

        Map<String, PlaylistAssetGroup> list = null;

        // Selects every playlist whose queue holds a row for this asset, so one downloaded asset
        // can advance several playlists.
        List<IInternalPlaylist> playlists = queryPlaylists("name IN(SELECT queueName FROM assetQueue WHERE assetId=?)", new String[]{item.getAssetId()});
        for (IInternalPlaylist pl : playlists) {

            PlaylistAssetGroup group = buildGroupForPlaylist((Playlist) pl, item, false);

            if (group != null) {
                if (list == null) list = new HashMap<>();
                // Groups are keyed by the next asset id. When several playlists share the same
                // next asset, they merge into one group, so that asset is created only once.
                PlaylistAssetGroup existing = list.get(group.assetId);
                if (existing != null) {
                    existing.mergePlaylists(group.playlists);
                } else
                    list.put(group.assetId, group);
            }
        }

        return list;
    }

    /**
     * Get a group for the next asset in the playlist combined with the given playlist
     * @param playlist
     * @param item
     * @param force
     * @return
     */
    @Nullable
    private PlaylistAssetGroup buildGroupForPlaylist(Playlist playlist, IInternalPlaylistItem item, boolean force) {
        // Without force, an ineligible playlist contributes no group. A null next item also
        // returns null.
        if (!force && !playlist.isEligible(item)) {
            return null;
        }
        PlaylistAssetGroup newGroup = null;
        IPlaylistItem next = playlist.findNextWithinPlaylist(item.getAssetId());
        if (next != null) {
            newGroup = new PlaylistAssetGroup(next.getAssetId(), playlist);
        }
        return newGroup;
    }

    /**
     * Are there any pending playlist items?
     * @return
     */
    private boolean hasPendingItems() {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION, com.briridor.virtuososdk.database.impl.provider.Playlist.Query.WHERE_ITEM_IS_PENDING, null, null);
            if (cursor != null) {
                result = (cursor.getCount() > 0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * Get all the pending items from the playlist table.
     * @return  a list of pending playlist items
     */
    private List<PlaylistItem> getPendingItems() {

        List<PlaylistItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION, com.briridor.virtuososdk.database.impl.provider.Playlist.Query.WHERE_ITEM_IS_PENDING, null, null);
            if (cursor != null) {
                boolean hasData = cursor.moveToFirst();
                while (hasData) {
                    Playlist playlist = (Playlist) getPlaylist(cursor.getString(cursor.getColumnIndex("queueName")));
                    PlaylistItem item = new PlaylistItem(playlist, cursor, getProjectionForPlaylistCursor(cursor));
                    result.add(item);
                    hasData = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * Get a cursor based on a queue Name
     * @param name
     * @return
     */
    private Cursor queryQueueCursor(String name) {
        return resolver.query(contentUri,
                com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION,
                "queueName=?",
                new String[]{name},
                null);
    }

    /**
     * get column indexes so we don't need to keep looking them up.
     *
     * @param c
     * @return
     */
    public static int[] getProjectionForPlaylistCursor(Cursor c) {
        // Sized 11 to hold column constants 0 to 10. Adding a column constant above 10 requires
        // growing this array.
        int[] projections = new int[11];
        projections[ID_COLUMN] = c.getColumnIndex("_id");
        projections[PLAYLIST_ID_COLUMN] = c.getColumnIndex("queueName");
        projections[ASSET_ID_COLUMN] = c.getColumnIndex("assetId");
        projections[INDEX_COLUMN] = c.getColumnIndex("assetIndex");
        projections[COMPLETED_ID_COLUMN] = c.getColumnIndex("complete");
        projections[PENDING_ID_COLUMN] = c.getColumnIndex("pending");
        projections[DELETED_ID_COLUMN] = c.getColumnIndex("deleted");
        projections[EXPIRED_ID_COLUMN] = c.getColumnIndex("expired");
        projections[ITEM_STATE_COLUMN] = c.getColumnIndex("itemState");
        projections[PENDING_DATE_COLUMN] = c.getColumnIndex("pendingDate");
        projections[PLAYBACK_DATE_COLUMN] = c.getColumnIndex("playbackDate");
        return  projections;
    }

    public static int[] getProjectionForConfigCursor(Cursor c) {
        // Sized 7 to hold config constants 0 to 6.
        int[] projections = new int[7];
        projections[CONFIG_ID_COLUMN] = c.getColumnIndex("_id");
        projections[CONFIG_NAME_COLUMN] = c.getColumnIndex("name");
        projections[CONFIG_ASSET_HIST_COLUMN] = c.getColumnIndex("assetHistory");
        projections[CONFIG_PLAYBACK_REQ_COLUMN] = c.getColumnIndex("playbackRequired");
        projections[CONFIG_SEARCH_BEG_COLUMN] = c.getColumnIndex("searchFromBeginning");
        projections[CONFIG_COUNT_COLUMN] = c.getColumnIndex("pendingCount");
        projections[CONFIG_STATUS_COLUMN] = c.getColumnIndex("status");
        return  projections;
    }

    /**
     * Get the next asset index we can use based on what is already in the table
     * @param name - the queue name
     * @return - the next asset index we can use.
     */
    private int getNextAssetIndex(String name) {
        // The next index is the highest stored assetIndex plus 1, or 0 for an empty queue. For
        // example, stored indexes 0, 1 and 4 give 5, because gaps are not reused.
        int index = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION,
                    "queueName=?",
                    new String[]{name},
                    "assetIndex DESC");

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int last = cursor.getInt(cursor.getColumnIndex("assetIndex"));
                    index = last + 1;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return index;
    }

    /**
     * Ensures the given playlist contains all of its internal assets and no duplicates.
     *
     * @param list - the playlist item to save
     *
     * @return boolean - true if successful, false otherwise.
     */
    private boolean syncPlaylistItems(Playlist list) {

        HashSet<String> assets = new HashSet<>();
        ArrayList<String> add = new ArrayList<>();
        ArrayList<String> duplicates = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryQueueCursor(list.getName());
            if (cursor.moveToFirst()) {
                int col = cursor.getColumnIndex("assetId");
                do {
                    assets.add(cursor.getString(col));
                } while (cursor.moveToNext());
            }
            cursor.close();
            cursor = null;

            List<IInternalPlaylistItem> items = list.getInternalItems();
            String id;
            for (IInternalPlaylistItem item : items) {
                id = item.getAssetId();
                if (!assets.contains(id)) {
                    assets.add(id);
                    add.add(id);
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Asset already exists in Playlist. name: " + list.getName() + " asset: " + id);
                    // A duplicate is dropped only when its id is negative, meaning it was never
                    // stored. Rows that already exist in the table are never removed here.
                    if (item.getId() < 0)
                        duplicates.add(id);
                }
            }

            // check for duplicates
            if (duplicates.size() > 0) {
                for (String asset : duplicates) {
                    // Removes the last matching item once per duplicate entry. For example, with
                    // items A(id 5), B(-1), A(-1), the A(-1) at the end is removed.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).getAssetId().equals(asset)) {
                            items.remove(i);
                            break;
                        }
                    }
                }
            }

            if (add.size() > 0) {
                // A single asset goes through addItemToPlaylist, which writes its new row id back
                // onto the in-memory item. A bulk insert returns no ids, so the items are reloaded
                // from the table instead.
                if (add.size() == 1) {
                    addItemToPlaylist(list, add.get(0));
                } else {
                    bulkAddItems(list.getName(), add);
                    cursor = queryQueueCursor(list.getName());
                    list.clearItems();
                    list.populateFromCursor(cursor);
                }
            }
        } catch (IllegalPlaylistArgumentsException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i(e.getMessage());
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return true;
    }

    /**
     * Save the config parameters for this playlist.  If there is an entry for this playlist we update it.
     * @param list
     * @return true if config added or updated successfully, false otherwise
     */
    private boolean saveConfig(IPlaylist list) {

        // A null playlist or a playlist with an empty name is never saved and returns false.
        if (list == null || TextUtils.isEmpty(list.getName()))
            return false;
        Cursor cursor = null;
        ContentValues values = new ContentValues();
        values.put("assetHistory", list.isAssetHistoryConsidered());
        values.put("searchFromBeginning", list.isSearchFromBeginningEnabled());
        values.put("playbackRequired", list.isPlaybackRequired());
        try {
           // search for a row in the table with the given name
           cursor = resolver.query(PlaylistControl.Columns.CONTENT_URI(authority),
                        PlaylistControl.FULL_PROJECTION,
                        "name=?",
                        new String[]{list.getName()},
                        null);

            // setting is already present, update it with the new values
            if (cursor != null && cursor.getCount() != 0) {

                cursor.moveToFirst();
                ((Playlist)list).configId = cursor.getInt(cursor.getColumnIndex("_id"));
                // Saving over an existing config resets its pendingCount to 0. configId is taken
                // from that row so later status updates reach it.
                values.put("pendingCount", 0);
                int count = resolver.update(Uri.withAppendedPath(PlaylistControl.Columns.CONTENT_URI(authority), String.valueOf(((Playlist)list).configId)),
                            values,
                            null, null);
                return (count > 0);
            }
            // persist the new setting
            values.put("name", list.getName());
            Uri uri = resolver.insert(PlaylistControl.Columns.CONTENT_URI(authority), values);
            if (uri != null) {
                try {
                    String id = uri.getLastPathSegment();
                    int rowId = -1;
                    boolean saved = false;
                    if (id != null) {
                        // The row id comes from the last path segment of the insert URI. A missing
                        // segment stores -1 and returns false.
                        rowId = Integer.parseInt(id);
                        saved = true;
                    }
                    ((IInternalPlaylist) list).setConfigId(rowId);
                    return saved;
                } catch (NumberFormatException e) {
                    throw new IllegalPlaylistArgumentsException("Failed to add playlist config to database - missing row");
                }
            } else {
                throw new IllegalPlaylistArgumentsException("Failed to add playlist config to database");
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Process the playlists on the playlist worker as part of startup.
     */
    @Override
    public void runStartupActions() {
        PlaylistWorker.processPlaylists(context, true);
    }

    /**
     * Process the playlists on the playlist worker to check for new items.
     */
    @Override
    public void newPlaylistItemsCheck() {
        PlaylistWorker.processPlaylists(context, false);
    }

    @Override
    public void setAssetManager(IInternalAssetManager assetManager) {
        this.assetManager = assetManager;
    }

    //
    // Playlist Methods
    //

    /**
     * Get a playlist by name
     * @param playlistName
     * @return
     */
    public @Nullable
    IInternalPlaylist getPlaylist(String playlistName) {
        IInternalPlaylist list = null;
        Cursor cursor = null;
        Cursor cfgCursor = null;
        try {
            cfgCursor = resolver.query(PlaylistControl.Columns.CONTENT_URI(authority),
                    PlaylistControl.FULL_PROJECTION,
                    "name=?",
                    new String[] { playlistName }, null);
            if (cfgCursor != null) {
                if (cfgCursor.getCount() > 0) {
                    cursor = queryQueueCursor(playlistName);
                    list = new Playlist(playlistName, cursor, cfgCursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (cfgCursor != null && !cfgCursor.isClosed())
                cfgCursor.close();
        }
        return list;
    }

    /**
     * Update the given playlist config value in the database
     *
     * @param playlistConfigId
     * @param values
     * @return true if config updated successfully, false otherwise
     */
    @Override
    public boolean updatePlaylistValues(int playlistConfigId, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(PlaylistControl.Columns.CONTENT_URI(authority), playlistConfigId);
        int count = context.getContentResolver().update(uri, values, null, null);
        return (count > 0);
    }

    /*
     * Called when an asset is deleted.
     *
     * If the asset was downloadComplete, update the playlist to process again later.
     *
     * Else reset to uninitialized
     *
     * @param assetId
     * @param downloadComplete
     * @param firstPlayTime
     * @param expired
     */
    @Override
    public void processDeletedAsset(String assetId, boolean downloadComplete, long firstPlayTime, boolean expired) {
        if (assetId == null)
            return;

        //update all matching assetIds in database
        ContentValues values = new ContentValues();
        if (downloadComplete) {
            // set as pending so it can be processed again by the playlists worker
            values.put("pending", true);
            // The pending date comes from the injected clock. handleEngineStatusChange uses the
            // system time instead.
            values.put("pendingDate", clock.time());
            // Only a first play time above 0 overwrites playbackDate. A completed, deleted asset
            // is made pending again so the worker can move its playlists on.
            if (firstPlayTime > 0)
                values.put("playbackDate", firstPlayTime * 1000);
            values.put("deleted", 1);
            values.put("expired", expired);
        } else {
            // An asset deleted before completing goes back to UNINITIALIZED with its completion
            // and deleted flags cleared, so it can be created again.
            values.put("itemState", Common.PlaylistItemStatus.UNINITIALIZED.ordinal());
            values.put("complete", 0);
            values.put("deleted", 0); //reset the deleted flag
        }
        // Only rows matching the WHERE_ASSETID_IS_AND_CREATED selection for this asset id are
        // changed. This applies to every playlist holding the asset.
        resolver.update(com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority),
                values,
                com.briridor.virtuososdk.database.impl.provider.Playlist.Query.WHERE_ASSETID_IS_AND_CREATED,
                new String[] { assetId });
    }

    /**
     * Get all the pending playlist items and process.
     */
    @Override
    public synchronized void processPendingItems() {

        // Recovery of earlier create failures runs first, but only when some item is pending. It
        // runs again after each processed pending item.
        if (hasPendingItems()) {

            fixCreateFailedItems(false);

        }

        List<PlaylistItem> list = getPendingItems();
        if (list.size() > 0) {

            for (PlaylistItem item : list) {
                if (item.isPending()) {

                    // On success, the pending flag is cleared on every row in this list with the
                    // same asset id, including rows in other playlists. Because the in-memory
                    // items are updated too, later loop iterations see isPending() false and skip
                    // them. Inside this block processed is always true, so !processed writes
                    // false.
                    boolean processed = processItemPlaylists(item);

                    // Set pending flag for every item
                    if (processed) {
                        for (PlaylistItem pl : list) {
                            if (pl.getAssetId().equals(item.getAssetId())) {
                                setItemPending(pl.playlist, pl, !processed);
                            }
                        }
                    }

                    fixCreateFailedItems(false);
                }
            }

        }
    }

    /**
     * Process all the eligible playlists for this item
     *
     * @param item - the PlaylistItem with pending flag set
     *
     * @return - true if an asset was created and queued, false otherwise.
     */
    boolean processItemPlaylists(PlaylistItem item) {

        int or = 0;
        // Up to 3 attempts, but only a notFound result loops again. Each attempt rebuilds the
        // groups from the database after NOT_FOUND or CREATE_FAILED statuses have been written.
        int retry = 3;
        boolean addedNew = false;

        while (or < retry) {
            or++;

            // Get all playlists eligible for autodownload
            Map<String, PlaylistAssetGroup> groups = findPlaylistGroups(item);

            if (groups == null) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Asset is not in any playlists: " + item.assetId);
                }
                // Returns true so the caller clears the pending flag. An asset that is in no
                // playlist will never produce a next download.
                return true;
            }

            // Query provider and create new assets.
            NextAssetResult result = processNextAssets(groups);

            if (result.notFound)
                continue;

            // Cancellation also counts as processed, so the pending flag is cleared and the
            // provider is not asked again.
            if (result.cancelled)
                return true;

            // A retryLater result, or a notFound on the last attempt, also ends here with no
            // groups. addedNew is then false, so the item stays pending and is retried on a later
            // pass.
            if (result.assets == null || result.assets.size() == 0) {
                // exit method
                return addedNew;
            }

            // Create the actual asset download
            createNextAssets(result.getGroups(), false);

            addedNew = true;
            break;
        }

        return addedNew;
    }

    /**
     * Purpose of this method is for error recovery.
     * Searches playlists where next item creation has failed previously and tries again to create the next download.
     * Reset those playlists to active if the create succeeds so that the client knows we are back to a healthy state.
     * Finally the playlist status should be set to 'no_assets_remaining' if no item created.
     *
     * @param recursive - if true this is being called recursively so exit on failure.
     */
    @Override
    public void fixCreateFailedItems(boolean recursive) {

        List<IInternalPlaylist> playlists = findAllAssetCreateFailedPlaylists();
        if (playlists.size() == 0)
            return;

        for (IInternalPlaylist playlist : playlists) {

            IPlaylist pl = playlist;
            boolean added = false;
            for (IInternalPlaylistItem item : playlist.getInternalItems()) {

                // Only failed items that are not pending are retried here. Pending items are left
                // to processPendingItems.
                if (item.getItemStatus() == Common.PlaylistItemStatus.CREATE_FAILED && !item.isPending()) {

                    added = true;
                    Map<String, PlaylistAssetGroup> groups;
                    // If item returned then process
                    int or = 0;
                    // The number of tries is bounded by the playlist's item count. Each notFound
                    // tries again, while any other outcome breaks out.
                    int retry = pl.getItems().size();
                    boolean queried = false;
                    while (or < retry) {
                        or++;

                        // Look in playlists to find next asset to create for given playlist in this case
                        PlaylistAssetGroup group = buildGroupForPlaylist((Playlist)pl, item, true);

                        // force bypasses the eligibility check, so a failed item is retried even
                        // if it would not normally trigger the next download. Null means there is
                        // no next item in the playlist.
                        if (group == null)
                            break;

                        groups = new HashMap<>();
                        groups.put(group.assetId, group);

                        // Query provider and create new assets.
                        NextAssetResult result = processNextAssets(groups);

                        // notFound tries again. cancelled counts as handled and leaves the status
                        // untouched. retryLater returns from the whole method, so the remaining
                        // items and playlists keep their current status. No groups means no
                        // candidate, and the status becomes NO_ASSETS_REMAINING.
                        if (result.notFound) {
                            continue;
                        } else if (result.cancelled) {
                            queried = true;
                            break;
                        } else if (result.retryLater) {
                            //exit method, break out of items which will break out of playlists
                            return;
                        } else if (result.assets == null || result.assets.size() == 0)
                            break; // break out the while loop

                        // Create the actual asset download - call recursive to prevent infinite recursion
                        // We dont want to call fix again.
                        createNextAssets(result.getGroups(), true);

                        // Passing true to createNextAssets prevents createAssetDownload from
                        // calling back into this method. The playlist is set to ACTIVE unless the
                        // create marked the item as failed.
                        queried = true;
                        if (group.items.get(0).getItemStatus() != Common.PlaylistItemStatus.CREATE_FAILED)
                            setPlaylistStatus((Playlist)pl, Common.PlaylistStatus.ACTIVE);
                        // break out the while loop
                        break;
                    }

                    // No assets to choose, update playlist
                    if (!queried)
                        setPlaylistStatus((Playlist)pl, Common.PlaylistStatus.NO_ASSETS_REMAINING);
                }
            }
            // No assets to choose, update playlist
            if (!added)
                setPlaylistStatus((Playlist)pl, Common.PlaylistStatus.NO_ASSETS_REMAINING);
        }
    }

    /**
     * Updates the playbackUpdateDate and returns a boolean indicating if the column update was successful
     * @param assetId - asset to update
     * @param playbackTime - new playback date.
     * @return boolean for success
     */
    @Override
    public boolean setPlaybackDate(String assetId, long playbackTime) {

        ContentValues values = new ContentValues();
        values.put("playbackDate", playbackTime);
        return resolver.update(contentUri, values, "assetId=?", new String[] {assetId}) > 0;
    }

    /**
     * Update PlaylistItemStatus
     * @param item - item to update
     * @param status - the new status
     * @return true if update successful, false otherwise.
     */
    @Override
    public boolean updateItemStatus(IInternalPlaylistItem item, Common.PlaylistItemStatus status) {
        Uri uri = ContentUris.withAppendedId(com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority), item.getId());
        ContentValues values = new ContentValues();
        values.put("itemState", status.ordinal());
        int count = context.getContentResolver().update(uri, values, null, null);
        if (count > 0)
            item.setStatus(status);
        // The in-memory status changes whenever any row is updated, but the method returns true
        // only for exactly one row.
        return (count == 1);
    }

    /**
     * Mark all asset records as having download complete
     *
     * @param assetId - the assetId to update
     * @param completeTime - the download complete time found in the asset
     */
    @Override
    public void processAssetDownloadComplete(String assetId, long completeTime) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.i("updating download complete for playlist items with assetId: "+ assetId);
        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION, "assetId=?", new String[] { assetId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Marking " + cursor.getCount() + " playlist items as download complete for assetId: " + assetId);
                }
                boolean hasData = cursor.moveToFirst();
                while (hasData) {
                    long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // itemState holds PlaylistItemStatus ordinals. A stored value outside the enum
                    // range throws ArrayIndexOutOfBoundsException here.
                    Common.PlaylistItemStatus status = Common.PlaylistItemStatus.values()[cursor.getInt(cursor.getColumnIndex("itemState"))];
                    cursor.getString(cursor.getColumnIndex("queueName"));
                    ContentValues values = new ContentValues();
                    values.put("complete", completeTime);
                    if (status != Common.PlaylistItemStatus.CREATED){
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("Found PlaylistItem not marked created. Marking as Created now. AssetId: "+ assetId+" state: " + PlaylistStatusString(status.ordinal()));
                        values.put("itemState", Common.PlaylistItemStatus.CREATED.ordinal());
                    }

                    // update it
                    Uri uri = ContentUris.withAppendedId(contentUri, rowId);
                    resolver.update(uri, values, null, null);
                    hasData = cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public List<IInternalPlaylist> findAllAssetCreateFailedPlaylists() {
        // setPlaylistStatus stores statuses as ordinals, so reordering PlaylistStatus changes
        // which rows this literal selects.
        return queryPlaylists("status=2", null);
    }

    /**
     * Resolve items left in the create in process state: mark them created if the asset exists,
     * otherwise mark them create failed.
     */
    @Override
    public void clearAllCreateInProcess() {
        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, com.briridor.virtuososdk.database.impl.provider.Playlist.FULL_PROJECTION, com.briridor.virtuososdk.database.impl.provider.Playlist.Query.WHERE_ITEM_STATE_IS_CREATE_IN_PROCESS, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int option = cursor.getColumnIndex("assetId");
                int rowCol = cursor.getColumnIndex("_id");
                do {
                    ContentValues values = new ContentValues();

                    String assetId = cursor.getString(option);
                    int rowId = cursor.getInt(rowCol);

                    IEngVAsset asset = getAssetById(assetId);
                    boolean created = (asset != null);
                    values.put("itemState", (created? Common.PlaylistItemStatus.CREATED.ordinal(): Common.PlaylistItemStatus.CREATE_FAILED.ordinal()));
                    Uri uri = ContentUris.withAppendedId(contentUri, rowId);
                    resolver.update(uri, values, null, null);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    @Override
    public IPlaylist create(IPlaylistConfig config) {
        return create(config, null);
    }

    @Override
    public IPlaylist create(IPlaylistConfig config, List<String> assetIDs) throws IllegalArgumentException {

        if (config == null)
            throw new java.lang.IllegalArgumentException("Config cannot be null");

        if (TextUtils.isEmpty(config.getName()))
            throw new IllegalArgumentException("Playlist name empty");

        ContentValues values = new ContentValues();
        values.put("name", config.getName());
        values.put("playbackRequired", config.isPlaybackRequired());
        values.put("assetHistory", config.isAssetHistoryConsidered());
        values.put("searchFromBeginning", config.isSearchFromBeginningEnabled());
        try {
            resolver.insert(PlaylistControl.Columns.CONTENT_URI(authority), values);
        } catch (java.lang.IllegalArgumentException e) {
            // The insert's IllegalArgumentException is replaced with a message pointing at the
            // name. An existing name makes create fail.
            throw new IllegalArgumentException("Failed to create playlist - is playlist name unique?");
        }

        if (assetIDs != null  && assetIDs.size() > 0)
            bulkAddItems(config.getName(), assetIDs);

        return getPlaylist(config.getName());
    }

    @Override
    public boolean create(IPlaylist playlist) {

        if (playlist == null)
            throw new IllegalArgumentException("Playlist argument cannot be null");
        // Deletes every existing item row for this name first. syncPlaylistItems then re-inserts
        // the full in-memory list, so the table ends up matching the object.
        resolver.delete(contentUri, "queueName=?", new String[]{playlist.getName()});
        // save the configuration
        if (saveConfig(playlist)) {
            return syncPlaylistItems((Playlist)playlist);
        }
        return false;
    }

    @Override
    public IInternalPlaylistItem appendPlaylistAsset(@NonNull IInternalPlaylist playlist, @NonNull String assetId) throws IllegalPlaylistArgumentsException {

        if (TextUtils.isEmpty(assetId))
            throw new IllegalPlaylistArgumentsException("Asset ID empty");
        // count is the size before the new item is added. syncPlaylistItems drops the new item if
        // the asset is already stored, and then the size check fails and null is returned.
        int count = playlist.getInternalItems().size();
        int index = playlist.getInternalItems().size();
        PlaylistItem item = new PlaylistItem((Playlist) playlist, assetId, index);
        playlist.getInternalItems().add(item);
        if (append(playlist) && playlist.getInternalItems().size() > count)
        {
            // search the items list for our item and return it
            List<IInternalPlaylistItem> playlistItems = getPlaylist(playlist.getName()).getInternalItems();
            // Searches from the end, so with repeated asset ids the most recently added row is
            // returned.
            for (int i=playlistItems.size()-1; i>=0; i--)
            {
                if (playlistItems.get(i).getAssetId().equals(assetId))
                    return playlistItems.get(i);
            }
        }
        return null;
    }

    @Override
    public void appendPlaylistAssets(@NonNull IInternalPlaylist playlist, @NonNull List<String> assetIds) {
        int currentSize = playlist.getInternalItems().size();
        for (String assetId : assetIds) {
            // New items continue the index from the current in-memory size. For example, a list of
            // 3 items gives indexes 3, 4 and 5 to three new ids.
            PlaylistItem item = new PlaylistItem((Playlist) playlist, assetId, currentSize++);
            playlist.getInternalItems().add(item);
        }
        append(playlist);
    }

    public boolean appendItems(List<IPlaylist> playlists) {

        boolean success = true;
        if (playlists != null && playlists.size() > 0) {
            for (IPlaylist item : playlists) {
                boolean result = append(item);
                success = (result && success);
            }
        }
        return success;
    }

    @Override
    public boolean append(IPlaylist playlist) {

        IInternalPlaylist existing = getPlaylist(playlist.getName());
        boolean exists = (existing != null);
        // An existing playlist skips saveConfig. A new playlist is saved and returns true right
        // after its items are synced, with no autodownload started.
        if (exists || saveConfig(playlist)) {
            if (syncPlaylistItems((Playlist) playlist)) {
                if (!exists) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("Playlist created, skipping auto-download following append. Playlist: " + playlist.getName());
                    }
                    return true;
                }
                // The pending count is read from the stored playlist, not from the argument, which
                // may be a fresh object.
                if (existing.getPendingCount() <= 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("No pending items to auto-download following append. Playlist: " + playlist.getName());
                    }
                    // Reset playlist to active status if necessary
                    if (existing.getStatus() != Common.PlaylistStatus.ACTIVE)
                        setPlaylistStatus((Playlist) playlist, Common.PlaylistStatus.ACTIVE);

                    // return clean nothing to do
                    return true;
                }
                // reset the pending count to the count previously held in the database
                int pendingCount = existing.getPendingCount();
                ((Playlist) playlist).pendingCount = pendingCount;
                boolean added = false;
                if (existing.getInternalItems().size() == 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i(" Playlist has no items, skip auto-download following append. Playlist: " + playlist.getName());
                    }
                } else {
                    // Walks from the newest item back, marking at most pendingCount eligible items
                    // that are not pending. For example, with pendingCount 2 and the last three
                    // items eligible, only the last two are marked.
                    for (int i = existing.getInternalItems().size() - 1; i >= 0 && pendingCount > 0; i--) {
                        IInternalPlaylistItem item = existing.getInternalItems().get(i);
                        if (!item.isPending() && existing.isEligible(item)) {
                            setItemPending((Playlist) playlist, item, true);
                            ((Playlist) playlist).decrementPendingCount();
                            added = true;
                            pendingCount--;
                        }
                    }

                    // The playlist is reactivated only when at least one item was marked pending.
                    if (added && (existing.getStatus() != Common.PlaylistStatus.ACTIVE || playlist.getStatus() != Common.PlaylistStatus.ACTIVE))
                        setPlaylistStatus((Playlist) playlist, Common.PlaylistStatus.ACTIVE);

                    newPlaylistItemsCheck();
                }
                return true;
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i("Playlist append failed for playlist " + playlist.getName());
        }
        return false;
    }

    boolean addItemToPlaylist(Playlist list, String assetId) {

        int index = getNextAssetIndex(list.getName());
        ContentValues values;
        PlaylistItem item = null;
        // When the asset is already in memory with a stored id of 0 or more, nothing is inserted
        // and false is returned. An unstored match is reused and given the next table index.
        for (int i=list.getInternalItems().size()-1; i>=0; i--) {
            IInternalPlaylistItem current = list.getInternalItems().get(i);
            if (current.getAssetId().equals(assetId)) {
                item = (PlaylistItem) current;
                if (item.getId() >= 0)
                    return false;
                item.index = index;
                break;
            }
        }

        if (item == null) {
            item = new PlaylistItem(list, assetId, index);
            list.getInternalItems().add(item);
        }
        values = item.getContentValues();
        IAsset asset = getAssetById(assetId);
        boolean created = (asset != null);
        if (created) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Asset already exists on device. Setting downloadComplete and PlaybackDate. Playlist: " + list.getName() + " asset: " + assetId);
            // An asset already on the device is stored as CREATED with its completion time, so it
            // is never created again. playbackDate is stored as firstPlayTime × 1000, the same
            // scaling bulkAddItems and processDeletedAsset use.
            values.put("complete", asset.getCompletionTime());
            values.put("playbackDate", asset.getFirstPlayTime() * 1000);
            values.put("itemState", Common.PlaylistItemStatus.CREATED.ordinal());
            item.setStatus(Common.PlaylistItemStatus.CREATED);
            item.downloadComplete = asset.getCompletionTime();
            item.playbackDate = asset.getFirstPlayTime() * 1000;
        }
        Uri uri = resolver.insert(contentUri, values);
        if (uri != null) {
            try {
                String id = uri.getLastPathSegment();
                // A null last segment leaves dbId unchanged but still returns true. A non-numeric
                // segment is turned into IllegalPlaylistArgumentsException.
                if (id != null)
                    item.dbId = Integer.parseInt(id);
                return true;
            } catch (NumberFormatException e) {
                throw new IllegalPlaylistArgumentsException("Failed to add item to database - missing row");
            }
        } else {
            throw new IllegalPlaylistArgumentsException("Failed to add item to database");
        }
    }

    boolean bulkAddItems(String list, List<String> assets) {
        int items = getNextAssetIndex(list);
        ContentValues[] values = new ContentValues[assets.size()];
        int loop = 0;
        try {
            for (String asset : assets) {
                IAsset ass = getAssetById(asset);
                values[loop] = new ContentValues();
                values[loop].put("queueName", list);
                values[loop].put("assetId", asset);
                values[loop].put("assetIndex", items++);
                if (ass != null) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Asset already exists on device. Setting downloadComplete and PlaybackDate. Playlist: " + list + " asset: " + asset);
                    values[loop].put("complete", ass.getCompletionTime());
                    values[loop].put("playbackDate", ass.getFirstPlayTime() * 1000);
                    values[loop].put("itemState", Common.PlaylistItemStatus.CREATED.ordinal());
                } else {
                    values[loop].put("complete", 0);
                    values[loop].put("playbackDate", 0);
                    values[loop].put("itemState",
                            Common.PlaylistItemStatus.UNINITIALIZED.ordinal());
                }
                loop++;
            }
            // True only when every row was inserted. Any exception is logged and gives false.
            return resolver.bulkInsert(contentUri, values) == assets.size();
        } catch (Exception ex) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i(ex.getMessage());
        }
        return false;
    }

    @Override
    public void handleEngineStatusChange(VirtuosoEngineStatus status) {
        if (status.status() == 1) {
            // Process the playlists again if more than 30 seconds passed since the previous status report.
            long now = System.currentTimeMillis();
            // The first ready report only records the time. A later report reprocesses the
            // playlists only if more than 30000 ms have passed, for example reports at 0 s and 45
            // s. lastEngineCheckTime is updated on every report with status 1.
            if (lastEngineCheckTime != -1 && (now - lastEngineCheckTime) > 30000L) {
                PlaylistWorker.processPlaylists(context, false);
            }
            lastEngineCheckTime = now;
        }
    }

    // Playlist Manager Methods

    @Override
    public boolean clear(@NonNull String name) {
        if (TextUtils.isEmpty(name))
            throw new IllegalPlaylistArgumentsException("Clear playlist missing name");
        int count = resolver.delete(com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority), "queueName=?", new String[] {name});
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Clearing playlist. Deleted " + count + " items from playlist : " + name);
        count = resolver.delete(PlaylistControl.Columns.CONTENT_URI(authority), "name=?", new String[] {name});
        // Item rows are deleted whatever the outcome. The result reflects only whether a config
        // row with that name was removed.
        return (count > 0);
    }

    /**
     * completely clear playlist data
     *
     * @return boolean indicating success (true) or failure (false).
     */
    @Override
    public boolean clearAll() {
        int count = resolver.delete(com.briridor.virtuososdk.database.impl.provider.Playlist.Columns.CONTENT_URI(authority), null, null);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Clearing all playlists. Deleted " + count + " items");
        count = resolver.delete(PlaylistControl.Columns.CONTENT_URI(authority), null, null);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Clearing all playlists. Deleted " + count + " playlists");
        // The result counts only the deleted config rows, so an empty config table returns false
        // even if item rows were removed.
        return (count > 0);
    }

    @Override
    public IPlaylist find(String name) {
        return getPlaylist(name);
    }

    @Override
    public List<IPlaylist> findAllPlaylists() {
        return Collections.unmodifiableList(queryPlaylists(null, null));
    }

    /**
     * @return Returns the content URI of the underlying
     * autodownload playlist table.
     */
    @Override
    public Uri CONTENT_URI() {
        return Uri.parse("content://"+authority+"/playlist");
    }

    /**
     * Create a cursor for the playlist table
     *
     * @return a new cursor for the underlying autodownload playlist table
     */
    @Override
    public Cursor getCursor() {
        return getCursor(null, null, null, null);
    }

    /**
     * Create a cursor for the playlist table
     *
     * @param projection
     * @param selection
     * @param selectionArgs
     * @return a new cursor for the underlying autodownload playlist table
     */
    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs) {
        return getCursor(projection, selection, selectionArgs, null);
    }

    /**
     * Create a cursor for the playlist table
     *
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sort
     * @return a new cursor for the underlying autodownload playlist table
     */
    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        Uri uri = CONTENT_URI();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                sort);

        // Registers the notification URI so that observers of this cursor are told when the table
        // changes.
        if (cursor != null)
            cursor.setNotificationUri(resolver, uri);

        return cursor;
    }

    @Override
    public String PlaylistStatusString(int status) {
        for (Common.PlaylistStatus value : Common.PlaylistStatus.values()) {
            if (value.ordinal() == status)
                return value.name();
        }
        // Any int that is not an ordinal of PlaylistStatus, including a negative one, gives
        // "Unrecognised".
        return "Unrecognised";
    }

    @Override
    public String PlaylistItemStatusAsString(int itemStatus) {
        for (Common.PlaylistItemStatus value : Common.PlaylistItemStatus.values()) {
            if (value.ordinal() == itemStatus)
                return value.name();
        }
        return "Unrecognised";
    }

    /**
     * Query the playlist config table and build the matching playlists with their items.
     * @param selection - SQL selection applied to the playlist config table
     * @param selectionArgs - args to use for the selection
     * @return the list of matching playlists, empty if none found
     */
    private List<IInternalPlaylist> queryPlaylists(String selection, String[] selectionArgs) {

        List<IInternalPlaylist> list = new ArrayList<>();
        Cursor cursor = null, cfgCursor = null;
        try {
            cursor = resolver.query(PlaylistControl.Columns.CONTENT_URI(authority), PlaylistControl.FULL_PROJECTION, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    boolean hasItem = cursor.moveToFirst();
                    while (hasItem) {
                        try {
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            // Here cfgCursor holds the queue items for this name, while cursor
                            // holds the config row. The item cursor is closed after each playlist
                            // is built, so only one is open at a time.
                            cfgCursor = queryQueueCursor(name);
                            Playlist list2 = new Playlist(name, cfgCursor, cursor);
                            list.add(list2);
                        } finally {
                            if (cfgCursor != null && !cfgCursor.isClosed()) {
                                cfgCursor.close();
                                cfgCursor = null;
                            }
                        }
                        hasItem = cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return list;
    }

    /**
     * Get an asset by its id
     *
     * @param assetId
     * @return
     */
    private IEngVAsset getAssetById(String assetId) {
        IEngVAsset asset = null;
        List<IIdentifier> assets = assetManager.getByAssetId(assetId);
        if (assets != null && assets.size() > 0) {
            // When several assets share the id, the first one returned is used. Null or empty
            // results give null.
            asset = (IEngVAsset) assets.get(0);
        }
        return asset;
    }

    /**
     * Represents a list of assets.
     */
    private static class PlaylistAssetGroup {
        /**
         * Reference each playlist which is eligible for auto-download on this PlaylistItem.
         * Order is not important.
         */
        ArrayList<Playlist> playlists;
        /**
         * Parallel list of corresponding playlist items.
         */
        ArrayList<PlaylistItem> items;
        /**
         * Id of the asset in all these playlists
         */
        String assetId;
        /**
         * Params to be used for asset create
         */
        AssetParams assetParams;

        PlaylistAssetGroup(String assetId, Playlist pl) {
            this.assetId = assetId;
            this.playlists = new ArrayList<>();
            this.items = new ArrayList<>();
            playlists.add(pl);
            // items stays index-aligned with playlists. findItemFor returns null when the playlist
            // holds no row for assetId, and that null is stored as is.
            items.add(findItemFor(pl));
        }

        void mergePlaylists(ArrayList<Playlist> playlists) {
            for (Playlist p : playlists) {
                // A playlist already in the group is not added again. This keeps playlists and
                // items parallel, one entry each.
                if (!this.playlists.contains(p)) {
                    this.playlists.add(p);
                    items.add(findItemFor(p));
                }
            }
        }

        PlaylistItem findItemFor(Playlist pl) {
            PlaylistItem item = null;
            for (IInternalPlaylistItem it : pl.items) {
                if (it.getAssetId().equals(assetId)) {
                    item = (PlaylistItem)it;
                    break;
                }
            }
            return item;
        }
    }

    /**
     * Class which holds the result of autodownload manager creating assets
     */
    private static class CreateResult {
        boolean timedOut;
        boolean failed;
        boolean success;
    }

    /**
     * Holds the result of querying the provider for the next assets: the groups to create, or the
     * reason none could be created such as not found or cancelled.
     */
    private static class NextAssetResult {
        //Not found, or the request for the next asset failed
        boolean notFound = false;
        boolean cancelled = false; // we know not to search again for next asset
        boolean retryLater = false;  //provider asked to try again later for next asset
        private ArrayList<PlaylistAssetGroup> assets;

        public void addGroup(PlaylistAssetGroup group) {
            if (assets == null)
                assets = new ArrayList<>();

            assets.add(group);
        }

        public List<PlaylistAssetGroup> getGroups() {
            return assets;
        }
    }

    /**
     * Asset creation observer
     */
    private static class AssetCreateObserver implements ISegmentedAssetFromParserObserver {

        /**
         * Latch must be counted down when create completes
         */
        private CountDownLatch latch;

        private ISegmentedAsset asset;

        int status;

        ISegmentedAssetFromParserObserver observer;

        /**
         *
         * @param ready
         */
        public AssetCreateObserver(CountDownLatch ready, ISegmentedAssetFromParserObserver observer) {
            this.latch = ready;
            this.asset = null;
            this.observer = observer;
        }

        @Override
        public void complete(ISegmentedAsset segmentedAsset, int reason, boolean fatalPlaylistError) {

            this.asset = segmentedAsset;
            // The reason is stored as status. createAssetDownload treats only 0 as success.
            this.status = reason;

            // Forwards the result to the caller's observer before the latch is counted down, so
            // that observer has already run when await returns.
            if (observer != null)
                observer.complete(segmentedAsset, reason, fatalPlaylistError);

            // make sure we release our waiter
            latch.countDown();
        }
    }
}

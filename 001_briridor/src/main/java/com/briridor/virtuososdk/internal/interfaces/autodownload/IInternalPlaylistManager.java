/*
 * Extends the public playlist manager with internal operations: wiring in an asset manager,
 * appending URLs to playlists, reacting to asset deletion, download completion and engine status
 * changes, and updating item status, playback dates and playlist values. Playlists and items pass
 * through it as their internal interfaces, which expose IDs and status setters.
 */
package com.briridor.virtuososdk.internal.interfaces.autodownload;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;

import java.util.List;

public interface IInternalPlaylistManager extends IPlaylistManager {

    void setAssetManager(IInternalAssetManager assetManager);
	void runStartupActions();
    /**
     * Only the single-URL append declares IllegalPlaylistArgumentsException and returns the new
     * item; appendPlaylistAssets returns nothing and declares no checked exception.
     */
    IInternalPlaylistItem appendPlaylistAsset(@NonNull IInternalPlaylist playlist, @NonNull String url) throws IllegalPlaylistArgumentsException;
    void appendPlaylistAssets(@NonNull IInternalPlaylist playlist, @NonNull List<String> assets);
	void processDeletedAsset(String id, boolean playListOnly, long fetchDate, boolean playbackStartPermittedFromServer);
	void processPendingItems();
	List<IInternalPlaylist> findAllAssetCreateFailedPlaylists();
	boolean updateItemStatus(IInternalPlaylistItem item, Common.PlaylistItemStatus status);
	boolean updatePlaylistValues(int configId, ContentValues cv);
	void clearAllCreateInProcess();
	boolean setPlaybackDate(String assetId, long date);
	void fixCreateFailedItems(boolean internalOnly);
    void processAssetDownloadComplete(String assetId, long downloadDate);

    void handleEngineStatusChange(VirtuosoEngineStatus newStatus);

    void newPlaylistItemsCheck();
}

package com.briridor.virtuososdk.autodownload;

import com.briridor.virtuososdk.playlist.IllegalPlaylistArgumentsException;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylist;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistItem;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory snapshot of a playlist's configuration and items. Equality and hash use only the name.
 */
public class Playlist implements IInternalPlaylist {
	
	private String playlistName;
	int configId;
	
	// Playlist configuration details
	boolean assetHistoryConsidered;
	boolean playbackRequired;
	boolean searchFromBeginningEnabled;
	Common.PlaylistStatus status;
	int pendingCount;

	// Playlist items.
	ArrayList<IInternalPlaylistItem> items;

    Playlist(@NonNull String playlistName, @Nullable Cursor playlistCursor, @NonNull Cursor playlistConfigCursor) {
		this.playlistName = playlistName;
		items = new ArrayList<>();
		
		// Read the playlist configuration from the config cursor.
		if (playlistConfigCursor.getCount() != 0) {
			// The cursor moves only when it is before the first row. Otherwise the current row is
			// read.
			if (playlistConfigCursor.isBeforeFirst()) {
				playlistConfigCursor.moveToFirst();
			}
            // Column positions for the config cursor
            int projectionPos[] = VirtuosoPlaylistManager.getProjectionForConfigCursor(playlistConfigCursor);
			this.configId = playlistConfigCursor.getInt(projectionPos[0]);
			// Only the exact value 1 counts as true.
			this.playbackRequired = (playlistConfigCursor.getInt(projectionPos[3]) == 1)? true: false;
			this.assetHistoryConsidered = (playlistConfigCursor.getInt(projectionPos[2]) == 1)? true: false;
			this.searchFromBeginningEnabled = (playlistConfigCursor.getInt(projectionPos[4]) == 1)? true: false;
			this.pendingCount = playlistConfigCursor.getInt(projectionPos[5]);
			// The stored int is the PlaylistStatus ordinal, so reordering the enum changes the
			// meaning of stored rows. A value outside the range throws
			// ArrayIndexOutOfBoundsException.
			this.status = Common.PlaylistStatus.values()[playlistConfigCursor.getInt(projectionPos[6])];
		}
        // Items are appended. Refreshing from a cursor needs clearItems first, or the items are
        // duplicated.
        populateFromCursor(playlistCursor);
	}

	@Override
	public IPlaylistItem get(int index) {
		if (index >= 0 && index < items.size())
			return items.get(index);
		throw new IndexOutOfBoundsException();
	}
	
	@Override
	public int hashCode() {
		return playlistName.hashCode();
	}
	
	@Override
	public boolean equals(@Nullable Object object) {
		boolean same = false;
		if(object instanceof Playlist) {
			same = ((Playlist) object).playlistName.equals(this.playlistName);
		}
		return same;
	}

	@NonNull
	@Override
	public List<IPlaylistItem> getItems() {
		// A read-only view that still reflects later changes to items. getInternalItems returns
		// the live list.
		return Collections.unmodifiableList(this.items);
	}

	@NonNull
	@Override
	public List<IInternalPlaylistItem> getInternalItems() {
		return this.items;
	}
	
	@NonNull
	@Override
    public Cursor getItemsCursor()
    {
        return getItemsCursor(null, null, null);
    }

	@NonNull
	@Override
    public Cursor getItemsCursor(String where, String[] selectionArgs, String orderby)
    {
        Uri uri = getItemsContentUri();
        ContentResolver resolver = CommonUtil.getDIAssetHelper().getAppContext().getContentResolver();
        Cursor cursor = resolver.query(uri, null, where, selectionArgs, orderby);
        // Lets observers of the returned cursor see changes to this playlist's items.
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

	@NonNull
	@Override
    public Uri getItemsContentUri()
    {
        return Uri.parse("content://" + CommonUtil.getDIAssetHelper().getAuthority() + "/playlistitems/" + this.playlistName);
    }

	@Override
	public boolean contains(@NonNull String assetId) {
		boolean _return = false;
		if(items.size() > 0) {
			for(IPlaylistItem item : items) {
				if(item.getAssetId().equals(assetId)) {
					_return = true;
					break;
				}
			}
		}			
		return _return;
	}

	@Override
	public void append(@NonNull List<String> assetId) {
		// One id goes through appendAsset, which throws on a duplicate. Several ids go to the
		// batch call, and an empty list does nothing.
		if(assetId.size() == 1) {
			this.appendAsset(assetId.get(0));
		} else if(assetId.size() > 1) {
			CommonUtil.getDIAssetHelper().getPlaylistManager().appendPlaylistAssets(this, assetId);
		}
	}

	@Override
	public boolean isPlaybackRequired() {
		return this.playbackRequired;
	}

	@Override
	public boolean isAssetHistoryConsidered() {
		return this.assetHistoryConsidered;
	}

	@Override
	public boolean isSearchFromBeginningEnabled() {
		return this.searchFromBeginningEnabled;
	}

	@Override
	public String getStatusAsString() {
		return this.status.name();
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void appendAsset(String assetId) throws IllegalPlaylistArgumentsException {
		// A null result from the manager means the asset is already in the playlist.
		if(CommonUtil.getDIAssetHelper().getPlaylistManager().appendPlaylistAsset(this, assetId) == null) {
			throw new IllegalPlaylistArgumentsException("Asset ID already exists in playlist");
		}		
	}

	@Override
	public void clear() {
		CommonUtil.getDIAssetHelper().getPlaylistManager().clear(this.playlistName);
	}

	@Override
	public String getName() {
		return this.playlistName;
	}

	@Override
	public Common.PlaylistStatus getStatus() {
		return this.status;
	}

	@Override
	public int getPendingCount() {
		return this.pendingCount;
	}

	@Override
	public void setConfigId(int id) {
		this.configId = id;
	}
	
	@Override
	public void clearItems() {
		this.items.clear();
	}

	@Override
	public void populateFromCursor(@Nullable Cursor cursor) {
		// Populate the list of items from the cursor.
		if (cursor != null && cursor.getCount() != 0) {
            int projectionPos[] = VirtuosoPlaylistManager.getProjectionForPlaylistCursor(cursor);
            if (cursor.moveToFirst()) {
				do {
					PlaylistItem item = new PlaylistItem(this, cursor, projectionPos);
					items.add(item);
				} while (cursor.moveToNext());
			}
		}		
	}

	/**
	 * Check whether an item is eligible to be added to a playlist queue. An item is allowed if
	 * the playlist is in an 'active' state and one of the following holds:
	 *    - Playback is not required by the playlist and the item is not expired
	 *    - Playback date is set on the item
	 *    - Asset history is considered by the playlist and a video with this asset ID 
	 *      has been started.
	 * 
	 * @param item	item to be checked 
	 * @return		true if item is eligible
	 */
	@Override
	public boolean isEligible(IInternalPlaylistItem item) {
		final CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.INFO;
		
		if (status != Common.PlaylistStatus.ACTIVE) {
			if (CnCLogger.Log.shouldLog(level)) 
				CnCLogger.Log.i("Playlist not eligible for new download. In failed state.  Asset ID: " + item.getAssetId());
			return false;
		}
		
		// Check playback timestamps to determine eligibility of asset.
		else if ((playbackRequired || item.isExpired()) && item.getPlaybackDate() == null) {
			
			List<?> assets = null;
			if (assetHistoryConsidered) {
				assets = CommonUtil.getDIAssetHelper().getAssetManager().getByAssetId(item.getAssetId());
				// Only the first asset returned for the id is checked, and it needs a first play
				// time above 0.
				if (assets != null && assets.size() > 0 && ((IEngVAsset) assets.get(0)).getFirstPlayTime() > 0) {
					if (CnCLogger.Log.shouldLog(level)) 
						CnCLogger.Log.i("Playlist eligible for new download based upon asset history play time.  Asset ID: " + item.getAssetId());
					return true;
				}
			}
			if (CnCLogger.Log.shouldLog(level)) 
				CnCLogger.Log.i("Playlist not eligible for new download, Asset never played.  Asset ID: " + item.getAssetId());
			return false;
		}
		return true;
	}

    /**
     * Find the next qualified playlist item following the specified asset ID.
     * 
     * @param	assetId		ID of the asset that came before the desired asset
     * @return	next qualified item found or null if no playlist item qualified
     */
	@Override
	public IInternalPlaylistItem findNextWithinPlaylist(String assetId) {
		final CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.INFO;
		
		PlaylistItem qualified = null;
		boolean found = false;
		if (CnCLogger.Log.shouldLog(level)) 
			CnCLogger.Log.i("Looking for next asset following asset id:  " + assetId);
		for (IInternalPlaylistItem item1 : items) {
            PlaylistItem item = (PlaylistItem) item1;
			// From the beginning: the first qualified item other than assetId, wherever it sits.
			// Otherwise, only items after the first match of assetId are tried, so an assetId not
			// in the list finds nothing.
			if (isSearchFromBeginningEnabled()) {
				if (assetId.equals(item.getAssetId())) {
					continue;
				}
				// isQualified changes item status, so items are tested in list order and the
				// search stops at the first match. Only one item is marked NEXT_ITEM per call.
				if (isQualified(item)) {
					qualified = item;
					break;
				}
			} else {
				if (!found) {
					if (assetId.equals(item.getAssetId())) {
						found = true;
					}
				} else {
					if (isQualified(item)) {
						qualified = item;
						break;
					}
				}
			}
		}
		
		if (qualified != null) {
			if (CnCLogger.Log.shouldLog(level)) 
				CnCLogger.Log.i("Selected asset for playlist: " + assetId);
		} else {
			if (CnCLogger.Log.shouldLog(level)) 
				CnCLogger.Log.i("No assets remaining on playlist: " + playlistName);
			// When no item qualifies, the pending count rises and is stored.
			incrementPendingCount();
		}
		return qualified;
	}
	
	/**
	 * Determine whether the asset item is qualified to be the next item of the playlist.
	 * Items that are pending, downloaded and then deleted by the user, already handled,
	 * failed, in process or already on the device are skipped.
	 * A qualified item is marked as the next item.
	 * @param item	item to be checked
	 * @return	true if item is qualified
	 */
	boolean isQualified(PlaylistItem item) {
		final CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.INFO;
		
		if (CnCLogger.Log.shouldLog(level))
			CnCLogger.Log.i("Playlist checking if asset: " + item.assetId + " is qualified");

		// pending and the user-deleted check come before the status switch.
		if(item.pending) {
			if (CnCLogger.Log.shouldLog(level))
				CnCLogger.Log.i("Asset is pending. Skipping asset: " + item.assetId);
			return false;
		} else if (item.userDeleted && item.downloadComplete > 0) {
			// Downloaded and then deleted by the user: no repeated download
			if (CnCLogger.Log.shouldLog(level))
				CnCLogger.Log.i("Asset downloaded, deleted. Playlist does not allow repeated download. Skipping asset: " + item.assetId);
			return false;
		}

		// These statuses are never qualified. Statuses not listed fall to default and do qualify.
		switch (item.itemStatus) {
    		case CREATED:
    		case DELETED_BY_USER:
    		case NEXT_ITEM: 
    		case CANCELLED:
    		case NOT_FOUND:
    			if (CnCLogger.Log.shouldLog(level)) {
    				switch(item.itemStatus) {
	    				case NOT_FOUND:
	    					CnCLogger.Log.i("Asset is not found. Skipping asset: " + item.assetId);
	    					break;
	    				case DELETED_BY_USER:
	    					CnCLogger.Log.i("Asset was delete by user. Skipping asset: " + item.assetId);
	    					break;
	    				case NEXT_ITEM:
	    					CnCLogger.Log.i("Asset is next item processing. Skipping asset: " + item.assetId);
	    					break;
	    				case CREATED:
	    					CnCLogger.Log.i("Asset already created. Skipping asset: " + item.assetId);
	    					break;
	    				case CANCELLED:
	    					CnCLogger.Log.i("Asset cancelled. Invalid state! Skipping asset: " + item.assetId);
	    					break;
	    				default:
	    					break;
    				}
    			}
    			return false;
    			
    		case CREATE_FAILED:
    		case CREATE_IN_PROCESS:
    		case NOT_CREATED:
    			// Check whether the asset already exists on the device.
            	List<?> assets = CommonUtil.getDIAssetHelper().getAssetManager().getByAssetId(item.assetId);
    			if (assets != null && assets.size() > 0) {
    				// An asset with content state 0 is promoted to CREATED, and it is skipped
    				// either way.
    				if (((IEngVAsset) assets.get(0)).getContentState() == 0) {
    					CommonUtil.getDIAssetHelper().getPlaylistManager().updateItemStatus(item, Common.PlaylistItemStatus.CREATED);
    				}
    				if (CnCLogger.Log.shouldLog(level)) 
    					CnCLogger.Log.i("Asset exists on device. Skipping. Skipping asset: " + item.assetId);
    				return false;
    			}
    			// A failed or in-process item is not qualified
    			else if (item.itemStatus == Common.PlaylistItemStatus.CREATE_FAILED || item.itemStatus == Common.PlaylistItemStatus.CREATE_IN_PROCESS) {
    				if (CnCLogger.Log.shouldLog(level)) 
    					CnCLogger.Log.i("Asset not qualified. PlaylistItem.item State: " + item.getItemStatusAsString());
    				return false;
    			}
    			break;

    		default:
    			break;
		}
		
		// Mark the item as the next item
		CommonUtil.getDIAssetHelper().getPlaylistManager().updateItemStatus(item, Common.PlaylistItemStatus.NEXT_ITEM);
		
		return true;
	}

    /**
    *  @brief  Increase the pending count for this playlist.
    */
   void incrementPendingCount() {
       // The field and the stored playlist row, found by configId, are both updated.
       ++this.pendingCount;
       ContentValues values = new ContentValues();
       values.put("pendingCount", this.pendingCount);
       CommonUtil.getDIAssetHelper().getPlaylistManager().updatePlaylistValues(this.configId, values);
   }

   /**
    *  Decreases the playlist pending count
    */
   void decrementPendingCount() {
       // The count never goes below zero. At zero it only logs a warning.
       if (this.pendingCount > 0) {
           --this.pendingCount;
           ContentValues values = new ContentValues();
           values.put("pendingCount", this.pendingCount);
           CommonUtil.getDIAssetHelper().getPlaylistManager().updatePlaylistValues(this.configId, values);
       }
       else {
           CnCLogger.Log.w("Decrementing playlist asset count which is already 0");
       }
   }

}

package com.briridor.virtuososdk.autodownload;

import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.Common.PlaylistItemStatus;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistItem;

import java.util.Date;

/**
 * A single item of an auto-download playlist, as stored in the playlist table.
 */
public class PlaylistItem implements IInternalPlaylistItem
{
	/**
	 * Creates an item that has not been stored yet, with no completion time, not pending, not
	 * deleted and not expired.
	 */
	PlaylistItem(Playlist list, String assetId, int index) {
		this(list, assetId, index, 0, false, false, false);
	}

	PlaylistItem(Playlist list, String assetId, int index, long complete, boolean pending, boolean deleted, boolean expired)
	{
		// -1 marks an item with no table row yet. Only the cursor constructor sets a real id, and
		// getContentValues never writes it.
		dbId = -1;
		playlist = list;
		this.assetId = assetId;
		this.index = index;
		downloadComplete = complete;
		this.pending = pending;
		userDeleted = deleted;
		this.expired = expired;
		pendingDate = 0l;
		playbackDate = 0l;
		itemStatus = PlaylistItemStatus.UNINITIALIZED;
	}
	
	/**
	 * Column positions used from indexes: 0 id, 2 asset id, 3 index, 4 complete, 5 pending, 6
	 * deleted, 7 item state, 8 pending date, 9 playback date, 10 expired. Position 1 is not read.
	 */
	PlaylistItem(Playlist list, Cursor cur, int[] indexes)
	{
		playlist = list;
		dbId = cur.getInt(indexes[0]);
		assetId = cur.getString(indexes[2]);
		index = cur.getInt(indexes[3]);
		
		downloadComplete = cur.getLong(indexes[4]);

		int pend= cur.getInt(indexes[5]);
		// Flags are stored as integers, and only 1 reads as true.
		pending =  (pend == 1);

		int del = cur.getInt(indexes[6]);
		userDeleted = (del == 1);
		
		int exp = cur.getInt(indexes[10]);
		expired = (exp == 1);
		
		pendingDate = cur.getLong(indexes[8]);
		// The status is stored as its enum ordinal, so reordering PlaylistItemStatus changes the
		// meaning of existing rows. An ordinal out of range throws here.
		itemStatus = PlaylistItemStatus.values()[cur.getInt(indexes[7])];
		playbackDate = cur.getLong(indexes[9]);
	}
	
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put("assetId", assetId);
		vals.put("queueName", playlist.getName());
		vals.put("assetIndex", index);
		vals.put("complete", downloadComplete);
		vals.put("pending", pending);
		vals.put("itemState", itemStatus.ordinal());
		vals.put("playbackDate", playbackDate);
		vals.put("pendingDate", pendingDate);
		vals.put("deleted", userDeleted);
		vals.put("expired", expired);
		return vals;
	}
	
	/*
	 * @return the name of the playlist this item belongs to
	 */
	@Override
	public String getName() {
		return playlist.getName();
	}

	/**
	 * @return	the assetID
	 */
	@Override
	public String getAssetId() {
		return assetId;
	}

	/**
	 * @return the date time when the download was completed, or null if not set
	 */
	@Override
	public Date getDownloadComplete() {
		Date d = null;
		// Zero or negative means the time was never set, so null is returned.
		if (downloadComplete > 0)
			d = new Date(downloadComplete);
		return d;
	}

	/**
	 * @return the index of this item in the current playlist
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * @return TRUE if the item is marked as pending.
	 */
	@Override
	public boolean isPending() {
		return pending;
	}
	
	/**
	 * @return the pending date, or null if not set
	 */
	@Override
	public Date getPendingDate() {
		Date d = null;
		if (pendingDate > 0)
			d = new Date(pendingDate);
		return d;
	}

	/**
	 * @return the playback date, or null if not set
	 */
	@Override
	public Date getPlaybackDate() {
		Date d = null;
		if (playbackDate > 0)
			d = new Date(playbackDate);
		return d;
	}
	
	/**
	 * @return TRUE if the user has deleted the item
	 */
	@Override
	public boolean isUserDeleted() {
		return userDeleted;
	}
	
	/**
	 * @return true if this playlist item is marked as expired
	 */
	@Override
	public boolean isExpired() {
		return expired;
	}
	
	/**
	 * @return	the current status of the item.
	 */
	@Override
	public PlaylistItemStatus getItemStatus() {
		return itemStatus;
	}

	@Override
	public String getItemStatusAsString() {
		return itemStatus.name();
	}
	
	/**
	 * @return the unique DB id of the item
	 */
	@Override
	public int getId() {
		return dbId;
	}

	@Override
	public void setStatus(PlaylistItemStatus status) {
		this.itemStatus = status;
	}
	
	@Override
	public void setPending(boolean isPending) {
		pending = isPending;
	}
	
	Playlist	playlist;
	
	int	dbId;
	int index;

	boolean pending;
	boolean userDeleted;
	boolean expired;

	PlaylistItemStatus itemStatus;
	
	String assetId;
	Long downloadComplete;
	Long pendingDate;
	Long playbackDate;	

}

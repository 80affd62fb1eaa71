package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.Common;

import java.util.Date;

/**
 * Representation of an individual item on a playlist
 */
public interface IPlaylistItem {
  /**
   * The name of this playlist item.
   * @return the playlist item name
   */
  String getName();
  
  /**
   * The asset ID for this item. 
   * @return the asset ID
   */
  String getAssetId();
 
  /**
   * The date at which this item completed downloading.
   * @return the date
   */
  Date getDownloadComplete();
  
  /**
   * The index of this item in its playlist. No two items can have the same 
   * index. Item zero is the first to get downloaded. Once downloaded, the indexes 
   * are sorted and readjusted to remove the gap.  Index should be ignored when
   * adding items using a {@link VirtuosoPlaylistAssetItem.Insert}.
   * @return the index
   */
  int getIndex();
  
  /**
   * Determines if the item is pending for download.
   * @return pending
   */
  boolean isPending();
  
  /**
   * The date at which this item was marked as pending for download.
   * @return the date
   */
  Date getPendingDate();
  
  /**
   * The last date at which this playlist item was played by the user
   * @return the date
   */
  Date getPlaybackDate();
  
  /**
   * Determines if the item has been deleted by the user.
   * @return {@code true} if the asset behind this item has been deleted by the user, ignoring replay criteria.
   */
  boolean isUserDeleted();
  
  /**
   * Determines if the item has expired. 
   * @return {@code true} if this item has expired, {@code false} if an expiration date 
   *  hasn't been set or it has not yet expired.
   */
  boolean isExpired();
  
  /**
   * Retrieve the status of this item.
   * @return the item status
   */
  Common.PlaylistItemStatus getItemStatus();
  
  /**
   * Retrieve the status of this item expressed as a String constant.
   * @return the item status expressed as a string
   */
  String getItemStatusAsString();
}

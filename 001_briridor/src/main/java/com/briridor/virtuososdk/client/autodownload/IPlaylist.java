package com.briridor.virtuososdk.client.autodownload;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.Common;

import java.util.List;

/**
 * Represents a playlist of content. Items should be downloaded sequentially.
 */
public interface IPlaylist {
  /**
   * The name of this playlist. 
   * @return the name
   */
  String getName();
  
  /**
   * The current status of this playlist.
   * @return the status
   */
  Common.PlaylistStatus getStatus();
  
  /**
   * The number of items pending in this playlist.
   * @return the number of items pending
   */
  int getPendingCount();
  
  /**
   * The list of items in the playlist.
   * @return the list of items
   */
  List<IPlaylistItem> getItems();
  
  /**
   * The items in this playlist in cursor form.
   * @return the cursor representing all items in the list.
   */
  Cursor getItemsCursor();
  
  /**
   * A Cursor representing the items in this playlist.
   * @param selection SQLite selection filter.
   * @param selectionArgs SQLite selection arguments.
   * @param sortOrder SQLite sort order.
   * @return a Cursor containing the items in this playlist, or 
   *         null if the assets have not yet been assigned to the playlist.
   */
  Cursor getItemsCursor(String selection, String[] selectionArgs, String sortOrder);
  
  /**
   * The content URI to get a cursor representing the items in this playlist. The SDK 
   * uses the authority {@code SourceProvider.PLAYLIST_ITEM_AUTHORITY}. For more info on content providers
   * refer to the Android SDK reference.
   * @return the content URI representing all the Items associated to a playlist.
   */
  Uri getItemsContentUri();
  
  /**
   * Determines if the playlist contains content.
   * @param assetID the asset id
   * @return {@code true} if the playlist contains content with the specified 
   *         asset id, {@code false} otherwise.
   */
  boolean contains(@NonNull String assetID);
  
  /**
   * Add assets to this playlist.
   * @param assetIds The assets to add.
   */
  void append(@NonNull List<String> assetIds);
  
  /** 
   * Determines if broadcasting the {@link android.content.Intent} {@code Common#ACTION_VIRTUOSO_REALTIME_ASSETADDED}
   * is required during real time matching scenarios.
   * @return {@code true} if the asset playback must be considered in real time matching, 
   * or {@code false} otherwise.
   */
  boolean isPlaybackRequired();
  
  /**
   * Determines the eligibility criteria for real time matching.
   * @return {@code true} if the historical assets must be included in real time match queries, or {@code false} otherwise.
   */
  boolean isAssetHistoryConsidered();
  
  /**
   * Determines the in-memory pagination requirements.
   * @return {@code true} if the playlist should be searched from beginning, or {@code false} otherwise.
   */
  boolean isSearchFromBeginningEnabled();
  
  /**
   * Gets the playlist status as a string. Mainly used for debugging purposes.
   * @return The playlist status as a String.
   */
  String getStatusAsString();
}

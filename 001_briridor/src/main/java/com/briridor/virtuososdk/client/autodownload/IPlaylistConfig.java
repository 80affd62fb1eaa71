package com.briridor.virtuososdk.client.autodownload;

/**
 * {@code IPlaylistConfig} is a configuration object containing all required
 * credentials and parameters to use when managing playlists including 
 * creating, appending and determining eligibility through real time contextual matching.
 * 
 * @see IPlaylist
 * @see IPlaylistManager
 * @see Common#ACTION_VIRTUOSO_REALTIME_ASSETADDED
 */
public interface IPlaylistConfig {
  /**
   * The name of the playlist this configuration applies to.
   * @return the name of the playlist
   */
  String getName();
  
  /**
   * Determines if the content requires playback before considering it for deletion.
   * @return {@code true} if the intent {@link Common#ACTION_VIRTUOSO_REALTIME_ASSETADDED} will be triggered 
   *          after real time contextual match, {@code false} otherwise.
   */
  boolean isPlaybackRequired();

  /**
   * Determines the scope of existing assets in the database that will be considered for real time 
   * contextual matching eligibility.
   * @return {@code false} if only the list of new assets gets injected into the selection, or
   *                      {@code true} if both, the list of new assets gets injected into the selection
   *                      and the items from the associated playlist are included in the eligibility criteria.
   */
  boolean isAssetHistoryConsidered();
  
  /**
   * Enacts a cursor to paginate its results. This configuration 
   * is optimal when the playlist contains a large number of assets. The cursor paginates its 
   * results, having one page in-memory at a time. Consider setting it to {@code false} plus using the 
   * SQLite filter whenever possible so that performance is optimal.
   * @return {@code true}, true means the in-memory pagination is enabled, {@code false} otherwise.
   */
  boolean isSearchFromBeginningEnabled();
}

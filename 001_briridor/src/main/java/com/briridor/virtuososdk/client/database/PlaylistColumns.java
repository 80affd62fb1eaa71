package com.briridor.virtuososdk.client.database;

/**
 * Column names for playlist rows. Boolean flags are stored as integers. Changing a string value
 * changes which column is read.
 */
public class PlaylistColumns {

	private PlaylistColumns(){}
	
	/**
	 * integer - playlist ID
	 */
	public static final String _ID = "_id";
	/**
	 *  string - Playlist String name 
	 */
	public static final String NAME = "name";
	/**
	 * integer - Item Count 
	 */
	public static final String ITEM_COUNT = "item_count";
	/**
	 * integer - Playback required boolean
	 */
	public static final String PLAYBACK_REQUIRED = "playbackRequired";
	/**
	 * integer - Asset History Considered boolean
	 */
	public static final String ASSET_HISTORY_CONSIDERED = "assetHistory";
	/**
	 * integer -  Search from beginning boolean
	 */
	public static final String SEARCH_FROM_BEGINNING_ENABLED = "searchFromBeginning";
	/**
	 * integer - Pending Count 
	 */
	public static final String PENDING_COUNT= "pendingCount";
	/**
	 * integer - Status 
	 */
	public static final String STATUS = "status";
}

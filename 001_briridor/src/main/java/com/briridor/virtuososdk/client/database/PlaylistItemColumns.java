package com.briridor.virtuososdk.client.database;

/**
 * Column names for playlist item rows. STATUS reads "itemState", DOWNLOADED reads "complete" and
 * PLAYED_BACK reads "playbackDate".
 */
public class PlaylistItemColumns {

	private PlaylistItemColumns(){}
	
	/**
	 * integer - playlist item ID
	 */
	public static final String _ID = "_id";
	/**
	 *  string - Asset ID 
	 */
	public static final String ASSET_ID = "assetId";
	/**
	 * string - Status 
	 */
	public static final String STATUS = "itemState";
	/**
	 * integer - Downloaded boolean
	 */
	public static final String DOWNLOADED = "complete";
	/**
	 * integer - Deleted 
	 */
	public static final String DELETED = "deleted";
	/**
	 * integer - Expired 
	 */
	public static final String EXPIRED = "expired";
	/**
	 * long - Playback Date 
	 */
	public static final String PLAYED_BACK = "playbackDate";
	/**
	 * integer - Pending 
	 */
	public static final String PENDING = "pending";
	/**
	 * long - Pending Date 
	 */
	public static final String LAST_PENDING = "pendingDate";
}

package com.briridor.virtuososdk.internal.interfaces;

/**
 * getSyncLock pairs with releaseSyncLock. The external pair is keyed by a string, so a release
 * must pass the same key given to externalSyncLock.
 */
public interface ISyncManager 
{
	/**
     * Run the sync adaptor on demand
     * @param metadata indicates whether to force update metadata
     * @param addLog indicates whether to force sending of logs
     * @param forceSync indicates whether to override restriction of sync interval or not
     */
	void runSync(boolean metadata, boolean addLog, boolean forceSync);
	
	/**
	 * Obtain the sync lock.
	 */
	void getSyncLock();
	
	/**
	 * Release the sync lock obtained with {@link ISyncManager#getSyncLock() getSyncLock()}.
	 */
	void releaseSyncLock();
	
	/**
	 * Obtain the sync lock on behalf of an external caller identified by the given key.
	 */
	void externalSyncLock(String key);
	
	/**
	 * Release the external sync lock identified by the given key.
	 */
	void externalReleaseSyncLock(String key);
}

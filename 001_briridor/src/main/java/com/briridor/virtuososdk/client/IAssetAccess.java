package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;

/**
 * Look-up of stored items and the ad manager.
 */
public interface IAssetAccess {

	/** @return the item with the database id, or null */
	IIdentifier get(int id);

	/** @return the item with the uuid, or null */
	IIdentifier get(String uuid);

	/** @return the ad manager */
	IVirtuosoAdManager getAdManager();
}

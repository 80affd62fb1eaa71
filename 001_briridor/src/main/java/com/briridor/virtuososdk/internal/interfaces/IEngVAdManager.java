package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;

/**
 * The ad manager with the tracking calls the engine makes.
 */
public interface IEngVAdManager extends IVirtuosoAdManager {

	/** Sends a tracking request to the url. */
	void sendTrackingResponse(String url);

	/** Sends the tracking request of the given type for the ad row. */
	void sendTrackingResponse(int type, int dbId);
}

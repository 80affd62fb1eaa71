package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;

/**
 * Engine-side ad handling per asset. It looks up the ad URL resolver, starts VAST parsing with a
 * listener, and reports download-start errors with a code and detail string.
 */
public interface IEngVAdParserManager {
	/**
	 * Retrieve the adResolver for an asset
	 * @param asset the {@link IAsset} to find the adResolver
	 */
	IVirtuosoAdUrlResolver adResolverForAsset(IAsset asset);
	/**
	 * Starts the adpodparser for a given asset
	 * @param asset the {@link IEngVAsset} for which VAST is parsed
	 * @param listener the observer to receive callbacks about start of download
	 */
	void initiateAdsForAsset(IEngVAsset asset,
			VastProcessor.VastParserObserver listener);
	/**
	 * Notifies the observer of an error on download start.
	 * @param asset the {@link IAsset} on which the download start failed
	 * @param aError the error status code
	 * @param detailedInfoString information about the error
	 */
	void notifyObserverError(IAsset asset, int aError, String detailedInfoString);
}

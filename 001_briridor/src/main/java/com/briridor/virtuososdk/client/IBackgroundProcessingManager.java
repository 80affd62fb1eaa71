package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;

/**
 * Exposes resources used by the sdk engine that can be provided by clients.
 */
public interface IBackgroundProcessingManager {

	/**
	 * returns the implementation of the {@link IManifestParserObserver} that will be used when
	 * parsing manifests.
	 * 
	 * @return implementation of the {@link IManifestParserObserver} or null
	 */
	IManifestParserObserver getManifestParserObserver();
	
	/**
	 * returns the implementation of the {@link IDASHManifestRenditionSelector} that will be used to
	 * select MPEG-DASH video renditions. 
	 * @return implementation of the {@link IDASHManifestRenditionSelector} or null
	 */
	IDASHManifestRenditionSelector getDASHManifestRenditionSelector();
	
	/**
	 * returns the implementation of the {@link IHLSManifestRenditionSelector} that will be used to
	 * select HLS video renditions. 
	 * @return implementation of the {@link IHLSManifestRenditionSelector} or null
	 */
	IHLSManifestRenditionSelector getHLSManifestRenditionSelector();

	/**
	 * returns the implementation of the {@link IClientSideAdsParserProvider} that will be used to
	 * provide ad parsing providers.
	 * @return implementation of the {@link IClientSideAdsParserProvider} or null
	 */
	IClientSideAdsParserProvider getClientSideAdsParserProvider();
	
	/**
	 * returns the implementation of the {@link IPlaylistAssetProvider} that will be used to
	 * provide custom playlist objects
	 * @return implementation of the {@link IPlaylistAssetProvider} or null
	 * 
	 */
	IPlaylistAssetProvider getPlaylistProvider();
	
	/**
	 * returns the implementation of the {@link IPrepareURLObserver} that will be used to
	 * prepare URLs for downloaded segments
	 * @return implementation of the {@link IPrepareURLObserver} or null
	 * 
	 */
	IPrepareURLObserver getSegmentPrepareObserver();

	ISubscriptionsProvider getSubscriptionsProvider();
	
}

package com.briridor.virtuososdk.client.ads;

import java.util.List;

/**
 * Supplied by the host (IBackgroundProcessingManager#getClientSideAdsParserProvider): the resolvers
 * that give each asset's ad (VAST/VMAP) URL, tried in order, and the observers told of ad parsing
 * errors.
 */
public interface IClientSideAdsParserProvider {

    List<IVirtuosoAdUrlResolver> getAdUrlResolvers();

    List<IVirtuosoAdParserObserver> getAdParserObservers();
}

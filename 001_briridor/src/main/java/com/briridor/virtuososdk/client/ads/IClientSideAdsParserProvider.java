package com.briridor.virtuososdk.client.ads;

/**
 * The host's client-side ads: the resolvers that give each asset its ad URL and the observers of
 * ad parsing errors.
 */
public interface IClientSideAdsParserProvider {

	Iterable<IVirtuosoAdUrlResolver> getAdUrlResolvers();

	Iterable<IVirtuosoAdParserObserver> getAdParserObservers();
}

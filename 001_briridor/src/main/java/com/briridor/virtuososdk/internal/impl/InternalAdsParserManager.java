/*
 * Finds an ad URL for an asset and starts VAST parsing on it, and passes parser errors on to the
 * app's observers. Both the URL resolvers and the observers come from a client-side ads parser
 * provider, which is fetched lazily from the background processing manager and cached in a field.
 * Resolution asks each resolver in turn and stops at the first non-null URL.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class InternalAdsParserManager implements IEngVAdParserManager
{
	/**
	 * Stays null while the background processing manager or its provider is null, so every later
	 * call tries the lookup again.
	 */
	private IClientSideAdsParserProvider adsParserProvider = null;	
	private Context context = null;
	
	@Inject
	public InternalAdsParserManager(@Named("ApplicationContext") Context context) {
		this.context = context;
	}
	
	private void initAdsParserProvider()
	{
		IBackgroundProcessingManager mgr = CommonUtil.getBackgroundProcessingManager(context);
		if (mgr != null)
		{
			adsParserProvider = mgr.getClientSideAdsParserProvider();
		}
	}
	
	private URL getAdUrl(IEngVAsset asset)
	{
		URL adUrl = null;
		ResolvedAdUrl resolvedUrl = resolveAdUrl(asset);
		if (resolvedUrl.url != null) adUrl = resolvedUrl.url;
		return adUrl;
	}
	
	/**
	 * Always returns a result object, never null, so callers can read url directly. A resolver
	 * that throws MalformedURLException is logged and skipped. Any other exception, including a
	 * null resolver list, ends the whole search with an empty result.
	 */
	private ResolvedAdUrl resolveAdUrl(IAsset asset)
	{
		ResolvedAdUrl result = new ResolvedAdUrl();
		if (adsParserProvider == null) initAdsParserProvider();
		if (adsParserProvider != null)
		{
			try {
				for (IVirtuosoAdUrlResolver resolver : adsParserProvider.getAdUrlResolvers()) 
				{
					URL newUrl = null;
					try {
						newUrl = resolver.getUrlForAsset(asset);
					}
					catch (MalformedURLException e)
					{
					   // An exception in the client resolver implementation should be rare or an oversight but if the resolver can't generate 
					   // a URL from the provided asset an exception should be thrown.  So log the results here.
					   String message = "Malfomed URL exception from resolver " + resolver + " for asset: " + asset.getAssetId();
					   CnCLogger.Log.e(message);
					}
					
					// The first non-null URL wins. With three resolvers returning null, a URL and
					// a URL, the second resolver is chosen and the third is never asked.
					if (newUrl != null)
					{
						result.resolver = resolver;
						result.url = newUrl;
						break;
					}
				}
			}
			catch (Exception e)
			{
				CnCLogger.Log.e("IClientSideAdsParserProvider#getAdUrlResolvers() in the application returned an invalid list");
			}
		}
		return result;
	}

	@Override
	public void initiateAdsForAsset(IEngVAsset aAsset,VastProcessor.VastParserObserver aObserver)
	{
		VastProcessor processor = new VastProcessor();
		URL adUrl = getAdUrl(aAsset);
		// With no URL the observer gets error 4 and no parsing starts; aObserver is dereferenced
		// on this path, so it must be non-null.
		if (adUrl == null) aObserver.onError(4, "Invalid ad URL", aAsset);
		else processor.parseAdsForAsset(adUrl,aAsset,aObserver);
	}


	private static class ResolvedAdUrl
	{
		public IVirtuosoAdUrlResolver resolver = null;
		public URL url = null;
	}
	
	@Override
	public void notifyObserverError(IAsset aAsset, int aError, String aMessage)
	{
		if (adsParserProvider == null) initAdsParserProvider();
		if (adsParserProvider != null)
		{
			try {
				for (IVirtuosoAdParserObserver observer : adsParserProvider.getAdParserObservers()) 
				{
					try {
						observer.onParserError(aAsset, aError, aMessage);
					} catch (Exception e)
					{
						// do not allow one call back to shut everything down
						CnCLogger.Log.w("Caught exception from AdParserObserver error", e);
					}
				}
			}
			catch (Exception e)
			{
				// A null observer list or a failing provider ends up here, and the error is
				// dropped after logging.
				CnCLogger.Log.e("IClientSideAdsParserProvider#getAdParserObservers() in the application returned an invalid observer list");
			}
		}
	}

	@Override
	public IVirtuosoAdUrlResolver adResolverForAsset(IAsset asset)
	{
		// Runs the full resolution again rather than reusing an earlier result; returns null when
		// no resolver yields a URL.
		IVirtuosoAdUrlResolver resolver = null;
		ResolvedAdUrl resolved = resolveAdUrl(asset);
		if (resolved.url != null)
		{
			resolver = resolved.resolver;
		}
		return resolver;
	}


}

/*
 * Serves ads for an asset from the Advert content provider, gated by a feature flag read once at
 * construction. Client-side ads (adSupport 2) come back as a VirtuosoVideoAdPackage ordered by
 * seq. Server-side ads (adSupport 1) come back as a VirtuosoDAI ordered by startTime. Both queries
 * take only rows with inactive=0 for the asset's id. Tracking goes through a lazily built
 * AdImpressionSender, and refreshes are handed to AdRefreshWorker. With the flag off, every method
 * except getSettings returns null or does nothing.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.VirtuosoAdImpression;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.ads.vast.VirtuosoVideoAdPackage;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ads.IAdvertisingSettings;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class VirtuosoAdManager implements IEngVAdManager {

    private Context mContext;
    private ContentResolver mContentResolver;
    private String mAuthority;
    /**
     * Stays null until the first tracking call, then both sendTrackingResponse overloads share the
     * same sender.
     */
    private AdImpressionSender mImpressionSender = null;
    /**
     * Snapshot of the settings flag, so a later change to the settings helper is not seen by this
     * instance.
     */
    private boolean adFeatureEnabled;

    /**
     * Empty implementation, and getSettings hands back the same instance on every call.
     */
    public class VirtuosoAdSettings implements IAdvertisingSettings {
    };
    private final VirtuosoAdSettings mSettings;

    @Inject
    public VirtuosoAdManager(@Named("ApplicationContext") Context ctx, @Named("AppAuthority")String authority) {
        mAuthority = authority;
        mContext = ctx;
        mSettings = new VirtuosoAdSettings();
        mContentResolver = mContext.getContentResolver();
        adFeatureEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
    }

    /**
     * Create a IVideoAdPackage based on the given IAsset
     *
     * @param aAsset The Asset to be used in creating IVideoAdPackage
     * @return The ad package for the asset, or null if none is available
     * @see IAsset
     * @see IVideoAdPackage
     */
    @Override
    public IVideoAdPackage fetchAdsForAsset(IAsset aAsset) {
        if (!adFeatureEnabled) {
            return null;
        }
        VirtuosoVideoAdPackage result = null;

        // ad support type 2: client side ads
        if (aAsset.adSupport() == 2) {
            // A null asset throws at adSupport() before this point, because that call sits outside
            // the try.
            Cursor c = null;
            try {
                // The asset must also be an IIdentifier. If it is not, the cast throws inside the
                // try, the error is logged and null is returned.
                c = mContentResolver.query(Advert.Columns.CONTENT_URI(mAuthority), Advert.DEFAULT_PROJECTION, "assetid=? AND inactive=0", new String[]{Integer.toString(((IIdentifier) aAsset).getId())}, "seq ASC");
                // An empty result leaves result null, the same as a failed query, so callers
                // cannot tell "no ads" from an error.
                if (c != null && c.getCount() > 0) {
                    result = new VirtuosoVideoAdPackage(((IIdentifier) aAsset).getId(), c);
                }
            } catch (Exception e) {
                CnCLogger.Log.w("Issue fetching ads for asset: " + e.getMessage(), e);
            } finally {
                // The cursor is closed here right after the package is built from it, so the
                // package cannot read from it later.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Create a IServerDAIPackage based on the given IAsset.
     *
     * @return An IServerDAIPackage configured with ads if available or null if no ad support exists.
     * @see IAsset
     * @see IServerDAIPackage
     */
    @Override
    public IServerDAIPackage fetchServerAdsForAsset(IAsset aAsset) {
        if(!adFeatureEnabled){
            return null;
        }
        VirtuosoDAI result = null;
        // ad support type 1: server side ads
        if (aAsset.adSupport() == 1) {
            Cursor c = null;
            try {
                // The same filter as the client-side query, but sorted by startTime so server-side
                // breaks come in timeline order.
                c = mContentResolver.query(Advert.Columns.CONTENT_URI(mAuthority), Advert.DEFAULT_PROJECTION, "assetid=? AND inactive=0", new String[]{Integer.toString(((IIdentifier) aAsset).getId())}, "startTime ASC");
                if (c != null && c.getCount() > 0) {
                    // Passes this manager to the DAI package along with the rows.
                    result = new VirtuosoDAI(((IIdentifier) aAsset).getId(), c, this, false);
                }
            } catch (Exception e) {
                CnCLogger.Log.w("Issue fetching ads for asset: " + e.getMessage(), e);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return result;
    }

    @Override
    public void sendTrackingResponse(String url) {
        if (!adFeatureEnabled) {
            return;
        }
        // Built on first use with the application context held by the manager.
        if (null == mImpressionSender)
            mImpressionSender = new AdImpressionSender(mContext);

        // URL-based impression; the overload below instead identifies the impression by a type and
        // a database id.
        VirtuosoAdImpression aImpression = new VirtuosoAdImpression(url, mContentResolver, mAuthority);
        mImpressionSender.sendImpression(aImpression);
    }

    @Override
    public void sendTrackingResponse(int type, int dbId) {
        if (!adFeatureEnabled) {
            return;
        }
        if (null == mImpressionSender) {
            mImpressionSender = new AdImpressionSender(mContext);
        }
        VirtuosoAdImpression aImpression = new VirtuosoAdImpression(type, dbId, mContentResolver, mAuthority);
        mImpressionSender.sendImpression(aImpression);
    }

    @Override
    public IAdvertisingSettings getSettings(){
        return mSettings;
    }

    @Override
    public void refreshAdsForAsset(IAsset asset) {
        // Hands the refresh off to AdRefreshWorker; nothing happens when ads are disabled.
        if (adFeatureEnabled) {
            AdRefreshWorker.refreshAdsForAsset(mContext, asset);
        }
    }

    @Override
    public void refreshAllAds() {
        if (adFeatureEnabled) {
            AdRefreshWorker.refreshAdsForAllAssets(mContext);
        }
    }
}

/*
 * Gives the ad settings, refreshes ads for one asset or for all, and returns an asset's video ad
 * package or its server ad package; four int type codes are declared.
 */
package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

public interface IVirtuosoAdManager {

    int IMPRESSION_TYPE = 1;
    int TRACKING_TYPE = 2;
    int ERROR_TYPE = 3;
    int SERVER_TYPE = 4;

    IAdvertisingSettings getSettings();

    void refreshAdsForAsset(IAsset asset);

    void refreshAllAds();

    IVideoAdPackage fetchAdsForAsset(IAsset asset);

    IServerDAIPackage fetchServerAdsForAsset(IAsset asset);
}

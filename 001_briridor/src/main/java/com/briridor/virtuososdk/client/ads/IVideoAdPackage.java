/*
 * Ties a list of video ads to an asset id and an inline ad response string.
 */
package com.briridor.virtuososdk.client.ads;

import java.util.ArrayList;

public interface IVideoAdPackage {

    int getAssetId();
    String getInlineAdResponse();
    ArrayList<IVideoAd> getAds();
}

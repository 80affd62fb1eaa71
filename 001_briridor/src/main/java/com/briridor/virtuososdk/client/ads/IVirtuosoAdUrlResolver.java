/*
 * Maps an asset to an ad URL, which may fail as malformed, and names the ad network.
 */
package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

import java.net.MalformedURLException;
import java.net.URL;

public interface IVirtuosoAdUrlResolver {

    URL getUrlForAsset(IAsset asset) throws MalformedURLException;
    String getAdNetworkName();
}

package com.briridor.virtuososdk.client.subscriptions;

import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IFeed;

import java.util.Map;

/**
 * @exclude
 */
public interface ISubscriptionsProvider {
    /**
     * @exclude
     */
    public IFeed processSubscriptionsFeed(IFeed newFeed, IFeed previousFeed);

    /**
     * @exclude
     */
    public AssetParams getAssetParamsForSubscription(String url, Map<String, Object> data) throws AssetNoLongerAvailableException;

    /**
     * @exclude
     */
    public IIdentifier willAddAssetToQueue(IIdentifier asset);
}

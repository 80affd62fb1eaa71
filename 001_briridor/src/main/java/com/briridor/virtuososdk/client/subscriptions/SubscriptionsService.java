package com.briridor.virtuososdk.client.subscriptions;

import android.app.IntentService;
import android.content.Intent;

import com.briridor.virtuososdk.client.IIdentifier;

import org.json.JSONObject;

/**
 * If this service is created and exists in the Application Manifest it can used to process data received from the Virtuoso backplane directly.
 * <p>
 * It should be registered in the application manifest as follows:
 * <pre>
 * &lt;service android:name="com.abcde.SubscriptionsService" /&gt;
 * </pre>
 */
public abstract class SubscriptionsService extends IntentService {

    // inheriting classes need to call super(name) with a name for the worker thread
    public SubscriptionsService(String name) {
        // The name labels the IntentService worker thread.
        super(name);
    }

    /**
     * This callback allows you to access the raw JSONObject of the subscription data. If no changes are desired simply return the original object passed in to the function.
     *
     * @param key    The key for the data.
     * @param data   The JSONObject containing the data.
     * @param isFeed A flag passed along with the data.
     * @return The original or new JSONObject. The default implementation returns the data passed in.
     *
     * @see #processedAsset(IIdentifier)
     */
    public JSONObject processingFeedWithData(String key, JSONObject data, boolean isFeed) {
        // Returning the argument unchanged leaves the feed data exactly as received from the
        // backplane.
        return data;
    }

    /**
     * This callback allows you to access the asset data. If no changes are desired simply return the original object passed in to the function.
     *
     * @param assetId The id of the asset.
     * @param data    The JSONObject containing the asset data.
     * @param newAsset A flag passed along with the data.
     * @return The original or new JSONObject. The default implementation returns the data passed in.
     *
     * @see #processingFeedWithData(String,JSONObject,boolean)
     * @see #willAddAssetToQueue(IIdentifier)
     */
    public JSONObject processingAssetWithData(String assetId, JSONObject data, boolean newAsset) {
        // Returning the argument unchanged keeps the asset data as received. newAsset is not
        // consulted here.
        return data;
    }

    /**
     * Called with a reference to a processed asset. The default implementation does nothing.
     *
     * @param asset The Asset object
     * @see #processingAssetWithData(String,JSONObject,boolean)
     * @see #willAddAssetToQueue(IIdentifier)
     */
    public void processedAsset(IIdentifier asset) {
    }

    /**
     * Called when an asset is about to be added to the download queue. The default implementation returns the asset passed in.
     *
     * @param asset The asset object to process.
     * @return The asset passed in.
     * @see #processedAsset(IIdentifier)
     */
    public IIdentifier willAddAssetToQueue(IIdentifier asset) {
        // Returning the same instance queues the asset unchanged.
        return asset;
    }

    /**
     * This runs on the worker thread, one intent at a time. The default body ignores every intent
     * it receives.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Override this method as required to process data.
    }
}

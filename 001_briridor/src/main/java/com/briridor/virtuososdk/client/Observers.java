package com.briridor.virtuososdk.client;

/**
 * Interfaces that describe various messages for SDK activities.
 */
public final class Observers {
    /**
     * The constructor is private so the class cannot be instantiated. It only groups the observer
     * interfaces, all of which extend IObserver so that any of them can be passed to
     * Virtuoso.addObserver.
     */
    private Observers() {}

    /**
     * The root observer interface. Intended only for extension.
     *
     */
    public interface IObserver {}

    /**
     * Observer for the results of feed subscription requests.
     */
    public interface ISubscriptionObserver extends IObserver
    {
        /**
         * Called when a subscription request has completed.
         *
         * @param succeeded The result code of the request.
         * @param id        The identifier associated with the request.
         */
        void onSubscribe(int succeeded, String id);

        /**
         * Called when an unsubscription request has completed.
         *
         * @param succeeded The result code of the request.
         * @param id        The identifier associated with the request.
         */
        void onUnsubscribe(int succeeded, String id);

        /**
         * Called when subscriptions have been refreshed.
         *
         * @param succeeded The result code of the request.
         * @param assetIds  array of asset Ids (Strings) that have changed in the subscriptions
         */
        void onSubscriptions(int succeeded, String[] assetIds);
    }

    /**
     * Observer for changes in network connectivity.
     */
    public interface IConnectivityObserver extends IObserver
    {
        /**
         * called when network is available
         * @param networkInfo containing network information
         */
        void onAvailable(INetworkCapabilities networkInfo);

        /**
         * called when network is lost
         * @param networkInfo containing network information
         */
        void onLost(INetworkCapabilities networkInfo);

        /**
         * called when network capabilities have changed
         * @param networkInfo containing network information
         */
        void onCapabilitiesChanged(INetworkCapabilities networkInfo);
    }

    /**
     * Interface for monitoring the Queue.
     */
    public interface IQueueObserver extends IObserver {
        /**
         * Called when the engine starts downloading an asset.
         * @param IIdentifier Value that uniquely identifies the asset or segment.
         */
        void engineStartedDownloadingAsset(IIdentifier IIdentifier);

        /**
         * Called after a progress update during the download of an asset.
         * @param IIdentifier Value that uniquely identifies the asset.
         */
        void enginePerformedProgressUpdateDuringDownload(IIdentifier IIdentifier);

        /**
         * Called after an asset completely downloads.
         * @param IIdentifier Value that uniquely identifies the asset.
         */
        void engineCompletedDownloadingAsset(IIdentifier IIdentifier);

        /**
         * Called after an error is encountered downloading the asset.
         * @param IIdentifier Value that uniquely identifies the asset.
         */
        void engineEncounteredErrorDownloadingAsset(IIdentifier IIdentifier);

        /**
         * Called when the queue is in some way updated.
         */
        void engineUpdatedQueue();

        /**
         * Callled to indicate that there was a problem parsing the asset.
         * @param assetUrl The asset URL that could not be parsed.
         */
        void engineEncounteredErrorParsingAsset(String assetUrl);
    }

    /**
     * Observer for the results of backplane requests.
     */
    public interface IBackplaneObserver extends IObserver {
        /**
         * A request to the backplane has completed.
         * @param requestId Identifies the request that has completed.
         * @param statusCode The status code indicating the result of the request.
         * @param message A message accompanying the result.
         */
        void requestComplete(int requestId, int statusCode, String message);
    }

    /**
     * An observer which can be used to register to be notified of various messages related to the lifecycle of the engine.
     */
    public interface IEngineObserver extends IObserver {
        /**
         * Posted to observers when the status of the download engine changes.
         * @param assetLiberated The new engine status.
         */
        void engineStatusChanged( int assetLiberated );

        /**
         * Posted if any of the SDK settings has changed
         * @param key the setting key that changed.
         */
        void settingChanged( int key );

        /**
         * Posted if settings generate an error.
         * @param key the setting key that generated the error.
         */
        void settingsError( int key );

        /**
         * Posted if a backplane setting has changed.
         * @param key  the backplane key that changed.
         */
        void backplaneSettingChanged(int key);

        /**
         * Posted when the engine deletes an asset.
         * @param assetId the assed id that was deleted.
         * @param uuid the asset uuid of the asset that was deleted
         */
        void assetDeleted(String assetId, String uuid);

        /**
         * Posted when an asset expires.
         * @param IIdentifier Value that uniquely identifies the asset or segment.
         */
        void assetExpired(IIdentifier IIdentifier);

        /**
         * Posted after the engine has attempted to retrieve the license of an asset.
         *
         * @param IIdentifier Value that uniquely identifies the asset
         * @param isStorable A boolean reported with the license retrieval
         */
        void assetLicenseRetrieved(IIdentifier IIdentifier, boolean isStorable);

        /**
         * Posted if the SDK failed to start the download engine.
         * @param error A string describing the nature of the error that occurred
         */
        void engineDidNotStart( String error );
    }
}

package com.briridor.virtuososdk.client.subscriptions;

/**
 * This class specifies the required keys found in the JSON data feed that
 * is returned from the server. The keys are used to populate an Asset Parameters
 * Builder object.
 */
public final class SubscriptionKey {
    // prevent this static class from being instantiated
    private SubscriptionKey() {
    }

    /**
     * The key for the asset id
     */
    public static final String ASSET_ID = "assetID";

    /**
     * The key for the asset type
     */
    public static final String ASSET_TYPE = "fileType";

    /**
     * The key for the asset subtype
     */
    public static final String ASSET_SUBTYPE = "subContentType";

    /**
     * The key for the collection id
     */
    public static final String COLLECTION_ID = "collectionID";

    /**
     * The key for the asset title
     */
    public static final String TITLE = "title";

    /**
     * The key for the asset description
     */
    public static final String DESCRIPTION = "description";

    /**
     * The key for the download url, where the asset is to be downloaded from
     */
    public static final String DOWNLOAD_URL = "downloadURL";

    /**
     * The key for the max bit rate of the asset
     */
    public static final String MAX_BIT_RATE = "maxBitRate";

    /**
     * The key for the publish date of the asset
     */
    public static final String PUBLISH_DATE = "availableFrom";

    /**
     * The key for the expiry of the asset
     */
    public static final String EXPIRY = "expiry";

    /**
     * The key for the expiry after a download
     */
    public static final String EXPIRY_AFTER_DOWNLOAD = "expiryAfterDownload";

    /**
     * The  key for the expiry after a full play
     */
    public static final String EXPIRY_AFTER_PLAY = "expiryAfterPlay";

    /**
     * The  key for the permitted MIME types
     */
    public static final String PERMITTED_MIME_TYPES = "mimeTypes";

    /**
     * The key for the meta data, associated with the asset
     */
    public static final String META_DATA = "metadata";

    /**
     * The key for ad support
     */
    public static final String REQUIRES_ADS = "adsupport";

    /**
     * The key for the download encryption keys
     */
    public static final String DOWNLOAD_ENCRYPTION_KEYS = "downloadEncryptionKeys";

    /**
     * The key for the optional element that specifies the type of the feed
     */
    public static final String FEED_TYPE = "FeedType";

    /**
     * The key for the optional element that specifies whether assets created by the feed can be deleted
     */
    public static final String FEED_CAN_DELETE = "canDelete";

    /**
     * The key for the optional element that specifies the maximum number of entries in the feed
     */
    public static final String FEED_MAX_ITEMS = "maxItems";
}

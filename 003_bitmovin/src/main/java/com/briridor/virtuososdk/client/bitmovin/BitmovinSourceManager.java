/*
 * Builds Bitmovin player sources for a segmented asset: a plain SourceItem when the asset is not
 * DRM protected, or an OfflineSourceItem backed by a stored Widevine keyset and a per-asset cache
 * folder when it is. The constructor looks up the stored keyset id through the license manager.
 * Each protected source request first restores that keyset in a MediaDrm session and reads the key
 * status into a property map, which the renewal helpers use to decide whether to ask the asset for
 * a DRM refresh. After a source exists, startMonitoring deletes cached data files as they finish
 * writing; cleanup stops that monitoring and removes the asset's cache folder.
 */
package com.briridor.virtuososdk.client.bitmovin;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.bitmovin.player.config.drm.WidevineConfiguration;
import com.bitmovin.player.config.media.MediaSource;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.offline.OfflineContent;
import com.bitmovin.player.offline.OfflineSourceItem;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A helper class that creates a {@link SourceItem} or {@link OfflineSourceItem} for an asset.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("unused, WeakerAccess")
public class BitmovinSourceManager {
    /**
     * Upper bound, in seconds, on the refresh window used by shouldRenew: a renewable license is
     * refreshed once it is within 180 seconds of expiring.
     */
    private static final long MIN_LICENSE_DURATION = 3 * 60;

    private final Context context;
    private final ISegmentedAsset asset;
    /**
     * Stays null unless the asset passes the DRM checks in the constructor.
     */
    private ILicenseManager licenseManager = null;

    /**
     * Result of the most recent checkDRM; false until a protected source has been built with a
     * restorable, non-expiring keyset.
     */
    private boolean drmOk = false;
    private String rootFolderPath;
    /**
     * Set by createOfflineDRMSource to this asset's folder under rootFolderPath; cleanup deletes
     * it.
     */
    private File cacheFolder = null;

    private String contentsCacheFolderPath = null;
    /**
     * Held in a field so the observer stays reachable, since a FileObserver that is garbage
     * collected stops delivering events; null means not monitoring.
     */
    private FileObserver cacheDataFileObserver = null;
    private OfflineSourceItem offlineSourceItem;
    /**
     * Created lazily on the main looper to poll for the data folder; stopMonitoring clears its
     * pending callbacks.
     */
    private Handler handler;
    private MediaDrm mediaDrm;
    /**
     * Keyset id of the stored offline license, or null when none is stored, which makes checkDRM
     * request a refresh.
     */
    private byte[] offlineKeySetId;
    /**
     * String values keyed by MediaDrm key status names plus "loadedAt", read back through
     * booleanProperty and longProperty.
     */
    private final Map<String,String> licenseProperties;

    /**
     * Uses the application context so this object does not hold an activity. The DRM lookup runs
     * only for assets whose protection is present, supported and has a scheme UUID.
     */
    public BitmovinSourceManager(Context context, ISegmentedAsset asset) {
        this.context = context.getApplicationContext();
        this.asset = asset;

        licenseProperties = new HashMap<>();

        // check if we have a local keyset id
        if(asset.isContentProtected() && asset.contentProtectionTypeIsSupported() && !TextUtils.isEmpty(asset.contentProtectionUuid())) {
            licenseManager = LicenseManager.getInstance(this.context);
            licenseManager = licenseManager.withAsset(asset);
            try {
                // Throws UnsupportedSchemeException when the device has no plugin for the UUID;
                // mediaDrm then stays null and checkDRM will try to create it again.
                mediaDrm = new MediaDrm(UUID.fromString(asset.contentProtectionUuid()));
                List<byte[]> keys = licenseManager.getKeys(context.getApplicationContext());
                // Only the first stored keyset is used; an empty list leaves offlineKeySetId null.
                if (keys.size() != 0) {
                    offlineKeySetId = keys.get(0);
                } else {
                    offlineKeySetId = null;
                }
            }catch (UnsupportedSchemeException use){
                CnCLogger.Log.e("Cannot playback DRM content on this device, DRM scheme is not supported");
            }
        }

        // Root under which Bitmovin offline content is laid out; created up front so
        // OfflineContent has an existing parent folder.
        rootFolderPath = CommonUtil.Directory.getRoot(this.context, "bitmovin", false) + "/bm/";
        File rootFile = new File(rootFolderPath);
        if(!rootFile.exists()){
            rootFile.mkdirs();
        }
    }

    /**
     * Get the source of the asset for bitmovin media playback
     * @return A {@link SourceItem}, or null if the asset cannot be played back
     */
    public SourceItem getBitmovinSourceItem() {
        // Returns null when the asset has no playback URL, when the URL is malformed, or when
        // createOfflineDRMSource finds the license not usable.
        try {
            URL url = asset.getPlaybackURL();
            if(url == null) {
                CnCLogger.Log.e("Asset not valid for playback");
                return null;
            }
            String uriString = url.toString();
            SourceItem sourceItem = new SourceItem(uriString);
            // Same three-part test as the constructor, so a plain source is returned exactly when
            // no license manager or keyset was set up.
            if( !asset.isContentProtected() || !asset.contentProtectionTypeIsSupported() || TextUtils.isEmpty(asset.contentProtectionUuid()) ) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Asset does not have DRM protection, returning a plain source item for playback");
                }
                return sourceItem;
            }
            return createOfflineDRMSource(sourceItem);
        }catch (MalformedURLException mue) {
            CnCLogger.Log.e("Malformed url in creation of widevine license url");
        }
        return null;
    }

    /**
     * Gets a source item for the asset's fastplay playback url.
     *
     * @return A {@link SourceItem} for the fastplay playback url, or null if the asset cannot be played back.
     */
    public SourceItem getBitmovinFastplaySourceItem() {
        // Same flow as getBitmovinSourceItem, but built from the fastplay playback URL.
        try {
            URL url = asset.getFastplayPlaybackURL();
            if(url == null) {
                CnCLogger.Log.e("Asset not valid for playback");
                return null;
            }
            String uriString = url.toString();
            SourceItem sourceItem = new SourceItem(uriString);
            if( !asset.isContentProtected() || !asset.contentProtectionTypeIsSupported() || TextUtils.isEmpty(asset.contentProtectionUuid()) ) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Asset does not have DRM protection, returning a plain source item for playback");
                }
                return sourceItem;
            }
            return createOfflineDRMSource(sourceItem);
        }catch (MalformedURLException mue) {
            CnCLogger.Log.e("Malformed url in creation of widevine license url");
        }
        return null;
    }
    /**
     * Create an OfflineSourceItem from a SourceItem.
     *
     * @param sourceItem the SourceItem that was created for the target asset
     * @return a OfflineSourceItem that can be handed to the bitmovin player, null if the DRM license is not valid.
     */
    private OfflineSourceItem createOfflineDRMSource(SourceItem sourceItem)
    {
        // Updates drmOk and may call asset.manualDrmRefresh(); when the keyset is missing, expired
        // or close to expiry, no source is returned this time.
        checkDRM();
        if (!drmOk)
            return null;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("DRM SCHEME UUID EXTRA: " + asset.contentProtectionUuid());
        }
        // create DRM configuration for source item
        String drmLicenseUrl = licenseManager.getLicenseAcquistionUrl();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("License acquisition URL: " + drmLicenseUrl);
        }
        WidevineConfiguration wvConfig = new WidevineConfiguration(drmLicenseUrl);
        sourceItem.addDRMConfiguration(wvConfig);

        // create offline content
        OfflineContent offlineContent = new OfflineContent(sourceItem, rootFolderPath, asset.getAssetId());
        // Cache layout per content ID: media data goes in a "data" subfolder and player state in a
        // "<contentID>-data" file beside it.
        String assetCacheFolder = rootFolderPath + "/" + offlineContent.getContentID();
        cacheFolder = new File(assetCacheFolder);
        contentsCacheFolderPath = assetCacheFolder+"/data";
        String stateFile = assetCacheFolder + "/" + offlineContent.getContentID()+"-data";

        // Takes the URL from the DASH source and falls back to HLS when the item has none.
        Object dashSource = sourceItem.getDashSource();
        if(dashSource == null){
            dashSource = sourceItem.getHlsSource();
        }

        // Combines the manifest URL with the stored keyset id so playback can use the offline
        // license instead of fetching a new one.
        offlineSourceItem = new OfflineSourceItem(
                ((MediaSource) dashSource).getUrl(),
                offlineKeySetId,
                new File( contentsCacheFolderPath ),
                new File( stateFile ),
                false
        );
        // The Widevine configuration is attached to the offline item as well as the plain item it
        // was built from.
        offlineSourceItem.addDRMConfiguration(wvConfig);
        return offlineSourceItem;
    }

    /**
     * Returns whether the DRM license checked when the offline source item was last created is valid.
     */
    public boolean hasValidDRM() {
        // Reflects only the last check; it is not re-evaluated here.
        return drmOk;
    }



    /**
     * Stops monitoring and removes any cached asset data.  Should be called when an asset is not longer needed for playback.
     */
    public void cleanup() {
        // Monitoring is stopped first so no pending poll or observer event acts on the folder
        // while it is deleted.
        stopMonitoring();
        if(null != cacheFolder && cacheFolder.exists()) {
            deleteRecursive(cacheFolder);
        }
    }
    /**
     * Deletes children depth first, because File.delete only removes a directory once it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        //noinspection ResultOfMethodCallIgnored
        fileOrDirectory.delete();
    }

    /**
     * Decides validity in three outcomes: keyset restored and not near expiry sets drmOk; restored
     * but due for renewal, no keyset, or any failure leaves drmOk false and requests a refresh.
     */
    private void checkDRM() {
        drmOk = false;
        boolean renew = false;
        if (null != offlineKeySetId) {
            try {
                if (null == mediaDrm) {
                    mediaDrm = new MediaDrm(UUID.fromString(asset.contentProtectionUuid()));
                }
                // Opens a session just to restore the stored keys and query their status.
                byte[] sessionId = mediaDrm.openSession();
                // This call will fail in the case of EXPIRED keyset OR an invalid key set.
                mediaDrm.restoreKeys(sessionId, offlineKeySetId);
                // Stamps loadedAt before the status is copied, so shouldRenew measures elapsed
                // time from this check (close to zero).
                setLoaded();
                copyProperties(mediaDrm.queryKeyStatus(sessionId));
                if (shouldRenew()) {
                    renew = true;
                } else {
                    drmOk = true;
                }
            } catch (Exception e) {
                // Any failure, including an unsupported scheme or restoreKeys rejecting the
                // keyset, is treated as needing renewal.
                CnCLogger.Log.w("Could not open keyset to check DRM validity");
                renew = true;
            } finally {
                // The MediaDrm is released after every check and set to null, so the next check
                // creates a fresh instance.
                if (null != mediaDrm) {
                    mediaDrm.release();
                    mediaDrm = null;
                }
            }
        } else {
            // With no stored keyset there is nothing to restore, so a refresh is always requested.
            renew = true;
        }

        if (renew) {
            // If we need to, do a refresh request to create (or renew) the keyset.
            asset.manualDrmRefresh();
        }
    }

    /**
     * Start monitoring the cache data folder, deleting each file once it has been written and closed
     */
    public void startMonitoring() {
        // Needs createOfflineDRMSource to have run, because it sets both the data folder path and
        // the offline item; repeated calls are ignored while an observer exists.
        boolean monitoringAlready = null != cacheDataFileObserver;
        boolean couldMonitor = null != contentsCacheFolderPath && null != offlineSourceItem;
        if (!monitoringAlready && couldMonitor) {
            // The data folder appears only once the player starts writing, so its absence leads to
            // polling instead of an error.
            final File folder = new File(contentsCacheFolderPath);
            // If folder not there then wait to see...
            if (folder.exists()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Creating file observer");
                }
                // Watches only CLOSE_WRITE, so each file is deleted after its writer closes it;
                // the event name is relative to the watched folder.
                cacheDataFileObserver = new FileObserver(contentsCacheFolderPath, FileObserver.CLOSE_WRITE) {
                    @Override
                    public void onEvent(int event, String s) {
                        if (null != s) {
                            try {
                                File deleteFile = new File(contentsCacheFolderPath + "/" + s);
                                if (!deleteFile.delete()) {
                                    CnCLogger.Log.w("Could not delete");
                                }
                            } catch (SecurityException se) {
                                CnCLogger.Log.w("Security exception deleting cache file");
                            } catch (NullPointerException npe) {
                                // ignored
                            }
                        }
                    }
                };
                cacheDataFileObserver.startWatching();
            } else {
                CnCLogger.Log.w("Not monitoring folder, not yet created");
                if (null == handler) {
                    // Polling runs on the main looper; each retry calls startMonitoring again
                    // until the folder exists or stopMonitoring removes the callback.
                    handler = new Handler(context.getMainLooper());
                }
                try {
                    // Check again in 500ms whether it has been created
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMonitoring();
                        }
                    }, 500);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stop any file monitoring that may have started previously
     */
    public synchronized void stopMonitoring() {
        // A null token removes every pending callback and message on this handler, which cancels
        // any scheduled folder retry.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        if (null != cacheDataFileObserver) {
            cacheDataFileObserver.stopWatching();
            cacheDataFileObserver = null;
        }
    }

    // ********************* DRM helpers *****************************

    // Helpers for handling DRM key resetting
    long timeInSeconds() {
        // Whole seconds since boot from a monotonic clock, so wall-clock changes do not affect
        // renewal; values from different boots are not comparable.
        return SystemClock.elapsedRealtime() / 1000;
    }

    void setLoaded() {
        // Stored as a string so it shares the map and parser with the MediaDrm status values.
        licenseProperties.put("loadedAt", "" + timeInSeconds());
    }

    void resetLoaded() {
        licenseProperties.remove("loadedAt");
    }

    void copyProperty(String name, Map<String, String> values) {
        // A key missing from the status map stores null, which the typed readers treat as unset
        // and replace with their default.
        licenseProperties.put(name, values.get(name));
    }

    void copyProperties(Map<String, String> values) {
        // Only these three status keys are copied; entries from an earlier check are overwritten
        // by the new values.
        copyProperty("RenewAllowed", values);
        copyProperty("LicenseDurationRemaining", values);
        copyProperty("PlaybackDurationRemaining", values);
    }

    /**
     * Renews only when the license allows it and is expired or will expire within the refresh
     * window. Example: loadedAt 1000, now 1100, license 600 s left, playback unset: window
     * min(600,180)=180, shift 100+180=280, license 600-280=320 and playback stays positive, so it
     * returns false. With 150 s left the window is 150 and 150-150=0 triggers renewal.
     */
    boolean shouldRenew() {
        if (canRenew()) {
            if (licenseExpired() || playbackExpired()) {
                return true;
            } else {
                long timeNow = timeInSeconds();
                long licenseDuration = longProperty("LicenseDurationRemaining", Long.MAX_VALUE);
                long playbackDuration = longProperty("PlaybackDurationRemaining", Long.MAX_VALUE);
                // Check for Pre-KitKat Android which gave 0 instead of MAX_VALUE
                if (licenseDuration == 0 && Build.VERSION.SDK_INT <= 18) {
                    licenseDuration = Long.MAX_VALUE;
                }
                if (playbackDuration == 0L && Build.VERSION.SDK_INT <= 18) {
                    playbackDuration = Long.MAX_VALUE;
                }
                long loadedAt = longProperty("loadedAt", timeNow);
                // A license shorter than 180 s uses its own length as the window, so any such
                // license is due for renewal at once.
                long refreshWindow = Math.min(licenseDuration, MIN_LICENSE_DURATION);

                // timeNow turns into elapsed time since load plus the window, the amount taken off
                // each remaining duration.
                timeNow -= loadedAt;
                timeNow += refreshWindow;
                licenseDuration -= timeNow;
                playbackDuration -= timeNow;

                return licenseDuration <= 0 || playbackDuration <= 0;
            }
        }
        return false;
    }

    private boolean canRenew() {
        // A missing or unparsable "RenewAllowed" means no renewal, even for an expired license.
        return booleanProperty("RenewAllowed", false);
    }

    private boolean licenseExpired() {
        long licenseDuration = longProperty("LicenseDurationRemaining", Long.MAX_VALUE);
        // Check for Pre-KitKat Android which gave 0 instead of MAX_VALUE
        if (licenseDuration == 0 && Build.VERSION.SDK_INT <= 18) {
            licenseDuration = Long.MAX_VALUE;
        }
        // Unset durations default to Long.MAX_VALUE, so only a reported value of zero or less
        // counts as expired.
        return licenseDuration <= 0;
    }

    private boolean playbackExpired() {
        long playbackDuration = longProperty("PlaybackDurationRemaining", Long.MAX_VALUE);
        // Check for Pre-KitKat Android which gave 0 instead of MAX_VALUE
        if (playbackDuration == 0 && Build.VERSION.SDK_INT <= 18) {
            playbackDuration = Long.MAX_VALUE;
        }
        return playbackDuration <= 0;
    }

    private boolean booleanProperty(String name, boolean defaultValue) {
        boolean result = defaultValue;
        String prop = licenseProperties.get(name);
        if (!TextUtils.isEmpty(prop)) {
            // Any non-empty value other than "true" in any letter case reads as false.
            result = prop.equalsIgnoreCase("true");
        }
        return result;
    }

    private long longProperty(String name, long defaultValue) {
        long lVal = defaultValue;
        String prop = licenseProperties.get(name);
        if (!TextUtils.isEmpty(prop)) {
            try {
                // A value that does not parse as a long falls back to the caller's default.
                lVal = Long.valueOf(prop);
            } catch (Exception e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    CnCLogger.Log.d("Exception during conversion of Long, returning default value.");
                }
                lVal = defaultValue;
            }
        }
        return lVal;
    }
}

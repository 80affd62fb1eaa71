package com.briridor.virtuososdk.client.bitmovin;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.bitmovin.player.api.drm.WidevineConfig;
import com.bitmovin.player.api.offline.OfflineSourceConfig;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helper for required license acquisition calls for Bitmovin Player/SDK based applications
 * <p>
 * For DRM enabled content, the Bitmovin SDK requires a valid source item assembled for the given {@link ISegmentedAsset}
 *   <pre>{@code
 *           // Create a source from a downloaded asset
 *           ISegmentedAsset assetToPlay = ... // get asset from Virtuoso
 *           BitmovinSourceManager bitmovinSourceManager = new BitmovinSourceManager(context, assetToPlay);
 *           SourceConfig mSourceItem = bitmovinSourceManager.getBitmovinSourceItem();
 *           if (mSourceItem == null)
 *           {
 *              // what to do if we don't have a source item for playback?
 *              Log.e(TAG, "Failure to acquire valid source item for playback");
 *              return;
 *           }
 *       }</pre>
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)

public class BitmovinSourceManager {
    private final Map<String, String> licenseProperties;

    /**
     * In seconds. It caps the renewal window used in shouldRenew.
     */
    private static final long MIN_LICENSE_DURATION = 180L;      // MINIMUM DURATION

    private boolean drmOk = false;

    private MediaDrm mediaDrm;
    private final ISegmentedAsset asset;
    private final Context context;
    private ILicenseManager licenseManager = null;
    private byte[] offlineKeySetId;

    private String rootFolderPath;
    private File cacheFolder = null;
    private String contentsCacheFolderPath = null;
    private OfflineSourceConfig offlineSourceConfig;


    /**
     * Create a Bitmovin helper  for identifying the source items necessary for playback using the Bitmovin Player/SDK.
     * @param context valid non empty context object
     * @param asset valid asset descriptor
     */
    public BitmovinSourceManager(Context context, ISegmentedAsset asset) {
        // Only the application context is kept, so this helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.asset = asset;
        licenseProperties = new HashMap<>();
        if (asset.isContentProtected() && asset.contentProtectionTypeIsSupported()) {
            if (!TextUtils.isEmpty(asset.contentProtectionUuid())) {
                // create a new license manager using the application context
                licenseManager =  LicenseManager.getInstance(this.context);
                licenseManager = licenseManager.withAsset(asset);
                try {
                    // If the scheme is unsupported, mediaDrm and offlineKeySetId stay null, so
                    // checkDRM takes the refresh branch without touching mediaDrm.
                    mediaDrm = new MediaDrm(UUID.fromString(asset.contentProtectionUuid()));
                    CommonUtil.addMediaDrmProperties(mediaDrm);
                    List<byte[]> keys = licenseManager.getKeys(context.getApplicationContext());
                    if (keys.size() != 0) {
                        // Only the first stored key set is used for offline playback.
                        offlineKeySetId = keys.get(0);
                    } else {
                        offlineKeySetId = null;
                    }

                } catch (UnsupportedSchemeException use) {
                    Logger.e("Cannot playback DRM content on this device, DRM scheme is not supported");
                }
            }
        }

        rootFolderPath = com.briridor.virtuososdk.utility.CommonUtil.Directory.getRoot(this.context, "bitmovin", false) + "/bm/";
        File rootFile = new File(rootFolderPath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
    }


    /**
     * Attempts to acquire the necessary source object for playback
     * @return a {@link SourceConfig} Bitmovin source item for playback through Bitmovin.
     *         null if the necessary object could not be constructed
     */
    public SourceConfig getBitmovinSourceItem() {
        try {
            URL url = asset.getPlaybackURL();
            if (url == null) {
                Logger.e("Asset not valid for playback");
                return null;
            }
            String uriString = url.toString();

            // build the source item
            SourceConfig sourceItem = SourceConfig.fromUrl(uriString);

            if (!asset.isContentProtected() || !asset.contentProtectionTypeIsSupported() || TextUtils.isEmpty(asset.contentProtectionUuid())) {
                // we have no digital rights management.
                if(Logger.shouldLog(Log.DEBUG))
                    Logger.d("Asset does not have DRM protection, returning a plain source item for playback");
                return sourceItem;
            }

            // we have appropriate DRM
            return createOfflineDRMSource(sourceItem);

        } catch (MalformedURLException mue) {
            Logger.e("Malformed url in creation of widevine license url");
            return null;
        }
    }

    /**
     * Attempts to acquire the source object for fastplay playback from the specified asset.
     * Returns null if the asset has no fastplay playback URL.
     * @return a {@link SourceConfig} Bitmovin source item for playback through Bitmovin.
     *         null if the necessary object could not be constructed
     */
    public SourceConfig getBitmovinFastplaySourceItem() {
        try {
            URL url = asset.getFastplayPlaybackURL();
            if (url == null) {
                Logger.e("Asset not valid for playback");
                return null;
            }
            String uriString = url.toString();

            // build the source item
            SourceConfig sourceItem = SourceConfig.fromUrl(uriString);

            if (!asset.isContentProtected() || !asset.contentProtectionTypeIsSupported() || TextUtils.isEmpty(asset.contentProtectionUuid())) {
                // we have no digital rights management.
                if(Logger.shouldLog(Log.DEBUG))
                    Logger.d("Asset does not have DRM protection, returning a plain source item for playback");
                return sourceItem;
            }

            // we have appropriate DRM
            return createOfflineDRMSource(sourceItem);

        } catch (MalformedURLException mue) {
            Logger.e("Malformed url in creation of widevine license url");
            return null;
        }
    }

    /**
     * Method to use the source item as an offline DRM source item
     * @param sourceItem the source item whose URL is used for the offline source
     * @return OfflineSourceConfig object for playback
     */
    private OfflineSourceConfig createOfflineDRMSource(SourceConfig sourceItem) {
        // The check result does not stop the config from being built; callers read it through
        // hasValidDRM.
        checkDRM();
        if (Logger.shouldLog(Log.DEBUG)) {
            Logger.d("DRM SCHEME UUID EXTRA: " + asset.contentProtectionUuid());
        }

        // licenseManager is set only when the constructor saw a protected, supported asset with a
        // non-empty scheme UUID. Both public callers check the same conditions before reaching
        // here.
        String drmLicenseUrl = licenseManager.getLicenseAcquistionUrl();
        if (Logger.shouldLog(Log.DEBUG)) {
            Logger.d("License acquisition URL: " + drmLicenseUrl);
        }
        WidevineConfig wvConfig = new WidevineConfig(drmLicenseUrl);

        // rootFolderPath already ends in "/", and File collapses the doubled separator. For asset
        // id "42", the cache is <root>/bm/42, the contents go in <root>/bm/42/data, and the state
        // file is <root>/bm/42/42-data.
        String assetCacheFolder = rootFolderPath + "/" + asset.getAssetId();

        cacheFolder = new File(assetCacheFolder);
        contentsCacheFolderPath = assetCacheFolder + "/data";
        String stateFile = cacheFolder + "/" + asset.getAssetId() + "-data";

        // check the file type (6 is HLS)
        SourceType sourceType;
        // Every file type other than 6, including unknown ones, is treated as DASH.
        switch (asset.segmentedFileType()) {
            case 6:
                sourceType = SourceType.Hls;
                break;
            default:
                sourceType = SourceType.Dash;
                break;
        }

        // Let's create our offline source config
        offlineSourceConfig = new OfflineSourceConfig(sourceItem.getUrl(), sourceType, offlineKeySetId, new File(contentsCacheFolderPath), new File(stateFile), false, null);

        // Add the DRM settings to the offline source
        offlineSourceConfig.setDrmConfig(wvConfig);

        // Return as offline source item
        return offlineSourceConfig;

    }

    /**
     * Determine if a valid DRM object is in place for playback of the protected asset
     * @return true if valid DRM is in place, false otherwise
     */
    public boolean hasValidDRM() {
        // Reflects only the most recent checkDRM call and is false until a DRM source has been
        // built.
        return drmOk;
    }

    long timeInSeconds() {
        // This uses time since boot, so changes to the wall clock do not affect the renewal
        // window.
        return SystemClock.elapsedRealtime() / 1000L;
    }


    /**
     * Clean asset storage
     */
    public void cleanup() {
        // clean up the cache folder
        try {
            // cacheFolder is set only after a DRM source was built, so for clear content only the
            // root is removed.
            if (cacheFolder != null && cacheFolder.exists()) {
                deleteRecursive(cacheFolder);
            }
        } catch (Exception e) {
            // ignore
            Logger.w("Could not clean up asset cache folder after bitmovin playback");
        }
        // This removes the whole shared root, including folders of other assets. It is recreated
        // only when a new manager is constructed.
        try {
            // clean up root cache folder
            if (rootFolderPath != null) {
                File root = new File(rootFolderPath);
                if (root != null && root.exists()) {
                    deleteRecursive(root);
                }
            }
        } catch (Exception e) {
            // ignore
            Logger.w("Could not clean up cache folder after bitmovin playback");
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Checks whether the stored offline keys are still valid and requests a DRM refresh if not.
     */
    private void checkDRM() {
        // drmOk is reset on every call and only becomes true after keys restore and no renewal is
        // due.
        drmOk = false;
        boolean checkProvision = false;
        // Check whether DRM still ok
        if (offlineKeySetId != null) {
            try {
                byte[] drmSessionId;
                if (mediaDrm == null) {
                    mediaDrm = new MediaDrm(UUID.fromString(asset.contentProtectionUuid()));
                    CommonUtil.addMediaDrmProperties(mediaDrm);
                }
                int drmSecurityLevel = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getSettings().getDrmSecurityLevel();
                // A setting of -1 means no security level was chosen. openSession(int) exists only
                // from API 28 (P), so older devices always use the default level.
                if ((drmSecurityLevel == -1) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                    // security level not set or too early for setting it.
                    drmSessionId = mediaDrm.openSession();
                } else {
                    drmSessionId = mediaDrm.openSession(drmSecurityLevel);
                }
                // Keys must be restored into the session before queryKeyStatus can report their
                // durations, and setLoaded must run first because shouldRenew measures from
                // loadedAt.
                mediaDrm.restoreKeys(drmSessionId, offlineKeySetId);
                setLoaded();
                copyProperties(mediaDrm.queryKeyStatus(drmSessionId));

                // simulate as if we'll be getting a new license now
                if (shouldRenew()) {
                    checkProvision = true;
                } else {
                    drmOk = true;
                }
            } catch (Exception e) {
                // On any failure, such as an expired or invalid key set, drmOk stays false and a
                // refresh is requested.
                Logger.w("Could not open keyset to check DRM validity");
                checkProvision = true;
            } finally {
                if (mediaDrm != null) {
                    mediaDrm.release();
                    mediaDrm = null;
                }
            }
        } else {
            // Having no stored key set always triggers a refresh. The source config is still
            // built, with a null key set id.
            checkProvision = true;
        }
        if (checkProvision) {
            // request a DRM refresh for the asset
            asset.manualDrmRefresh();
        }

    }

    /**
     * @deprecated No longer has any effect.
     */
    @Deprecated
    public void startMonitoring() {

    }

    /**
     * @deprecated No longer has any effect.
     */
    @Deprecated
    public synchronized void stopMonitoring() {

    }

    void setLoaded() {
        licenseProperties.put("loadedAt", "" + timeInSeconds());
    }

    void resetLoaded() {
        licenseProperties.remove("loadedAt");
    }

    void copyProperty(String key, Map<String, String> other) {
        // A key absent from the query result is stored as null, which the property readers treat
        // as missing and replace with their default.
        licenseProperties.put(key, other.get(key));
    }
    void copyProperties(Map<String, String> other) {
        copyProperty("RenewAllowed", other);
        copyProperty("LicenseDurationRemaining", other);
        copyProperty("PlaybackDurationRemaining", other);
    }

    boolean shouldRenew() {

        // Without RenewAllowed equal to "true" this always returns false, so checkDRM marks DRM as
        // ok even with short remaining durations.
        if (canRenew()) {
            if (licenseExpired() || playbackExpired()) {
                return true;
            }
            long currTime = timeInSeconds();
            // A missing or unparsable duration defaults to Long.MAX_VALUE and is treated as no
            // limit.
            long lic = longProperty("LicenseDurationRemaining", Long.MAX_VALUE);
            long plb = longProperty("PlaybackDurationRemaining", Long.MAX_VALUE);
            // On API 18 and below a reported zero duration counts as unlimited, not as expired.
            // The same rule is repeated in licenseExpired and playbackExpired, so all three must
            // stay in step.
            if (lic == 0 && Build.VERSION.SDK_INT <= 18) {
                lic = Long.MAX_VALUE;
            }
            if (plb == 0 && Build.VERSION.SDK_INT <= 18) {
                plb = Long.MAX_VALUE;
            }
            // loadedAt was stamped by setLoaded just before this call, so the first term is about
            // zero and loaded is roughly min(lic, 180). Renewal is due when either remaining
            // duration is at or below that window. For example, lic=100 gives loaded=100 and
            // 100-100=0, so it renews; lic=3600 with plb=120 gives loaded=180 and 120-180<0, so it
            // renews; lic=3600 with plb absent never renews.
            long loaded = currTime - longProperty("loadedAt", currTime) + Math.min(lic, MIN_LICENSE_DURATION);
            if (lic - loaded <= 0 || plb - loaded <= 0) {
                return true;
            }
        }
        return false;
    }

    private boolean canRenew() {
        return booleanProperty("RenewAllowed", false);
    }

    private boolean licenseExpired() {
        long lic = longProperty("LicenseDurationRemaining", Long.MAX_VALUE);
        if (lic == 0 && Build.VERSION.SDK_INT <= 18) {
            lic = Long.MAX_VALUE;
        }
        return lic <= 0;
    }

    private boolean playbackExpired() {
        long plb = longProperty("PlaybackDurationRemaining", Long.MAX_VALUE);
        if (plb == 0 && Build.VERSION.SDK_INT <= 18) {
            plb = Long.MAX_VALUE;
        }
        return plb <= 0;
    }

    private boolean booleanProperty(String key, boolean defaultTo) {
        String s = licenseProperties.get(key);
        // Only "true", in any letter case, counts as true. Every other non-empty value is false.
        return TextUtils.isEmpty(s) ? defaultTo : s.equalsIgnoreCase("true");
    }

    private long longProperty(String key, long defaultTo) {
        String s = licenseProperties.get(key);
        if (!TextUtils.isEmpty(s)) {
            try {
                return Long.valueOf(s);
            } catch (Exception e) {
                if(Logger.shouldLog(Log.DEBUG))
                    Logger.d("Exception during conversion of Long, returning default value.");
            }
        }
        return defaultTo;
    }
}

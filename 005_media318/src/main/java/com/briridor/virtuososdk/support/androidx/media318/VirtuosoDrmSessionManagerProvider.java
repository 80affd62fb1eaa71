/*
 * Chooses a DrmSessionManager for each MediaItem the player passes in. Items with no DRM
 * configuration get DRM_UNSUPPORTED. Items with a Virtuoso URI get a manager built from the stored
 * asset and cached by asset UUID. All other items go to a streaming provider that is created on
 * first use. The cache and the last seen DRM configuration share one lock, and
 * getDrmSessionManagerForItem reads that configuration, so get must store it before building.
 */
package com.briridor.virtuososdk.support.androidx.media318;

import android.net.Uri;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;

import com.google.common.primitives.Ints;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.androidx.media318.drm.VirtuosoFrameworkMediaDrm;

import java.util.HashMap;
import java.util.UUID;

/**
 * The VirtuosoDrmSessionManagerProvider is used when loading media into the player.  It handles delegation to
 * the Virtuoso DRM manager if a Virtuoso asset is found with a DRM dependency, otherwise it delegates to the
 * supplied DRM manager provider or a default one
 */
@UnstableApi
public class VirtuosoDrmSessionManagerProvider implements DrmSessionManagerProvider {
    /**
     * Guards both drmConfiguration and sdkSessionManagers. streamingProvider is not covered by
     * this lock.
     */
    private final Object lock = new Object();

    /**
     * Holds only the most recent configuration seen across all assets, not one per asset.
     */
    @GuardedBy("lock")
    private MediaItem.DrmConfiguration drmConfiguration;

    @GuardedBy("lock")
    private final HashMap<String, DrmSessionManager> sdkSessionManagers;

    private DrmSessionManagerProvider streamingProvider;
    private final IAssetAccess assetManager;
    private final ExoplayerUtils.IDrmSessionManagerOptions drmOptions;

    /**
     * Takes the provider from the options when options are given. With null options, the streaming
     * provider is built lazily on first use.
     */
    public VirtuosoDrmSessionManagerProvider(@NonNull IAssetAccess assetManager, @Nullable ExoplayerUtils.IDrmSessionManagerOptions drmOptions) {
        this(assetManager, drmOptions, (null == drmOptions) ? null : drmOptions.getDrmSessionManagerProvider());
    }

    public VirtuosoDrmSessionManagerProvider(@NonNull IAssetAccess assetManager, @Nullable ExoplayerUtils.IDrmSessionManagerOptions drmOptions, @Nullable DrmSessionManagerProvider provider) {
        this.assetManager = assetManager;
        streamingProvider = provider;
        this.drmOptions = drmOptions;
        sdkSessionManagers = new HashMap<>();
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // Throws if the item has no local configuration, so every item must be built with a URI.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        if (drmConfiguration == null || Util.SDK_INT < 18) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }

        Uri assetUri = mediaItem.localConfiguration.uri;
        if(ExoplayerUtils.isVirtuosoUri(assetUri)) {

            String uuid = ExoplayerUtils.extractAssetUUIDFromUri(Assertions.checkNotNull(mediaItem.localConfiguration).uri);

            synchronized (lock) {
                // Rebuilds when the configuration differs from the last one seen for any asset, or
                // when no manager is cached for this UUID. For example, asset A with config X
                // builds and caches a manager, and asset B with config Y builds its own. When
                // asset A returns with X, X now differs from Y, so A's manager is rebuilt and
                // replaces the cached one.
                if (!Util.areEqual(drmConfiguration, this.drmConfiguration) || !sdkSessionManagers.containsKey(uuid)) {
                    this.drmConfiguration = drmConfiguration;
                    DrmSessionManager drmSessionManager = getDrmSessionManagerForItem(uuid);
                    sdkSessionManagers.put(uuid, drmSessionManager);
                    return drmSessionManager;
                } else if(sdkSessionManagers.containsKey(uuid)) {
                    return sdkSessionManagers.get(uuid);
                } else {
                    Logger.w("Failed to create session manager for asset");
                }
            }
        }

        // Reached for URIs that are not Virtuoso URIs.
        Logger.d("Creating streaming provider for media drm");
        DrmSessionManagerProvider streamingProvider = getStreamingProvider();
        return streamingProvider.get(mediaItem);
    }

    /**
     * Creates a DefaultDrmSessionManagerProvider once and keeps it, applying the HTTP data source
     * factory from the options when one is set. This null check runs outside the lock.
     */
    private DrmSessionManagerProvider getStreamingProvider() {
        if(streamingProvider == null) {
            DefaultDrmSessionManagerProvider newProvider = new DefaultDrmSessionManagerProvider();
            if (drmOptions != null && drmOptions.getDrmHttpDataSourceFactory() != null) {
                newProvider.setDrmHttpDataSourceFactory(drmOptions.getDrmHttpDataSourceFactory());
            }
            streamingProvider = newProvider;
        }
        return streamingProvider;
    }

    /**
     * Returns DRM_UNSUPPORTED when the asset is not segmented, is not content protected, or has no
     * known DRM scheme UUID. The caller must have set drmConfiguration first.
     */
    @RequiresApi(18)
    private DrmSessionManager getDrmSessionManagerForItem(String itemUuid) {
        DrmSessionManager ret = DrmSessionManager.DRM_UNSUPPORTED;
        IAsset asset = (IAsset)assetManager.get(itemUuid);
        if(asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset)asset;
            if(segmentedAsset.isContentProtected()) {
                UUID drmSchemeUuid = ExoplayerUtils.getDrmSchemeUUIDForAsset(segmentedAsset);
                if (drmSchemeUuid != null) {
                    // Builder settings come from the stored drmConfiguration field rather than
                    // from the item, which is why get assigns the field first.
                    ExoplayerDrmSessionManager.Builder builder = new ExoplayerDrmSessionManager.Builder(segmentedAsset);
                    builder.setUuidAndExoMediaDrmProvider(drmSchemeUuid, VirtuosoFrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setUseDrmSessionsForClearContent(Ints.toArray(drmConfiguration.forcedSessionTrackTypes))
                            .setMultiSession(drmConfiguration.multiSession)
                            .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey);
                    // Key request parameters and the event listener are set only when options
                    // exist.
                    if (drmOptions != null) {
                        builder.setKeyRequestParameters(drmOptions.getOptionKeyRequestParameters())
                                .setInternalEventListener(drmOptions.getVirtuosoDrmEventListener());
                    }
                    ret = builder.build();
                }
            } else {
                Logger.e("Drm session requested for asset that is not marked to be content protected");
            }
        }
        // A non-segmented asset, or a protected asset without a scheme UUID, returns
        // DRM_UNSUPPORTED without logging. get still caches that result under the UUID, so later
        // calls with the same configuration reuse it.
        return ret;
    }
}

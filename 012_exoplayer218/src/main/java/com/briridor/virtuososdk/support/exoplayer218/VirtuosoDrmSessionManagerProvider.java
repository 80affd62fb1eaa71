package com.briridor.virtuososdk.support.exoplayer218;

import android.net.Uri;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.common.primitives.Ints;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.support.exoplayer218.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.exoplayer218.drm.VirtuosoFrameworkMediaDrm;

import java.util.HashMap;
import java.util.UUID;

/**
 * Returns SDK-built session managers for downloaded assets, cached by asset UUID. Every other item
 * is sent to a streaming provider.
 */
public class VirtuosoDrmSessionManagerProvider implements DrmSessionManagerProvider {

    private final IAssetAccess assetManager;
    private DrmSessionManagerProvider streamingProvider;
    private final Object lock = new Object();
    private final ExoplayerUtils.IDrmSessionManagerOptions drmOptions;
    @GuardedBy("lock")
    private final HashMap<String, DrmSessionManager> sdkSessionManagers;
    @GuardedBy("lock")
    @Nullable
    private MediaItem.DrmConfiguration drmConfiguration;

    /**
     * Create an instance of this class to be provided to ExoPlayer in order to play any content that is
     * downloaded to this device via the Briridor SDK
     *
     * This version of the provider allows for playback of online DRM protected content via a user provided DRM HTTP DataSource factory.
     *
     * @param assetManager The asset manager being used by this instance.
     * @param drmOptions A set of custom DRM Configurations used to support online DRM protected material.
     *                   Leave null if not wanting to leverage Virtuoso to play protected content that is not already downloaded to this device.
     */
    public VirtuosoDrmSessionManagerProvider(@NonNull IAssetAccess assetManager, @Nullable ExoplayerUtils.IDrmSessionManagerOptions drmOptions) {
        // When no options are given, no custom streaming provider is passed, and a default one is
        // built on first use.
        this(assetManager, drmOptions, drmOptions != null ? drmOptions.getDrmSessionManagerProvider() : null);
    }

    /**
     * Create an instance of this class to be provided to ExoPlayer in order to play any content that is
     * downloaded to this device via the Briridor SDK
     *
     * This version of the provider allows for playback of online DRM protected content via a user provided DRM HTTP DataSource factory.
     *
     * @param assetManager The asset manager being used by this instance.
     * @param drmOptions A set of custom DRM Configurations used to support online DRM protected material.
     *                   Leave null if not wanting to leverage Virtuoso to play protected content that is not already downloaded to this device.
     * @param drmSessionManagerProvider A custom drmSessionManagerProvider that is used if the item provided is not downloaded to the device.
     */
    public VirtuosoDrmSessionManagerProvider(@NonNull IAssetAccess assetManager,
                                             @Nullable ExoplayerUtils.IDrmSessionManagerOptions drmOptions,
                                             @Nullable DrmSessionManagerProvider drmSessionManagerProvider) {
        this.assetManager = assetManager;
        streamingProvider = drmSessionManagerProvider;
        this.drmOptions = drmOptions;
        sdkSessionManagers = new HashMap<>();
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // Throws if the item has no local configuration, since both the DRM settings and the URI
        // come from it.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        @Nullable MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
        // Items without DRM settings, and devices below API 18, get DRM_UNSUPPORTED before any
        // asset lookup.
        if (drmConfiguration == null || Util.SDK_INT < 18) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }


        Uri assetUri = mediaItem.localConfiguration.uri;
        if (ExoplayerUtils.isVirtuosoUri(assetUri)) {
            String assetUuid = ExoplayerUtils.extractAssetUUIDFromUri(Assertions.checkNotNull(mediaItem.localConfiguration).uri);
            synchronized (lock) {
                // Only one DRM configuration is remembered across all assets. When the
                // configuration changes, this asset's manager is rebuilt, while managers already
                // cached for other assets are kept as they are.
                if (!Util.areEqual(drmConfiguration, this.drmConfiguration) || !sdkSessionManagers.containsKey(assetUuid)) {
                    // This must be assigned before the builder call below, because that call reads
                    // the forced track types, multi-session flag and clear-sample flag from this
                    // field.
                    this.drmConfiguration = drmConfiguration;
                    DrmSessionManager manager = getDrmSessionManagerForItem(assetUuid);
                    // A null result is not cached. The item then falls through to the streaming
                    // provider, and later calls try to build a manager again.
                    if (manager != null) {
                        sdkSessionManagers.put(assetUuid, manager);
                        return manager;
                    }
                    Logger.w("Failed to create session manager for asset");
                } else if (sdkSessionManagers.containsKey(assetUuid)) {
                    return sdkSessionManagers.get(assetUuid);
                } else {
                    Logger.w("Failed to create session manager for asset");
                }
            }
        }

        Logger.d("Creating streaming provider for media drm");

        // Created once, on the first item that is not a Virtuoso URI, and then reused for every
        // streaming item.
        if (streamingProvider == null) {
            final DefaultDrmSessionManagerProvider provider = new DefaultDrmSessionManagerProvider();
            if (drmOptions != null && drmOptions.getDrmHttpDataSourceFactory() != null) {
                provider.setDrmHttpDataSourceFactory(drmOptions.getDrmHttpDataSourceFactory());
            }
            streamingProvider = provider;
        }

        return streamingProvider.get(mediaItem);
    }

    /**
     * Returns null when the asset is not segmented, is not marked as protected, or has no DRM
     * scheme UUID. It must run under the lock after drmConfiguration has been set.
     */
    @RequiresApi(18)
    @Nullable
    private DrmSessionManager getDrmSessionManagerForItem(String assetUuid) {
        DrmSessionManager ret = null;

        final IAsset asset = (IAsset) assetManager.get(assetUuid);
        if (asset instanceof ISegmentedAsset) {
            final ISegmentedAsset isegmentedAsset = ((ISegmentedAsset) asset);
            if (isegmentedAsset.isContentProtected()) {
                UUID uuid = ExoplayerUtils.getDrmSchemeUUIDForAsset(isegmentedAsset);
                if (uuid != null) {
                    ExoplayerDrmSessionManager.Builder drmSessionManagerBuilder = new ExoplayerDrmSessionManager.Builder(isegmentedAsset);
                    drmSessionManagerBuilder
                            .setUuidAndExoMediaDrmProvider(uuid, VirtuosoFrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setUseDrmSessionsForClearContent(Ints.toArray(drmConfiguration.forcedSessionTrackTypes))
                            .setMultiSession(drmConfiguration.multiSession)
                            .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey);

                    // Key request parameters and the event listener are applied only when options
                    // were supplied.
                    if (drmOptions != null) {
                        drmSessionManagerBuilder.setKeyRequestParameters(drmOptions.getOptionKeyRequestParameters())
                                .setInternalEventListener(drmOptions.getVirtuosoDrmEventListener());
                    }

                    ret = drmSessionManagerBuilder.
                            build();
                }
            } else {
                Logger.e("Drm session requested for asset that is not marked to be content protected");
            }
        }
        return ret;
    }
}

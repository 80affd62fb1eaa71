package com.briridor.virtuososdk.support.exoplayer213;

import android.content.Context;
import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuoso.exoplayer.ext.ima.ImaAdsLoader;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.support.exoplayer213.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.exoplayer213.drm.SupportDrmSessionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Defines a collection of utility functions for setting up Exoplayer and associated playback
 * components <p> This class makes use of the {@link ExoplayerDrmSessionManager}; make sure that
 * you are familiar with the use of this class. </p>
 */
public class ExoplayerUtils {

    public enum PlaylistPlaybackOption {
        DownloadPlayback,
        FastplayPlayback;
    }

    /**
     * Maps asset UUIDs to a playback option, with defaultOption for assets that have no entry. An
     * explicit entry overrides the default, even when it is null.
     */
    public static class PlaylistPlaybackConfig {

        private PlaylistPlaybackOption defaultOption;
        private HashMap<String, PlaylistPlaybackOption> assetOptions;

        public PlaylistPlaybackConfig() {
            // With no default, assets that have no entry resolve to no URL.
            this(null);
        }

        /**
         * 
         * @param defaultOption - used to provide a default plackback option
         */
        public PlaylistPlaybackConfig(PlaylistPlaybackOption defaultOption) {
            assetOptions = new HashMap<>();
            this.defaultOption = defaultOption;
        }

        /**
         * 
         * @param assetUUID Asset UUID value
         * @param playbackoption the playback mode to use for the asset
         */
        public void addAssetConfig(String assetUUID, PlaylistPlaybackOption playbackoption) {
            // A null option is accepted and makes configurationComplete() false. Adding the same
            // UUID again replaces the earlier option.
            assetOptions.put(assetUUID, playbackoption);
        }

        /**
         * 
         * @return true if all assets in config have option, false otherwise
         */
        public boolean configurationComplete() {
            // defaultOption is not considered. An empty config counts as complete.
            for (PlaylistPlaybackOption option : assetOptions.values()) {
                if (option == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 
         * @return the current UUIDs defined in this playlist config
         */
        public Set<String> getAssetUUIDs() {
            // HashMap.keySet() is a live view. Later addAssetConfig calls show up in it, and
            // removing a key from it removes the entry.
            return assetOptions.keySet();
        }

        /**
         * 
         * @param uuid Asset UUID value
         * @return the playback mode requested
         */
        public PlaylistPlaybackOption optionForUUID(String uuid) {
            // This does not fall back to defaultOption. An absent entry and an entry stored as
            // null both give null.
            if (assetOptions.containsKey(uuid)) {
                return assetOptions.get(uuid);
            } else {
                return null;
            }
        }

        /**
         * 
         * @param asset IAsset instance to resolve URL for
         * @return String containing resolved asset playback URL, or null if URL not resolved
         * @throws MalformedURLException
         */
        @Nullable
        public String resolveAssetPlaybackUrl(@NonNull IAsset asset) throws MalformedURLException {
            URL u = null;
            String ret = null;
            PlaylistPlaybackOption itemOption = defaultOption;

            // This uses containsKey rather than a null check, so an entry stored as null overrides
            // a non-null default and yields no URL.
            if (assetOptions.containsKey(asset.getUuid())) {
                itemOption = assetOptions.get(asset.getUuid());
            }

            if (itemOption != null) {
                switch (itemOption) {
                    case DownloadPlayback:
                        // DownloadPlayback needs isPlayable(), while FastplayPlayback needs a
                        // segmented asset with usesFastPlay() and fastPlayReady(). Neither falls
                        // back to the other.
                        if (asset.isPlayable()) {
                            u = asset.getPlaybackURL();
                        }
                        break;
                    case FastplayPlayback:
                        if ((asset instanceof ISegmentedAsset) && asset.usesFastPlay()
                                && asset.fastPlayReady()) {
                            u = ((ISegmentedAsset) asset).getFastplayPlaybackURL();
                        }
                        break;
                }
                if (u != null) {
                    ret = u.toString();
                }
            }
            return ret;
        }
    }

    /**
     * <p>Used to provide configuration data used to initialize the underlying Exoplayer
     * instance.</p> This optional object may be used together with any of the
     * <code>setup*</code> methods to pass configuration parameters to the underlying
     * {@link SimpleExoPlayer} instance, the {@link SupportDrmSessionManager}, and the
     * {@link DefaultDataSourceFactory} used to create the underlying data source for
     * playback.
     * </p> <p>
     * When not used together with the various <code>setup</code> methods, default
     * implementations will be used for each.
     * </p>
     *
     * @see PlayerConfigOptions.Builder
     * @see IMediaSourceFactoryOptions
     * @see IDrmSessionManagerOptions
     */
    public static class PlayerConfigOptions implements IMediaSourceFactoryOptions,
            IDrmSessionManagerOptions {

        private final IDrmSessionManagerOptions drmOptions;
        private final IMediaSourceFactoryOptions mediaSourceOptions;

        public final RenderersFactory renderersFactory;
        public final BandwidthMeter bandwidthMeter;
        public final TrackSelector trackSelector;
        public final List<Player.EventListener> playerEventListeners;
        public final List<AnalyticsListener> analyticsListeners;
        public final AnalyticsCollector analyticsCollector;
        public final ControlDispatcher controlDispatcher;
        public final LoadControl loadControl;
        public final boolean playWhenReady;
        public final Builder.SeekOptions seekOptions;

        /**
         * PlayerConfigOptions should be created using the nested Builder class
         * 
         * @see PlayerConfigOptions.Builder
         */
        PlayerConfigOptions(
                Context context,
                Builder.DrmOptions drmOptions,
                Builder.MediaSourceOptions mediaSourceOptions,
                RenderersFactory renderersFactory,
                TrackSelector trackSelector,
                List<Player.EventListener> playerListeners,
                List<AnalyticsListener> analyticsListeners,
                AnalyticsCollector analyticsCollector,
                BandwidthMeter bandwidthMeter,
                LoadControl loadControl,
                ControlDispatcher controlDispatcher,
                boolean playWhenReady,
                Builder.SeekOptions seekOptions) {

            // The two option groups and the renderers factory are replaced by defaults when
            // absent, so these three fields are never null. The delegating getters and the resolve
            // helpers depend on that.
            this.drmOptions = drmOptions != null ? drmOptions : defaultDrmSessionManagerOptions();
            this.mediaSourceOptions =
                    mediaSourceOptions != null ? mediaSourceOptions
                            : defaultMediaSourceFactoryOptions(context);
            this.renderersFactory =
                    renderersFactory != null ? renderersFactory
                            : getDefaultRenderersFactory(context);

            // These do not have defaults in this class
            this.trackSelector = trackSelector;
            this.bandwidthMeter = bandwidthMeter;
            this.playerEventListeners = playerListeners;
            this.analyticsListeners = analyticsListeners;
            this.analyticsCollector = analyticsCollector;
            this.controlDispatcher = controlDispatcher;
            this.playWhenReady = playWhenReady;
            this.loadControl = loadControl;
            this.seekOptions = seekOptions;
        }


        /*
         * 
         * DRM Configuration methods - all (or most) of these options will be ignored if Drm Session
         * Manager provided directly by client/user
         */

        @Nullable
        @Override
        public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
            // drmOptions is never null after construction, so these getters always delegate.
            return (this.drmOptions != null) ? this.drmOptions.getVirtuosoDrmEventListener() : null;
        }

        @Nullable
        @Override
        public MediaDrm.OnEventListener getMediaDrmEventListener() {
            return (this.drmOptions != null) ? this.drmOptions.getMediaDrmEventListener() : null;
        }

        @Nullable
        @Override
        public HashMap<String, String> getOptionKeyRequestParameters() {
            return (this.drmOptions != null) ? this.drmOptions.getOptionKeyRequestParameters()
                    : null;
        }

        @SuppressWarnings("DeprecatedIsStillUsed")
        @Deprecated
        @Nullable
        @Override
        public DrmSessionManager provideDrmSessionManager() {
            return (this.drmOptions != null) ? this.drmOptions.provideDrmSessionManager() : null;
        }

        /**
         * This returns null regardless of what drmOptions itself would return.
         */
        @Nullable
        @Override
        public DrmSessionManagerProvider getDrmSessionManagerProvider() {
            // Virtuoso SDK does not currently provide default session manager provider
            return null;
        }

        /*
         *
         * Media Source method - all (or most) of these options will be ignored if a Data Source
         * Factory or MediaSource instance provided directly by client/user
         */

        /**
         * Implements the {@link IMediaSourceFactoryOptions#getTransferListener()} method.
         * 
         * @return the associated {@link TransferListener} or null
         */
        @Nullable
        @Override
        public TransferListener getTransferListener() {
            return (this.mediaSourceOptions != null) ? this.mediaSourceOptions.getTransferListener()
                    : null;
        }

        /**
         * Implements the {@link IMediaSourceFactoryOptions#useTransferListener()} method.
         * 
         * @return boolean value related to when a transfer listener will be provided by default
         */
        @Override
        public boolean useTransferListener() {
            return (this.mediaSourceOptions != null)
                    && this.mediaSourceOptions.useTransferListener();
        }

        /**
         * Implements the {@link IMediaSourceFactoryOptions#getHttpUserAgent()} method.
         * 
         * @return the HTTP user agent to be used when creating default {@link DataSource} instances.
         */
        @Nullable
        @Override
        public String getHttpUserAgent() {
            return null != this.mediaSourceOptions ? this.mediaSourceOptions.getHttpUserAgent()
                    : null;
        }

        /*
         *
         * Additional configuration not directly associated with Player, Drm Manager, or Datasource
         * Factories
         */

        /**
         * Provides a simple builder class for creating {@link PlayerConfigOptions} instances <p>
         * Note that calls to multiple with* methods will override each value provided by the
         * previous call(s). In order to maintain previous values, a differing instance should be
         * created. </p>
         */
        public static class Builder {

            private Context context;

            private DrmOptions drmOptions;
            private MediaSourceOptions mediaSourceOptions;
            private RenderersFactory renderersFactory;
            private TrackSelector trackSelector;
            private BandwidthMeter bandwidthMeter;
            private ArrayList<AnalyticsListener> analyticsListeners;
            private AnalyticsCollector analyticsCollector;
            private ArrayList<Player.EventListener> playerEventListeners;
            private boolean play;
            private ControlDispatcher dispatcher;
            private LoadControl loadControl;
            private SeekOptions seekOptions;

            public Builder(Context context) {
                this.context = context;
            }

            /**
             * Helper DRM Builder class, used to create the {@link IDrmSessionManagerOptions}
             * associated with this builder.
             * 
             * @see DrmOptions#DrmOptions()
             * @return {@link DrmOptions} instance
             */
            public DrmOptions drmOptions() {
                // The nested builder is created once, and the same instance is returned on later
                // calls, so chained edits accumulate on it. If this is never called, build()
                // passes null and the defaults apply: no listeners, no key parameters, no provided
                // manager.
                if (null == drmOptions) {
                    drmOptions = new DrmOptions();
                }
                return drmOptions;
            }

            /**
             * Helper MediaSourceFactory Builder class, used to create the
             * {@link IMediaSourceFactoryOptions} associated with this builder.
             * 
             * @see MediaSourceOptions#MediaSourceOptions()
             * @return {@link MediaSourceOptions} instance
             */
            public MediaSourceOptions mediaSourceOptions() {
                // If this is never called, the defaults apply: the package name as user agent and
                // a DefaultBandwidthMeter as transfer listener. A created but unchanged instance
                // resolves to the same result. A null user agent falls back to the package name,
                // and a null listener with useTransferListener true gets a DefaultBandwidthMeter.
                if (null == mediaSourceOptions) {
                    mediaSourceOptions = new MediaSourceOptions();
                }
                return mediaSourceOptions;
            }

            /**
             * @param renderersFactory - the {@link RenderersFactory} instance used to configure the
             *        player.
             * @return this Builder instance
             */
            public Builder userRenderersFactory(RenderersFactory renderersFactory) {
                this.renderersFactory = renderersFactory;
                return this;
            }

            /**
             * @param trackSelector the {@link TrackSelector} instance used by the player.
             * @return this Builder instance
             */
            public Builder withTrackSelector(TrackSelector trackSelector) {
                this.trackSelector = trackSelector;
                return this;
            }

            /**
             * @param bandwidthMeter - the {@link BandwidthMeter} instance used by the player.
             * @return this Builder instance
             */
            public Builder withBandwidthMeter(BandwidthMeter bandwidthMeter) {
                this.bandwidthMeter = bandwidthMeter;
                return this;
            }

            /**
             * @param analyticsListener - an {@link AnalyticsListener} instance to be used by the player
             * @return this Builder instance
             **/
            public Builder withAnalyticsListener(AnalyticsListener analyticsListener) {
                // Listeners accumulate in call order, and adding the same one twice registers it
                // twice.
                if (null == this.analyticsListeners) {
                    this.analyticsListeners = new ArrayList<AnalyticsListener>();
                }
                this.analyticsListeners.add(analyticsListener);
                return this;
            }

            /**
             * @param analyticsCollector the {@link AnalyticsCollector} instance used by the player.
             * @return this Builder instance
             */
            public Builder withAnalyticsCollector(AnalyticsCollector analyticsCollector) {
                this.analyticsCollector = analyticsCollector;
                return this;
            }

            /**
             * @param playerEventListener - a {@link Player.EventListener} instance to monitor player events
             * @return this Builder instance
             */
            public Builder withPlayerEventListener(Player.EventListener playerEventListener) {
                if (null == this.playerEventListeners) {
                    this.playerEventListeners = new ArrayList<Player.EventListener>();
                }
                this.playerEventListeners.add(playerEventListener);
                return this;
            }

            /**
             * @param playWhenReady {@code boolean}, passed value determines if player will be
             *        started or not
             * @return this Builder instance
             */
            public Builder playerWhenReady(boolean playWhenReady) {
                // This defaults to false if never called. The setup methods apply it only when
                // options are passed.
                this.play = playWhenReady;
                return this;
            }

            /**
             * @param controlDispatcher - the {@link ControlDispatcher} to be used by the player.
             * @return this Builder instance
             */
            public Builder withControlDispatcher(ControlDispatcher controlDispatcher) {
                this.dispatcher = controlDispatcher;
                return this;
            }

            /**
             * @param loadControl the {@link LoadControl} instance to be used by the player
             * @return this Builder instance
             */
            public Builder withLoadControl(LoadControl loadControl) {
                this.loadControl = loadControl;
                return this;
            }

            /**
             * @param window window {@code int} value for setting the window for seek request
             * @param position - position {@code long} value for setting the position for seek
             *        request
             * @return this Builder instance
             */
            public Builder withSeekToPosition(int window, long position) {
                // This replaces any earlier seek request. The position is in milliseconds within
                // the window.
                this.seekOptions = new SeekOptions(window, position);
                return this;
            }

            public PlayerConfigOptions build() {
                // The listener lists and the DrmOptions and MediaSourceOptions objects are passed
                // by reference, not copied. Adding listeners or editing the nested options after
                // build() also changes every PlayerConfigOptions already built from this Builder.
                return new PlayerConfigOptions(
                        context,
                        drmOptions,
                        mediaSourceOptions,
                        renderersFactory,
                        trackSelector,
                        playerEventListeners,
                        analyticsListeners,
                        analyticsCollector,
                        bandwidthMeter,
                        loadControl,
                        dispatcher,
                        play,
                        seekOptions);
            }

            /**
             * SeekOptions provides functionality to override player and media source
             * defaults
             */
            public static class SeekOptions {
                /**
                 * A window of C.INDEX_UNSET makes the setup methods start at the default position
                 * instead of this one.
                 */
                public final int window;
                public final long position;

                /**
                 * @param window window int value containing media index to be used for seek
                 * @param position - either position to seek to within window, or value C.TIME_UNSET,
                 *        indicating seek should be to default media source position
                 */
                public SeekOptions(int window, long position) {
                    this.window = window;
                    this.position = position;
                }
            }

            /**
             * Nested builder class for DrmSessionManager instance used by the Media Source. <p>
             * Note that calls to multiple with* methods will override each value provided by the
             * previous call(s). In order to maintain previous values, a differing instance should
             * be created. </p>
             */
            public static class DrmOptions implements IDrmSessionManagerOptions {

                private DrmSessionManager manager;
                private HashMap<String, String> keyParams;
                private SupportDrmSessionManager.EventListener drmListener;
                private MediaDrm.OnEventListener mediaDrmListener;

                DrmOptions() {}

                public DrmOptions withKeyParams(HashMap<String, String> keyParams) {
                    this.keyParams = keyParams;
                    return this;
                }

                public DrmOptions withDrmSessionManagerEventListener(
                        SupportDrmSessionManager.EventListener drmListener) {
                    this.drmListener = drmListener;
                    return this;
                }

                public DrmOptions withMediaDrmEventListener(
                        MediaDrm.OnEventListener mediaDrmListener) {
                    this.mediaDrmListener = mediaDrmListener;
                    return this;
                }

                public DrmOptions setProvidedDrmManager(DrmSessionManager manager) {
                    this.manager = manager;
                    return this;
                }

                @Nullable
                @Override
                public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                    return this.drmListener;
                }

                @Nullable
                @Override
                public MediaDrm.OnEventListener getMediaDrmEventListener() {
                    return this.mediaDrmListener;
                }

                @Nullable
                @Override
                public HashMap<String, String> getOptionKeyRequestParameters() {
                    return keyParams;
                }

                @Nullable
                @Override
                public DrmSessionManager provideDrmSessionManager() {
                    return this.manager;
                }

                @Nullable
                @Override
                public DrmSessionManagerProvider getDrmSessionManagerProvider() {
                    return null;
                }
            }

            /**
             * Nested builder class for the default MediaSourceFactory instance used by the Media
             * Source whenever a MediaSourceFactory is not provided. <p>
             * Note that calls to multiple with* methods will override each value provided by the
             * previous call(s). In order to maintain previous values, a differing instance should
             * be created. </p>
             */
            public static class MediaSourceOptions implements IMediaSourceFactoryOptions {

                private boolean useTransferListener;
                private TransferListener transferListener;
                private String userAgent;

                MediaSourceOptions() {
                    // useTransferListener starts true, so a bandwidth meter is attached unless it
                    // is switched off or an explicit listener is given.
                    this.useTransferListener = true;
                }

                /**
                 * @return the {@link TransferListener} used by the default MediaSourceFactory
                 *         instance
                 */
                @Nullable
                @Override
                public TransferListener getTransferListener() {
                    return transferListener;
                }

                /**
                 * @return whether a transfer listener should be used
                 */
                @Override
                public boolean useTransferListener() {
                    return useTransferListener;
                }

                /**
                 * @return the user agent provided for use with the MediaSourceFactory instance
                 */
                @Nullable
                @Override
                public String getHttpUserAgent() {
                    return userAgent;
                }

                /**
                 * @param transferListener - {@link TransferListener} applied to MediaSourceFactory
                 * @return this Builder instance
                 */
                public MediaSourceOptions withTransferListener(TransferListener transferListener) {
                    this.transferListener = transferListener;
                    return this;
                }

                /**
                 * With false and no explicit listener, the data sources get no transfer listener.
                 * A listener given through withTransferListener is used whatever this flag says.
                 */
                public MediaSourceOptions useTransferListener(boolean useTransferListener) {
                    this.useTransferListener = useTransferListener;
                    return this;
                }

                /**
                 * @param userAgent - user agent {@link String} to be applied to MediaSourceFactory
                 * @return this Builder instance
                 */
                public MediaSourceOptions withUserAgent(String userAgent) {
                    this.userAgent = userAgent;
                    return this;
                }
            }
        }
    }

    /**
     * Prepares a FastPlay {@link MediaSource} for the provided asset/options.
     * <p>
     * Returns null if the asset does not support FastPlay.
     * </p>
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @return the asset's fastplay MediaSource or null
     */
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
            @NonNull IAsset asset) throws MalformedURLException {

        return buildMediaSourceForAsset(context, asset, true,
                defaultMediaSourceFactoryOptions(context),
                defaultDrmSessionManagerOptions());
    }

    /**
     * Prepares a FastPlay {@link MediaSource} for the provided asset/options.
     * <p>
     * Returns null if the asset does not support FastPlay.
     * </p>
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @param mediaSourceOptions the {@link IMediaSourceFactoryOptions} to build the {@link MediaSourceFactory} instance
     * @return the asset's fastplay MediaSource or null
     */
    @Nullable
    public static MediaSource buildFastplayMediaSourceForAsset(
            @NonNull Context context,
            @NonNull IAsset asset,
            @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {

        return buildMediaSourceForAsset(context, asset, true, mediaSourceOptions,
                defaultDrmSessionManagerOptions());
    }

    /**
     * Prepares a FastPlay {@link MediaSource} for the provided asset/options.
     * <p>
     * Returns null if the asset does not support FastPlay.
     * </p>
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @param drmOptions the {@link IDrmSessionManagerOptions} instance
     * @return the asset's fastplay MediaSource or null
     */
    @Nullable
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
            @NonNull IAsset asset,
            @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {

        return buildMediaSourceForAsset(context, asset, true,
                defaultMediaSourceFactoryOptions(context), drmOptions);
    }

    /**
     * Prepares a {@link MediaSource} for the provided asset/options.
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @throws MalformedURLException 
     */
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
            @NonNull IAsset asset) throws MalformedURLException {

        return buildMediaSourceForAsset(context, asset, false,
                defaultMediaSourceFactoryOptions(context),
                defaultDrmSessionManagerOptions());
    }

    /**
     * Prepares a {@link MediaSource} for the provided asset/options.
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @param mediaSourceOptions the {@link IMediaSourceFactoryOptions} to build the {@link MediaSourceFactory} instance
     * @throws MalformedURLException
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(
            @NonNull Context context,
            @NonNull IAsset asset,
            @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {

        // PlayerConfigOptions implements both option interfaces, so passing one to a
        // three-argument buildMediaSourceForAsset matches this overload and the DRM one and does
        // not compile without a cast. The five-argument form takes it in both slots, as
        // setupPlayer does.
        return buildMediaSourceForAsset(context, asset, false, mediaSourceOptions,
                defaultDrmSessionManagerOptions());
    }

    /**
     * Prepares a {@link MediaSource} for the provided asset/options.
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @param drmOptions the {@link IDrmSessionManagerOptions} instance
     * @throws MalformedURLException
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
            @NonNull IAsset asset,
            @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {

        // This overload and the media-source one share the same erased shape. An argument
        // implementing both interfaces needs a cast to pick one.
        return buildMediaSourceForAsset(context, asset, false,
                defaultMediaSourceFactoryOptions(context), drmOptions);
    }

    /**
     * Prepares a {@link MediaSource} for the provided asset/options.
     * <p>
     * If <code>useFastPlay</code> is true and the asset supports FastPlay, the FastPlay source
     * will be prepared instead.
     * </p>
     * 
     * @param context the context for this operation
     * @param asset the asset to build the {@link MediaSource} for
     * @param useFastPlay flag indicating the FastPlay source should be prepared if it exists
     * @param mediaSourceOptions the {@link IMediaSourceFactoryOptions} used to create the data source factory
     * @param drmOptions the {@link IDrmSessionManagerOptions} instance
     * @throws MalformedURLException
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(
            @NonNull Context context,
            @NonNull IAsset asset,
            boolean useFastPlay,
            @NonNull IMediaSourceFactoryOptions mediaSourceOptions,
            @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {

        // Guard against supplied arguments
        if (null == asset) {
            return null;
        }

        // If the asset is not playable and is not FastPlay, don't attempt to play...
        MediaItem mediaItem = useFastPlay ? buildFastplayMediaItem(asset) : buildMediaItem(asset);

        // With useFastPlay true there is no fallback to the downloaded URL. An asset whose
        // FastPlay is not ready gives null here, and so no source.
        if (null == mediaItem) {
            return null;
        }

        DataSource.Factory dataSourceFactory = createDataSourceFactory(context, mediaSourceOptions);
        MediaSourceFactory mediaSourceFactory = null;
        MediaSource mediaSource = null;

        // If the provided asset is a secured asset, create a drm session manager for it
        @Nullable
        DrmSessionManager drmSessionManager =
                buildDrmSessionManagerForAsset(context, asset, drmOptions);

        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;

            // Only types 6 and 8 get a factory. Any other segmented type leaves mediaSourceFactory
            // null, and the method returns null.
            switch (segmentedAsset.segmentedFileType()) {
                case 6: // HLS
                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
                    if (null != drmSessionManager) {
                        mediaSourceFactory.setDrmSessionManager(drmSessionManager);
                    }
                    break;
                case 8: // DASH
                    mediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory),
                            dataSourceFactory);
                    if (null != drmSessionManager) {
                        mediaSourceFactory.setDrmSessionManager(drmSessionManager);
                    }
                    break;
            }
        } else {
            // Non-segmented assets get a progressive source. For them the DRM manager is always
            // null, because buildDrmSessionManagerForAsset returns null for non-segmented assets.
            mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        if (null != mediaSourceFactory) {
            mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        }

        return mediaSource;
    }

    /**
     * @param context context object to be used for media source
     * @param virtuoso Virtuoso instance to provide asset information
     * @param mediaSourceFactoryOptions optional configuration info for media source factory
     * @param drmSessionManagerOptions optional configuration info for drm session manager
     * @return {@link VirtuosoMediaSourceFactory} instance, capable of supporting ad-enabled assets
     */
    @Nullable
    public static VirtuosoMediaSourceFactory buildMediaSourceFactory(Context context,
            Virtuoso virtuoso,
            IMediaSourceFactoryOptions mediaSourceFactoryOptions,
            IDrmSessionManagerOptions drmSessionManagerOptions) {
        // Create the VirtuosoMediaSourceFactory
        return new VirtuosoMediaSourceFactory(context, virtuoso, drmSessionManagerOptions,
                mediaSourceFactoryOptions);
    }

    /**
     * Attempts to build a {@link MediaItem} for the provided asset if it is a fast play asset
     * capable of playback.
     *
     * @param asset the asset to build the item for
     * @return the FastPlay {@link MediaItem} or null if not fast-play ready
     */
    @Nullable
    public static MediaItem buildFastplayMediaItem(IAsset asset) throws MalformedURLException {
        URL u = null;
        String fastPlayUrl = null;
        // FastPlay needs all three: a segmented asset, usesFastPlay(), and fastPlayReady().
        if ((asset instanceof ISegmentedAsset) && (asset.usesFastPlay())
                && asset.fastPlayReady()) {
            u = ((ISegmentedAsset) asset).getFastplayPlaybackURL();
        }
        if (u != null)
            fastPlayUrl = u.toString();
        return buildMediaItemWithUrl(asset, fastPlayUrl);
    }

    /**
     * Attempts to build a {@link MediaItem} for the provided asset if it is capable of
     * playback.
     *
     * @param asset the asset to build the item for
     * @return the {@link MediaItem} or null if not playable
     */
    @Nullable
    public static MediaItem buildMediaItem(IAsset asset) throws MalformedURLException {

        URL u = null;
        String playbackUrl = null;

        // An unplayable asset yields null without asking for a URL.
        if (asset.isPlayable()) {
            u = asset.getPlaybackURL();
        }
        if (u != null)
            playbackUrl = u.toString();

        return buildMediaItemWithUrl(asset, playbackUrl);
    }

    private static MediaItem buildMediaItemWithUrl(IAsset asset, String playbackUrl)
            throws MalformedURLException {

        // No URL means no item. Playlist setup skips the asset, and the single-asset path returns
        // no source.
        if (playbackUrl == null)
            return null;

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(playbackUrl);

        if (asset instanceof ISegmentedAsset) {

            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;

            switch (segmentedAsset.segmentedFileType()) {
                case 6: // HLS
                    // The MIME type lets ExoPlayer choose HLS or DASH without relying on the URL's
                    // extension. Other segmented types get no MIME type and are left to URL
                    // inference.
                    mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
                    break;
                case 8: // DASH
                    mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
                    break;
            }

            if (segmentedAsset.isContentProtected()) {
                UUID drmSchemeUUID = getDrmSchemeUUIDForAsset(segmentedAsset);
                if (null != drmSchemeUUID) {
                    // This is set only when a scheme UUID resolves. A protected asset with an
                    // unrecognised value yields an item with no DRM configuration.
                    mediaItemBuilder.setDrmUuid(drmSchemeUUID);
                }
            }

            // Sideloaded IMA ads
            if (segmentedAsset.adSupport() == 2) {
                // getAdsURL() must be non-null when adSupport() is 2, since toString() is called
                // on it.
                mediaItemBuilder.setAdTagUri(segmentedAsset.getAdsURL().toString());
            }
        }

        return mediaItemBuilder.build();
    }

    /**
     * checks the Asset's contentProtectionUuid attribute for a valid string, returning a UUID or
     * null
     * 
     * @param asset - the ISegmentedAsset to check contentProtectionUuid for
     * @return a UUID created from the Asset.contentProtectionUuid string value contained, or null
     *         if no value contained
     */
    @Nullable
    public static UUID getDrmSchemeUUIDForAsset(ISegmentedAsset asset) {
        UUID drmSchemeUUID = null;

        if (asset.isContentProtected()) {
            String contentProtectionUUID = asset.contentProtectionUuid();
            if (!TextUtils.isEmpty(contentProtectionUUID)) {
                // Util.getDrmUuid accepts the names "widevine", "playready" and "clearkey" or a
                // UUID string. It gives null for anything else, which callers treat as no DRM.
                drmSchemeUUID = Util.getDrmUuid(contentProtectionUUID);
            }
        }

        return drmSchemeUUID;
    }

    /**
     * Builds a {@link DrmSessionManager} for the provided asset.
     * @param context the context for this operation
     * @param asset the asset that the DRM session manager is being built for
     * @param options {@link IDrmSessionManagerOptions} instance that is used to build the session
     *        manager
     * @return {@link DrmSessionManager} instance or null
     */
    @Nullable
    public static DrmSessionManager buildDrmSessionManagerForAsset(@NonNull Context context,
            @NonNull IAsset asset,
            @NonNull IDrmSessionManagerOptions options) {

        // MediaDrm exists only from API 18. Older devices never get a DRM session manager, not
        // even a provided one.
        if (Util.SDK_INT < 18) {
            return null;
        }

        if (!(asset instanceof ISegmentedAsset)) {
            return null;
        }

        // A provided manager takes precedence. It is returned for every segmented asset, protected
        // or not, while non-segmented assets never receive it because of the check above.
        if (null != options.provideDrmSessionManager()) {
            return options.provideDrmSessionManager();
        }

        ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;

        if (!segmentedAsset.isContentProtected()) {
            return null;
        }

        String contentProtectionUUID = segmentedAsset.contentProtectionUuid();
        if (TextUtils.isEmpty(contentProtectionUUID)) {
            return null;
        }

        UUID drmSchemeUUID = getDrmSchemeUUIDForAsset(segmentedAsset);
        if (null == drmSchemeUUID) {
            return null;
        }

        // If construction throws UnsupportedDrmException, the stack trace is printed and null is
        // returned. The source is then built with no DRM session manager.
        ExoplayerDrmSessionManager drmSessionManager = null;
        try {
            drmSessionManager = new ExoplayerDrmSessionManager(
                    context,
                    drmSchemeUUID,
                    asset,
                    options.getOptionKeyRequestParameters(),
                    options.getVirtuosoDrmEventListener(),
                    options.getMediaDrmEventListener(),
                    new int[0], true);

        } catch (UnsupportedDrmException e) {
            e.printStackTrace();
        }

        return drmSessionManager;
    }

    /**
     * @param playerView Playerview for setting up player interface
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param asset the asset to build the {@link MediaSource} for
     * @param useFastplay true if fastplay should be used for playback, false otherwise
     * @param options - optional {@link PlayerConfigOptions} value containing configuration info
     */
    @Nullable
    public static SimpleExoPlayer setupPlayer(@NonNull StyledPlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @NonNull IAsset asset,
            boolean useFastplay,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        Context context = playerView.getContext();
        SimpleExoPlayer.Builder exoPlayerBuilder = null;

        if (null == options) {
            exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
        } else {
            // renderersFactory is never null on a PlayerConfigOptions, because its constructor
            // substitutes a DefaultRenderersFactory. So whenever options are given, this takes the
            // two-argument builder.
            if (null != options.renderersFactory) {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context, options.renderersFactory);
            } else {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
            }

            if (null != options.bandwidthMeter) {
                exoPlayerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (null != options.trackSelector) {
                exoPlayerBuilder.setTrackSelector(options.trackSelector);
            }
            if (null != options.analyticsCollector) {
                exoPlayerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (null != options.loadControl) {
                exoPlayerBuilder.setLoadControl(options.loadControl);
            }
        }

        SimpleExoPlayer exoPlayer = exoPlayerBuilder.build();

        // Add an listener for SDK analytics
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (null != options) {
            if ((null != options.analyticsListeners) && (0 < options.analyticsListeners.size())) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            if ((null != options.playerEventListeners) && (0 < options.playerEventListeners.size())) {
                for (Player.EventListener pel : options.playerEventListeners) {
                    exoPlayer.addListener(pel);
                }
            }
            if (null != options.controlDispatcher) {
                // For assets with adSupport() 1 this dispatcher is replaced further down by the
                // server-ads dispatcher, which wraps it.
                playerView.setControlDispatcher(options.controlDispatcher);
            }
            // This is applied only when options are given. Without them, the player keeps
            // ExoPlayer's default playWhenReady of false.
            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(exoPlayer);

        // Create the media source for the asset
        MediaSource mediaSource = buildMediaSourceForAsset(context, asset, useFastplay,
                (null != options) ? options : defaultMediaSourceFactoryOptions(context),
                (null != options) ? options : defaultDrmSessionManagerOptions());

        // A null source means an unplayable asset, FastPlay not ready, or an unsupported segmented
        // type. By this point the player has already been built and set on the view, so it is
        // detached and released.
        if (null == mediaSource) {
            playerView.setPlayer(null);
            exoPlayer.release();
            return null;
        }

        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            // adSupport() 2 takes the IMA path and 1 the server DAI path. Any other value plays
            // the source unwrapped. For 2, getAdsURL() must be non-null because toString() is
            // called on it.
            if (segmentedAsset.adSupport() == 2) {
                // Create an ImaAdsLoader instance
                ImaAdsLoader.Builder loaderBuilder = new ImaAdsLoader.Builder(context);
                ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
                // Every IMA loader built by these setup methods runs with IMA SDK debug mode
                // switched on.
                settings.setDebugMode(true);
                loaderBuilder.setImaSdkSettings(settings);
                ImaAdsLoader loader = loaderBuilder.build();
                // The loader receives this player before the wrapped source is set and prepared
                // below.
                loader.setPlayer(exoPlayer);
                // Wrap the media source in an ad supported media source
                mediaSource = new AdsMediaSource(mediaSource,
                        new DataSpec(Uri.parse(segmentedAsset.getAdsURL().toString())),
                        asset.getAssetId(), new DefaultMediaSourceFactory(context), loader,
                        playerView);

            } else if (segmentedAsset.adSupport() == 1) {

                // Create an IServerDAIPackage to facilitate Server Dai ads - if present
                IVirtuosoAdManager adManager = virtuoso.getAssetManager().getAdManager();
                final IServerDAIPackage daiPackage =
                        adManager.fetchServerAdsForAsset(segmentedAsset);

                if (null != daiPackage) {
                    // Only ID3 TXXX frames whose value begins with "google_" are forwarded,
                    // together with the player position read when the callback runs. All other
                    // metadata entries are ignored. The output is registered only when a DAI
                    // package exists.
                    exoPlayer.addMetadataOutput(metadata -> {
                        for (int i = 0; i < metadata.length(); i++) {
                            Metadata.Entry entry = metadata.get(i);
                            if (entry instanceof TextInformationFrame) {
                                TextInformationFrame frame = (TextInformationFrame) entry;
                                if ("TXXX".equals(frame.id)) {
                                    if (frame.value.startsWith("google_")) {
                                        daiPackage.sendMediaVerificationId(frame.value,
                                                exoPlayer.getCurrentPosition());
                                    }
                                }
                            }
                        }
                    });
                }
                // This is installed after the user's dispatcher at the top, so for server-ad
                // assets the view's dispatcher is always this one, and the user's dispatcher (or
                // null) is handed to it. It is installed even when no DAI package was fetched, so
                // daiPackage can be null here.
                playerView.setControlDispatcher(new VirtuosoServerAdsControlDispatcher(daiPackage,
                        (null != options) ? options.controlDispatcher : null));
            }
        }

        boolean haveStartPosition = false;

        // The seek must come before the source is set. setMediaSource with resetPosition false
        // keeps the position the player already holds, so a seek issued afterwards would not give
        // this behaviour.
        if ((null != options) && (null != options.seekOptions)) {
            haveStartPosition = (options.seekOptions.window != C.INDEX_UNSET);
            if (haveStartPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // The second argument is resetPosition. When true, no seek was issued above and
        // playback starts at the default position; when false, the player keeps the window and
        // position from that seek. So no seek options, or a window of C.INDEX_UNSET, gives the
        // default start. For example, withSeekToPosition(0, 30000) leaves haveStartPosition true,
        // and playback starts 30000 ms into window 0.
        exoPlayer.setMediaSource(mediaSource, !haveStartPosition);
        exoPlayer.prepare();
        return exoPlayer;
    }

    /**
     * @param playerView Playerview for setting up player interface
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param asset the asset to build the {@link MediaSource} for
     * @param useFastplay true if fastplay should be used for playback, false otherwise
     * @param options - optional {@link PlayerConfigOptions} value containing configuration info
     */
    @Nullable
    public static SimpleExoPlayer setupPlayer(@NonNull PlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @NonNull IAsset asset,
            boolean useFastplay,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        Context context = playerView.getContext();
        SimpleExoPlayer.Builder exoPlayerBuilder = null;

        if (null == options) {
            exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
        } else {
            if (null != options.renderersFactory) {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context, options.renderersFactory);
            } else {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
            }

            if (null != options.bandwidthMeter) {
                exoPlayerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (null != options.trackSelector) {
                exoPlayerBuilder.setTrackSelector(options.trackSelector);
            }
            if (null != options.analyticsCollector) {
                exoPlayerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (null != options.loadControl) {
                exoPlayerBuilder.setLoadControl(options.loadControl);
            }
        }

        SimpleExoPlayer exoPlayer = exoPlayerBuilder.build();

        // Add an listener for SDK analytics
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (null != options) {
            if ((null != options.analyticsListeners) && (0 < options.analyticsListeners.size())) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            if ((null != options.playerEventListeners) && (0 < options.playerEventListeners.size())) {
                for (Player.EventListener pel : options.playerEventListeners) {
                    exoPlayer.addListener(pel);
                }
            }
            if (null != options.controlDispatcher) {
                playerView.setControlDispatcher(options.controlDispatcher);
            }
            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(exoPlayer);

        // Create the media source for the asset
        MediaSource mediaSource = buildMediaSourceForAsset(context, asset, useFastplay,
                (null != options) ? options : defaultMediaSourceFactoryOptions(context),
                (null != options) ? options : defaultDrmSessionManagerOptions());

        if (null == mediaSource) {
            playerView.setPlayer(null);
            exoPlayer.release();
            return null;
        }

        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            // Same ad dispatch as the StyledPlayerView variant: 2 wraps with IMA, 1 sets up server
            // DAI, anything else plays unwrapped.
            if (segmentedAsset.adSupport() == 2) {
                // Create an ImaAdsLoader instance
                ImaAdsLoader.Builder loaderBuilder = new ImaAdsLoader.Builder(context);
                ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
                settings.setDebugMode(true);
                loaderBuilder.setImaSdkSettings(settings);
                ImaAdsLoader loader = loaderBuilder.build();
                loader.setPlayer(exoPlayer);
                // Wrap the media source in an ad supported media source
                mediaSource = new AdsMediaSource(mediaSource,
                        new DataSpec(Uri.parse(segmentedAsset.getAdsURL().toString())),
                        asset.getAssetId(), new DefaultMediaSourceFactory(context), loader,
                        playerView);

            } else if (segmentedAsset.adSupport() == 1) {

                // Create an IServerDAIPackage to facilitate Server Dai ads - if present
                IVirtuosoAdManager adManager = virtuoso.getAssetManager().getAdManager();
                final IServerDAIPackage daiPackage =
                        adManager.fetchServerAdsForAsset(segmentedAsset);

                if (null != daiPackage) {
                    // Same filter as the StyledPlayerView variant: TXXX frames starting with
                    // "google_" are forwarded with the current player position.
                    exoPlayer.addMetadataOutput(metadata -> {
                        for (int i = 0; i < metadata.length(); i++) {
                            Metadata.Entry entry = metadata.get(i);
                            if (entry instanceof TextInformationFrame) {
                                TextInformationFrame frame = (TextInformationFrame) entry;
                                if ("TXXX".equals(frame.id)) {
                                    if (frame.value.startsWith("google_")) {
                                        daiPackage.sendMediaVerificationId(frame.value,
                                                exoPlayer.getCurrentPosition());
                                    }
                                }
                            }
                        }
                    });
                }
                // As in the StyledPlayerView variant, this replaces any user dispatcher set
                // earlier and may receive a null daiPackage.
                playerView.setControlDispatcher(new VirtuosoServerAdsControlDispatcher(daiPackage,
                        (null != options) ? options.controlDispatcher : null));
            }
        }

        boolean haveStartPosition = false;

        if ((null != options) && (null != options.seekOptions)) {
            haveStartPosition = (options.seekOptions.window != C.INDEX_UNSET);
            if (haveStartPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // As in the StyledPlayerView variant, resetPosition is true only when no usable start
        // window was given, so the earlier seek is kept or discarded accordingly.
        exoPlayer.setMediaSource(mediaSource, !haveStartPosition);
        exoPlayer.prepare();
        return exoPlayer;
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param assets the list of asset UUIDs to play
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param options the options to configure player settings
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView,
            @NonNull List<String> assets,
            @NonNull Virtuoso virtuoso,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        List<MediaItem> mediaItems = new ArrayList<MediaItem>(assets.size());
        for (String assetID : assets) {
            // Entries that fail isUUID, are unknown to the asset manager, or are not playable are
            // skipped without notice. If none remain, the MediaItem overload returns null.
            // FastPlay URLs are never used for playlists.
            if (isUUID(assetID)) {
                // get an instance of the asset using the uuid
                IAsset asset = (IAsset) virtuoso.getAssetManager().get(assetID);
                if (null != asset) {
                    MediaItem mediaItem = buildMediaItem(asset);
                    if (null != mediaItem) {
                        mediaItems.add(mediaItem);
                    }
                }
            }
        }
        return setupPlayerWithPlaylist(playerView, virtuoso, mediaItems, options);
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param assets the list of asset UUIDs to play
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param options the options to configure player settings
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull PlayerView playerView,
            @NonNull List<String> assets,
            @NonNull Virtuoso virtuoso,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        List<MediaItem> mediaItems = new ArrayList<MediaItem>(assets.size());
        for (String assetID : assets) {
            // Same filtering as the StyledPlayerView variant: non-UUID strings, unknown assets and
            // unplayable assets are dropped, keeping the order of the rest.
            if (isUUID(assetID)) {
                // get an instance of the asset using the uuid
                IAsset asset = (IAsset) virtuoso.getAssetManager().get(assetID);
                if (null != asset) {
                    MediaItem mediaItem = buildMediaItem(asset);
                    if (null != mediaItem) {
                        mediaItems.add(mediaItem);
                    }
                }
            }
        }
        return setupPlayerWithPlaylist(playerView, virtuoso, mediaItems, options);
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param options the options to configure player settings
     * @param assets the list of {@link IAsset} instances to play
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @Nullable PlayerConfigOptions options,
            @NonNull List<IAsset> assets) throws MalformedURLException {

        // A null or empty list returns null before any item or player is built.
        if ((null == assets) || (0 == assets.size())) {
            return null;
        }

        List<MediaItem> mediaItems = new ArrayList<MediaItem>(assets.size());
        for (IAsset asset : assets) {
            MediaItem mediaItem = buildMediaItem(asset);
            if (null != mediaItem) {
                mediaItems.add(mediaItem);
            }
        }
        return setupPlayerWithPlaylist(playerView, virtuoso, mediaItems, options);
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param virtuoso current instance of Virtuoso for retrieving asset information
     * @param options the options to configure player settings
     * @param assets the list of {@link IAsset} instances to play
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull PlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @Nullable PlayerConfigOptions options,
            @NonNull List<IAsset> assets) throws MalformedURLException {

        if ((null == assets) || (0 == assets.size())) {
            return null;
        }

        List<MediaItem> mediaItems = new ArrayList<MediaItem>(assets.size());
        for (IAsset asset : assets) {
            MediaItem mediaItem = buildMediaItem(asset);
            if (null != mediaItem) {
                mediaItems.add(mediaItem);
            }
        }
        return setupPlayerWithPlaylist(playerView, virtuoso, mediaItems, options);
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param items the list of {@link MediaItem} to play
     * @param options the options to configure player settings
     * @param virtuoso Virtuoso instance
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @NonNull List<MediaItem> items,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        // This returns before any player is built, so an empty playlist leaves the view untouched.
        if ((null == items) || (0 == items.size())) {
            return null;
        }

        Context context = playerView.getContext();
        SimpleExoPlayer.Builder exoPlayerBuilder = null;

        if (null == options) {
            exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
        } else {
            if (null != options.renderersFactory) {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context, options.renderersFactory);
            } else {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
            }

            if (null != options.bandwidthMeter) {
                exoPlayerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (null != options.trackSelector) {
                exoPlayerBuilder.setTrackSelector(options.trackSelector);
            }
            if (null != options.analyticsCollector) {
                exoPlayerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (null != options.loadControl) {
                exoPlayerBuilder.setLoadControl(options.loadControl);
            }
        }

        // The factory must be set on the builder before build(). The player then turns the
        // MediaItems into sources through it, so MIME types, DRM UUIDs and ad tag URIs placed on
        // the items by buildMediaItem are what it sees. The resolve helpers return the
        // PlayerConfigOptions itself whenever options is non-null.
        VirtuosoMediaSourceFactory sourceFactory =
                buildMediaSourceFactory(context,
                        virtuoso,
                        resolveMediaSourceFactoryOptions(context, options),
                        resolveDrmSessionOptions(options));

        // Both PlayerView and StyledPlayerView implement ExoPlayer's AdViewProvider, which lets
        // both playlist overloads make this same call.
        sourceFactory.setAdViewProvider(playerView);

        exoPlayerBuilder.setMediaSourceFactory(sourceFactory);

        SimpleExoPlayer exoPlayer = exoPlayerBuilder.build();

        // Add an listener for SDK analytics
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (null != options) {
            if ((null != options.analyticsListeners) && (0 < options.analyticsListeners.size())) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            if ((null != options.playerEventListeners) && (0 < options.playerEventListeners.size())) {
                for (Player.EventListener pel : options.playerEventListeners) {
                    exoPlayer.addListener(pel);
                }
            }
            if (null != options.controlDispatcher) {
                playerView.setControlDispatcher(options.controlDispatcher);
            }
            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(exoPlayer);

        boolean haveStartPosition = false;

        if ((null != options) && (null != options.seekOptions)) {
            haveStartPosition = (options.seekOptions.window != C.INDEX_UNSET);
            if (haveStartPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // setMediaItems takes the same resetPosition flag: a seek to a real window is kept,
        // otherwise the playlist starts at its default position.
        exoPlayer.setMediaItems(items, !haveStartPosition);
        exoPlayer.prepare();
        return exoPlayer;
    }

    /**
     * Setup a player with the provided list of assets and options for playing them
     * 
     * @param playerView the playerView to attach the player to
     * @param items the list of {@link MediaItem} to play
     * @param options the options to configure player settings
     * @param virtuoso Virtuoso instance
     * @return the configured SimpleExoPlayer
     * @throws MalformedURLException
     */
    @Nullable
    public static SimpleExoPlayer setupPlayerWithPlaylist(@NonNull PlayerView playerView,
            @NonNull Virtuoso virtuoso,
            @NonNull List<MediaItem> items,
            @Nullable PlayerConfigOptions options) throws MalformedURLException {

        if ((null == items) || (0 == items.size())) {
            return null;
        }

        Context context = playerView.getContext();
        SimpleExoPlayer.Builder exoPlayerBuilder = null;

        if (null == options) {
            exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
        } else {
            if (null != options.renderersFactory) {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context, options.renderersFactory);
            } else {
                exoPlayerBuilder = new SimpleExoPlayer.Builder(context);
            }

            if (null != options.bandwidthMeter) {
                exoPlayerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (null != options.trackSelector) {
                exoPlayerBuilder.setTrackSelector(options.trackSelector);
            }
            if (null != options.analyticsCollector) {
                exoPlayerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (null != options.loadControl) {
                exoPlayerBuilder.setLoadControl(options.loadControl);
            }
        }

        // Build the MediaSourceFactory

        VirtuosoMediaSourceFactory sourceFactory =
                buildMediaSourceFactory(context,
                        virtuoso,
                        resolveMediaSourceFactoryOptions(context, options),
                        resolveDrmSessionOptions(options));

        sourceFactory.setAdViewProvider(playerView);

        exoPlayerBuilder.setMediaSourceFactory(sourceFactory);

        SimpleExoPlayer exoPlayer = exoPlayerBuilder.build();

        // Add an listener for SDK analytics
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (null != options) {
            if ((null != options.analyticsListeners) && (0 < options.analyticsListeners.size())) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            if ((null != options.playerEventListeners) && (0 < options.playerEventListeners.size())) {
                for (Player.EventListener pel : options.playerEventListeners) {
                    exoPlayer.addListener(pel);
                }
            }
            if (null != options.controlDispatcher) {
                playerView.setControlDispatcher(options.controlDispatcher);
            }
            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(exoPlayer);

        boolean haveStartPosition = false;

        if ((null != options) && (null != options.seekOptions)) {
            haveStartPosition = (options.seekOptions.window != C.INDEX_UNSET);
            if (haveStartPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // Same rule as the StyledPlayerView playlist setup: the earlier seek survives only when
        // its window is not C.INDEX_UNSET.
        exoPlayer.setMediaItems(items, !haveStartPosition);
        exoPlayer.prepare();
        return exoPlayer;
    }

    /**
     * resolves the provided PlayerConfigOptions' MediaSourceFactory options. If provided, use
     * those. If not available in the provided PlayerOptions, return default options.
     * 
     * @param context - Context instance containing application context information
     * @param options - optional {@link PlayerConfigOptions} value containing configuration info
     * @return {@link IMediaSourceFactoryOptions} See above for use of options
     */
    private static IMediaSourceFactoryOptions resolveMediaSourceFactoryOptions(
            @NonNull Context context, @Nullable PlayerConfigOptions options) {

        IMediaSourceFactoryOptions retVal = null;

        // After construction mediaSourceOptions is never null, because the constructor fills in
        // defaults. So any non-null options is returned as is, and the default branch runs only
        // for null options.
        if ((null != options) && (null != options.mediaSourceOptions)) {
            retVal = options;
        } else {
            retVal = defaultMediaSourceFactoryOptions(context);
        }

        return retVal;
    }

    /**
     * resolves the provided PlayerConfigOptions' DrmSessionOptions. If provided, use those. If not
     * available in the provided PlayerOptions, return default options.
     * 
     * @param options - optional {@link PlayerConfigOptions} value containing configuration info
     * @return {@link IDrmSessionManagerOptions} See above for use of options
     */
    private static IDrmSessionManagerOptions resolveDrmSessionOptions(PlayerConfigOptions options) {
        IDrmSessionManagerOptions retVal = null;

        // drmOptions is likewise never null on a built PlayerConfigOptions, so only a null options
        // reaches the default branch.
        if ((null != options) && (null != options.drmOptions)) {
            retVal = options;
        } else {
            retVal = defaultDrmSessionManagerOptions();
        }

        return retVal;
    }

    /**
     * Provides default implementation of the {@link IDrmSessionManagerOptions} interface. <p>
     * This method is used when all, or part, of the {@link IDrmSessionManagerOptions} interface is
     * required to perform certain actions. In these cases, no user configuration data is
     * available, so a default set of options should be provided. </p>
     * 
     * @return default {@link IDrmSessionManagerOptions} instance
     */
    private static IDrmSessionManagerOptions defaultDrmSessionManagerOptions() {

        // Every method returns null. With these defaults, a protected segmented asset gets an
        // ExoplayerDrmSessionManager with no key request parameters and no listeners.
        return new IDrmSessionManagerOptions() {

            @Nullable
            @Override
            public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                return null;
            }

            @Nullable
            @Override
            public MediaDrm.OnEventListener getMediaDrmEventListener() {
                return null;
            }

            @Nullable
            @Override
            public HashMap<String, String> getOptionKeyRequestParameters() {
                return null;
            }

            @Deprecated
            @Nullable
            @Override
            public DrmSessionManager provideDrmSessionManager() {
                return null;
            }

            @Nullable
            @Override
            public DrmSessionManagerProvider getDrmSessionManagerProvider() {
                return null;
            }
        };
    }

    /**
     * Provides default implementation of the {@link IMediaSourceFactoryOptions} interface. <p>
     * This method is used when all, or part, of the {@link IMediaSourceFactoryOptions} interface is
     * required to perform certain actions. In these cases, no user configuration data is
     * available, so a default set of options should be provided. </p>
     * 
     * @param context - Context instance containing application context information
     * @return {@link IMediaSourceFactoryOptions} See above for use of options
     */
    private static IMediaSourceFactoryOptions defaultMediaSourceFactoryOptions(Context context) {

        return new IMediaSourceFactoryOptions() {
            @Nullable
            @Override
            public TransferListener getTransferListener() {
                // Each call goes through getDefaultBandwidthMeter again rather than returning a
                // stored meter.
                return getDefaultBandwidthMeter(context);
            }

            @Override
            public boolean useTransferListener() {
                return true;
            }

            @Nullable
            @Override
            public String getHttpUserAgent() {
                // The package name matches the fallback in resolveUserAgent, so these defaults and
                // an empty MediaSourceOptions resolve to the same user agent.
                return context.getPackageName();
            }
        };
    }

    /**
     * Returns a new {@link RenderersFactory} instance with default settings.
     * 
     * @param context - Context instance containing application context information
     * @return the default {@link RenderersFactory} instance
     */
    private static RenderersFactory getDefaultRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    /**
     * Returns a new {@link DefaultBandwidthMeter}.
     *
     * @param context Context instance containing application context information
     * @return the default TransferListener for use with the DefaultDataSourceFactory
     */
    private static TransferListener getDefaultBandwidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    /**
     * Resolves user agent for use with data source factory
     * 
     * @param context Context instance containing application context information
     * @param options @nullable IMediaSourceFactoryOptions value containing configuration info
     * @return Standardized user agent identifier as a string
     */
    private static String resolveUserAgent(Context context, IMediaSourceFactoryOptions options) {
        String retVal = context.getPackageName();
        // A null or empty user agent falls back to the package name.
        if ((null != options) && (!TextUtils.isEmpty(options.getHttpUserAgent()))) {
            retVal = options.getHttpUserAgent();
        }
        return retVal;
    }

    /**
     * Resolves transfer listener for use with data source factory
     * 
     * @param context Context instance containing application context information
     * @param options IMediaSourceFactoryOptions value containing configuration info
     * @return {@link TransferListener}
     */
    private static TransferListener resolveTransferListener(Context context,
            IMediaSourceFactoryOptions options) {

        // Precedence is: the explicit listener first, then a new DefaultBandwidthMeter only if
        // useTransferListener() is true, otherwise null.
        TransferListener retVal = options.getTransferListener();
        if ((null == retVal) && (options.useTransferListener())) {
            retVal = getDefaultBandwidthMeter(context);
        }
        return retVal;
    }

    /**
     * Checks to see if the {@link android.net.Uri} the provided {@link android.net.Uri} contains
     * any segments that indicate that the Exoplayer is probably using Virtuoso to obtain a local
     * file.
     * 
     * @param uri the {@link android.net.Uri} used to obtain a media source for play back
     * @return true if the file may be a Virtuoso driven
     */
    static boolean isVirtuosoUri(Uri uri) {
        boolean result = false;

        if (uri == null)
            return false;

        String proxy = CommonUtil.getProxy();
        Uri proxyUri = Uri.parse(proxy);

        if (null != proxyUri) {

            String proxyHost = proxyUri.getHost();
            if (null != proxyHost) {
                // Hosts are compared ignoring case. A proxy without a host, or a uri without a
                // host, gives false.
                result = proxyHost.equalsIgnoreCase(uri.getHost());
            }

            if (uri.getPort() != -1) {
                result = result && proxyUri.getPort() == uri.getPort();
            }
        } else {
            result = uri.getHost().contains("localhost") || uri.getHost().contains("127.0.0.1");
        }
        return result;
    }

    /**
     * This method is used to determine whether a string is formatted as a valid UUID based on
     * present expectations. The logic for this determination is very basic and is biased towards
     * the implementation details of assets utilized by the Virtuoso SDK.
     * 
     * @param maybeUUID a string that is a candidate for UUID formatting
     * @return boolean indicating whether the string passed validation as a suspected UUID
     */
    static boolean isUUID(@NonNull String maybeUUID) {
        boolean ret = false;

        if (null != maybeUUID) {
            // Only the dash-separated parts are counted; there is no length or hex check.
            // String.split drops trailing empty strings but keeps leading ones. So "a-b-c-d-e" and
            // "a-b-c-d-e-" pass, while "a-b-c-d" and "a-b-c-d-e-f" fail.
            ret = (maybeUUID.split("-").length == 5);
        }

        return ret;
    }

    /**
     * checks the uri containing a Virtuoso asset for uuid values being served via the Virtuoso
     * proxy service. If/when found, return the uuid string.
     * 
     * @param uri containing asset url that should be investigated for containing an asset uuid
     * @return uuid string contained in the Uri
     */
    @Nullable
    static String extractAssetUUIDFromUri(@NonNull Uri uri) {

        String retVal = null;
        // The first path segment that passes isUUID wins; the result is null if none does.
        for (String segment : uri.getPathSegments()) {
            if (isUUID(segment)) {
                retVal = segment;
                break;
            }
        }
        return retVal;
    }


    /**
     * Create a data source factory using the specified context and options.
     * 
     * @param context - Context to be used by the DataSourceFactory instance
     * @param mediaSourceOptions - {@link IMediaSourceFactoryOptions} value containing
     *        configuration info
     * @return {@link com.google.android.exoplayer2.upstream.DataSource.Factory} instance
     */
    private static DataSource.Factory createDataSourceFactory(
            Context context,
            IMediaSourceFactoryOptions mediaSourceOptions) {

        DefaultHttpDataSourceFactory httpFactory = new DefaultHttpDataSourceFactory(
                resolveUserAgent(context, mediaSourceOptions),
                resolveTransferListener(context, mediaSourceOptions));

        // DefaultDataSourceFactory sends http(s) URIs to httpFactory and serves file, asset and
        // content URIs itself. resolveTransferListener runs once for each factory. With the
        // default options each run calls getDefaultBandwidthMeter again, so the two factories do
        // not share one listener object.
        return new DefaultDataSourceFactory(context,
                resolveTransferListener(context, mediaSourceOptions), httpFactory);
    }

    /**
     * Read by buildDrmSessionManagerForAsset. A non-null provideDrmSessionManager() short-circuits
     * all the other values.
     */
    public interface IDrmSessionManagerOptions {
        @Nullable
        SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener();

        @Nullable
        MediaDrm.OnEventListener getMediaDrmEventListener();

        @Nullable
        HashMap<String, String> getOptionKeyRequestParameters();

        @SuppressWarnings("DeprecatedIsStillUsed")
        @Deprecated
        @Nullable
        DrmSessionManager provideDrmSessionManager();

        @Nullable
        DrmSessionManagerProvider getDrmSessionManagerProvider();
    }

    /**
     * getTransferListener wins when non-null, and useTransferListener decides only when it is
     * null. A null or empty user agent falls back to the package name.
     */
    public interface IMediaSourceFactoryOptions {
        /**
         * @return either the provided {@link TransferListener} instance, or the default
         *         instance, or null if none should be used
         */
        @Nullable
        TransferListener getTransferListener();

        /**
         * @return boolean indicating whether a {@link TransferListener} should be used
         */
        boolean useTransferListener();

        /**
         * @return the HTTP user agent to be used when creating default {@link DataSource}
         *         instances.
         */
        @Nullable
        String getHttpUserAgent();
    }
}

package com.briridor.virtuososdk.support.exoplayer216;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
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
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;
import com.briridor.virtuososdk.support.exoplayer216.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.exoplayer216.stats.PlayerStats;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A collection of utility methods to help with Exoplayer implementation in the Virtuoso SDK.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ExoplayerUtils {

    /**
     * Options for the playback mode for a particular UUID according to the configuration
     */
    public static enum PlaylistPlaybackOption {
        /**
         * DownloadPlayback uses the asset's playback URL when it is playable. FastplayPlayback
         * uses the fastplay URL of a segmented asset that uses fastplay.
         */
        DownloadPlayback,
        FastplayPlayback
    }

    /**
     * Configuration mapping for a playlist object to stream. Each UUID in the playlist
     * can be configured to play either the download to device or fastplay remote playback option.
     */
    public static class PlaylistPlaybackConfig {

        /**
         * A null default means only assets with their own non-null entry resolve to a URL.
         */
        private final PlaylistPlaybackOption defaultOption;
        private final HashMap<String, PlaylistPlaybackOption> assetOptions;

        public PlaylistPlaybackConfig() {
            this(null);
        }

        public PlaylistPlaybackConfig(PlaylistPlaybackOption defaultOption) {
            this.assetOptions = new HashMap<>();
            this.defaultOption = defaultOption;
        }

        public void addAssetConfig(String assetUUID, PlaylistPlaybackOption option) {
            // A later call for the same UUID replaces the earlier option. A null option is kept
            // and marks that UUID as unresolved.
            this.assetOptions.put(assetUUID, option);
        }

        public boolean configurationComplete() {
            // True for an empty map. The default option is not considered.
            for (PlaylistPlaybackOption option : this.assetOptions.values()) {
                if (option == null) {
                    return false;
                }
            }
            return true;
        }

        public Set<String> getAssetUUIDs() {
            // This is the map's live key set view, so removing through it changes the
            // configuration.
            return this.assetOptions.keySet();
        }

        public PlaylistPlaybackOption optionForUUID(String uuid) {
            // Gives only per-asset entries, never the default. Unknown UUIDs and explicit null
            // entries both return null.
            return this.assetOptions.containsKey(uuid) ? this.assetOptions.get(uuid) : null;
        }

        @Nullable
        public String resolveAssetPlaybackUrl(@NonNull IAsset asset) throws MalformedURLException {

            String playbackUrl = null;
            PlaylistPlaybackOption itemOption = this.defaultOption;

            // A per-asset entry wins over the default even when it is null, and then no URL
            // results.
            if (this.assetOptions.containsKey(asset.getUuid())) {
                itemOption = this.assetOptions.get(asset.getUuid());
            }

            if (itemOption != null) {

                URL uri = null;
                switch (itemOption) {
                    case DownloadPlayback:
                        if (asset.isPlayable()) {
                            uri = asset.getPlaybackURL();
                        }
                        break;
                    case FastplayPlayback:
                        if ((asset instanceof ISegmentedAsset) && (asset.usesFastPlay())) {
                            uri = ((ISegmentedAsset)asset).getFastplayPlaybackURL();
                        }
                        break;
                }

                if (uri != null) {
                    playbackUrl = uri.toString();
                }
            }

            return playbackUrl;
        }
    }

    /**
     * Non necessary options to configure your player with special options or features.
     */
    public static class PlayerConfigOptions implements IMediaSourceFactoryOptions, IDrmSessionManagerOptions {

        private final IMediaSourceFactoryOptions mediaSourceOptions;
        private final IDrmSessionManagerOptions drmOptions;

        public final RenderersFactory renderersFactory;
        public final BandwidthMeter bandwidthMeter;
        public final TrackSelector trackSelector;
        public final LoadControl loadControl;
        public final List<Player.Listener> playerListeners;
        public final List<AnalyticsListener> analyticsListeners;
        public final AnalyticsCollector analyticsCollector;
        public final Builder.SeekOptions seekOptions;
        public final boolean playWhenReady;

        PlayerConfigOptions(Context context,
                            Builder.DrmOptions dro,
                            Builder.MediaSourceOptions mso,
                            RenderersFactory rf,
                            TrackSelector ts,
                            List<Player.Listener> pel,
                            List<AnalyticsListener> al,
                            AnalyticsCollector collector,
                            BandwidthMeter bm,
                            LoadControl lc,
                            boolean playWhenReady,
                            Builder.SeekOptions seekOptions) {

            // Missing DRM options, media source options and renderers factory are filled with
            // defaults here, so after build() these three are never null. The track selector,
            // bandwidth meter, load control, collector and listener lists stay null when unset,
            // and the setup methods skip them.
            this.drmOptions = dro != null ? dro : defaultDrmSessionManagerOptions();
            this.mediaSourceOptions = mso != null ? mso : defaultMediaSourceFactoryOptions(context);
            this.renderersFactory = rf != null ? rf : getDefaultRenderersFactory(context);
            this.trackSelector = ts;
            this.bandwidthMeter = bm;
            // The builder's own list instances are kept, not copied. Listeners added to the
            // builder after build() therefore also show up in options that have already been
            // built.
            this.playerListeners = pel;
            this.analyticsListeners = al;
            this.analyticsCollector = collector;
            this.playWhenReady = playWhenReady;
            this.loadControl = lc;
            this.seekOptions = seekOptions;
        }

        /**
         * Each getter below forwards to the DRM or media source options chosen in the constructor.
         * This is what lets this object be passed wherever either interface is expected.
         */
        @Nullable
        @Override
        public TransferListener getTransferListener() {
            return mediaSourceOptions != null ? mediaSourceOptions.getTransferListener() : null;
        }

        @Override
        public boolean useTransferListener() {
            return mediaSourceOptions != null && mediaSourceOptions.useTransferListener();
        }

        @Nullable
        @Override
        public String getHttpUserAgent() {
            return mediaSourceOptions != null ? mediaSourceOptions.getHttpUserAgent() : null;
        }

        @Nullable
        @Override
        public ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
            return drmOptions != null ? drmOptions.getVirtuosoDrmEventListener() : null;
        }

        @Nullable
        @Override
        public HashMap<String, String> getOptionKeyRequestParameters() {
            return drmOptions != null ? drmOptions.getOptionKeyRequestParameters() : null;
        }

        @Nullable
        @Override
        public DrmSessionManagerProvider getDrmSessionManagerProvider() {
            return drmOptions != null ? drmOptions.getDrmSessionManagerProvider() : null;
        }

        @Nullable
        @Override
        public HttpDataSource.Factory getDrmHttpDataSourceFactory() {
            return drmOptions != null ? drmOptions.getDrmHttpDataSourceFactory() : null;
        }

        /**
         * Builder to help build configuration options for the exoplayer playback components.
         */
        public static class Builder {

            public static class MediaSourceOptions implements IMediaSourceFactoryOptions {

                private TransferListener tl;
                /**
                 * True by default, so a null listener means a fresh default bandwidth meter rather
                 * than none. Set this false, with no listener, to load without one.
                 */
                private boolean useTl = true;
                private String ua;

                MediaSourceOptions() {}

                @Nullable
                @Override
                public TransferListener getTransferListener() {
                    return this.tl;
                }

                @Override
                public boolean useTransferListener() {
                    return this.useTl;
                }

                @Nullable
                @Override
                public String getHttpUserAgent() {
                    return this.ua;
                }

                public MediaSourceOptions withTransferListener(TransferListener tl) {
                    this.tl = tl;
                    return this;
                }

                public MediaSourceOptions useTransferListener(boolean use) {
                    this.useTl = use;
                    return this;
                }

                public MediaSourceOptions withUserAgent(String ua) {
                    this.ua = ua;
                    return this;
                }
            }

            public static class DrmOptions implements IDrmSessionManagerOptions {

                private HashMap<String, String> keyParams;
                private ExoplayerDrmSessionManager.EventListener drmListener;
                private HttpDataSource.Factory dataSourceFactory = null;

                DrmOptions() {}

                public DrmOptions withKeyParams(HashMap<String, String> keys) {
                    this.keyParams = keys;
                    return this;
                }

                public DrmOptions withDrmSessionManagerEventListener(ExoplayerDrmSessionManager.EventListener drmListener) {
                    this.drmListener = drmListener;
                    return this;
                }

                public DrmOptions withHttpDataSourceFactory(HttpDataSource.Factory factory) {
                    this.dataSourceFactory = factory;
                    return this;
                }

                @Nullable
                @Override
                public ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                    return this.drmListener;
                }

                @Nullable
                @Override
                public HashMap<String, String> getOptionKeyRequestParameters() {
                    return this.keyParams;
                }

                @Nullable
                @Override
                public DrmSessionManagerProvider getDrmSessionManagerProvider() {
                    // Always null, so these options never supply a provider of their own.
                    return null;
                }

                @Nullable
                @Override
                public HttpDataSource.Factory getDrmHttpDataSourceFactory() {
                    return this.dataSourceFactory;
                }
            }

            public static class SeekOptions {

                /**
                 * C.INDEX_UNSET means no particular window, and the media is then set with its
                 * position reset. The position is in milliseconds.
                 */
                public final int window;
                public final long position;

                public SeekOptions(int w, long p) {
                    this.window = w;
                    this.position = p;
                }
            }

            private DrmOptions dro;
            private MediaSourceOptions mso;
            private RenderersFactory rf;
            private TrackSelector ts;
            private BandwidthMeter bm;
            private List<Player.Listener> playerListeners;
            private List<AnalyticsListener> analyticsListeners;
            private AnalyticsCollector analyticsCollector;
            private LoadControl lc;
            private final Context context;
            private boolean play;
            private SeekOptions seekOptions;

            public Builder(Context context) {
                this.context = context;
            }

            /**
             * Use to configure drm options for exoplayer content. If not specified, or used, then default values
             * will be used.
             * @return the drm option configuration object
             */
            public DrmOptions drmOptions() {
                // Created on first use and kept, so settings made later on the returned object
                // still reach build(). If this is never called, null is passed on and the defaults
                // apply.
                if (this.dro == null) {
                    this.dro = new DrmOptions();
                }
                return this.dro;
            }

            /**
             * Use to configure media source options for exoplayer content. If not specified, or used, then default values
             * will be used.
             * @return the media source option configuration object
             */
            public MediaSourceOptions mediaSourceOptions() {
                // Created on first use and kept, so settings made later on the returned object
                // still reach build(). If this is never called, null is passed on and the defaults
                // apply.
                if (this.mso == null) {
                    this.mso = new MediaSourceOptions();
                }
                return this.mso;
            }

            /**
             * Specify a render factory to use with exoplayer implementation.
             * @param renderersFactory the desired render factory to use
             * @return chained builder
             */
            public Builder userRenderersFactory(RenderersFactory renderersFactory) {
                this.rf = renderersFactory;
                return this;
            }

            /**
             * Use to provide your own track selector impl for the exoplayer
             * @param trackSelector custom track selector
             * @return builder
             */
            public Builder withTrackSelector(TrackSelector trackSelector) {
                this.ts = trackSelector;
                return this;
            }

            /**
             * Use to provide your own bandwidth meter impl. Only the BandwidthMeter should
             * really be set in the configuration. The TransferListener in the media source
             * should be configured using the media source configuration above.
             * @param bandwidthMeter your custom or provided implementation of a bandwidth meter
             * @return builder.
             */
            public Builder withBandwidthMeter(BandwidthMeter bandwidthMeter) {
                this.bm = bandwidthMeter;
                return this;
            }

            /**
             * Use to provide your own analytics listener implementation. Use if you wish to be
             * notified of various events and analysis
             * @param analyticsListener the Analytics listener implementation
             * @return builder
             */
            public Builder withAnalyticsListener(AnalyticsListener analyticsListener) {

                // Listeners build up in call order. Nulls and duplicates are not filtered and get
                // registered as given.
                if (this.analyticsListeners == null) {
                    this.analyticsListeners = new ArrayList<>();
                }
                this.analyticsListeners.add(analyticsListener);

                return this;
            }

            /**
             * Use to provide your own analytics collector impl. Use if you want to collect diagnostic
             * events and analysis
             * @param analyticsCollector the Analytics collector implementation
             * @return builder
             */
            public Builder withAnalyticsCollector(AnalyticsCollector analyticsCollector) {
                this.analyticsCollector = analyticsCollector;
                return this;
            }

            /**
             * Use to provide your custom player listener. Use if you want events for listener
             * for mostly media source related events
             * @param playerListener the player listener implementation
             * @return builder
             */
            public Builder withPlayerListener(Player.Listener playerListener) {

                // Listeners build up in call order. Nulls and duplicates are not filtered and get
                // registered as given.
                if (this.playerListeners == null) {
                    this.playerListeners = new ArrayList<>();
                }
                this.playerListeners.add(playerListener);

                return this;
            }

            /**
             * Allows you to set play state on construction.
             * @param play true to play, false to not play.
             * @return the builder
             */
            public Builder playWhenReady(boolean play) {
                // Defaults to false. Setup applies it only when options exist, otherwise the
                // player keeps its own default.
                this.play = play;
                return this;
            }

            /**
             * Provide your own load control implementation
             * @param lc the load control implementation.
             * @return builder.
             */
            public Builder withLoadControl(LoadControl lc) {
                this.lc = lc;
                return this;
            }

            /**
             * Set a window and seek position to seek to when your media is loaded.
             * The player is seeked to the provided window and position before the media is set.
             * @param window the window from which to seek
             * @param position the position to seek to
             * @return builder.
             */
            public Builder withSeekToPosition(int window, long position) {
                // Each call replaces the previous seek target.
                this.seekOptions = new SeekOptions(window, position);
                return this;
            }

            public PlayerConfigOptions build() {
                // Reads the builder's fields at this moment. Repeated calls give separate options
                // objects that still share the same listener lists.
                return new PlayerConfigOptions(this.context,
                        this.dro, this.mso, this.rf, this.ts,
                        this.playerListeners, this.analyticsListeners,
                        this.analyticsCollector, this.bm, this.lc,
                        this.play, this.seekOptions);
            }
        }
    }

    /**
     * Builds a media source for the specified asset. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate fast play playback URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @return a media source that can be passed to an exo player instance.
     */
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                               @NonNull IAssetAccess virtuoso,
                                                               @NonNull IAsset asset) throws MalformedURLException {
        // Each overload builds its own defaults per call. Fastplay overloads pass true and
        // download overloads pass false.
        return buildMediaSourceForAsset(context, virtuoso, asset, true,
                defaultMediaSourceFactoryOptions(context), defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a media source for the specified asset with given options. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate fast play playback URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @param mediaSourceOptions the options to provide. Should not be null but will throw null reference exception.
     * @return a media source that can be passed to an exo player instance.
     */
    @Nullable
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                               @NonNull IAssetAccess virtuoso,
                                                               @NonNull IAsset asset,
                                                               @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, virtuoso, asset, true,
                mediaSourceOptions, defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a media source for the specified asset with given options. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate fast play playback URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @param drmSessionManagerOptions the options to provide. Should not be null but will throw null reference exception.
     * @return a media source that can be passed to an exo player instance.
     */
    @Nullable
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                               @NonNull IAssetAccess virtuoso,
                                                               @NonNull IAsset asset,
                                                               @NonNull IDrmSessionManagerOptions drmSessionManagerOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, virtuoso, asset, true,
                defaultMediaSourceFactoryOptions(context), drmSessionManagerOptions);
    }

    /**
     * Builds a media source for the specified asset. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate download to play URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @return a media source that can be passed to an exo player instance.
     */
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAssetAccess virtuoso,
                                                       @NonNull IAsset asset) throws MalformedURLException {
        return buildMediaSourceForAsset(context, virtuoso, asset, false,
                defaultMediaSourceFactoryOptions(context), defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a media source for the specified asset with given options. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate download to play URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @param mediaSourceOptions the options to provide. Should not be null but will throw null reference exception.
     * @return a media source that can be passed to an exo player instance.
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAssetAccess virtuoso,
                                                       @NonNull IAsset asset,
                                                       @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, virtuoso, asset, false,
                mediaSourceOptions, defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a media source for the specified asset with given options. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen.
     * The appropriate download to play URI type will be used for the media source.
     * @param context required context for activity / fragment creation
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @param drmSessionManagerOptions the options to provide. Should not be null but will throw null reference exception.
     * @return a media source that can be passed to an exo player instance.
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAssetAccess virtuoso,
                                                       @NonNull IAsset asset,
                                                       @NonNull IDrmSessionManagerOptions drmSessionManagerOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, virtuoso, asset, false,
                defaultMediaSourceFactoryOptions(context), drmSessionManagerOptions);
    }

    /**
     * Builds a media source for the specified asset with given options. If it is a segmented
     * asset the appropriate media source factory (DASH/HLS) will be chosen depending on the segmentFileType returned with the ISegementedAsset.
     * @param context required context to use with the provided options
     * @param virtuoso an interface that allows access to the system assets. Can be IVirtuosoServiceContext too, but is an interface that restricts you to only access assets.
     * @param asset the asset to create the media source for
     * @param useFastPlay Whether the fast play playback URL or the downloaded asset URI should be used for the media source
     * @param mediaSourceOptions the media source options like TransferListener for the bandwidth meter or user agent.
     * @param drmSessionManagerOptions the drm session manager options for the asset
     * @return a media source that can be passed to an exo player instance or null
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAssetAccess virtuoso,
                                                       @NonNull IAsset asset,
                                                       boolean useFastPlay,
                                                       @NonNull IMediaSourceFactoryOptions mediaSourceOptions,
                                                       @NonNull IDrmSessionManagerOptions drmSessionManagerOptions) throws MalformedURLException {

        // first get the item. We can't get the media source if the asset is not a playable URI
        MediaItem mediaItem = useFastPlay ? buildFastPlayMediaItem(asset) : buildMediaItem(asset);

        // The item is null when the chosen URL can't be found. With download playback that means
        // the asset is not playable. With fastplay it means the asset is not a segmented asset
        // using fastplay. The data source factory is built only after this check.
        if (mediaItem == null) {
            return null;
        }

        // Carries the resolved user agent and transfer listener into HTTP loads. DefaultDataSource
        // still serves file and content URIs for downloaded assets.
        DataSource.Factory dataSourceFactory = createDataSourceFactory(context, mediaSourceOptions);

        MediaSourceFactory factory;
        // now if it is a segmented asset then we need to build the right factory
        if (asset instanceof ISegmentedAsset) {
            // handle type of factory here.
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            // Only the HLS and DASH types get a segmented factory. Any other segmented type
            // returns null here, while every non-segmented asset goes to the progressive factory.
            switch (segmentedAsset.segmentedFileType()) {

                case 6: // HLS
                    factory = new HlsMediaSource.Factory(dataSourceFactory);
                    break;

                case 8: // DASH
                    // The DASH manifest and its chunks load through the same data source factory,
                    // so they share one user agent and one listener.
                    factory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
                    break;

                default:
                    // not a supported segmented file type so we can't build a media source from it!
                    return null;
            }
        } else {
            // else it's a single file asset.
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        // uses the virtuoso drm provider
        VirtuosoDrmSessionManagerProvider provider = new VirtuosoDrmSessionManagerProvider(virtuoso, drmSessionManagerOptions);
        // Every factory type, progressive included, gets the Virtuoso provider, so the DRM options
        // apply to all assets built here.
        factory.setDrmSessionManagerProvider(provider);

        // all ready, so return created object.
        return factory.createMediaSource(mediaItem);
    }

    @Nullable
    public static VirtuosoMediaSourceFactory buildMediaSourceFactory(Context context,
                                                                     IAssetAccess virtuoso,
                                                                     IMediaSourceFactoryOptions mediaSourceFactoryOptions,
                                                                     IDrmSessionManagerOptions drmSessionManagerOptions) {

        return new VirtuosoMediaSourceFactory(context, virtuoso, drmSessionManagerOptions, mediaSourceFactoryOptions);
    }

    /**
     *
     * @param asset the asset to use to build the media item
     * @return the fastplay media item or null if a fastplay url cannot be found
     */
    @Nullable
    public static MediaItem buildFastPlayMediaItem(IAsset asset) throws MalformedURLException {
        // Only segmented assets that use fastplay qualify. Any other asset leaves the URL null and
        // so yields no item.
        String assetUrl = null;
        if ((asset instanceof ISegmentedAsset) && (asset.usesFastPlay())) {
            URL uri = ((ISegmentedAsset) asset).getFastplayPlaybackURL();
            if (uri != null) {
                assetUrl = uri.toString();
            }
        }
        return buildMediaItemWithUrl(asset, assetUrl);
    }

    /**
     *
     * @param asset the asset to use to build the media item
     * @return the download to play media item or null if a download path uri cannot be found
     */
    @Nullable
    public static MediaItem buildMediaItem(IAsset asset) throws MalformedURLException {
        // An asset that reports not playable yields no item, even if it has a playback URL.
        String assetUrl = null;
        if (asset.isPlayable()) {
            URL url = asset.getPlaybackURL();
            if (url != null) {
                assetUrl = url.toString();
            }
        }
        return buildMediaItemWithUrl(asset, assetUrl);
    }

    /**
     *
     * @param asset the asset to use as the basis for constructing the rest of the item. Also used to determine the mime type and drm scheme
     * @param url the URL to use as the item playback URI
     * @return configured media item or null if the url is null.
     */
    private static MediaItem buildMediaItemWithUrl(IAsset asset, String url) throws MalformedURLException {

        // A null URL is the one signal for "nothing to play", shared by both item builders and the
        // playlist paths.
        if (url == null) {
            return null;
        }

        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);

        // The mime type is set only for HLS and DASH. Other segmented types and single files leave
        // it unset.
        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            // set the mime type for the segmented file type
            switch (segmentedAsset.segmentedFileType()) {
                case 6: // HLS
                    builder.setMimeType("application/x-mpegURL");
                    break;

                case 8: // DASH
                    builder.setMimeType("application/dash+xml");
                    break;
            }

            // add the protection in if necessary
            if (segmentedAsset.isContentProtected()) {
                // The helper returns null for an empty scheme string or one Util.getDrmUuid can't
                // map. The item then carries no DRM UUID.
                UUID uuid = getDrmSchemeUUIDForAsset(segmentedAsset);
                if (uuid != null) {
                    builder.setDrmUuid(uuid);
                }
            }

            // client side ads
            if (segmentedAsset.adSupport() == 2){
                // theres ads so add these to the media item.
                Uri uri = Uri.parse(segmentedAsset.getAdsURL().toString());
                // The ads configuration comes from the asset's ads URL. The single asset setup
                // feeds the same URL to an AdsMediaSource as well.
                MediaItem.AdsConfiguration adsConfiguration = new MediaItem.AdsConfiguration.Builder(uri).build();
                builder.setAdsConfiguration(adsConfiguration);
            }
        }
        return builder.build();
    }

    // Returns null for unprotected assets and for a missing or empty scheme. Otherwise it takes
    // whatever Util.getDrmUuid accepts, either a scheme name or a UUID string.
    public static UUID getDrmSchemeUUIDForAsset(ISegmentedAsset asset) {
        if (asset.isContentProtected()) {
            String uuid = asset.contentProtectionUuid();
            if (!TextUtils.isEmpty(uuid)) {
                // then create from uuid
                return Util.getDrmUuid(uuid);
            }
        }
        return null;
    }

    /**
     * Setup the player analytics for the player and url passed. This creates the analytics sender object if not already created and
     * registers to receive player events. If you require customised analytics construction then please use the createPlayerStats directly.
     *
     * @param context the context used to create the analytics
     * @param player the player instance for which the analytics will capture events
     * @param playingUrl - the url being played
     */
    public static void setupPlayerAnalytics(@NonNull Context context, @NonNull Player player, String playingUrl) {
        // The same URL is reported as original and playing, with no asset ids.
        PlayerStats.createPlayerStats(context, player, playingUrl, playingUrl, null, null, null, PlayerStats.SESSION_TYPE.STREAMING);
    }

    /**
     * Setup the player analytics for the player and urls passed. This creates the analytics plugin object if not already created and
     * registers to receive player events. If you require customised analytics construction then please use the createPlayerStats directly.
     * PlayAssure support allows play events to be sent even when not using downloads
     *
     * @param context the context used to create the analytics
     * @param player the player instance for which the analytics will capture events
     * @param playingUrl - the url being played
     * @param originalUrl - the original url of the content
     * @param usePlayAssure - if new play assure types should be tracked.
     */
    public static void setupPlayerAnalytics(@NonNull Context context, @NonNull Player player, String playingUrl, String originalUrl, boolean usePlayAssure) {
        // PlayAssure wins, then a non-null original URL means DOWNLOAD, otherwise STREAMING. For
        // example (url, null, false) gives STREAMING, (url, orig, false) gives DOWNLOAD and (url,
        // orig, true) gives PLAYASSURE.
        PlayerStats.SESSION_TYPE type = PlayerStats.SESSION_TYPE.STREAMING;
        if (usePlayAssure) {
            type = PlayerStats.SESSION_TYPE.PLAYASSURE;
        } else if (originalUrl != null) {
            type = PlayerStats.SESSION_TYPE.DOWNLOAD;
        }
        PlayerStats.createPlayerStats(context, player, originalUrl, playingUrl, null, null, null, type);
    }

    /**
     * Setup the player analytics for the player and asset passed. This creates the analytics plugin object if not already created and
     * registers to receive player events. If you require customised analytics construction then please use the createPlayerStats directly.
     *
     * @param context the context used to create the analytics
     * @param player the player instance for which the analytics will capture events
     * @param playingUrl - the url being played
     * @param originalUrl - the original url of the content
     * @param asset - asset to use for user context ids.
     */
    public static void setupPlayerAnalytics(@NonNull Context context, @NonNull Player player, String playingUrl, String originalUrl, @NonNull IAsset asset) {

        String manifestHash = null;
        // Only IEngVAsset exposes a manifest hash, so other assets report null.
        if (asset instanceof IEngVAsset) {
            manifestHash = ((IEngVAsset) asset).getManifestHash();
        }
        PlayerStats.createPlayerStats(context, player, originalUrl, playingUrl, manifestHash, asset.getAssetId(), asset.getUuid(), PlayerStats.SESSION_TYPE.DOWNLOAD);
    }

    /**
     * Setup and start playback of the asset to the player in the context provided. This method returns the player instance
     * on which playback will start. Either the download file url or the fast play url can be played by setting the useFastPlay
     * parameter.
     *
     * @param playerView the playerview instance where the content will be played
     * @param virtuoso an interface that allows access to the system assets
     * @param asset     the asset to play
     * @param useFastPlay a boolean that should be set true if you want to play from a fast play url or false if you want to play downloaded media.
     * @param options controls options required for the player or media source. Can be null.
     * @return the player instance used for playback, or null if no media source could be built.
     */
    public static Player setupPlayer(@NonNull StyledPlayerView playerView, @NonNull IAssetAccess virtuoso, @NonNull IAsset asset, boolean useFastPlay, @Nullable PlayerConfigOptions options) throws MalformedURLException {

        Context context = playerView.getContext();
        ExoPlayer.Builder builder;

        if (options == null) {
            builder = new ExoPlayer.Builder(context);
        } else {
            if (options.renderersFactory != null) {
                builder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                builder = new ExoPlayer.Builder(context);
            }

            if (options.bandwidthMeter != null) {
                builder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (options.trackSelector != null) {
                builder.setTrackSelector(options.trackSelector);
            }
            if (options.analyticsCollector != null) {
                builder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (options.loadControl != null) {
                builder.setLoadControl(options.loadControl);
            }
        }

        ExoPlayer exoPlayer = builder.build();
        // the returned player; replaced by a forwarding player for server side ads
        Player player = exoPlayer;

        // The SDK listener is always added, before any caller listeners and whether or not options
        // are given.
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (options != null) {
            if (options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            // add any listeners the caller may have provided.
            if (options.playerListeners != null && options.playerListeners.size() > 0) {
                for (Player.Listener el : options.playerListeners) {
                    exoPlayer.addListener(el);
                }
            }

            exoPlayer.setPlayWhenReady(options.playWhenReady);

        }

        // now link the view to the player before the media source is set.
        playerView.setPlayer(player);

        // PlayerConfigOptions implements both option interfaces by forwarding to its own DRM and
        // media source options, so the same object is passed twice. Fresh defaults are used only
        // when options is null.
        MediaSource mediaSource = buildMediaSourceForAsset(context, virtuoso, asset, useFastPlay,
                options != null ? options : defaultMediaSourceFactoryOptions(context),
                options != null ? options : defaultDrmSessionManagerOptions());

        if (mediaSource == null) {
            // asset could not be built into an mediaSource to play! May be because it wasn't a playable file type
            playerView.setPlayer(null);
            exoPlayer.release();
            return null;
        }


        // handle the ad options.
        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            if (segmentedAsset.adSupport() == 2){
                // client side ads: wrap the media source so the ImaAdsLoader is plugged in.
                ImaAdsLoader.Builder imaBuilder = new ImaAdsLoader.Builder(context);
                ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
                settings.setDebugMode(true);
                imaBuilder.setImaSdkSettings(settings);
                // The loader is given the player before the AdsMediaSource is built, and this must
                // stay ahead of prepare() below. Ad media goes through a plain
                // DefaultMediaSourceFactory, so the user agent and transfer listener from the
                // options don't reach it. The asset id is the ads id, and the view is the ad view
                // provider.
                ImaAdsLoader adsLoader = imaBuilder.build();
                adsLoader.setPlayer(player);
                exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onPlayerReleased(@NonNull AnalyticsListener.EventTime eventTime) {
                        adsLoader.release();
                    }
                });
                mediaSource = new AdsMediaSource(mediaSource,
                        new DataSpec(Uri.parse(segmentedAsset.getAdsURL().toString())),
                        asset.getAssetId(),
                        new DefaultMediaSourceFactory(context),
                        adsLoader,
                        playerView);
            } else if (segmentedAsset.adSupport() == 1) {
                // server side ads: wrap the player in a forwarding player driven by the server ad package.
                IVirtuosoAdManager adManager = virtuoso.getAdManager();
                // With no package for this asset, playback goes ahead on the plain ExoPlayer with
                // no server side ad handling.
                IServerDAIPackage serverAdPackage = adManager.fetchServerAdsForAsset(segmentedAsset);
                if (serverAdPackage != null) {
                    // Only the returned value changes here. The view attached above and the stats
                    // created below keep working with exoPlayer directly.
                    player = new SDKDAIForwardingPlayer(exoPlayer, serverAdPackage);
                    // now attach the listener to the player too
                    exoPlayer.addListener(new SDKDAIMetadataListener(serverAdPackage, exoPlayer));
                }
            }
        }

        // The seek happens before any media is set and only takes effect because setMediaSource
        // below is then called with resetPosition false. A window of C.INDEX_UNSET makes
        // resetPosition true, so the media starts from its default position and the seek position
        // is dropped. For example, SeekOptions(1, 30000) resumes the second window at 30000 ms.
        boolean resetPosition = true;
        // if seek options provided then seek to the window
        if (options != null && options.seekOptions != null) {
            // only reset the position when no window to seek to was given
            resetPosition = options.seekOptions.window == C.INDEX_UNSET;
            // seek to the index and position provided, when a window was given.
            if (!resetPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // setup the analytics for this asset now we have the playback player object created
        String manifestHash = null;
        if (asset instanceof IEngVAsset) {
            manifestHash = ((IEngVAsset) asset).getManifestHash();
        }
        // The asset's own URL is the original URL. The playing URL is the URI placed in the media
        // item, meaning the download or fastplay URL that was actually chosen. localConfiguration
        // is present because the item was always built from a non-null URL. The session type is
        // DOWNLOAD on both the fastplay and the download paths.
        PlayerStats.createPlayerStats(context, exoPlayer, asset.getAssetURL(),
                mediaSource.getMediaItem().localConfiguration.uri.toString(), manifestHash, asset.getAssetId(),
                asset.getUuid(), PlayerStats.SESSION_TYPE.DOWNLOAD);

        exoPlayer.setMediaSource(mediaSource, resetPosition);
        exoPlayer.prepare();

        return player;
    }

    /**
     * Setup and start playback of the asset to the player in the context provided. This method returns the player instance
     * on which playback will start. Either the download file url or the fast play url can be played by setting the useFastPlay
     * parameter.
     *
     * @param playerView the playerview instance where the content will be played
     * @param virtuoso an interface that allows access to the system assets
     * @param asset     the asset to play
     * @param useFastPlay a boolean that should be set true if you want to play from a fast play url or false if you want to play downloaded media.
     * @param options controls options required for the player or media source. Can be null.
     * @return the player instance used for playback, or null if no media source could be built.
     */
    public static Player setupPlayer(@NonNull PlayerView playerView, @NonNull IAssetAccess virtuoso, @NonNull IAsset asset, boolean useFastPlay, @Nullable PlayerConfigOptions options) throws MalformedURLException {

        // Mirrors the StyledPlayerView overload step for step. Any change to one needs the same
        // change in the other.
        Context context = playerView.getContext();
        ExoPlayer.Builder builder;

        if (options == null) {
            builder = new ExoPlayer.Builder(context);
        } else {
            if (options.renderersFactory != null) {
                builder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                builder = new ExoPlayer.Builder(context);
            }

            if (options.bandwidthMeter != null) {
                builder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (options.trackSelector != null) {
                builder.setTrackSelector(options.trackSelector);
            }
            if (options.analyticsCollector != null) {
                builder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (options.loadControl != null) {
                builder.setLoadControl(options.loadControl);
            }
        }

        ExoPlayer exoPlayer = builder.build();
        // the returned player; replaced by a forwarding player for server side ads
        Player player = exoPlayer;

        // The SDK listener is always added, before any caller listeners and whether or not options
        // are given.
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (options != null) {
            if (options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            // add any listeners the caller may have provided.
            if (options.playerListeners != null && options.playerListeners.size() > 0) {
                for (Player.Listener el : options.playerListeners) {
                    exoPlayer.addListener(el);
                }
            }

            exoPlayer.setPlayWhenReady(options.playWhenReady);

        }

        // now link the view to the player before the media source is set.
        playerView.setPlayer(player);

        // PlayerConfigOptions implements both option interfaces by forwarding to its own DRM and
        // media source options, so the same object is passed twice. Fresh defaults are used only
        // when options is null.
        MediaSource mediaSource = buildMediaSourceForAsset(context, virtuoso, asset, useFastPlay,
                options != null ? options : defaultMediaSourceFactoryOptions(context),
                options != null ? options : defaultDrmSessionManagerOptions());

        if (mediaSource == null) {
            // asset could not be built into an mediaSource to play! May be because it wasn't a playable file type
            playerView.setPlayer(null);
            exoPlayer.release();
            return null;
        }


        // handle the ad options.
        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            if (segmentedAsset.adSupport() == 2){
                // client side ads: wrap the media source so the ImaAdsLoader is plugged in.
                ImaAdsLoader.Builder imaBuilder = new ImaAdsLoader.Builder(context);
                ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
                settings.setDebugMode(true);
                imaBuilder.setImaSdkSettings(settings);
                // The loader is given the player before the AdsMediaSource is built, and this must
                // stay ahead of prepare() below. Ad media goes through a plain
                // DefaultMediaSourceFactory, so the user agent and transfer listener from the
                // options don't reach it. The asset id is the ads id, and the view is the ad view
                // provider.
                ImaAdsLoader adsLoader = imaBuilder.build();
                adsLoader.setPlayer(player);
                exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onPlayerReleased(@NonNull AnalyticsListener.EventTime eventTime) {
                        adsLoader.release();
                    }
                });
                mediaSource = new AdsMediaSource(mediaSource,
                        new DataSpec(Uri.parse(segmentedAsset.getAdsURL().toString())),
                        asset.getAssetId(),
                        new DefaultMediaSourceFactory(context),
                        adsLoader,
                        playerView);
            } else if (segmentedAsset.adSupport() == 1) {
                // server side ads: wrap the player in a forwarding player driven by the server ad package.
                IVirtuosoAdManager adManager = virtuoso.getAdManager();
                // With no package for this asset, playback goes ahead on the plain ExoPlayer with
                // no server side ad handling.
                IServerDAIPackage serverAdPackage = adManager.fetchServerAdsForAsset(segmentedAsset);
                if (serverAdPackage != null) {
                    // Only the returned value changes here. The view attached above and the stats
                    // created below keep working with exoPlayer directly.
                    player = new SDKDAIForwardingPlayer(exoPlayer, serverAdPackage);
                    // now attach the listener to the player too
                    exoPlayer.addListener(new SDKDAIMetadataListener(serverAdPackage, exoPlayer));
                }
            }
        }

        // The seek happens before any media is set and only takes effect because setMediaSource
        // below is then called with resetPosition false. A window of C.INDEX_UNSET makes
        // resetPosition true, so the media starts from its default position and the seek position
        // is dropped.
        boolean resetPosition = true;
        // if seek options provided then seek to the window
        if (options != null && options.seekOptions != null) {
            // only reset the position when no window to seek to was given
            resetPosition = options.seekOptions.window == C.INDEX_UNSET;
            // seek to the index and position provided, when a window was given.
            if (!resetPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // setup the analytics for this asset now we have the playback player object created
        String manifestHash = null;
        if (asset instanceof IEngVAsset) {
            manifestHash = ((IEngVAsset) asset).getManifestHash();
        }
        // The asset's own URL is the original URL. The playing URL is the URI placed in the media
        // item, meaning the download or fastplay URL that was actually chosen. localConfiguration
        // is present because the item was always built from a non-null URL. The session type is
        // DOWNLOAD on both the fastplay and the download paths.
        PlayerStats.createPlayerStats(context, exoPlayer, asset.getAssetURL(),
                mediaSource.getMediaItem().localConfiguration.uri.toString(), manifestHash, asset.getAssetId(),
                asset.getUuid(), PlayerStats.SESSION_TYPE.DOWNLOAD);

        exoPlayer.setMediaSource(mediaSource, resetPosition);
        exoPlayer.prepare();

        return player;
    }

    /**
     * Sets up playback of a playlist object containing a list of playable assets with the given id and with an appropriate
     * configuration to specify the type of playback from locally downloaded files or remote fast play sources
     * @param playerView view to which to attach the player instance created with the media
     * @param playableIds uuids of the assets to use in the playlist. Only playable assets will be used. Others will be ignored.
     * @param virtuoso an interface that allows access to the system assets. It can be IVirtuosoServiceContext
     * @param options controls options required for the player or media source. Can be null.
     * @param playlistConfig configuration options for the playlist playback time. Can be null. If null then all urls will be downloaded asset playback urls
     * @return the player created with the provided assets and config.
     */
    public static Player setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView, @NonNull List<String> playableIds,
                                                 @NonNull IAssetAccess virtuoso, @Nullable PlayerConfigOptions options,
                                                 @Nullable PlaylistPlaybackConfig playlistConfig) throws MalformedURLException {

        // convert the list into the array of items
        ArrayList<MediaItem> items = new ArrayList<>(playableIds.size());

        for (String uuid : playableIds) {
            // Ids that don't split into five dash parts are skipped without a lookup, and ids not
            // found are skipped too. Whatever is returned for an id is cast to IAsset, so another
            // type throws ClassCastException. Duplicate ids give duplicate items.
            if (isUUID(uuid)) {
                IAsset asset = (IAsset) virtuoso.get(uuid);
                if (asset != null) {
                    // A null config is replaced once, at the first asset found, with one that
                    // plays every asset from its download. That replacement then serves the rest
                    // of the loop.
                    if (playlistConfig == null) {
                        // construct a config that plays the downloaded assets.
                        playlistConfig = new PlaylistPlaybackConfig(PlaylistPlaybackOption.DownloadPlayback);
                    }
                    // A null URL, from no option, an unplayable download or no fastplay URL, makes
                    // the item null, and the asset is dropped from the playlist.
                    MediaItem item = buildMediaItemWithUrl(asset, playlistConfig.resolveAssetPlaybackUrl(asset));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }

        // If every id was dropped, items is empty and the call below returns null without building
        // a player.
        return setupPlayerWithPlaylist(playerView, virtuoso, items, options);
    }

    /**
     * Sets up playback of a playlist object containing a list of playable assets with the given id and with an appropriate
     * configuration to specify the type of playback from locally downloaded files or remote fast play sources
     * @param playerView view to which to attach the player instance created with the media
     * @param playableIds uuids of the assets to use in the playlist. Only playable assets will be used. Others will be ignored.
     * @param virtuoso an interface that allows access to the system assets. It can be IVirtuosoServiceContext
     * @param options controls options required for the player or media source. Can be null.
     * @param playlistConfig configuration options for the playlist playback time. Can be null. If null then all urls will be downloaded asset playback urls
     * @return the player created with the provided assets and config.
     */
    public static Player setupPlayerWithPlaylist(@NonNull PlayerView playerView, @NonNull List<String> playableIds,
                                                 @NonNull IAssetAccess virtuoso, @Nullable PlayerConfigOptions options,
                                                 @Nullable PlaylistPlaybackConfig playlistConfig) throws MalformedURLException {

        // convert the list into the array of items
        ArrayList<MediaItem> items = new ArrayList<>(playableIds.size());

        for (String uuid : playableIds) {
            // Ids that don't split into five dash parts are skipped without a lookup, and ids not
            // found are skipped too. Whatever is returned for an id is cast to IAsset, so another
            // type throws ClassCastException. Duplicate ids give duplicate items.
            if (isUUID(uuid)) {
                IAsset asset = (IAsset) virtuoso.get(uuid);
                if (asset != null) {
                    // A null config is replaced once, at the first asset found, with one that
                    // plays every asset from its download. That replacement then serves the rest
                    // of the loop.
                    if (playlistConfig == null) {
                        // construct a config that plays the downloaded assets.
                        playlistConfig = new PlaylistPlaybackConfig(PlaylistPlaybackOption.DownloadPlayback);
                    }
                    MediaItem item = buildMediaItemWithUrl(asset, playlistConfig.resolveAssetPlaybackUrl(asset));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }

        // If every id was dropped, items is empty and the call below returns null without building
        // a player.
        return setupPlayerWithPlaylist(playerView, virtuoso, items, options);
    }

    /**
     * Sets up playback of a playlist object containing a list of assets with an appropriate
     * configuration to specify the type of playback from locally downloaded files or remote fast play sources. This
     * will throw a null reference exception if null has been passed for the playback config or assets, however an empty array
     * will just return null.
     * @param playerView view to which to attach the player instance created with the media
     * @param virtuoso an interface that allows access to the system assets. It can be IVirtuosoServiceContext
     * @param options controls options required for the player or media source. Can be null.
     * @param assets list of assets to use in the playlist. Assets that are not playable are ignored.
     * @param playlistConfig configuration options for the playlist playback time. Must not be null.
     * @return the player created with the provided assets and config.
     */
    public static Player setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView, @NonNull IAssetAccess virtuoso,
                                                 @Nullable PlayerConfigOptions options, @NonNull List<IAsset> assets,
                                                 @NonNull PlaylistPlaybackConfig playlistConfig) throws MalformedURLException {

        if (assets.size() == 0) {
            return null;
        }

        ArrayList<MediaItem> items = new ArrayList<>(assets.size());

        for (IAsset asset : assets) {
            // Assets that resolve to no URL are dropped. If all are dropped, the next overload
            // gets an empty list and returns null. A null playlistConfig throws here on the first
            // asset.
            MediaItem item = buildMediaItemWithUrl(asset, playlistConfig.resolveAssetPlaybackUrl(asset));
            if (item != null) {
                items.add(item);
            }
        }

        return setupPlayerWithPlaylist(playerView, virtuoso, items, options);
    }

    /**
     * Sets up playback of a playlist object containing a list of assets with an appropriate
     * configuration to specify the type of playback from locally downloaded files or remote fast play sources. This
     * will throw a null reference exception if null has been passed for the playback config or assets, however an empty array
     * will just return null.
     * @param playerView view to which to attach the player instance created with the media
     * @param virtuoso an interface that allows access to the system assets. It can be IVirtuosoServiceContext
     * @param options controls options required for the player or media source. Can be null.
     * @param assets list of assets to use in the playlist. Assets that are not playable are ignored.
     * @param playlistConfig configuration options for the playlist playback time. Must not be null.
     * @return the player created with the provided assets and config.
     */
    public static Player setupPlayerWithPlaylist(@NonNull PlayerView playerView, @NonNull IAssetAccess virtuoso,
                                                 @Nullable PlayerConfigOptions options, @NonNull List<IAsset> assets,
                                                 @NonNull PlaylistPlaybackConfig playlistConfig) throws MalformedURLException {

        if (assets.size() == 0) {
            return null;
        }

        ArrayList<MediaItem> items = new ArrayList<>(assets.size());

        for (IAsset asset : assets) {
            // Assets that resolve to no URL are dropped. If all are dropped, the next overload
            // gets an empty list and returns null. A null playlistConfig throws here on the first
            // asset.
            MediaItem item = buildMediaItemWithUrl(asset, playlistConfig.resolveAssetPlaybackUrl(asset));
            if (item != null) {
                items.add(item);
            }
        }

        return setupPlayerWithPlaylist(playerView, virtuoso, items, options);
    }

    // Builds, attaches and prepares one player for ready-made items. Sources come from the
    // Virtuoso media source factory rather than a single prebuilt source.
    public static Player setupPlayerWithPlaylist(@NonNull StyledPlayerView playerView, @NonNull IAssetAccess virtuoso, @NonNull List<MediaItem> items, @Nullable PlayerConfigOptions options) {

        // Checked before anything is built, so an empty list creates no player and leaves the view
        // untouched.
        if (items.size() == 0) {
            return null;
        }

        Context context = playerView.getContext();
        ExoPlayer.Builder builder;

        if (options == null) {
            builder = new ExoPlayer.Builder(context);
        } else {
            if (options.renderersFactory != null) {
                builder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                builder = new ExoPlayer.Builder(context);
            }

            if (options.bandwidthMeter != null) {
                builder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (options.trackSelector != null) {
                builder.setTrackSelector(options.trackSelector);
            }
            if (options.analyticsCollector != null) {
                builder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (options.loadControl != null) {
                builder.setLoadControl(options.loadControl);
            }
        }

        // setup the Virtuoso media source factory for the playlist items.

        VirtuosoMediaSourceFactory msf = buildMediaSourceFactory(context, virtuoso,
                resolveMediaSourceFactoryOptions(context, options),
                resolveDrmSessionOptions(options));

        // The factory must be set on the builder before build(), because setMediaItems below
        // relies on it to turn each MediaItem into a source. The view is its ad view provider for
        // items that carry an ads configuration.
        msf.setAdViewProvider(playerView);
        builder.setMediaSourceFactory(msf);

        ExoPlayer exoPlayer = builder.build();
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (options != null) {
            if (options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            // add any listeners the caller may have provided.
            if (options.playerListeners != null && options.playerListeners.size() > 0) {
                for (Player.Listener el : options.playerListeners) {
                    exoPlayer.addListener(el);
                }
            }

            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        // now link the view to the player before the media items are set.
        playerView.setPlayer(exoPlayer);

        // The seek happens before the items are set and only takes effect because setMediaItems
        // below is then called with resetPosition false. With window C.INDEX_UNSET the first item
        // starts from its default position.
        boolean resetPosition = true;
        // if seek options provided then seek to the window
        if (options != null && options.seekOptions != null) {
            // only reset the position when no window to seek to was given
            resetPosition = options.seekOptions.window == C.INDEX_UNSET;
            // seek to the index and position provided, when a window was given.
            if (!resetPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // setup the analytics for the first item now we have the playback player object created
        if (items.size() > 0) {
            // Stats cover only the first item. Its URL serves as both the original and the playing
            // URL, with no asset id, uuid or manifest hash. Items passed straight into this
            // overload must carry a URI, or this dereference throws.
            MediaItem first = items.get(0);
            String urlFirst = first.playbackProperties.uri.toString();
            PlayerStats.createPlayerStats(context, exoPlayer, urlFirst,
                    urlFirst, null, null,
                    null, PlayerStats.SESSION_TYPE.DOWNLOAD);
        }


        exoPlayer.setMediaItems(items, resetPosition);
        exoPlayer.prepare();

        return exoPlayer;
    }

    // Mirrors the StyledPlayerView overload step for step. Any change to one needs the same change
    // in the other.
    public static ExoPlayer setupPlayerWithPlaylist(@NonNull PlayerView playerView, @NonNull IAssetAccess virtuoso, @NonNull List<MediaItem> items, @Nullable PlayerConfigOptions options) {

        // Checked before anything is built, so an empty list creates no player and leaves the view
        // untouched.
        if (items.size() == 0) {
            return null;
        }

        Context context = playerView.getContext();
        ExoPlayer.Builder builder;

        if (options == null) {
            builder = new ExoPlayer.Builder(context);
        } else {
            if (options.renderersFactory != null) {
                builder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                builder = new ExoPlayer.Builder(context);
            }

            if (options.bandwidthMeter != null) {
                builder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (options.trackSelector != null) {
                builder.setTrackSelector(options.trackSelector);
            }
            if (options.analyticsCollector != null) {
                builder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (options.loadControl != null) {
                builder.setLoadControl(options.loadControl);
            }
        }

        // setup the Virtuoso media source factory for the playlist items.

        VirtuosoMediaSourceFactory msf = buildMediaSourceFactory(context, virtuoso,
                resolveMediaSourceFactoryOptions(context, options),
                resolveDrmSessionOptions(options));

        if (msf == null) {
            return null;
        } else {
            // The factory must be set on the builder before build(), because setMediaItems below
            // relies on it to turn each MediaItem into a source. The view is its ad view provider
            // for items that carry an ads configuration.
            msf.setAdViewProvider(playerView);
            builder.setMediaSourceFactory(msf);
        }


        ExoPlayer exoPlayer = builder.build();
        exoPlayer.addAnalyticsListener(new SDKAnalyticsListener());

        if (options != null) {
            if (options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for (AnalyticsListener al : options.analyticsListeners) {
                    exoPlayer.addAnalyticsListener(al);
                }
            }
            // add any listeners the caller may have provided.
            if (options.playerListeners != null && options.playerListeners.size() > 0) {
                for (Player.Listener el : options.playerListeners) {
                    exoPlayer.addListener(el);
                }
            }

            exoPlayer.setPlayWhenReady(options.playWhenReady);
        }

        // now link the view to the player before the media items are set.
        playerView.setPlayer(exoPlayer);


        // The seek happens before the items are set and only takes effect because setMediaItems
        // below is then called with resetPosition false. With window C.INDEX_UNSET the first item
        // starts from its default position.
        boolean resetPosition = true;
        // if seek options provided then seek to the window
        if (options != null && options.seekOptions != null) {
            // only reset the position when no window to seek to was given
            resetPosition = options.seekOptions.window == C.INDEX_UNSET;
            // seek to the index and position provided, when a window was given.
            if (!resetPosition) {
                exoPlayer.seekTo(options.seekOptions.window, options.seekOptions.position);
            }
        }

        // setup the analytics for the first item now we have the playback player object created
        if (items.size() > 0) {
            // Stats cover only the first item. Its URL serves as both the original and the playing
            // URL, with no asset id, uuid or manifest hash. Items passed straight into this
            // overload must carry a URI, or this dereference throws.
            MediaItem first = items.get(0);
            String urlFirst = first.playbackProperties.uri.toString();
            PlayerStats.createPlayerStats(context, exoPlayer, urlFirst,
                    urlFirst, null, null,
                    null, PlayerStats.SESSION_TYPE.DOWNLOAD);
        }

        exoPlayer.setMediaItems(items, resetPosition);
        exoPlayer.prepare();

        return exoPlayer;
    }

    private static IMediaSourceFactoryOptions resolveMediaSourceFactoryOptions(@NonNull Context context, @Nullable PlayerConfigOptions options) {
        // After construction PlayerConfigOptions always holds both option objects, so a non-null
        // options is returned as is and answers through its forwarding getters.
        if (options == null || options.mediaSourceOptions == null) {
            return defaultMediaSourceFactoryOptions(context);
        }
        return options;
    }

    private static IDrmSessionManagerOptions resolveDrmSessionOptions(PlayerConfigOptions options) {
        if (options == null || options.drmOptions == null) {
            return defaultDrmSessionManagerOptions();
        }
        return options;
    }

    // Every getter returns null, so each consumer falls back to its own behaviour.
    private static IDrmSessionManagerOptions defaultDrmSessionManagerOptions() {
        return new IDrmSessionManagerOptions() {
            @Nullable
            @Override
            public ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                return null;
            }

            @Nullable
            @Override
            public HashMap<String, String> getOptionKeyRequestParameters() {
                return null;
            }

            @Nullable
            @Override
            public DrmSessionManagerProvider getDrmSessionManagerProvider() {
                return null;
            }

            @Nullable
            @Override
            public HttpDataSource.Factory getDrmHttpDataSourceFactory() {
                return null;
            }
        };
    }

    // Every getTransferListener call on these defaults builds a new DefaultBandwidthMeter, so two
    // media sources never share one. The user agent is the app's package name.
    private static IMediaSourceFactoryOptions defaultMediaSourceFactoryOptions(Context context) {
        return new IMediaSourceFactoryOptions() {
            @Nullable
            @Override
            public TransferListener getTransferListener() {
                return getDefaultBandwidthMeter(context);
            }

            @Override
            public boolean useTransferListener() {
                return true;
            }

            @Nullable
            @Override
            public String getHttpUserAgent() {
                return context.getPackageName();
            }
        };
    }

    private static RenderersFactory getDefaultRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    private static TransferListener getDefaultBandwidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    private static String resolveUserAgent(Context context, IMediaSourceFactoryOptions options) {
        // A null or empty user agent from the options falls back to the package name, so "" also
        // gives the package name.
        String ret = context.getPackageName();
        if (options != null && !TextUtils.isEmpty(options.getHttpUserAgent())) {
            ret = options.getHttpUserAgent();
        }
        return ret;
    }

    private static TransferListener resolveTransferListener(Context context, IMediaSourceFactoryOptions options) {
        // A supplied listener always wins, even when useTransferListener is false. Only when none
        // is supplied does the flag choose between a fresh DefaultBandwidthMeter and no listener
        // at all. Unlike resolveUserAgent, options must not be null here.
        TransferListener ret = options.getTransferListener();
        if (ret == null && options.useTransferListener()) {
            ret = getDefaultBandwidthMeter(context);
        }
        return ret;
    }

    static boolean isVirtuosoUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        boolean ret = false;
        String fullProxy = CommonUtil.getProxy();
        Uri proxyUri = Uri.parse(fullProxy);
        if (proxyUri != null) {
            String host = proxyUri.getHost();
            if (host != null) {
                // Case-insensitive, and false when the URI has no host.
                ret = host.equalsIgnoreCase(uri.getHost());
            }
            // test for the port too, unless defaulted.
            if (uri.getPort() != -1) {
                ret = ret && (proxyUri.getPort() == uri.getPort());
            }
        } else {
            String host = uri.getHost();
            if (host != null) {
                // Substring match on the host when no proxy URI is available.
                ret = uri.getHost().contains("localhost") || uri.getHost().contains("127.0.0.1");
            }
        }
        return ret;
    }


    static boolean isUUID(@NonNull String maybeUUID) {
        // Only the dash count is checked, with no hex or length rules. "a-b-c-d-e" passes and
        // "a-b-c-d" fails. String.split drops trailing empty parts, so "a-b-c-d-e-" still gives
        // five. A null argument throws.
        String[] parts = maybeUUID.split("-");
        return parts.length == 5;
    }

    @Nullable
    static String extractAssetUUIDFromUri(Uri uri) {
        // returns the first path segment that looks like a UUID
        String ret = null;
        // The path segments are decoded, and the first one with five dash parts wins. For
        // "/x/aa-bb-cc-dd-ee/f" the result is "aa-bb-cc-dd-ee", and it is null when none match.
        List<String> paths = uri.getPathSegments();
        for (String s : paths) {
            if (isUUID(s)) {
                ret = s;
                break;
            }
        }
        return ret;
    }


    private static DataSource.Factory createDataSourceFactory(Context context, IMediaSourceFactoryOptions mediaSourceOptions) {

        // The user agent and transfer listener are resolved once, when the factory is built.
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(resolveUserAgent(context, mediaSourceOptions))
                        .setTransferListener(resolveTransferListener(context, mediaSourceOptions));

        // create the default source (file, content, asset, raw, http)
        return new DefaultDataSource.Factory(context, httpDataSourceFactory);
    }

    public interface IMediaSourceFactoryOptions {

        @Nullable
        TransferListener getTransferListener();
        /**
         * When getTransferListener is null, true means a default bandwidth meter is created and
         * false means no listener.
         */
        boolean useTransferListener();
        @Nullable
        String getHttpUserAgent();
    }

    public interface IDrmSessionManagerOptions {

        @Nullable
        ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener();

        @Nullable
        HashMap<String, String> getOptionKeyRequestParameters(); // additional parameters passed with the key request

        @Nullable
        DrmSessionManagerProvider getDrmSessionManagerProvider();

        @Nullable
        HttpDataSource.Factory getDrmHttpDataSourceFactory(); // the http data source factory for the drm session manager
    }

}

package com.briridor.virtuososdk.support.exoplayer211;

import android.content.Context;
import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.support.exoplayer211.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.exoplayer211.drm.SupportDrmSessionManager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ExoplayerUtils {

    //region Inner class
    public static class PlayerConfigOptions implements IMediaSourceFactoryOptions, IDrmSessionManagerOptions {
        PlayerConfigOptions(Context ctx, Builder.DrmOptions dro, Builder.MediaSourceOptions mso,
                            RenderersFactory rf, TrackSelector ts, List<Player.EventListener> pel,
                            List<AnalyticsListener> al, AnalyticsCollector ac, BandwidthMeter bm,
                            LoadControl lc, PlaybackPreparer pp, ControlDispatcher cd,
                            boolean w, Builder.SeekOptions so) {

            // Missing DRM options, media source options or renderers factory are replaced with
            // defaults, so these three fields are never null once the constructor returns. The
            // other fields keep whatever the builder passed, including null.
            drmOptions = (dro != null) ? dro : defaultDrmSessionManagerOptions();
            mediaSourceOptions = (mso != null) ? mso : defaultMediaSourceFactoryOptions(ctx);
            renderersFactory = (rf != null) ? rf : getDefaultRenderersFactory(ctx);

            trackSelector = ts;
            bandwidthMeter = bm;
            // The builder's own list is stored without copying, so listeners added to the builder
            // after build() also appear in these options.
            playerEventListeners = pel;
            analyticsListeners = al;
            analyticsCollector = ac;
            playbackPreparer = pp;
            controlDispatcher = cd;
            playWhenReady = w;
            loadControl = lc;
            seekOptions = so;
        }
        private final IDrmSessionManagerOptions drmOptions;
        private final IMediaSourceFactoryOptions mediaSourceOptions;

        public final RenderersFactory renderersFactory;

        public final TrackSelector trackSelector;
        public final BandwidthMeter bandwidthMeter;
        public final List<AnalyticsListener> analyticsListeners;
        public final List<Player.EventListener> playerEventListeners;
        public final AnalyticsCollector analyticsCollector;
        public final boolean playWhenReady;
        public final LoadControl loadControl;
        public final PlaybackPreparer playbackPreparer;
        public final ControlDispatcher controlDispatcher;
        public final Builder.SeekOptions seekOptions;


        @Nullable
        @Override
        public TransferListener getTransferListener() {
            // The null branches cannot be reached through the constructor, because it always
            // substitutes defaults.
            return mediaSourceOptions != null ? mediaSourceOptions.getTransferListener() : null;
        }

        @Override
        public boolean useTransferListener() {
            return mediaSourceOptions != null ? mediaSourceOptions.useTransferListener() : false;
        }

        @Nullable
        @Override
        public String getHttpUserAgent() {
            return mediaSourceOptions != null ? mediaSourceOptions.getHttpUserAgent() : null;
        }

        @Nullable
        @Override
        public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
            return drmOptions != null ? drmOptions.getVirtuosoDrmEventListener() : null;
        }

        @Nullable
        @Override
        public MediaDrm.OnEventListener getMediaDrmEventListener() {
            return drmOptions != null ? drmOptions.getMediaDrmEventListener() : null;
        }

        @Nullable
        @Override
        public HashMap<String, String> getOptionKeyRequestParameters() {
            return drmOptions != null ? drmOptions.getOptionKeyRequestParameters() : null;
        }

        @Nullable
        @Override
        public DrmSessionManager<?> provideDrmSessionManager() {
            return drmOptions != null ? drmOptions.provideDrmSessionManager() : null;
        }

        public static class Builder {
            /**
             * window may be C.INDEX_UNSET to mean the current window; position is in the player's
             * time units.
             */
            static class SeekOptions {
                public SeekOptions(int w, long p) {
                    window = w;
                    position = p;
                }

                public final int window;
                public final long position;
            }

            public static class MediaSourceOptions implements IMediaSourceFactoryOptions {
                MediaSourceOptions() {
                    // Defaulting to true means a MediaSourceOptions with no listener set still
                    // gets a default bandwidth meter as transfer listener.
                    usetl = true; // implement as true so that this can be  the default
                }

                @Nullable
                @Override
                public TransferListener getTransferListener() {
                    return tl;
                }

                @Override
                public boolean useTransferListener() {
                    return usetl;
                }

                @Nullable
                @Override
                public String getHttpUserAgent() {
                    return ua;
                }

                /**
                 * Set a transfer listener for the media source factory.
                 * @param transferListener the {@link TransferListener}
                 * @return this for chaining
                 */
                public MediaSourceOptions withTransferListener(TransferListener transferListener) {
                    tl = transferListener;
                    return this;
                }

                /**
                 * Let the {@link MediaSourceFactory} use the default bandwidth meter. This is set by default but if setting a custom
                 * factory options this must be set to {@code TRUE} in order to use the default bandwidth meter.
                 *
                 * Note that if the {@link #getTransferListener()} method does not return a
                 * Null {@link TransferListener} this will be the one used instead.
                 * @param use whether to use the default bandwidth meter or not.
                 * @return this for chaining
                 */
                public MediaSourceOptions useTransferListener(boolean use) {
                    usetl = use;
                    return this;
                }

                /**
                 * Set a user agent for the media source factory.
                 * @param agent the user agent string to use.
                 * @return this for chaining.
                 */
                public MediaSourceOptions withUserAgent(String agent) {
                    ua = agent;
                    return this;
                }

                private TransferListener tl;
                private boolean usetl;
                private String ua;
            }

            public static class DrmOptions implements IDrmSessionManagerOptions{
                DrmOptions(){

                }
                /**
                 * The map is stored by reference, not copied.
                 */
                public DrmOptions withKeyParams(HashMap<String, String> kp) {
                    keyParams = kp;
                    return this;
                }

                public DrmOptions withDrmSessionManagerEventListener(SupportDrmSessionManager.EventListener listener) {
                    drmListener = listener;
                    return this;
                }

                public DrmOptions withMediaDrmEventListener(MediaDrm.OnEventListener listener) {
                    mediaDrmListener = listener;
                    return this;
                }

                /**
                 * A manager set here is returned unchanged by provideDrmSessionManager() and
                 * bypasses the asset's own protection details.
                 */
                public DrmOptions setProvidedDrmManager(DrmSessionManager<?> defaultDrmSessionManager) {
                    manager = defaultDrmSessionManager;
                    return this;
                }

                @Nullable
                @Override
                public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                    return drmListener;
                }

                @Nullable
                @Override
                public MediaDrm.OnEventListener getMediaDrmEventListener() {
                    return mediaDrmListener;
                }

                @Nullable
                @Override
                public HashMap<String, String> getOptionKeyRequestParameters() {
                    return keyParams;
                }

                @Nullable
                @Override
                public DrmSessionManager<?> provideDrmSessionManager() {
                    return manager;
                }

                private HashMap<String,String> keyParams;
                private SupportDrmSessionManager.EventListener drmListener;
                private MediaDrm.OnEventListener mediaDrmListener;
                private DrmSessionManager<?> manager;
            }

            public Builder(Context ctx){
                context = ctx;
            }

            /**
             * The DRM options object is created lazily and the same instance is returned on every
             * call, so settings can be chained across calls. It is passed to build() as is; if it
             * was never requested, build() supplies defaults.
             */
            public DrmOptions drmOptions() {
                if (dro == null) {
                    dro = new DrmOptions();
                }
                return dro;
            }

            /**
             * The media source options are created lazily, and repeated calls return the same
             * instance.
             */
            public MediaSourceOptions mediaSourceOptions() {
                if (mso == null) {
                    mso = new MediaSourceOptions();
                }
                return mso;
            }

            public Builder userRenderersFactory(RenderersFactory r) {
                rf = r;
                return this;
            }

            public Builder withTrackSelector(TrackSelector t) {
                ts = t;
                return this;
            }

            public Builder withBandwidthMeter(BandwidthMeter m) {
                bm = m;
                return this;
            }

            /**
             * Listeners are appended in call order and duplicates are not filtered. The list is
             * created only on the first add, so it stays null if none are added.
             */
            public Builder withAnalyticsListener(AnalyticsListener listener) {
                if (analyticsListeners == null) {
                    analyticsListeners = new ArrayList<>();
                }
                analyticsListeners.add(listener);
                return this;
            }

            public Builder withAnalyticsCollector(AnalyticsCollector c) {
                analyticsCollector = c;
                return this;
            }

            /**
             * Listeners are appended in call order and duplicates are not filtered. The list is
             * created only on the first add.
             */
            public Builder withPlayerEventListener(Player.EventListener listener) {
                if (playerEventListeners == null) {
                    playerEventListeners = new ArrayList<>();
                }
                playerEventListeners.add(listener);
                return this;
            }

            public Builder withPlaybackPreparer(PlaybackPreparer p) {
                preparer = p;
                return this;
            }

            /**
             * play is false until this is called, and build() always passes it on.
             */
            public Builder playerWhenReady(boolean w) {
                play = w;
                return this;
            }

            public Builder withControlDispatcher(ControlDispatcher dispatcher) {
                this.dispatcher = dispatcher;
                return this;
            }

            public Builder withLoadControl(LoadControl lc) {
                this.lc = lc;
                return this;
            }

            /**
             * @param window The window index to seek to. A value of {@link C#INDEX_UNSET} seeks to the
             *               given position in the current window instead.
             * @param position The position in the window at which playback will start.
             * @return this for chaining
             */
            public Builder withSeekToPosition(int window, long position) {
                // A later call replaces any earlier seek request. The window and position are kept
                // exactly as given.
                seekOptions = new SeekOptions(window, position);
                return this;
            }

            /**
             * Each call builds a new options object from the builder's current state. The listener
             * lists are shared with that object, not copied.
             */
            public PlayerConfigOptions build() {
                PlayerConfigOptions options = new PlayerConfigOptions(context, dro, mso, rf, ts, playerEventListeners, analyticsListeners,
                        analyticsCollector, bm, lc,  preparer, dispatcher, play, seekOptions);
                return options;
            }

            private Context context;
            private MediaSourceOptions mso;
            private DrmOptions dro;
            private RenderersFactory rf;
            private TrackSelector ts;
            private ArrayList<Player.EventListener> playerEventListeners;
            private ArrayList<AnalyticsListener> analyticsListeners;
            private AnalyticsCollector analyticsCollector;
            private BandwidthMeter bm;
            private LoadControl lc;
            private PlaybackPreparer preparer;
            private ControlDispatcher dispatcher;
            private boolean play;
            private SeekOptions seekOptions;
        }
    }
    //endregion

    //region Public interfaces

    public interface IDrmSessionManagerOptions {
        @Nullable SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener();
        @Nullable MediaDrm.OnEventListener getMediaDrmEventListener();

        /**
         * @return A map of extra key request parameters to be used for DRM key requests, or null
         * if none are needed.
         */
        @Nullable HashMap<String,String> getOptionKeyRequestParameters();

        /**
         * @return A provided DRM manager for advanced usage of the Exoplayer module. When not null it is used
         * instead of the DRM session manager that would otherwise be built for the asset.
         */
        @Nullable DrmSessionManager<?> provideDrmSessionManager();
    }

    public interface IMediaSourceFactoryOptions {
        /**
         *
         * @return the {@link TransferListener} to use for bandwidth metering, or null.
         */
        @Nullable TransferListener getTransferListener();

        /**
         * @return {@code TRUE} if the {@link MediaSourceFactory} should use a default transfer listener
         * instance when {@link #getTransferListener()} returns null.
         */
        boolean useTransferListener();

        /**
         *
         * @return A user Agent to return with the mediasource
         */
        @Nullable String getHttpUserAgent();
    }
    //endregion

    //region Build MediaSource methods

    /**
     * Build a media source for the given asset. For segmented assets only HLS and DASH assets are supported.
     * Uses default configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset) throws MalformedURLException {
        // The shorter overloads differ only in the fastplay flag and in which options fall back to
        // the defaults.
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ false,  defaultMediaSourceFactoryOptions(context), defaultDrmSessionManagerOptions());
    }

    /**
     * Build a media source for the given asset. For segmented assets only HLS and DASH are supported.
     * Uses default DRM configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @param options Options for the transfer listener and user agent of the media source factory.
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IMediaSourceFactoryOptions options) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ false, options, defaultDrmSessionManagerOptions());
    }

    /**
     * Build a media source for the given asset. For segmented assets only HLS and DASH are supported.
     * Uses default media source factory configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @param drmOptions Additional options for Drm processing to change the drm session manager creation.
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ false, defaultMediaSourceFactoryOptions(context), drmOptions);
    }

    /**
     * Build a media source for the given fastplay asset. For segmented assets only HLS and DASH are supported.
     * Uses default configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ true, defaultMediaSourceFactoryOptions(context), defaultDrmSessionManagerOptions());
    }

    /**
     * Build a media source for the given fastplay asset. For segmented assets only HLS and DASH are supported.
     * Uses default DRM configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @param options Options for the transfer listener and user agent of the media source factory.
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    @Nullable
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IMediaSourceFactoryOptions options) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ true, options, defaultDrmSessionManagerOptions());
    }

    /**
     * Build a media source for the given fastplay asset. For segmented assets only HLS and DASH are supported.
     * Uses default media source factory configuration for the ExoplayerUtils class.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @param drmOptions Additional options for Drm processing to change the drm session manager creation.
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} depending on the asset.
     * @throws MalformedURLException The exception that is throw if the asset does not have a valid playback URL.
     */
    @Nullable
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, /*useFastPlay*/ true, defaultMediaSourceFactoryOptions(context), drmOptions);
    }

    /**
     * Build a media source for the given asset. For segmented assets only HLS and DASH are supported.
     *
     * @param context The {@link Context} to work with
     * @param asset the {@link IAsset} to build a media source from
     * @param useFastPlay whether a fastplay media source is requested. The playback URL is resolved the same
     *                    way either way: the fastplay URL is used when the asset is not yet playable but
     *                    fastplay is ready.
     * @param options Additional options for transfer listener processing to alter the behaviour of
     *                method. A non null {@link IMediaSourceFactoryOptions#getTransferListener()} is always used;
     *                otherwise a default one is used when {@link IMediaSourceFactoryOptions#useTransferListener()}
     *                returns true.
     * @param drmOptions Additional options for Drm processing to change the drm session manager creation.
     * @return A {@link MediaSource} that will be either a {@link HlsMediaSource} or a {@link DashMediaSource} or a
     * {@link ProgressiveMediaSource} or null depending on the asset. For non segmented assets if it
     * asset isPlaybale this will return a {@link ProgressiveMediaSource}. If it is not playable or
     * it is not a fastplay enabled asset then it will return null
     * @throws MalformedURLException The exception that is thrown if the asset does not have a valid playback URL.
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAsset asset,
                                                       boolean useFastPlay,
                                                       @NonNull IMediaSourceFactoryOptions options,
                                                       @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        // A null asset yields null despite the @NonNull annotation, and so does an asset with no
        // resolvable playback URL. A MalformedURLException can only come from URL resolution.
        if (asset == null) {
            return null;
        }
        String url = getAssetPlaybackUrl(asset);
        if (url == null) {
            return null;
        }
        Uri mediaUri = Uri.parse(url);

        // Each call to resolveTransferListener asks the options again. With the default options
        // every call builds a new DefaultBandwidthMeter, so the HTTP factory and the data source
        // factory below get separate meter instances.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(resolveUserAgent(context, options),
                resolveTransferListener(context, options));

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,  resolveTransferListener(context, options),
                httpDataSourceFactory);

        MediaSourceFactory factory;
        // The DRM manager is resolved before the type switch. For non-segmented assets it is
        // always null and is never applied to the progressive factory.
        DrmSessionManager<?> drmSessionManager = buildDrmSessionManagerForAsset(context, asset, drmOptions);
        if (asset instanceof ISegmentedAsset) {
            // Only the two segmented file types handled below produce a source. Any other type
            // returns null rather than throwing.
            switch ((((ISegmentedAsset) asset).segmentedFileType())) {
                case 6: // HLS
                {
                    factory = new HlsMediaSource.Factory(dataSourceFactory);
                    if (drmSessionManager != null) {
                        factory.setDrmSessionManager(drmSessionManager);
                    }
                    break;
                }
                case 8: // DASH
                {
                    // The same data source factory serves both the DASH chunk source and the
                    // manifest loading.
                    factory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
                    if (drmSessionManager != null) {
                        factory.setDrmSessionManager(drmSessionManager);
                    }
                    break;
                }
                default:
                    return null;
            }
        } else {
            //For non segmented assets
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        return factory.createMediaSource(mediaUri);
    }

    @Nullable
    public static DrmSessionManager<?> buildDrmSessionManagerForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions options)  {
        // MediaDrm, which DRM sessions rely on, only exists from API 18, so older devices get no
        // DRM manager.
        if (Util.SDK_INT < 18) {
            return null;
        }

        if (!(asset instanceof ISegmentedAsset)) {
            return null;
        }

        // A caller-provided manager takes precedence over the content-protection checks below. It
        // is still only returned for segmented assets on API 18 and above.
        if (options.provideDrmSessionManager() != null) {
            return options.provideDrmSessionManager();
        }

        // Past this point the asset must be segmented and no manager was provided, so protection
        // details come from the asset itself.
        ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
        if (!segmentedAsset.isContentProtected()) {
            return null;
        }

        // A null or empty protection id is treated as unprotected content.
        String contentProtectionId  = segmentedAsset.contentProtectionUuid();
        if (TextUtils.isEmpty(contentProtectionId)) {
            return null;
        }

        // Util.getDrmUuid returns null for a string it does not recognise as a DRM scheme name or
        // UUID. The asset is then treated as having no usable DRM.
        UUID contentProtectionUuid = Util.getDrmUuid(contentProtectionId);
        if (contentProtectionUuid == null) {
            return null;
        }
        // The raw type is used because ExoplayerDrmSessionManager is assigned here without a type
        // argument.
        DrmSessionManager drmManager;
        // An unsupported DRM scheme is not fatal here. The exception is logged and null is
        // returned, so the media source is built without a DRM session manager.
        try {
            drmManager = new ExoplayerDrmSessionManager(context, contentProtectionUuid, asset, options.getOptionKeyRequestParameters(), options.getVirtuosoDrmEventListener(), options.getMediaDrmEventListener());
        } catch (UnsupportedDrmException e) {
            drmManager = null;
            e.printStackTrace();
        }
        return drmManager ;
    }

    /**
     * Makes the most basic player setup that can be used in order to play assets. Assumes that the virtuoso
     * object is setup correctly for use. This helper accounts for all the asset types (segmented and non segmented, DRM assets etc..), callbacks etc..
     * List of items managed automatically for you are:
     *      SimpleExoplayer.Builder
     *      * If the options does not set the renderers factory then an instance of {@link DefaultRenderersFactory} is used
     *      SimpleExoplayer
     *      PlayerView
     *      * player setup
     *      MediaSource
     *          * Can handle both segmented and non segmented (segmented only as HLS or DASH)
     *          * Handles fastplay content
     *          * Provides default media source factory options if none are given
     *      Provides a default instance of the {@link IDrmSessionManagerOptions} implementation when none are provided.
     *      SDKAnalyticsListener is automatically added to the player of the player view provided.
     *
     * @param playerView The {@link PlayerView} to show and manage.
     * @param virtuoso The {@link Virtuoso} instance to play the {@link IAsset} with
     * @param asset the {@link IAsset} to play with
     * @param useFastPlay whether a fastplay media source is requested.
     * @param options Extra options (can be null) to help configure the {@link SimpleExoPlayer}
     * @return An instance of the {@link SimpleExoPlayer} or null if no media source could be built for the asset.
     * @throws MalformedURLException if the asset does not have a valid playback URL.
     */
    @Nullable
    public static SimpleExoPlayer setupPlayer(@NonNull PlayerView playerView, @NonNull Virtuoso virtuoso, @NonNull IAsset asset, boolean useFastPlay, @Nullable PlayerConfigOptions options) throws MalformedURLException {

        // All factories and the player use the view's context.
        Context context = playerView.getContext();

        SimpleExoPlayer.Builder playerBuilder;
        // Without options the player is built entirely from SimpleExoPlayer.Builder defaults. With
        // options, only the non-null components replace those defaults.
        if (options == null) {
            playerBuilder = new SimpleExoPlayer.Builder(context);
        } else {
            if (options.renderersFactory != null) {
                playerBuilder = new SimpleExoPlayer.Builder(context, options.renderersFactory);
            } else {
                playerBuilder = new SimpleExoPlayer.Builder(context);
            }

            if (options.bandwidthMeter != null) {
                playerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if (options.trackSelector != null) {
                playerBuilder.setTrackSelector(options.trackSelector);
            }
            if (options.analyticsCollector != null) {
                playerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if (options.loadControl != null) {
                playerBuilder.setLoadControl(options.loadControl);
            }
        }
        SimpleExoPlayer player = playerBuilder.build();
        // The SDK analytics listener is always registered, and before any caller-supplied
        // analytics listeners.
        player.addAnalyticsListener(new SDKAnalyticsListener());
        if (options != null) {
            if (options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for (AnalyticsListener listener : options.analyticsListeners) {
                    player.addAnalyticsListener(listener);
                }
            }

            if (options.playerEventListeners != null && options.playerEventListeners.size() > 0) {
                for (Player.EventListener listener : options.playerEventListeners) {
                    player.addListener(listener);
                }
            }

            // playWhenReady is applied only when options exist. Without options the player keeps
            // its own default.
            player.setPlayWhenReady(options.playWhenReady);
        }

        // The player is attached to the view before the preparer and dispatcher are set and before
        // the media source is prepared.
        playerView.setPlayer(player);
        if (options != null) {
            if (options.playbackPreparer != null) {
                playerView.setPlaybackPreparer(options.playbackPreparer);
            }
            if (options.controlDispatcher != null) {
                playerView.setControlDispatcher(options.controlDispatcher);
            }
        }

        // PlayerConfigOptions implements both option interfaces and already holds defaults for
        // anything not set. It is therefore passed for both parameters, and the bare defaults are
        // used only when no options were given.
        MediaSource source = buildMediaSourceForAsset(context, asset, useFastPlay,
                options != null ? options : defaultMediaSourceFactoryOptions(context),
                options != null ? options : defaultDrmSessionManagerOptions());
        // When no source can be built, the player already created and attached to the view is
        // detached and released, and null is returned.
        if (source == null) {
            playerView.setPlayer(null);
            player.release();
            return null;
        }

        // The seek is issued before prepare. A window of C.INDEX_UNSET seeks within the current
        // window, and resetPositon is true only when an explicit window was given.
        boolean resetPositon = false;
        if (options != null) {
            if (options.seekOptions != null) {
                resetPositon = (options.seekOptions.window != C.INDEX_UNSET);
                if (resetPositon) {
                    player.seekTo(options.seekOptions.window, options.seekOptions.position);
                } else {
                    player.seekTo(options.seekOptions.position);
                }
            }
        }

        player.prepare(source, /*resetPosition*/ false, /*resetState*/ false);
        return player;
    }

    /**
     * Resolution order: a playable asset uses its normal playback URL. Otherwise only a segmented
     * asset that uses fastplay and is fastplay-ready gets its fastplay URL. Any other case yields
     * null. The useFastPlay flag passed by callers has no effect here.
     */
    private static String getAssetPlaybackUrl(IAsset asset) throws MalformedURLException {
        String ret = null;
        if (asset.isPlayable()) {
            ret = asset.getPlaybackURL().toString();
        } else if (asset instanceof ISegmentedAsset) {
            if (asset.usesFastPlay() && asset.fastPlayReady()) {
                ret = ((ISegmentedAsset) asset).getFastplayPlaybackURL().toString();
            }
        }
        return ret;
    }

    /**
     * When options exist and hold media source settings, the PlayerConfigOptions object itself is
     * returned, since it delegates to those settings.
     */
    private static IMediaSourceFactoryOptions resolveMediaSourceFactoryOptions(@NonNull Context context, @Nullable PlayerConfigOptions options) {
        if (options == null || options.mediaSourceOptions == null) {
            return defaultMediaSourceFactoryOptions(context);
        }

        return options;
    }

    /**
     * When options exist and hold DRM settings, the PlayerConfigOptions object itself is returned,
     * since it delegates to those settings.
     */
    private static IDrmSessionManagerOptions resolveDrmSessionOptions(PlayerConfigOptions options) {
        if (options == null || options.drmOptions == null) {
            return defaultDrmSessionManagerOptions();
        }

        return options;
    }

    /**
     * All-null defaults mean no extra key request parameters, no event listeners and no provided
     * manager. DRM is then built only from the asset's content protection.
     */
    private static IDrmSessionManagerOptions defaultDrmSessionManagerOptions() {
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

            @Nullable
            @Override
            public DrmSessionManager<?> provideDrmSessionManager() {
                return null;
            }
        };
    }

    /**
     * The default options report the package name as user agent and enable the transfer listener.
     * Each getTransferListener() call returns a fresh bandwidth meter.
     */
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

    /**
     * @param context the current app Context
     * @return A new {@link DefaultBandwidthMeter} used as the default transfer listener.
     */
    private static TransferListener getDefaultBandwidthMeter(Context context) {
        // A new meter is built on every call, and no instance is cached between calls.
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    /**
     * A null or empty user agent from the options falls back to the app package name, so the HTTP
     * factory always receives a non-empty agent.
     */
    private static String resolveUserAgent(Context context, IMediaSourceFactoryOptions options) {
        String ret = context.getPackageName();

        if (options != null) {
            if (!TextUtils.isEmpty(options.getHttpUserAgent())) {
                ret = options.getHttpUserAgent();
            }
        }

        return ret;
    }

    /**
     * An explicit transfer listener always wins. If it is null, a new default bandwidth meter is
     * used only when useTransferListener() is true; otherwise null is returned and no transfer
     * listener is attached.
     */
    private static TransferListener resolveTransferListener(Context context, IMediaSourceFactoryOptions options) {
        TransferListener ret = options.getTransferListener();
        if (ret == null && options.useTransferListener()) {
            ret = getDefaultBandwidthMeter(context);
        }

        return ret;
    }
    //endregion
}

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

/**
 * Utility methods to configure various aspects of the Exoplayer library for Virtuoso.
 */
public class ExoplayerUtils {

    /**
     * Options class used for configuring the creation of the
     * {@link com.google.android.exoplayer2.source.MediaSource} used for Virtuoso-aware playback.
     *
     * @see #buildMediaSourceForAsset(Context, IAsset, IMediaSourceFactoryOptions)
     * @see #buildFastplayMediaSourceForAsset(Context, IAsset, IMediaSourceFactoryOptions)
     * @see #setupPlayer(PlayerView, Virtuoso, IAsset, boolean, PlayerConfigOptions)
     */
    public interface IMediaSourceFactoryOptions {

        /**
         * @return Provides a {@link com.google.android.exoplayer2.upstream.TransferListener} to be notified of data transfers. Nullable;
         * when null and {@link #useTransferListener()} is true, a {@link com.google.android.exoplayer2.upstream.DefaultBandwidthMeter} is created.
         */
        @Nullable
        TransferListener getTransferListener();

        /**
         * @return A flag indicating whether a transfer listener will be added to the data source.
         */
        boolean useTransferListener();

        /**
         * @return Return the user-agent header for http requests
         */
        @Nullable
        String getHttpUserAgent();
    }

    /**
     * Options specific for the {@link DrmSessionManager} used for Virtuoso protected playback.
     *
     * @see #buildMediaSourceForAsset(Context, IAsset, IDrmSessionManagerOptions)
     * @see #buildDrmSessionManagerForAsset(Context, IAsset, IDrmSessionManagerOptions)
     * @see #buildFastplayMediaSourceForAsset(Context, IAsset, IDrmSessionManagerOptions)
     * @see ExoplayerUtils#setupPlayer(PlayerView, Virtuoso, IAsset, boolean, PlayerConfigOptions)
     */

    public interface IDrmSessionManagerOptions {

        /**
         * @return Provides a {@link com.briridor.virtuososdk.support.exoplayer211.drm.SupportDrmSessionManager.EventListener}
         * that will be notified of drm session events
         */
        @Nullable
        SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener();

        /**
         * @return Provides a {@link android.media.MediaDrm.OnEventListener}
         * that will be notified of media drm events
         */
        @Nullable
        MediaDrm.OnEventListener getMediaDrmEventListener();

        /**
         * @return A map of key request parameters to configure options for the key request, useful for custom configurations
         */
        @Nullable
        HashMap<String, String> getOptionKeyRequestParameters();

        /**
         * @return A custom {@link DrmSessionManager} to use instead of building one, or null.
         */
        @Nullable
        DrmSessionManager<?> provideDrmSessionManager();
    }

    /**
     * Creates a {@link MediaSource} configured for virtuoso aware playback
     * based on the given context and asset, using default options and drm config.
     *
     * @param context a non null {@link Context}
     * @param asset   a non null {@link IAsset} instance to be played
     * @return the configured media source instance
     * @throws MalformedURLException In case build errors that might carry this exception type
     */
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset) throws MalformedURLException {
        // The default media source options use the package name as user agent and a bandwidth
        // meter as transfer listener. The default DRM options leave every value null.
        return buildMediaSourceForAsset(context, asset, false, defaultMediaSourceOptions(context), defaultDrmOptions());
    }

    /**
     * Creates a {@link MediaSource} configured for virtuoso aware playback
     * based on the given context, asset, and default drm options.
     *
     * @param context             a non null {@link Context}
     * @param asset               a non null {@link IAsset} instance to be played
     * @param mediaSourceOptions options used for creating {@link #buildMediaSourceForAsset(Context, IAsset, IMediaSourceFactoryOptions)}
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, false, mediaSourceOptions, defaultDrmOptions());
    }

    /**
     * Creates a {@link MediaSource} configured for virtuoso aware playback
     * based on the given context, asset, and default media source options configs.
     *
     * @param context      a non null {@link Context}
     * @param asset        a non null {@link IAsset} instance to be played
     * @param drmOptions options used for creating {@link #buildDrmSessionManagerForAsset(Context, IAsset, IDrmSessionManagerOptions)} for protected assets
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, false, defaultMediaSourceOptions(context), drmOptions);
    }


    /**
     * Creates a {@link MediaSource} fast play configured for virtuoso aware playback
     * based on the given context and asset, using default options and drm config.
     *
     * @param context a non null {@link Context}
     * @param asset   a non null {@link IAsset} instance to be played
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset) throws MalformedURLException {
        // The fast play overloads differ only by passing true for useFastPlay. The URL itself is
        // still chosen by resolvePlaybackUrl.
        return buildMediaSourceForAsset(context, asset, true, defaultMediaSourceOptions(context), defaultDrmOptions());
    }

    /**
     * Creates a {@link MediaSource} fast play configured for virtuoso aware playback
     * based on the given context, asset, and default drm options.
     *
     * @param context             a non null {@link Context}
     * @param asset               a non null {@link IAsset} instance to be played
     * @param mediaSourceOptions options used for creating {@link #buildMediaSourceForAsset(Context, IAsset, IMediaSourceFactoryOptions)}
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, true, mediaSourceOptions, defaultDrmOptions());
    }

    /**
     * Creates a {@link MediaSource} fast play configured for virtuoso aware playback
     * based on the given context, asset, and default media source options configs.
     *
     * @param context      a non null {@link Context}
     * @param asset        a non null {@link IAsset} instance to be played
     * @param drmOptions options used for creating {@link #buildDrmSessionManagerForAsset(Context, IAsset, IDrmSessionManagerOptions)} for protected assets
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static MediaSource buildFastplayMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, asset, true, defaultMediaSourceOptions(context), drmOptions);
    }

    /**
     * Creates a {@link MediaSource} configured for virtuoso aware playback
     * based on the given context, asset, and media source options.
     *
     * @param context      a non null {@link Context}
     * @param asset        a non null {@link IAsset} instance to be played
     * @param useFastPlay  true to return a fast play media source, false otherwise
     * @param mediaSourceFactoryOptions   non null {@link IMediaSourceFactoryOptions} instance
     * @param drmOptions options used for creating {@link #buildDrmSessionManagerForAsset(Context, IAsset, IDrmSessionManagerOptions)} for protected assets
     * @return the configured media source instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context, @NonNull IAsset asset, boolean useFastPlay, @NonNull IMediaSourceFactoryOptions mediaSourceFactoryOptions, @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        // This guards against a null asset despite the annotation, and returns null instead of
        // throwing.
        if (asset == null)
            return null;
        String url = resolvePlaybackUrl(asset);
        if (url == null) //no url
            return null;
        final Uri uri = Uri.parse(url);
        // With the default options every call to resolveTransferListener builds a new
        // DefaultBandwidthMeter. The HTTP factory and the wrapping factory below therefore each
        // get their own meter.
        final DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(resolveUserAgent(context, mediaSourceFactoryOptions),
                resolveTransferListener(context, mediaSourceFactoryOptions));
        // DefaultDataSourceFactory chooses a data source by URI scheme and hands http(s) URIs to
        // the HTTP factory above. The same builder serves both remote and local playback URLs.
        final DataSource.Factory contentDataSourceFactory = new DefaultDataSourceFactory(
                context, resolveTransferListener(context, mediaSourceFactoryOptions), mediaDataSourceFactory);
        MediaSource mediaSource;
        // This is built before the asset type is known. For non-segmented assets it is null and is
        // not used.
        DrmSessionManager drmSessionManager = buildDrmSessionManagerForAsset(context, asset, drmOptions);
        MediaSourceFactory mediaSourceFactory;
        if (asset instanceof ISegmentedAsset) {
            ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
            // Only the two segment types handled below are accepted. Any other segmented type
            // returns null even when a playback URL exists.
            switch (segmentedAsset.segmentedFileType()) {
                case 6: // HLS
                    mediaSourceFactory = new HlsMediaSource.Factory(contentDataSourceFactory);
                    // The DRM manager is set only when one was produced. Otherwise the factory
                    // keeps its own default manager.
                    if (drmSessionManager != null)
                        mediaSourceFactory.setDrmSessionManager(drmSessionManager);
                    break;
                case 8: // DASH
                    mediaSourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(contentDataSourceFactory), contentDataSourceFactory);
                    if (drmSessionManager != null)
                        mediaSourceFactory.setDrmSessionManager(drmSessionManager);
                    break;
                default:
                    return null;
            }
        } else
            mediaSourceFactory = new ProgressiveMediaSource.Factory(contentDataSourceFactory);
        // The factory is chosen by asset type above, and the URI is the resolved playback or fast
        // play URL.
        mediaSource = mediaSourceFactory.createMediaSource(uri);
        return mediaSource;
    }

    /**
     * Creates a {@link DrmSessionManager} for an asset configured for virtuoso aware playback
     * based on the given context, asset, and options.
     * @param context  a non null {@link Context}
     * @param asset  a non null {@link IAsset} instance to be played
     * @param options  non null {@link IDrmSessionManagerOptions} instance
     * @return the configured drm session instance, or null if invalid or no values are provided.
     */
    @Nullable
    public static DrmSessionManager<?> buildDrmSessionManagerForAsset(@NonNull Context context, @NonNull IAsset asset, @NonNull IDrmSessionManagerOptions options) {
        // These checks run before the custom manager is consulted. Below API 18, where MediaDrm is
        // not available, and for non-segmented assets, a manager from provideDrmSessionManager()
        // is never returned.
        if (Util.SDK_INT < 18)
            return null; //can't have drm on this OS version
        if (!(asset instanceof ISegmentedAsset))
            return null; //can't have drm on this asset type
        // A provided manager is returned for any segmented asset on API 18+, even if the asset is
        // not content protected. The protection and UUID checks below apply only to managers built
        // here.
        if (options.provideDrmSessionManager() != null) { //provide custom drm session manager
            return options.provideDrmSessionManager();
        }
        // Safe cast, because non-segmented assets already returned above.
        final ISegmentedAsset segmentedAsset = (ISegmentedAsset) asset;
        if (!segmentedAsset.isContentProtected())
            return null; //no drm needed for unprotected content
        final String uuid = segmentedAsset.contentProtectionUuid();
        // Protected content without a scheme identifier gets no DRM manager, and playback
        // continues without one.
        if (TextUtils.isEmpty(uuid)) //no uuid for content
            return null;
        // Util.getDrmUuid accepts a known scheme name or a UUID string and yields null when
        // neither matches.
        final UUID drmSchemeUuid = Util.getDrmUuid(uuid);
        if (drmSchemeUuid == null)
            return null; //can't have drm without a valid scheme uuid
        DrmSessionManager<?> drmSessionManager = null;
        try {
            // Key request parameters and both listeners may be null. With default options all
            // three are null.
            drmSessionManager = new ExoplayerDrmSessionManager(context, drmSchemeUuid, asset,
                    options.getOptionKeyRequestParameters(),
                    options.getVirtuosoDrmEventListener(),
                    options.getMediaDrmEventListener());
        } catch (UnsupportedDrmException e) {
            // An unsupported scheme is printed and not rethrown. The method then returns null and
            // the media source is built without DRM.
            e.printStackTrace();
        }
        return drmSessionManager;
    }


    /**
     * Setup SimpleExoPlayer with a Virtuoso-aware MediaSource.
     *
     * @param playerView          a non null {@link PlayerView} instance to be used with the SimpleExoPlayer
     * @param virtuoso            a non null {@link Virtuoso} instance
     * @param asset               a non null {@link IAsset} instance to be played
     * @param fastPlay            true if using fast play, false otherwise
     * @param options             {@link PlayerConfigOptions} instance used as configuration for the {@link #buildMediaSourceForAsset(Context, IAsset, IMediaSourceFactoryOptions)}
     *        call and provide additional options to the created player instance
     * @return the configured player instance
     * @throws MalformedURLException MalformedURLException In case build errors that might carry this exception type
     */
    @Nullable
    public static SimpleExoPlayer setupPlayer(@NonNull PlayerView playerView, @NonNull Virtuoso virtuoso,
                                              @NonNull IAsset asset,
                                              boolean fastPlay,
                                              @Nullable PlayerConfigOptions options) throws MalformedURLException {
        // The player, data sources and default options all use the view's context.
        final Context context = playerView.getContext();
        SimpleExoPlayer.Builder playerBuilder;
        if (options == null) //none provided
            playerBuilder = new SimpleExoPlayer.Builder(context);
        else {
            RenderersFactory _renderersFactory = null;
            // A PlayerConfigOptions always carries a renderers factory, because its constructor
            // substitutes a DefaultRenderersFactory when the builder has none.
            if ((_renderersFactory = options.renderersFactory) != null)
                playerBuilder = new SimpleExoPlayer.Builder(context, _renderersFactory);
            else
                playerBuilder = new SimpleExoPlayer.Builder(context);
            BandwidthMeter _bandwidthMeter = null;
            if ((_bandwidthMeter = options.bandwidthMeter) != null)
                playerBuilder.setBandwidthMeter(_bandwidthMeter);
            TrackSelector _trackSelector = null;
            if ((_trackSelector = options.trackSelector) != null)
                playerBuilder.setTrackSelector(_trackSelector);
            AnalyticsCollector _analyticsCollector = null;
            if ((_analyticsCollector = options.analyticsCollector) != null)
                playerBuilder.setAnalyticsCollector(_analyticsCollector);
            LoadControl _loadControl = null;
            if ((_loadControl = options.loadControl) != null)
                playerBuilder.setLoadControl(_loadControl);
        }
        final SimpleExoPlayer player = playerBuilder.build();
        // The Virtuoso analytics listener is registered on every player, with or without options,
        // and before any caller-supplied analytics listeners.
        ExoplayerAnalyticsListener analyticsListener = new ExoplayerAnalyticsListener();
        player.addAnalyticsListener(analyticsListener);
        if (options != null) {
            List<AnalyticsListener> _analyticsListeners = null;
            // A null or empty list adds nothing. Entries are added after the Virtuoso listener.
            if ((_analyticsListeners = options.analyticsListeners) != null && _analyticsListeners.size() > 0) {
                for (AnalyticsListener l : options.analyticsListeners)
                    player.addAnalyticsListener(l);
            }
            List<Player.EventListener> _playerEventListeners = null;
            // A null or empty list adds nothing. Entries are registered in list order.
            if ((_playerEventListeners = options.playerEventListeners) != null && _playerEventListeners.size() > 0) {
                for (Player.EventListener l : options.playerEventListeners)
                    player.addListener(l);
            }
            // This runs only when options exist. Without options the player keeps the builder's
            // default, and Builder.playWhenReady also defaults to false.
            player.setPlayWhenReady(options.playWhenReady);
        }
        // The player is attached to the view before the media source is resolved. Preparer and
        // dispatcher are applied only when options provide them.
        playerView.setPlayer(player);
        if (options != null) {
            PlaybackPreparer _preparer = null;
            if ((_preparer = options.playbackPreparer) != null)
                playerView.setPlaybackPreparer(_preparer);
            ControlDispatcher _dispatcher = null;
            if ((_dispatcher = options.controlDispatcher) != null)
                playerView.setControlDispatcher(_dispatcher);
        }
        // PlayerConfigOptions implements both option interfaces by delegating to its inner
        // options, so the same object serves as media source and DRM configuration.
        IMediaSourceFactoryOptions _mediaSourceFactoryOptions = null;
        if (options != null) //has additional options
            _mediaSourceFactoryOptions = options;
        else
            _mediaSourceFactoryOptions = defaultMediaSourceOptions(context);
        IDrmSessionManagerOptions _drmOptions = null;
        if (options != null) //has additional options
            _drmOptions = options;
        else
            _drmOptions = defaultDrmOptions();
        // If no source can be built, the player already built, given its listeners and attached
        // to the view is detached and released, and null is returned.
        MediaSource source = buildMediaSourceForAsset(context, asset, fastPlay, _mediaSourceFactoryOptions, _drmOptions);
        //check if we have a source to prepare
        if (source == null) {
            playerView.setPlayer(null);
            player.release();
            return null;
        }
        boolean haveResumeMs = false;
        // The seek must run before prepare. The prepare call passes resetPosition false, so the
        // requested window and position survive into playback.
        if (options != null && options.seekOptions != null) {
            // C.INDEX_UNSET means no window was given. The position is then applied to the current
            // window through the single-argument seekTo.
            haveResumeMs = options.seekOptions.windowIndex != C.INDEX_UNSET;
            if (haveResumeMs)
                player.seekTo(options.seekOptions.windowIndex, options.seekOptions.positionMs);
            else
                player.seekTo(options.seekOptions.positionMs);
        }
        // keep the requested seek position when preparing
        player.prepare(source, false, false);
        return player;
    }

    /**
     * A playable asset always uses its regular playback URL. Otherwise only a segmented asset that
     * uses fast play and reports fastPlayReady() yields its fast play URL. Any other case gives
     * null, and callers then return no media source.
     */
    private static String resolvePlaybackUrl(IAsset asset) throws MalformedURLException {
        String url = null;
        if (asset.isPlayable())
            url = asset.getPlaybackURL().toString();
        else if (asset instanceof ISegmentedAsset) {
            // Fast play needs both the asset's opt-in and readiness. Otherwise the URL stays null.
            ISegmentedAsset fastPlayAsset = (ISegmentedAsset) asset;
            if (asset.usesFastPlay() && asset.fastPlayReady())
                url = fastPlayAsset.getFastplayPlaybackURL().toString();
        }
        return url;
    }

    /**
     * Every value is null, so DRM managers are built only from the asset's own protection data,
     * with no extra key parameters or listeners and no custom manager.
     */
    private static IDrmSessionManagerOptions defaultDrmOptions() {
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
     * getTransferListener builds a new bandwidth meter on each call. The user agent is the
     * application package name, the same fallback resolveUserAgent uses.
     */
    private static IMediaSourceFactoryOptions defaultMediaSourceOptions(final Context context) {
        return new IMediaSourceFactoryOptions() {
            @Nullable
            @Override
            public TransferListener getTransferListener() {
                return createBandwidthTransferListener(context);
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

    private static RenderersFactory createRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    private static TransferListener createBandwidthTransferListener(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    /**
     * The package name is used when options are null or their user agent is null or empty.
     */
    private static String resolveUserAgent(Context context, IMediaSourceFactoryOptions options) {
        String userAgent = context.getPackageName();
        if (options != null && !TextUtils.isEmpty(options.getHttpUserAgent()))
            userAgent = options.getHttpUserAgent();
        return userAgent;
    }

    /**
     * options must be non-null here, unlike resolveUserAgent. A listener supplied by options is
     * used even when useTransferListener() is false. The flag only decides whether a bandwidth
     * meter replaces a missing one, so false with no listener gives null and no transfer listener.
     */
    private static TransferListener resolveTransferListener(Context context, IMediaSourceFactoryOptions options) {
        TransferListener transferListener = options.getTransferListener();
        if (transferListener == null && options.useTransferListener())
            transferListener = createBandwidthTransferListener(context);
        return transferListener;
    }

    /**
     * Configuration's container for {@link #setupPlayer(PlayerView, Virtuoso, IAsset, boolean, PlayerConfigOptions)} method call.
     * The configs are used by the media source factory
     * creation and the drm session manager creation using the available interfaces that are implemented here
     * to fill either of the two included configurations ({@link IDrmSessionManagerOptions} and {@link IMediaSourceFactoryOptions}).
     * <p/>
     * See {@link PlayerConfigOptions.Builder} for details on how to build an instance for this class.
     */
    public static class PlayerConfigOptions implements IMediaSourceFactoryOptions, IDrmSessionManagerOptions {

        /**
         * Sub-option objects are created lazily and handed out by reference. build() passes those
         * same objects and listener lists into PlayerConfigOptions, so changing them after build()
         * also changes every instance already built from this builder.
         */
        public static class Builder {

            public static class MediaSourceOptions implements IMediaSourceFactoryOptions {

                MediaSourceOptions() {

                }

                private TransferListener transferListener;
                /**
                 * Defaults to true, so options without an explicit listener still get a bandwidth
                 * meter from resolveTransferListener.
                 */
                private boolean transferEnabled = true;
                private String userAgent;

                @Nullable
                @Override
                public TransferListener getTransferListener() {
                    return transferListener;
                }

                @Override
                public boolean useTransferListener() {
                    return transferEnabled;
                }

                @Nullable
                @Override
                public String getHttpUserAgent() {
                    return userAgent;
                }

                /**
                 * Pass along a {@link TransferListener}
                 *
                 * @param transferListener The value to provide
                 * @return This for chaining
                 */
                public MediaSourceOptions withTransferListener(TransferListener transferListener) {
                    this.transferListener = transferListener;
                    return this;
                }

                /**
                 * Should a {@link TransferListener} be used
                 *
                 * @param isEnabled True if a transfer listener will be added, false otherwise
                 * @return This for chaining
                 */
                public MediaSourceOptions useTransferListener(boolean isEnabled) {
                    this.transferEnabled = isEnabled;
                    return this;
                }

                /**
                 * Pass along a user agent for the data source factory
                 *
                 * @param userAgent The useragent to provide
                 * @return This for chaining
                 */
                public MediaSourceOptions withUserAgent(String userAgent) {
                    this.userAgent = userAgent;
                    return this;
                }
            }

            public static class DrmOptions implements IDrmSessionManagerOptions {

                DrmOptions() {

                }

                /**
                 * All four values default to null, which leaves DRM building to the asset's
                 * protection data.
                 */
                private HashMap<String, String> keyRequestParams;
                private SupportDrmSessionManager.EventListener sessionEventListener;
                private MediaDrm.OnEventListener mediaDrmEventListener;
                private DrmSessionManager<?> providedManager;
                @Nullable
                @Override
                public SupportDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                    return sessionEventListener;
                }

                @Nullable
                @Override
                public MediaDrm.OnEventListener getMediaDrmEventListener() {
                    return mediaDrmEventListener;
                }

                @Nullable
                @Override
                public HashMap<String, String> getOptionKeyRequestParameters() {
                    return keyRequestParams;
                }

                @Nullable
                @Override
                public DrmSessionManager<?> provideDrmSessionManager() {
                    return providedManager;
                }

                /**
                 * Pass along a set of request parameters to be used when building the key request
                 *
                 * @param keyRequestParams The parameters to pass along with the key request
                 * @return This for chaining
                 */
                public DrmOptions withKeyParams(HashMap<String, String> keyRequestParams) {
                    this.keyRequestParams = keyRequestParams;
                    return this;
                }

                /**
                 * Pass along a drm session manager event listener
                 *
                 * @param sessionEventListener The event listener callback
                 * @return This for chaining
                 */
                public DrmOptions withDrmSessionManagerEventListener(SupportDrmSessionManager.EventListener sessionEventListener) {
                    this.sessionEventListener = sessionEventListener;
                    return this;
                }

                /**
                 * Pass along a drm event listener
                 *
                 * @param mediaDrmEventListener The event listener callback
                 * @return This for chaining
                 */
                public DrmOptions withMediaDrmEventListener(MediaDrm.OnEventListener mediaDrmEventListener) {
                    this.mediaDrmEventListener = mediaDrmEventListener;
                    return this;
                }

                /**
                 * Pass along an alternative drm session manager to be used
                 *
                 * @param customSessionManager The manager to use
                 * @return This for chaining
                 */
                public DrmOptions setProvidedDrmManager(DrmSessionManager<?> customSessionManager) {
                    this.providedManager = customSessionManager;
                    return this;
                }
            }

            /**
             * A windowIndex of C.INDEX_UNSET makes setupPlayer seek only by position within the
             * current window.
             */
            static class SeekOptions {

                public final int windowIndex;
                public final long positionMs;

                /**
                 * positionMs is passed to seekTo unchanged, and windowIndex is compared with
                 * C.INDEX_UNSET.
                 */
                public SeekOptions(int windowIndex, long positionMs) {
                    this.windowIndex = windowIndex;
                    this.positionMs = positionMs;
                }
            }

            private Context context;
            /**
             * The source options config
             */
            private MediaSourceOptions sourceOptions;
            /**
             * Used for DRM config
             */
            private DrmOptions drmSettings;
            /**
             * The renderers factory to use for the player, if any.
             */
            private RenderersFactory renderersFactory;
            /**
             * Maintain a reference to the preferred TrackSelection mechanism being used.
             */
            private TrackSelector trackSelector;
            /**
             * References to the analytics listeners passed through the options.
             */
            private ArrayList<AnalyticsListener> analyticsListeners;
            /**
             * References to the analytics collector passed through the options.
             */
            private AnalyticsCollector analyticsCollector;
            /**
             * References to the player event listeners passed through the options.
             */
            private ArrayList<Player.EventListener> playerEventListeners;
            /**
             * The required bandwidth meter type, if any
             */
            private BandwidthMeter bandwidthMeter;
            /**
             * Pass along a playback preparer (used for UI layer)
             */
            private PlaybackPreparer playbackPreparer;
            /**
             * Pass along a control dispatcher (used for UI layer)
             */
            private ControlDispatcher controlDispatcher;
            /**
             * The prepared play state
             */
            private boolean playWhenReady;
            /**
             * Specific load control to use
             */
            private LoadControl loadControl;

            /**
             * The window and position to seek to
             */
            private SeekOptions seekOptions;

            /**
             * Create Instance.
             *
             * @param context The context to use
             */
            public Builder(@NonNull Context context) {
                // The context is kept for the constructor, which uses it to build the default
                // renderers factory and media source options.
                this.context = context;
            }

            /**
             * Create a set of configs for the underlying drm session manager creation
             *
             * @return DrmOptions instance
             */
            public DrmOptions drmOptions() {
                // The instance is created once and reused, so settings from repeated drmOptions()
                // calls accumulate on the same object.
                if (drmSettings == null)
                    drmSettings = new DrmOptions();
                return drmSettings;
            }

            /**
             * Create a set of configs for the underlying mediasource creation
             *
             * @return MediaSourceOptions instance
             */
            public MediaSourceOptions mediaSourceOptions() {
                // The instance is created once and reused, so settings from repeated calls
                // accumulate. If it is never called, build() passes null and the constructor
                // substitutes the defaults.
                if (sourceOptions == null)
                    sourceOptions = new MediaSourceOptions();
                return sourceOptions;
            }

            /**
             * Pass along the renderers to the player
             *
             * @param renderersFactory The renderer to use in player construction
             * @return The builder for method chaining
             */
            public Builder userRenderersFactory(RenderersFactory renderersFactory) {
                this.renderersFactory = renderersFactory;
                return this;
            }

            /**
             * Pass along the track selector to the player
             *
             * @param trackSelector The track selection mechanism (handle)
             * @return The builder for method chaining
             */
            public Builder withTrackSelector(TrackSelector trackSelector) {
                this.trackSelector = trackSelector;
                return this;
            }

            /**
             * Pass along the bandwidth meter to the player
             *
             * @param bandwidthMeter The bandwith meter to use with the player construction
             * @return The builder for method chaining
             */
            public Builder withBandwidthMeter(BandwidthMeter bandwidthMeter) {
                this.bandwidthMeter = bandwidthMeter;
                return this;
            }

            /**
             * Pass along an analytics listener for the player
             *
             * @param analyticsListener An analytics listener
             * @return The player config options being built
             */

            public Builder withAnalyticsListener(AnalyticsListener analyticsListener) {
                // Listeners are appended in call order and duplicates are kept. setupPlayer adds
                // each entry to the player in that order.
                if (analyticsListeners == null)
                    analyticsListeners = new ArrayList<>();
                this.analyticsListeners.add(analyticsListener);
                return this;
            }

            /**
             * Set the desired analytics collector for the player
             *
             * @param analyticsCollector An analytics collector
             * @return The player config options being built
             */
            public Builder withAnalyticsCollector(AnalyticsCollector analyticsCollector) {
                this.analyticsCollector = analyticsCollector;
                return this;
            }

            /**
             * Pass along a listener for the player
             *
             * @param playerEventListener A player event listener
             * @return The player config options being built
             */
            public Builder withPlayerEventListener(Player.EventListener playerEventListener) {
                // Listeners are appended in call order and duplicates are kept. setupPlayer adds
                // each entry to the player in that order.
                if (playerEventListeners == null)
                    playerEventListeners = new ArrayList<>();
                this.playerEventListeners.add(playerEventListener);
                return this;
            }

            /**
             * Allows configuration of a specific playback preparer for the player ui
             *
             * @param playbackPreparer A playback preparer for the player ui
             * @return The player config options being built
             */
            public Builder withPlaybackPreparer(PlaybackPreparer playbackPreparer) {
                this.playbackPreparer = playbackPreparer;
                return this;
            }

            /**
             * The initial play state of the player
             *
             * @param playWhenReady The play config
             * @return The player config options being built
             */
            public Builder playerWhenReady(boolean playWhenReady) {
                this.playWhenReady = playWhenReady;
                return this;
            }

            /**
             * Allows configuration of a specific control dispatcher for the player ui
             *
             * @param controlDispatcher A control dispatcher for the player ui
             * @return The player config options being built
             */
            public Builder withControlDispatcher(ControlDispatcher controlDispatcher) {
                this.controlDispatcher = controlDispatcher;
                return this;
            }

            /**
             * Allows configuration of a specific load control for the player
             *
             * @param loadControl The desired load control to use
             * @return The player config options being built
             */
            public Builder withLoadControl(LoadControl loadControl) {
                this.loadControl = loadControl;
                return this;
            }

            /**
             * The initial seek position of the player
             *
             * @param playerWindow  The player window index to seek to
             * @param playerSeekMs The position in milliseconds to seek to in the specific window
             * @return The player config options being built
             */
            public Builder withSeekToPosition(int playerWindow, long playerSeekMs) {
                // A later call replaces the earlier seek request, and only one seek is applied.
                seekOptions = new SeekOptions(playerWindow, playerSeekMs);
                return this;
            }

            /**
             * Build an options instance with the provided configs
             *
             * @return the PlayerConfigOptions
             */
            public PlayerConfigOptions build() {
                // Arguments must follow the constructor order. Player event listeners come before
                // analytics listeners and the load control before the UI preparer, and the types
                // alone do not guard every swap.
                return new PlayerConfigOptions(
                        context,
                        drmSettings,
                        sourceOptions,
                        renderersFactory,
                        trackSelector,
                        playerEventListeners,
                        analyticsListeners,
                        analyticsCollector,
                        bandwidthMeter,
                        loadControl,
                        playbackPreparer,
                        controlDispatcher,
                        playWhenReady,
                        seekOptions);
            }
        }

        public final RenderersFactory renderersFactory;
        public final BandwidthMeter bandwidthMeter;
        public final TrackSelector trackSelector;
        public final List<Player.EventListener> playerEventListeners;
        public final List<AnalyticsListener> analyticsListeners;
        public final AnalyticsCollector analyticsCollector;
        public final PlaybackPreparer playbackPreparer;
        public final ControlDispatcher controlDispatcher;
        public final boolean playWhenReady;
        public final LoadControl loadControl;
        public final Builder.SeekOptions seekOptions;
        /**
         * The internal maintenance of the drm use config
         */
        private final IDrmSessionManagerOptions drmOptions;
        /**
         * The internal maintenance of the media source factory use config
         */
        private final IMediaSourceFactoryOptions mediaSourceOptions;

        /**
         * Create a configuration options instance from the passed parameters.
         *
         * @param context                Pass along the context use
         * @param drmOptions             Anything used to configure DRM options
         * @param mediasource            Config options for the media source mechanism setup
         * @param renderersFactory       Players with special needs can pass along an alternative renderer
         * @param trackSelector          The preffered track selection mechanism being used
         * @param playerEventListeners   Players listeners to add
         * @param analyticsListeners     Analytics listeners to add
         * @param analyticsCollector     Analytics collector to use, if any
         * @param bandwidthMeter         Required bandwidth meter type, if any
         * @param loadControl            Non standard load control mechanisms, if any
         * @param playbackPreparer       Playback preparer for ui layer
         * @param controlDispatcher      Control dispatcher for the ui layer
         * @param haveResumeAndPlayState The initial play state for the player
         * @param seekOptions            contains the window index and position to seek to, if any
         */
        PlayerConfigOptions(@NonNull Context context,
                            @Nullable Builder.DrmOptions drmOptions,
                            @Nullable Builder.MediaSourceOptions mediasource,
                            @Nullable RenderersFactory renderersFactory,
                            @Nullable TrackSelector trackSelector,
                            @Nullable List<Player.EventListener> playerEventListeners,
                            @Nullable List<AnalyticsListener> analyticsListeners,
                            @Nullable AnalyticsCollector analyticsCollector,
                            @Nullable BandwidthMeter bandwidthMeter,
                            @Nullable LoadControl loadControl,
                            @Nullable PlaybackPreparer playbackPreparer,
                            @Nullable ControlDispatcher controlDispatcher,
                            boolean haveResumeAndPlayState,
                            @Nullable Builder.SeekOptions seekOptions
        ) {
            // Null sub-options are replaced with defaults, so the delegating getters below always
            // have a target.
            this.drmOptions = drmOptions == null ? defaultDrmOptions() : drmOptions;
            this.mediaSourceOptions = mediasource == null ? defaultMediaSourceOptions(context) : mediasource;
            this.renderersFactory = renderersFactory == null ? createRenderersFactory(context) : renderersFactory;
            this.trackSelector = trackSelector;
            this.bandwidthMeter = bandwidthMeter;
            this.playerEventListeners = playerEventListeners;
            this.analyticsListeners = analyticsListeners;
            this.analyticsCollector = analyticsCollector;
            this.playbackPreparer = playbackPreparer;
            this.controlDispatcher = controlDispatcher;
            // The builder's playWhenReady value arrives through the haveResumeAndPlayState
            // parameter.
            this.playWhenReady = haveResumeAndPlayState;
            this.loadControl = loadControl;
            this.seekOptions = seekOptions;
        }

        @Nullable
        @Override
        public TransferListener getTransferListener() {
            // Delegates to the builder's MediaSourceOptions or to the defaults. With the defaults
            // this creates a new bandwidth meter on every call.
            return mediaSourceOptions != null ? mediaSourceOptions.getTransferListener() : null;
        }

        @Override
        public boolean useTransferListener() {
            // The result comes from mediaSourceOptions. The constructor always replaces a null
            // value with the defaults, where this flag is true, and with MediaSourceOptions it is
            // true unless switched off.
            return mediaSourceOptions != null ? mediaSourceOptions.useTransferListener() : null;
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
    }

}

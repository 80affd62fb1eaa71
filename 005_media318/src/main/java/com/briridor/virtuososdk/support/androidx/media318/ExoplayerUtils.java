package com.briridor.virtuososdk.support.androidx.media318;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdManager;
import com.briridor.virtuososdk.support.androidx.media318.drm.ExoplayerDrmSessionManager;
import com.briridor.virtuososdk.support.androidx.media318.stats.PlayerStats;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Utility class providing common routines for working with ExoPlayer and Virtuoso assets.
 */
public class ExoplayerUtils {

    // Configuration options for MediaSources
    public interface IMediaSourceFactoryOptions {
        /**
         * A TransferListener to register on each DataSource created by the MediaSourceFactory. Typically, this
         * will be left in a default implementation that uses Exoplayers default bandwidth calculations. However
         * if desired a TransferListener can be provided to access segment download times for Exoplayer.
         *
         * @return a TransferListener implementation provided for the MediaSourceFactory instances DataSource
         * instances
         */
        @Nullable TransferListener getTransferListener();

        /**
         * Exoplayer offers the ability to bypass polling network requests to determine the available encodings
         * available for HLS content and enables selection from the local playlist. Default is true for enabled
         * unless for any reason none of the renditions in the local playlist are supported or the end point is known
         * to require polling before device download. In that rare case it can be overriden here.
         *
         * @return true if chunkless preparation should be supported, false if polling should occur.
         */
        boolean allowChunklessPreparation();

        /**
         * Not all implementations of this interface can use a transfer listener. Set this to allow the factory to
         * build one if getTransferListener() returns null.
         *
         * @return true if a default TransferListener should be created when none is provided.
         */
        boolean useTransferListener();

        /**
         * A null or empty value falls back to the application package name.
         */
        @Nullable String getHttpUserAgent();
    }

    public interface IDrmSessionManagerOptions {
        @Nullable ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener();

        /**
         * Null means no extra parameters are sent with key requests.
         */
        @Nullable HashMap<String, String> getOptionKeyRequestParameters();

        @Nullable DrmSessionManagerProvider getDrmSessionManagerProvider();

        @Nullable HttpDataSource.Factory getDrmHttpDataSourceFactory();
    }

    /**
     * Enumeration of the playback options supported by the playlist based playback methods.
     */
    public enum PlaylistPlaybackOption {
        DownloadPlayback,
        FastplayPlayback
    }

    /**
     * Configuration data to allow the setting of options that are available per asset when building a playlist
     * as well as whether or not the asset should be ignored or not.
     */
    public static class PlaylistPlaybackConfig {

        /**
         * Null means only assets with an explicit option resolve to a URL.
         */
        private final PlaylistPlaybackOption defaultOption;
        private final HashMap<String, PlaylistPlaybackOption> assetOptions = new HashMap<>();

        public PlaylistPlaybackConfig() {
            this(null);
        }

        public PlaylistPlaybackConfig(PlaylistPlaybackOption defaultOption) {
            this.defaultOption = defaultOption;
        }

        /**
         * A second call for the same UUID replaces the earlier option.
         */
        public void addAssetConfig(String assetUUID, PlaylistPlaybackOption option) {
            assetOptions.put(assetUUID, option);
        }

        /**
         * True for an empty map. False as soon as any asset was added with a null option.
         */
        public boolean configurationComplete() {
            for(PlaylistPlaybackOption option : assetOptions.values()) {
                if(option == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Live key view: later addAssetConfig calls show up in it.
         */
        public Set<String> getAssetUUIDs() {
            return assetOptions.keySet();
        }

        public PlaylistPlaybackOption optionForUUID(String uuid) {
            // Returns null both for an unknown UUID and for one mapped to null. Use getAssetUUIDs
            // to tell the two apart.
            return assetOptions.containsKey(uuid) ? assetOptions.get(uuid) : null;
        }

        @Nullable
        public String resolveAssetPlaybackUrl(@NonNull IAsset asset) throws MalformedURLException {
            String playbackUrl = null;
            PlaylistPlaybackOption itemOption = defaultOption;
            // An asset mapped explicitly to null overrides the default option and resolves to no
            // URL. Adding an asset with a null option therefore excludes it even when a default is
            // set.
            if(assetOptions.containsKey(asset.getUuid())) {
                itemOption = assetOptions.get(asset.getUuid());
            }

            if(itemOption != null) {
                URL url = null;
                switch (itemOption) {
                    case FastplayPlayback:
                        // FastPlay needs a segmented asset with fastplay enabled. Otherwise the
                        // URL stays null and the asset is skipped.
                        if(asset instanceof ISegmentedAsset &&
                                asset.usesFastPlay()) {
                            url = ((ISegmentedAsset) asset).getFastplayPlaybackURL();
                        }
                        break;
                    case DownloadPlayback:
                        // Download playback only when the asset reports itself playable.
                        if(asset.isPlayable()) {
                            url = asset.getPlaybackURL();
                        }
                        break;
                }
                if(url != null) {
                    playbackUrl = url.toString();
                }
            }
            return playbackUrl;
        }
    }

    public static class PlayerConfigOptions implements IMediaSourceFactoryOptions, IDrmSessionManagerOptions {
        public final RenderersFactory renderersFactory;
        public final BandwidthMeter bandwidthMeter;
        public final TrackSelector trackSelector;
        public final List<Player.Listener> playerListeners;
        public final List<AnalyticsListener> analyticsListeners;
        public final AnalyticsCollector analyticsCollector;
        public final LoadControl loadControl;
        public final boolean playWhenReady;
        public final Builder.SeekOptions seekOptions;

        private final IDrmSessionManagerOptions drmOptions;
        private final IMediaSourceFactoryOptions mediaSourceOptions;

        PlayerConfigOptions(Context context, Builder.DrmOptions dro, Builder.MediaSourceOptions mso,
                            RenderersFactory rf, TrackSelector ts, List<Player.Listener> pel, List<AnalyticsListener> al,
                            AnalyticsCollector collector, BandwidthMeter bm, LoadControl lc, boolean playWhenReady,
                            Builder.SeekOptions seekOptions){
            // Missing DRM and media source options are replaced with defaults, so both delegates
            // are never null after construction. trackSelector, bandwidthMeter, loadControl and
            // the listener lists may stay null, and setupPlayer skips those.
            this.drmOptions = dro != null ? dro : defaultDrmSessionManagerOptions();
            this.mediaSourceOptions = mso != null ? mso : defaultMediaSourceFactoryOptions(context);
            this.renderersFactory = rf != null ? rf : getDefaultRenderersFactory(context);
            this.trackSelector = ts;
            this.bandwidthMeter = bm;
            this.playerListeners = pel;
            this.analyticsListeners = al;
            this.analyticsCollector = collector;
            this.playWhenReady = playWhenReady;
            this.loadControl = lc;
            this.seekOptions = seekOptions;
        }

        @Override
        public @Nullable TransferListener getTransferListener() {
            return mediaSourceOptions != null ? mediaSourceOptions.getTransferListener() : null;
        }

        @Override
        public boolean useTransferListener() {
            return mediaSourceOptions != null && mediaSourceOptions.useTransferListener();
        }

        @Override
        public @Nullable String getHttpUserAgent() {
            return mediaSourceOptions != null ? mediaSourceOptions.getHttpUserAgent() : null;
        }

        @Override
        public boolean allowChunklessPreparation() {
            // With no media source options, chunkless preparation is allowed.
            return mediaSourceOptions == null || mediaSourceOptions.allowChunklessPreparation();
        }

        @Override
        public @Nullable ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
            return drmOptions != null ? drmOptions.getVirtuosoDrmEventListener() : null;
        }

        @Override
        public @Nullable HashMap<String, String> getOptionKeyRequestParameters() {
            return drmOptions != null ? drmOptions.getOptionKeyRequestParameters() : null;
        }

        @Override
        public @Nullable DrmSessionManagerProvider getDrmSessionManagerProvider() {
            return drmOptions != null ? drmOptions.getDrmSessionManagerProvider() : null;
        }

        @Override
        public @Nullable HttpDataSource.Factory getDrmHttpDataSourceFactory() {
            return drmOptions != null ? drmOptions.getDrmHttpDataSourceFactory() : null;
        }

        /**
         * Builder to simplify setting the multiple options available for setup.
         * <p>e.g.<br><br></p>
         * <code>
         * PlayerConfigOptions.Builder builder = new PlayerConfigOptions.Builder(ctx);
         * builder.drmOptions()
         *         .withDrmSessionManagerEventListener(new MyDrmSessionManagerEventListener())
         *         .withKeyParams(keyParams);
         * builder.mediaSourceOptions()
         *         .withUserAgent(userAgent)
         *         .withTransferListener(new MyTransferListener())
         *         .withChunklessPreparation(false);
         * PlayerConfigOptions options = builder
         *         .withAnalyticsListener(new MyAnalyticsListener())
         *         .build();
         * </code>
         */
        public static class Builder {

            /**
             * A window of -1 asks for the default start position. Any other window keeps the given
             * position when media is set.
             */
            public static class SeekOptions {
                public final int window;
                public final long position;

                public SeekOptions(int window, long position) {
                    this.window = window;
                    this.position = position;
                }
            }

            public static class DrmOptions implements IDrmSessionManagerOptions {

                private HashMap<String, String> keyParams;
                private ExoplayerDrmSessionManager.EventListener drmListener;
                private HttpDataSource.Factory dataSourceFactory = null;

                DrmOptions() {
                }

                public DrmOptions withKeyParams(HashMap<String, String> params) {
                    this.keyParams = params;
                    return this;
                }

                public DrmOptions withDrmSessionManagerEventListener(ExoplayerDrmSessionManager.EventListener listener) {
                    this.drmListener = listener;
                    return this;
                }

                public DrmOptions withHttpDataSourceFactory(HttpDataSource.Factory factory) {
                    this.dataSourceFactory = factory;
                    return this;
                }

                @Override
                public @Nullable ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                    return drmListener;
                }

                @Override
                public @Nullable HashMap<String, String> getOptionKeyRequestParameters() {
                    return keyParams;
                }

                @Override
                public @Nullable DrmSessionManagerProvider getDrmSessionManagerProvider() {
                    // This builder never supplies its own provider.
                    return null;
                }

                @Override
                public @Nullable HttpDataSource.Factory getDrmHttpDataSourceFactory() {
                    return dataSourceFactory;
                }
            }

            public static class MediaSourceOptions implements IMediaSourceFactoryOptions {

                private TransferListener tl;
                /**
                 * A default transfer listener is built unless disabled, and chunkless preparation
                 * is on unless disabled.
                 */
                private boolean useTl = true;
                private String ua;
                private boolean cp = true;

                MediaSourceOptions() {

                }

                @Override
                public @Nullable TransferListener getTransferListener() {
                    return tl;
                }

                @Override
                public boolean useTransferListener() {
                    return useTl;
                }

                @Override
                public @Nullable String getHttpUserAgent() {
                    return ua;
                }

                @Override
                public boolean allowChunklessPreparation() {
                    return cp;
                }

                public MediaSourceOptions withTransferListener(TransferListener listener) {
                    this.tl = listener;
                    return this;
                }

                public MediaSourceOptions useTransferListener(boolean use) {
                    this.useTl = use;
                    return this;
                }

                public MediaSourceOptions withUserAgent(String userAgent) {
                    this.ua = userAgent;
                    return this;
                }

                public MediaSourceOptions withChunklessPreparation(boolean chunklessPreparation) {
                    this.cp = chunklessPreparation;
                    return this;
                }
            }

            private final Context context;
            private MediaSourceOptions mso;
            private DrmOptions dro;
            private RenderersFactory rf;
            private TrackSelector ts;
            private ArrayList<AnalyticsListener> analyticsListeners;
            private ArrayList<Player.Listener> playerListeners;
            private AnalyticsCollector analyticsCollector;
            /**
             * Defaults to false unless playWhenReady(true) is called.
             */
            private boolean play;
            private LoadControl lc;
            private BandwidthMeter bm;
            private SeekOptions seekOptions;

            public Builder(Context context) {
                this.context = context;
            }

            /**
             * Created once and returned on every call, so settings from separate chained calls
             * accumulate on one instance.
             */
            public DrmOptions drmOptions() {
                if (this.dro == null) {
                    this.dro = new DrmOptions();
                }
                return this.dro;
            }

            /**
             * Same lazy single instance as drmOptions(). If never called, build() substitutes the
             * default media source options.
             */
            public MediaSourceOptions mediaSourceOptions() {
                if (this.mso == null) {
                    this.mso = new MediaSourceOptions();
                }
                return this.mso;
            }

            public Builder userRenderersFactory(RenderersFactory renderersFactory) {
                this.rf = renderersFactory;
                return this;
            }

            public Builder withTrackSelector(TrackSelector trackSelector) {
                this.ts = trackSelector;
                return this;
            }

            public Builder withBandwidthMeter(BandwidthMeter bandwidthMeter) {
                this.bm = bandwidthMeter;
                return this;
            }

            /**
             * Listeners are kept in call order, and duplicates are not filtered.
             */
            public Builder withAnalyticsListener(AnalyticsListener analyticsListener) {
                if (this.analyticsListeners == null) {
                    this.analyticsListeners = new ArrayList<>();
                }
                this.analyticsListeners.add(analyticsListener);
                return this;
            }

            public Builder withAnalyticsCollector(AnalyticsCollector collector) {
                this.analyticsCollector = collector;
                return this;
            }

            /**
             * Kept in call order, and duplicates are added twice.
             */
            public Builder withPlayerListener(Player.Listener playerListener) {
                if (playerListeners == null) {
                    playerListeners = new ArrayList<>();
                }
                playerListeners.add(playerListener);
                return this;
            }

            public Builder playWhenReady(boolean playWhenReady) {
                this.play = playWhenReady;
                return this;
            }

            public Builder withLoadControl(LoadControl loadControl) {
                this.lc = loadControl;
                return this;
            }

            public Builder withSeekToPosition(int window, long position) {
                this.seekOptions = new SeekOptions(window, position);
                return this;
            }

            public PlayerConfigOptions build() {
                // The listener lists are passed by reference. Listeners added to this builder
                // after build() also appear in the built options.
                return new PlayerConfigOptions(context, dro, mso, rf, ts, playerListeners, analyticsListeners,
                        analyticsCollector, bm, lc, play, seekOptions);
            }
        }
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using defaults for MediaSourceFactoryOptions and
     * DRM session manager options. The asset is referenced through its fast-play playback URL.
     *
     * @param context
     * @param asset   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                               @NonNull IAssetAccess assetAccess,
                                                               @NonNull IAsset asset) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, asset, true,
                defaultMediaSourceFactoryOptions(context),
                defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using the provided MediaSourceFactoryOptions and
     * default DRM session manager options. The asset is referenced through its fast-play playback URL.
     *
     * @param context
     * @param assetAccess IAssetAccess instance to enable DRM licensing
     * @param asset   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static @Nullable MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                               @NonNull IAssetAccess assetAccess,
                                                               @NonNull IAsset asset,
                                                               @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, asset, true,
                mediaSourceOptions,
                defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using defaults for MediaSourceFactoryOptions and
     * the provided DRM session manager options. The asset is referenced through its fast-play playback URL.
     *
     * @param context
     * @param assetAccess IAssetAccess instance to enable DRM licensing
     * @param asset   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static @Nullable MediaSource buildFastPlayMediaSourceForAsset(@NonNull Context context,
                                                                         @NonNull IAssetAccess assetAccess,
                                                                         @NonNull IAsset asset,
                                                                         @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, asset, true,
                defaultMediaSourceFactoryOptions(context),
                drmOptions);
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using defaults for MediaSourceFactoryOptions and
     * DRM session manager options. The hosted downloaded asset is used for playback.
     *
     * @param context
     * @param reference   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                       @NonNull IAssetAccess assetAccess,
                                                       @NonNull IAsset reference) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, reference, false,
                defaultMediaSourceFactoryOptions(context),
                defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using the provided MediaSourceFactoryOptions and
     * default DRM session manager options. The hosted downloaded asset is used for playback.
     *
     * @param context
     * @param assetAccess IAssetAccess instance to enable DRM licensing
     * @param reference   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static @Nullable MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                                 @NonNull IAssetAccess assetAccess,
                                                                 @NonNull IAsset reference,
                                                                 @NonNull IMediaSourceFactoryOptions mediaSourceOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, reference, false,
                mediaSourceOptions,
                defaultDrmSessionManagerOptions());
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using defaults for MediaSourceFactoryOptions and
     * the provided DRM session manager options. The hosted downloaded asset is used for playback.
     *
     * @param context
     * @param assetAccess IAssetAccess instance to enable DRM licensing
     * @param reference   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static @Nullable MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                                 @NonNull IAssetAccess assetAccess,
                                                                 @NonNull IAsset reference,
                                                                 @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {
        return buildMediaSourceForAsset(context, assetAccess, reference, false,
                defaultMediaSourceFactoryOptions(context),
                drmOptions);
    }

    /**
     * Builds a MediaSource for given Virtuoso asset using the provided MediaSourceFactoryOptions and
     * DRM session manager options. This will use the alternate FastPlay url depending on the value
     * of 'fastPlay'; otherwise the hosted downloaded asset will be used for playback.<br>
     * If fastPlay is requested but not ready, null is returned.
     *
     * @param context
     * @param assetAccess IAssetAccess instance to enable DRM licensing
     * @param reference   The asset to be played.
     * @return A MediaSource implementation ready for use with ExoPlayer instances or null if the asset could
     * not be used for playback at this time.
     */
    public static @Nullable MediaSource buildMediaSourceForAsset(@NonNull Context context,
                                                                 @NonNull IAssetAccess assetAccess,
                                                                 @NonNull IAsset reference,
                                                                 boolean fastPlay,
                                                                 @NonNull IMediaSourceFactoryOptions mediaSourceOptions,
                                                                 @NonNull IDrmSessionManagerOptions drmOptions) throws MalformedURLException {

        // A null item means no usable URL: fastplay not enabled or not ready, or the asset is not
        // playable.
        MediaItem mediaItem = fastPlay ? buildFastPlayMediaItem(reference)
                : buildMediaItem(reference);
        if(mediaItem == null) {
            return null;
        }

        // One data source factory is shared by the chunk source and the manifest loader. It
        // carries the resolved user agent and transfer listener.
        DataSource.Factory dataSourceFactory = createDataSourceFactory(context, mediaSourceOptions);
        MediaSource.Factory mediaSourceFactory;
        if (reference instanceof ISegmentedAsset) {
            ISegmentedAsset segmented = (ISegmentedAsset) reference;
            switch (segmented.segmentedFileType()) {
                // These file-type values must stay in step with the MIME mapping in
                // buildMediaItemWithUrl. Any other segmented type gets no MediaSource here.
                case 8 : { // DASH
                    mediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory);
                    break;
                }
                case 6 : { // HLS
                    HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                    // Defaults to true unless the options turn it off.
                    factory.setAllowChunklessPreparation(mediaSourceOptions.allowChunklessPreparation());
                    mediaSourceFactory = factory;
                    break;
                }
                default : {
                    // not supported as segmented media source by this library
                    return null;
                }
            }
        } else {
            mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        // The Virtuoso DRM provider is attached for every asset type, protected or not. It only
        // acts on items that carry a DRM configuration.
        VirtuosoDrmSessionManagerProvider drmSessionManagerProvider =
                new VirtuosoDrmSessionManagerProvider(assetAccess, drmOptions);
        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);

        return mediaSourceFactory.createMediaSource(mediaItem);
    }

    /**
     * DefaultMediaSourceFactory chooses the source type per item from its MIME type or URI, and
     * every item shares the Virtuoso DRM provider.
     */
    public static @NonNull DefaultMediaSourceFactory buildMediaSourceFactory(Context context,
                                                                             IAssetAccess assetAccess,
                                                                             IDrmSessionManagerOptions drmSessionManagerOptions) {
        VirtuosoDrmSessionManagerProvider drmSessionManagerProvider =
                new VirtuosoDrmSessionManagerProvider(assetAccess, drmSessionManagerOptions);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(context);
        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
        return mediaSourceFactory;
    }

    /**
     * Builds a MediaItem referencing the FastPlay asset for an Asset.
     *
     * @param reference A non-null IAsset instance that is fastplay enabled.
     * @return MediaItem configured to serve the FastPlay asset or null if the asset is not configured for FastPlay or
     * FastPlay asset content is not ready for playback.
     */
    @Nullable
    public static MediaItem buildFastPlayMediaItem(IAsset reference) throws MalformedURLException {
        String playbackUrl = null;
        if (reference instanceof ISegmentedAsset) {
            if (reference.usesFastPlay()) {
                ISegmentedAsset asset = (ISegmentedAsset) reference;
                URL url = asset.getFastplayPlaybackURL();
                if (url != null) {
                    playbackUrl = url.toString();
                }
            }
        }

        return buildMediaItemWithUrl(reference, playbackUrl);
    }

    /**
     * Creates a MediaItem configured for this Virtuoso asset. This
     * MediaItem can be used to add to playlists or provided to an ExoPlayer for playback.
     *
     * @param reference IAsset to point to for playback. Can be either segmented or progressive asset.
     * @return MediaItem configured for playback of the given asset, or null if the asset is not playable.
     * @throws MalformedURLException if the asset playback URL cannot be created.
     */
    @Nullable
    public static MediaItem buildMediaItem(IAsset reference) throws MalformedURLException {
        String playbackUrl = null;
        // Non-playable assets yield a null item rather than an error.
        if (reference.isPlayable()) {
            URL url = reference.getPlaybackURL();
            if (url != null) {
                playbackUrl = url.toString();
            }
        }

        return buildMediaItemWithUrl(reference, playbackUrl);
    }

    private static MediaItem buildMediaItemWithUrl(IAsset reference, String playbackUrl) throws MalformedURLException {

        // A null URL means nothing to play, so the item is null.
        if(playbackUrl == null) {
            return null;
        }

        // Setting the MIME type lets DefaultMediaSourceFactory choose DASH or HLS without
        // inferring it from the URL.
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(playbackUrl);

        if (reference instanceof ISegmentedAsset) {
            ISegmentedAsset asset = (ISegmentedAsset) reference;
            switch (asset.segmentedFileType()) {
                // Same file-type values as the factory switch in buildMediaSourceForAsset. Other
                // types leave the MIME type unset, so DefaultMediaSourceFactory has to infer the
                // format from the URI.
                case 8 : { // DASH
                    itemBuilder.setMimeType("application/dash+xml");
                    break;
                }
                case 6 : { // HLS
                    itemBuilder.setMimeType("application/x-mpegURL");
                    break;
                }
            }

            if (asset.isContentProtected()) {
                UUID uuid = getDrmSchemeUUIDForAsset(asset);
                // An unrecognised scheme leaves the item without a DRM configuration even though
                // the content is protected.
                if (uuid != null) {
                    itemBuilder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(uuid).build());
                }
            }

            // Value 2 is the same one that setupPlayer wraps with an ImaAdsLoader. getAdsURL()
            // must be non-null for such assets, or toString throws.
            if(asset.adSupport() == 2) {
                // Attach the asset's ad tag for ad insertion during playback
                Uri adTagUri = Uri.parse(asset.getAdsURL().toString());
                itemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adTagUri).build());
            }
        }

        return itemBuilder.build();
    }

    /**
     * Determine the UUID schema type from the asset DRM configuration. If the asset does not use DRM or
     * the UUID cannot be recognized Schema UUID is null.
     *
     * @param asset The asset to use for configuration.
     * @return UUID of a known scheme if one is detected, null otherwise
     */
    public static UUID getDrmSchemeUUIDForAsset(ISegmentedAsset asset) {
        UUID scheme = null;
        if (!asset.isContentProtected()) {
            return null;
        }

        String protection = asset.contentProtectionUuid();
        // Null or empty protection string: no scheme, so no DRM configuration is attached.
        if (TextUtils.isEmpty(protection)) {
            return null;
        }

        // Util.getDrmUuid accepts the names "widevine", "playready" and "clearkey" in any case, or
        // a UUID string. For example, "widevine" maps to the Widevine scheme UUID. Anything else
        // yields null.
        scheme = Util.getDrmUuid(protection);
        return scheme;
    }

    /**
     * Setup a PlayerStats logger for a streaming session with the passed in player instance.
     *
     * @param context
     * @param player
     * @param playingUrl
     */
    public static void setupPlayerAnalytics(@NonNull Context context,
                                            @NonNull Player player,
                                            @Nullable IAssetAccess assetAccess,
                                            String playingUrl) {

        // Streaming sessions record the playing URL as the original URL as well, with no asset
        // details.
        PlayerStats.createPlayerStats(context, player, assetAccess, playingUrl, playingUrl,
                null, null, null, PlayerStats.SESSION_TYPE.STREAMING);
    }

    /**
     * Setup a PlayerStats logger with the passed in player instance. This enables fine grained and
     * total playback and download statistics that are reported when the player is released, the playback
     * URL changes or this method is used again to setup a new PlayerStats instance. See PlayerStats
     * and Total Statistics definitions in this library for more information.
     *
     * @param context
     * @param player the ExoPlayer implementation that is playing back the asset.
     * @param playingUrl the asset url used to start playback. This should be the alternate fastplay url if that is used.
     * @param playAssure
     */
    public static void setupPlayerAnalytics(@NonNull Context context,
                                            @NonNull Player player,
                                            @Nullable IAssetAccess assetAccess,
                                            String playingUrl, String originalUrl, boolean playAssure) {

        // playAssure takes precedence. Otherwise a non-null original URL marks a download session,
        // and anything else is a streaming session.
        PlayerStats.SESSION_TYPE sessionType = PlayerStats.SESSION_TYPE.STREAMING;
        if (playAssure) {
            sessionType = PlayerStats.SESSION_TYPE.PLAYASSURE;
        }else if (originalUrl != null) {
            sessionType = PlayerStats.SESSION_TYPE.DOWNLOAD;
        }
        PlayerStats.createPlayerStats(context, player, assetAccess, originalUrl, playingUrl,
                null, null, null, sessionType);
    }

    /**
     * Setup a PlayerStats logger with the passed in player instance. This enables fine grained and
     * total playback and download statistics that are reported when the player is released, the playback
     * URL changes or this method is used again to setup a new PlayerStats instance. See PlayerStats
     * and Total Statistics definitions in this library for more information.
     *
     * @param context
     * @param player the ExoPlayer implementation that is playing back the asset.
     * @param playingUrl the asset url used to start playback. This should be the alternate fastplay url if that is used.
     * @param asset the IAsset used to setup the playback. It allows for download specific stats to be collected.
     */
    public static void setupPlayerAnalytics(@NonNull Context context,
                                            @NonNull Player player,
                                            @Nullable IAssetAccess assetAccess,
                                            String playingUrl,
                                            String originalUrl,
                                            @NonNull IAsset asset) {

        String hash = null;
        // A manifest hash is only available from IEngVAsset implementations. Otherwise null is
        // passed.
        if(asset instanceof IEngVAsset) {
            hash = ((IEngVAsset)asset).getManifestHash();
        }
        PlayerStats.createPlayerStats(context, player, assetAccess, originalUrl, playingUrl,
                hash, asset.getAssetId(), asset.getUuid(), PlayerStats.SESSION_TYPE.DOWNLOAD);
    }

    /**
     * Builds an ExoPlayer instance and loads all required
     * MediaSource configuration data into that instance to ready it for playback of the input asset,
     * with integration of the instances AssetAccess for DRM.
     *
     *
     * It attaches the player output surface for rendering to the given {@link PlayerView} instance
     * provided. If provided, it uses the listeners and other configuration provided to correctly
     * manage the player and the UI response to it's state changes.
     *
     * @param playerView
     * @param assetAccess
     * @param asset
     * @param useFastPlay
     * @param options
     * @return the player to control playback, or null if no MediaSource could be built for the asset.
     * @throws MalformedURLException
     */
    public static Player setupPlayer(@NonNull PlayerView playerView,
                                     @NonNull IAssetAccess assetAccess,
                                     @NonNull IAsset asset,
                                     boolean useFastPlay,
                                     @Nullable PlayerConfigOptions options) throws MalformedURLException {

        Context context = playerView.getContext();
        ExoPlayer.Builder playerBuilder;
        if(options == null) {
            playerBuilder = new ExoPlayer.Builder(context);
        } else {
            if(options.renderersFactory != null) {
                playerBuilder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                playerBuilder = new ExoPlayer.Builder(context);
            }
            if(options.bandwidthMeter != null) {
                playerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if(options.trackSelector != null) {
                playerBuilder.setTrackSelector(options.trackSelector);
            }
            if(options.analyticsCollector != null) {
                playerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if(options.loadControl != null) {
                playerBuilder.setLoadControl(options.loadControl);
            }
        }

        ExoPlayer player = playerBuilder.build();
        Player resultPlayer = player;

        // The SDK listener is always attached, with or without options, ahead of any caller
        // listeners.
        player.addAnalyticsListener(new SDKAnalyticsListener());

        if(options != null) {
            if(options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for(AnalyticsListener al : options.analyticsListeners) {
                    player.addAnalyticsListener(al);
                }
            }

            if(options.playerListeners != null && options.playerListeners.size() > 0) {
                for(Player.Listener el : options.playerListeners) {
                    player.addListener(el);
                }
            }

            // Without options, playWhenReady keeps ExoPlayer's default of false.
            player.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(player);

        MediaSource mediaSource;

        // PlayerConfigOptions implements both option interfaces, so the same object serves as
        // media source and DRM options.
        mediaSource = buildMediaSourceForAsset(context, assetAccess, asset, useFastPlay,
                options != null ? options : defaultMediaSourceFactoryOptions(context),
                options != null ? options : defaultDrmSessionManagerOptions());
        if(mediaSource == null) {
            playerView.setPlayer(null);
            player.release();
            return null;
        }

        if(asset instanceof ISegmentedAsset) {
            ISegmentedAsset wrappedAsset = (ISegmentedAsset) asset;
            if(wrappedAsset.adSupport() == 2) {

                ImaAdsLoader.Builder adLoaderBuilder = new ImaAdsLoader.Builder(context);
                ImaSdkSettings sdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
                sdkSettings.setDebugMode(true);
                adLoaderBuilder.setImaSdkSettings(sdkSettings);
                ImaAdsLoader adLoader = adLoaderBuilder.build();
                // The loader must know the player before prepare is called further down.
                adLoader.setPlayer(player);
                player.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onPlayerReleased(@NonNull EventTime eventTime) {
                        adLoader.release();
                    }
                });
                DataSpec adsSpec = new DataSpec(Uri.parse(wrappedAsset.getAdsURL().toString()));
                // The asset id serves as the ads identifier, and the PlayerView supplies the ad
                // overlay.
                mediaSource = new AdsMediaSource(mediaSource, adsSpec, asset.getAssetId(),
                        new DefaultMediaSourceFactory(context), adLoader, playerView);

            } else if(wrappedAsset.adSupport() == 1) {

                // Server side ads: wrap the player so ad breaks are handled
                IVirtuosoAdManager adManager = assetAccess.getAdManager();
                IServerDAIPackage serverDAIPackage = adManager.fetchServerAdsForAsset(wrappedAsset);
                // With no server ad package the plain player is returned and no metadata listener
                // is added.
                if (serverDAIPackage != null) {
                    // Callers and the view get the wrapper, but listeners, stats and media are
                    // attached to the inner ExoPlayer.
                    resultPlayer = new SDKDAIForwardingPlayer(player, serverDAIPackage);
                    playerView.setPlayer(resultPlayer);
                    player.addListener(new SDKDAIMetadataListener(serverDAIPackage, player));
                }
            }
        }

        boolean resetPosition = true;
        if(options != null && options.seekOptions != null) {
            // A window of -1 leaves resetPosition true, so setMediaSource discards the seek and
            // starts from the default position. Any other window makes resetPosition false, so the
            // position from this seekTo survives the later setMediaSource. The seek must therefore
            // stay before setMediaSource.
            resetPosition = options.seekOptions.window == -1;
            player.seekTo(options.seekOptions.window, options.seekOptions.position);
        }

        String hash = null;
        if(asset instanceof IEngVAsset) {
            hash = ((IEngVAsset)asset).getManifestHash();
        }
        // localConfiguration is null only when the item has no URI. playingUrl then stays null.
        MediaItem.LocalConfiguration sourceItem = mediaSource.getMediaItem().localConfiguration;
        String playingUrl = null;

        if(sourceItem != null) {
            playingUrl = sourceItem.uri.toString();
        }
        // Download stats use the asset URL as the original and the URL actually built into the
        // source as the playing URL. That can be the fastplay URL.
        PlayerStats.createPlayerStats(context, player, assetAccess, asset.getAssetURL(), playingUrl,
                hash, asset.getAssetId(), asset.getUuid(), PlayerStats.SESSION_TYPE.DOWNLOAD);

        // resetPosition comes from the seek options above. prepare must follow so loading starts
        // on the new source.
        player.setMediaSource(mediaSource, resetPosition);
        player.prepare();

        return resultPlayer;
    }

    /**
     * Builds a player with a playlist of the assets identified by the given UUIDs.
     *
     * @param playerView
     * @param assetUUIDs
     * @param options
     * @return the player, or null if no playable item was found.
     * @throws MalformedURLException
     */
    public static Player setupPlayerWithPlaylist(@NonNull PlayerView playerView,
                                                 @NonNull List<String> assetUUIDs,
                                                 @NonNull IAssetAccess assetAccess,
                                                 @Nullable PlayerConfigOptions options,
                                                 @Nullable PlaylistPlaybackConfig playbackConfig) throws MalformedURLException {
        ArrayList<MediaItem> mediaItems = new ArrayList<>(assetUUIDs.size());
        PlaylistPlaybackConfig config = null;
        for (String assetUUID : assetUUIDs) {

            // Strings that fail the dash-count heuristic are skipped silently. So are UUIDs with
            // no matching asset.
            if (isUUID(assetUUID)) {

                IAsset asset = (IAsset) assetAccess.get(assetUUID);
                if (asset != null) {
                    if (playbackConfig != null) {
                        config = playbackConfig;
                    } else {
                        config = new PlaylistPlaybackConfig(PlaylistPlaybackOption.DownloadPlayback);
                    }
                    // A null URL gives a null item, which is dropped. The playlist can end up
                    // shorter than the input, or empty, in which case null is returned.
                    MediaItem item = buildMediaItemWithUrl(asset, config.resolveAssetPlaybackUrl(asset));
                    if (item != null) {
                        mediaItems.add(item);
                    }
                }
            }
        }

        return setupPlayerWithPlaylist(playerView, assetAccess, mediaItems, options);
    }

    /**
     * Builds a player with a playlist of the given assets.
     *
     * @param playerView
     * @param assets
     * @param playbackConfig
     * @param options
     * @return the player, or null if no playable item was found.
     * @throws MalformedURLException
     */
    public static Player setupPlayerWithPlaylist(@NonNull PlayerView playerView,
                                                 @NonNull IAssetAccess assetAccess,
                                                 @Nullable PlayerConfigOptions options,
                                                 @NonNull List<IAsset> assets,
                                                 @NonNull PlaylistPlaybackConfig playbackConfig) throws MalformedURLException {

        // Empty input returns null early. If every asset fails to resolve, the delegate returns
        // null too.
        if (assets.size() == 0) {
            return null;
        }

        ArrayList<MediaItem> mediaItems = new ArrayList<>(assets.size());
        for (IAsset asset : assets) {

            // Assets whose option resolves to no URL are skipped without error.
            MediaItem item = buildMediaItemWithUrl(asset, playbackConfig.resolveAssetPlaybackUrl(asset));
            if (item != null) {
                mediaItems.add(item);
            }
        }

        return setupPlayerWithPlaylist(playerView, assetAccess, mediaItems, options);
    }

    /**
     * Builds a player with a playlist of the given media items.
     *
     * @param playerView
     * @param options
     * @return the player, or null if the list of media items is empty.
     */
    public static Player setupPlayerWithPlaylist(@NonNull PlayerView playerView,
                                                 @NonNull IAssetAccess assetAccess,
                                                 @NonNull List<MediaItem> mediaItems,
                                                 @Nullable PlayerConfigOptions options) {

        // An empty list returns before any player is built.
        if (mediaItems.size() == 0) {
            return null;
        }

        Context context = playerView.getContext();
        ExoPlayer.Builder playerBuilder;
        if(options == null) {
            playerBuilder = new ExoPlayer.Builder(context);
        } else {
            if(options.renderersFactory != null) {
                playerBuilder = new ExoPlayer.Builder(context, options.renderersFactory);
            } else {
                playerBuilder = new ExoPlayer.Builder(context);
            }
            if(options.bandwidthMeter != null) {
                playerBuilder.setBandwidthMeter(options.bandwidthMeter);
            }
            if(options.trackSelector != null) {
                playerBuilder.setTrackSelector(options.trackSelector);
            }
            if(options.analyticsCollector != null) {
                playerBuilder.setAnalyticsCollector(options.analyticsCollector);
            }
            if(options.loadControl != null) {
                playerBuilder.setLoadControl(options.loadControl);
            }
        }

        // PlayerConfigOptions always fills drmOptions in its constructor, so non-null options are
        // returned as they are. Null options get the defaults.
        IDrmSessionManagerOptions drmOptions = resolveDrmSessionOptions(options);
        DefaultMediaSourceFactory sourceFactory = buildMediaSourceFactory(context, assetAccess, drmOptions);
        // Needed for items that carry an ads configuration, which buildMediaItemWithUrl sets for
        // ad type 2.
        sourceFactory.setAdViewProvider(playerView);

        playerBuilder.setMediaSourceFactory(sourceFactory);
        ExoPlayer player = playerBuilder.build();

        player.addAnalyticsListener(new SDKAnalyticsListener());

        if(options != null) {
            if(options.analyticsListeners != null && options.analyticsListeners.size() > 0) {
                for(AnalyticsListener al : options.analyticsListeners) {
                    player.addAnalyticsListener(al);
                }
            }

            if(options.playerListeners != null && options.playerListeners.size() > 0) {
                for(Player.Listener el : options.playerListeners) {
                    player.addListener(el);
                }
            }

            player.setPlayWhenReady(options.playWhenReady);
        }

        playerView.setPlayer(player);

        boolean resetPosition = true;
        if(options != null && options.seekOptions != null) {
            // Same rule as in setupPlayer: window -1 means the items start at their default
            // position. Any other window keeps the seeked position across setMediaItems, so this
            // must run before setMediaItems.
            resetPosition = options.seekOptions.window == -1;
            player.seekTo(options.seekOptions.window, options.seekOptions.position);
        }

        if (mediaItems.size() > 0) {

            // Stats follow only the first item's URL. Each item must have a URI, or
            // localConfiguration is null here.
            String playingUrl = mediaItems.get(0).localConfiguration.uri.toString();
            PlayerStats.createPlayerStats(context, player, assetAccess, playingUrl, playingUrl,
                    null, null, null, PlayerStats.SESSION_TYPE.DOWNLOAD);
        }

        // Media is set only after the view, listeners and stats are attached, and prepare then
        // starts loading.
        player.setMediaItems(mediaItems, resetPosition);
        player.prepare();

        return player;
    }

    private static IDrmSessionManagerOptions resolveDrmSessionOptions(PlayerConfigOptions options) {
        if(options != null && options.drmOptions != null) {
            return options;
        }

        return defaultDrmSessionManagerOptions();
    }

    private static IDrmSessionManagerOptions defaultDrmSessionManagerOptions() {
        // All-null defaults: no event listener, no key parameters, no custom provider and no
        // custom DRM HTTP factory.
        return new IDrmSessionManagerOptions() {
            @Override
            public @Nullable ExoplayerDrmSessionManager.EventListener getVirtuosoDrmEventListener() {
                return null;
            }

            @Override
            public @Nullable HashMap<String, String> getOptionKeyRequestParameters() {
                // No additional parameters are sent with DRM key requests by default.
                return null;
            }

            @Override
            public @Nullable DrmSessionManagerProvider getDrmSessionManagerProvider() {
                return null;
            }

            @Override
            public @Nullable HttpDataSource.Factory getDrmHttpDataSourceFactory() {
                return null;
            }
        };
    }

    /**
     * Returns a default IMediaSourceFactoryOptions. The default implementation uses Bandwidth
     * meter to get segment download speed for use in ABR choices and the app package name for
     * getting a httpUserAgent
     *
     * @param context
     *
     * @return default media source options implementation
     */
    private static IMediaSourceFactoryOptions defaultMediaSourceFactoryOptions(Context context) {
        return new IMediaSourceFactoryOptions() {
            @Override
            public TransferListener getTransferListener() {
                // Uses Exoplayers default bandwidth calculations.
                return getDefaultBandwidthMeter(context);
            }

            @Override
            public boolean useTransferListener() {
                return true;
            }

            @Override
            public @Nullable String getHttpUserAgent() {
                // DataSource.Factory for HTTP media will require a user agent string to be configured.
                return context.getPackageName();
            }

            @Override
            public boolean allowChunklessPreparation() {
                return true;
            }
        };
    }

    private static RenderersFactory getDefaultRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    /**
     * Each call builds a new meter, separate from any meter passed to the player builder.
     */
    private static TransferListener getDefaultBandwidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    private static String resolveUserAgent(Context context, IMediaSourceFactoryOptions options) {
        String ret = context.getPackageName();
        // A null or empty custom agent falls back to the package name. For example, "" yields the
        // package name, while "MyAgent" is used as given.
        if(options != null && !TextUtils.isEmpty(options.getHttpUserAgent())) {
            ret = options.getHttpUserAgent();
        }
        return ret;
    }

    private static TransferListener resolveTransferListener(Context context, IMediaSourceFactoryOptions options) {
        // An explicit listener always wins. With none set, a default meter is created only if
        // useTransferListener is true. Otherwise HTTP sources get no listener.
        TransferListener ret = options.getTransferListener();
        if(ret == null && options.useTransferListener()) {
            ret = getDefaultBandwidthMeter(context);
        }
        return ret;
    }

    public static boolean isVirtuosoUri(Uri uri) {
        if(uri == null) {
            return false;
        }

        boolean ret = false;
        String fullProxy = CommonUtil.getProxy();
        Uri proxyUri = fullProxy == null ? null : Uri.parse(fullProxy);
        if(proxyUri != null) {
            String proxyHost = proxyUri.getHost();
            if (proxyHost != null) {
                // equalsIgnoreCase returns false when the URI has no host, so such a URI never
                // matches the proxy.
                ret = proxyHost.equalsIgnoreCase(uri.getHost());
            }

            // Ports are compared only when the URI gives an explicit port. A URI without a port
            // matches on host alone.
            if (uri.getPort() != -1) {
                ret = ret && (proxyUri.getPort() == uri.getPort());
            }
        } else {
            String host = uri.getHost();
            if(host != null) {
                // Substring match on the host, used only when no proxy URI is available.
                ret = uri.getHost().contains("localhost") ||
                        uri.getHost().contains("127.0.0.1");
            }
        }

        return ret;
    }

    /**
     * A quick heuristic to check if the provided String is a UUID
     *
     * @param maybeUUID the String to test.
     * @return true if the String has the five dash-separated groups of a UUID.
     */
    static boolean isUUID(@NonNull String maybeUUID) {
        // Only the count of dash-separated parts is checked, not hex digits or group lengths.
        // "a-b-c-d-e" passes, and so does "a-b-c-d-e-", because split drops trailing empty
        // strings. An empty string splits into one part and fails.
        return maybeUUID.split("-").length == 5;
    }

    /**
     * Extract the UUID from the URI if present.
     *
     * @param uri Uri possibly containing a subpath that is a UUID for the Asset.
     * @return the first path segment that looks like a UUID, or null if none.
     */
    @Nullable
    public static String extractAssetUUIDFromUri(Uri uri) {
        String ret = null;
        // Returns the first UUID-like segment. For example, "/a/1-2-3-4-5/b" gives "1-2-3-4-5".
        for (String segment : uri.getPathSegments()) {
            if (isUUID(segment)) {
                ret = segment;
                break;
            }
        }
        return ret;
    }

    private static DataSource.Factory createDataSourceFactory(Context context, IMediaSourceFactoryOptions mediaSourceOptions) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(resolveUserAgent(context, mediaSourceOptions))
                .setTransferListener(resolveTransferListener(context, mediaSourceOptions));
        // DefaultDataSource handles local file, asset and content URIs itself and routes http(s)
        // to httpFactory.
        return new DefaultDataSource.Factory(context, httpFactory);
    }
}

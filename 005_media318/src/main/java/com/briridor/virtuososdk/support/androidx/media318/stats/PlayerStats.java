package com.briridor.virtuososdk.support.androidx.media318.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import com.briridor.common.data.ServerSettings;
import com.briridor.common.data.events.data.PlayStatsEventData;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.Logger;
import com.briridor.common.utility.ManifestHashCalculator;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetAccess;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.support.androidx.media318.ExoplayerUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Record playback session statistics from the ExoPlayer analytics collector.
 * <p>
 * An {@link SDKStatsListener} is attached to the player's analytics collector. When a
 * session's statistics are ready, processing is delegated to a background handler thread
 * which checks the server settings to see if data should be persisted and then creates
 * a play stats event.
 * <p>
 * Player URLs on localhost (http://localhost:&lt;port&gt;/...) indicate use of PlayAssure.
 */
public class PlayerStats {

    public enum SESSION_TYPE {STREAMING, PLAYASSURE, DOWNLOAD}

    private static final String SESSION_SHARED_PREFS = "playback_session_stats";

    private final Context context;

    private IAssetAccess assetAccess;
    private String assetUrl; // May be HLS Playlist or DASH Media Presentation URL
    private String playerUrl;
    private String manifestHash; // Calculated in background for SESSION_TYPE.STREAMING.
    private String assetId;
    private String assetUuid;

    private final SESSION_TYPE sessionType;
    private final AnalyticsCollector analyticsCollector;

    // Event data dictionary passed to createPlayStatsEvent
    private HashMap<String, Object> eventData;

    //region Background Updates
    private HandlerThread handlerThread = null;
    private Handler backgroundHandler = null;
    //endregion

    //region Playback options
    private ServerSettings serverSettings = null;
    //endregion

    /**
     * Create player stats for the specified player then wait for a session to end.
     * <p>
     * For download playback without an assetUrl the session won't be reported.
     *
     * @param context App context
     * @param player Player interface
     * @param assetAccess Optional access used to look up download asset details.
     * @param assetUrl If known, URL of the asset manifest.
     * @param playerUrl URL used by the player to access the resource.
     * @param manifestHash If known, the manifest hash.
     * @param assetId If known, the asset Id.
     * @param assetUuid If known the asset private uuid.
     * @param sessionType Requested session type; streaming from localhost is treated as PlayAssure.
     */
    public static void createPlayerStats(Context context, @NonNull Player player, @Nullable IAssetAccess assetAccess, @Nullable String assetUrl, @NonNull String playerUrl, @Nullable String manifestHash, @Nullable String assetId, @Nullable String assetUuid, SESSION_TYPE sessionType) {

        AnalyticsCollector analyticsCollector;

        // An ExoPlayer already owns a collector. Any other Player gets a new one, registered as
        // its listener and bound to the calling thread's looper, or the main looper if that thread
        // has none.
        if (player instanceof ExoPlayer) {
            analyticsCollector = ((ExoPlayer)player).getAnalyticsCollector();
        } else {
            analyticsCollector = new DefaultAnalyticsCollector(Clock.DEFAULT);
            Looper looper = Looper.myLooper();
            if (looper == null)
                looper = Looper.getMainLooper();
            analyticsCollector.setPlayer(player, looper);
            player.addListener(analyticsCollector);
        }
        SESSION_TYPE sType = sessionType;

        // Only STREAMING requests are reclassified. A missing assetUrl falls back to playerUrl, so
        // a streaming session is always reported, while DOWNLOAD without an assetUrl is not.
        if (sessionType == SESSION_TYPE.STREAMING) {
            // Check if playerUrl refers to local playAssure server to update session type.
            if (playerUrl.contains("http://localhost:"))
                sType = SESSION_TYPE.PLAYASSURE;

            if (assetUrl == null)
                assetUrl = playerUrl;
        }

        // The instance is not kept here. It stays reachable through the listener added to the
        // analytics collector.
        if (assetUrl != null)
            new PlayerStats(context, assetAccess, assetUrl, playerUrl, manifestHash, assetId, assetUuid, analyticsCollector, sType);
        else
            Logger.w("Not collecting playback stats as asset url not specified");
    }

    PlayerStats(@NonNull Context context, @Nullable IAssetAccess assetAccess, @NonNull String assetUrl, @NonNull String playerUrl, @Nullable String manifestHash, @Nullable String assetId, @Nullable String assetUuid, @NonNull AnalyticsCollector analyticsCollector, SESSION_TYPE sessionType) {

        this.context = context;
        this.assetAccess = assetAccess;
        this.assetUrl = assetUrl;
        this.playerUrl = playerUrl;
        this.analyticsCollector = analyticsCollector;
        this.manifestHash = manifestHash;
        this.assetId = assetId;
        this.assetUuid = assetUuid;
        this.sessionType = sessionType;
        this.eventData = new HashMap<>();

        // Must run before checkManifestHash and the listener setup, because both post work to
        // backgroundHandler.
        startupHandler();

        checkManifestHash();

        SDKStatsListener playbackStatsListener = new SDKStatsListener(new SDKStatsListener.Callback() {
            @Override
            public void onPlaybackStatsReady(AnalyticsListener.EventTime finalTime, @NonNull SDKPlaybackStats playbackStats, Player player) {

                // The manifest is read on the listener's thread. Only whether it is present is
                // passed to the background task.
                final Object currentManifest = player.getCurrentManifest();

                // Process the completed statistics on the handler for this object.
                backgroundHandler.post(() -> processCompletedStats(playbackStats, finalTime, currentManifest == null));
            }

            @Override
            public boolean newMediaItem(MediaItem mediaItem) {
                // The same URL means the same session, so no details are reset.
                if (mediaItem.playbackProperties.uri.toString().equals(PlayerStats.this.playerUrl))
                    return false;

                mediaItemChanged(mediaItem);
                return true;
            }

            @Override
            public void playerReleased() {
                closeHandler();
            }
        });

        analyticsCollector.addListener(playbackStatsListener);

        // Use the handler thread to populate details and restore playback stats if seen previously
        backgroundHandler.post(() -> {
            serverSettings = ISettingsRepository.getInstance(context).getServerSettings();

            SDKPlaybackStats priorStats = checkPriorSessionForUrl();
            if (priorStats != null)
                playbackStatsListener.setPreviousSessionPlaybackStats(priorStats);
        });
    }

    /**
     * Update the playback statistics event with the ExoPlayer playback statistics.
     * @param playbackStats ExoPlayer playback statistics
     * @param finalTime time at which session stopped
     * @param nullManifest true if the player had no current manifest
     */
    private void processCompletedStats(SDKPlaybackStats playbackStats, AnalyticsListener.EventTime finalTime, boolean nullManifest) {

        // serverSettings may still be null if loading returned nothing. In that case streaming
        // events are stored.
        if (sessionType == SESSION_TYPE.STREAMING && !storeStreamingSessionEvent()) {
            Logger.d("Not storing streaming results due to server settings");
            return;
        }

        // Playback without a manifest or of non-http urls does not generate play stats.
        if (nullManifest || !playerUrl.startsWith("http")) {
            Logger.d("Not storing streaming results. MP4 or local file");
            return;
        }

        checkAndUpdateDownloadAssetDetails();

        if (sessionType != SESSION_TYPE.PLAYASSURE) {
            eventData.put("play_manifest_url", assetUrl);
            if (manifestHash != null)
                eventData.put("play_manifest_hash", manifestHash);
        }

        // Session Details
        eventData.put("play_session_type", sessionType.ordinal());
        eventData.put("play_session_id", playbackStats.sessionUuid);
        if (sessionType == SESSION_TYPE.STREAMING) {
            eventData.put("play_session_finalized", 1);
        }

        eventData.put("play_start", playbackStats.getPlayStartS());
        eventData.put("play_duration", playbackStats.getUniquePlayDurationS());
        eventData.put("play_session_duration", playbackStats.getTotalPlayTimeS());
        // Integer division truncates, so 90500 ms is reported as 90.
        eventData.put("play_asset_duration", (int)(playbackStats.totalAssetDurationMs/1000));
        eventData.put("play_perc_watched", playbackStats.getAssetPlayedPercentage());
        eventData.put("play_rebuf_scrub_duration", playbackStats.getRebufferScrubDurationS());
        eventData.put("play_rebuf_scrub_count", playbackStats.getTotalRebufferCount());
        eventData.put("play_rebuf_count", playbackStats.getNaturalRebufferCount());
        eventData.put("play_rebuf_duration", playbackStats.getNaturalRebufferDurationS());
        eventData.put("play_stalled_count", playbackStats.rebufferCount);
        // Dividing by 1000. keeps fractional seconds, so 2500 ms becomes 2.5.
        eventData.put("play_stalled_duration", playbackStats.getPlaybackStateDurationMs(8)/1000.);
        eventData.put("play_stalled_times", createPlayStallTimesList(playbackStats.stallTimes));
        eventData.put("play_finished_buffering_duration", playbackStats.getPlayFinishedBufferingTime());
        eventData.put("play_finished_buffering_state", playbackStats.getPlayFinishedState());
        eventData.put("play_ttff", playbackStats.getTimeToFirstPlayback());

        if (playbackStats.trackBitrates != null)
            populateTrackInfoEventDetails(playbackStats.trackBitrates);

        eventData.put("play_player_avg_bitrate", playbackStats.getMeanVideoFormatBitrate());
        eventData.put("play_player_avg_transfer_rate", playbackStats.getMeanBandwidth());

        // Must run after populateTrackInfoEventDetails so the default only fills a missing entry.
        validateEventDetailsPriorToDispatch();

        final PlayStatsEventData streamingSessionEvent = new PlayStatsEventData(eventData);

        IEventRepository eventRepository = IEventRepository.getInstance(context);
        eventRepository.createPlayStatsEvent(streamingSessionEvent, playerUrl, assetId, assetUuid);

        // Only one prior session is ever kept. PlayAssure replaces it, and every other session
        // type removes it.
        if (sessionType == SESSION_TYPE.PLAYASSURE) {
            // Save the playback stats partially to restore them if the
            // same session is started again.
            storePriorSessionForUrl(playbackStats);
        } else {
            // Remove any loaded playback stats to prevent restoring them
            clearPriorSession();
        }
    }

    /**
     * When the opt-out flag is set, events are stored only if the percentage is strictly between 0
     * and 1. For example, 0.5 stores, while 0 or 1 does not. A registry override replaces the
     * server value unless it is empty or "-1", and an unparsable override keeps the server value.
     */
    private boolean storeStreamingSessionEvent() {

        boolean storeEvent = true;

        if (serverSettings != null && serverSettings.getPlaybackMetricsCollectionOptOut()) {
            double abPlaybackPercentage = serverSettings.getABPlaybackPercentage();

            String abPlaybackPercentageOverride = ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override");
            if (abPlaybackPercentageOverride != null && !(abPlaybackPercentageOverride.isEmpty() || abPlaybackPercentageOverride.equals("-1"))) {
                try {
                    abPlaybackPercentage = Double.parseDouble(abPlaybackPercentageOverride);
                } catch (NumberFormatException nfe) {
                    Logger.d("Failed to parse A/B Playback Percentage (" + abPlaybackPercentageOverride + "): " + nfe.getMessage());
                }
            }

            storeEvent = Double.compare(abPlaybackPercentage, 0) > 0 && Double.compare(abPlaybackPercentage, 1) < 0;
        }

        return storeEvent;
    }


    /**
     * Only streaming sessions compute a hash. On failure, manifestHash keeps its previous value,
     * which may be null or the one passed in.
     */
    private void checkManifestHash() {
        if (sessionType == SESSION_TYPE.STREAMING) {
            // Calculate hash in background
            backgroundHandler.post(() -> {
                try {
                    ManifestHashCalculator hashCalculator = new ManifestHashCalculator();
                    manifestHash = hashCalculator.calculateHashForManifestUrl(assetUrl);
                } catch (Exception e) {
                    Logger.w("Failed to calculate manifest hash on streaming session stats");
                }
            });
        }
    }


    /**
     * Returns the stall times as a comma delimited string.
     *
     * @param stalledTimes Stall times. May be empty.
     * @return String list of stall times.
     */
    String createPlayStallTimesList(List<Long> stalledTimes) {

        // An empty list yields an empty string. Values are joined without spaces, for example
        // "1200,5300".
        StringBuffer sb = new StringBuffer();
        boolean handledFirst = false;
        for (Long stallTime : stalledTimes) {
            if (handledFirst)
                sb.append(",");
            sb.append(stallTime.toString());
            handledFirst = true;
        }

        return sb.toString();
    }

    /**
     * The update runs 500 ms later on the handler. Clearing the asset fields makes a download
     * session resolve them again from the new player URL.
     */
    void mediaItemChanged(final MediaItem mediaItem) {

        // Delegate the update to the background handler
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String newUrl = mediaItem.localConfiguration.uri.toString();
                playerUrl = newUrl;
                assetUrl = sessionType == SESSION_TYPE.DOWNLOAD ? null : newUrl;
                assetId = null;
                assetUuid = null;
                manifestHash = null;

                // Clear the manifest hash and start a new calc
                checkManifestHash();
            }
        } , 500);
    }

    /**
     * The list follows the set's iteration order, for example "800000,1500000". Values are written
     * as longs.
     */
    void populateTrackInfoEventDetails(@NonNull Set<Integer> trackBitrates) {

        // Information on bitrates available as a comma delimited list.
        boolean handledFirst = false;

        StringBuffer bitrateString = new StringBuffer();

        for (Integer bitrateL : trackBitrates) {
            long bitrate = bitrateL.intValue();

            if (handledFirst) {
                bitrateString.append(",");
            }

            handledFirst = true;
            bitrateString.append(bitrate);
        }

        eventData.put("play_player_available_bitrates", bitrateString.toString());
    }


    /**
     * Checks if asset details need to be updated for Download Asset playback
     */
    void checkAndUpdateDownloadAssetDetails() {

        // Missing details are looked up from the downloaded asset identified by the
        // virtuoso playback uri.

        if (sessionType != SESSION_TYPE.DOWNLOAD)
            return;

        // The lookup is skipped only when assetId is known and assetUrl is known and differs from
        // playerUrl. An assetUrl equal to playerUrl is treated as unresolved.
        if ((assetUrl != null && !assetUrl.equals(playerUrl)) && assetId != null)
            return;

        Logger.d("Trying to determine missing asset details for download playback stats");

        if (assetAccess == null) {
            Logger.w("Trying to determine missing asset details for download playback but asset access is not set.");
            return;
        }

        Uri itemPlayUri = Uri.parse(playerUrl);
        if (!ExoplayerUtils.isVirtuosoUri(itemPlayUri)) {
            Logger.w("Cannot retrieve asset details for player stats: playback uri is not a virtuoso uri.");
            return;
        }

        final String assetUUID = ExoplayerUtils.extractAssetUUIDFromUri(itemPlayUri);
        if (assetUUID == null) {
            Logger.w("Cannot retrieve asset details for player stats: playback uri does not contain uuid: " + playerUrl);
            return;
        }

        // Every failed step below logs and returns, leaving the existing details in place.
        final IIdentifier asset = assetAccess.get(assetUUID);
        if (asset == null) {
            Logger.w("Cannot retrieve asset details for player stats: asset with uuid cannot be found: " + assetUUID);
            return;
        }

        // We have the asset UUID
        assetUuid = assetUUID;

        // Extract asset url and Id from the asset details
        if (asset instanceof IAsset) {
            // The id and URL are overwritten only for IAsset instances. Otherwise earlier values
            // remain.
            assetId = ((IAsset)asset).getAssetId();
            assetUrl = ((IAsset)asset).getAssetURL();
        }

        // The manifest hash is taken from the stored asset rather than computed, since only
        // streaming sessions compute it.
        if (asset instanceof IEngVAsset)
            manifestHash = ((IEngVAsset)asset).getManifestHash();
    }


    /**
     * When no track bitrates were reported, "0" is sent.
     */
    void validateEventDetailsPriorToDispatch() {

        // Add defaults for undefined values
        if (!eventData.containsKey("play_player_available_bitrates"))
            eventData.put("play_player_available_bitrates", "0");
    }

    //region Handling of abandoned sessions
    void storePriorSessionForUrl(SDKPlaybackStats stats) {

        // clear() drops any earlier entry, so at most one session is stored. The
        // SESSION_SHARED_PREFS key holds the asset URL, and that URL is the key of the JSON.
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<SDKPlaybackStats> moshiMapAdapter = moshi.adapter(SDKPlaybackStats.class);

        String jsonValue = moshiMapAdapter.toJson(stats);
        if (!TextUtils.isEmpty(jsonValue)) {
            prefs.edit()
                    .clear()
                    .putString(SESSION_SHARED_PREFS, assetUrl)
                    .putString(assetUrl, jsonValue)
                    .apply();
        } else {
            Logger.w("Failed to store partial playback stats");
        }
    }

    void clearPriorSession() {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .clear()
                .apply();
    }

    SDKPlaybackStats checkPriorSessionForUrl() {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);

        String prefsAssetVal = prefs.getString(SESSION_SHARED_PREFS, null);
        // Stats are restored only when the stored URL matches this assetUrl. Missing or unparsable
        // JSON returns null.
        if (prefsAssetVal == null || !assetUrl.equals(prefsAssetVal))
            return null;

        String statsJson = prefs.getString(prefsAssetVal, null);
        if (statsJson != null) {
            try {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<SDKPlaybackStats> moshiMapAdapter = moshi.adapter(SDKPlaybackStats.class);
                SDKPlaybackStats previousStats = moshiMapAdapter.fromJson(statsJson);
                return previousStats;
            } catch (IOException ioe) {
                // Failed to parse stored stats
            }
        }

        return null;
    }
    //endregion

    //region Handler thread
    private synchronized void startupHandler() {
        // Creates the thread at most once per instance. Every post in this class relies on
        // backgroundHandler being set here.
        if (backgroundHandler == null) {
            handlerThread = new HandlerThread("PlayStatsBackgroundUpdates");
            try {
                handlerThread.start();
            } catch (IllegalStateException ise) {
                Logger.e("Failed to start message handler thread on player stats.");
            }
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    private synchronized void closeHandler() {
        final HandlerThread thread = handlerThread;
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    thread.quit();
                } catch (Exception ignored) {
                }
            }
        }, 50);
        backgroundHandler = null;
        handlerThread = null;
    }
    //endregion
}

package com.briridor.virtuososdk.support.exoplayer216.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.Clock;
import com.briridor.common.data.ServerSettings;
import com.briridor.common.data.events.data.PlayStatsEventData;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.repository.interfaces.ISettingsRepository;
import com.briridor.common.utility.Logger;
import com.briridor.common.utility.ManifestHashCalculator;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PlayerStats {

    /**
     * The same string names the prefs file and the key holding the owner asset URL.
     */
    private static final String SESSION_SHARED_PREFS = "playback_session_stats";

    /**
     * The type of session to be recorded.
     */
    public enum SESSION_TYPE {
        /**
         * This is a streaming session
         */
        STREAMING,

        /**
         * This is a streaming session of a Play Assure Offline asset.
         */
        PLAYASSURE,

        /**
         * This is a session that plays a downloaded asset
         */
        DOWNLOAD
    }

    private HandlerThread handlerThread = null;
    private Handler backgroundHandler = null;
    private ServerSettings serverSettings = null;

    private final Context context;
    private final String assetUrl;
    private final String playerUrl;
    private final AnalyticsCollector analyticsCollector;
    private final SESSION_TYPE sessionType;

    private String manifestHash;
    private final String assetId;
    private final String assetUuid;

    /**
     * This map is reused for every completed session of this instance. Keys from an earlier
     * session stay in it unless a later session overwrites them.
     */
    private HashMap<String, Object> eventData;


    /**
     * Static method to create PlayerStats - creating stats this way
     * allows this method to handle version differences in the SDK when used against
     * different versions of the player.
     * @param context Application context used to access the SDK data source
     * @param player Player instance to attach this client to.
     * @param assetUrl The asset url initialized
     * @param playerUrl The URL used by the player for playback.
     * @param manifestHash This is a hash of the manifest used by the server for this asset. If null (not Play Assure playback) SDK will attempt
     *                     to calculate the hash on first play which may affect peformance
     * @param assetId If this is a Play Assure asset then this is the asset ID used to reference the asset and generate events on first play.
     *                May be null
     * @param assetUuid If this is a Play Assure asset then this is the asset UUID used to reference the asset.
     *                 May be null
     * @param sessionType The session type to record
     */
    public static void createPlayerStats(Context context, @NonNull Player player, @Nullable String assetUrl, @NonNull String playerUrl, @Nullable String manifestHash, @Nullable String assetId, @Nullable String assetUuid, SESSION_TYPE sessionType) {
        AnalyticsCollector ac;
        if (player instanceof ExoPlayer) {
            ac = ((ExoPlayer) player).getAnalyticsCollector();
        } else {
            // Players that are not ExoPlayer get their own collector. It is bound to the calling
            // thread's looper, or the main looper if that thread has none, and registered as a
            // player listener so it receives events.
            AnalyticsCollector collector = new AnalyticsCollector(Clock.DEFAULT);
            Looper myLooper = Looper.myLooper();
            if (null == myLooper) {
                myLooper = Looper.getMainLooper();
            }
            collector.setPlayer(player, myLooper);
            player.addListener(collector);
            ac = collector;
        }

        //update the type in case streaming is actually local host
        SESSION_TYPE type = sessionType;
        if (sessionType == SESSION_TYPE.STREAMING) {
            // A localhost player URL is recorded as PLAYASSURE even when STREAMING was requested.
            if (playerUrl.contains("http://localhost:")) {
                type = SESSION_TYPE.PLAYASSURE;
            }
            // The playerUrl fallback applies only to STREAMING. For other types, a null assetUrl
            // means no stats are collected.
            if (assetUrl == null) {
                assetUrl = playerUrl;
            }
        }
        if (assetUrl != null) {
            // The instance is not returned. It stays reachable through the listener registered on
            // the collector.
            new PlayerStats(context, assetUrl, playerUrl, manifestHash, assetId, assetUuid, ac, type);
        } else {
            Logger.w("Not collecting playback stats as asset url not specified");
        }
    }

    /**
     * Constructor responsible for initializing a new PlayStats Listener
     * @param context Application context used to access the SDK data source
     * @param assetUrl The asset url initialized
     * @param playerUrl The URL used by the player for playback.
     * @param manifestHash This is a hash of the manifest used by the server for this asset. If null (not Play Assure playback) SDK will attempt
     *                     to calculate the hash on first play which may affect peformance
     * @param assetId If this is a Play Assure asset then this is the asset ID used to reference the asset and generate events on first play.
     *                May be null
     * @param assetUuid If this is a Play Assure asset then this is the asset UUID used to reference the asset.
     *                 May be null
     * @param analyticsCollector  AnalyticsCollector from the player
     * @param sessionType The type of session to record
     */
    PlayerStats(@NonNull Context context, @NonNull String assetUrl, @NonNull String playerUrl, @Nullable String manifestHash, @Nullable String assetId, @Nullable String assetUuid,
                @NonNull AnalyticsCollector analyticsCollector, SESSION_TYPE sessionType) {
        this.context = context;
        this.assetUrl = assetUrl;
        this.playerUrl = playerUrl;
        this.analyticsCollector = analyticsCollector;
        this.manifestHash = manifestHash;
        this.assetId = assetId;
        this.assetUuid = assetUuid;
        this.sessionType = sessionType;
        eventData = new HashMap<>();

        //create our thread
        startupHandler();

        populateBasicAssetEventDetails();

        SDKStatsListener playbackStatsListener = new SDKStatsListener(new SDKStatsListener.Callback() {
            @Override
            public void onPlaybackStatsReady(AnalyticsListener.EventTime eventTime, SDKPlaybackStats playbackStats, Player player) {
                Object manifest = player.getCurrentManifest();
                //posting to handler as may be called from main thread
                backgroundHandler.post(() -> processCompletedStats(playbackStats, eventTime, manifest == null));
            }

            @Override
            public boolean newMediaItem(MediaItem mediaItem) {
                // Returns false when the item is the URL already tracked. Only a different URL
                // reaches mediaItemChanged.
                if (mediaItem.playbackProperties.uri.toString().equals(playerUrl)) {
                    return false;
                }
                mediaItemChanged(mediaItem);
                return true;
            }

            @Override
            public void playerReleased() {
                closeHandler();
            }
        });

        analyticsCollector.addListener(playbackStatsListener);

        //checking settings and prior session details on the background thread.
        backgroundHandler.post(() -> {
            serverSettings = ISettingsRepository.getInstance(context).getServerSettings();
            SDKPlaybackStats priorStats =  checkPriorSessionForUrl();
            if (priorStats != null) {
                playbackStatsListener.setPreviousSessionPlaybackStats(priorStats);
            }
        });
    }

    /**
     * Process stats on background thread to remove impact on player
     * @param playbackStats Fully references stats from Exoplayer
     * @param eventTime The time in exoplayer media extracted from the event that generated this completion event.
     */
    private void processCompletedStats(SDKPlaybackStats playbackStats, AnalyticsListener.EventTime eventTime, boolean nullManifest) {
        if (sessionType == SESSION_TYPE.STREAMING) {
            if (!storeStreamingSessionEvent()) {
                Logger.d("Not storing streaming results due to server settings");
                return;
            }
        }

        //check if it is non local so we ignore cases of mp4 download or local file play.
        if (nullManifest || !playerUrl.startsWith("http")) {
            Logger.d("Not storing streaming results. MP4 or local file");
            return;
        }

        eventData.put("play_session_id", playbackStats.sessionUuid);
        if (sessionType == SESSION_TYPE.STREAMING || sessionType == SESSION_TYPE.DOWNLOAD) {
            eventData.put("play_session_finalized", 1);
        }
        eventData.put("play_start", playbackStats.getPlayStartS());
        eventData.put("play_duration", playbackStats.getUniquePlayDurationS());
        eventData.put("play_session_duration", playbackStats.getTotalPlayTimeS());
        // Truncates to whole seconds. For example, 125,999 ms becomes 125.
        eventData.put("play_asset_duration", (int)(playbackStats.totalAssetDurationMs / 1000));
        eventData.put("play_perc_watched", playbackStats.getAssetPlayedPercentage());
        eventData.put("play_rebuf_scrub_duration", playbackStats.getRebufferScrubDurationS());
        eventData.put("play_rebuf_scrub_count", playbackStats.getTotalRebufferCount());
        eventData.put("play_rebuf_scrub_ratio", playbackStats.getRebufferScrubRatio());
        eventData.put("play_rebuf_count", playbackStats.getNaturalRebufferCount());
        eventData.put("play_rebuf_duration", playbackStats.getNaturalRebufferDurationS());
        eventData.put("play_rebuf_ratio", playbackStats.getNaturalRebufferRatio());
        eventData.put("play_stalled_count", playbackStats.rebufferCount);
        // Dividing by 1000.0 keeps fractional seconds, so 2,500 ms becomes 2.5.
        eventData.put("play_stalled_duration", playbackStats.getPlaybackStateDurationMs(8)/1000.0);
        // For example, [1200, 350] becomes "1200,350". An empty list gives "".
        eventData.put("play_stalled_times", createPlayStallTimesList(playbackStats.stallTimes));
        eventData.put("play_finished_buffering_duration", playbackStats.getPlayFinishedBufferingTime());
        eventData.put("play_finished_buffering_state", playbackStats.getPlayFinishedState());
        eventData.put("play_ttff", playbackStats.getTimeToFirstPlayback());

        // When bitrates are null the key may be absent. validateEventDetailsPriorToDispatch then
        // fills it with "0".
        if (playbackStats.trackBitrates != null) {
            populateTrackInfoEventDetails(playbackStats.trackBitrates);
        }
        eventData.put("play_player_avg_bitrate", playbackStats.getMeanVideoFormatBitrate());
        eventData.put("play_player_avg_transfer_rate", playbackStats.getMeanBandwidth());

        validateEventDetailsPriorToDispatch();

        PlayStatsEventData eventRow = new PlayStatsEventData(eventData);
        IEventRepository repo = IEventRepository.getInstance(context);

        repo.createPlayStatsEvent(eventRow, playerUrl, assetId, assetUuid);

        // PLAYASSURE sessions are not marked finalized. Their stats are persisted so a later
        // PlayerStats for the same asset URL can resume them through checkPriorSessionForUrl.
        if (sessionType == SESSION_TYPE.PLAYASSURE) {
            storePriorSessionForUrl(playbackStats);
        } else {
            // This clears the whole prefs file, so any PLAYASSURE partial session saved earlier,
            // even for another asset, is lost.
            clearPriorSession();
        }
    }

    private boolean storeStreamingSessionEvent() {
        boolean store = true;
        // serverSettings stays null until the constructor's background task has loaded it.
        // Sessions finishing before then are stored without any opt-out check.
        if (serverSettings != null) {
            if (serverSettings.getPlaybackMetricsCollectionOptOut()) {
                double abPlaybackPercentage = serverSettings.getABPlaybackPercentage();
                String abPlaybackPercentageKey = ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override");
                // An empty override or "-1" means no override. If the value cannot be parsed, the
                // server's percentage is kept.
                if (abPlaybackPercentageKey != null && !abPlaybackPercentageKey.isEmpty() && !abPlaybackPercentageKey.equals("-1")) {
                    try {
                        abPlaybackPercentage = Double.parseDouble(abPlaybackPercentageKey);
                    } catch (NumberFormatException e) {
                        Logger.d("Failed to parse A/B Playback Percentage ($abPlaybackPercentageOverride): " + e.getMessage());
                    }
                }

                // Streaming events are stored only when the percentage is strictly between 0 and
                // 1. For example, 0.25 stores, while 0, 1 or 1.5 do not. Double.compare orders NaN
                // above every value, so NaN also does not store.
                store = !(Double.compare(abPlaybackPercentage, 0.0) <= 0 || Double.compare(abPlaybackPercentage, 1.0) >= 0);
            }
        }
        return store;
    }

    /**
     * Create or retrieve at runtime all basic asset details. The manifest hash is calculated off the main thread.
     */
    private void populateBasicAssetEventDetails() {
        // PLAYASSURE sessions carry no manifest URL or hash in the event.
        if (sessionType != SESSION_TYPE.PLAYASSURE) {
            eventData.put("play_manifest_url", assetUrl);
            if (manifestHash != null) {
                eventData.put("play_manifest_hash", manifestHash);
            } else {
                // This posted task writes the hash into eventData from the background thread.
                backgroundHandler.post(() -> {
                    ManifestHashCalculator calculator = new ManifestHashCalculator();
                    manifestHash = calculator.calculateHashForManifestUrl(assetUrl);
                    eventData.put("play_manifest_hash", manifestHash);
                });
            }
        }
        // The ordinal is sent as-is: STREAMING 0, PLAYASSURE 1, DOWNLOAD 2. Reordering the enum
        // changes the recorded values.
        eventData.put("play_session_type", sessionType.ordinal());
    }

    /**
     * Method used to generate the string for the stall lengths list in the event which is a comma
     * separated list in the same order as the rebuffer count
     * @param stalledTimes    List of long stall times in ms
     * @return String representation of the stall times
     */
    String createPlayStallTimesList(List<Long> stalledTimes) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (Long time : stalledTimes) {
            if (!first) {
                sb.append(",");
            }
            sb.append(time.toString());
            first = false;
        }
        return sb.toString();
    }

    /**
     * Called when the Media Item/URL changes for the given player. This will either be when we start or when
     * change occurs which can happen before a the playbackStatsListener callback is called.
     * @param mediaItem The new media item to play from the player.
     */
    void mediaItemChanged(MediaItem mediaItem) {
        //override in subclass if needed
    }

    /**
     * Generates bitrate availability data unique to the player as a comma separated list.
     * Can be overriden in a subclass if further customization needed.
     */
    void populateTrackInfoEventDetails(@NonNull Set<Integer> bitrates) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        // The list follows the Set's own iteration order. An empty set gives "".
        for(Integer key: bitrates) {
            long b = key.longValue();
            if (!first) {
                sb.append(",");
            }
            first = false;
            sb.append(b);
        }
        eventData.put("play_player_available_bitrates", sb.toString());
    }

    /**
     * Single point of final edit prior to storing event.
     */
    void validateEventDetailsPriorToDispatch() {
        // Guarantees the bitrates key is always present in the stored event.
        if (!eventData.containsKey("play_player_available_bitrates")) {
            eventData.put("play_player_available_bitrates", "0");
        }
    }


    /**
     * Store the previous session details in this assets entry in prefs
     * @param stats The completed stats to store
     */
    void storePriorSessionForUrl(SDKPlaybackStats stats) {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<SDKPlaybackStats> moshiMapAdapter = moshi.adapter(SDKPlaybackStats.class);
        String json = moshiMapAdapter.toJson(stats);
        if (!TextUtils.isEmpty(json)) {
            // Only one asset's partial session is ever kept. The clear drops any other asset's
            // entry. The SESSION_SHARED_PREFS key then records which asset URL owns the JSON,
            // which is stored under that URL as the key.
            prefs.edit().clear().putString(SESSION_SHARED_PREFS, assetUrl).putString(assetUrl, json).apply();
        } else {
            Logger.w("Failed to store partial playback stats");
        }

    }

    /**
     * Clear this session details as the session is complete
     */
    void clearPriorSession() {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Checks if there is a prior session for this asset and returns it if so. Returns null if none
     * @return SDKPlaybackStats of prior session or null
     */
    SDKPlaybackStats checkPriorSessionForUrl() {
        SharedPreferences prefs = context.getSharedPreferences(SESSION_SHARED_PREFS, Context.MODE_PRIVATE);
        String prefsAssetVal = prefs.getString(SESSION_SHARED_PREFS, null);
        // Prior stats are returned only when the stored owner URL equals this assetUrl. A parse
        // failure is treated as no prior session.
        if (prefsAssetVal != null && assetUrl.equals(prefsAssetVal)){

            String statsJson = prefs.getString(prefsAssetVal, null);
            if (statsJson != null) {
                try {
                    //take the string and deserialize back to stats so we can update existing session stats.
                    Moshi moshi = new Moshi.Builder().build();
                    JsonAdapter<SDKPlaybackStats> moshiMapAdapter = moshi.adapter(SDKPlaybackStats.class);
                    SDKPlaybackStats previousStats = moshiMapAdapter.fromJson(statsJson);
                    return previousStats;
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // region BACKGROUND THREAD
    private synchronized void startupHandler() {
        // Creates the thread and handler only once per instance.
        if (backgroundHandler == null) {
            handlerThread = new HandlerThread("PlayStatsBackgroundUpdates");
            try {
                handlerThread.start();
            }catch(IllegalStateException ise) {
                Logger.e("Failed to start message handler thread on player stats.");
            }
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    private synchronized void closeHandler() {
        // The quit runs on the handler's own thread, after work already queued ahead of it.
        final HandlerThread thread = handlerThread;
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    thread.quit();
                } catch(Exception ignore) {
                    //nothing to do
                }
            }

        }, 50);
        // The fields are cleared at once, while the delayed quit still holds its own references to
        // the handler and thread.
        backgroundHandler = null;
        handlerThread = null;
    }
    // endregion
}

/*
 * Turns media3 analytics callbacks into per-session playback statistics, one PlaybackStatsTracker
 * per session created by a DefaultPlaybackSessionManager. Callbacks that carry data
 * (discontinuities, load and DRM errors, bandwidth, downstream format, video size, tracks, media
 * item) only store values in fields. onEvents then updates the sessions for the batch and gives
 * each tracker those stored values only when the matching event belongs to its session, after
 * which it clears the pending discontinuity and format. When a session finishes, its tracker
 * builds final stats that are merged into finishedPlaybackStats and handed to the Callback
 * together with the last seen player.
 */
package com.briridor.virtuososdk.support.androidx.media318.stats;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager;
import androidx.media3.exoplayer.analytics.PlaybackSessionManager;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;

import com.briridor.common.utility.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The session lifecycle methods below are driven by this class's own sessionManager, which is only
 * updated from onEvents (maybeAddSessions and finishAllSessions), so trackers are created and
 * finished inside that method.
 */
class SDKStatsListener implements AnalyticsListener, PlaybackSessionManager.Listener {

    /**
     * Receives the merged stats when a session ends, a notice after the player is released, and
     * each new media item; the boolean returned by newMediaItem is not used here.
     */
    public interface Callback {
        void onPlaybackStatsReady(EventTime eventTime, SDKPlaybackStats playbackStats, Player mCurrentPlayer);

        void playerReleased();

        boolean newMediaItem(MediaItem item);
    }

    private final Callback callback;
    private final PlaybackSessionManager sessionManager;
    /**
     * One tracker per live session id: put in onSessionCreated, removed in onSessionFinished, and
     * iterated by onEvents for every batch.
     */
    private final Map<String, PlaybackStatsTracker> playbackStatsTrackers;
    /**
     * The EventTime at which each session was created, kept so that onPlaybackStatsReady receives
     * the session's start time rather than the time it finished.
     */
    private final Map<String, EventTime> sessionStartEventTimes;
    /**
     * Reused by findBestEventTime: getPeriodByUid fills it, and its durationUs and position in
     * window are read right after, before anything else can overwrite it.
     */
    private final Timeline.Period period;

    /**
     * Latest load or DRM error; it is never cleared, but a tracker only sees it when its own batch
     * contains a load or DRM error event for that session.
     */
    @Nullable private Exception nonFatalException;
    /**
     * Accumulated stats: seeded either by setPreviousSessionPlaybackStats or by the first finished
     * session, then replaced by the merge result after each finished session. Its sessionUuid is
     * reused for every stats object built later.
     */
    private SDKPlaybackStats finishedPlaybackStats;
    /**
     * Session that was active when the first discontinuity of the current batch arrived; onEvents
     * resets it to null at the end of each batch, so only the first discontinuity per batch is
     * kept.
     */
    @Nullable private String discontinuityFromSession;
    /**
     * Position before that first discontinuity, used as the leaving session's final or seek-start
     * position.
     */
    private long discontinuityFromPositionMs;
    /**
     * Reason of the latest discontinuity, overwritten each time and given to the session manager
     * in maybeAddSessions.
     */
    private int discontinuityReason;
    /**
     * Totals from the latest bandwidth estimate only; they are overwritten here, and the trackers
     * add them to their own sums.
     */
    private long bandwidthTimeMs;
    private long bandwidthBytes;
    /**
     * Latest video (or default track type) downstream format, cleared after each batch so a
     * tracker receives it only in the batch where it changed.
     */
    @Nullable private Format videoFormat;
    /**
     * Starts as VideoSize.UNKNOWN and keeps its last value across batches, unlike videoFormat.
     */
    @Nullable private VideoSize videoSize;
    /**
     * Sorted set of video track bitrates, null until the first tracks change builds it and never
     * rebuilt afterwards.
     */
    private TreeSet<Integer> trackBitrates = null;

    public SDKStatsListener(Callback callback) {
        this.callback = callback;
        sessionManager = new DefaultPlaybackSessionManager();
        playbackStatsTrackers = new HashMap<>();
        sessionStartEventTimes = new HashMap<>();
        period = new Timeline.Period();

        // Registering this listener is what makes the session manager call onSessionCreated,
        // onSessionActive, onAdPlaybackStarted and onSessionFinished here.
        sessionManager.setListener(this);
        videoSize = VideoSize.UNKNOWN;
    }

    /**
     * Updated at the start of every onEvents call and passed to onPlaybackStatsReady when a
     * session finishes.
     */
    Player currentPlayer = null;
    /**
     * Last item reported by onMediaItemTransition; it is not cleared, so the callback is offered
     * the newest item whenever a batch contains a transition event.
     */
    MediaItem newPlaybackItem = null;

    /**
     * Accepts earlier stats only while none are held: returns true after storing them, otherwise
     * logs a warning, keeps the existing stats and returns false.
     */
    public boolean setPreviousSessionPlaybackStats(SDKPlaybackStats stat) {
        boolean ret = false;
        if (finishedPlaybackStats == null) {
            finishedPlaybackStats = stat;
            ret = true;
        } else
            Logger.w("Cannot over write existing playback stats!");
        return ret;
    }

    /**
     * Interim stats for the active session, or null when there is no active session or no tracker
     * for it. build(false) adds the time spent in the current state up to now on a copy of the
     * durations; it also records format time up to now and, while playing, appends an estimated
     * media time entry to the tracker's own history.
     */
    @Nullable
    public SDKPlaybackStats getPlaybackStats() {
        @Nullable String activeSessionId = sessionManager.getActiveSessionId();
        PlaybackStatsTracker activePlaybackStatsTracker =
                activeSessionId == null ? null : playbackStatsTrackers.get(activeSessionId);
        return activePlaybackStatsTracker == null
                ? null
                : activePlaybackStatsTracker.build(false, trackBitrates,
                finishedPlaybackStats != null ? finishedPlaybackStats.sessionUuid : null);
    }

    // PlaybackSessionManager.Listener implementation

    @Override
    public void onSessionCreated(EventTime eventTime, String sessionId) {
        // A new tracker starts in NOT_STARTED at this event's realtime, so time until the first
        // state change counts as NOT_STARTED.
        PlaybackStatsTracker tracker = new PlaybackStatsTracker(eventTime);
        playbackStatsTrackers.put(sessionId, tracker);
        sessionStartEventTimes.put(sessionId, eventTime);
    }

    /**
     * Marks the session as foreground; until then resolveNewPlaybackState reports only
     * NOT_STARTED, JOINING_BACKGROUND or FAILED for it.
     */
    @Override
    public void onSessionActive(EventTime eventTime, String sessionId) {
        PlaybackStatsTracker tracker = playbackStatsTrackers.get(sessionId);
        if (tracker != null) {
            tracker.onForeground();
        }
    }

    /**
     * The content session stays INTERRUPTED_BY_AD until its tracker sees the player IDLE or ENDED
     * or a discontinuity belonging to it.
     */
    @Override
    public void onAdPlaybackStarted(EventTime eventTime, String contentSessionId, String adSessionId) {
        PlaybackStatsTracker tracker = playbackStatsTrackers.get(contentSessionId);
        if (tracker != null) {
            tracker.onInterruptedByAd();
        }
    }

    @Override
    public void onSessionFinished(
            EventTime eventTime, String sessionId, boolean automaticTransitionToNextPlayback) {
        // The tracker and its start time leave the maps together, so later batches no longer visit
        // this session.
        PlaybackStatsTracker tracker = playbackStatsTrackers.remove(sessionId);
        EventTime startEventTime = sessionStartEventTimes.remove(sessionId);
        // If the pending discontinuity left this session, for example a seek from session A into
        // session B, A ends at the position before the jump; otherwise the position is unknown and
        // the tracker extrapolates it.
        long finalPositionMs =
                sessionId.equals(discontinuityFromSession)
                        ? discontinuityFromPositionMs
                        : C.TIME_UNSET;
        // onFinished must come before build(true), because build(true) does not add the open
        // state's time itself and relies on the final state change having done so.
        tracker.onFinished(eventTime, automaticTransitionToNextPlayback, finalPositionMs);
        SDKPlaybackStats playbackStats = tracker.build(true, trackBitrates,
                finishedPlaybackStats != null ? finishedPlaybackStats.sessionUuid : null);
        // The merge result replaces the held stats and is what the callback receives, so each
        // callback carries the stats combined so far.
        finishedPlaybackStats = SDKPlaybackStats.merge(finishedPlaybackStats, playbackStats);
        if (callback != null) {
            callback.onPlaybackStatsReady(startEventTime, finishedPlaybackStats, currentPlayer);
        }
    }

    // AnalyticsListener implementation

    @Override
    public void onPositionDiscontinuity(
            EventTime eventTime,
            Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition,
            int reason) {
        // Only the first discontinuity of a batch is recorded; the later ones are covered by the
        // reset at the end of onEvents.
        if (discontinuityFromSession == null) {
            discontinuityFromSession = sessionManager.getActiveSessionId();
            discontinuityFromPositionMs = oldPosition.positionMs;
        }
        // Always overwritten, so maybeAddSessions passes the reason of the last discontinuity in
        // the batch.
        discontinuityReason = reason;
    }

    @Override
    public void onLoadError(
            EventTime eventTime,
            LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData,
            IOException error,
            boolean wasCanceled) {
        // Only stored here; onEvents decides which session it belongs to by the load error event's
        // time.
        nonFatalException = error;
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        nonFatalException = error;
    }

    @Override
    public void onBandwidthEstimate(
            EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Overwritten, not summed: each estimate reports totals since the previous one, and the
        // trackers do the summing.
        bandwidthTimeMs = totalLoadTimeMs;
        bandwidthBytes = totalBytesLoaded;
    }

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        // Loads with the default track type count as video too; other track types such as audio
        // are ignored.
        if (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO
                || mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT) {
            videoFormat = mediaLoadData.trackFormat;
        }
    }

    @Override
    public  void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    @Override
    public void onPlaybackStateChanged(
            EventTime eventTime, int state) {
        // Only logs; the playback state that counts is read from the player in the trackers'
        // onEvents.
        Logger.d("Changed to state: " + state + " at time "+eventTime.currentPlaybackPositionMs);
    }

    @Override
    public void onTracksChanged(EventTime eventTime,
                                Tracks trackGroups)  {
        // Built only on the first tracks change; later changes, even for new items, keep the first
        // set. Only formats with both width and height count, with averageBitrate preferred over
        // bitrate. Example: one track with averageBitrate 800000, another with only bitrate
        // 1200000, and an audio track without height give {800000, 1200000}.
        if (trackBitrates == null) {
            // Ascending integer order; the set also drops repeated bitrates.
            trackBitrates = new TreeSet<>((o1, o2) -> o1 - o2);
            for (int i = 0; i < trackGroups.getGroups().size(); i++) {
                Tracks.Group group = trackGroups.getGroups().get(i);
                for (int j = 0; j < group.length; j++) {
                    Format f = group.getTrackFormat(j);
                    if (f.height != Format.NO_VALUE && f.width != Format.NO_VALUE) {
                        if (f.averageBitrate != Format.NO_VALUE)
                            trackBitrates.add(f.averageBitrate);
                        else if (f.bitrate != Format.NO_VALUE)
                            trackBitrates.add(f.bitrate);
                    }
                }
            }
        }

    }

    @Override
    public void onMediaItemTransition(@NonNull EventTime eventTime, @Nullable MediaItem mediaItem, int reason) {
        // Stored for the media item transition event that onEvents handles later in the same
        // batch.
        newPlaybackItem = mediaItem;
    }

    @Override
    public void onEvents(Player player, Events events) {
        // Stored before the empty check so onSessionFinished always has the latest player.
        currentPlayer = player;
        // An empty batch returns without touching sessions, and it also leaves the pending
        // discontinuity and format in place.
        if (events.size() == 0)
            return;

        // Must run before the loop, so sessions created by this batch already have trackers and
        // sessions the batch finishes are already removed.
        maybeAddSessions(events);
        for (String session : playbackStatsTrackers.keySet()) {
            Pair<EventTime, Boolean> eventTimeAndBelongsToPlayback =
                    findBestEventTime(events, session);
            PlaybackStatsTracker tracker = playbackStatsTrackers.get(session);

            // Each flag is true only when the event is in the batch and its EventTime belongs to
            // this session, so values stored by the callbacks reach only the tracker that owns
            // them.
            boolean hasDiscontinuityToPlayback =
                    hasEvent(events, session, EVENT_POSITION_DISCONTINUITY);
            boolean startedLoading = hasEvent(events, session, EVENT_LOAD_STARTED);
            boolean hasFatalError = hasEvent(events, session, EVENT_PLAYER_ERROR);
            boolean hasNonFatalException = hasEvent(events, session, EVENT_LOAD_ERROR)
                                            || hasEvent(events, session, EVENT_DRM_SESSION_MANAGER_ERROR);
            boolean hasBandwidthData = hasEvent(events, session, EVENT_BANDWIDTH_ESTIMATE);
            boolean hasFormatData = hasEvent(events, session, EVENT_DOWNSTREAM_FORMAT_CHANGED);
            boolean hasVideoSize = hasEvent(events, session, EVENT_VIDEO_SIZE_CHANGED);
            boolean hasTimelineEvent = hasEvent(events, session, EVENT_TIMELINE_CHANGED);

            // Bandwidth is passed as 0 when this session had no estimate, which leaves the
            // tracker's totals unchanged.
            tracker.onEvents(
                    player,
                    eventTimeAndBelongsToPlayback.first,
                    eventTimeAndBelongsToPlayback.second,
                    session.equals(discontinuityFromSession) ? discontinuityFromPositionMs : C.TIME_UNSET,
                    hasDiscontinuityToPlayback,
                    startedLoading,
                    hasFatalError ? player.getPlayerError() : null,
                    hasNonFatalException ? nonFatalException : null,
                    hasBandwidthData ? bandwidthTimeMs : 0,
                    hasBandwidthData ? bandwidthBytes : 0,
                    hasFormatData ? videoFormat : null,
                    hasTimelineEvent ? events.getEventTime(EVENT_TIMELINE_CHANGED) : null,
                    hasVideoSize ? videoSize : null);
        }
        // Reset after all trackers have seen the batch, so the next batch records a new first
        // discontinuity and the format is passed on only once.
        discontinuityFromSession = null;
        videoFormat = null;
        // The callback is told about the new item only when the transition event is in this batch
        // and the item is non-null; its return value is ignored.
        if (events.contains(EVENT_MEDIA_ITEM_TRANSITION)) {
            if (callback != null && newPlaybackItem != null)
                callback.newMediaItem(newPlaybackItem);
        }
        String playerReleased = "released player";
        if (events.contains(EVENT_PLAYER_RELEASED)) {
            // Finishing all sessions calls onSessionFinished for each one, so every session's
            // final stats reach onPlaybackStatsReady before playerReleased is called.
            sessionManager.finishAllSessions(events.getEventTime(EVENT_PLAYER_RELEASED));
            Logger.d(playerReleased);
            if (callback != null)
                callback.playerReleased();
        }
    }

    // Private methods.

    private void maybeAddSessions(Events events) {
        // Each event's time updates the sessions; a timeline change and a discontinuity use their
        // own update methods, and the latter uses the latest stored reason.
        for (int i = 0; i < events.size(); i++) {
            @EventFlags int event = events.get(i);
            EventTime eventTime = events.getEventTime(event);
            if (event == EVENT_TIMELINE_CHANGED) {
                sessionManager.updateSessionsWithTimelineChange(eventTime);
            } else if (event == EVENT_POSITION_DISCONTINUITY) {
                sessionManager.updateSessionsWithDiscontinuity(eventTime, discontinuityReason);
            } else {
                sessionManager.updateSessions(eventTime);
            }
        }
    }

    /**
     * Picks one event time per session: the first event seeds the choice, an event that belongs to
     * the session replaces one that does not, and among events of the same kind the later realtime
     * wins. Example: events at realtime 100 (other session), 90 (this session), 120 (other
     * session) select 90 with true, because 120 does not belong and cannot displace a belonging
     * time.
     */
    private Pair<EventTime, Boolean> findBestEventTime(Events events, String session) {
        EventTime bestEventTime = null;
        boolean considerEventsForOtherSessions = false;
        for (int i = 0; i < events.size(); i++) {
            @EventFlags int event = events.get(i);
            EventTime currentEventTime = events.getEventTime(event);
            boolean eventBelongsToPlayback = sessionManager.belongsToSession(currentEventTime, session);
            if (bestEventTime == null) {
                bestEventTime = currentEventTime;
                // The flag records whether the time chosen so far belongs to the session; later
                // comparisons depend on it.
                considerEventsForOtherSessions = eventBelongsToPlayback;
                continue;
            }

            if (eventBelongsToPlayback && !considerEventsForOtherSessions) {
                bestEventTime = currentEventTime;
                considerEventsForOtherSessions = true;
            } else if (eventBelongsToPlayback == considerEventsForOtherSessions
                    && currentEventTime.realtimeMs > bestEventTime.realtimeMs) {
                bestEventTime = currentEventTime;
            }
        }

        // An empty batch yields a null time and false.
        if (bestEventTime == null) {
            return Pair.create(null, false);
        }

        // When no event of the batch belongs to the session and the chosen time is inside an ad,
        // the time is rebuilt as a content period at the ad group's position, so the content
        // session can claim it.
        if (!considerEventsForOtherSessions
                && bestEventTime.mediaPeriodId != null
                && bestEventTime.mediaPeriodId.isAd()) {
            // If an ad is buffering/playing, substitute the event time with the content position of the ad group.
            // Only done when no event time belonging to this session was found.
            long eventWindowStartTimeMs =
                    bestEventTime
                            .timeline
                            .getPeriodByUid(bestEventTime.mediaPeriodId.periodUid, period)
                            .getAdGroupTimeUs(bestEventTime.mediaPeriodId.adGroupIndex);
            // An ad group at the end of the source has no fixed time, so the period duration
            // stands in as its position.
            if (eventWindowStartTimeMs == C.TIME_END_OF_SOURCE) {
                eventWindowStartTimeMs = period.durationUs;
            }
            // The ad group time from getAdGroupTimeUs plus the period's offset in the window gives
            // the window position, converted to ms below. Example: an ad group at 30,000,000 in a
            // period at offset 0 becomes a position of 30,000 ms.
            long eventWindowPositionUs = eventWindowStartTimeMs + period.getPositionInWindowUs();
            bestEventTime =
                    new EventTime(
                            bestEventTime.realtimeMs,
                            bestEventTime.timeline,
                            bestEventTime.windowIndex,
                            new MediaSource.MediaPeriodId(bestEventTime.mediaPeriodId.periodUid,
                                    bestEventTime.mediaPeriodId.windowSequenceNumber, bestEventTime.mediaPeriodId.adGroupIndex),
                            C.usToMs(eventWindowPositionUs),
                            bestEventTime.timeline,
                            bestEventTime.currentWindowIndex,
                            bestEventTime.currentMediaPeriodId,
                            bestEventTime.currentPlaybackPositionMs,
                            bestEventTime.totalBufferedDurationMs);
            // The rebuilt time is checked again, so the flag is true only if the content session
            // owns it.
            considerEventsForOtherSessions = sessionManager.belongsToSession(bestEventTime, session);
        }

        return Pair.create(bestEventTime, considerEventsForOtherSessions);
    }

    /**
     * Both conditions are needed: an event in the batch whose time belongs to another session does
     * not count for this one.
     */
    private boolean hasEvent(Events events, String session, int event) {
        return events.contains(event)
                && sessionManager.belongsToSession(events.getEventTime(event), session);
    }

    // Playback states below are SDKPlaybackStats.PlaybackState values.
    private static final class PlaybackStatsTracker {

        /**
         * Newest entry last; updatePlaybackState appends one on every accepted state change, and
         * build scans it from the end.
         */
        private final List<EventTimeAndPlaybackState> playbackStateHistory;
        /**
         * Entries are {realtimeMs, mediaTimeMs} pairs; guessMediaTimeBasedOnElapsedRealtime
         * extrapolates from the last one.
         */
        private final List<long[]> mediaTimeHistory;
        /**
         * Realtime at which each rebuffer started, appended when a rebuffering state is entered
         * from another state.
         */
        private final List<Long> stallTimes;
        /**
         * Completed stretches of PLAYING, each from its start to its end playback position.
         */
        private final List<PlaybackPeriod> playbackPeriods;
        /**
         * Time per state, added when the state is left; time in the current state is added only by
         * the next change or by build(false) on a copy.
         */
        private final long[] playbackStateDurationsMs;
        // To prevent loss of precision, we actually keep track of the product of media durations and
        // format bitrates in whatever unit that time was originally tracked with, as well as the
        // summed media duration for which an actual bitrate has been known.
        private long videoFormatBitrateTimeMs;
        /**
         * Example: 2,000 ms at a bitrate of 1,000,000 adds 2,000 to the time and 2,000,000,000 to
         * this product.
         */
        private long videoFormatBitrateTimeProduct;

        /**
         * Summed across batches from the bandwidth values passed to onEvents.
         */
        private long bandwidthTimeMs;
        private long bandwidthBytes;
        private int seekCount;
        private int pauseCount;
        private int rebufferCount;
        private int seekRebufferCount;
        private int pauseBufferCount;
        /**
         * Incremented once per batch that holds a player error event for this session.
         */
        private int fatalErrorCount;
        /**
         * Incremented once per batch that holds a load or DRM error event for this session.
         */
        private int nonFatalErrorCount;

        /**
         * Realtime of the first accepted state change.
         */
        private long firstReportedTimeMs = C.TIME_UNSET;
        /**
         * Realtime and position of the first entry into PLAYING; the position is taken only once
         * it is known.
         */
        private long firstPlayEventTimeMs = C.TIME_UNSET;
        private long firstPlayEventPositionMs = C.TIME_UNSET;
        /**
         * Duration of the current window from the latest timeline change, unset until a known
         * duration is seen.
         */
        private long totalWindowDurationMs = C.TIME_UNSET;
        private long totalAdsDurationMs;
        /**
         * Index into playbackStateDurationsMs, so it must stay within 0 and PLAYBACK_STATE_COUNT
         * minus one.
         */
        private @SDKPlaybackStats.PlaybackState int currentPlaybackState;
        @Nullable
        private Format currentVideoFormat;
        /**
         * Realtime from which the current format's playing time is counted, moved by every
         * maybeRecordVideoFormatTime call.
         */
        private long lastVideoFormatStartTimeMs;
        /**
         * Open PLAYING stretch, non-null only between entering PLAYING and leaving it.
         */
        @Nullable private PlaybackPeriod currentPlaybackPeriod = null;
        /**
         * Realtime at which currentPlaybackState began, used for durations and to reject late
         * events.
         */
        private long currentPlaybackStateStartTimeMs;
        private boolean isSeeking;
        private boolean isForeground;
        private boolean isInterruptedByAd;
        private boolean hasFatalError;
        private boolean startedLoading;
        /**
         * Realtime at which the latest rebuffer started.
         */
        private long lastRebufferStartTimeMs = 0;
        /**
         * Speed as of the last batch; format time and extrapolated media time are scaled by it.
         */
        private float currentPlaybackSpeed;

        public PlaybackStatsTracker(EventTime startTime) {
            videoFormatBitrateTimeMs = 0;
            videoFormatBitrateTimeProduct = 0;
            seekCount = 0;
            pauseCount = 0;
            rebufferCount = 0;
            seekRebufferCount = 0;
            pauseBufferCount = 0;

            firstReportedTimeMs = C.TIME_UNSET;
            firstPlayEventTimeMs = C.TIME_UNSET;
            totalWindowDurationMs = C.TIME_UNSET;
            currentPlaybackPeriod = null;
            isSeeking = false;
            isForeground = false;
            isInterruptedByAd = false;
            hasFatalError = false;
            startedLoading = false;
            lastRebufferStartTimeMs = 0;

            playbackStateHistory = new ArrayList<>();
            mediaTimeHistory = new ArrayList<>();
            stallTimes = new ArrayList<>();
            playbackPeriods = new ArrayList<>();
            // Indexed by playback state, NOT_STARTED to ABANDONED.
            playbackStateDurationsMs = new long[SDKPlaybackStats.PLAYBACK_STATE_COUNT];
            currentPlaybackState = SDKPlaybackStats.PLAYBACK_STATE_NOT_STARTED;
            // Each session starts in NOT_STARTED at the time it was created.
            currentPlaybackStateStartTimeMs = startTime.realtimeMs;
            // Starting at 1.0 keeps scaling neutral until the first batch reports the real speed.
            currentPlaybackSpeed = 1.0f;
        }

        public void onForeground() {
            isForeground = true;
        }

        /**
         * Seeking is cleared because SEEKING would otherwise take precedence over
         * INTERRUPTED_BY_AD in resolveNewPlaybackState.
         */
        public void onInterruptedByAd() {
            isInterruptedByAd = true;
            isSeeking = false;
        }

        public void onFinished(
                EventTime eventTime, boolean automaticTransition, long discontinuityPositionMs) {
            // A session that already ended or moves on automatically finishes as ENDED, and any other
            // finishes as ABANDONED. History and format time are recorded before the state changes,
            // because both depend on the state being left.
            @SDKPlaybackStats.PlaybackState int finalPlaybackState = ((currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_ENDED)
                                || automaticTransition) ?
                                SDKPlaybackStats.PLAYBACK_STATE_ENDED : SDKPlaybackStats.PLAYBACK_STATE_ABANDONED;
            // With an unknown position, updateMediaTimeHistory extrapolates in PLAYING and adds
            // nothing in any other state.
            updateMediaTimeHistory(eventTime.realtimeMs, discontinuityPositionMs);
            maybeRecordVideoFormatTime(eventTime.realtimeMs);
            updatePlaybackState(finalPlaybackState, eventTime, discontinuityPositionMs);
        }

        public void onEvents(
                Player player,
                EventTime eventTime,
                boolean belongsToPlayback,
                long discontinuityPositionMs,
                boolean hasPositionDiscontinuity,
                boolean startedLoading,
                @Nullable PlaybackException fatalError,
                @Nullable Exception nonFatalException,
                long bandwidthTimeMs,
                long bandwidthBytes,
                @Nullable Format videoFormat,
                EventTime timelineEventTime,
                @Nullable VideoSize videoSize) {
            // Timeline data is applied only when this batch had a timeline change belonging to
            // this session.
            if (timelineEventTime != null)
            {
                final Timeline timeline = timelineEventTime.currentTimeline;
                updateTimeline(timelineEventTime.currentTimeline, timelineEventTime.currentWindowIndex,
                        timelineEventTime.currentMediaPeriodId);
            }
            // A discontinuity is written to the media time history and starts a seek. The next
            // check ends the seek as soon as the player is not buffering, so SEEKING lasts only
            // while the player buffers.
            if (discontinuityPositionMs != C.TIME_UNSET) {
                updateMediaTimeHistory(eventTime.realtimeMs, discontinuityPositionMs);
                isSeeking = true;
            }
            if (player.getPlaybackState() != Player.STATE_BUFFERING) {
                isSeeking = false;
            }
            // An ad interruption ends when the player goes IDLE or ENDED, or when a discontinuity
            // belongs to this session.
            if (player.getPlaybackState() == Player.STATE_IDLE
                    || player.getPlaybackState() == Player.STATE_ENDED
                    || hasPositionDiscontinuity) {
                isInterruptedByAd = false;
            }
            // A fatal error stays flagged across batches while the player still reports an error,
            // and clears only once getPlayerError returns null.
            if (fatalError != null) {
                hasFatalError = true;
                fatalErrorCount++;
            } else if (player.getPlayerError() == null) {
                hasFatalError = false;
            }
            if (videoFormat != null) {
                maybeUpdateVideoFormat(eventTime, videoFormat);
            }
            // When the current format lacks a height, the reported video size is written into a
            // rebuilt format; maybeUpdateVideoFormat then closes the time under the old format
            // first.
            if (currentVideoFormat != null
                    && currentVideoFormat.height == Format.NO_VALUE
                    && videoSize != null) {
                Format videoFormatWithHeightAndWidth =
                        currentVideoFormat
                                .buildUpon()
                                .setWidth(videoSize.width)
                                .setHeight(videoSize.height)
                                .build();
                maybeUpdateVideoFormat(eventTime, videoFormatWithHeightAndWidth);
            }
            if (startedLoading) {
                this.startedLoading = true;
            }
            // The caller passes 0 when there was no estimate for this session, so the sums only
            // grow on real estimates.
            this.bandwidthTimeMs += bandwidthTimeMs;
            this.bandwidthBytes += bandwidthBytes;
            if (nonFatalException != null) {
                nonFatalErrorCount++;
            }

            // Resolved after all flags above are set, because resolveNewPlaybackState reads
            // isSeeking, hasFatalError, isInterruptedByAd and startedLoading.
            @SDKPlaybackStats.PlaybackState int newPlaybackState = resolveNewPlaybackState(player);
            float newPlaybackSpeed = player.getPlaybackParameters().speed;
            // History and format time are recorded while the old state and speed are still
            // current, since both depend on them. Example: going from PLAYING at 1x to PAUSED
            // charges the time up to now at 1x as playing time.
            if (currentPlaybackState != newPlaybackState || currentPlaybackSpeed != newPlaybackSpeed) {
                updateMediaTimeHistory(
                        eventTime.realtimeMs,
                        belongsToPlayback ? eventTime.eventPlaybackPositionMs : C.TIME_UNSET);
                maybeRecordVideoFormatTime(eventTime.realtimeMs);
            }
            currentPlaybackSpeed = newPlaybackSpeed;

            if (currentPlaybackState != newPlaybackState) {
                Logger.d("Playback state changed from " + SDKPlaybackStats.logStateToString(currentPlaybackState) + " to " +
                        SDKPlaybackStats.logStateToString(newPlaybackState) + " at " + eventTime.currentPlaybackPositionMs);
                // The discontinuity position lets a seek that leaves PLAYING close the playing
                // stretch at the position before the jump.
                updatePlaybackState(newPlaybackState, eventTime, discontinuityPositionMs);
            }
        }

        public SDKPlaybackStats build(boolean isFinal, TreeSet<Integer> trackBitrates, String sessionId) {
            // Local alias that build(false) replaces with a copy, so interim stats never change
            // the tracker's own durations.
            long[] playbackStateDurationsMs = this.playbackStateDurationsMs;
            EventTimeAndPlaybackState lastStableEventTimeAndPlaybackState = null;
            EventTimeAndPlaybackState lastEventTimeAndPlaybackState = null;
            EventTimeAndPlaybackState lastAbandonedTimeAndPlaybackState = null;

            // The scan runs from newest to oldest. The stable entry is the newest state other than
            // ABANDONED, while later matches overwrite the other two, leaving the earliest entry in ABANDONED,
            // ENDED or FAILED and the earliest ABANDONED.
            long lastEventTime = playbackStateHistory.size() > 0 ? playbackStateHistory.get(playbackStateHistory.size()-1).realtimeMs : 0;
            // Example: a history ending PLAYING, ENDED, ABANDONED gives ENDED as the stable entry,
            // ENDED as the last entry and ABANDONED as the abandoned one.
            for (int i = playbackStateHistory.size() - 1; i >= 0; i--) {
                EventTimeAndPlaybackState eventTimeAndPlaybackState = playbackStateHistory.get(i);
                if (lastStableEventTimeAndPlaybackState == null
                        && eventTimeAndPlaybackState.playbackState != SDKPlaybackStats.PLAYBACK_STATE_ABANDONED) {
                    lastStableEventTimeAndPlaybackState = eventTimeAndPlaybackState;
                }
                if (eventTimeAndPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_ABANDONED
                        || eventTimeAndPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_ENDED
                        || eventTimeAndPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_FAILED) {
                    lastEventTimeAndPlaybackState = eventTimeAndPlaybackState;
                }
                if (eventTimeAndPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_ABANDONED) {
                    lastAbandonedTimeAndPlaybackState = eventTimeAndPlaybackState;
                }
            }
            // Interim stats add the open state's time up to now. EventTime.realtimeMs uses the
            // same elapsed realtime clock, so the subtraction compares like with like. Example: a
            // state that started at 10,000 gives 2,500 ms more at 12,500.
            if (!isFinal) {
                long nowMs = SystemClock.elapsedRealtime();
                playbackStateDurationsMs = Arrays.copyOf(this.playbackStateDurationsMs, SDKPlaybackStats.PLAYBACK_STATE_COUNT);
                // Clamped at 0 so a start time slightly ahead of the clock cannot subtract time.
                long lastStateDurationMs = Math.max(0L, nowMs - currentPlaybackStateStartTimeMs);
                playbackStateDurationsMs[currentPlaybackState] += lastStateDurationMs;
                // This call changes the tracker's own format fields and moves its start mark to
                // now.
                maybeRecordVideoFormatTime(nowMs);
                if (currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_PLAYING) {
                    mediaTimeHistory.add(guessMediaTimeBasedOnElapsedRealtime(nowMs));
                }
            }
            // If every entry is ABANDONED, the earliest ABANDONED serves as the stable entry; with
            // an empty history, a new ABANDONED entry stamped with System.currentTimeMillis is
            // used.
            if (lastStableEventTimeAndPlaybackState == null && lastAbandonedTimeAndPlaybackState != null)
                lastStableEventTimeAndPlaybackState = lastAbandonedTimeAndPlaybackState;
            else if (lastStableEventTimeAndPlaybackState == null)
                lastStableEventTimeAndPlaybackState = new EventTimeAndPlaybackState(System.currentTimeMillis(), SDKPlaybackStats.PLAYBACK_STATE_ABANDONED);
            return new SDKPlaybackStats(
                    sessionId,
                    videoFormatBitrateTimeMs,
                    videoFormatBitrateTimeProduct,
                    bandwidthTimeMs,
                    bandwidthBytes,
                    totalWindowDurationMs,
                    totalAdsDurationMs,
                    firstReportedTimeMs,
                    firstPlayEventTimeMs,
                    firstPlayEventPositionMs,
                    playbackStateDurationsMs,
                    seekCount,
                    pauseCount,
                    rebufferCount,
                    seekRebufferCount,
                    pauseBufferCount,
                    trackBitrates,
                    lastStableEventTimeAndPlaybackState,
                    lastEventTimeAndPlaybackState,
                    lastEventTime,
                    playbackPeriods,
                    stallTimes);
        }

        // Internal logic.

        private void updatePlaybackState(
                @SDKPlaybackStats.PlaybackState int newPlaybackState, EventTime eventTime, long discontinuityPositionMs) {
            // An event older than the current state's start is dropped when 100 ms or more behind,
            // and clamped to the start otherwise. Example: with a start of 5,000, an event at
            // 4,950 is applied at 5,000 with 0 ms added, while one at 4,900 is skipped completely,
            // with no history entry and no counts.
            long newStartTimeMs = eventTime.realtimeMs;
            if (eventTime.realtimeMs < currentPlaybackStateStartTimeMs) {
                if (currentPlaybackStateStartTimeMs - eventTime.realtimeMs >= 100) {
                    Logger.i("Skipping Playback state event significantly in the past, new time: " +
                            eventTime.realtimeMs + " new state: " + newPlaybackState + " prev time: " + currentPlaybackStateStartTimeMs);
                    return;
                }
                Logger.d("Recovering playback state update with time in the past: new time" +
                        eventTime.realtimeMs + " new state: " + newPlaybackState + " prev time: " + currentPlaybackStateStartTimeMs);
                newStartTimeMs = currentPlaybackStateStartTimeMs;
            }
            // Time spent in the state being left; it is never negative, because of the clamp
            // above.
            long durationMs = newStartTimeMs - currentPlaybackStateStartTimeMs;
            playbackStateDurationsMs[currentPlaybackState] += durationMs;
            // Set once, by the first accepted state change.
            if (firstReportedTimeMs == C.TIME_UNSET) {
                firstReportedTimeMs = newStartTimeMs;
            }
            if (newPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_PLAYING) {
                if (firstPlayEventTimeMs == C.TIME_UNSET) {
                    firstPlayEventTimeMs = newStartTimeMs;
                }
                if (firstPlayEventPositionMs == C.TIME_UNSET
                        && eventTime.eventPlaybackPositionMs != C.TIME_UNSET) {
                    firstPlayEventPositionMs = eventTime.eventPlaybackPositionMs;
                }
                // The playing stretch starts at the current playback position, and its end is left
                // unset until the state leaves PLAYING.
                if (currentPlaybackPeriod == null)
                    currentPlaybackPeriod = new PlaybackPeriod(eventTime.currentPlaybackPositionMs, C.TIME_UNSET);
                else
                    Logger.w("Playback period started but current playback tracking non-null. Previous state: " + currentPlaybackState);
            }
            if (currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_PLAYING && newPlaybackState != SDKPlaybackStats.PLAYBACK_STATE_PLAYING) {
                if (currentPlaybackPeriod != null) {
                    // A discontinuity position, when present, ends the stretch where playback
                    // actually left, rather than at the position after the jump.
                    currentPlaybackPeriod.endTimeMs = discontinuityPositionMs != C.TIME_UNSET
                            ? discontinuityPositionMs : eventTime.currentPlaybackPositionMs;
                    playbackPeriods.add(currentPlaybackPeriod);
                    currentPlaybackPeriod = null;
                } else
                    Logger.w("Playback period ended but current playback tracking null. Next state: " + newPlaybackState);
            }
            // Only entering PAUSED or PAUSED_BUFFERING from a state that is not paused counts, so moving between the two
            // states is not counted again.
            if (!isPausedState(currentPlaybackState) && isPausedState(newPlaybackState)) {
                pauseCount++;
            }
            // Every entry into SEEKING counts, including a repeated seek after an earlier one has
            // ended.
            if (newPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_SEEKING) {
                seekCount++;
            }
            // Only entries from a state that is not rebuffering count. Example: PLAYING to
            // PAUSED_BUFFERING adds one pause, one rebuffer and one pause-buffer, while BUFFERING
            // to PAUSED_BUFFERING adds only the pause.
            if (!isRebufferingState(currentPlaybackState)) {
                if (isRebufferingState(newPlaybackState)) {
                    rebufferCount++;
                    lastRebufferStartTimeMs = newStartTimeMs;
                    stallTimes.add(newStartTimeMs);
                } else if (newPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_BUFFERING_AFTER_SEEK) {
                    seekRebufferCount++;
                }
                if (currentPlaybackState != SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING
                        && newPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING) {
                    pauseBufferCount++;
                }
            }
            // Updated only after the counts, because the checks above compare the old state with
            // the new one.
            currentPlaybackState = newPlaybackState;
            currentPlaybackStateStartTimeMs = newStartTimeMs;
            playbackStateHistory.add(new EventTimeAndPlaybackState(eventTime, currentPlaybackState));
        }

        /**
         * The checks are in order of precedence: seeking, fatal error, background, ad, then the
         * player's own state. PLAYING needs READY with playWhenReady and no suppression. BUFFERING
         * right after NOT_STARTED, either JOINING state or INTERRUPTED_BY_AD gives JOINING_FOREGROUND,
         * and BUFFERING after SEEKING gives BUFFERING_AFTER_SEEK.
         */
        private @SDKPlaybackStats.PlaybackState int resolveNewPlaybackState(Player player) {
            int playerPlaybackState = player.getPlaybackState();
            // SEEKING needs foreground; a seek in the background falls through to the checks
            // below.
            if (isSeeking && isForeground) {
                return SDKPlaybackStats.PLAYBACK_STATE_SEEKING;
            } else if (hasFatalError) {
                return SDKPlaybackStats.PLAYBACK_STATE_FAILED;
            } else if (!isForeground) {
                // A background session becomes JOINING_BACKGROUND once a load has started for it,
                // and stays NOT_STARTED before that.
                return startedLoading ? SDKPlaybackStats.PLAYBACK_STATE_JOINING_BACKGROUND : SDKPlaybackStats.PLAYBACK_STATE_NOT_STARTED;
            } else if (isInterruptedByAd) {
                return SDKPlaybackStats.PLAYBACK_STATE_INTERRUPTED_BY_AD;
            } else if (playerPlaybackState == Player.STATE_ENDED) {
                return SDKPlaybackStats.PLAYBACK_STATE_ENDED;
            } else if (playerPlaybackState == Player.STATE_BUFFERING) {
                return currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_NOT_STARTED
                        || currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_JOINING_BACKGROUND
                        || currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_JOINING_FOREGROUND
                        || currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_INTERRUPTED_BY_AD
                        ? SDKPlaybackStats.PLAYBACK_STATE_JOINING_FOREGROUND
                        : currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_SEEKING
                                ? SDKPlaybackStats.PLAYBACK_STATE_BUFFERING_AFTER_SEEK
                                : !player.getPlayWhenReady()
                                        ? SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING
                                        : player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE
                                                ? SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED_BUFFERING
                                                : SDKPlaybackStats.PLAYBACK_STATE_BUFFERING;
            } else if (playerPlaybackState == Player.STATE_READY) {
                return !player.getPlayWhenReady()
                        ? SDKPlaybackStats.PLAYBACK_STATE_PAUSED
                        : player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE
                                ? SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED
                                : SDKPlaybackStats.PLAYBACK_STATE_PLAYING;
            } else {
                // IDLE becomes STOPPED only once the tracker has left NOT_STARTED, and any other player
                // state keeps the current state.
                return playerPlaybackState == Player.STATE_IDLE && currentPlaybackState != SDKPlaybackStats.PLAYBACK_STATE_NOT_STARTED
                        ? SDKPlaybackStats.PLAYBACK_STATE_STOPPED
                        : currentPlaybackState;
            }
        }

        /**
         * Equal formats, including two nulls, change nothing; otherwise the time under the old
         * format is recorded before the switch, so it is charged to the old bitrate.
         */
        private void maybeUpdateVideoFormat(EventTime eventTime, @Nullable Format newFormat) {
            if (Util.areEqual(currentVideoFormat, newFormat)) {
                return;
            }
            maybeRecordVideoFormatTime(eventTime.realtimeMs);
            currentVideoFormat = newFormat;
        }

        /**
         * Time counts only in PLAYING with a known bitrate, and it is scaled by speed. For
         * example, 4,000 ms of real time at 1.5x adds 6,000 ms. The start mark always advances, so
         * time spent in other states is never charged later.
         */
        private void maybeRecordVideoFormatTime(long nowMs) {
            if (currentPlaybackState == SDKPlaybackStats.PLAYBACK_STATE_PLAYING && currentVideoFormat != null) {
                long mediaDurationMs = (long) ((nowMs - lastVideoFormatStartTimeMs) * currentPlaybackSpeed);
                if (currentVideoFormat.bitrate != Format.NO_VALUE) {
                    videoFormatBitrateTimeMs += mediaDurationMs;
                    // Example: 6,000 ms at a bitrate of 2,000,000 adds 12,000,000,000, which fits
                    // easily in a long.
                    videoFormatBitrateTimeProduct += mediaDurationMs * currentVideoFormat.bitrate;
                }
            }
            lastVideoFormatStartTimeMs = nowMs;
        }

        /**
         * Exactly the three states that resolveNewPlaybackState can return for a READY player.
         */
        private static boolean isReadyState(@SDKPlaybackStats.PlaybackState int state) {
            return state == SDKPlaybackStats.PLAYBACK_STATE_PLAYING
                    || state == SDKPlaybackStats.PLAYBACK_STATE_PAUSED
                    || state == SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED;
        }

        private static boolean isPausedState(@SDKPlaybackStats.PlaybackState int state) {
            return state == SDKPlaybackStats.PLAYBACK_STATE_PAUSED
                    || state == SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING;
        }

        /**
         * PAUSED_BUFFERING counts as rebuffering too, so a pause during buffering is also counted
         * as a stall.
         */
        private static boolean isRebufferingState(@SDKPlaybackStats.PlaybackState int state) {
            return state == SDKPlaybackStats.PLAYBACK_STATE_BUFFERING
                    || state == SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING
                    || state == SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED_BUFFERING;
        }

        private void updateTimeline(Timeline timeline, int currentWindowIndex, MediaSource.MediaPeriodId currentMediaPeriodId) {
            // Only the current window is measured; a warning is logged when there are more
            // windows.
            if (timeline.getWindowCount() > 1)
                Logger.w("Timeline contains more than one window, statistics may not be complete");
            Timeline.Window window = new Timeline.Window();
            timeline.getWindow(currentWindowIndex, window);
            long durationMs = window.getDurationMs();
            Logger.d("Timeline = " + durationMs);
            // An unknown window duration leaves the previous duration and ads values unchanged.
            if (durationMs != C.TIME_UNSET) {
                Logger.d("Setting Timeline to: " + durationMs);
                totalWindowDurationMs = durationMs;
                totalAdsDurationMs = 0;
                // A fresh Period is used here, separate from the listener's shared one.
                final Timeline.Period period = new Timeline.Period();
                for(int i = 0; i < timeline.getPeriodCount(); i++)
                {
                    timeline.getPeriod(i, period);
                    int adCount = period.getAdGroupCount();
                    if (adCount > 0)
                    {
                        Logger.d("Asset contains ads");
                        // Ad groups positioned at the end of the source are skipped.
                        for(int j = 0;  j < adCount; j++)
                        {
                            long adTimeUs = period.getAdGroupTimeUs(j);
                            if(adTimeUs != C.TIME_END_OF_SOURCE)
                                totalAdsDurationMs = adTimeUs / 1000;
                        }

                    }
                }

            }

        }

        /**
         * Outside PLAYING, an unknown position adds nothing. If the position has moved since the
         * last entry, the old position is first repeated at this time, which marks a stretch where
         * media time did not advance. In PLAYING, an unknown position is extrapolated from the
         * last entry.
         */
        private void updateMediaTimeHistory(long realtimeMs, long mediaTimeMs) {
            if (currentPlaybackState != SDKPlaybackStats.PLAYBACK_STATE_PLAYING) {
                if (mediaTimeMs == C.TIME_UNSET) {
                    return;
                }
                if (!mediaTimeHistory.isEmpty()) {
                    long lastMediaTimeMs = mediaTimeHistory.get(mediaTimeHistory.size() - 1)[1];
                    // Example: with a last entry of {1,000, 5,000} and the state paused, a seek to
                    // 20,000 at realtime 3,000 adds {3,000, 5,000} and then {3,000, 20,000}, so
                    // the flat stretch and the jump both appear.
                    if (lastMediaTimeMs != mediaTimeMs) {
                        // Append an event to indicate that playback stopped previously.
                        mediaTimeHistory.add(new long[] {realtimeMs, lastMediaTimeMs});
                    }
                }
            }
            if (mediaTimeMs != C.TIME_UNSET) {
                Logger.d("Adding media time history for " + mediaTimeMs);
                mediaTimeHistory.add(new long[] {realtimeMs, mediaTimeMs});
            } else if (!mediaTimeHistory.isEmpty()) {
                Logger.d("Adding media time history for estimated " + guessMediaTimeBasedOnElapsedRealtime(realtimeMs));
                mediaTimeHistory.add(guessMediaTimeBasedOnElapsedRealtime(realtimeMs));
            }
        }

        /**
         * Needs at least one history entry. Example: a last entry of {10,000, 2,000} at speed 1.5
         * gives {14,000, 8,000} at realtime 14,000, since 4,000 ms times 1.5 is 6,000.
         */
        private long[] guessMediaTimeBasedOnElapsedRealtime(long realtimeMs) {
            long[] lastRealtimeAndMediaTimeMs = mediaTimeHistory.get(mediaTimeHistory.size() - 1);
            long lastRealtimeMs = lastRealtimeAndMediaTimeMs[0];
            long lastMediaTimeMs = lastRealtimeAndMediaTimeMs[1];
            long elapsedMediaTimeMs = (long) ((realtimeMs - lastRealtimeMs) * currentPlaybackSpeed);
            long mediaTimeMs = lastMediaTimeMs + elapsedMediaTimeMs;
            return new long[] {realtimeMs, mediaTimeMs};
        }
    }
}

/*
 * Summarises one playback session, or several merged ones: time spent in each playback state,
 * counts of seeks, pauses and rebuffers, bitrate and bandwidth totals, first-event times, watched
 * periods and stall times. The package-private constructor stores the values it is given. merge
 * sums or picks values across instances and then joins overlapping watched periods through
 * combinePlaybackPeriods. The getters derive seconds, ratios and means from the stored totals,
 * mostly by indexing playbackStateDurationsMs with the PLAYBACK_STATE_* constants.
 * getPlayFinishedBufferingTime, getPlayFinishedState and sessionFinalized read the last or
 * completion state, so that state must be non-null before they are called.
 */
package com.briridor.virtuososdk.support.exoplayer217.stats;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class SDKPlaybackStats {
    // Completion play back states
    public static final int PLAY_FINISHED_STATE_NORMAL = 0;
    /**
     * Returned by getPlayFinishedState when the last state was PLAYBACK_STATE_SEEKING.
     */
    public static final int PLAY_FINISHED_STATE_SCRUBBING = 2;
    /**
     * Returned by getPlayFinishedState when the last state was PLAYBACK_STATE_BUFFERING.
     */
    public static final int PLAY_FINISHED_STATE_STALLING = 3;

    /** Values can be used in {@link #playbackStateDurationsMs}. */
    public static final int PLAYBACK_STATE_NOT_STARTED = 0;
    public static final int PLAYBACK_STATE_JOINING_BACKGROUND = 1;
    public static final int PLAYBACK_STATE_JOINING_FOREGROUND = 2;
    public static final int PLAYBACK_STATE_PLAYING = 3;
    public static final int PLAYBACK_STATE_PAUSED = 4;
    public static final int PLAYBACK_STATE_SEEKING = 5;
    public static final int PLAYBACK_STATE_BUFFERING_AFTER_SEEK = 6;
    public static final int PLAYBACK_STATE_PAUSED_BUFFERING = 7;
    public static final int PLAYBACK_STATE_BUFFERING = 8;
    public static final int PLAYBACK_STATE_SUPPRESSED = 9;
    public static final int PLAYBACK_STATE_SUPPRESSED_BUFFERING = 10;
    public static final int PLAYBACK_STATE_ENDED = 11;
    public static final int PLAYBACK_STATE_STOPPED = 12;
    public static final int PLAYBACK_STATE_FAILED = 13;
    public static final int PLAYBACK_STATE_INTERRUPTED_BY_AD = 14;
    public static final int PLAYBACK_STATE_ABANDONED = 15;
    /**
     * One past the highest PLAYBACK_STATE_* value, so every state constant is a valid index into
     * an array of this length.
     */
    static final int PLAYBACK_STATE_COUNT = 16;

    /**
     * Played duration minus ad duration, computed in the constructor; for example 600000 - 60000
     * gives 540000.
     */
    public final long totalAssetDurationMs;
    public final long totalAssetAdsDurationMs;
    public final EventTimeAndPlaybackState completionPlaybackState;
    public final EventTimeAndPlaybackState lastPlaybackState;
    public final long firstReportedTimeMs;
    public final int rebufferCount;
    /**
     * Concatenated, not deduplicated, when instances are merged.
     */
    public final List<Long> stallTimes;
    /**
     * Never null after construction, because the constructor generates a random UUID when none is
     * passed.
     */
    public final String sessionUuid;
    /**
     * merge keeps the largest value among its inputs, starting from 0.
     */
    public final long finalStateTimeMs;
    public final long totalPlayedAssetDurationMs;
    private final long firstPlayEventTimeMs;
    /**
     * Summed by getUniquePlayDurationS and getAssetPlayedPercentage; only merge joins overlapping
     * entries, so a list passed straight to the constructor is summed as given.
     */
    private final List<PlaybackPeriod> playbackPeriods;
    private final long firstPlayEventPositionMs;
    /**
     * Indexed by the PLAYBACK_STATE_* constants; merge reads PLAYBACK_STATE_COUNT entries from
     * each input, so each array needs at least that many.
     */
    private final long[] playbackStateDurationsMs;
    private final int pauseCount;

    /**
     * Sum of bitrate multiplied by milliseconds, divided by totalVideoFormatBitrateTimeMs to give
     * a time-weighted mean.
     */
    public final long totalVideoFormatBitrateTimeProduct;
    public final long totalVideoFormatBitrateTimeMs;
    public final long totalBandwidthBytes;
    public final long totalBandwidthTimeMs;
    private final int seekCount;
    private final int seekRebufferCount;
    private final int pauseBufferCount;


    /** Set of bitrates used for playback. */
    public final Set<Integer> trackBitrates;


    /**
     * Returns a new instance by summing all {@code playbackStats}.
     *
     * <p>The last and completion states are taken from the non-null instance with the latest
     * realtime.
     *
     * @param playbackStats The playback stats to merge.
     * @return The merged playback stats.
     */
    public static SDKPlaybackStats merge(SDKPlaybackStats... playbackStats) {
        String sessionUuid = null;
        // Starts at zero in every slot so the per-state durations of all inputs can be added in.
        long[] playbackStateDurationsMs = new long[PLAYBACK_STATE_COUNT];
        long totalVideoFormatBitrateTimeMs = 0;
        long totalVideoFormatBitrateTimeProduct = 0;
        long totalBandwidthTimeMs = 0;
        long totalBandwidthBytes = 0;
        // These start as C.TIME_UNSET so the first input that has a value can replace them.
        long totalDurationMs = C.TIME_UNSET;
        long totalAdsDurationMs = C.TIME_UNSET;
        long firstReportedTimeMs = C.TIME_UNSET;
        long firstPlayEventTimeMs = C.TIME_UNSET;
        long firstPlayPositionMs = C.TIME_UNSET;
        int seekCount = 0;
        int pauseCount = 0;
        int rebufferCount = 0;
        int seekRebufferCount = 0;
        int pauseRebufferCount = 0;
        Set<Integer> trackBitrates = null;
        EventTimeAndPlaybackState lastPlaybackState = null;
        EventTimeAndPlaybackState completionPlaybackState = null;
        // Starts at 0, so the merged finalStateTimeMs is 0 when no input has a positive value.
        long lastEventTimeMs = 0L;
        List<PlaybackPeriod> playbackPeriods = new ArrayList<>();
        List<Long> stallTimes = new ArrayList<>();

        // Null entries are skipped, so merging no instances or only nulls yields zeroed totals,
        // unset times, null states and a fresh random session id.
        for (SDKPlaybackStats stats : playbackStats) {
            if (stats == null) {
                continue;
            }

            // The first non-null session id wins, and later ones are ignored.
            if (sessionUuid == null && stats.sessionUuid != null) {
                sessionUuid = stats.sessionUuid;
            }

            // Overwritten on every non-null input rather than summed, so the last non-null
            // instance supplies both durations.
            totalDurationMs = stats.totalPlayedAssetDurationMs;
            totalAdsDurationMs = stats.totalAssetAdsDurationMs;

            for (int i = 0; i < PLAYBACK_STATE_COUNT; i++) {
                playbackStateDurationsMs[i] += stats.playbackStateDurationsMs[i];
            }
            totalVideoFormatBitrateTimeMs += stats.totalVideoFormatBitrateTimeMs;
            totalVideoFormatBitrateTimeProduct += stats.totalVideoFormatBitrateTimeProduct;
            totalBandwidthTimeMs += stats.totalBandwidthTimeMs;
            totalBandwidthBytes += stats.totalBandwidthBytes;
            // C.TIME_UNSET is a large negative value, so Math.min is applied only when both sides
            // are set; otherwise an unset value would always win.
            if (firstReportedTimeMs == C.TIME_UNSET) {
                firstReportedTimeMs = stats.firstReportedTimeMs;
            } else if (stats.firstReportedTimeMs != C.TIME_UNSET) {
                firstReportedTimeMs = Math.min(firstReportedTimeMs, stats.firstReportedTimeMs);
            }
            if (firstPlayEventTimeMs == C.TIME_UNSET) {
                firstPlayEventTimeMs = stats.firstPlayEventTimeMs;
            } else if (stats.firstPlayEventTimeMs != C.TIME_UNSET) {
                firstPlayEventTimeMs = Math.min(firstPlayEventTimeMs, stats.firstPlayEventTimeMs);
            }
            if (firstPlayPositionMs == C.TIME_UNSET) {
                firstPlayPositionMs = stats.firstPlayEventPositionMs;
            } else if (stats.firstPlayEventPositionMs != C.TIME_UNSET) {
                firstPlayPositionMs = Math.min(firstPlayPositionMs, stats.firstPlayEventPositionMs);
            }
            // Takes the first non-null set and keeps that reference; later sets are not unioned
            // into it.
            if (trackBitrates == null && stats.trackBitrates != null) {
                trackBitrates = stats.trackBitrates;
            }

            // Keeps the state with the greatest realtimeMs; on a tie the earlier input stays, and
            // a null from a later input never replaces a set one.
            if (lastPlaybackState == null) {
                lastPlaybackState = stats.lastPlaybackState;
            } else if (stats.lastPlaybackState != null && stats.lastPlaybackState.realtimeMs > lastPlaybackState.realtimeMs) {
                lastPlaybackState = stats.lastPlaybackState;
            }
            if (completionPlaybackState == null) {
                completionPlaybackState = stats.completionPlaybackState;
            } else if (stats.completionPlaybackState != null && stats.completionPlaybackState.realtimeMs > completionPlaybackState.realtimeMs) {
                completionPlaybackState = stats.completionPlaybackState;
            }
            if (stats.finalStateTimeMs > lastEventTimeMs) {
                lastEventTimeMs = stats.finalStateTimeMs;
            }

            // Aggregate derived stats
            seekCount += stats.seekCount;
            pauseCount += stats.pauseCount;
            rebufferCount += stats.rebufferCount;
            seekRebufferCount += stats.seekRebufferCount;
            pauseRebufferCount += stats.pauseBufferCount;
            playbackPeriods.addAll(stats.playbackPeriods);
            stallTimes.addAll(stats.stallTimes);
        }
        // Coagulate play periods that overlap
        playbackPeriods = combinePlaybackPeriods(playbackPeriods);
        return new SDKPlaybackStats(
                sessionUuid,
                totalVideoFormatBitrateTimeMs,
                totalVideoFormatBitrateTimeProduct,
                totalBandwidthTimeMs,
                totalBandwidthBytes,
                totalDurationMs,
                totalAdsDurationMs,
                firstReportedTimeMs,
                firstPlayEventTimeMs,
                firstPlayPositionMs,
                playbackStateDurationsMs,
                seekCount,
                pauseCount,
                rebufferCount,
                seekRebufferCount,
                pauseRebufferCount,
                trackBitrates,
                lastPlaybackState,
                completionPlaybackState,
                lastEventTimeMs,
                playbackPeriods,
                stallTimes);
    }

    /**
     * Creates an instance.
     *
     */
    /* package */ SDKPlaybackStats(
            String sessionUuid,
            long totalVideoFormatBitrateTimeMs,
            long totalVideoFormatBitrateTimeProduct,

            long totalBandwidthTimeMs,
            long totalBandwidthBytes,
            long totalPlayedAssetDurationMs,
            long totalAssetAdsDurationMs,
            long firstReportedTimeMs,
            long firstPlayEventTimeMs,
            long firstPlayEventPositionMs,
            long[] playbackStateDurationsMs,
            int seekCount,
            int pauseCount,
            int rebufferCount,
            int seekRebufferCount,
            int pauseBufferCount,
            Set<Integer> trackBitrates,
            EventTimeAndPlaybackState lastPlaybackState,
            EventTimeAndPlaybackState completionPlaybackState,
            long finalStateTimeMs,
            List<PlaybackPeriod> playbackPeriods,
            List<Long> stallTimes) {
        // A null id falls back to a random UUID, so merged stats whose inputs had no id each get a
        // different id.
        if (sessionUuid == null) {
            this.sessionUuid = UUID.randomUUID().toString();
        } else {
            this.sessionUuid = sessionUuid;
        }
        this.totalVideoFormatBitrateTimeMs = totalVideoFormatBitrateTimeMs;
        this.totalVideoFormatBitrateTimeProduct = totalVideoFormatBitrateTimeProduct;
        this.totalBandwidthTimeMs = totalBandwidthTimeMs;
        this.totalBandwidthBytes = totalBandwidthBytes;
        this.totalPlayedAssetDurationMs = totalPlayedAssetDurationMs;
        this.totalAssetAdsDurationMs = totalAssetAdsDurationMs;
        // Derived once here, so it reflects whatever played and ad durations were passed,
        // including C.TIME_UNSET when merge saw no inputs.
        this.totalAssetDurationMs = totalPlayedAssetDurationMs - totalAssetAdsDurationMs;
        this.firstReportedTimeMs = firstReportedTimeMs;
        this.firstPlayEventTimeMs = firstPlayEventTimeMs;
        this.firstPlayEventPositionMs = firstPlayEventPositionMs;
        // The array and lists are stored by reference, so later changes by the caller show up in
        // these stats.
        this.playbackStateDurationsMs = playbackStateDurationsMs;
        this.seekCount = seekCount;
        this.pauseCount = pauseCount;
        this.rebufferCount = rebufferCount;
        this.seekRebufferCount = seekRebufferCount;
        this.pauseBufferCount = pauseBufferCount;
        this.trackBitrates = trackBitrates;
        this.lastPlaybackState = lastPlaybackState;
        this.completionPlaybackState = completionPlaybackState;
        this.finalStateTimeMs = finalStateTimeMs;
        this.playbackPeriods = playbackPeriods;
        this.stallTimes = stallTimes;
    }

    /**
     * Returns the position of the first playback event.
     * @return first playback position (s)
     */
    public int getPlayStartS() {
        // Integer division truncates, so 12999 ms gives 12.
        return (int)(firstPlayEventPositionMs/1000);
    }

    /**
     * Return the unique play time for this video.
     * This is the same as getTotalPlayTime but with
     * watched areas covered twice omitted.
     * @return unique play time (s)
     */
    public int getUniquePlayDurationS() {
        // Relies on the periods being non-overlapping to count each watched position once.
        long totalDuration = 0;
        for (PlaybackPeriod p : playbackPeriods) {
            long periodDuration = p.endTimeMs - p.startTimeMs;
            totalDuration += periodDuration;
        }
        // Integer division truncates, so a 2500 ms total gives 2.
        if (totalDuration > 0) {
            totalDuration /= 1000;
        }
        return (int)totalDuration;
    }

    /**
     * Returns the total time spent in the {@code playbackState}.
     *
     * @param playbackState One of the PLAYBACK_STATE_* values.
     * @return The total time spent in the {@code playbackState} in milliseconds.
     */
    public long getPlaybackStateDurationMs(int playbackState) {
        // playbackState must be from 0 to PLAYBACK_STATE_COUNT - 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return playbackStateDurationsMs[playbackState];
    }

    /**
     * Returns play time in seconds
     * @return total play time (s)
     */
    public int getTotalPlayTimeS() {
        // Counts only PLAYBACK_STATE_PLAYING time; for example 65400 ms gives 65.
        long playingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING);
        if (playingTime > 0) {
            playingTime /= 1000;
        }
        return (int)playingTime;
    }

    /**
     * returns total time in scrubbing/rebuffering events
     * @return rebuffer scrub duration (s)
     */
    public double getRebufferScrubDurationS() {
        // Includes buffering after a seek as well as paused and ordinary buffering; for example
        // 1500 + 500 + 2000 ms gives 4.0.
        long totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING_AFTER_SEEK) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING);
        return (totalRebufferingTime / 1000.0);
    }

    /**
     * returns total buffering time
     * @return total buffering time (s)
     */
    public double getNaturalRebufferDurationS() {
        // Leaves out buffering after a seek, so seek-caused waits are not counted here.
        long totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING);
        return (totalRebufferingTime / 1000.0);
    }

    /**
     * Return the ratio of scrubbing/rebuffering durations to playing plus rebuffering durations
     * @return total scrub rebuffer ratio
     */
    public double getRebufferScrubRatio() {
        double totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING_AFTER_SEEK) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING);
        double playbackTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING);
        double ratio = 0;
        // Returns 0 when nothing was played, even if buffering time exists; for example playing
        // 9000 ms with buffering 1000 ms gives 1000 / 10000 = 0.1.
        if (playbackTime > 0) {
            ratio = totalRebufferingTime / (playbackTime + totalRebufferingTime);
        }
        return ratio;
    }

    /**
     * Return ratio of buffering durations to playing plus buffering durations
     * @return total rebuffer ratio
     */
    public double getNaturalRebufferRatio() {
        double totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING);
        double playbackTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING);
        double ratio = 0;
        if (playbackTime > 0) {
            // Same guard and formula as getRebufferScrubRatio, but without
            // PLAYBACK_STATE_BUFFERING_AFTER_SEEK.
            ratio = totalRebufferingTime / (playbackTime + totalRebufferingTime);
        }
        return ratio;
    }

    /**
     * Return the ratio of unique positions watched
     * (as in total unique play duration) to video duration
     * @return watched duration ratio
     */
    public double getAssetPlayedPercentage() {
        long totalPlayedDuration = 0;
        for (PlaybackPeriod p : playbackPeriods) {
            long periodDuration = p.endTimeMs - p.startTimeMs;
            totalPlayedDuration += periodDuration;
        }
        // A zero asset duration returns 0 instead of dividing by zero.
        if (totalAssetDurationMs == 0) {
            return 0;
        }
        // Returns a fraction rounded to two decimals, not a percentage; 0.4567 becomes
        // round(45.67) / 100 = 0.46.
        double playPercentageWatched = totalPlayedDuration / (double)totalAssetDurationMs;
        double scale = Math.pow(10,2);
        return Math.round(playPercentageWatched * scale) / scale;
    }

    /**
     * Returns the total rebuffer count
     * @return total rebuffer count
     */
    public int getTotalRebufferCount() {
        // Adds ordinary, after-seek and paused rebuffer counts.
        return rebufferCount + seekRebufferCount + pauseBufferCount;
    }

    /**
     * Returns the total count of non scrub rebuffering events
     * @return non-scrub rebuffer count
     */
    public int getNaturalRebufferCount() {
        return rebufferCount + pauseBufferCount;
    }

    /**
     * Returns the time to get started (not the same as play start time)
     * @return time to initialisation (s)
     */
    public double getTimeToFirstPlayback() {
        // Either time being C.TIME_UNSET yields 0; otherwise, for example, a 1250 ms gap gives
        // 1.25 seconds.
        if(firstReportedTimeMs != C.TIME_UNSET && firstPlayEventTimeMs != C.TIME_UNSET){
            return ((firstPlayEventTimeMs - firstReportedTimeMs) / 1000.0);
        }
        return 0;
    }

    /**
     * the mean video format bitrate over the bitrate switch times
     * @return mean video format bitrate
     */
    public int getMeanVideoFormatBitrate() {
        // Time-weighted mean with integer division; 2000000 over 3000 ms plus 1000000 over 1000 ms
        // gives 7000000000 / 4000 = 1750000.
        return totalVideoFormatBitrateTimeMs == 0 ? 0
                : (int)(totalVideoFormatBitrateTimeProduct / totalVideoFormatBitrateTimeMs);
    }

    /**
     * Converts bytes to bits and milliseconds to seconds, then divides by a million, giving
     * megabits per second; 1000000 bytes over 2000 ms gives 8000000 / 2000000 = 4.0.
     */
    public double getMeanBandwidth() {
        return totalBandwidthTimeMs == 0 ? 0 : totalBandwidthBytes * 8.0 / (1000.0
                        * totalBandwidthTimeMs);
    }

    /**
     * if applicable, returns the time spent after the unique play
     * portion of the asset that was either buffering or scrubbing
     * while the user waited for the asset to finish playing
     * @return fast forwarded rebuffer time (s)
     */
    public double getPlayFinishedBufferingTime(){
        // Only ends in ordinary buffering, buffering after a seek or seeking count; any other last
        // state returns 0.
        if(lastPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_BUFFERING ||
                lastPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_BUFFERING_AFTER_SEEK ||
                lastPlaybackState.playbackState == SDKPlaybackStats.PLAYBACK_STATE_SEEKING ) {

            // Time from entering that last state until the final state time; for example 12000 -
            // 9500 gives 2.5 seconds, and a non-positive gap returns 0.
            long diff = finalStateTimeMs - lastPlaybackState.realtimeMs;
            if (diff > 0L) {
                return (diff / 1000.0);
            }
        }
        return 0;
    }

    /**
     * Returns playback state at end of asset if applicable
     * @return finished state
     */
    public int getPlayFinishedState() {
        int state = PLAY_FINISHED_STATE_NORMAL;
        // Only PLAYBACK_STATE_BUFFERING and PLAYBACK_STATE_SEEKING change the result; every other
        // state, including buffering after a seek, gives PLAY_FINISHED_STATE_NORMAL.
        switch (lastPlaybackState.playbackState) {
            case PLAYBACK_STATE_BUFFERING:
                state = PLAY_FINISHED_STATE_STALLING;
                break;
            case PLAYBACK_STATE_SEEKING:
                state = PLAY_FINISHED_STATE_SCRUBBING;
                break;
        }
        return state;
    }

    /**
     * Stats represent final summary for session
     * @return true if session end state is playback ended or failed
     */
    public boolean sessionFinalized() {
        // True only for the ended or failed state; stopped or abandoned sessions return false.
        return (completionPlaybackState.playbackState == PLAYBACK_STATE_ENDED ||
                completionPlaybackState.playbackState == PLAYBACK_STATE_FAILED);
    }

    @Override
    public String toString() {
        // Prints only totalAssetDurationMs, the played duration minus ads, in milliseconds.
        return "SDKPlaybackStats:\nTotal duration: " + totalAssetDurationMs + "\n";
    }

    //Internal logic
    static List<PlaybackPeriod> combinePlaybackPeriods(List<PlaybackPeriod> periods){
        // Each incoming period is repeatedly joined with any overlapping entry already in the
        // result before it is added, so the result holds no pair that overlapsPeriod reports as
        // overlapping.
        ArrayList<PlaybackPeriod> result = new ArrayList<>();
        for (PlaybackPeriod p : periods) {
            boolean merged = true;
            // Repeats because a joined period can be wider than before and may now overlap another
            // entry it missed earlier.
            while (merged) {
            merged = false;
            for (PlaybackPeriod r : result) {
                if (r.overlapsPeriod(p)) {
                    PlaybackPeriod merge = r.createCombinedPeriod(p);
                    // The inner loop breaks straight after this removal, which keeps the for-each
                    // from continuing over a list that has just changed.
                    result.remove(r);
                    p = merge;
                    merged = true;
                    break;
                }
            }
            }
            result.add(p);
        }
        return result;
    }

    /**
     * Maps a PLAYBACK_STATE_* value to a log label; both joining states share one label and any
     * out-of-range value gives "Unknown".
     */
    static String logStateToString(int state){
        String logText = "";
        switch (state) {
            case SDKPlaybackStats.PLAYBACK_STATE_NOT_STARTED:
                logText = "Not started";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_JOINING_BACKGROUND:
            case SDKPlaybackStats.PLAYBACK_STATE_JOINING_FOREGROUND:
                logText = "Joining";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_PLAYING:
                logText = "Playing";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_PAUSED:
                logText = "Paused";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_SEEKING:
                logText = "Seeking";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_BUFFERING_AFTER_SEEK:
                logText = "Buffer after seek";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_PAUSED_BUFFERING:
                logText = "Paused buffering";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_BUFFERING:
                logText = "Buffering";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED:
                logText = "Suppressed";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_SUPPRESSED_BUFFERING:
                logText = "Suppressed Buffering";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_ENDED:
                logText = "Ended";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_STOPPED:
                logText = "Stopped";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_FAILED:
                logText = "Failed";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_INTERRUPTED_BY_AD:
                logText = "Ad interrupt";
                break;
            case SDKPlaybackStats.PLAYBACK_STATE_ABANDONED:
                logText = "Abandoned";
                break;
            default:
                logText = "Unknown";
                break;
        }
        return logText;
    }

}

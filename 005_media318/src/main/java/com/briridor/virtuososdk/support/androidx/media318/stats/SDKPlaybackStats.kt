package com.briridor.virtuososdk.support.androidx.media318.stats

import com.squareup.moshi.JsonClass
import java.util.ArrayList
import java.util.UUID
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Moshi generates a JSON adapter for this class at build time.
 */
@JsonClass(generateAdapter = true)
class SDKPlaybackStats(
    sessionUuid: String?,
    val totalVideoFormatBitrateTimeMs: Long,
    val totalVideoFormatBitrateTimeProduct: Long,
    val totalBandwidthTimeMs: Long,
    val totalBandwidthBytes: Long,
    totalPlayedAssetDurationMs: Long,
    totalAssetAdsDurationMs: Long,
    firstReportedTimeMs: Long,
    firstPlayEventTimeMs: Long,
    firstPlayEventPositionMs: Long,
    playbackStateDurationsMs: LongArray,
    seekCount: Int,
    pauseCount: Int,
    rebufferCount: Int,
    seekRebufferCount: Int,
    pauseBufferCount: Int,
    trackBitrates: MutableSet<Int>?,
    lastPlaybackState: EventTimeAndPlaybackState,
    completionPlaybackState: EventTimeAndPlaybackState,
    finalStateTimeMs: Long,
    playbackPeriods: List<PlaybackPeriod>,
    stallTimes: MutableList<Long>
) {
    /**
     * State values 0 to 15 index playbackStateDurationsMs, whose length is PLAYBACK_STATE_COUNT.
     */
    companion object {
        /** No playback has started yet. */
        const val PLAYBACK_STATE_NOT_STARTED = 0

        /** Playback failed. */
        const val PLAYBACK_STATE_FAILED = 13

        /** The playback attempt was abandoned. */
        const val PLAYBACK_STATE_ABANDONED = 15
        const val PLAYBACK_STATE_JOINING_BACKGROUND = 1
        const val PLAYBACK_STATE_JOINING_FOREGROUND = 2

        /** Playback is playing. */
        const val PLAYBACK_STATE_PLAYING = 3

        /** Playback is paused. */
        const val PLAYBACK_STATE_PAUSED = 4

        /** Buffering after a seek. */
        const val PLAYBACK_STATE_BUFFERING_AFTER_SEEK = 6

        /** Buffering while paused. */
        const val PLAYBACK_STATE_PAUSED_BUFFERING = 7

        /** Playback is buffering. */
        const val PLAYBACK_STATE_BUFFERING = 8

        /** Playback is suppressed. */
        const val PLAYBACK_STATE_SUPPRESSED = 9

        /** Buffering while playback is suppressed. */
        const val PLAYBACK_STATE_SUPPRESSED_BUFFERING = 10

        /** Playback has ended. */
        const val PLAYBACK_STATE_ENDED = 11

        /** Playback was stopped. */
        const val PLAYBACK_STATE_STOPPED = 12
        const val PLAYBACK_STATE_SEEKING = 5

        /** Playback of the asset was interrupted by an ad. */
        const val PLAYBACK_STATE_INTERRUPTED_BY_AD = 14

        /** Number of playback states. */
        const val PLAYBACK_STATE_COUNT = 16

        /** Playback finished in any state other than seeking or buffering. */
        const val PLAY_FINISHED_STATE_NORMAL = 0

        /** Playback finished while seeking. */
        const val PLAY_FINISHED_STATE_SCRUBBING = 2

        /** Playback finished while buffering. */
        const val PLAY_FINISHED_STATE_STALLING = 3

        /**
         * Merges the given stats into one; overlapping playback periods are combined.
         *
         * @return Combined playback stats.
         */
        @JvmStatic
        fun merge(vararg playbackStats: SDKPlaybackStats): SDKPlaybackStats {
            var sessionUuid: String? = null
            // -9223372036854775807 marks a time as unset; the loop below checks for it before
            // taking a minimum.
            var totalAssetDurationMs = -9223372036854775807L
            var totalAdsDurationMs = -9223372036854775807L
            val playbackStateDurationsMs = LongArray(PLAYBACK_STATE_COUNT)
            var totalVideoFormatBitrateTimeMs = 0L
            var totalVideoFormatBitrateTimeProduct = 0L
            var totalBandwidthTimeMs = 0L
            var totalBandwidthBytes = 0L
            var firstReportedTimeMs = -9223372036854775807L
            var firstPlayEventTimeMs = -9223372036854775807L
            var firstPlayPositionMs = -9223372036854775807L
            var seekCount = 0
            var pauseCount = 0
            var rebufferCount = 0
            var seekRebufferCount = 0
            var pauseRebufferCount = 0
            // Session state values.
            var trackBitrates: MutableSet<Int>? = null
            var lastPlaybackState: EventTimeAndPlaybackState? = null
            var completionPlaybackState: EventTimeAndPlaybackState? = null
            var lastEventTimeMs = 0L
            // PlaybackPeriod values.
            val playbackPeriods: MutableList<PlaybackPeriod> =
                ArrayList<PlaybackPeriod>()
            // StallTime values.
            val stallTimes: MutableList<Long> = ArrayList<Long>()
            // Order matters: the first non-null uuid and bitrate set are kept, and the last stats'
            // duration values win.
            for (stats in playbackStats) {
                // Update statistics, using only present values.
                if (stats != null) {
                    if (sessionUuid == null && stats.sessionUuid != null) {
                        sessionUuid = stats.sessionUuid
                    }
                    // These two are overwritten, not summed, so only the last stats' values reach
                    // the result.
                    totalAssetDurationMs = stats.totalPlayedAssetDurationMs
                    totalAdsDurationMs = stats.totalAssetAdsDurationMs
                    for (i in 0 until PLAYBACK_STATE_COUNT) {
                        // Every input array must hold at least PLAYBACK_STATE_COUNT entries, or
                        // this indexing throws.
                        playbackStateDurationsMs[i] += stats.playbackStateDurationsMs[i]
                    }
                    totalVideoFormatBitrateTimeMs += stats.totalVideoFormatBitrateTimeMs
                    totalVideoFormatBitrateTimeProduct += stats.totalVideoFormatBitrateTimeProduct
                    totalBandwidthTimeMs += stats.totalBandwidthTimeMs
                    totalBandwidthBytes += stats.totalBandwidthBytes
                    // An unset value never replaces a set one; once set, the earliest value is
                    // kept.
                    if (firstReportedTimeMs == -9223372036854775807L) {
                        firstReportedTimeMs = stats.firstReportedTimeMs
                    } else if (stats.firstReportedTimeMs != -9223372036854775807L) {
                        firstReportedTimeMs =
                            min(firstReportedTimeMs.toDouble(), stats.firstReportedTimeMs.toDouble())
                                .toLong()
                    }
                    if (firstPlayEventTimeMs == -9223372036854775807L) {
                        firstPlayEventTimeMs = stats.firstPlayEventTimeMs
                    } else if (stats.firstPlayEventTimeMs != -9223372036854775807L) {
                        firstPlayEventTimeMs =
                            min(
                                firstPlayEventTimeMs.toDouble(),
                                stats.firstPlayEventTimeMs.toDouble()
                            ).toLong()
                    }
                    if (firstPlayPositionMs == -9223372036854775807L) {
                        firstPlayPositionMs = stats.firstPlayEventPositionMs
                    } else if (stats.firstPlayEventPositionMs != -9223372036854775807L) {
                        firstPlayPositionMs =
                            min(
                                firstPlayPositionMs.toDouble(),
                                stats.firstPlayEventPositionMs.toDouble()
                            ).toLong()
                    }
                    // The merged stats shares this set instance rather than a union of all inputs.
                    if (trackBitrates == null && stats.trackBitrates != null) {
                        trackBitrates = stats.trackBitrates
                    }
                    // The state with the latest realtimeMs wins; on a tie the earlier input is
                    // kept.
                    if (lastPlaybackState == null) {
                        lastPlaybackState = stats.lastPlaybackState
                    } else if (stats.lastPlaybackState != null && stats.lastPlaybackState.realtimeMs > lastPlaybackState.realtimeMs) {
                        lastPlaybackState = stats.lastPlaybackState
                    }
                    if (completionPlaybackState == null) {
                        completionPlaybackState = stats.completionPlaybackState
                    } else if (stats.completionPlaybackState != null && stats.completionPlaybackState.realtimeMs > completionPlaybackState.realtimeMs) {
                        completionPlaybackState = stats.completionPlaybackState
                    }
                    // Starts at 0, so only positive final times replace it.
                    if (stats.finalStateTimeMs > lastEventTimeMs) {
                        lastEventTimeMs = stats.finalStateTimeMs
                    }
                    seekCount += stats.seekCount
                    pauseCount += stats.pauseCount
                    rebufferCount += stats.rebufferCount
                    seekRebufferCount += stats.seekRebufferCount
                    pauseRebufferCount += stats.pauseBufferCount
                    // Periods are gathered from all inputs here and overlaps are combined when the
                    // result is built.
                    playbackPeriods.addAll(stats.playbackPeriods)
                    stallTimes.addAll(stats.stallTimes)
                }
            }
            // At least one stats is required; with none the two state values stay null and the !!
            // throws.
            return SDKPlaybackStats(
                sessionUuid,
                totalVideoFormatBitrateTimeMs,
                totalVideoFormatBitrateTimeProduct,
                totalBandwidthTimeMs,
                totalBandwidthBytes,
                totalAssetDurationMs,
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
                lastPlaybackState!!,
                completionPlaybackState!!,
                lastEventTimeMs,
                combinePlaybackPeriods(playbackPeriods),
                stallTimes
            )
        }

        /**
         * In input order: each period is combined with every overlapping entry, and the combined
         * period is compared again with the remaining entries before it is appended.
         */
        fun combinePlaybackPeriods(periods: List<PlaybackPeriod>): List<PlaybackPeriod> {
            val result = ArrayList<PlaybackPeriod>()
            for (period in periods) {
                var p = period
                // See if existing period can be merged with new one
                var merged = true
                while (merged) {
                merged = false
                for (r in result) {
                    if (r.overlapsPeriod(p)) {
                        val merge = r.createCombinedPeriod(p)
                        // Changing result while iterating it is only allowed because the loop
                        // breaks right after.
                        result.remove(r)
                        p = merge
                        merged = true
                        break
                    }
                }
                }
                result.add(p)
            }
            return result
        }

        @JvmStatic
        fun logStateToString(state: Int): String {
            // Both joining states share one label; any value outside the known states logs as
            // "Unknown".
            val logText: String = when (state) {
                PLAYBACK_STATE_JOINING_FOREGROUND, PLAYBACK_STATE_JOINING_BACKGROUND -> "Joining"
                PLAYBACK_STATE_PLAYING -> "Playing"
                PLAYBACK_STATE_PAUSED -> "Paused"
                PLAYBACK_STATE_BUFFERING -> "Buffering"
                PLAYBACK_STATE_PAUSED_BUFFERING -> "Paused buffering"
                PLAYBACK_STATE_BUFFERING_AFTER_SEEK -> "Buffer after seek"
                PLAYBACK_STATE_SEEKING -> "Seeking"
                PLAYBACK_STATE_ENDED -> "Ended"
                PLAYBACK_STATE_FAILED -> "Failed"
                PLAYBACK_STATE_STOPPED -> "Stopped"
                PLAYBACK_STATE_NOT_STARTED -> "Not started"
                PLAYBACK_STATE_ABANDONED -> "Abandoned"
                PLAYBACK_STATE_INTERRUPTED_BY_AD -> "Ad interrupt"
                PLAYBACK_STATE_SUPPRESSED -> "Suppressed"
                PLAYBACK_STATE_SUPPRESSED_BUFFERING -> "Suppressed Buffering"
                else -> "Unknown"
            }
            return logText
        }
    }

    /** The session uuid; a random one is generated when none is given.  */
    @JvmField
    var sessionUuid: String?

    /** The played asset duration without the ad duration.  */
    @JvmField
    val totalAssetDurationMs: Long

    /** The number of rebuffering events.  */
    @kotlin.jvm.JvmField
    val rebufferCount: Int

    /** The track bitrates.  */
    @JvmField
    val trackBitrates: MutableSet<Int>?

    /** The playback state at the completion of the session. */
    val completionPlaybackState: EventTimeAndPlaybackState

    /** The duration of ads played as part of the asset.  */
    val totalAssetAdsDurationMs: Long

    /** List of all stall events.  */
    @kotlin.jvm.JvmField
    val stallTimes: MutableList<Long>

    /** The time of the first reported event in milliseconds.  */
    val firstReportedTimeMs: Long

    /**
     * Returns the position in seconds at which playback first started.
     */
    val playStartS: Int
        get() = (firstPlayEventPositionMs / 1000).toInt()

    /** Return the total duration of the playback periods in seconds */
    val uniquePlayDurationS: Int
        get() {
            var totalDuration = 0L
            for (p in playbackPeriods) {
                // Periods 0–1500 and 2000–4700 give 4200 ms, reported as 4 s after integer
                // division.
                val periodDuration = p.endTimeMs - p.startTimeMs
                totalDuration += periodDuration
            }
            if (totalDuration > 0) {
                totalDuration /= 1000
            }
            return totalDuration.toInt()
        }

    /** The total played duration of the asset, including ads.  */
    val totalPlayedAssetDurationMs: Long

    /** Get the duration in milliseconds for a playback state.
     *
     * @param playbackState The playback state.
     * @return The duration in milliseconds for the (virtual) playback state.
     */
    fun getPlaybackStateDurationMs(playbackState: @PlaybackState Int): Long {
        // playbackState must be in 0 until the array size, or this throws
        // ArrayIndexOutOfBoundsException.
        return playbackStateDurationsMs[playbackState]
    }

    /** The total time in seconds spent in the playing state.
     */
    val totalPlayTimeS: Int
        get() {
            // Integer division truncates, so 2999 ms reports as 2 s.
            var playingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING)
            if (playingTime > 0) {
                // Changing the unit from ms to s.
                playingTime /= 1000
            }
            return playingTime.toInt()
        }

    /**
     * Buffering after seek, paused buffering and plain buffering, in seconds with the fraction
     * kept.
     */
    val rebufferScrubDurationS: Double
        get() {
            val totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING_AFTER_SEEK) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING)
            return totalRebufferingTime / 1000.0
        }

    /** Get the total time in seconds spent in stalling states
     *
     * @return  The total natural rebuffering time in seconds.
     */
    val naturalRebufferDurationS: Double
        get() {
            // Same as rebufferScrubDurationS but without buffering after a seek.
            val totalRebufferingTime = getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING)
            return totalRebufferingTime / 1000.0
        }

    /**
     * Rebuffering share of playing plus rebuffering time: 1000 ms rebuffering and 9000 ms playing
     * give 0.1. It is 0 when nothing was played.
     */
    val rebufferScrubRatio: Double
        get() {
            val totalRebufferingTime = (getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING_AFTER_SEEK) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING)).toDouble()
            val playbackTime = (getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING)).toDouble()
            var ratio = 0.0
            // Rebuffering with no playing time still gives 0, not 1.
            if (playbackTime > 0) {
                ratio = totalRebufferingTime / (playbackTime + totalRebufferingTime)
            }
            return ratio
        }

    /**
     * Like rebufferScrubRatio but leaves out buffering after a seek.
     */
    val naturalRebufferRatio: Double
        get() {
            val totalRebufferingTime = (getPlaybackStateDurationMs(PLAYBACK_STATE_PAUSED_BUFFERING) +
                    getPlaybackStateDurationMs(PLAYBACK_STATE_BUFFERING)).toDouble()
            val playbackTime = (getPlaybackStateDurationMs(PLAYBACK_STATE_PLAYING)).toDouble()
            var ratio = 0.0
            if (playbackTime > 0) {
                ratio = totalRebufferingTime / (playbackTime + totalRebufferingTime)
            }
            return ratio
        }

    /**
     * Calculates the fraction of the asset duration covered by the reported playback periods.
     *
     * @return Fraction watched to 2 decimal places, or 0 if the asset duration is 0
     */
    val assetPlayedPercentage: Double
        get() {
            // Overlapping periods are only combined by merge, so this sum counts each period as
            // given.
            var totalPlayedDuration = 0L
            for (p in playbackPeriods) {
                val periodDuration = p.endTimeMs - p.startTimeMs
                totalPlayedDuration += periodDuration
            }
            if (totalAssetDurationMs == 0L) {
                return 0.0
            }
            // The result is a fraction, not a percent: 4567 ms of a 10000 ms asset gives 0.4567,
            // rounded to 0.46.
            val playPercentageWatched = totalPlayedDuration.toDouble() / totalAssetDurationMs
            val scale = 10.0.pow(2.0)
            return (playPercentageWatched * scale).roundToLong() / scale
        }

    /** The total number of rebuffering and scrub buffering occurrences that occur in this session attempt  */
    val totalRebufferCount: Int
        get() = rebufferCount + seekRebufferCount + pauseBufferCount

    /** Get the number of rebuffering occurrences, excluding buffering after a seek
     *
     * @return The total number of regular buffering occurrences that occur in this session attempt
     */
    val naturalRebufferCount: Int
        get() = rebufferCount + pauseBufferCount

    /** Time of the final state, in milliseconds.  */
    val finalStateTimeMs: Long
    val firstPlayEventTimeMs: Long
    val firstPlayEventPositionMs: Long
    val playbackStateDurationsMs: LongArray
    val seekCount: Int
    val pauseCount: Int
    val seekRebufferCount: Int
    val pauseBufferCount: Int

    /**
     * The last playback state reported in the session.
     */
    val lastPlaybackState: EventTimeAndPlaybackState

    /**
     * @return One of the PLAY_FINISHED_STATE values, derived from the last playback state.
     */
    val playFinishedState: Int
        get() = when (lastPlaybackState.playbackState) {
            // Only seeking and plain buffering map to non-normal values. Buffering after seek and
            // paused buffering count as normal.
            PLAYBACK_STATE_SEEKING -> PLAY_FINISHED_STATE_SCRUBBING
            PLAYBACK_STATE_BUFFERING -> PLAY_FINISHED_STATE_STALLING
            else -> PLAY_FINISHED_STATE_NORMAL
        }

    val timeToFirstPlayback: Double
        get() {
            // Both times must be set; otherwise 0 is returned. For example, 1000 ms first report
            // and 3500 ms first play give 2.5 s.
            if (firstReportedTimeMs != -9223372036854775807L && firstPlayEventTimeMs != -9223372036854775807L) {
                return (firstPlayEventTimeMs - firstReportedTimeMs) / 1000.0
            }
            return 0.0
        }

    /*-----------------------Derived values--------------------------------------*/

    val meanVideoFormatBitrate: Int
        get() {
            // A time-weighted mean: 2,000,000 bps for 3000 ms plus 1,000,000 bps for 1000 ms gives
            // a product of 7,000,000,000 over 4000 ms, which is 1,750,000.
            return if (totalVideoFormatBitrateTimeMs == 0L) {
                0
            } else (totalVideoFormatBitrateTimeProduct / totalVideoFormatBitrateTimeMs).toInt()
        }

    /**
     * The average download bandwidth in megabits per second, or 0 if no bandwidth time was recorded.
     */
    val meanBandwidth: Double
        get() {
            // Bytes times 8 gives bits, bits per ms equal kbit/s, and dividing by 1000 gives
            // Mbit/s. 1,250,000 bytes over 1000 ms gives 10.0.
            return if (totalBandwidthTimeMs == 0L) {
                0.0
            } else totalBandwidthBytes * 8.0 / (1000.0 * totalBandwidthTimeMs)
        }

    val playFinishedBufferingTime: Double
        /** Value in seconds.  */
        get() {
            // Only counts when the session ended in a buffering or seeking state. A last state at
            // 5000 ms and a final time of 7500 ms give 2.5 s.
            if (lastPlaybackState.playbackState == PLAYBACK_STATE_BUFFERING || lastPlaybackState.playbackState == PLAYBACK_STATE_BUFFERING_AFTER_SEEK || lastPlaybackState.playbackState == PLAYBACK_STATE_SEEKING) {
                val diff = finalStateTimeMs - lastPlaybackState.realtimeMs
                // A final time at or before the last state gives 0 rather than a negative value.
                if (diff > 0) {
                    return (finalStateTimeMs - lastPlaybackState.realtimeMs) / 1000.0
                }
            }
            return 0.0
        }

    /** The played periods of the asset.  */
    val playbackPeriods: List<PlaybackPeriod>


    /** Indicates if the session ended or failed.  */
    fun sessionFinalized(): Boolean {
        // Stopped and abandoned sessions are not counted as finalized.
        return completionPlaybackState.playbackState == PLAYBACK_STATE_ENDED || completionPlaybackState.playbackState == PLAYBACK_STATE_FAILED
    }

    override fun toString(): String {
        return "SDKPlaybackStats:\n" +
                "Total duration: " + totalAssetDurationMs + "\n"
    }

    /**
     * Various states for a stats.
     */
    @Target(
        AnnotationTarget.TYPE_PARAMETER,
        AnnotationTarget.CLASS,
        AnnotationTarget.TYPE
    )
    /**
     * RUNTIME retention keeps the annotation visible to reflection.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PlaybackState

    init {
        // A null uuid gets a random one, so every constructed instance has a non-null id.
        if (sessionUuid == null) {
            this.sessionUuid = UUID.randomUUID().toString()
        } else {
            this.sessionUuid = sessionUuid
        }
        this.totalPlayedAssetDurationMs = totalPlayedAssetDurationMs
        this.totalAssetAdsDurationMs = totalAssetAdsDurationMs
        // Derived rather than passed in: 60000 ms played with 15000 ms of ads gives 45000 ms.
        totalAssetDurationMs = totalPlayedAssetDurationMs - totalAssetAdsDurationMs
        this.firstReportedTimeMs = firstReportedTimeMs
        this.firstPlayEventTimeMs = firstPlayEventTimeMs
        this.firstPlayEventPositionMs = firstPlayEventPositionMs
        // The caller's array is stored as is, so later writes to it show up in this object.
        this.playbackStateDurationsMs = playbackStateDurationsMs
        this.seekCount = seekCount
        this.pauseCount = pauseCount
        this.rebufferCount = rebufferCount
        this.seekRebufferCount = seekRebufferCount
        this.pauseBufferCount = pauseBufferCount
        this.trackBitrates = trackBitrates
        this.lastPlaybackState = lastPlaybackState
        this.completionPlaybackState = completionPlaybackState
        this.finalStateTimeMs = finalStateTimeMs
        this.playbackPeriods = playbackPeriods
        this.stallTimes = stallTimes
    }
}

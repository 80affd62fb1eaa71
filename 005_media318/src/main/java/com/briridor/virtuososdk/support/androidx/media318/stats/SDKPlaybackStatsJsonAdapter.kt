/*
 * Converts SDKPlaybackStats to and from a flat JSON object with Moshi, delegating each property to
 * a per-type adapter resolved once in the constructor. fromJson walks the object's properties in
 * any order, storing each recognised value in a local, then builds the object and fails on any
 * required property that was absent. toJson writes all twenty-two properties in one fixed order,
 * routing each through the same delegate adapters that fromJson uses. Only sessionUuid and
 * trackBitrates may be null or absent when reading; any JSON null for another property fails at
 * once.
 */
package com.briridor.virtuososdk.support.androidx.media318.stats

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * All delegate adapters are requested from moshi while this adapter is being constructed, so a
 * type Moshi cannot handle, such as EventTimeAndPlaybackState or PlaybackPeriod, makes
 * construction fail rather than the first read or write.
 */
class SDKPlaybackStatsJsonAdapter(moshi: Moshi) : JsonAdapter<SDKPlaybackStats>() {
    /**
     * selectName returns a name's position in this list, and the branches in fromJson are keyed to
     * those positions, e.g. "seekCount" is 11 and "stallTimes" is 21. Inserting or reordering a
     * name shifts every later index, so the when branches must be renumbered to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionUuid",
        "totalVideoFormatBitrateTimeMs", "totalVideoFormatBitrateTimeProduct",
        "totalBandwidthTimeMs", "totalBandwidthBytes", "totalPlayedAssetDurationMs",
        "totalAssetAdsDurationMs", "firstReportedTimeMs", "firstPlayEventTimeMs",
        "firstPlayEventPositionMs", "playbackStateDurationsMs", "seekCount", "pauseCount",
        "rebufferCount", "seekRebufferCount", "pauseBufferCount", "trackBitrates",
        "lastPlaybackState", "completionPlaybackState", "finalStateTimeMs", "playbackPeriods",
        "stallTimes")
    /**
     * Used only for sessionUuid; its null result is stored without a check, unlike every other
     * adapter's.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "sessionUuid")
    /**
     * Shared by all eleven Long properties, the ten totals and first-event values plus
     * finalStateTimeMs, both for reading and writing.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
            "totalVideoFormatBitrateTimeMs")
    private val longArrayAdapter: JsonAdapter<LongArray> =
        moshi.adapter(LongArray::class.java, emptySet(), "playbackStateDurationsMs")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "seekCount")
    /**
     * The element type is the boxed Integer class because a parameterized Set cannot take a
     * primitive type argument.
     */
    private val nullableSetOfIntAdapter: JsonAdapter<Set<Int>?> =
        moshi.adapter(Types.newParameterizedType(Set::class.java, Int::class.javaObjectType),
            emptySet(), "trackBitrates")
    /**
     * One adapter serves both lastPlaybackState and completionPlaybackState, so they read and
     * write with the same format.
     */
    private val eventTimeAndPlaybackStateAdapter: JsonAdapter<EventTimeAndPlaybackState> =
        moshi.adapter(EventTimeAndPlaybackState::class.java, emptySet(),
            "lastPlaybackState")
    private val listOfPlaybackPeriodAdapter: JsonAdapter<List<PlaybackPeriod>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PlaybackPeriod::class.java),
            emptySet(), "playbackPeriods")
    /**
     * Elements use the boxed Long class for the same reason as the Set adapter's Integer.
     */
    private val listOfLongAdapter: JsonAdapter<List<Long>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
            emptySet(), "stallTimes")

    /**
     * The capacity 38 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 16 for "SDKPlaybackStats" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("SDKPlaybackStats").append(')')
    }

    /**
     * Every local starts as null to mean "not seen yet". An explicit JSON null for a required
     * property throws unexpectedNull inside the loop, while a property never seen throws
     * missingProperty after the object ends. If a name repeats, the later value overwrites the
     * earlier one.
     */
    override fun fromJson(reader: JsonReader): SDKPlaybackStats {
        var sessionUuid: String? = null
        var totalVideoFormatBitrateTimeMs: Long? = null
        var totalVideoFormatBitrateTimeProduct: Long? = null
        var totalBandwidthTimeMs: Long? = null
        var totalBandwidthBytes: Long? = null
        var totalPlayedAssetDurationMs: Long? = null
        var totalAssetAdsDurationMs: Long? = null
        var firstReportedTimeMs: Long? = null
        var firstPlayEventTimeMs: Long? = null
        var firstPlayEventPositionMs: Long? = null
        var playbackStateDurationsMs: LongArray? = null
        var seekCount: Int? = null
        var pauseCount: Int? = null
        var rebufferCount: Int? = null
        var seekRebufferCount: Int? = null
        var pauseBufferCount: Int? = null
        // The doubled question mark collapses to a single nullable type, so null here covers both
        // an absent property and an explicit null, and both are accepted.
        var trackBitrates: Set<Int>?? = null
        var lastPlaybackState: EventTimeAndPlaybackState? = null
        // Despite the nullable declaration this property is still required; the constructor call
        // below throws if it stays null.
        var completionPlaybackState: EventTimeAndPlaybackState?? = null
        var finalStateTimeMs: Long? = null
        var playbackPeriods: List<PlaybackPeriod>? = null
        var stallTimes:List<Long>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // No null check: a JSON null and a missing sessionUuid both end up as null in the
                // result.
                0 -> sessionUuid = nullableStringAdapter.fromJson(reader)
                // The reader is passed so the thrown exception can report the JSON path where the
                // null was found.
                1 ->
                    totalVideoFormatBitrateTimeMs = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("totalVideoFormatBitrateTimeMs",
                            "totalVideoFormatBitrateTimeMs", reader)
                2 ->
                    totalVideoFormatBitrateTimeProduct = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("totalVideoFormatBitrateTimeProduct",
                            "totalVideoFormatBitrateTimeProduct", reader)
                3 -> totalBandwidthTimeMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("totalBandwidthTimeMs",
                        "totalBandwidthTimeMs", reader)
                4 -> totalBandwidthBytes = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("totalBandwidthBytes",
                        "totalBandwidthBytes", reader)
                5 -> totalPlayedAssetDurationMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("totalPlayedAssetDurationMs",
                        "totalPlayedAssetDurationMs", reader)
                6 ->
                    totalAssetAdsDurationMs = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("totalAssetAdsDurationMs",
                            "totalAssetAdsDurationMs", reader)
                7 -> firstReportedTimeMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstReportedTimeMs",
                        "firstReportedTimeMs", reader)
                8 -> firstPlayEventTimeMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstPlayEventTimeMs",
                        "firstPlayEventTimeMs", reader)
                9 -> firstPlayEventPositionMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstPlayEventPositionMs",
                        "firstPlayEventPositionMs", reader)
                // The array is required; an empty JSON array is accepted and yields an empty
                // LongArray.
                10 -> playbackStateDurationsMs = longArrayAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("playbackStateDurationsMs",
                        "playbackStateDurationsMs", reader)
                11 -> seekCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("seekCount", "seekCount", reader)
                12 -> pauseCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("pauseCount", "pauseCount", reader)
                13 -> rebufferCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("rebufferCount", "rebufferCount", reader)
                14 -> seekRebufferCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("seekRebufferCount", "seekRebufferCount", reader)
                15 -> pauseBufferCount = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("pauseBufferCount", "pauseBufferCount", reader)
                // Left unchecked like sessionUuid, so trackBitrates is optional in the input.
                16 -> trackBitrates = nullableSetOfIntAdapter.fromJson(reader)
                // Required even though lastPlaybackState and completionPlaybackState share an
                // adapter; each must appear on its own.
                17 -> lastPlaybackState = eventTimeAndPlaybackStateAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastPlaybackState", "lastPlaybackState", reader)
                18 -> completionPlaybackState = eventTimeAndPlaybackStateAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("completionPlaybackState",
                        "completionPlaybackState", reader)
                19 -> finalStateTimeMs = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("finalStateTimeMs", "finalStateTimeMs", reader)
                20 -> playbackPeriods = (listOfPlaybackPeriodAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("playbackPeriods",
                        "playbackPeriods", reader))
                21 -> stallTimes = (listOfLongAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("stallTimes",
                                "stallTimes", reader))
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName has consumed the unmatched name, and skipValue then consumes its
                    // whole value, including any nested object or array, so unknown properties of
                    // any shape are tolerated.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so the reader is left positioned after this object for
        // whatever the caller reads next.
        reader.endObject()
        // Required checks run in argument order, so with several properties missing only the first
        // in this order is reported; e.g. input lacking both seekCount and stallTimes fails on
        // seekCount. trackBitrates and stallTimes are copied into mutable collections here, while
        // playbackPeriods is passed through as the delegate returned it.
        return SDKPlaybackStats(
            sessionUuid = sessionUuid,
            totalVideoFormatBitrateTimeMs =
                totalVideoFormatBitrateTimeMs ?: throw Util.missingProperty(
                    "totalVideoFormatBitrateTimeMs", "totalVideoFormatBitrateTimeMs",
                    reader),
            totalVideoFormatBitrateTimeProduct =
                totalVideoFormatBitrateTimeProduct ?: throw Util.missingProperty(
                    "totalVideoFormatBitrateTimeProduct",
                    "totalVideoFormatBitrateTimeProduct", reader),
            totalBandwidthTimeMs = totalBandwidthTimeMs ?: throw Util.missingProperty(
                "totalBandwidthTimeMs", "totalBandwidthTimeMs", reader),
            totalBandwidthBytes = totalBandwidthBytes ?: throw Util.missingProperty(
                "totalBandwidthBytes", "totalBandwidthBytes", reader),
            totalPlayedAssetDurationMs = totalPlayedAssetDurationMs ?:
            throw Util.missingProperty("totalPlayedAssetDurationMs",
                "totalPlayedAssetDurationMs", reader),
            totalAssetAdsDurationMs =
                totalAssetAdsDurationMs ?: throw Util.missingProperty(
                    "totalAssetAdsDurationMs", "totalAssetAdsDurationMs", reader),
            firstReportedTimeMs = firstReportedTimeMs ?: throw Util.missingProperty(
                "firstReportedTimeMs", "firstReportedTimeMs", reader),
            firstPlayEventTimeMs = firstPlayEventTimeMs ?: throw Util.missingProperty(
                "firstPlayEventTimeMs", "firstPlayEventTimeMs", reader),
            firstPlayEventPositionMs = firstPlayEventPositionMs ?:
            throw Util.missingProperty("firstPlayEventPositionMs",
                "firstPlayEventPositionMs", reader),
            playbackStateDurationsMs = playbackStateDurationsMs ?:
            throw Util.missingProperty("playbackStateDurationsMs",
                "playbackStateDurationsMs", reader),
            seekCount = seekCount ?: throw Util.missingProperty("seekCount", "seekCount",
                reader),
            pauseCount = pauseCount ?: throw Util.missingProperty("pauseCount",
                "pauseCount", reader),
            rebufferCount = rebufferCount ?: throw Util.missingProperty("rebufferCount",
                "rebufferCount", reader),
            seekRebufferCount = seekRebufferCount ?: throw Util.missingProperty(
                "seekRebufferCount", "seekRebufferCount", reader),
            pauseBufferCount = pauseBufferCount ?: throw Util.missingProperty(
                "pauseBufferCount", "pauseBufferCount", reader),
            trackBitrates = trackBitrates?.toMutableSet(),
            lastPlaybackState = lastPlaybackState ?: throw Util.missingProperty(
                "lastPlaybackState", "lastPlaybackState", reader),
            completionPlaybackState = completionPlaybackState ?: throw Util.missingProperty(
                "completionPlaybackState", "completionPlaybackState", reader),
            finalStateTimeMs = finalStateTimeMs ?: throw Util.missingProperty(
                "finalStateTimeMs", "finalStateTimeMs", reader),
            playbackPeriods = playbackPeriods ?: throw Util.missingProperty(
                "playbackPeriods", "playbackPeriods", reader),
            stallTimes = (stallTimes ?: throw Util.missingProperty(
                "stallTimes", "stallTimes", reader)).toMutableList())
    }

    /**
     * Writes every property under the same names the options list reads, so the output of toJson
     * can be read back by fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: SDKPlaybackStats?) {
        if (value_ == null) {
            // A null value must be handled by wrapping this adapter with nullSafe, which writes
            // JSON null without calling this method.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionUuid")
        // When sessionUuid is null, whether the name and a null value appear in the output depends
        // on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.sessionUuid)
        writer.name("totalVideoFormatBitrateTimeMs")
        longAdapter.toJson(writer, value_.totalVideoFormatBitrateTimeMs)
        writer.name("totalVideoFormatBitrateTimeProduct")
        longAdapter.toJson(writer, value_.totalVideoFormatBitrateTimeProduct)
        writer.name("totalBandwidthTimeMs")
        longAdapter.toJson(writer, value_.totalBandwidthTimeMs)
        writer.name("totalBandwidthBytes")
        longAdapter.toJson(writer, value_.totalBandwidthBytes)
        writer.name("totalPlayedAssetDurationMs")
        longAdapter.toJson(writer, value_.totalPlayedAssetDurationMs)
        writer.name("totalAssetAdsDurationMs")
        longAdapter.toJson(writer, value_.totalAssetAdsDurationMs)
        writer.name("firstReportedTimeMs")
        longAdapter.toJson(writer, value_.firstReportedTimeMs)
        writer.name("firstPlayEventTimeMs")
        longAdapter.toJson(writer, value_.firstPlayEventTimeMs)
        writer.name("firstPlayEventPositionMs")
        longAdapter.toJson(writer, value_.firstPlayEventPositionMs)
        writer.name("playbackStateDurationsMs")
        longArrayAdapter.toJson(writer, value_.playbackStateDurationsMs)
        writer.name("seekCount")
        intAdapter.toJson(writer, value_.seekCount)
        writer.name("pauseCount")
        intAdapter.toJson(writer, value_.pauseCount)
        writer.name("rebufferCount")
        intAdapter.toJson(writer, value_.rebufferCount)
        writer.name("seekRebufferCount")
        intAdapter.toJson(writer, value_.seekRebufferCount)
        writer.name("pauseBufferCount")
        intAdapter.toJson(writer, value_.pauseBufferCount)
        writer.name("trackBitrates")
        // A null trackBitrates behaves like a null sessionUuid; reading it back is accepted either
        // way, since fromJson treats absence and null alike for this property.
        nullableSetOfIntAdapter.toJson(writer, value_.trackBitrates)
        writer.name("lastPlaybackState")
        eventTimeAndPlaybackStateAdapter.toJson(writer, value_.lastPlaybackState)
        writer.name("completionPlaybackState")
        eventTimeAndPlaybackStateAdapter.toJson(writer, value_.completionPlaybackState)
        writer.name("finalStateTimeMs")
        longAdapter.toJson(writer, value_.finalStateTimeMs)
        writer.name("playbackPeriods")
        listOfPlaybackPeriodAdapter.toJson(writer, value_.playbackPeriods)
        writer.name("stallTimes")
        listOfLongAdapter.toJson(writer, value_.stallTimes)
        // Closes the object opened by beginObject above; every name written in between must be
        // followed by exactly one value.
        writer.endObject()
    }
}

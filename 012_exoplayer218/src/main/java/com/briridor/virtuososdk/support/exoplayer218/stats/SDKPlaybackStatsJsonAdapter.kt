/*
 * Converts SDKPlaybackStats objects to and from a JSON object with 22 named fields, using Moshi.
 * fromJson reads the fields in any order, matching each name against the options table. It keeps
 * each value in a nullable local and then builds the object, throwing if any field other than
 * sessionUuid or trackBitrates is absent or null. toJson writes all 22 fields in one fixed order.
 * Nested values go to child adapters that the Moshi instance builds when this adapter is created.
 */
package com.briridor.virtuososdk.support.exoplayer218.stats

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Suppresses deprecation warnings anywhere in this class.
 */
@Suppress("DEPRECATION")

internal class SDKPlaybackStatsJsonAdapter(moshi: Moshi) : JsonAdapter<SDKPlaybackStats>() {
  /**
   * The position of each name here is the index that selectName returns, and the when branches in
   * fromJson are keyed by that index. For example, "seekCount" is at position 11. Inserting or
   * reordering a name means renumbering those branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sessionUuid",
      "totalVideoFormatBitrateTimeMs", "totalVideoFormatBitrateTimeProduct", "totalBandwidthTimeMs",
      "totalBandwidthBytes", "totalPlayedAssetDurationMs", "totalAssetAdsDurationMs",
      "firstReportedTimeMs", "firstPlayEventTimeMs", "firstPlayEventPositionMs",
      "playbackStateDurationsMs", "seekCount", "pauseCount", "rebufferCount", "seekRebufferCount",
      "pauseBufferCount", "trackBitrates", "lastPlaybackState", "completionPlaybackState",
      "finalStateTimeMs", "playbackPeriods", "stallTimes")

  /**
   * The third argument is a field name that Moshi uses only in error messages when it cannot build
   * the adapter. Each adapter below is shared by every field of its type.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sessionUuid")

  /**
   * Adapter for the primitive long type, shared by the ten Long fields: indices 1 to 9 and 19.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "totalVideoFormatBitrateTimeMs")

  /**
   * Reads and writes playbackStateDurationsMs as a JSON array of numbers.
   */
  private val longArrayAdapter: JsonAdapter<LongArray> = moshi.adapter(LongArray::class.java,
      emptySet(), "playbackStateDurationsMs")

  /**
   * Adapter for the primitive int type, shared by the five count fields at indices 11 to 15.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "seekCount")

  /**
   * Generic type arguments must be object types, so the set is built over boxed Integer. The
   * result may be null, which matches the optional trackBitrates field.
   */
  private val nullableSetOfIntAdapter: JsonAdapter<Set<Int>?> =
      moshi.adapter<Set<Int>?>(Types.newParameterizedType(Set::class.java, Int::class.javaObjectType),
      emptySet(), "trackBitrates")

  /**
   * Shared by lastPlaybackState and completionPlaybackState. The Moshi instance must be able to
   * build an adapter for EventTimeAndPlaybackState, or construction fails here.
   */
  private val eventTimeAndPlaybackStateAdapter: JsonAdapter<EventTimeAndPlaybackState> =
      moshi.adapter(EventTimeAndPlaybackState::class.java, emptySet(), "lastPlaybackState")

  /**
   * MutableList::class.java resolves to java.util.List, so this requests an adapter for
   * List<PlaybackPeriod>.
   */
  private val listOfPlaybackPeriodAdapter: JsonAdapter<List<PlaybackPeriod>> = moshi.adapter(
      Types.newParameterizedType(MutableList::class.java, PlaybackPeriod::class.java), emptySet(),
      "playbackPeriods")

  /**
   * Boxed Long is used as the element type, as with the set adapter above.
   */
  private val listOfLongAdapter: JsonAdapter<List<Long>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java,
      Long::class.javaObjectType), emptySet(), "stallTimes")

  /**
   * The capacity 38 is exactly the output length: 21 characters for "GeneratedJsonAdapter(", 16
   * for "SDKPlaybackStats" and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("SDKPlaybackStats").append(')') }

  /**
   * Reads one JSON object and leaves the reader just past its closing brace.
   */
  override fun fromJson(reader: JsonReader): SDKPlaybackStats {
    // Every local starts as null, meaning "not seen yet". If a required field is still null after
    // the loop, its key never appeared in the object.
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
    var trackBitrates: Set<Int>? = null
    var lastPlaybackState: EventTimeAndPlaybackState? = null
    var completionPlaybackState: EventTimeAndPlaybackState? = null
    var finalStateTimeMs: Long? = null
    var playbackPeriods: List<PlaybackPeriod>? = null
    var stallTimes: List<Long>? = null
    // Throws from the reader if the next token is not the start of an object.
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns the matching index in options, or -1 for any name not in the table. If a key
      // appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips the whole value, including any nested object or array, so the loop resumes at
          // the next name.
          reader.skipValue()
        }
        // sessionUuid is optional, so a JSON null or an absent key simply leaves it null.
        0 -> sessionUuid = nullableStringAdapter.fromJson(reader)
        // An explicit JSON null for a required field fails here with unexpectedNull. This is kept
        // separate from a key that is absent, which fails later with missingProperty.
        1 -> totalVideoFormatBitrateTimeMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalVideoFormatBitrateTimeMs", "totalVideoFormatBitrateTimeMs",
            reader)
        2 -> totalVideoFormatBitrateTimeProduct = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalVideoFormatBitrateTimeProduct",
            "totalVideoFormatBitrateTimeProduct", reader)
        3 -> totalBandwidthTimeMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalBandwidthTimeMs", "totalBandwidthTimeMs", reader)
        4 -> totalBandwidthBytes = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalBandwidthBytes", "totalBandwidthBytes", reader)
        5 -> totalPlayedAssetDurationMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalPlayedAssetDurationMs", "totalPlayedAssetDurationMs", reader)
        6 -> totalAssetAdsDurationMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalAssetAdsDurationMs", "totalAssetAdsDurationMs", reader)
        7 -> firstReportedTimeMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("firstReportedTimeMs", "firstReportedTimeMs", reader)
        8 -> firstPlayEventTimeMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("firstPlayEventTimeMs", "firstPlayEventTimeMs", reader)
        9 -> firstPlayEventPositionMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("firstPlayEventPositionMs", "firstPlayEventPositionMs", reader)
        // A null array fails here, but an empty array is accepted as an empty LongArray.
        10 -> playbackStateDurationsMs = longArrayAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("playbackStateDurationsMs", "playbackStateDurationsMs", reader)
        11 -> seekCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seekCount",
            "seekCount", reader)
        12 -> pauseCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pauseCount",
            "pauseCount", reader)
        13 -> rebufferCount = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("rebufferCount", "rebufferCount", reader)
        14 -> seekRebufferCount = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("seekRebufferCount", "seekRebufferCount", reader)
        15 -> pauseBufferCount = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pauseBufferCount", "pauseBufferCount", reader)
        // Like sessionUuid, trackBitrates accepts JSON null without an error.
        16 -> trackBitrates = nullableSetOfIntAdapter.fromJson(reader)
        // The nested object is read entirely by the child adapter before the loop continues.
        17 -> lastPlaybackState = eventTimeAndPlaybackStateAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("lastPlaybackState", "lastPlaybackState", reader)
        18 -> completionPlaybackState = eventTimeAndPlaybackStateAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("completionPlaybackState", "completionPlaybackState", reader)
        19 -> finalStateTimeMs = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("finalStateTimeMs", "finalStateTimeMs", reader)
        // An empty JSON array is accepted and gives an empty list. Only null is rejected.
        20 -> playbackPeriods = listOfPlaybackPeriodAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("playbackPeriods", "playbackPeriods", reader)
        21 -> stallTimes = listOfLongAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("stallTimes", "stallTimes", reader)
      }
    }
    // Consumes the closing brace. It must come after the loop has drained every name.
    reader.endObject()
    // The arguments are checked in order, so if several required fields are missing, the error
    // names the first one in this list. For example, with both seekCount and stallTimes absent,
    // the exception reports seekCount. sessionUuid and trackBitrates are passed through even when
    // null.
    return SDKPlaybackStats(
        sessionUuid = sessionUuid,
        totalVideoFormatBitrateTimeMs = totalVideoFormatBitrateTimeMs ?: throw
            Util.missingProperty("totalVideoFormatBitrateTimeMs", "totalVideoFormatBitrateTimeMs",
            reader),
        totalVideoFormatBitrateTimeProduct = totalVideoFormatBitrateTimeProduct ?: throw
            Util.missingProperty("totalVideoFormatBitrateTimeProduct",
            "totalVideoFormatBitrateTimeProduct", reader),
        totalBandwidthTimeMs = totalBandwidthTimeMs ?: throw
            Util.missingProperty("totalBandwidthTimeMs", "totalBandwidthTimeMs", reader),
        totalBandwidthBytes = totalBandwidthBytes ?: throw
            Util.missingProperty("totalBandwidthBytes", "totalBandwidthBytes", reader),
        totalPlayedAssetDurationMs = totalPlayedAssetDurationMs ?: throw
            Util.missingProperty("totalPlayedAssetDurationMs", "totalPlayedAssetDurationMs",
            reader),
        totalAssetAdsDurationMs = totalAssetAdsDurationMs ?: throw
            Util.missingProperty("totalAssetAdsDurationMs", "totalAssetAdsDurationMs", reader),
        firstReportedTimeMs = firstReportedTimeMs ?: throw
            Util.missingProperty("firstReportedTimeMs", "firstReportedTimeMs", reader),
        firstPlayEventTimeMs = firstPlayEventTimeMs ?: throw
            Util.missingProperty("firstPlayEventTimeMs", "firstPlayEventTimeMs", reader),
        firstPlayEventPositionMs = firstPlayEventPositionMs ?: throw
            Util.missingProperty("firstPlayEventPositionMs", "firstPlayEventPositionMs", reader),
        playbackStateDurationsMs = playbackStateDurationsMs ?: throw
            Util.missingProperty("playbackStateDurationsMs", "playbackStateDurationsMs", reader),
        seekCount = seekCount ?: throw Util.missingProperty("seekCount", "seekCount", reader),
        pauseCount = pauseCount ?: throw Util.missingProperty("pauseCount", "pauseCount", reader),
        rebufferCount = rebufferCount ?: throw
            Util.missingProperty("rebufferCount", "rebufferCount", reader),
        seekRebufferCount = seekRebufferCount ?: throw
            Util.missingProperty("seekRebufferCount", "seekRebufferCount", reader),
        pauseBufferCount = pauseBufferCount ?: throw
            Util.missingProperty("pauseBufferCount", "pauseBufferCount", reader),
        trackBitrates = trackBitrates,
        lastPlaybackState = lastPlaybackState ?: throw
            Util.missingProperty("lastPlaybackState", "lastPlaybackState", reader),
        completionPlaybackState = completionPlaybackState ?: throw
            Util.missingProperty("completionPlaybackState", "completionPlaybackState", reader),
        finalStateTimeMs = finalStateTimeMs ?: throw
            Util.missingProperty("finalStateTimeMs", "finalStateTimeMs", reader),
        playbackPeriods = playbackPeriods ?: throw
            Util.missingProperty("playbackPeriods", "playbackPeriods", reader),
        stallTimes = stallTimes ?: throw Util.missingProperty("stallTimes", "stallTimes", reader)
    )
  }

  /**
   * Writes every field of value_ as one JSON object, in the same order as the options table.
   */
  override fun toJson(writer: JsonWriter, value_: SDKPlaybackStats?) {
    // A null top-level value is rejected instead of being written as JSON null. Callers that need
    // null support wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sessionUuid")
    // When sessionUuid is null, whether its key appears in the output depends on the writer's
    // serializeNulls setting.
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
    // Writes the LongArray as a JSON array of numbers, with one entry per element.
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
    // A null trackBitrates is handled the same way as a null sessionUuid, depending on
    // serializeNulls.
    nullableSetOfIntAdapter.toJson(writer, value_.trackBitrates)
    writer.name("lastPlaybackState")
    // Delegates the nested object to the child adapter, which writes its own braces.
    eventTimeAndPlaybackStateAdapter.toJson(writer, value_.lastPlaybackState)
    writer.name("completionPlaybackState")
    eventTimeAndPlaybackStateAdapter.toJson(writer, value_.completionPlaybackState)
    writer.name("finalStateTimeMs")
    longAdapter.toJson(writer, value_.finalStateTimeMs)
    writer.name("playbackPeriods")
    // Each PlaybackPeriod is written by the adapter Moshi supplied for that type.
    listOfPlaybackPeriodAdapter.toJson(writer, value_.playbackPeriods)
    writer.name("stallTimes")
    listOfLongAdapter.toJson(writer, value_.stallTimes)
    // Closes the object, matching beginObject. Output can be read back by fromJson because each
    // name written here is one of the options entries.
    writer.endObject()
  }
}

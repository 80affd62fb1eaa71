/*
 * Converts AssetDownloadsPerDevice objects to and from JSON objects with the keys device,
 * total_downloads, current_downloads and pending_downloads. fromJson matches each key by index
 * against a prebuilt options table and reads the value through a shared String or Int adapter. It
 * skips unknown keys along with their values and checks that every field is present only after the
 * object closes. toJson writes the four keys in a fixed order and rejects a null value.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AssetDownloadsPerDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<AssetDownloadsPerDevice>() {

  /**
   * The position of each name here is the index selectName returns, so it must match the when
   * branches in fromJson: "device" is 0 and "pending_downloads" is 3.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("device", "total_downloads", "current_downloads", "pending_downloads")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "device")

  /**
   * One Int adapter serves all three count fields, even though it was requested under the
   * totalDownloads name.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "totalDownloads")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AssetDownloadsPerDevice").append(')')
  }

  override fun fromJson(reader: JsonReader): AssetDownloadsPerDevice {
    var device: String? = null
    var totalDownloads: Int? = null
    var currDownloads: Int? = null
    var pendingDownloadsC: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not listed in options, which sends it to the skip
      // branch.
      when (reader.selectName(options)) {
        // An explicit JSON null throws here at once instead of leaving the local variable null.
        0 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device", reader)
        1 -> totalDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalDownloads",
            "total_downloads", reader)
        2 -> currDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currDownloads", "current_downloads",
            reader)
        3 -> pendingDownloadsC = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pendingDownloadsC",
            "pending_downloads", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys are found only here, after the whole object has been read. A key that appears
    // twice simply keeps its last value.
    return AssetDownloadsPerDevice(
        device = device ?: throw Util.missingProperty("device", "device", reader),
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads", "total_downloads", reader),
        currDownloads = currDownloads ?: throw Util.missingProperty("currDownloads", "current_downloads", reader),
        pendingDownloadsC = pendingDownloadsC ?: throw Util.missingProperty("pendingDownloadsC", "pending_downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetDownloadsPerDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device")
    stringAdapter.toJson(writer, value_.device)
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("current_downloads")
    intAdapter.toJson(writer, value_.currDownloads)
    writer.name("pending_downloads")
    intAdapter.toJson(writer, value_.pendingDownloadsC)
    writer.endObject()
  }
}

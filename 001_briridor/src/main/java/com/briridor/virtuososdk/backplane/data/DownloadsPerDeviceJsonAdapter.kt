/*
 * Reads and writes DownloadsPerDevice JSON with Moshi. fromJson matches keys through options,
 * reads each value with the String or Int adapter, and builds the object only after the whole JSON
 * object is consumed. toJson writes both fields in a fixed order.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter of [DownloadsPerDevice], in the form of its siblings: "device" and
 * "total_downloads" are required, unknown keys are skipped.
 */
class DownloadsPerDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadsPerDevice>() {

  private val options: JsonReader.Options = JsonReader.Options.of("device", "total_downloads")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "device")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "totalDownloads")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DownloadsPerDevice").append(')')
  }

  override fun fromJson(reader: JsonReader): DownloadsPerDevice {
    var device: String? = null
    var totalDownloads: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is device and 1 is total_downloads; an unknown key gives -1 and is skipped with
      // its value. A key seen twice keeps its last value.
      when (reader.selectName(options)) {
        // An explicit null value throws at once, while a key that never appears throws
        // missingProperty after endObject.
        0 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device", reader)
        1 -> totalDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalDownloads",
            "total_downloads", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // {"device":"a","total_downloads":3,"x":1} builds DownloadsPerDevice("a", 3).
    return DownloadsPerDevice(
        device = device ?: throw Util.missingProperty("device", "device", reader),
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads", "total_downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadsPerDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device")
    stringAdapter.toJson(writer, value_.device)
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.endObject()
  }
}

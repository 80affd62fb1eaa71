/*
 * Reads and writes DownloadEndData as a JSON object with the string keys asset, uuid and reason,
 * all handled by one shared String adapter. fromJson matches keys by index, skips unknown ones,
 * and throws on an explicit null. It also throws after the object closes if any key was absent.
 * toJson writes the three keys in that fixed order and throws on a null value.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DownloadEndDataJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadEndData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid", "reason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "asset")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DownloadEndData").append(')')
  }

  override fun fromJson(reader: JsonReader): DownloadEndData {
    var asset: String? = null
    var uuid: String? = null
    var reason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Branches 0, 1 and 2 follow the order of names in options, so reordering either one would
      // store values in the wrong fields.
      when (reader.selectName(options)) {
        0 -> asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset", reader)
        1 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
        2 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason", "reason", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"asset":"a","uuid":"u"}, reading gets through endObject and then throws here because
    // reason is missing.
    return DownloadEndData(
        asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadEndData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("reason")
    stringAdapter.toJson(writer, value_.reason)
    writer.endObject()
  }
}

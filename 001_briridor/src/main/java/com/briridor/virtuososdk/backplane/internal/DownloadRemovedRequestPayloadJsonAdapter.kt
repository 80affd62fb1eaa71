/*
 * Converts DownloadRemovedRequestPayload to and from a JSON object with the keys "assets",
 * "assets_detailed" and "request_header". Each value goes through a Moshi adapter for its type.
 * Reading collects the values it finds, then copies them onto a newly built payload, so keys that
 * are absent keep the class defaults. Writing always emits all three keys.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The generated Moshi JsonAdapter class for [DownloadRemovedRequestPayload].
 */
public class DownloadRemovedRequestPayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DownloadRemovedRequestPayload>() {
  /**
   * Order matters: selectName returns 0, 1 or 2 by position in this list, matching the branches in
   * fromJson, and -1 for any other key. "request_header" is a property inherited from
   * RequestPayload, not a constructor parameter.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("assets",
      "assets_detailed", "request_header")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "assetList")

  private val listOfAssetDataAdapter: JsonAdapter<List<AssetData>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AssetData::class.java),
      emptySet(), "detailedList")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Any::class.java), emptySet(), "request_header")

  @Volatile
  private var constructorRef:
      Constructor<DownloadRemovedRequestPayload>? = null

  override fun toString(): String {
    // Capacity 51 is the exact output length: 21 characters of "GeneratedJsonAdapter(", 29 of the
    // class name and 1 for the closing parenthesis.
    val builder = StringBuilder(51)
    builder.append("GeneratedJsonAdapter(")
    builder.append("DownloadRemovedRequestPayload")
    builder.append(')')
    return builder.toString()
  }

  override fun fromJson(reader: JsonReader): DownloadRemovedRequestPayload {
    var assetList: List<String>? = null
    var detailedList: List<AssetData>? = null
    var request_header: MutableMap<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present but holds JSON null fails with a JsonDataException instead of
        // falling back to the default; only a missing key leaves the local null.
        0 -> assetList = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("assetList", "assets", reader)
        1 -> detailedList = listOfAssetDataAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("detailedList", "assets_detailed", reader)
        2 -> request_header = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("request_header", "request_header", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every constructor parameter has a default, so the no-argument call works; for example
    // {"assets":["a"]} yields assetList ["a"], an empty detailedList and whatever request_header
    // RequestPayload starts with.
    return DownloadRemovedRequestPayload().apply {
        this.assetList = assetList ?: this.assetList
        this.detailedList = detailedList ?: this.detailedList
        this.request_header = request_header ?: this.request_header
    }
  }

  override fun toJson(writer: JsonWriter, value_: DownloadRemovedRequestPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assets")
    listOfStringAdapter.toJson(writer, value_.assetList)
    writer.name("assets_detailed")
    listOfAssetDataAdapter.toJson(writer, value_.detailedList)
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }
}

/*
 * Reads and writes AssetsRequestPayload as a JSON object with two keys, completion_list and
 * request_header. Each value is handled by a Moshi adapter resolved once, when this adapter is
 * constructed. fromJson gathers the values into locals, builds a payload with the no-argument
 * constructor, and then overwrites only the fields whose keys appeared, so absent keys keep the
 * class defaults. toJson always writes both keys, in the same fixed order.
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

@Suppress("unused")
class AssetsRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<AssetsRequestPayload>() {
  /**
   * The order of names matters: selectName returns 0 for completion_list and 1 for request_header,
   * which matches the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("completion_list",
      "request_header")

  private val listOfAssetDataAdapter: JsonAdapter<List<AssetData>> = moshi.adapter(Types.newParameterizedType(List::class.java, AssetData::class.java),
      emptySet(), "completionList")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Any::class.java), emptySet(), "request_header")

  @Volatile
  private var constructorRef: Constructor<AssetsRequestPayload>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AssetsRequestPayload").append(')')
  }

  override fun fromJson(reader: JsonReader): AssetsRequestPayload {
    var completionList: List<AssetData>? = null
    var requestHeader: MutableMap<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        // An explicit JSON null for either known key throws rather than being stored, while a
        // missing key just leaves the local null.
        0 -> completionList = listOfAssetDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("completionList",
            "completion_list", reader)
        1 -> requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header",
            "request_header", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
        // Starting from the no-argument constructor means a missing completion_list yields an
        // empty list; for example, input {} gives a payload whose completionList is empty.
        val result = AssetsRequestPayload()
        if (completionList != null) {
          result.completionList = completionList
        }
        if (requestHeader != null) {
          result.request_header = requestHeader
        }
        return result
  }

  /**
   * A null value is rejected; callers that need to write null must wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: AssetsRequestPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("completion_list")
    listOfAssetDataAdapter.toJson(writer, value_.completionList)
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }
}

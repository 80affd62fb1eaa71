/*
 * Converts DownloadStartRequestPayload to and from JSON. Reading records which keys appeared. When
 * both asset and uuid were read it builds the object through the plain constructor, and otherwise
 * through Kotlin's defaults constructor. It then applies mad and request_header afterwards.
 * Writing always emits all four keys in a fixed order.
 */
package com.briridor.virtuososdk.backplane.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The generated Moshi JsonAdapter class for [DownloadStartRequestPayload].
 */
public class DownloadStartRequestPayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DownloadStartRequestPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid",
      "asset_mad", "request_header")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "mad")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Any::class.java), emptySet(), "request_header")

  @Volatile
  private var constructorRef:
      Constructor<DownloadStartRequestPayload>? = null

  override fun toString(): String {
    val builder = StringBuilder(49)
    builder.append("GeneratedJsonAdapter(")
    builder.append("DownloadStartRequestPayload")
    builder.append(')')
    return builder.toString()
  }

  override fun fromJson(reader: JsonReader): DownloadStartRequestPayload {
    var asset: String? = null
    var uuid: String? = null
    var mad: Int? = null
    var request_header: MutableMap<String, Any>? = null
    // Starts with every bit set; reading asset clears bit 0 and reading uuid clears bit 1, so a
    // bit still set means that parameter takes its default. mad is not tracked because it is
    // copied in after construction.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          asset = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("asset", "asset", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("uuid", "uuid", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        // Read as a primitive int, so a JSON null fails here instead of leaving mad at 0.
        2 -> mad = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("mad", "asset_mad", reader)
        3 -> request_header = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("request_header", "request_header", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with bits 0 and 1 cleared, so this branch runs only when both strings were
    // read; for {"asset":"a","uuid":"u"} mask0 is -4 and the non-null assertions hold.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return DownloadStartRequestPayload(
          asset = asset!!,
          uuid = uuid!!,
          mad = 0).also {
      it.mad = mad ?: it.mad
      it.request_header = request_header ?: it.request_header
      }
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<DownloadStartRequestPayload> =
        this.constructorRef ?:
        DownloadStartRequestPayload::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // With only "asset" present, mask0 is -2. Bit 1 is still set, so uuid defaults to "". Bit 2,
    // never cleared, gives mad its default before the line below replaces it when it was read.
    return localConstructor.newInstance(
        asset,
        uuid,
        0,
        mask0,
        null
    ).also {
        it.mad = mad ?: it.mad
        it.request_header = request_header ?: it.request_header
    }
  }

  override fun toJson(writer: JsonWriter, value_: DownloadStartRequestPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("asset_mad")
    intAdapter.toJson(writer, value_.mad)
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }
}

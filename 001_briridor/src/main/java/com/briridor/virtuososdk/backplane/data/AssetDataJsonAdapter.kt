/*
 * Converts AssetData to and from a JSON object with the keys asset, uuid and timestamp. It matches
 * each name the reader yields against a fixed option list and hands each value to a Moshi String
 * or Long adapter. Reading collects the fields in nullable locals and builds the object only after
 * the whole JSON object is consumed, so key order in the input does not matter.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

@Suppress("DuplicatedCode", "unused")
internal class AssetDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AssetData>() {
    /**
     * selectName returns the indices 0, 1 and 2 for these names, in this order, so any change to
     * this list must be matched in the when branches of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid",
            "timestamp")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "asset")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "timestamp")

    public override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("AssetData").append(')')
    }

    public override fun fromJson(reader: JsonReader): AssetData {
        var asset: String? = null
        var uuid: String? = null
        var timestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null under a known key throws at once, while an unknown key gives -1 and both
            // its name and its value are skipped.
            when (reader.selectName(options)) {
                0 -> asset = stringAdapter.fromJson(reader) ?: throw
                    unexpectedNull("asset", "asset", reader)
                1 -> uuid = stringAdapter.fromJson(reader) ?: throw unexpectedNull("uuid",
                        "uuid", reader)
                2 -> timestamp = longAdapter.fromJson(reader) ?: throw
                    unexpectedNull("timestamp", "timestamp", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any absent key throws, so this adapter never falls back to the two-argument
        // constructor's default timestamp of 0.
        return AssetData(asset ?: throw missingProperty("asset",
                "asset", reader), uuid ?: throw missingProperty("uuid", "uuid", reader), timestamp
                ?: throw missingProperty("timestamp", "timestamp", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value_: AssetData?) {
        // Null is rejected instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()
        writer.name("asset")
        stringAdapter.toJson(writer, value_.asset)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }
}

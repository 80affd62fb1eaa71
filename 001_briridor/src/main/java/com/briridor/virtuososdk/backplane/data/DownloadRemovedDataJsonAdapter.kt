/*
 * Reads and writes DownloadRemovedData as a JSON object whose keys assets and assets_detailed are
 * both required and non-null. fromJson walks the object once, dispatches each key by its index in
 * options to the matching list adapter and skips the rest. It builds the data class after
 * endObject. toJson writes the two lists in the same key order, using list adapters resolved once
 * at construction and reused for every call.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
@OptIn(ExperimentalStdlibApi::class)
class DownloadRemovedDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DownloadRemovedData>() {

    /**
     * Index 0 is assets and 1 is assets_detailed, and these are the branch values in fromJson, so
     * reordering the keys here must be matched there.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("assets", "assets_detailed")
    /**
     * Element types go in as parameterized types so Moshi resolves separate element adapters for
     * String and AssetData.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter<List<String>>(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "assets"
        )
    private val listOfAssetDataAdapter: JsonAdapter<List<AssetData>> =
        moshi.adapter<List<AssetData>>(
            Types.newParameterizedType(List::class.java, AssetData::class.java),
            emptySet(),
            "detailedAssets"
        )

    /**
     * 41 is the exact length of GeneratedJsonAdapter(DownloadRemovedData): 21 + 19 + 1 characters.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("DownloadRemovedData").append(')')
    }

    /**
     * For {"assets":["a"],"assets_detailed":[],"x":1}, assets becomes [a], detailedAssets becomes
     * an empty list and x is skipped. Without assets_detailed, missingProperty throws after
     * endObject.
     */
    override fun fromJson(reader: JsonReader): DownloadRemovedData {
        var assets: List<String>? = null
        var detailedAssets: List<AssetData>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> assets = listOfStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "assets",
                        "assets",
                        reader
                    )

                // The Kotlin name detailedAssets and the JSON name assets_detailed differ, so the
                // error is given both and its message names each side.
                1 -> detailedAssets = listOfAssetDataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "detailedAssets",
                        "assets_detailed",
                        reader
                    )

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The closing brace is consumed before validation, so required-field errors come only for
        // a fully read object.
        reader.endObject()
        return DownloadRemovedData(
            assets = assets ?: throw Util.missingProperty("assets", "assets", reader),
            detailedAssets = detailedAssets ?: throw Util.missingProperty("detailedAssets", "assets_detailed", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: DownloadRemovedData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("assets")
        // Each list goes whole to its element-aware adapter, which writes the JSON array.
        listOfStringAdapter.toJson(writer, value_.assets)
        writer.name("assets_detailed")
        listOfAssetDataAdapter.toJson(writer, value_.detailedAssets)
        writer.endObject()
    }
}

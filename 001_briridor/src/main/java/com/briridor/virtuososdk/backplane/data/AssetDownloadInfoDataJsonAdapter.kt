/*
 * Converts AssetDownloadInfoData to and from a JSON object with the keys total_downloads and
 * downloads. It hands the count to an Int adapter and the array to a list adapter that Moshi
 * builds for AssetDownloadsPerDevice elements. Both fields are gathered in one pass over the
 * object, and the result is built only after endObject, so key order in the input does not matter.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

@Suppress("DuplicatedCode", "unused")
internal class AssetDownloadInfoDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AssetDownloadInfoData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("total_downloads", "downloads")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "totalDownloads")

    /**
     * The element type has to be spelled out with a parameterized type because List's type
     * argument is erased at runtime, and Moshi needs it to find the element adapter.
     */
    private val listOfAssetDownloadsPerDeviceAdapter:
            JsonAdapter<List<AssetDownloadsPerDevice>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, AssetDownloadsPerDevice::class.java), emptySet(), "downloads")

    public override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("AssetDownloadInfoData").append(')')
    }

    public override fun fromJson(reader: JsonReader): AssetDownloadInfoData {
        var totalDownloads: Int? = null
        var downloads: List<AssetDownloadsPerDevice>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is total_downloads and index 1 is downloads, following the order of the
            // options; any other key is skipped.
            when (reader.selectName(options)) {
                0 -> totalDownloads = intAdapter.fromJson(reader) ?: throw
                    unexpectedNull("totalDownloads", "total_downloads", reader)
                1 -> downloads = listOfAssetDownloadsPerDeviceAdapter.fromJson(reader) ?: throw
                    unexpectedNull("downloads", "downloads", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty downloads array still yields an empty list, and only a key that is wholly
        // absent throws here.
        return AssetDownloadInfoData(totalDownloads ?: throw
            missingProperty("totalDownloads", "total_downloads", reader), downloads ?: throw
            missingProperty("downloads", "downloads", reader))
    }

    public override fun toJson(writer: JsonWriter, value_: AssetDownloadInfoData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()
        writer.name("total_downloads")
        intAdapter.toJson(writer, value_.totalDownloads)
        writer.name("downloads")
        listOfAssetDownloadsPerDeviceAdapter.toJson(writer, value_.downloads)
        writer.endObject()
    }
}

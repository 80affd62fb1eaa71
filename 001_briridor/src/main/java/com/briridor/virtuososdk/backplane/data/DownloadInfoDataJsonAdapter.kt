/*
 * Converts DownloadInfoData to and from JSON with Moshi, mapping the keys total_downloads and
 * downloads onto totalDownloads and downloads. Reading hands each value to a nested adapter taken
 * from the Moshi instance at construction and keeps the results in local nullables. It builds the
 * object only after the whole JSON object is consumed. Writing emits both keys in a fixed order.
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
class DownloadInfoDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DownloadInfoData>() {

    /**
     * Key order fixes the indexes selectName returns: 0 for total_downloads, 1 for downloads and
     * -1 for any other key.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("total_downloads", "downloads")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(Int::class.java, emptySet(), "totalDownloads")
    /**
     * The parameterized List<DownloadsPerDevice> type lets Moshi pick an adapter for the element
     * type, which a plain List class would not carry.
     */
    private val listOfDownloadsPerDeviceAdapter: JsonAdapter<List<DownloadsPerDevice>> =
        moshi.adapter<List<DownloadsPerDevice>>(
            Types.newParameterizedType(List::class.java, DownloadsPerDevice::class.java),
            emptySet(),
            "downloads"
        )

    /**
     * Capacity 38 is the exact length of GeneratedJsonAdapter(DownloadInfoData): 21 + 16 + 1
     * characters.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DownloadInfoData").append(')')
    }

    /**
     * Keys may come in any order, and a repeated key overwrites the earlier value. A JSON null for
     * either key fails at once, while a key that never appears fails only after endObject.
     */
    override fun fromJson(reader: JsonReader): DownloadInfoData {
        var totalDownloads: Int? = null
        var downloadsPerDevices: List<DownloadsPerDevice>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> totalDownloads = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "totalDownloads",
                        "total_downloads",
                        reader
                    )

                1 -> downloadsPerDevices =
                    listOfDownloadsPerDeviceAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("downloads", "downloads", reader)

                -1 -> {
                    // Name and value are skipped together so the reader stays at the next key, and
                    // extra fields never break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked here, after the object is closed, and a missing one raises
        // Moshi's missing-property exception.
        return DownloadInfoData(
            totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads", "total_downloads", reader),
            downloads = downloadsPerDevices ?: throw Util.missingProperty("downloads", "downloads", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DownloadInfoData?) {
        // This adapter has no null form of its own; only a nullSafe() wrapper writes JSON null
        // before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("total_downloads")
        intAdapter.toJson(writer, value_.totalDownloads)
        writer.name("downloads")
        listOfDownloadsPerDeviceAdapter.toJson(writer, value_.downloads)
        writer.endObject()
    }
}

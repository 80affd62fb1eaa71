/*
 * Converts a DownloadStartResponse to and from a JSON object with seven snake_case keys, handing
 * each value to the Moshi adapter for its type. Reading stores each field in a nullable local
 * while walking the object, then builds the response only after the object is closed. Writing
 * emits the same keys in a fixed order, so the key strings here and in toJson must stay in step.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DownloadStartResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadStartResponse>() {
    /**
     * Each name's position in this list is the number selectName returns in fromJson, so
     * reordering or adding names means changing the when branches to match; for example
     * "asset_max" is index 3 and lands in the assetMax branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header",
        "download_allowed", "account_max", "asset_max", "copies_max", "asset", "account")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
            moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "downloadAllowed")

    /**
     * This one Long adapter is shared by account_max, asset_max and copies_max.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "accountMax")

    private val assetDownloadInfoDataAdapter: JsonAdapter<AssetDownloadInfoData> =
            moshi.adapter(AssetDownloadInfoData::class.java, emptySet(), "asset")

    private val downloadInfoDataAdapter: JsonAdapter<DownloadInfoData> =
            moshi.adapter(DownloadInfoData::class.java, emptySet(), "account")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DownloadStartResponse").append(')')
    }

    /**
     * Every known key must be present with a non-null value. An explicit JSON null throws
     * unexpectedNull as soon as it is read, and a key that never appears throws missingProperty
     * once the object has been read. If a key appears twice, the later value overwrites the
     * earlier one.
     */
    override fun fromJson(reader: JsonReader): DownloadStartResponse {
        var header_: ResponseHeader? = null
        var downloadAllowed: Boolean? = null
        var accountMax: Long? = null
        var assetMax: Long? = null
        var copiesMax: Long? = null
        var asset: AssetDownloadInfoData? = null
        var account: DownloadInfoData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A name not in options gives -1, which drops into the skip branch below.
            when (reader.selectName(options)) {
                0 -> header_ = responseHeaderAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("header_", "response_header", reader)
                1 -> downloadAllowed = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("downloadAllowed", "download_allowed", reader)
                2 -> accountMax = longAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("accountMax", "account_max", reader)
                3 -> assetMax = longAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("assetMax", "asset_max", reader)
                4 -> copiesMax = longAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("copiesMax", "copies_max", reader)
                5 -> asset = assetDownloadInfoDataAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("asset", "asset", reader)
                6 -> account = downloadInfoDataAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("account", "account", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the unknown name and its whole value, including any nested object or
                    // array, are consumed, so extra fields from the server do not stop parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The required-field checks run here, after endObject, so a missing key is reported only
        // once the whole object has been consumed, and it is reported against the first null field
        // in this argument order.
        return DownloadStartResponse(
                header = header_ ?: throw Util.missingProperty("header_", "response_header", reader),
                downloadAllowed = downloadAllowed ?: throw Util.missingProperty("downloadAllowed",
                        "download_allowed", reader),
                accountMax = accountMax ?: throw Util.missingProperty("accountMax", "account_max",
                        reader),
                assetMax = assetMax ?: throw Util.missingProperty("assetMax", "asset_max", reader),
                copiesMax = copiesMax ?: throw Util.missingProperty("copiesMax", "copies_max",
                        reader),
                asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
                account = account ?: throw Util.missingProperty("account", "account", reader)
                )
    }

    /**
     * A null value throws instead of writing JSON null; callers that need nulls must wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: DownloadStartResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Every field is always written, using the same key names that fromJson reads.
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("download_allowed")
        booleanAdapter.toJson(writer, value_.downloadAllowed)
        writer.name("account_max")
        longAdapter.toJson(writer, value_.accountMax)
        writer.name("asset_max")
        longAdapter.toJson(writer, value_.assetMax)
        writer.name("copies_max")
        longAdapter.toJson(writer, value_.copiesMax)
        writer.name("asset")
        assetDownloadInfoDataAdapter.toJson(writer, value_.asset)
        writer.name("account")
        downloadInfoDataAdapter.toJson(writer, value_.account)
        writer.endObject()
    }
}

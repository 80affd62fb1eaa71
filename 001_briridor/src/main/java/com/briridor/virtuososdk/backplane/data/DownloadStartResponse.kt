/*
 * Models the backplane reply to a download start: a header, a permission flag, three limits, and
 * per-asset and per-account download info. A Moshi generated adapter serializes it. The companion
 * builds one adapter lazily and shares it among three helpers: JSON from a synthetic reply, JSON
 * from an existing reply, and parsing a reply string. A parse failure is logged and rethrown as
 * IllegalArgumentException.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class DownloadStartResponse(
    @Json(name = "response_header")
    val header: ResponseHeader,
    @Json(name = "download_allowed")
    val downloadAllowed: Boolean,
    @Json(name = "account_max")
    val accountMax: Long,
    @Json(name = "asset_max")
    val assetMax: Long,
    @Json(name = "copies_max")
    val copiesMax: Long,
    @Json(name = "asset")
    val asset: AssetDownloadInfoData,
    @Json(name = "account")
    val account: DownloadInfoData
) {

    companion object {

        private val responseAdapter: JsonAdapter<DownloadStartResponse> by lazy {
            Moshi.Builder().build().adapter(DownloadStartResponse::class.java)
        }

        /**
         * Writes a reply with downloadAllowed false and all three limits at Int.MIN_VALUE widened
         * to Long; only the response code and the two totals vary. For example,
         * jsonFromValues(accountTotal = 3) gives the account total 3, keeps the asset total at
         * Int.MIN_VALUE and puts -10000 in the header.
         */
        fun jsonFromValues(
            backplaneResponseCode: Int = -10000,
            accountTotal: Int = Int.MIN_VALUE,
            assetTotal: Int = Int.MIN_VALUE
        ): String {
            // System.currentTimeMillis() is read on each call, so two calls with equal arguments
            // can yield different JSON. Both lists are empty, so only the totals carry data.
            val dummyResponse = DownloadStartResponse(
                header = ResponseHeader(System.currentTimeMillis(), backplaneResponseCode, "", ""),
                downloadAllowed = false,
                accountMax = Int.MIN_VALUE.toLong(),
                assetMax = Int.MIN_VALUE.toLong(),
                copiesMax = Int.MIN_VALUE.toLong(),
                asset = AssetDownloadInfoData(assetTotal, emptyList()),
                account = DownloadInfoData(accountTotal, emptyList())
            )
            return responseAdapter.toJson(dummyResponse)
        }

        /** The JSON of a response, as the backplane would send it. */
        fun jsonFromResponse(response: DownloadStartResponse): String {
            return responseAdapter.toJson(response)
        }

        fun responseFromJson(json: String): DownloadStartResponse? {
            return try {
                responseAdapter.fromJson(json)
            } catch (e: Exception) {
                // Any parse exception, including a missing or null required field, is logged first
                // and then replaced by IllegalArgumentException carrying the original message.
                Logger.Forest.d(e)
                throw IllegalArgumentException("Invalid json in server response: ${e.message}")
            }
        }
    }
}

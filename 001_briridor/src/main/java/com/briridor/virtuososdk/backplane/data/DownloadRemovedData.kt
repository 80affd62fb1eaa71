/*
 * Holds removed assets: plain strings under assets and detailed records under assets_detailed,
 * read and written by a generated Moshi adapter.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DownloadRemovedData(
        @Json(name = "assets") val assets: List<String>,
        @Json(name = "assets_detailed")
        val detailedAssets: List<AssetData>,
)

package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data for the end of an asset download.
 */
@JsonClass(generateAdapter = true)
data class DownloadEndData(
    @Json(name = "asset")
    val asset: String,
    @Json(name = "uuid")
    val uuid : String,
    @Json(name = "reason")
    val reason : String
)

package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Total downloads and the downloads per device.
 */
@JsonClass(generateAdapter = true)
data class DownloadInfoData(
    @Json(name = "total_downloads")
    val totalDownloads : Int,
    @Json(name = "downloads")
    val downloads : List<DownloadsPerDevice>
)

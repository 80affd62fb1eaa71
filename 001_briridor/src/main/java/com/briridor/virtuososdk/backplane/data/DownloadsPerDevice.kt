/*
 * Holds one device's id and its total download count, which Moshi reads from the JSON keys
 * "device" and "total_downloads". The IAssetPermission.IDownloadsPerDevice getters return these
 * values unchanged.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.virtuososdk.client.IAssetPermission
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DownloadsPerDevice(
        @Json(name="device") val device: String,
        @Json(name="total_downloads") val totalDownloads: Int) :
        IAssetPermission.IDownloadsPerDevice {

    override fun getDeviceId(): String {
        return device
    }

    override fun getTotalDeviceDownloads(): Int {
        return totalDownloads
    }
}

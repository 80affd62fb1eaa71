/*
 * Holds one device's total, current and pending download counts read from JSON, and exposes them
 * through the IAssetPermission.IAssetDownloadsPerDevice getters, each of which returns its field
 * unchanged.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.virtuososdk.client.IAssetPermission
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssetDownloadsPerDevice(
    @Json(name = "device")
    val device: String,
    @Json(name = "total_downloads")
    val totalDownloads: Int,
    @Json(name = "current_downloads")
    val currDownloads: Int,
    @Json(name = "pending_downloads")
    val pendingDownloadsC: Int
) : IAssetPermission.IAssetDownloadsPerDevice {
    override fun getDeviceId(): String = device

    override fun getTotalDeviceDownloads(): Int = totalDownloads

    override fun getCurrentDownloads(): Int = currDownloads

    /**
     * Returns pendingDownloadsC, which is filled from the pending_downloads key.
     */
    override fun getPendingDownloads(): Int = pendingDownloadsC
}

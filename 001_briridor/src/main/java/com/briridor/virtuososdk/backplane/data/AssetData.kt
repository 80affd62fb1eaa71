/*
 * Holds an asset and uuid pair with a timestamp in milliseconds, mapped to the JSON keys asset,
 * uuid and timestamp, whose equality tolerates small timestamp drift.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssetData(
    @Json(name = "asset")
    val asset: String,
    @Json(name = "uuid")
    val uuid: String,
    @Json(name = "timestamp")
    val timestamp: Long
) {
    /**
     * Timestamp becomes 0, so such an object equals only those stamped between -2999 and 2999.
     */
    constructor(asset: String, uuid: String) : this(asset, uuid, 0L)

    // Timestamps less than three seconds apart count as equal.
    override fun equals(other: Any?): Boolean {
        return other != null && other is AssetData && other.asset == asset
                && other.uuid == uuid &&
                (kotlin.math.abs(other.timestamp - timestamp) < 3000)
    }

    /**
     * Timestamp is left out so that two objects that are equal within the three-second window
     * still hash alike.
     */
    override fun hashCode(): Int {
        return asset.hashCode() * uuid.hashCode()
    }

    companion object
}

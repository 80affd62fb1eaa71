/*
 * JSON body for the pre-download permission check, with "asset" and "uuid" strings defaulting to
 * empty and the Int mad sent as "asset_mad", defaulting to 0.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DownloadStartRequestPayload(
    @Json(name = "asset") var asset : String = "",
    @Json(name = "uuid") var uuid : String = "",
    @Json(name = "asset_mad") var mad : Int = 0
) : RequestPayload() {
    companion object {
        const val ASSET_TAG = "asset"
        const val UUID_TAG = "uuid"
        const val ASSET_MAD_TAG = "asset_mad"
    }
}

/*
 * Request body for downloads that were removed, carrying bare asset strings under "assets" and
 * full AssetData entries under "assets_detailed", both empty unless set; the companion constants
 * repeat those JSON keys.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
 class DownloadRemovedRequestPayload(
    @Json(name = "assets") var assetList : List<String> = emptyList(),
    @Json(name = "assets_detailed") var detailedList : List<AssetData> = emptyList()
) : RequestPayload() {
    
    companion object {
        const val ASSETS_LIST_TAG = "assets"
        const val DETAILED_ASSETS_LIST_TAG = "assets_detailed"
    }
}

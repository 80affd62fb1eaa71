/*
 * Moshi-serializable request body that carries a list of AssetData under the "completion_list"
 * key, next to the request_header it inherits from RequestPayload.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class AssetsRequestPayload(compList: List<AssetData> = emptyList()): RequestPayload() {

    @Json(name=COMPLETION_LIST_TAG)
    var completionList: List<AssetData> = compList

    companion object {
        const val COMPLETION_LIST_TAG = "completion_list"
    }

}

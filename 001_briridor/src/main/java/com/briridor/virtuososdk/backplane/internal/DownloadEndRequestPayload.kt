/*
 * Moshi-serializable request body that carries DownloadEndData records. The JSON key is
 * "completion_list" while the Kotlin property is compList, and request_header comes from
 * RequestPayload.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DownloadEndRequestPayload(completionList: List<DownloadEndData> = emptyList()): RequestPayload() {

    @Json(name=COMPLETION_LIST_TAG)
    var compList: List<DownloadEndData> = completionList

    companion object {
        const val COMPLETION_LIST_TAG = "completion_list"
    }
}

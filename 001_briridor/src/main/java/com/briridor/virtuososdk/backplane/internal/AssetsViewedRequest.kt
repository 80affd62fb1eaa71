/*
 * Request that sends a list of viewed assets to the logAssetsViewed endpoint, serializing the list
 * as an AssetsRequestPayload with a Moshi adapter shared by every instance.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class AssetsViewedRequest(private val compList: List<AssetData>) : Request() {

    override fun getUrlEndpoint(): String {
        return "Subscriptions/client/logAssetsViewed"
    }

    override fun getPayload(): String? {
        return getAssetsPayloadAdapter().toJson(AssetsRequestPayload(compList))
    }


    companion object {
        /**
         * Built on the first getPayload call and reused after that; lazy's default mode
         * synchronizes that first build.
         */
        private val assetsPayloadAdapter = lazy { Moshi.Builder().build().adapter(AssetsRequestPayload::class.java) }
        private fun getAssetsPayloadAdapter(): JsonAdapter<AssetsRequestPayload>  {
            return assetsPayloadAdapter.value
        }
    }
}

/*
 * Request that reports removed downloads to the downloadsRemoved endpoint, passing both the plain
 * asset list and the detailed AssetData list into a DownloadRemovedRequestPayload that a lazily
 * built Moshi adapter serializes.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class DownloadRemovedRequest(
    private val assetsList: List<String>,
    private val detailedAssetsList: List<AssetData>) : Request() {

    override fun getUrlEndpoint(): String {
        return "Subscriptions/client/downloadsRemoved"
    }

    override fun getPayload(): String? {
        // Both lists go into the payload unchanged, so the body reflects exactly what the
        // constructor was given.
        return getDownloadPayloadAdapter().toJson(DownloadRemovedRequestPayload(assetsList, detailedAssetsList))
    }

    companion object {
        /**
         * One adapter is built when first needed and then shared by all instances.
         */
        private val downloadPayloadAdapter = lazy { Moshi.Builder().build().adapter(DownloadRemovedRequestPayload::class.java) }
        private fun getDownloadPayloadAdapter(): JsonAdapter<DownloadRemovedRequestPayload>  {
            return downloadPayloadAdapter.value
        }
    }
}

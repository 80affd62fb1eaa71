/*
 * Request that sends completed-download records to the checkPermissionOnDownloadComplete endpoint,
 * wrapping them in a DownloadEndRequestPayload that a shared Moshi adapter serializes.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class DownloadEndPermissionRequest(private val completionList: List<DownloadEndData>) : Request() {

    override fun getUrlEndpoint(): String {
        return "Subscriptions/client/checkPermissionOnDownloadComplete"
    }

    override fun getPayload(): String? {
        return getDownloadPayloadAdapter().toJson(DownloadEndRequestPayload(completionList))
    }

    companion object {
        /**
         * The adapter is created once, on the first getPayload call, under lazy's default
         * synchronized mode, and all instances reuse it afterward.
         */
        private val downloadPayloadAdapter = lazy { Moshi.Builder().build().adapter(DownloadEndRequestPayload::class.java) }
        private fun getDownloadPayloadAdapter(): JsonAdapter<DownloadEndRequestPayload>  {
            return downloadPayloadAdapter.value
        }
    }

}

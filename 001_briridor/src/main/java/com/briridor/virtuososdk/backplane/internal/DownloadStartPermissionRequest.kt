/*
 * Builds the request made before a download starts: a fixed endpoint path and a JSON body, rebuilt
 * on each getPayload call, carrying asset, uuid and assetDownloadLimit as "asset_mad".
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class DownloadStartPermissionRequest(private val asset : String, private val uuid : String, private val assetDownloadLimit : Int) : Request() {

    override fun getUrlEndpoint(): String = "Subscriptions/client/checkPermissionPreDownloadStart"

    override fun getPayload(): String? = downloadPayloadAdapter.toJson(
            DownloadStartRequestPayload(
                asset,
                uuid,
                assetDownloadLimit
            )
        )

    companion object {
        // Built on first use and shared by all instances; no factories are added to this Moshi
        // instance.
        private val downloadPayloadAdapter: JsonAdapter<DownloadStartRequestPayload> by lazy {
            Moshi
                .Builder()
                .build()
                .adapter(DownloadStartRequestPayload::class.java)
        }
    }
}

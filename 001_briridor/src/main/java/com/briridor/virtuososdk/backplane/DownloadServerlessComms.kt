/*
 * Builds ServerResponse objects locally, so license-key callers in DownloadServerComms get a reply
 * without contacting the backplane. Both builders make an HTTP 200 "OK" response over HTTP/1.1
 * with no body, set requestOk to true, add a server error response built with code 0, and give all
 * three timestamps the same current time. createDummyPermissionResponse also adds a serialised
 * DownloadStartResponse as the JSON body, because downloadStart callers read that body.
 */
package com.briridor.virtuososdk.backplane

import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.backplane.data.AssetDownloadInfoData
import com.briridor.virtuososdk.backplane.data.AssetDownloadsPerDevice
import com.briridor.virtuososdk.backplane.data.DownloadInfoData
import com.briridor.virtuososdk.backplane.data.DownloadStartResponse
import com.briridor.virtuososdk.backplane.data.DownloadsPerDevice

import java.util.Collections

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

internal object DownloadServerlessComms {

    /**
     *  Creates a simple success server response
     */
    fun createSimpleSuccessResponse(): ServerResponse {

        val currentTime = System.currentTimeMillis()

        // OkHttp's Response.Builder requires a request, protocol, code and message before build().
        // The URL only fills the required request, and nothing is sent to it.
        val response = Response.Builder()
            .code(200)
            .request(Request.Builder()
                .url("https://dummy.com")
                .build())
            .protocol(Protocol.HTTP_1_1)
            .message("OK")
            .body(null)
            .build()

        val serverErrorResponse = ServerErrorResponse.buildErrorResponse(0, "success",200)

        // The JSON argument is null here, which is enough for callers that check only requestOk
        // and the response code.
        return ServerResponse(response, null, false, false, false,
            true, serverErrorResponse, currentTime, currentTime, currentTime)
    }

    fun createDummyPermissionResponse(): ServerResponse {
        val successCode = 0
        val assetLifetimeDefault = -1L
        val assetLifetimeMaxTime = Long.MAX_VALUE
        val maxDeviceMaxTime = -1L
        val responseHeader = ResponseHeader(System.currentTimeMillis(), successCode, "success", "")
        val assetData = AssetDownloadsPerDevice(
            "InternalDeviceId",
            1,
            0,
            1
        )
        // Both download-count entries use a single device with a count of 1.
        val maxDeviceDownloadsData = Collections.singletonList(DownloadsPerDevice("InternalDeviceId", 1))
        val assetDownloadInfo = AssetDownloadInfoData(1, Collections.singletonList(assetData))
        val maxDeviceDownloadsInfo = DownloadInfoData(1, maxDeviceDownloadsData)

        val downloadStartResponse = DownloadStartResponse(
            responseHeader,
            true,
            assetLifetimeDefault,
            assetLifetimeMaxTime,
            maxDeviceMaxTime,
            assetDownloadInfo,
            maxDeviceDownloadsInfo
        )

        val jsonResponse = DownloadStartResponse.jsonFromResponse(downloadStartResponse)

        val currentTime = System.currentTimeMillis()

        val response = Response.Builder()
            .code(200)
            .request(Request.Builder()
                .url("https://dummy.com")
                .build())
            .protocol(Protocol.HTTP_1_1)
            .message("OK")
            .body(null)
            .build()

        // The JSON body has the same shape as a real permission reply, so the download-start
        // handling reads it as if it came from the server.
        return ServerResponse(response, jsonResponse, false, false, false,
            true, ServerErrorResponse.buildErrorResponse(0, "success",200), currentTime, currentTime, currentTime)
    }

}

package com.briridor.common.comms.data

/**
 * The outcome a backplane reply reports in its response_header (code 0 is success), or the
 * failure the SDK met sending the request, with the HTTP status.
 */
class ServerErrorResponse(val responseData: ResponseData?) {

    class ResponseData(val code: Int, val message: String?, val httpCode: Int)

    companion object {
        @JvmStatic
        fun buildErrorResponse(code: Int, message: String?, httpCode: Int): ServerErrorResponse {
            return ServerErrorResponse(ResponseData(code, message, httpCode))
        }
    }
}

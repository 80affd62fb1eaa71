package com.briridor.common.comms.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The response_header of a backplane reply.
 */
@JsonClass(generateAdapter = true)
class ResponseHeader(
    @Json(name = "timestamp")
    val timestamp: Long?,
    @Json(name = "response_code")
    val code: Int,
    @Json(name = "response_string")
    val response: String?,
    @Json(name = "status_code")
    val status: String?
)

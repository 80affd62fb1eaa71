package com.briridor.common.comms.internal

import com.briridor.common.comms.data.ServerErrorResponse
import okhttp3.Response

/**
 * The result of a backplane request. requestOk is true when the backplane answered HTTP 200;
 * serverError then holds the reply's response_header code and string. cancelled, untrustedClock
 * and notStartedUp tell why nothing was sent. Times are wall-clock milliseconds, receiveTicks
 * elapsed-realtime milliseconds.
 */
class ServerResponse(
    val response: Response?,
    val responseBody: String?,
    val untrustedClock: Boolean,
    val cancelled: Boolean,
    val notStartedUp: Boolean,
    val requestOk: Boolean,
    val serverError: ServerErrorResponse?,
    val requestTime: Long,
    val responseTime: Long,
    val receiveTicks: Long
)

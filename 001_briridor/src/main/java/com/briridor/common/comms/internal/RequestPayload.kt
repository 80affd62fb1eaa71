package com.briridor.common.comms.internal

import android.text.TextUtils
import android.util.Base64
import com.briridor.VirtuosoSDK
import com.briridor.virtuososdk.backplane.Request.BackplaneHeader.RequestHeader
import com.briridor.virtuososdk.utility.CommonUtil

/**
 * Base of the JSON bodies of backplane requests. request_header is filled when the payload is
 * made, with the same fields the backplane Request sends: timestamp (trusted clock, seconds),
 * device and user ids, the Base64 public key, client and protocol versions, device model and
 * version, and the magic number. Absent values are left out.
 */
open class RequestPayload {
    var request_header: MutableMap<String, Any> = buildRequestHeader()

    companion object {
        @JvmStatic
        fun buildRequestHeader(): MutableMap<String, Any> {
            val helper = CommonUtil.getDIAssetHelper()
            val settings = helper.backplaneSettings
            val header = LinkedHashMap<String, Any>()
            header[RequestHeader.TIMESTAMP] = helper.clock.timeInSeconds()
            settings.deviceId?.let { header[RequestHeader.DEVICE_ID] = it }
            val userId = settings.userId
            if (!TextUtils.isEmpty(userId)) {
                header[RequestHeader.USER_ID] = userId
            }
            settings.externalDeviceId?.let { header[RequestHeader.EXTERNAL_DEVICE_ID] = it }
            settings.publicKey?.let {
                header[RequestHeader.KEY] = Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
            }
            header[RequestHeader.CLIENT_VERSION] = VirtuosoSDK.VERSION
            header[RequestHeader.PROTOCOL_VERSION] = RequestHeader.Defaults.PROTOCOL_VERSION.toString()
            header[RequestHeader.DEVICE_MODEL] = RequestHeader.Defaults.DEVICE_MODEL.toString()
            header[RequestHeader.DEVICE_VERSION] = RequestHeader.Defaults.DEVICE_VERSION.toString()
            header[RequestHeader.MAGIC_NUMBER] = RequestHeader.Defaults.MAGIC_NUMBER.toString()
            return header
        }
    }
}

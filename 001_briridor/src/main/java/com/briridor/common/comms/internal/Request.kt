/*
 * Sends one signed JSON POST to the backplane and turns the outcome into a ServerResponse.
 * Subclasses supply the endpoint and payload. executeServerRequest reads the backplane URL,
 * private key and clock from the DI asset helper, and sends nothing while startup data is missing
 * or the clock is untrusted. Otherwise it signs and posts the body, then maps the HTTP status and
 * the reply's response_header into a ServerErrorResponse. A 401 forces the clock to reload, and
 * any exception becomes a code -10000, status 500 result instead of being thrown.
 */
package com.briridor.common.comms.internal

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.utility.CommonUtil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * A signed POST of a JSON payload to a backplane endpoint, signed as the backplane Request signs:
 * sig = hex HMAC-SHA256 over "POST\n" + host[:port] + "\n" + url + "\n" + body + "\n" + Base64
 * private key, keyed by the private key, sent as the "sig" query parameter. The endpoint holds the
 * web context, e.g. "Subscriptions/client/logAssetsViewed".
 */
abstract class Request {

    /**
     * Path under the backplane URL. A leading slash is dropped when the two are joined, so "/a"
     * and "a" give the same URL.
     */
    abstract fun getUrlEndpoint(): String

    /**
     * Body to sign and send. A null payload is signed and sent as an empty string.
     */
    abstract fun getPayload(): String?

    fun executeServerRequest(context: Context): ServerResponse {
        val helper = CommonUtil.getDIAssetHelper()
        val settings = helper.backplaneSettings
        val clock = helper.clock
        val base = settings.url?.toString()
        val privateKey = settings.privateKey
        // Both values are needed, since the key signs every request. Without them the result has
        // notStartedUp set, requestOk false and all times zero.
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(privateKey)) {
            Logger.w("Backplane request for %s not sent: no backplane URL or key, startup not done", getUrlEndpoint())
            return ServerResponse(null, null, false, false, true, false, null, 0, 0, 0)
        }
        // A missing or untrusted clock stops the request with untrustedClock set. reloadIfNeeded
        // is asked for, so a later call may find the clock trusted.
        if (clock == null || !clock.trusted()) {
            Logger.i("Backplane request for %s not sent: clock not trusted", getUrlEndpoint())
            clock?.reloadIfNeeded()
            return ServerResponse(null, null, true, false, false, false, null, 0, 0, 0)
        }
        val url = (if (base!!.endsWith("/")) base else "$base/") + getUrlEndpoint().removePrefix("/")
        val body = getPayload() ?: ""
        val requestTime = System.currentTimeMillis()
        // The round trip is measured in elapsed-realtime ticks, so responseTime is requestTime
        // plus the ticks elapsed and is unaffected by wall-clock changes during the call.
        val requestTicks = SystemClock.elapsedRealtime()
        return try {
            val parsed = URL(url)
            // The port joins the signed host only when the URL names one (URL.port is -1
            // otherwise). The same string is sent as the Host header, so the signature and the
            // header agree.
            val host = if (parsed.port > -1) parsed.host + ":" + parsed.port else parsed.host
            val signatureBase = "POST\n" + host + "\n" + url + "\n" + body + "\n" +
                    Base64.encodeToString(privateKey!!.toByteArray(), Base64.NO_WRAP)
            val signature = CommonUtil.encodeHmacSHA256(privateKey, signatureBase)
            val builder = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // The shared SSL factory and trust manager are used only when both exist; otherwise
            // OkHttp's defaults apply.
            val factory = CommonUtil.getSharedSSLSocketFactory()
            val trustManager = CommonUtil.getSharedX509TrustManager()
            if (factory != null && trustManager != null) {
                builder.sslSocketFactory(factory, trustManager)
            }
            val client = CommonUtil.enableTls12OnPreLollipop(builder).build()
            val request = okhttp3.Request.Builder()
                .url("$url?sig=$signature")
                .header("User-Agent", "VirtuosoBackplane client/foo/bar")
                .header("Host", host)
                .header("Content-Type", JSON)
                .post(body.toRequestBody(JSON.toMediaType()))
                .build()
            // use closes the response once the body has been read.
            client.newCall(request).execute().use { response ->
                val receiveTicks = SystemClock.elapsedRealtime()
                val responseTime = requestTime + (receiveTicks - requestTicks)
                val text = response.body?.string()
                // HTTP 200 takes its outcome from the reply's response_header. 401 reports code -3
                // and forces a clock reload, and any other status reports -10000 with that status.
                // requestOk is true only for 200, even when the header's code is not 0.
                val error = when (response.code) {
                    200 -> headerOf(text)
                    401 -> {
                        clock.forceReload()
                        ServerErrorResponse.buildErrorResponse(-3, "unauthorized", 401)
                    }
                    else -> ServerErrorResponse.buildErrorResponse(-10000,
                        "unknown api failure for " + getUrlEndpoint(), response.code)
                }
                ServerResponse(response, text, false, false, false, response.code == 200, error,
                    requestTime, responseTime, receiveTicks)
            }
        } catch (e: Exception) {
            // Failures while building, signing or sending (a bad URL, I/O, a 30 s timeout) are
            // logged and returned as code -10000, status 500, carrying the exception message.
            Logger.e("Backplane request for %s failed", getUrlEndpoint(), e)
            ServerResponse(null, null, false, false, false, false,
                ServerErrorResponse.buildErrorResponse(-10000, "internal failure for " + getUrlEndpoint() + ": " + e.message, 500),
                requestTime, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        }
    }

    /** The reply's response_header as code and string; a body without one counts as a failure. */
    private fun headerOf(text: String?): ServerErrorResponse {
        // A null body, or one that is not a JSON object, yields no header; both lead to code
        // -10000 with status 200.
        val header = try {
            if (text == null) null else JSONObject(text).optJSONObject("response_header")
        } catch (e: JSONException) {
            null
        }
        // response_code must be present. A header that has it but no response_string gets an empty
        // message.
        return if (header == null || !header.has("response_code")) {
            ServerErrorResponse.buildErrorResponse(-10000, "no response_header for " + getUrlEndpoint(), 200)
        } else {
            ServerErrorResponse.buildErrorResponse(header.optInt("response_code", -10000),
                header.optString("response_string", ""), 200)
        }
    }

    companion object {
        private const val JSON = "application/json"
        /**
         * Used for both connecting and reading, so each phase can block for up to 30 s.
         */
        private const val TIMEOUT_MS = 30_000L
    }
}

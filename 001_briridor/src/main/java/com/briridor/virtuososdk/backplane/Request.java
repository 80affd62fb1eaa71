package com.briridor.virtuososdk.backplane;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class from which all Backplane requests are made.  Performs a request and parses the
 * response, notifying listeners of the result.<br>
 *
 * All SDK backplane interactions are Posts where the content of the message is a JSON object.  There
 * is a standard JSON object section that applies to each post, see the backplane API documentation
 * for details of this.  This class specifies an abstraction for Request JSON message handling.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Request
{
    protected final Context mContext;
    /**
     * Application authority string in context.
     */
    protected final String mClientAuthority;

    /**
     * Prefix for intents sent by Request infrastructure: the client authority followed by a dot.
     */
    final String actionPrefix;
    /**
     * A request can be cancelled.  This cancellation is implemented by
     * setting the following boolean to true which is used to check cancellation before any potentially
     * lengthy operations.
     */
    protected Boolean mCancelRequest = false;
    /**
     * A return value indicating that the request successfully communicated with the backplane
     * to perform its function.  Note that,  this could be a legitimate non-zero response code.
     */
    protected boolean request_okay = false;

    /**
     * All collaborators come from the DI helper. actionPrefix is the authority plus a dot, for
     * example "com.app.".
     */
    protected Request() {
        VirtuosoDIAssetHelper virtuosoDIAssetHelper = CommonUtil.getDIAssetHelper();
        mContext = virtuosoDIAssetHelper.getAppContext();
        mClientAuthority = virtuosoDIAssetHelper.getAuthority();
        actionPrefix = mClientAuthority + ".";
        backplaneSettings = virtuosoDIAssetHelper.getBackplaneSettings();
        assetManager = virtuosoDIAssetHelper.getAssetManager();
        mPushTokenManager = virtuosoDIAssetHelper.getPushTokenManager();
        mClock = virtuosoDIAssetHelper.getClock();
    }
    IInternalBackplaneSettings backplaneSettings;
    IInternalAssetManager assetManager;
    protected final IPushTokenManager mPushTokenManager;
    protected final IVirtuosoClock mClock;
    /**
     * True by default, so execute refuses to send while the clock is untrusted.
     */
    protected boolean mEnforceTrustedClock = true;
    /**
     * The ticks are SystemClock.elapsedRealtime() milliseconds and the times are wall-clock
     * milliseconds. All four are set only when a request is actually sent.
     */
    protected long request_ticks = 0;
    protected long receive_ticks = 0;
    protected long request_time = 0;
    protected long response_time = 0;
    /**
     * HTTP status of the last answer executeToJson read, -1 when none came.
     */
    protected int response_status = -1;
    /**
     * Bit mask of the header sections packed into the JSON object sent to the Backplane.  The JSON
     * object is signed using the SDKs private key.
     */
    protected int mHeader;

    /**
     * Marks Json object for request_header
     */
    protected int HEADER_REQUEST = 1;
    /**
     * Marks Json object for nickname header
     */
    protected int HEADER_NICKNAME = 2;
    /**
     * Marks Json object for download_settings header
     */
    protected int HEADER_DOWNLOAD_SETTINGS = 4;
    /**
     * Marks Json object for current_assets header
     */
    protected int HEADER_CURRENT_ASSETS = 8;
    /**
     * Marks Json object for push_registration header
     */
    protected int HEADER_PUSH_REGISTRATION = 16;

    /**
     * Builds the request URL from the backplane base URL, the web context and the endpoint.
     */
    protected String getUrl(Context ctx) {
        String url;

        URL base = backplaneSettings.getURL();
        if (base == null)
            return null;

        url = base.toString();

        if (TextUtils.isEmpty(url))
            return null;

        if (!url.endsWith("/")) {
            url += "/";
        }

        String context = getWebContext();

        if (context == null)
            context = "";

        if (context.startsWith("/"))
            context = context.replaceFirst("/", "");

        if (!context.endsWith("/"))
            context += "/";

        url += context;

        String endpoint = getUrl();

        if (endpoint != null && endpoint.startsWith("/"))
            endpoint = endpoint.replaceFirst("/", "");

        url += endpoint;

        return url;
    }

    private String getHostAndPort(String url) throws MalformedURLException {
        URL oblong = new URL(url);
        String domain = oblong.getHost();
        int port = oblong.getPort();
        if(port>-1) {
            domain = domain + ":" +port;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.i(">>>>>>> ================================== getHost: " + domain);
        return domain;
    }

    /**
     * The signed text is "POST\n" + host + "\n" + url + "\n" + params + "\n", followed by the
     * Base64 of the private key when one is set. The url here excludes the "?sig=" query, and host
     * must equal the Host header sent.
     */
    private String buildSignatureBase(String url, String params, String host) {
        StringBuilder base = new StringBuilder();
        base.append("POST");
        base.append("\n");
        base.append(host);
        base.append("\n");
        base.append(url);
        base.append("\n");
        base.append(params);
        base.append("\n");

        String key = backplaneSettings.getPrivateKey();
        if (key != null) {
            base.append(Base64.encodeToString(new String(key).getBytes(), Base64.NO_WRAP));
        }

        return base.toString();
    }

    /**
     * Keys of the JSON header sections sent to the backplane.
     * <pre>
     * request_header {
     *     timestamp, // Integer.  Timestamp at the time of request.  Epoch time in seconds
     *     device_id, // String. Uniquely identifies this particular instance of the SDK.
     *     external_device_id, // String.
     *     group_id, // String.
     *     user_id, // String.  Override the user_id supplied to the SDK for this particular request.
     *     key, // String.  Override the key supplied to the SDK for this particular request.
     *     client_version, // String.  The version of this SDK
     *     protocol_version, // String.  Optional.  Defaults to version 0.5.
     *     device_model, // String.  Optional.  The device model.
     *     device_version, // String.  Optional.  The device OS version.
     *     magic_number,  // String.  Optional.
     * }
     * </pre>
     */

    public static class BackplaneHeader {
        private BackplaneHeader() {}
        public static final String REQUEST_HEADER = "request_header";
        public static final String NICK_NAME = "nick_name";

        public class DownloadSettings {
            public static final String DEVICES_ENABLED = "devices_enabled";
            public static final String DEVICES_DISABLED = "devices_disabled";
        }

        public static final String DOWNLOAD_SETTINGS = "download_settings";

        public static class RequestHeader {
            public static final String TIMESTAMP = "timestamp";
            public static final String DEVICE_ID = "device_id";
            public static final String EXTERNAL_DEVICE_ID = "external_device_id";
            public static final String GROUP_ID = "group_id";
            public static final String USER_ID = "user_id";
            public static final String KEY = "key";
            public static final String CLIENT_VERSION = "client_version";
            public static final String PROTOCOL_VERSION = "protocol_version";
            public static final String DEVICE_MODEL = "device_model";
            public static final String DEVICE_VERSION = "device_version";
            public static final String MAGIC_NUMBER = "magic_number";

            private RequestHeader() {
            }

            public enum Defaults {
                PROTOCOL_VERSION,
                DEVICE_VERSION,
                DEVICE_MODEL,
                MAGIC_NUMBER;

                @Override
                public String toString() {
                    switch (this) {
                        case PROTOCOL_VERSION:
                            return "0.5";
                        case DEVICE_VERSION:
                            // Combines the release name with the API level, for example "13 (33)".
                            return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                        case DEVICE_MODEL:
                            return Build.MODEL;
                        case MAGIC_NUMBER:
                            return "70b3ee562e77dee7";
                    }
                    // Reached only by a constant that has no case above.
                    return "Defaults";
                }
            }
        }
    }

    public class Keys {
        /**
         * Key of the download enabled flag.
         */
        public static final String DOWNLOAD_ENABLED = "download_enabled";
        /**
         * Key of the remote wipe flag.
         */
        public static final String REMOTE_WIPE = "remote_wipe";
    }

    /**
     * mHeader is a bit mask, and each set bit adds one section independently. For example, 1|16 =
     * 17 adds request_header and push_registration only. A JSON error in one section leaves the
     * others in place. overrides must be non-null when the request, nickname or download settings
     * bits are set.
     */
    public JSONObject getHeader(Context ctx, Bundle overrides) {
        JSONObject hdr = new JSONObject();
        if ((mHeader & HEADER_REQUEST) == HEADER_REQUEST) {
            try {
                hdr.put(BackplaneHeader.REQUEST_HEADER, getRequestHeader(overrides));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ((mHeader & HEADER_NICKNAME) == HEADER_NICKNAME) {
            try {
                String nickname = null;

                if (overrides.containsKey(BackplaneHeader.NICK_NAME)) {
                    nickname = overrides.getString(BackplaneHeader.NICK_NAME);
                } else {
                    nickname = backplaneSettings.getDeviceNickname();
                    // An empty nickname falls back to the device id and is saved, so later
                    // requests send the same value.
                    if (TextUtils.isEmpty(nickname)) {
                        nickname = backplaneSettings.getDeviceId();
                        // set and save to settings
                        backplaneSettings.setDeviceNickname(nickname).save();
                    }
                }
                hdr.put(BackplaneHeader.NICK_NAME, nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ((mHeader & HEADER_DOWNLOAD_SETTINGS) == HEADER_DOWNLOAD_SETTINGS) {
            try {
                JSONObject ds = new JSONObject();
                // When neither list is in overrides, download_settings is sent as an empty object.
                List<String> dse = overrides.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_ENABLED);
                if (dse != null) {
                    JSONArray jds = new JSONArray();
                    for (String s : dse) {
                        jds.put(s);
                    }
                    ds.put(BackplaneHeader.DownloadSettings.DEVICES_ENABLED, jds);
                }
                List<String> dsd = overrides.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_DISABLED);
                if (dsd != null) {
                    JSONArray jds = new JSONArray();
                    for (String s : dsd) {
                        jds.put(s);
                    }
                    ds.put(BackplaneHeader.DownloadSettings.DEVICES_DISABLED, jds);
                }
                hdr.put(BackplaneHeader.DOWNLOAD_SETTINGS, ds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((mHeader & HEADER_CURRENT_ASSETS) == HEADER_CURRENT_ASSETS) {
            try {
                JSONArray assToShip = new JSONArray();
                for (String item : assetManager.getCurrentAssets(true)) {
                    assToShip.put(item);
                }
                hdr.put("current_assets", assToShip);

                assToShip = new JSONArray();
                for (String item : assetManager.getPermittedAssets(true)) {
                    assToShip.put(item);
                }
                hdr.put("permitted_assets", assToShip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((mHeader & HEADER_PUSH_REGISTRATION) == HEADER_PUSH_REGISTRATION) {
            try {
                JSONObject push = new JSONObject();
                String tok = mPushTokenManager.getRegistrationId(ctx);
                // Without a token, push_registration is omitted. The token is looked up again on
                // every request.
                if (!TextUtils.isEmpty(tok)) {
                    push.put("service", mPushTokenManager.tokenType());
                    push.put("token", tok);
                    hdr.put("push_registration", push);
                } else {
                    CnCLogger.Log.w("cannot supply GCM/ADM token to backplane request: Attempting to acquire on each request");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hdr;
    }

    /**
     * Each field takes the override when its key is present, even if the override value is null.
     * Override values are put as-is, with no type conversion. client_version is always the SDK
     * version and cannot be overridden.
     */
    public JSONObject getRequestHeader(Bundle overrides) {
        JSONObject hdr = new JSONObject();
        try {
            if (overrides.containsKey(BackplaneHeader.RequestHeader.TIMESTAMP)) {
                hdr.put(BackplaneHeader.RequestHeader.TIMESTAMP, overrides.get(BackplaneHeader.RequestHeader.TIMESTAMP));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.TIMESTAMP, mClock.timeInSeconds());
            }
            if (overrides.containsKey(BackplaneHeader.RequestHeader.DEVICE_ID)) {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_ID, overrides.get(BackplaneHeader.RequestHeader.DEVICE_ID));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_ID, backplaneSettings.getDeviceId());
            }

            if (overrides.containsKey(BackplaneHeader.RequestHeader.USER_ID)) {
                hdr.put(BackplaneHeader.RequestHeader.USER_ID, overrides.get(BackplaneHeader.RequestHeader.USER_ID));
            } else {
                String userid = backplaneSettings.getUserId();
                // user_id is left out entirely when the stored value is empty.
                if (!TextUtils.isEmpty(userid)) {
                    hdr.put(BackplaneHeader.RequestHeader.USER_ID, userid);
                }
            }
            if (overrides.containsKey(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID)) {
                hdr.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, overrides.get(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, backplaneSettings.getExternalDeviceId());
            }
            if (overrides.containsKey(BackplaneHeader.RequestHeader.KEY)) {
                hdr.put(BackplaneHeader.RequestHeader.KEY, overrides.get(BackplaneHeader.RequestHeader.KEY));
            } else {
                String key = backplaneSettings.getPublicKey();
                // The key is the Base64 of the public key bytes without line breaks, and it is
                // omitted when no public key is stored.
                if (key != null) {
                    hdr.put(BackplaneHeader.RequestHeader.KEY, Base64.encodeToString(new String(key).getBytes(), Base64.NO_WRAP));
                }
            }
            hdr.put(BackplaneHeader.RequestHeader.CLIENT_VERSION, VirtuosoSDK.VERSION);

            if (overrides.containsKey(BackplaneHeader.RequestHeader.PROTOCOL_VERSION)) {
                hdr.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, overrides.get(BackplaneHeader.RequestHeader.PROTOCOL_VERSION));
            } else {
                // The enum constant is put itself, and its overridden toString supplies the value
                // when the object is serialized.
                hdr.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, BackplaneHeader.RequestHeader.Defaults.PROTOCOL_VERSION);
            }

            if (overrides.containsKey(BackplaneHeader.RequestHeader.DEVICE_MODEL)) {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, overrides.get(BackplaneHeader.RequestHeader.DEVICE_MODEL));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, BackplaneHeader.RequestHeader.Defaults.DEVICE_MODEL);
            }

            if (overrides.containsKey(BackplaneHeader.RequestHeader.DEVICE_VERSION)) {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, overrides.get(BackplaneHeader.RequestHeader.DEVICE_VERSION));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, BackplaneHeader.RequestHeader.Defaults.DEVICE_VERSION);
            }


            if (overrides.containsKey(BackplaneHeader.RequestHeader.MAGIC_NUMBER)) {
                hdr.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, overrides.get(BackplaneHeader.RequestHeader.MAGIC_NUMBER));
            } else {
                hdr.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, BackplaneHeader.RequestHeader.Defaults.MAGIC_NUMBER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hdr;
    }

    /**
     * The fixed User-Agent is added first. Every entry of overrides then becomes a header via
     * toString(). add() appends rather than replaces, so an override of User-Agent produces a
     * second header.
     */
    Headers buildHeaders(Context ctx, Bundle overrides) {
        Headers.Builder builder = new Headers.Builder();
        // fixed user agent string
        builder.add("User-Agent", "VirtuosoBackplane client/foo/bar");
        if (overrides != null) {
            for (String key : overrides.keySet()) {
                String value = (overrides.get(key)).toString();
                builder.add(key, value);
            }
        }
        return builder.build();
    }

    /**
     * Each request is constructed in terms of a set of parameters, passed in a bundle, and the contents of a
     * JSON object.  The JSON header is signed with the private key and posted to the backplane.
     *
     * @param ctx application context
     * @param params bundle holding parameter values similar to HTTP method signature parameters
     */
    public Response execute(Context ctx, Bundle params) {
        String url = getUrl(ctx);
        if (url == null || url.length() == 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            return null;
        }
        // Requests are refused unless the clock is trusted, because the request timestamp comes
        // from it. Subclasses can clear mEnforceTrustedClock to skip this gate.
        if (mEnforceTrustedClock && (mClock == null || !mClock.trusted())) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("Attempted to post Backplane request, but trusted clock null or untrusted.");
            if (mClock != null)
                mClock.reloadIfNeeded();
            return null;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i(">>>>>>> ==================================");
            CnCLogger.Log.i("url: " + url);
            CnCLogger.Log.i(">>>>>>> ==================================");
        }

        String contentType = "application/json";
        JSONObject header = getHeader(ctx, params);

        // Extra HTTP headers come from a nested bundle under EXTRA_HTTP_HEADER_BUNDLE. Without it,
        // only User-Agent is sent.
        Bundle hdrMap = params.getBundle(EXTRA_HTTP_HEADER_BUNDLE);
        Headers headers = buildHeaders(ctx, hdrMap);

        Response response = null;

        // Cancellation is checked after the header is built but before any network work, and a
        // cancelled request returns null.
        if (mCancelRequest)
            return response;

        okhttp3.Request request = null;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(HTTP_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(CommonUtil.getSharedSSLSocketFactory(), CommonUtil.getSharedX509TrustManager());

            final OkHttpClient client = CommonUtil.enableTls12OnPreLollipop(builder).build();

            String signature = null;


            String key = backplaneSettings.getPrivateKey();
            String hostHeader = getHostAndPort(url);

            // Without a private key nothing is sent and response stays null. executeToJson then
            // reports this as response_code -10000 "null response".
            if (!TextUtils.isEmpty(key)) {

                // The signature covers header.toString(), and the body below posts
                // header.toString() again. The header object must not change between the two
                // calls, or the body no longer matches what was signed.
                String signatureBase = buildSignatureBase(url, header.toString(), hostHeader);
                if (key != null) {
                    signature = CommonUtil.encodeHmacSHA256(key, signatureBase);
                }

                // The signature travels as a query parameter appended after signing, so it is not
                // part of its own signed url.
                String qUrl = url + "?sig=" + signature;

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i(">>>>>>> ==================================");

                okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

                if (headers != null)
                    requestBuilder.headers(headers);

                // The Host header is set to the same host[:port] string that went into the
                // signature base.
                requestBuilder.addHeader("Host", hostHeader);

                requestBuilder.addHeader("Content-Type", contentType);

                requestBuilder.url(qUrl);

                if (header != null) {
                    String joh = header.toString();
                    RequestBody body = RequestBody.create(MediaType.parse(contentType), joh);
                    requestBuilder.post(body);

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("sending [" + qUrl + "]: " + joh);
                }

                request = requestBuilder.build();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i(">>>>>>> ==================================");
                    Headers aHeaders = request.headers();
                    if (aHeaders != null)
                        CnCLogger.Log.i(aHeaders.toString());
                    CnCLogger.Log.i(">>>>>>> ==================================");
                }


                request_time = System.currentTimeMillis();
                request_ticks = SystemClock.elapsedRealtime();

                response = client.newCall(request).execute();
                receive_ticks = SystemClock.elapsedRealtime();
                // Wall time is derived from the start wall time plus elapsed monotonic ticks, so a
                // wall clock change during the call cannot skew it. For example, request_time
                // 1,000,000 and ticks 5,000 then 5,750 give response_time 1,000,750.
                response_time = request_time + (receive_ticks - request_ticks);

                int code = response.code();
                // Only HTTP 200 sets request_okay. Every other code, including a synthetic 401 or
                // 500, leaves it false.
                if (code == 200) {
                    request_okay = true;
                } else {
                    CnCLogger.Log.w("", "FAILURE: " + code);
                    // A 401 is replaced by a synthetic body with response_code -3 and status_code
                    // 401. The clock is forced to reload so the next request carries a freshly
                    // loaded timestamp.
                    if (code == 401) {
                        // the body of an unauthorized response differs from the standard failure response,
                        // so a failure object is created here
                        String json = "{\"response_header\":{\"response_code\":-3,\"status_code\":401,\"response_string\":\"failure for " + getUrl() + " [ unauthorised. Correct Keys for signing?]\"}}";
                        Response unauthResponse = new Response.Builder()
                                .protocol(Protocol.HTTP_1_1)
                                .request(request)
                                .code(401)
                                .message("Unauthorized")
                                .body(ResponseBody.create(MediaType.parse("application/json"), json))
                                .build();
                        response = unauthResponse;
                        mClock.forceReload();
                    }
                }
            } else
                CnCLogger.Log.w("cannot sign request: no private key supplied: Must call startup(): url " + url);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append("\r\n");
            sb.append(ex.getMessage());
            sb.append("\r\n");
            for (StackTraceElement elem : ex.getStackTrace()) {
                sb.append(elem.getClassName() + "." + elem.getMethodName() + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")");
                sb.append("\r\n");
            }

            String json = "{\"response_header\":{\"response_code\":-10000,\"status_code\":" + 500 + ",\"response_string\":\"internal failure for " + getUrl() + " details [" + sb.toString() + "]\"}}";
            // the failure may come before the request was built: the response then names the url
            // alone, or this machine when the url can't be read
            okhttp3.Request failed = request;
            if (failed == null) {
                HttpUrl parsed = HttpUrl.parse(url);
                failed = new okhttp3.Request.Builder().url(parsed != null ? parsed : HttpUrl.get("http://localhost/")).build();
            }
            Response exResponse = new Response.Builder()
                    .protocol(Protocol.HTTP_1_1)
                    .request(failed)
                    .code(500)
                    .message("Internal SDK Error")
                    .body(ResponseBody.create(MediaType.parse("application/json"), json))
                    .build();
            response = exResponse;
        }
        return response;
    }


    /**
     * Execute a request, and convert to a JSON object
     *
     * @param ctx application context
     * @param params bundle holding parameter values similar to HTTP method signature parameters
     */
    public JSONObject executeToJson(Context ctx, Bundle params) {
        // Always yields a JSON object with a response_header unless parsing fails. A null response
        // gives -10000. A code other than 200 or 401 gives -10000 plus the status_code. Any parse
        // failure leaves null.
        JSONObject jsonObject = null;
        Response response = execute(ctx, params);
        int code = -1;
        if (response != null) {
            code = response.code();
            response_status = code;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i(response.headers().toString());
        } else {
            try {
                jsonObject = new JSONObject("{\"response_header\":{\"response_code\":-10000,\"response_string\":\"null response for " + getUrl() + "\"}}");
                if (mCancelRequest) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("request for " + getUrl() + " cancelled.");
                } else
                    CnCLogger.Log.w("FAILURE: null response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (response != null) {
            if (code != 200 && code != 401) {
                try {
                    JSONObject o = new JSONObject("{\"response_header\":{\"response_code\":-10000,\"status_code\":" + code + ",\"response_string\":\"unknown api failure for " + getUrl() + "\"}}");
                    jsonObject = o;
                    String error = response.body().string();
                    CnCLogger.Log.e("FAILURE: " + error);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                CnCLogger.Log.w("", "FAILURE: " + code);
            } else {
                try {
                    try {
                        String json = null;
                        // The body is read before the 401 check, so for a 401 whatever body
                        // arrived is consumed and then replaced by the fixed "unauthorized"
                        // object.
                        json = response.body().string();
                        // an unauthorized response gets a standard failure body
                        if (code == 401) {
                            json = "{\"response_header\":{\"response_code\":-3,\"response_string\":\"unauthorized\"}}";
                            if (mClock != null)
                                mClock.forceReload();
                        }
                        JSONObject o = new JSONObject(json);
                        jsonObject = o;

                        // device_information is only applied from a 200 or 401 body that parsed as
                        // JSON.
                        if (jsonObject.has("device_information")) {
                            commitDeviceInformation(ctx, jsonObject.getJSONObject("device_information"));
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The body is closed only after it has been read, and the response is unusable
            // afterwards.
            if (response.body() != null) {
                Response r = response;
                r.close();
            }
        }

        // onComplete runs on every path, including cancellation and parse failure, so
        // handleComplete must accept null.
        onComplete(ctx, jsonObject);

        return jsonObject;
    }

    protected abstract String getUrl();

    /**
     * A handler for a complete action.  This allows derived classes to respond to a completed action.
     * If an implementation handles the message it should return true, otherwise false.  If the derived class
     * did not handle it, a failure is logged and reported in a broadcast intent.
     * Note that this might get called with obj=null.
     *
     * @param ctx application context
     * @param obj JSONObject containing the backplane response. This may be null if an error occurred.
     */
    protected abstract boolean handleComplete(Context ctx, JSONObject obj);

    /**
     * When the subclass does not handle the result and it is not a success, a warning is logged
     * and a failure broadcast is sent. The broadcast action is prefixed with the client authority.
     * A response_code of -10000 is logged as a null response.
     */
    protected void onComplete(Context ctx, JSONObject obj) {
        boolean handled = handleComplete(ctx, obj);
        if (!handled) {
            if (!isSuccess(obj)) {
                try {
                    if (obj != null) {
                        if (getResponseCode(obj) != -10000) {
                            CnCLogger.Log.w("backplane comms failure [" + getUrl() + "] " + obj.toString(1));
                        } else
                            CnCLogger.Log.w("onComplete: response null: " + getUrl());
                    } else {
                        CnCLogger.Log.w("backplane comms failure [" + getUrl() + "] obj is null");
                    }
                } catch (JSONException e) {
                    CnCLogger.Log.e("json issue in request response", e);
                }
                logFailure(obj, false);
                sendCompleteIntent(ctx, "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE", null, VirtuosoService.ServiceMessageReceiver.class);
            } else {
                logFailure(obj, false);
            }
        }
    }

    protected void logFailure(JSONObject obj, boolean handled) {
        if (handled) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                if (mCancelRequest) {
                    CnCLogger.Log.d("Request handled cancellation for [" + getUrl() + "] ");
                } else
                    CnCLogger.Log.d("Request handled error for [" + getUrl() + "] code:" + getResponseCode(obj) + " " + getResponseString(obj));
                try {
                    if (!mCancelRequest)
                        CnCLogger.Log.d("backplane Response: " + (obj != null ? obj.toString(1) : "Null object"));
                } catch (JSONException e) {
                    CnCLogger.Log.e("json issue in request response", e);
                }
            }
        } else {
            CnCLogger.Log.w("Request FAILED for [" + getUrl() + "] code:" + getResponseCode(obj) + " " + getResponseString(obj));
        }
    }

    /**
     * Return true if the request was successful. This is evaluated from the response header in the response_code field
     * Response code zero means success.
     *
     * @param obj output JSON object
     * @return true if response is {"response_header":{"response_code":0,"response_string":"foo"}}
     */
    public static boolean isSuccess(JSONObject obj) {
        // A response_header with no response_code counts as success. A null object, a missing
        // response_header or a non-integer code counts as failure.
        boolean res = false;
        if (obj != null) {
            try {
                JSONObject hdr = obj.getJSONObject("response_header");
                if (!hdr.has("response_code")) {
                    res = true;
                } else {
                    int rc = hdr.getInt("response_code");
                    res = rc == 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns "" when the object, its response_header or the response_string is missing.
     */
    public static String getResponseString(JSONObject obj) {
        String response_string = "";
        if (obj != null) {
            try {
                JSONObject hdr = obj.getJSONObject("response_header");
                response_string = hdr.getString("response_string");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return response_string;
    }

    protected abstract String getWebContext();

    public boolean requestCancelled() {
        return mCancelRequest;
    }

    /**
     * Creates and sends an explicit intent (one that specifies the broadcast receiver to which it should be delivered)
     * to each of the receivers in <C>rx</C>.
     *
     * @param ctx    application context
     * @param b      bundle
     * @param action action to set
     * @param rx     classes of intent receivers
     */
    protected void sendCompleteIntent(Context ctx, String action, Bundle b, Class<?>... rx) {
        // prefix action with client authority e.g. com.pckg.action
        if (!TextUtils.isEmpty(action)) {
            // The prefix is added once: with authority "com.app", action "X" becomes "com.app.X",
            // and "com.app.X" stays as it is. An empty action is left unprefixed.
            if (!action.startsWith(actionPrefix)) {
                action = actionPrefix + action;
            }
        }
        for (int i = 0; i < rx.length; i++) {
            Intent intent = new Intent(action);
            intent.setComponent(new ComponentName(ctx, rx[i]));
            // One bundle is shared by all receivers. A caller-supplied bundle is modified in place
            // with the client authority entry.
            if (b == null)
                b = new Bundle();
            b.putString("com.briridor.virtuososdk.client.pckg", mClientAuthority);
            intent.putExtras(b);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Server timestamp of the response header in milliseconds.
     *
     * @param orsp response JSON
     * @return Time in milliseconds
     */
    protected long getServerTimeMillis(JSONObject orsp) {
        long t = -1L;
        // Converts seconds to milliseconds, for example 1,000 s gives 1,000,000 ms. A missing
        // timestamp yields 0, not -1.
        t = getServerTime(orsp) * 1000;
        return t;
    }

    /**
     * @param orsp response JSON
     * @return Time in seconds
     */
    protected long getServerTime(JSONObject orsp) {
        long tm = 0;
        if (orsp != null) {
            JSONObject rsp = orsp.optJSONObject("response_header");
            if (rsp != null) {
                // A missing or non-numeric timestamp gives 0.
                tm = rsp.optLong("timestamp", 0L);
            }
        }
        return tm;
    }

    /**
     * The HTTP status of the answer: the status_code a synthetic failure carries, else the status
     * received, else 598 when no answer came from the backplane.
     */
    public int getResponseStatusCode(JSONObject orsp) {
        JSONObject hdr = orsp != null ? orsp.optJSONObject("response_header") : null;
        if (hdr != null && hdr.has("status_code"))
            return hdr.optInt("status_code");
        return response_status > 0 ? response_status : 598;
    }

    public static int getResponseCode(JSONObject orsp) {
        // -10000 is also returned when response_code is missing or not an integer, which matches
        // the code used for synthetic failures.
        int code = -10000; // default if null response header
        if (orsp != null) {
            JSONObject response_header = orsp.optJSONObject("response_header");
            if (response_header != null) {
                try {
                    code = response_header.getInt("response_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    /**
     * Commits the download enabled flag and nickname from the device information to the settings
     * when it belongs to this device.
     *
     * @param ctx application context
     * @param di  the device information object
     */
    protected void commitDeviceInformation(Context ctx, JSONObject di) {
        // Settings are only changed when device_id matches this device's id, ignoring case. A
        // missing download_enabled is stored as false and a missing nick_name is stored as "".
        if (di == null) {
            CnCLogger.Log.w("device info null");
            return;
        } else if (di.has("device_id") && di.has("device_id")
                && (backplaneSettings.getDeviceId().equalsIgnoreCase(di.optString("device_id")))) {
            backplaneSettings.setDownloadEnabled(di.optBoolean("download_enabled", false))
                    .setDeviceNickname(di.optString("nick_name")).save();
        }
    }

    /**
     * Both timeouts are in milliseconds, 30 seconds each, and apply to connect and read.
     */
    protected static final int HTTP_SOCKET_TIMEOUT = 30000;
    protected static final int HTTP_CONNECTION_TIMEOUT = 30000;

    public final static String EXTRA_HTTP_HEADER_BUNDLE = "extra_http_header_bundle";

    public class WebContext {
        public static final String SUBSCRIPTIONS = "Subscriptions";
        public static final String ANALYTICS = "Analytics";
    }

}

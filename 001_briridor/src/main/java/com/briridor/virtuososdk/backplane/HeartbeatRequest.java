package com.briridor.virtuososdk.backplane;

import android.os.SystemClock;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Heartbeat
 */
public class HeartbeatRequest
{
    /**
     * Wall-clock times come from System.currentTimeMillis. Ticks come from
     * SystemClock.elapsedRealtime, which keeps counting when the wall clock is changed.
     */
    protected long request_ticks = 0;
    protected long receive_ticks = 0;
    protected long request_time = 0;
    protected long response_time = 0;
    // Generates formatter to parse date header in Http response
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    private IInternalBackplaneSettings settings;

    public HeartbeatRequest()
    {
        // Backplane settings are fetched once, so getUrl reads the URL from this instance's
        // settings on each call.
        settings = CommonUtil.getDIAssetHelper().getBackplaneSettings();
    }

    /**
     * Posts the heartbeat request to the backplane.
     *
     * @return the response, or null if no URL is set or the request failed.
     */
    private Response postHeartbeat()
    {
        Response rsp = null;
        final String url = getUrl();
        // checks for null URL
        if (url == null || (url.length() == 0)) {
            // A missing URL returns null without any network call, and execute then returns false.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            }
            return rsp;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d(">>>>>>> ==================================");
            CnCLogger.Log.d("url: " + url);
            CnCLogger.Log.d(">>>>>>> ==================================");
        }

        Headers.Builder rb = new Headers.Builder();
        final String userAgent = "VirtuosoBackplane client/foo/bar";
        rb.add("User-Agent", userAgent);

        Headers requestHeaders = rb.build();

        try {
            // 30 second connect and read timeouts
            final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    .readTimeout(30000L, TimeUnit.MILLISECONDS);

            // The client uses the shared SSL socket factory and trust manager, with TLS 1.2
            // enabled on pre-Lollipop devices.
            final OkHttpClient client = CommonUtil.enableTls12OnPreLollipop(clientBuilder.sslSocketFactory(CommonUtil.getSharedSSLSocketFactory(), CommonUtil.getSharedX509TrustManager())).build();

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d(">>>>>>> ==================================");
            }
            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            if (requestHeaders != null) request.headers(requestHeaders);
            request.addHeader("Content-Type", "application/json");
            request.url(url);
            // The body is always the fixed JSON {"delay": 0}.
            request.post(RequestBody.create(MediaType.parse("application/json"), "{\"delay\": 0}"));

            okhttp3.Request r = request.build();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d(">>>>>>> ==================================");
                Headers h = r.headers();
                if (h!=null) CnCLogger.Log.d(h.toString());
                CnCLogger.Log.d(">>>>>>> ==================================");
            }
            // Both timestamps are taken immediately before the blocking call, so the round trip
            // covers only the network exchange.
            request_time = System.currentTimeMillis();
            request_ticks = SystemClock.elapsedRealtime();
            // do call
            rsp = client.newCall(r).execute();
            receive_ticks = SystemClock.elapsedRealtime();
            // The response time is derived from monotonic ticks, not a second wall-clock read.
            // Example: request_time 1,000,000, ticks 5,000 then 5,250 give response_time
            // 1,000,250.
            response_time = request_time + (receive_ticks - request_ticks);
            final int rspStatus = rsp.code();
            // A non-200 status is only logged here. The response is still returned, and execute
            // rejects it.
            if(rspStatus != 200){
                CnCLogger.Log.w("Heartbeat FAILURE: " + rspStatus);
            }
        } catch (Exception e) {
            // If execute throws, rsp stays null and the timing fields keep their last values.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Could not complete heartbeat api request: " + e.getMessage());
            }
        }
        return rsp;
    }

    /**
     * Execute the api call to ping the server and retrieve the datetime header
     */
    public boolean execute(VirtuosoClock clock) {

        // contact server
        Response rsp = postHeartbeat();
        // Only the status and headers are used, and they stay readable after the body is closed.
        if (rsp != null) rsp.close();

        //if we have a valid rsp, then parse the header and extract the date string
        if (rsp !=null && rsp.code() == 200) {
            // OkHttp matches header names case-insensitively, so "date" finds a "Date" header.
            final String dateStr = rsp.header("date");

            if (dateStr != null) {
                //parse date string and set system clock
                long timestamp = parseServerTimestamp(dateStr);
                // parseServerTimestamp returns 0 on a parse failure, and that leaves the clock
                // untouched.
                if (timestamp > 0) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Updating virtuoso clock from server time");
                    }
                    // The clock receives the send time, the derived response time, the monotonic
                    // receive tick and the server time.
                    clock.setSecondarySourceTime(request_time, response_time, receive_ticks, timestamp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends "Subscriptions/client/heartbeat" to the base URL and adds a "/" only if one is
     * missing. A base ending "/api" becomes "/api/Subscriptions/client/heartbeat".
     */
    protected String getUrl() {
        URL bu = settings.getURL();
        if (bu == null)
            return null;
        else {
            String u = bu.toString();
            if (TextUtils.isEmpty(u)) return null;
            if (!u.endsWith("/")) u += "/";
            u += "Subscriptions/client/heartbeat";
            return u;
        }
    }

    /**
     * Parse the Date value from the "Date:" http header returned from the server with the ping call.
     *
     * @param headerValue the value of the Date header
     * @return the time in milliseconds, or 0 if the value could not be parsed
     */
    protected synchronized long parseServerTimestamp(String headerValue) {
        long dateInMillis = 0;
        // The shared format uses Locale.US, so English day and month names parse whatever the
        // device locale is.
        try {
            // takes string header date and parses it according
            // to dateFormat defined above
            // ParseException will be thrown if server date header is a bad format
            Date date = dateFormat.parse(headerValue);
            dateInMillis = date.getTime();
        } catch (ParseException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Invalid date parsed in heartbeat header: " + headerValue + " : " + e.getMessage());
            }
        }
        return dateInMillis;
    }

}

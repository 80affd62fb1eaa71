/*
 * Acquires DRM licenses for the current asset from a license server. Subclasses supply the
 * server's base URL and the per-asset session, user and merchant IDs. executeKeyRequest builds a
 * fresh query URL, posts the MediaDrm key-request bytes with the headers from
 * getKeyRequestProperties, and passes the JSON reply to processJSONResponse, which returns the
 * decoded license or null. The URL builder and the header builder both read the inherited mAssetId
 * for the asset.
 */
package com.briridor.virtuososdk.client.drm.castlabs;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.drm.LicenseManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CastLabsLicenseManager extends LicenseManager {

    private static final String TAG = "CastLabsLicenseManager";

    /**
     * Turns 16 random bytes into a 32-character lowercase hex logRequestId. Masking with 0xff
     * gives 0 to 255, so a byte of -1 prints as "ff" and each byte yields exactly two digits.
     */
    private static String generateRequestId() {
        Random r = new Random();
        byte[] bytes = new byte[16];
        r.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
    /**
     * A publisher session ID for the given asset.
     * @return The sessionId of this license.
     */
    protected abstract String getSessionId(String assetId);

    /**
     * A user ID for the given asset.
     * @return The userId of this license.
     */
    protected abstract String getUserId(String assetId);

    /**
     * A merchant ID for the given asset.
     * @return The merchantId of this license.
     */
    protected abstract String getMerchantId(String assetId);

    /**
     * The URL of the Castlabs DRM server used to acquire licenses.
     * Exclude all URL parameters. We will add these.
     * @return The url of the Castlabs DRM license server
     */
    protected abstract String getLicenseRequestBaseUrl();

    @Override
    @TargetApi(18)
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        // The URL is rebuilt on every call, so each request carries a new request ID and
        // timestamp.
        String url = getLicenseAcquistionUrl();
        Log.d(TAG, "executeKeyRequest " + url + " , uuid:" + uuid.toString());
        String response = new String(Util.executePost(url, request.getData(), getKeyRequestProperties()));
        // A reply that is not JSON, or that has no status field, raises JSONException, which is
        // logged and turned into a null result; an IOException from the post reaches the caller.
        try {
            return processJSONResponse(new JSONObject(response));
        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse response as JSON");
        }
        return null;
    }

    /**
     * Returns bytes only when the status is OK, ignoring case, and the license is non-empty. For
     * example, {"status":"ok","license":"AAEC"} decodes to the bytes 0, 1, 2, and any other status
     * gives null.
     */
    protected byte[] processJSONResponse(JSONObject response) throws JSONException {
        String status = response.getString("status");
        String licenseString = null;
        if (!TextUtils.isEmpty(status)) {
            if ("OK".equalsIgnoreCase(status)) {
                licenseString = response.getString("license"); // only read when the status is OK
            }
        }
        if (!TextUtils.isEmpty(licenseString)) {
            return Base64.decode(licenseString, Base64.DEFAULT);
        }
        return null;
    }

    @Override
    public String getLicenseAcquistionUrl() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTime(new Date());
        // The formatter's own UTC zone fixes the printed time, which ends in a literal Z.
        SimpleDateFormat sdfIso8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
        sdfIso8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        String url = String.format("%1$s?logRequestId=%2$s&sessionId=%3$s&userId=%4$s&drmTime=%5$s&assetId=%6$s",
                getLicenseRequestBaseUrl(), generateRequestId(), getSessionId(mAssetId), getUserId(mAssetId), sdfIso8601.format(c.getTime()), mAssetId);
        Log.d(TAG, "license aquisition url: " + url);
        return url;
    }

    @Override
    public Map<String, String> getKeyRequestProperties() {
        Map<String, String> requestHeaders = new HashMap<>();

        String userPayloadFormat = "{\"userId\":\"%1$s\",\"sessionId\":\"%2$s\",\"merchant\":\"%3$s\"}";
        String userPayload = String.format(userPayloadFormat, getUserId(mAssetId), getSessionId(mAssetId), getMerchantId(mAssetId));
        // URL-safe Base64 with NO_WRAP keeps the whole JSON payload on a single header line.
        userPayload = Base64.encodeToString(userPayload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        requestHeaders.put("Content-Type", "application/octet-stream");
        requestHeaders.put("x-dt-custom-data", userPayload);
        return requestHeaders;
    }
}

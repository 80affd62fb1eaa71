package com.briridor.common.comms;

import android.content.Context;
import android.os.Bundle;

import com.briridor.common.comms.data.ServerErrorResponse;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.backplane.UnregisterPushRequest;
import com.briridor.virtuososdk.client.IBackplaneDevice;

import org.json.JSONObject;

/**
 * Backplane calls made outside the service, over the backplane requests.
 */
public final class ServerComms {
    private ServerComms() {
    }

    /**
     * Tells the backplane this device no longer takes push messages. requestOk is true when the
     * backplane answered; serverError holds its response code and string.
     */
    public static ServerResponse unregisterPush(Context context) {
        long start = System.currentTimeMillis();
        JSONObject json = new UnregisterPushRequest().executeToJson(context, new Bundle());
        JSONObject header = json == null ? null : json.optJSONObject("response_header");
        int code = header == null ? -10000 : header.optInt("response_code", -10000);
        String message = header == null ? null : header.optString("response_string", null);
        int status = header == null ? 500 : header.optInt("status_code", 200);
        boolean answered = header != null && code != -10000;
        return new ServerResponse(null, json == null ? null : json.toString(), false, false, false, answered,
                ServerErrorResponse.buildErrorResponse(code, message, status), start, System.currentTimeMillis(), 0);
    }

    /**
     * The devices on this account, or an empty array when the backplane did not answer.
     */
    public static IBackplaneDevice[] devices(Context context) {
        return DeviceRequest.devices(context, null);
    }
}

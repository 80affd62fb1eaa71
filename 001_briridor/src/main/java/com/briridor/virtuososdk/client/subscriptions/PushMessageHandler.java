/*
 * Turns a push payload into a BACKPLANE_SYNC_DEVICE broadcast aimed at the app's service-starter
 * class. Only three recognised keys survive the copy, and the push service name is added to them.
 * Because download_available is always set to "true", every message produces a broadcast.
 */
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Called to process Push messages.
 */
public class PushMessageHandler {

    private Context context;

    public PushMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * @exclude
     */
    public void onMessageReceived(String pushService, Map<String,String> extra) {
        // Copying leaves the caller's map untouched. Any download_available value sent by the
        // server is overwritten with "true".
        HashMap<String, String> newExtra = new HashMap<>(extra);
        newExtra.put("download_available", "true");

        Bundle data = new Bundle();
        // don't just copy, pull out what we need
        for (Map.Entry<String, String> entry: newExtra.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Push payload: " + key + "/" + value);
            }
            // Example: {"subscription_sync":"1","foo":"x"} gives a bundle with subscription_sync=1
            // and download_available=true, and foo is dropped.
            if ("analytics_sync".equals(key) ||
                    "download_available".equals(key) ||
                    "subscription_sync".equals(key)) {
                data.putString(key, value);
            }
        }

        // if we got some data that we understand, send it through to SDK
        if (data.size() > 0) {
            // download_available is always added, so data holds at least one entry and this branch
            // is always taken.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Sending a broadcast from push");
            }
            data.putString("push_service_type", pushService);
            // The intent names an explicit component, so the broadcast goes only to the class that
            // appsServiceStarterClass returns.
            Intent intent = new Intent(context, CommonUtil.appsServiceStarterClass(context));
            intent.setAction("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
            intent.putExtras(data);
            context.sendBroadcast(intent);
        }
    }
}

/*
 * Reads a push payload and schedules follow-up work from it. Only two keys matter, and their
 * values are just logged. "download_available" schedules a push-permission reset. "analytics_sync"
 * posts a forced sync, which is retried once after a delay if scheduling fails. Both can fire from
 * one payload.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * A class for processing push payloads from Amazon ADM and Firebase Cloud Messaging.
 */
class PushPayloadProcessor
{
    /**
     * Kept so the posted sync task can schedule work after deliverPayload returns.
     */
    private Context context;

    public PushPayloadProcessor(Context context)
    {
        this.context = context;
    }

    public void deliverPayload(String source, Map<String, String> payload)
    {
        boolean syncAnalyticsAndReceipts = false;
        boolean resetPushCall = false;
        for (Iterator iter = payload.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String payloadKey = (String) entry.getKey();
            String payloadValue = (String) entry.getValue();
            if (Logger.shouldLog(3))
                Logger.d("Push payload: " + payloadKey + "/" + payloadValue);

            // Once a flag is true it stays true, so key order and later keys cannot clear it. For
            // example, {"analytics_sync":"1","x":"y"} leaves sync true and reset false.
            if (!syncAnalyticsAndReceipts)
            {
                syncAnalyticsAndReceipts = "analytics_sync".equals(payloadKey);
            }
            if (!resetPushCall)
            {
                resetPushCall = "download_available".equals(payloadKey);
            }
        }

        if (syncAnalyticsAndReceipts || resetPushCall)
        {
            if (Logger.shouldLog(3))
                Logger.d("Scheduling actions from push");
            // The reset is scheduled directly on the calling thread, before any sync task is
            // posted.
            if (resetPushCall)
            {
                new WorkManagerTaskScheduler().schedulePushPermissionReset();
            }
            if (syncAnalyticsAndReceipts)
            {
                final Context appContext = context;

                // Returns false when the sync could not be scheduled. In that case the same call
                // is retried exactly once, 1000 later via postDelayed, and a second failure is
                // only logged.
                Runnable sendRunnable = () -> {
                    if (!ScheduledRequestWorker.scheduleSyncNow(appContext, true, false, false)) {
                        Logger.e("Failed to schedule sync from push message");
                        // retry a little later
                        CommonUtil.postDelayed(() -> {
                            if (ScheduledRequestWorker.scheduleSyncNow(appContext, true, false, false)) {
                                if (Logger.shouldLog(3))
                                    Logger.d("Scheduled force sync from push message");
                            } else {
                                Logger.e("Failed on retry to schedule sync from push message");
                            }
                        }, 1000);
                    } else {
                        if (Logger.shouldLog(3))
                            Logger.d("Scheduled force sync from push message");
                    }
                };

                // The first scheduling attempt runs through CommonUtil.post rather than inline, so
                // deliverPayload returns without waiting on it.
                CommonUtil.post(sendRunnable);
            }
        }
    }
}

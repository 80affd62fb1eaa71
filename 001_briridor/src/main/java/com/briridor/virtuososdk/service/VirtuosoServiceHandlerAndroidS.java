/*
 * Starts VirtuosoService as a foreground service on API 31 and above, targeting it explicitly in
 * the caller's own package. The intent is first prepared by the shared
 * VirtuosoForegroundServiceHandler, and the start is attempted only when a notification is given.
 * A SecurityException becomes a delayed broadcast carrying the failure reason, while a refused
 * foreground start is only logged; both leave the result false.
 */
package com.briridor.virtuososdk.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Android S-specific implementation of starting a service.
 *
 */
@RequiresApi(31)
public class VirtuosoServiceHandlerAndroidS {

    /**
     * Supplies intent preparation and holds the lazily created main-thread handler used for the
     * failure broadcast.
     */
    private final VirtuosoForegroundServiceHandler foregroundServiceHandler;

    public VirtuosoServiceHandlerAndroidS (VirtuosoForegroundServiceHandler foregroundServiceHandler){
        this.foregroundServiceHandler = foregroundServiceHandler;
    }

    /**
     * Responsible for starting the service in the foreground using a provided notification
     * This implementation is for Android S
     * @param context the context used to start the service
     * @param baseIntent the base intent for the service
     * @param notification the notification for the foreground service
     * @return true if the foreground service start was requested, false otherwise.
     */
    public boolean startService31(Context context, Intent baseIntent, Notification notification) {
        boolean success = false;
        final ComponentName componentName = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
        // setComponent changes baseIntent itself and returns it, so intent and baseIntent are the
        // same object and the caller's intent ends up targeting VirtuosoService.
        Intent intent = baseIntent.setComponent(componentName);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Preparation runs before the notification check, so the intent is modified even
                // when no service is started.
                foregroundServiceHandler.prepareForegroundIntent(notification, intent);
            }
            if (null != notification) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.i("Start foreground service");
                context.startForegroundService(intent);
                // Set only after startForegroundService returns without throwing; either caught
                // exception leaves it false.
                success = true;
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.i("ComponentName:PackageName= %s , ComponentName:toString= %s ", componentName.getPackageName(), componentName.toString());
            } else {
                CnCLogger.Log.e("Not starting service upon request. Notification null: " + (null == notification) + ". Please check service starter implementation.");
            }
        } catch (SecurityException e) {
            CnCLogger.Log.e("Download service could not be started due to security exception. Downloads will not progress", e);
            final String failureReason = e.getLocalizedMessage();
            try {
                // Created on the first failure and then reused; binding it to the main looper lets
                // the post work from whatever thread called this method.
                if (foregroundServiceHandler.handler == null) foregroundServiceHandler.handler = new Handler(Looper.getMainLooper());
                // Sends the failure broadcast 1000 ms later on the main thread, with the
                // exception's localized message under the failure_reason key.
                foregroundServiceHandler.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The action name is prefixed with the authority read from the context
                        // when the runnable runs.
                        String authority = CommonUtil.getAuthority(context);
                        Bundle b = new Bundle();
                        b.putString("failure_reason", failureReason);
                        CommonUtil.Broadcasts.sendBroadcast(authority+"."+ "virtuoso.intent.action.SEVICE_STARTUP_FAILED",b, VirtuosoContentBox.ClientMessageReceiver.class);

                    }
                }, 1000);
            } catch (Exception ex) { }
        } catch (ForegroundServiceStartNotAllowedException e) {
            // Thrown on API 31 and above when the app may not start a foreground service in its
            // current state; only logged with the intent's action, so false is returned.
            CnCLogger.Log.e("Foreground service start not allowed on requested intent: " + baseIntent.getAction() + " error: " +  e.getMessage());
        }
        return success;

    }

}

/*
 * Starts the SDK's VirtuosoService as a foreground service on Android 12 and later, first
 * attaching the notification to the intent through the shared handler. A security failure is
 * reported to clients by a broadcast posted one second later on a main-looper Handler, which is
 * created lazily and kept on the handler object. The method returns true only when the start call
 * was made without throwing.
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

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

@RequiresApi(Build.VERSION_CODES.S)
class ForegroundServiceStarter
{
    /**
     * Shared object that supplies the notification extra and holds the Handler reused for delayed
     * failure broadcasts.
     */
    private final VirtuosoForegroundServiceHandler foregroundServiceHandler;
    public ForegroundServiceStarter(@NonNull VirtuosoForegroundServiceHandler foregroundServiceHandler)
    {
        this.foregroundServiceHandler = foregroundServiceHandler;
    }

    public boolean startService(@NonNull final Context context, @NonNull Intent intent, Notification notification)
    {
        try
        {
            // The explicit component sends the intent to VirtuosoService in the calling app's own
            // package, replacing any component it named before.
            ComponentName cn = new ComponentName(context.getPackageName(),
                    VirtuosoService.class.getName());
            intent.setComponent(cn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The notification goes on the intent before the start call, so it is in place
                // when the service receives the intent.
                foregroundServiceHandler.putNotificationExtra(notification, intent);
            }
            // With no notification the service is not started; the error is logged and the method
            // falls through to return false.
            if(notification!=null)
            {
                if(Logger.shouldLog(4)) {
                    Logger.i("Start foreground service");
                }
                context.startForegroundService(intent);
                if(Logger.shouldLog(4)) {
                    Logger.i("ComponentName:PackageName= %s , ComponentName:toString= %s ", cn.getPackageName(), cn.toString());
                }
                return true;
            }
            else
            {
                Logger.e("Not starting service upon request. Notification null: " + (notification == null) + ". Please check service starter implementation.");
            }
        }
        catch (SecurityException e)
        {
            Logger.e("Download service could not be started due to security exception. Downloads will not progress", e);
            final String failureReason = e.getLocalizedMessage();
            try
            {
                // The Handler is created on the first security failure and stored on the shared
                // handler, so later failures reuse it.
                if (foregroundServiceHandler.handler == null)
                    foregroundServiceHandler.handler = new Handler(Looper.getMainLooper());
                foregroundServiceHandler.handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The action is prefixed with the app's authority, and the exception's
                        // localized message travels under failure_reason.
                        String authority = CommonUtil.getAuthority(context);
                        Bundle b = new Bundle();
                        b.putString("failure_reason", failureReason);
                        com.briridor.virtuososdk.utility.CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.SEVICE_STARTUP_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }, 1000);
            } catch (Exception ignored) {}
        }
        catch (ForegroundServiceStartNotAllowedException e)
        {
            // This case is only logged and sends no broadcast, unlike the security failure above.
            Logger.e("Foreground service start not allowed on requested intent: " + intent.getAction() + " error: " + e.getMessage());
        }
        // Reached on each failure path: null notification, security exception, or start not
        // allowed.
        return false;
    }
}

package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Receiver base class that clients extend to supply the foreground notification and to handle
 * service intents. Notification-update broadcasts are handled here, and every other action goes to
 * the two handler methods.
 */
public abstract class VirtuosoForegroundServiceHandler extends BroadcastReceiver {


    private Handler handler = null;



    /**
     * Get a notification that has been provided for the VirtuosoService to run in the foreground.
     * @param intent the incoming intent
     * @return The notification. Null if the intent is null or holds no notification.
     */
    @Nullable
    static Notification getNotificationFromIntent(@NonNull Intent intent) {
        // Guards against a null intent despite the annotation.
        if (intent == null) {
            return null;
        }
        return intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
    }

    /**
     * Get the name, as a string, of the class provided by the client with an implementation
     * of the {@link IForegroundNotificationProvider} interface
     * @param intent the incoming intent
     * @return The name of the notification provider class, or null
     */
    @Nullable
    static String getNotificationClassName(@NonNull Intent intent) {
        return intent.getStringExtra("com.briridor.virtuoso.ForegroundNotificationClass");
    }

    /**
     * Instantiates a class from its registered name as returned by the method
     * {@link #getNotificationClassName}. The class provided here must implement the
     * {@link IForegroundNotificationProvider} interface.
     * @param context the calling context
     * @param className The name to instantiate
     * @return an object instance of the given object. Returns null if the given name
     * is not a valid class name or the class object cannot be cast as required.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    static IForegroundNotificationProvider createNotificationProvider(@NonNull Context context, @NonNull String className) {
        IForegroundNotificationProvider provider = null;
        // Any failure to find, cast or instantiate the class is logged and yields null.
        // newInstance requires an accessible no-argument constructor.
        if (className != null) {
            try {
                provider = CommonUtil.classFromManifestName(context, className).asSubclass(IForegroundNotificationProvider.class).newInstance();
            } catch (Exception e) {
                CnCLogger.Log.w("Failed to instantiate foreground notification provider, exception caught and handled", e);
            }
        }
        return provider;
    }

    VirtuosoForegroundServiceHandler() {
    }

    /**
     * Wraps the triggering intent as an extra and sends it explicitly to the client's receiver
     * class, whose onReceive then handles it.
     */
    protected static void updateNotification(Context aContext, Intent aIntent, Class<? extends VirtuosoForegroundServiceHandler> clientReceiverClass) {
        Intent i = new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
        i.setComponent(new ComponentName(aContext, clientReceiverClass));
        i.putExtra("com.briridor.virtuoso.ForegroundNotificationReason", aIntent);
        aContext.sendBroadcast(i);
    }

    /**
     * Builds the foreground notification for the given intent and sends it to the service's message receiver.
     * @param aContext the calling context
     * @param aIntent the intent the notification update was requested with
     */
    private void sendNotificationUpdate(Context aContext, Intent aIntent) {
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i("updating service notification");
        }
        // Extras are unparcelled with the SDK's class loader.
        aIntent.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());
        Notification n = getForegroundServiceNotification(aContext, aIntent);
        Intent i = new Intent(aContext, VirtuosoService.ServiceMessageReceiver.class);
        i.setAction("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
        // Nothing is sent when the client returns null or the platform is older than Lollipop.
        if(n != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            putNotificationExtra(n, i);
            aContext.sendBroadcast(i);
        }
    }

    /**
     * @param aContext the calling context
     * @param aIntent the received intent
     * @return true if no notification provider class is supplied
     */
    public boolean shouldRemoteUpdateNotification(Context aContext, Intent aIntent) {
        // The update is rebuilt here only when the client supplies no provider class. Otherwise
        // onReceive drops it.
        return getForegroundServiceNotificationProvider() == null;
    }

    /**
     * An optional Notification, which if supplied will start the VirtuosoService in the foreground.
     * @param aContext the application context
     * @param aIntent The incoming Intent associated with how the notification was delivered.
     * @return the notification or null
     */
    @Nullable
    public abstract Notification getForegroundServiceNotification(Context aContext, @Nullable Intent aIntent);

    /**
     * Like {@link #getForegroundServiceNotification(Context, Intent)}
     * the client may provide a class that implements the interface
     * {@link IForegroundNotificationProvider}.
     * @return The class that provides the {@link IForegroundNotificationProvider} interface, or null.
     */
    public abstract Class getForegroundServiceNotificationProvider();



    protected abstract void internalHandleReceivedIntent(Context aContext, Intent aIntent);
    /**
     * Single method for handling the receipt of an Intent.
     * @param aContext the application Context
     * @param aIntent the delivered intent
     */
    protected abstract void handleReceivedIntent(Context aContext, Intent aIntent);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialised on every receive, before any logging below.
        CnCLogger.Log.initialise(context.getApplicationContext());
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) {
            return;
        }
        if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
            // The original intent wrapped by updateNotification.
            Intent reason = intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason");
            if(shouldRemoteUpdateNotification(context, intent)) {
                sendNotificationUpdate(context, reason);
            }
            return;
        } else {
            // The internal handler always runs before the subclass handler.
            internalHandleReceivedIntent(context, intent);
            this.handleReceivedIntent(context, intent);
        }
    }

    /**
     * Subclasses should call this method as part of their delivered intent processing. The provided
     * class should implement the {@link IForegroundNotificationProvider} interface.
     * @param aIntent the intent being delivered
     * @param aClazz the class providing the foreground notification
     */
    protected void addForegroundNotificationClassToIntent(@NonNull Intent aIntent, Class aClazz) {
        // Only classes implementing the provider interface are stored, by canonical name. A class
        // without one, such as an anonymous class, is rejected with a warning.
        if (IForegroundNotificationProvider.class.isAssignableFrom(aClazz)) {
            String className = aClazz.getCanonicalName();
            if (className != null) {
                aIntent.putExtra("com.briridor.virtuoso.ForegroundNotificationClass", className);
            } else {
                CnCLogger.Log.w("Class provided as notification provider does not provide a java canonical name");
            }
        } else {
            CnCLogger.Log.w("Class provided as notification provider does not implement IForegroundNotificationProvider");
        }
    }

    /**
     * Adds the notification to the intent as an extra.
     *
     * @param aNotification a valid Android Notification object
     * @param aNotificationIntent the intent to have extra information added to it
     */
    void putNotificationExtra(@NonNull Notification aNotification, @NonNull Intent aNotificationIntent) {
        aNotificationIntent.putExtra("com.briridor.virtuoso.ForegroundNotice", aNotification);
    }

    void startNotificationService(final Context aContext, Intent aNotificationIntent, Notification aNotification) {
        try {
            // Targets VirtuosoService in the caller's own package.
            ComponentName componentName = new ComponentName(aContext.getPackageName(), VirtuosoService.class.getName());
            aNotificationIntent.setComponent(componentName);
            // Before Lollipop the notification is not attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                putNotificationExtra(aNotification, aNotificationIntent);
            }
            // Start in the foreground only when a notification is available on O and later.
            if(aNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Start foreground service");
                }
                aContext.startForegroundService(aNotificationIntent);
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Reached only below O. On O and later with no notification, neither branch runs
                // and the service is not started.
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Start legacy service");
                }
                aContext.startService(aNotificationIntent);
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("ComponentName:PackageName= %s , ComponentName:toString= %s ", componentName.getPackageName(), componentName.toString());
            }
        } catch (SecurityException e) {
            // Report the failure to the client after a short delay.
            CnCLogger.Log.e("Download service could not be started due to security exception. Downloads will not progress", e);
            // Captured now because the failure broadcast is sent later from the main thread.
            final String reason = e.getLocalizedMessage();
            try {
                // One main-looper handler is created lazily and reused by this receiver instance.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // After 1000 ms, clients get a startup-failed broadcast with the exception message
                // under "failure_reason". Any error while scheduling is ignored.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        String authority = CommonUtil.getAuthority(aContext);
                        Bundle b = new Bundle();
                        b.putString("failure_reason", reason);
                        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.SEVICE_STARTUP_FAILED", b, new Class[]{VirtuosoContentBox.ClientMessageReceiver.class});
                    }
                }, 1000);
            } catch (Exception ignore) {
            }
        }
    }
}

/*
 * Chooses a push provider once per process from which library classes are present, then uses it to
 * register the device and to get and persist a push token. The static initializer sets
 * registrationType, and register, tokenType and getRegistrationId all switch on it; ADM is chosen
 * over Firebase when both are present. getRegistrationId returns the stored token and asks the
 * provider only when that token is empty, saving any new one through storeRegistrationId;
 * registerTokenWithServer then sends it from a background thread. Separately, the static
 * startWakefulService and completeWakefulIntent pair hold a partial wake lock for a started
 * service, matched by an id carried in the intent.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briridor.virtuososdk.backplane.RegisterPushRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * A class that manages FCM/ADM push token registration and the wake locks of push handling services.
 */
@Singleton
public class PushTokenManager implements IPushTokenManager {

    /** the active wake locks, keyed by wake lock id */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks =
            new SparseArray<PowerManager.WakeLock>();
    /** the next wake lock id */
    private static int nextWakeLockId = 1;

    /** the push provider: 0 none, 1 ADM, 2 FCM */
    private static final int registrationType;

    /** the application context */
    private final Context context;
    /** the backplane settings */
    private final IInternalBackplaneSettings backplaneSettings;

    /**
     * Only stores the injected context and settings; no provider work happens until register or
     * getRegistrationId is called.
     */
    @Inject
    public PushTokenManager(@Named("ApplicationContext") Context context, IInternalBackplaneSettings backplaneSettings)
    {
        this.context  = context;
        this.backplaneSettings = backplaneSettings;
    }

    static {
        // Runs once at class load and probes with Class.forName; ADM is tried first, and FCM needs
        // both Firebase and Play services classes present, else the type is 0.
        int type;
        // determine registration type if we can
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            type = 1;
        } catch (ClassNotFoundException e1) {
            try {
                Class.forName("com.google.firebase.iid.FirebaseInstanceId");
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                type = 2;
            } catch (ClassNotFoundException e2) {
                type = 0;
            }
        }
        // Being final, the chosen provider cannot change for the life of the process.
        registrationType = type;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("Setting Manager as type as : " + (registrationType == 2 ? "FCM" : registrationType == 1 ? "ADM" : "NONE"));
        }
    }

    /**
     * Gets the status of the current installed google play services if any.
     */
    private int getGooglePlayServicesStatus() {
        // Returns the Play services result code, where 0 means available, and register passes it
        // straight through as its own status.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status;
    }

    /**
     *
     * Return the version code of the current release.
     */
    private static int getVersionCode(Context context) {
        try {
            // A missing own package becomes a RuntimeException, which also propagates out of
            // storeRegistrationId.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Starts the service and holds a wake lock for it.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized(wakeLocks) {
            // Ids stay positive: if incrementing past Integer.MAX_VALUE wraps to a negative value,
            // the counter resets to 1, so 0 always means no id.
            int id = nextWakeLockId;
            if (++nextWakeLockId <= 0)
                nextWakeLockId = 1;
            // The id rides in the intent so the service can hand the same intent to
            // completeWakefulIntent.
            intent.putExtra("virtuoso.push.management.service.wakelockId", id);
            ComponentName comp = context.startService(intent);
            // If the service cannot be started, no lock is taken, though the id has already been
            // used up.
            if (comp == null) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + comp.flattenToShortString());
            // Without reference counting, one release frees the lock, and the 60 second timeout
            // releases it even if completeWakefulIntent is never called.
            wl.setReferenceCounted(false);
            wl.acquire(60*1000L);
            wakeLocks.put(id, wl);
            return comp;
        }
    }

    /**
     * End the wake lock.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // Id 0 means the intent did not come through startWakefulService.
        int id = intent.getIntExtra("virtuoso.push.management.service.wakelockId", 0);
        if (id == 0) {
            return false;
        }
        synchronized(wakeLocks) {
            // Null here means the id was already completed or never stored.
            PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
                return true;
            }
            // We return true whether or not we actually found the wake lock
            // the return code is defined to only reflect whether there was a
            // valid wake lock ID in the intent, not whether it actually maps to
            // a wake lock.
            CnCLogger.Log.w("No active wake lock id #" + id);
            return true;
        }
    }

    @Override
    public int register(final IPushRegistrationObserver listener) {
        // -1 stands for no provider or an unsupported ADM; the listener receives the same value.
        int status = -1;
        switch (registrationType) {
            case 1: // ADM
                ADM adm = new ADM(context);
                if (adm.isSupported()) {
                    // ADM reports 0 as soon as it is supported, even though a first registration
                    // only starts here and its token arrives later.
                    status =0;
                    final String registrationId = adm.getRegistrationId();
                    if (registrationId == null) {
                        // No registration ID, we must register
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                            CnCLogger.Log.d("Registering with ADM");
                        }
                        adm.startRegister();
                    }
                }
                break;
            case 2: // FCM
                // FCM only checks availability here; the token is fetched in getRegistrationId.
                status = getGooglePlayServicesStatus();
                break;
            default:
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    CnCLogger.Log.d("no registration process " + registrationType);
                }
                break;
        }
        // let the listener know the provider type and its availability
        if (listener != null)
            listener.onServiceAvailabilityResponse(registrationType, status);
        // The returned status matches what the listener was given, for example -1 when ADM is
        // present but not supported.
        return status;
    }

    @Override
    public String tokenType() {
        // Maps the provider to a token type string; FCM is reported as "gcm" and no provider gives
        // null.
        return registrationType == 2 ? "gcm" : registrationType == 1 ? "adm" : null;
    }

    @Override
    public String getRegistrationId(Context context) {
        // A stored token wins; the provider is asked only when it is null or empty.
        String registrationId = backplaneSettings.getDevicePushToken();
        if (TextUtils.isEmpty(registrationId)) {
            switch (registrationType) {
                case 1: // ADM
                    // Registration ID does not exist
                    ADM adm = new ADM(context);
                    if (adm.isSupported()) {
                        // Can be null while ADM registration is pending; registration is then
                        // started and this call returns null.
                        registrationId = adm.getRegistrationId();
                        if (registrationId == null) {
                            CnCLogger.Log.d("no registration token for ADM attempting to register");
                            adm.startRegister();
                        }
                    }
                    break;
                case 2: // FCM
                    try {
                        // Throws IllegalStateException when the default Firebase app is not yet
                        // initialized in this process, which triggers initialization from
                        // resources.
                        FirebaseApp.getInstance();
                    } catch (IllegalStateException e) {

                        CnCLogger.Log.d("Firebase not initialised in process attempting initialization");
                        try
                        {
	                        // Options are read from the resources of the injected context, or of
	                        // the argument when the injected one is null.
	                        FirebaseApp.initializeApp(this.context, FirebaseOptions.fromResource(this.context==null?context:this.context));

                        }
                        catch (Exception e2)
                        {
                        	CnCLogger.Log.w("Could not initialize firebase trying list", e2);
	                        // After a failed initialization the apps are only logged; the token
	                        // fetch below still runs, and its IllegalStateException is caught
	                        // there.
	                        for (FirebaseApp app: FirebaseApp.getApps(context))
		                        CnCLogger.Log.w("Found app " +app.getName());
                        }

                    }
                    try {
                        // The token can still be null at this point, in which case nothing is
                        // stored.
                        registrationId = FirebaseInstanceId.getInstance().getToken();
                    } catch (IllegalStateException e3) {
                        CnCLogger.Log.w("Could not get firebase token", e3);
                    }
                    break;
                default:
                    // no type configured
                    break;
            }
            // Only a non-empty token is persisted, so a later call asks the provider again.
            if (!TextUtils.isEmpty(registrationId)) {
                storeRegistrationId(registrationId);
            }
        }
        return registrationId;
    }

    @Override
    public void storeRegistrationId(String regId) {
        // Saves the app version code and the token together in one save.
        backplaneSettings.setApplicationVersion(getVersionCode(context)).setDevicePushToken(regId).save();
    }

    @Override
    public void registerTokenWithServer() {
        // Each call starts a new thread; the outcome is only logged, and no retry is scheduled
        // here.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RegisterPushRequest request = new RegisterPushRequest();
                // Success is decided by Request.isSuccess on the JSON response; the request gets
                // an empty Bundle.
                if (Request.isSuccess(request.executeToJson(context, new Bundle()))) {
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("GCM resgistraton ID successfully delivered to server");
                    }
                } else {
                    CnCLogger.Log.w("GCM resgistraton ID cannot be delivered to server -- retry later");
                }
            }
        });
            thread.start();
    }




}

/*
 * Picks one push service per process when the class loads and builds token lookup, registration
 * and token type around that choice. The choice is ADM if its class is present, otherwise FCM if
 * both the Firebase Messaging and Play services classes are present, otherwise none.
 * getRegistrationId reads the token cached in backplane settings and asks the provider only when
 * that is empty. It saves any non-empty token, together with the app version code, through
 * storeRegistrationId. The static startWakefulService and completeWakefulIntent work as a pair:
 * the first tags an intent with an id and holds a wake lock, and the second releases the lock by
 * that id.
 */
package com.briridor.virtuososdk.internal.impl;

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
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.briridor.virtuososdk.backplane.RegisterPushRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.push.IPushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class PushTokenManager implements IPushTokenManager
{
	/**
	 * Maps each id stamped onto an intent to the wake lock held for it. It is also the monitor
	 * that guards both this map and nextWakeLockId.
	 */
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
	/**
	 * Starts at 1 because completeWakefulIntent treats id 0 as "no wake lock".
	 */
	private static int nextWakeLockId = 1;

	private final Context appContext;
	private final IInternalBackplaneSettings backplaneSettings;

	// Push type: 0 none, 1 ADM, 2 FCM.
	// FCM requires both firebase messaging and google play services to be present.
	private static final int pushType;
	static {
		int type;
		try {
			// Try ADM first
			Class.forName("com.amazon.device.messaging.ADM");
			// ADM wins when both providers are on the classpath, because FCM is only probed after
			// the ADM lookup fails.
			type = 1;
		} catch (ClassNotFoundException e) {
			try {
				// Then try FCM
				Class.forName("com.google.firebase.messaging.FirebaseMessaging");
				Class.forName("com.google.android.gms.common.GoogleApiAvailability");
				type = 2;
			} catch (ClassNotFoundException ex) {
				type = 0;
			}
		}
		pushType = type;
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
			CnCLogger.Log.d("Setting Manager as type as : " + (type == 2 ? "FCM" : (type == 1 ? "ADM" : "NONE")));
		}
	}

	@Inject
	public PushTokenManager(@Named("ApplicationContext") Context context, IInternalBackplaneSettings backplaneSettings){
		this.appContext = context;
		this
				.backplaneSettings = backplaneSettings;
	}

	@Override
	public String getRegistrationId(Context context) {
		// A cached non-empty token short-circuits the lookup, so the provider is only queried when
		// nothing is stored.
		String deviceToken = this.backplaneSettings.getDevicePushToken();
		if(TextUtils.isEmpty(deviceToken)) {
			switch (pushType){
				case 0:
					deviceToken = null;
					break;
				case 1:
					ADM adm = new ADM(context);
					if (adm.isSupported()) {
						deviceToken = adm.getRegistrationId();
						if (deviceToken == null) {
							CnCLogger.Log.d("no registration token for ADM attempting to register");
							// The token stays null after startRegister, so this call returns null
							// and stores nothing.
							adm.startRegister();
						}
					}
					break;
				case 2:
					try {
						// Firebase may not be initialised in this process; check and initialise if needed.
						FirebaseApp.getInstance();
					} catch (IllegalStateException ex) {
						// Firebase has not been initialised in this process
                        CnCLogger.Log.d("Firebase not initialised in process attempting initialization");
						try {
							// Options are read from the resources of appContext, falling back to
							// the passed context when appContext is null.
							FirebaseApp.initializeApp(appContext, FirebaseOptions.fromResource(appContext == null ? context : appContext));
						} catch (Exception e) {
							CnCLogger.Log.w("Could not initialize firebase trying list", e);
							// The existing apps are only logged, and execution goes on to
							// getToken, whose IllegalStateException is caught below.
							for(FirebaseApp app : FirebaseApp.getApps(context)) {
                                CnCLogger.Log.w("Found app " + app.getName());
							}
						}
					}
					ExecutorService ex = null;
					try {
						// Block on the token task, with a timeout, so the token is obtained here.
						ex = Executors.newFixedThreadPool(1);
						final CountDownLatch latch = new CountDownLatch(1);
						Task<String> deviceTokenTask = FirebaseMessaging.getInstance().getToken();

						deviceTokenTask.addOnCompleteListener(ex, task -> latch.countDown());
						// await returns false after 4 seconds without completion, so isSuccessful
						// covers both timeout and failure: a task still running at 4 s is not
						// successful and null is returned.
						latch.await(4, TimeUnit.SECONDS);
						if (!deviceTokenTask.isSuccessful()) {
							CnCLogger.Log.w("FCM Push token task timed out. Is firebase correctly configured in your application?");
							return null;
						}
						deviceToken = deviceTokenTask.getResult();
					} catch (IllegalStateException ill) {
						CnCLogger.Log.w("Could not initialize FCM. Is firebase correctly configured in your application?");
						return null;
					} catch (InterruptedException interruptedException) {
						CnCLogger.Log.w("FCM Push token task failed. Is firebase correctly configured in your application?");
						return null;
					} finally {
						if(ex != null) {
							ex.shutdown();
						}
					}

					break;
				default:
					throw new IllegalStateException("Unexpected value: " + pushType);
			}
			if (!TextUtils.isEmpty(deviceToken)) {
				storeRegistrationId(deviceToken);
			}
		}

        // With no provider, null is returned even when settings already hold a cached token.
        return pushType == 0 ? null : deviceToken;

    }

	/**
	 * Saves the version code of appContext with the token; getVersionCode throws a
	 * RuntimeException if the package cannot be found.
	 */
	@Override
	public void storeRegistrationId(String regId) {
		// Save the registration id and the app version
		this.backplaneSettings.setApplicationVersion(getVersionCode(this.appContext))
				.setDevicePushToken(regId).save();
	}

	@SuppressWarnings("deprecation")
	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized(wakeLocks) {
			int id = nextWakeLockId;
			nextWakeLockId++;
			// When the increment overflows to a negative value, the counter restarts at 1, so ids
			// 0 and below are never handed out.
			if (nextWakeLockId <= 0) {
				nextWakeLockId = 1;
			}

			// The id goes onto the intent before startService, so the started component can later
			// pass the same intent to completeWakefulIntent.
			intent.putExtra("virtuoso.push.management.service.wakelockId", id);
			//noinspection ConstantConditions
			ComponentName comp = context.startService(intent);
			if (comp == null) {
				// No component was started, so no wake lock is taken; the id is still consumed.
				return null;
			}

			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
			// A single release frees a non-reference-counted lock, and the 60 000 ms acquire
			// timeout ends the lock even if completeWakefulIntent is never called.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000L);
			wakeLocks.put(id, wakeLock);
			return comp;
		}
	}

	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra("virtuoso.push.management.service.wakelockId", 0);
		// Only intents without the extra (which read as 0) return false.
		if (id == 0) {
			return false;
		}

		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLocks.remove(id);
				return true;
			} else {
				CnCLogger.Log.w("No active wake lock id #" + id);
				// Returns true whether or not a lock was still mapped to the id.
				return true;
			}
		}
	}

	@Override
	public int register(final IPushRegistrationObserver observer) {
		// Stays -1 when no provider was found or ADM reports itself unsupported.
		int status = -1;
		switch (pushType) {

			case 1:
				final ADM admSession = new ADM(this.appContext);
				if (admSession.isSupported()) {
					String registrationId = admSession.getRegistrationId();
					if (registrationId == null) {
						if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
							CnCLogger.Log.d("Registering with ADM");
						}
						admSession.startRegister();
					}
					// 0 means ADM is supported, whether or not registration had to be started.
					status = 0;
				}
				break;

			case 2:
				// The Play services availability code is passed unchanged to the caller and the
				// observer.
				status = checkGooglePlayServices();
				break;
			default:
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
					CnCLogger.Log.d("no registration process " + pushType);
				}
				break;
		}

		if (observer != null) {
			observer.onServiceAvailabilityResponse(pushType, status);
		}
		return status;
	}

	private int checkGooglePlayServices() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.appContext);
	}

	@Override
	public String tokenType() {
		if(pushType == 2) {
			// FCM is reported with the type string "gcm".
			return "gcm";
		} else if(pushType == 1) {
			return "adm";
		}
		return null;
	}

	private static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	@Override
	public void registerTokenWithServer(){
		// Deliver the token to the server off the calling thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a new thread per call; a failed delivery is only logged and nothing
				// further is scheduled here.
				if(Request.isSuccess(new RegisterPushRequest().executeToJson(PushTokenManager.this.appContext, new Bundle()))) {
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("GCM resgistraton ID successfully delivered to server");
					}
				} else {
					CnCLogger.Log.w("GCM resgistraton ID cannot be delivered to server -- retry later");
				}

			}
		}).start();
	}

}

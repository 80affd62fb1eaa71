package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaDrm;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briridor.VirtuosoSDK;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.common.internal.interfaces.LicenseManagerFactory;
import com.briridor.common.utility.CommonSettings;
import com.briridor.virtuososdk.internal.impl.CommonSettingsImpl;
import com.briridor.virtuososdk.internal.impl.LicenseManagerFactoryImpl;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.subscriptions.SubscriptionsService;
import com.briridor.virtuososdk.dagger.ContextModule;
import com.briridor.virtuososdk.dagger.DaggerVirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.monitor.VirtuosoNetworkInfo;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple utility class to hold common constants as well as some random helper methods.
 *
 */
public final class CommonUtil {

	public final static String HANDLED_LOG_STRING = "Exception is gracefully handled.  Logging for tracking purposes.";

    /**
     * A single looper thread is shared by post, the settings error broadcast and, as a lock
     * object, the lazy singletons below.
     */
    private final static LooperThread looperThread = LooperThread.LooperThreadHolder.instance;

    static {
        // Started when the class is loaded so a handler is usually ready before the first post.
        // LooperThread.start ignores repeated calls, so startAndWait calling start again is
        // harmless.
        looperThread.start();
    }

    /**
     * -1 means not yet read, 1 disabled, 0 enabled. The manifest is read once per process.
     */
    private static int cookieManagerState = -1;
    /**
     * An empty string means not yet read. setAuthority replaces the value, and getAuthority only
     * fills it while it is still empty.
     */
    private final static AtomicReference<String> authorityCache = new AtomicReference<>("");

    private static String licenseManagerKey = "com.briridor.virtuososdk.license.manager.impl";
    private final static AtomicReference<String> licenseManagerClassCache = new AtomicReference<>("");
    private final static AtomicReference<Class<? extends ILicenseManager>> licenseManagerClassRef = new AtomicReference<>(null);
    /**
     * Once true, the cached class, which may be null, is returned without consulting the manifest
     * again.
     */
    private final static AtomicBoolean licenseManagerResolved = new AtomicBoolean(false);

    private static String backgroundManagerKey = "com.briridor.virtuososdk.background.manager.impl";
    private final static AtomicReference<String> backgroundManagerClassCache = new AtomicReference<>("");
    private final static AtomicReference<Class<? extends IBackgroundProcessingManager>> backgroundManagerClassRef = new AtomicReference<>(null);
    private final static AtomicBoolean backgroundManagerResolved = new AtomicBoolean(false);

    public static final String SDK_FEATURE_FLAGS = "sdkfeatureflags";

    private static VirtuosoContextComponent diComponent = null;
    private static VirtuosoDIAssetHelper diAssetHelper = null;

	/**
	 * Posts a runnable on the common thread used for one-off tasks.
	 */
	public static void post(Runnable cmd) {
		// A null command is ignored instead of being posted.
		if (cmd != null) {
			LooperThread.post(cmd);
		}
	}

	/**
	 * Posts a runnable on the common thread to run after the delay in milliseconds.
	 */
	public static void postDelayed(Runnable cmd, int delayMillis) {
		if (cmd != null) {
			LooperThread.postDelayed(cmd, delayMillis);
		}
	}
    private CommonUtil(){}

    /**
	 * Print content values.
	 * 
	 * @param cv the set of values to dump into the log
	 */
	public static void dumpContentValues(ContentValues cv) {
        dumpContentValues("", cv);
	}

    /**
     * Print content values.
     *
     * @param extraDescriptor a description to prefix to the logs
     * @param cv the set of values to dump into the log
     */
    public static void dumpContentValues(String extraDescriptor, ContentValues cv) {
        // Both checks must pass before any entries are logged, so nothing is built at other
        // levels.
        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE) && CnCLogger.Log.isLevel(CnCLogLevel.VERBOSE)) {
            CnCLogger.Log.v(extraDescriptor + "dumpContentValues ");
            for (Map.Entry<String,Object> entry : cv.valueSet()) {
                CnCLogger.Log.v( "key: " + entry.getKey() +", value: " + entry.getValue() );
            }
        }
    }
    
    /**
     * Simple utility method to test for the existence of an element based on a single property in the table
     * @param aContext the calling context
     * @param aUri the table uri 
     * @param aPropertyName the key field name
     * @param aPropertyValue the key field value
     * @return true if the element exists
     */
    public static boolean exists(Context aContext, Uri aUri, String aPropertyName, String aPropertyValue) {
    	// Returns true when at least one row matches. A null cursor counts as no match.
    	Cursor aCursor = null;
    	ContentResolver resolver = aContext.getContentResolver();
    	try {
	    	String[] columns = {aPropertyName};
	        // The property name is placed into the selection as a column name, and only the value
	        // is bound as an argument.
	        String where = aPropertyName + "=?"; 
	        String[] whereArgs = { aPropertyValue};
	        aCursor = resolver.query(aUri, columns, where, whereArgs, null);
	        if (aCursor != null && aCursor.getCount() > 0) {
	        	return true;
	        } else {
	        	return false;
	        }
    	} finally {
            // Closed in finally so the cursor is released on both returns and on any exception.
            if (aCursor != null) {
                aCursor.close();
            }
    	}
    }

    /**
     * Encode a string with HMAC-SHA256 using a secret key.
     * @param aSecret the secret key to use
     * @param aEncodeString the string to encode
     * @return the hex encoded result
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     */
    public static String encodeHmacSHA256(String aSecret, String aEncodeString) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        // Both the secret and the message are taken as UTF-8 bytes.
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(aSecret.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] out = sha256_HMAC.doFinal(aEncodeString.getBytes("UTF-8"));
        // 32 HMAC bytes become 64 lowercase hex characters.
        String outData = new String(Hex.encodeHex(out));
        return outData;
    }
    
    /*
     * HELPERS
     */

    /**
     * Return the back plane disabled setting in the manifest.
     */
    public static boolean getBackplaneIsDisabledInManifest(Context aContext) {
        // The context argument is not read; the value comes from the cached manifest snapshot.
        return CommonUtil.getSettingsHelper().bpDisabled;
    }
    
    /**
     * Return the cookie manager disabled setting in the manifest
     */
    public static boolean getCookieManagerIsDisabledInManifest(Context aContext) {
    	if (cookieManagerState >= 0) {
    		return (cookieManagerState == 1?true:false);
    	}
    	cookieManagerState = (CommonUtil.getSettingsHelper().cookieManagerDisabled ? 1 : 0);
    	return (cookieManagerState == 1);
    }

    /**
     * Return the SDK authority.
     * 
     * @param aContext the applications context
     * @return the authority as read from the manifest.
     */
    public static String getAuthority(Context aContext) {
    	// The first non-empty value read from the manifest is cached for the process. A manifest
    	// without the key gives null, and the lookup is repeated on the next call.
    	String authority = authorityCache.get();
    	if (TextUtils.isEmpty(authority)) {
            try {
                Bundle aData = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                authority = aData.getString("com.briridor.virtuososdk.client.pckg");

                // compareAndSet keeps a value that setAuthority stored while this thread was
                // reading the manifest.
                authorityCache.compareAndSet("", authority);
            } catch (PackageManager.NameNotFoundException e) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("This exception was handled gracefully.  It is logged here for tracking purposes.", e);
            }
    	}
        return authority;
    }

    /**
     * Set the authority to use for the calling context.  This allows overriding to reach an SDK instance with an authority other than that specified in the
     * builds Manifest.
     * @param authority
     */
    /**
     * The SDK authority of the application context (see {@link #getAuthority(Context)}).
     */
    public static String getAuthority() {
        return getAuthority(getApplicationContext());
    }

    /**
     * The backplane URL stored by startup, or null when none is stored.
     */
    public static String getBackplaneUrl() {
        URL url = getDIAssetHelper().getBackplaneSettings().getURL();
        return url == null ? null : url.toString();
    }

    private static final LicenseManagerFactory licenseManagerFactory = new LicenseManagerFactoryImpl();

    public static LicenseManagerFactory getLicenseManagerFactory() {
        return licenseManagerFactory;
    }

    /**
     * The DRM settings the player modules read, or null when the settings are not available.
     */
    public static CommonSettings getCommonSettings() {
        ISettings settings = getDIAssetHelper().getSettings();
        return settings == null ? null : new CommonSettingsImpl(settings);
    }

    /**
     * Applies the platform DRM properties from the settings to the MediaDrm.
     */
    public static void addMediaDrmProperties(MediaDrm mediaDrm) {
        CommonSettings settings = getCommonSettings();
        Map<String, String> properties = settings == null ? null : settings.getPlatformDRMProperties();
        if (mediaDrm == null || properties == null) {
            return;
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (property.getKey() != null && property.getValue() != null) {
                mediaDrm.setPropertyString(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Whether the backplane accepted a download-complete report: it answered and its code is 0,
     * -61, -62 or -64 (as DownloadEndPermissionRequest.requestSuccessful rules).
     */
    public static boolean downloadCompleteSuccessful(ServerResponse response) {
        if (response == null || !response.getRequestOk() || response.getServerError() == null
                || response.getServerError().getResponseData() == null) {
            return false;
        }
        switch (response.getServerError().getResponseData().getCode()) {
            case 0:
            case -61:
            case -62:
            case -64:
                return true;
            default:
                return false;
        }
    }

    /**
     * Which of the application's processes the caller runs in.
     */
    public static ProcessUtilities.AppProcessResult inMainAppProcess(Context context) {
        return ProcessUtilities.inMainAppProcess(context);
    }

    public static final class ProcessUtilities {
        private ProcessUtilities() {}

        public enum AppProcessResult {
            /** The application's own (default) process. */
            MAIN_PROCESS,
            /** The process that runs the WorkManager remote service. */
            REMOTE_PROCESS,
            /** Any other process of the application. */
            OTHER_PROCESS
        }

        private static final String REMOTE_WORK_SERVICE = "androidx.work.multiprocess.RemoteWorkManagerService";

        /**
         * Compares the current process name with the application's process and with the process of
         * the WorkManager remote service. When the process name cannot be read the main process is
         * assumed.
         */
        public static AppProcessResult inMainAppProcess(Context context) {
            String current = currentProcessName(context);
            String main = context.getApplicationInfo().processName;
            if (TextUtils.isEmpty(current) || TextUtils.equals(current, main)) {
                return AppProcessResult.MAIN_PROCESS;
            }
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                if (info.services != null) {
                    for (ServiceInfo service : info.services) {
                        if (REMOTE_WORK_SERVICE.equals(service.name) && TextUtils.equals(current, service.processName)) {
                            return AppProcessResult.REMOTE_PROCESS;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CnCLogger.Log.e("cannot find own package", e);
            }
            return AppProcessResult.OTHER_PROCESS;
        }

        private static String currentProcessName(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String name = android.app.Application.getProcessName();
                if (!TextUtils.isEmpty(name)) return name;
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) return process.processName;
                }
            }
            return null;
        }
    }

    protected static void setAuthority(String authority) {
        // Overrides the cached authority for every later getAuthority call, including the one used
        // when sending broadcasts.
        CommonUtil.authorityCache.set(authority);
    }

    /**
     * Return the class of the ILicenseManager implementation named in the manifest metadata with key
     * {@code com.briridor.virtuososdk.license.manager.impl}.
     * @param context the callers context
     * @return the ILicenseManager class, or null if none is declared in the manifest or it cannot be loaded.
     */
    public static Class<? extends ILicenseManager> getLicenseManagerClass(Context context) {
        // After the first resolution, success or failure, the same result is returned, so a failed
        // load is not retried.
        if (licenseManagerResolved.get()) {
            return licenseManagerClassRef.get();
        }
        String className = licenseManagerClassCache.get();
        if (TextUtils.isEmpty(className)) {
            className = getSettingsHelper().licenseManagerClassName;
            if (className != null) {
                licenseManagerClassCache.compareAndSet("", className);
            } else {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getLicenseManager was null. Handled gracefully.  It is logged here for tracking purposes.");
                // A missing manifest entry is final: later calls return null at once.
                licenseManagerResolved.compareAndSet(false, true);
            }
        }
        Class<? extends ILicenseManager> aService = null;
        // An empty class name is neither loaded nor marked resolved, so the lookup runs again on
        // the next call.
        if (!TextUtils.isEmpty(className))
        {
            try {
                aService = classFromManifestName(context, className).asSubclass(ILicenseManager.class);
                licenseManagerClassRef.compareAndSet(null, aService);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getLicenseManager exception was handled gracefully and is reported for tracking." , e);
            }
            // Marked resolved even when loading failed, so the failure is logged only once and
            // later calls return null.
            licenseManagerResolved.compareAndSet(false, true);
        }
        return aService;
    }

    /**
     * Returns instance of ILicenseManager interface.  An instance is created from the class specified by the metadata in the manifest
     * or null if the class is not specified.
     * @param context
     * @return instance of ILicenseManager or null if not specified in the manifest
     */
    public static ILicenseManager getLicenseManager(Context context) {
        Class<? extends ILicenseManager> licenseManagerClass = getLicenseManagerClass(context);
        ILicenseManager licenseManager = null;
        if (licenseManagerClass != null) {
            try {
                // A new instance is made on each call through the public no-argument constructor.
                // Any construction failure yields null rather than an exception.
                licenseManager = licenseManagerClass.newInstance();
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getLicenseManager exception was handled. Logged here for tracking purposes." , e);
            }
        }
        return licenseManager;
    }

    /**
     * Return the class of the IBackgroundProcessingManager implementation named in the manifest metadata with key
     * {@code com.briridor.virtuososdk.background.manager.impl}.
     * @param context the callers context
     * @return the IBackgroundProcessingManager class, or null if none is declared in the manifest or it cannot be loaded.
     */
    public static Class<? extends IBackgroundProcessingManager> getBackgroundProcessingManagerClass(Context context) {

        // Same resolution rules as getLicenseManagerClass, using the background manager metadata
        // key.
        if (backgroundManagerResolved.get()) {
            return backgroundManagerClassRef.get();
        }
        String className = backgroundManagerClassCache.get();
        if (TextUtils.isEmpty(className))
        {
            className = getSettingsHelper().parsingManagerClassName;
            if (className != null) {
                backgroundManagerClassCache.compareAndSet("", className);
            } else {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getBackgroundProcessingManager was null. Handled gracefully.  It is logged here for tracking purposes.");
                backgroundManagerResolved.compareAndSet(false, true);
            }
        }
        Class<? extends IBackgroundProcessingManager> aService = null;
        if (!TextUtils.isEmpty(className))
        {
            try {
                aService = classFromManifestName(context, className).asSubclass(IBackgroundProcessingManager.class);
                backgroundManagerClassRef.compareAndSet(null, aService);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getBackgroundProcessingManager exception was handled gracefully and is reported for tracking." , e);
            }
            backgroundManagerResolved.compareAndSet(false, true);
        }
        return aService;
    }

    /**
     * Returns instance of IBackgroundProcessingManager interface.  An instance is created from the class specified by the metadata in the manifest
     * or null if the class is not specified.
     * @param context
     * @return instance of IBackgroundProcessingManager or null if not specified in the manifest
     */
    public static IBackgroundProcessingManager getBackgroundProcessingManager(Context context) {
        Class<? extends IBackgroundProcessingManager> backgroundProcessingManagerClass = getBackgroundProcessingManagerClass(context);
        IBackgroundProcessingManager backgroundProcessingManager = null;
        if (backgroundProcessingManagerClass != null) {
            try {
                // A new instance per call. Failure to construct gives null.
                backgroundProcessingManager = backgroundProcessingManagerClass.newInstance();
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("getBackgroundProcessing exception was handled. Logged here for tracking purposes.", e);
            }
        }
        return backgroundProcessingManager;
    }

    /**
     * Get the initiated diComponent.
     * @return the virtuoso DI Component which can be used to resolve any SDK dependency.
     */
    public static VirtuosoContextComponent getDIContextComponent() {
        // Built on first use with the stored application context. If that context is not set yet,
        // null is returned and the build is tried again on the next call.
        if (diComponent == null) {
            // Uses the looper thread as a shared monitor for all lazy singletons in this class.
            synchronized (looperThread) {
                if (diComponent == null) {
                    Context context = getApplicationContext();
                    if (context != null) {
                        diComponent = DaggerVirtuosoContextComponent.builder().
                                contextModule(new ContextModule(context)).build();
                    } else {
                        CnCLogger.Log.e("Cannot construct DI Component as applicationContext is not available");
                    }

                }
            }
        }
        return diComponent;
    }

    /**
     * Replaces the component used by every later getDIContextComponent call.
     */
    protected static void setDIContextComponent(VirtuosoContextComponent component) {
        diComponent = component;
    }

    /**
     * Get the VirtuosoDIAssetHelper, creating it on first use.
     * @return the VirtuosoDIAssetHelper
     */
    public static VirtuosoDIAssetHelper getDIAssetHelper() {
        if (diAssetHelper == null) {
            synchronized (looperThread) {
                if (diAssetHelper == null) {
                    diAssetHelper = new VirtuosoDIAssetHelper();
                }
            }
        }
        return diAssetHelper;
    }

    /**
     * Replaces the helper returned by getDIAssetHelper from then on.
     */
    protected static void setDIAssetHelper(VirtuosoDIAssetHelper assetHelper) {
        diAssetHelper = assetHelper;
    }

    /**
     * Return instance of the application context
     * @return A {@link android.content.Context} object for the current application state
     */
    private static Context appContext = null;
    public static Context getApplicationContext() {
    	return appContext;
    }
    
    /**
     * Set a stored instance of the application context
     */
    public static void setApplicationContext(Context aContext) {
    	appContext = aContext;
    }

    /**
     * Holds the reference to an http proxy to be used with media player library.
     */
    private  static String proxyAddress = null;

    /*
     * Returns the current proxy address for use by the media player library.
     */
    public static String getProxy() {
        return proxyAddress;
    }

    public static void setProxy(String aProxyAddress) {
        proxyAddress = aProxyAddress;
    }
    
    /*
     * Helper to read data from the manifest
     */
    private static ManifestSettingsHelper settingsHelper = null;

    /**
     * The manifest is read once. The application context must be set before the first call, or the
     * constructor cannot reach the package manager.
     */
    public static ManifestSettingsHelper getSettingsHelper() {
    	if (settingsHelper == null) {
            synchronized (looperThread) {
                if (settingsHelper == null) {
                    settingsHelper = new ManifestSettingsHelper();
                }
            }
    	}
    	return settingsHelper;
    }
    
    /**
     * A snapshot of the manifest metadata taken when it is built. Later manifest changes are not
     * seen.
     */
    public static class ManifestSettingsHelper {
        public ManifestSettingsHelper() {
            try {
                Bundle aInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
                currentAuthority = aInfo.getString("com.briridor.virtuososdk.client.pckg");
                subscriptionsEnabled = aInfo.getBoolean("com.briridor.virtuososdk.subscriptions.enabled", false);
                playlistFeatureEnabled = aInfo.getBoolean("com.briridor.virtuososdk.autodownload.enabled", false);
                adsFeatureEnabled = aInfo.getBoolean("com.briridor.virtuososdk.adsupport.enabled",false);
                licenseManagerClassName = aInfo.getString(licenseManagerKey);
                parsingManagerClassName = aInfo.getString(backgroundManagerKey);
                cookieManagerDisabled = aInfo.getBoolean("com.briridor.virtuososdk.persistentcookiemanager.disabled",false);
                // The HTTP proxy service defaults to enabled. Every other flag defaults to false
                // when the key is absent.
                httpProxyEnabled = aInfo.getBoolean("com.briridor.virtuososdk.clienthttpservice.enabled",true);
                bpDisabled = aInfo.getBoolean("com.briridor.virtuososdk.backplane.disabled");
                blockOnErrorEnabled = aInfo.getBoolean("com.briridor.virtuososdk.queue.blockonerror.enabled");
                duplicateAssetAllowed = aInfo.getBoolean("com.briridor.virtuososdk.asset.duplicate_allowed",false);
                fixDrmLicenseAndroidO = aInfo.getBoolean("com.briridor.virtuososdk.client.drm.android_o_license_allowed",false);
            } catch (PackageManager.NameNotFoundException e) {
                CnCLogger.Log.e("Could not get manifest details to start SDK " + e.getMessage());
                // A manifest that cannot be read is fatal here, because the SDK cannot run without
                // its authority.
                throw new RuntimeException("Cannot retrieve SDK authority", e);
            }
        }
        public boolean fixDrmLicenseAndroidO;
        public boolean duplicateAssetAllowed;
        public boolean blockOnErrorEnabled;
        public boolean bpDisabled;
        public boolean httpProxyEnabled;
        public boolean cookieManagerDisabled;
        public boolean adsFeatureEnabled;
        public boolean subscriptionsEnabled;
        public boolean playlistFeatureEnabled;
        public String currentAuthority;
        public String licenseManagerClassName;
        public String parsingManagerClassName;
    }

    /*
     * Helper methods to convert a JSON object to a bundle and a bundle to a JSON object
     */
    public static Bundle jsonStringToBundle(String aData,String superTag) {
        // Expects {"<tag>":[{"k":"v"}, ...]}. Null or empty input gives null, and so does invalid
        // JSON or a missing tag array.
        if (TextUtils.isEmpty(aData)) {
            return null;
        }
        if (TextUtils.isEmpty(superTag)) {
            // The same default tag is used by bundleToJsonString, so the two round-trip when
            // neither is given a tag.
            superTag = "woop";
        }
        Bundle bundle = null;
        try {
            JSONObject jObj = new JSONObject(aData);
            // A missing tag or a non-array value throws JSONException and yields null, not an
            // empty bundle.
            JSONArray jArray = jObj.getJSONArray(superTag);
            bundle = new Bundle();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object =  jArray.getJSONObject(i);
                Iterator<?> keys = object.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String _value = object.optString(key);
                    // The text "null" in any case becomes a real null. This undoes
                    // bundleToJsonString, which writes null values as "null".
                    if (_value != null && "null".equalsIgnoreCase(_value)) {
                        _value = null;
                    }
                    // Every value is stored as a string, and a key repeated in a later object
                    // overwrites the earlier one. For example, {"woop":[{"a":"1"},{"a":"2"}]}
                    // gives a = "2".
                    bundle.putString(key, _value);
                }
            }
        } catch (JSONException e) {
            CnCLogger.Log.e(CommonUtil.class.getName(), "Invalid JSON object for conversion", e);
            bundle = null;
        } 
        return bundle;
    }

    /**
     * Null or empty bundles give null. Otherwise each key becomes its own one-entry object in the
     * tag array. For example, a bundle with a = 1 gives {"woop":[{"a":"1"}]}.
     */
    public static String bundleToJsonString(Bundle aBundle, String supertag) {
        String returnValue = null;
        if (TextUtils.isEmpty(supertag)) {
            supertag = "woop";
        }

        if (aBundle != null && !aBundle.isEmpty()) {
            Set<String> keys = aBundle.keySet();

            StringBuilder s = new StringBuilder();
            if (!keys.isEmpty()) {
                s.append( "{" + JSONObject.quote(supertag) +":[");
            }
            boolean firstElement = true;
            for (String key: keys) {
                if (!firstElement) {
                    s.append(",");
                }
                Object inter = aBundle.get(key);
                String res = null;
                if (inter != null) {
                    res = inter.toString();
                }
                // keys and values are escaped so the result stays valid JSON
                s.append("{");
                s.append(JSONObject.quote(key));
                s.append(":");
                // Values are written through toString, so type information is lost. A null value
                // becomes the string "null".
                s.append(JSONObject.quote(String.valueOf(res)));
                s.append("}");
                firstElement = false;
            }
            if (s.length() > 0) {
                s.append("]}");
            }
            returnValue =  s.toString();
        }
        return returnValue;
    }
    

    /**
     * Convert megabytes into bytes
     * @param aMBValue The value that represents a megabyte.
     * @return A value that represents bytes, or -1 for a negative input.
     */
    public static double toBytes(double aMBValue) {
    	// Negative input gives -1. For example, 1.5 MB gives 1,572,864.0 bytes.
    	if (aMBValue < 0) return -1;
    	return (aMBValue * 1024 * 1024);
    }

    /**
     * Convert megabytes into bytes
     * @param aMBValue The value that represents a megabyte.
     * @return A value that represents bytes, or -1 for a negative input.
     */
    public static long toBytes(long aMBValue) {
    	if (aMBValue < 0 ) return -1;
    	// Negative input gives -1. Inputs above 8,796,093,022,207 MB overflow a long.
    	return (aMBValue * 1024 * 1024);
    }
    
    /**
     * Convert Bytes into Megabytes
     * @param aBytesValue The value that represents bytes.
     * @return A value that represents bytes as a megabyte value.
     */
    public static double toMbytes(double aBytesValue) {
    	if (aBytesValue < 0) {
            // -1000 is passed through unchanged and every other negative gives -1. The int cast
            // means values such as -1000.5 also count as -1000.
            if ((int)aBytesValue == -1000) {
                return -1000;
            }
            return -1;
        }
    	// For example, 1,572,864 bytes gives 1.5 MB.
    	return (aBytesValue / 1024 / 1024 );
    }

    /**
     * Determine if the SDK service is exported
     * @param context of the caller
     * @return true if exported
     */
    public static boolean isExported(Context context) {
        // Looks for the SDK service by its exact class name. If it is not declared, or the package
        // lookup fails, the result is false.
        PackageManager pm = context.getPackageManager();
        boolean retValue = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
            CnCLogger.Log.i("Package name: "+packageInfo.packageName);

            for(ServiceInfo serviceInfo : packageInfo.services) {
                if (TextUtils.equals(serviceInfo.name,"com.briridor.virtuososdk.service.VirtuosoService")) {

                    if(serviceInfo.exported) {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                        	CnCLogger.Log.i("Exported: "+packageInfo.packageName);
                        retValue = true;
                    } else {
                        retValue = false;
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
                        	CnCLogger.Log.i("Not Exported: "+packageInfo.packageName);
                    }
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("cannot find own package", e);
            retValue = false;
        }
        return retValue;
    }
    
    /**
     * Check whats happening with the media storage. 
     * @return true if the disk is mounted and storage is available.
     */
    public static boolean diskStatusIsOkay(ClientStorageInfo aInfo) {
    	
        // The storage figures are refreshed before being read below.
        aInfo.update();
        String diskStatus = Environment.getExternalStorageState();
        
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        	CnCLogger.Log.d("com.briridor.virtuososdk.disk.check" + " diskStatus is " + diskStatus );

        if (!diskStatus.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        
        // 0.008 MB is about 8,389 bytes, so the disk counts as full below roughly 8 KB free.
        if (toMbytes(aInfo.getAvailable()) <= 0.008) {
        	return false;
        }
        return true;        
    }
 
    /** 
     * Return the available cell data quota.
     * @param registry Registry object for getting used cell quota.
     * @param settings Settings object for getting the cell quota set.
     * @return The available cell quota (in bytes), 0 if less than a megabyte remains.
     */
    public static double availableCellQuota(IRegistryInstance registry, ISettings settings) {

    	// Quota and usage are both in bytes. For example, a 100 MB quota is 104,857,600 bytes;
    	// with 104,000,000 used, 857,600 is left, which falls below 1 MB and reports 0.
    	double retValue = (CommonUtil.cellquota(settings) - usedCellQuota(registry));
        if (retValue < 1024.0 * 1024.0) {
        	retValue = 0.0;
        }
        return retValue;
    }
    
    public static double usedCellQuota(IRegistryInstance registry) {
    	String q = registry.get(CommonUtil.CELL_QUOTA_USED);
    	// The registry holds usage as a decimal string. Empty means none used, and text that is
    	// not a number throws NumberFormatException.
    	return (TextUtils.isEmpty(q) ? 0.0: Double.parseDouble(q));
    }
    
    public static double cellquota(ISettings settings) {
        // The setting is in megabytes. A negative setting becomes -1 through toBytes.
        return toBytes(settings.getCellularDataQuota());
    }
    
    public static boolean cellularDataQuotaOK(ISettings settings, IRegistryInstance registry) {
        // A negative quota means unlimited, so the used amount is never checked.
        if (settings.getCellularDataQuota() < 0) {
            return true;
        } 
        return (CommonUtil.availableCellQuota(registry, settings) > 0.00);
    }
    
    /**
     * Constructs a playlist path for a file or segmented asset.
     * @param aBaseUrl The base URL name (such as http://203.0.113.1:8001/).
     * @param aFileName The file name or path.
     * @param aCurrentAuthority The current authority (used for building cross-package URLs)
     * @param aSegment The asset uuid, used for HSS manifests
     * @param aType hls, hss or mpd
     * @return The constructed path.
     */
    public static String createPlaylistFile(String aBaseUrl, String aFileName, String aCurrentAuthority, String aSegment, int aType) {
        // A null file name is kept as empty so a string is still returned. The base URL also
        // becomes empty when null.
        if (null == aFileName) {
            CnCLogger.Log.e("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
            aFileName = "";
        }
        if (null == aBaseUrl) {
            aBaseUrl = "";
        }
        // Only FILE_IDENTIFIER keeps the name without a trailing slash, since no playlist suffix
        // is appended for it.
        if (aFileName.endsWith("/") || Identifier.FILE_IDENTIFIER == aType) {
            // do nothing .. already good
        } 
        else {
            aFileName += "/";
        }

        // Adds the separator only when neither side supplies one.
        if (aBaseUrl.endsWith("/") || aFileName.startsWith("/")) {
            // do nothing
        } 
        else {
            aBaseUrl += "/";
        }
        // clean it
        if (aBaseUrl.endsWith("/") && aFileName.startsWith("/")) {
            // Drops the base's last slash when both sides have one. For example, base "b/" and
            // name "/f/" give "b/f/".
            aBaseUrl = aBaseUrl.substring(0,aBaseUrl.lastIndexOf("/"));
        }

        // For HLS with base "b", name "f" and authority "a", the result is "b/f/a/playlist.m3u8".
        // HSS adds "a/<segment>.ism/Manifest" instead.
        if (Identifier.SEGMENTED_ASSET_IDENTIFIER_HSS == aType) {
            aFileName = aFileName + aCurrentAuthority + "/" + aSegment + ".ism/Manifest";
        } else if (Identifier.SEGMENTED_ASSET_IDENTIFIER_HLS == aType) {
            aFileName = aFileName + aCurrentAuthority + "/playlist.m3u8";
        } else if (Identifier.SEGMENTED_ASSET_IDENTIFIER_MPD == aType) {
            aFileName = aFileName + aCurrentAuthority + "/playlist.mpd";
        }

        return aBaseUrl + aFileName;
    }

    /**
     * The Identifier class is for use as a parameter in the SDKs creation of fully qualified
     * paths for various call backs from the SDK.
     */
    final public static class Identifier {
    	private Identifier() {}
    	//! standard asset identifier
    	public final static int IDENTIFIER = 0;
    	//! file identifier
        public final static int FILE_IDENTIFIER = 1;
        //! reserved for future use
        public final static int RESERVED_FOLDER_IDENTIFIER = 2;
        //! reserved for future use
        public final static int RESERVED_CONTAINER_IDENTIFIER = 3;
        //! segmented asset identifier
        public final static int SEGMENTED_ASSET_IDENTIFIER = 4;
        //! Feed Identifier
        public final static int FEED_IDENTIFIER = 5;
        //! HLS segmented asset using the playlist
        public final static int SEGMENTED_ASSET_IDENTIFIER_HLS = 6;
        //! HSS segmented asset using the playlist
        public final static int SEGMENTED_ASSET_IDENTIFIER_HSS = 7;
        //! MPD segmented asset using the playlist
        public final static int SEGMENTED_ASSET_IDENTIFIER_MPD = 8;
        //! advert asset
        public final static int ADVERT_ASSET_IDENTIFIER = 9;
        //! fastplay asset
        public final static int FASTPLAY_ASSET_IDENTIFIER = 10; 
    }

    public static final class BackplaneAuthStatus {
        private BackplaneAuthStatus() {}

        public static final int UNREGISTERED = -2;
        public static final int UNREGISTERED_REMOTELY = -1;
        public static final int NOT_REGISTERED = 0;
        public static final int REGISTERED = 1;
        public static final int AUTHENTICATION_EXPIRED = 2;
        public static final int INVALID_LICENSE = 3;
        public static final int SHUTDOWN = 4;
    }

    public static final class BackplaneReservedSettingFlag {
        private BackplaneReservedSettingFlag() {}

        /**
         * Each flag is a single bit: 2^23, 2^24, 2^25 and 2^26, so they can be combined with OR.
         * RESERVED_FLAG_START shares its value with the license flag.
         */
        public static final int RESERVED_FLAG_START = 8388608;
        public static final int RESERVED_FLAG_LICENSE = 8388608;
        public static final int RESERVED_FLAG_MDA = 16777216;
        public static final int RESERVED_FLAG_MAD = 33554432;
        public static final int RESERVED_FLAG_MAC = 67108864;
    }
    
    /**
     * Return download completion value for a custom server error code as returned by
     * {@link #checkCustomServerErrors(HttpURLConnection)}.
     */
    public static int getFileDownloadCompletionForCustomError(int customErrorCode) {
        // Only custom code 7 maps to a specific block reason. Every other code, including -1, maps
        // to BLOCKED_UNKNOWN.
        if (customErrorCode != 7) {
            return FileDownloadCompletion.BLOCKED_UNKNOWN;
        }
        return FileDownloadCompletion.BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS;
    }
    
    /**
     * Check a response for custom server errors.
     * @return 7 if an unauthorized response is configured to be treated as an external lock, otherwise -1
     */
    public static int checkCustomServerErrors(final HttpURLConnection response) {
        try {
            int flagStatus = -1;
            // getResponseCode sends the request if it has not been sent yet, so calling this has a
            // network effect.
            int responseCode = response.getResponseCode();
            switch (responseCode) {
                //Unauthorized
                case 401:
                    ISettings aSettings = CommonUtil.getDIAssetHelper().getSettings();
                    if (aSettings == null) break;
                    // 7 is returned only for a 401 response when the setting asks to treat
                    // authentication errors as an external lock. It is also the code
                    // getFileDownloadCompletionForCustomError maps to simultaneous downloads.
                    if (aSettings.getAuthenticationErrorAsExternalLock()) {
                        flagStatus = 7;
                    }
                    break;
                default:
                    break;
            }
            return flagStatus;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Maps a backplane response code to a validation result value.
     * @param aCode the backplane response code
     * @return the result value
     */
    public static int backplaneResponseCodeToResult(int aCode) {
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d( "backplaneResultOrdinal " + aCode );
        }
        // Any code not listed, including API_FAILURE and INVALID_REQUEST, maps to 1.
        switch (aCode) {
        case BackplaneResponseCode.MAXIMUM_LIMIT_REACHED:
            return 6;
        case BackplaneResponseCode.INVALID_CREDENTIALS:
            return 4;
        case BackplaneResponseCode.SUCCESS:
            return 0;
        case BackplaneResponseCode.INVALID_LICENSE:
            return 5;
        case BackplaneResponseCode.DEVICE_DOWNLOAD_LIMIT_REACHED:
            return 3;
        case BackplaneResponseCode.UNREGISTERED_DEVICE:
            return 2;
        default:
            return 1;
        }
    }
    
    /**
     * Return all {@link android.content.BroadcastReceiver} components(receivers) declared in the app's AndroidManifest.xml.
     * 
     * @param aContext A {@link android.content.Context} object
     * @return An {@link ActivityInfo} array containing metadata about receivers declared in the app's AndroidManifest.xml
     */
    public static ActivityInfo[] appReceivers(Context aContext) {
        PackageManager pm = aContext.getPackageManager();
        // Returned only when the package lookup fails. On success the package info's receiver
        // array is returned as is.
        ActivityInfo[] receivers = new ActivityInfo[0];  
        try {
            PackageInfo packageInfo = pm.getPackageInfo(aContext.getPackageName(), PackageManager.GET_RECEIVERS);

            if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO)) {
                CnCLogger.Log.i("Package name: "+packageInfo.packageName);
                CnCLogger.Log.i("Context Package name: "+aContext.getPackageName());
            }

            return packageInfo.receivers;
        } catch (PackageManager.NameNotFoundException e) {
            CnCLogger.Log.e("cannot find own package", e);
        }
        return receivers;
    }

    private final static AtomicReference<Class<? extends VirtuosoServiceStarter>> serviceStarterClassRef = new AtomicReference<Class<? extends VirtuosoServiceStarter>>(null);

    /* @ignore*/
    public static Class<? extends VirtuosoServiceStarter> appsServiceStarterClass(final Context aContext) {
        // A null result is not cached, so when no starter is found the scan repeats on every call.
        if (serviceStarterClassRef.get() == null) {
            // If two threads scan at once, compareAndSet keeps the first class found.
            serviceStarterClassRef.compareAndSet(null, new ServiceStarterLookup<Class<? extends VirtuosoServiceStarter>>() {

                @SuppressWarnings("unchecked")
                Class<? extends VirtuosoServiceStarter> findServiceStarterClass(){
                    Class<? extends VirtuosoServiceStarter> handler = null;
                    for (ActivityInfo info : appReceivers(aContext)) {
                        Class<?> _classDefinition = null;
                        try {
                            // Classes are loaded without running their static initializers.
                            _classDefinition = classFromManifestName(aContext, info.name);
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("checking %s ", info.name);
                            if (isServiceStarter(_classDefinition)) {
                                handler = (Class<? extends VirtuosoServiceStarter>)_classDefinition;
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                    CnCLogger.Log.d("Found ServiceStarter for %s handled ", info.name);
                                break;
                            }
                        } catch (ClassNotFoundException e) {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("ClassNotFoundException for %s handled ", info.name);
                        } catch (NoClassDefFoundError e) {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("NoClassDefFoundError for %s handled ", info.name);
                        }
                    }
                    // Logged as an error because no receiver in the manifest extends
                    // VirtuosoServiceStarter.
                    if (handler == null) {
                        CnCLogger.Log.e("ServiceStarter Not Found");
                    }
                    return handler;
                }
            }.findServiceStarterClass());
        }
        return serviceStarterClassRef.get();
    }

    /**
     * Gives the anonymous lookup class a type to extend so its method can be called inline.
     */
    private abstract static class ServiceStarterLookup<T> {
    }

    private final static AtomicReference<Class<?>> subscriptionServiceClassRef = new AtomicReference<Class<?>>(null);

    /**
     * The application's service that extends SubscriptionsService, or null when it declares none.
     */
    public static Class<?> appsSubscriptionServiceClass(final Context aContext) {
        if (subscriptionServiceClassRef.get() == null) {
            try {
                PackageInfo info = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_SERVICES);
                if (info.services != null) {
                    for (ServiceInfo service : info.services) {
                        try {
                            Class<?> clz = classFromManifestName(aContext, service.name);
                            if (isSubscriptionsService(clz)) {
                                subscriptionServiceClassRef.compareAndSet(null, clz);
                                break;
                            }
                        } catch (ClassNotFoundException | NoClassDefFoundError e) {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("cannot load service %s", service.name);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                CnCLogger.Log.e("cannot find own package", e);
            }
        }
        return subscriptionServiceClassRef.get();
    }
    
    public final static class SubscriptionRequestType {
    	private SubscriptionRequestType() {}
    	
    	public static final int SUBSCRIBE = 0;  
        public static final int UNSUBSCRIBE = 1;
        public static final int SUBSCRIPTIONS_LIST = 2;
    }

    public static boolean isServiceStarter(Class<?> clz) {
        if (clz == null) return false;
        return VirtuosoServiceStarter.class.isAssignableFrom(clz);
    }

    public static boolean isSubscriptionsService(Class<?> clz) {
        if (clz == null) return false;
        return SubscriptionsService.class.isAssignableFrom(clz);
    }
    
    /**
     * Returns a boolean that represents whether our app is running in the background or not.
     * 
     * @param aContext A {@link android.content.Context} object
     * @return A {@code true} or {@code false} value indicating running state
     */
    public static boolean appIsInBackground(Context aContext) {
      boolean isInBackground = true;
      try {
	      ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
	      // On API 20 and below the app is always reported as being in the foreground.
	      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
	          List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
	          for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
	              if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                  for (String activeProcess : processInfo.pkgList) {
	                      if (activeProcess.equals(aContext.getPackageName())) {
	                          isInBackground = false;
	                      }
	                  }
	              }
	          }
	      } else {
	          isInBackground = false;
	      }
      } 
      catch (NullPointerException e) {
    	  // A NullPointerException leaves the result at true, so the app counts as in the
    	  // background.
    	  CnCLogger.Log.e("Exception determining if app is in background: " + e);
      }
      return isInBackground;
    }

    /**
     * A convenience method to return the app state
     *
     * @return A {@code String} value of either {@code <b>"Active"</b>} if the app is in foreground,
     * or {@code <b>"Background"</b>} if the app is in the background.
     */
    public static String getAppState() {
        // Without a stored application context the app reports "Background".
        Context appContext = getApplicationContext();
        boolean isInBackground = true;
        if (appContext != null) {
            ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses != null && runningProcesses.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(appContext.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            }
        }
        return (isInBackground ? "Background" : "Active");
    }

    /**
     * Return the current connection as a string.
     * The return value is either "cellular" or "wifi".
     * @see com.briridor.virtuososdk.utility.CommonUtil.InternalEvents
     * @return
     */
    public static String getCurrentBearer(Context aContext) {
        // The argument is not read; the stored application context is checked instead. Anything
        // other than mobile, including no network, reports wifi.
        if (CommonUtil.NetworkHelpers.isCell(getApplicationContext())) {
            return InternalEvents.EVENT_EXTRA_CELLULAR;
        }
        return InternalEvents.EVENT_EXTRA_WIFI;
    }

    /**
     * Return the current device type
     * @return
     */
    public static String getDeviceType() {
        return "Android(" + android.os.Build.MODEL + ")";
    }

    
    public static final class InternalEvents {
        private InternalEvents() {};
        
        public final static String EVENT_EXTRA_CELLULAR = "cellular";
        public final static String EVENT_EXTRA_WIFI = "wifi";
        public final static String EVENT_EXTRA_NONE = "none";
    }
    
    /**
     * Definition of internal bearer types
     */
    public static final class BearerType {
        private BearerType() {};
        public final static int NONE = 0; 
        public final static int WIFI = 1;
        public final static int CELLULAR = 2; 
    }
    
    /**
     * Tries the name in this order: package plus a name starting with ".", the name as given,
     * package + "/" + name, and finally the name as given again. The last attempt lets
     * ClassNotFoundException reach the caller. For example, ".Foo" in package "p" first tries
     * "p.Foo".
     */
    public static Class<?> classFromManifestName(Context context, String className) throws ClassNotFoundException {
        String _package = context.getPackageName();
        try {
            // Class.forName is called with initialize set to false throughout, so static
            // initializers do not run here.
            if (className.startsWith(".")) {
                CnCLogger.Log.dev("Package name is: " + _package);
                className = _package + className;
                CnCLogger.Log.dev("FQN: " + className);
                return Class.forName(className, false, context.getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            //do nothing for these as we will try again below
        }
        try {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Do not need packaged name FQN: " + className);
            return Class.forName(className, false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                // Skipped when the name already starts with the package. The final attempt then
                // repeats the as-given lookup.
                if (!className.startsWith(_package)) {
                    className = _package + "/" + className;
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("FQN: " + className);
                    }
                    return Class.forName(className, false, context.getClassLoader());
                }
            } catch (ClassNotFoundException f) {
                //do nothing for these as we will try again below
            }
            return Class.forName(className, false, context.getClassLoader());
        }
    }

    private static D2GoCookieStore cookieStore = null;

    /**
     * Install the persistent cookie store as the default cookie handler unless disabled in the manifest.
     * The cookie store and policy of an existing CookieManager are carried over where possible.
     */
    public static void checkCookieHandler(Context aContext) {
        // Nothing is installed when the manifest disables the cookie manager.
        if (getCookieManagerIsDisabledInManifest(aContext)) {
            return;
        }
        try {
            // Both conditions must hold to skip. If another party cleared the default handler, the
            // store is installed again.
            if (cookieStore != null && CookieHandler.getDefault() != null) {
                return;
            }
            CookieHandler existingHandler = CookieHandler.getDefault();
            CookieStore existingStore = null;
            if (existingHandler != null) {
                if (existingHandler instanceof CookieManager) {
                    existingStore = ((CookieManager) existingHandler).getCookieStore();
                } else {
                    CnCLogger.Log.w("Cannot extract cookie store from previous cookie manager as it is not derived from java.net.CookieManager");
                }
            }
            // Cookies held by an existing CookieManager are passed on to the persistent store.
            cookieStore = D2GoCookieStore.getInstance(getApplicationContext(), getAuthority(getApplicationContext()), existingStore);
            CookiePolicy policy = CookiePolicy.ACCEPT_ALL;
            if (existingHandler instanceof CookieManager) {
                try {
                    // The policy is read from the private field of java.net.CookieManager. If that
                    // fails, ACCEPT_ALL is used.
                    Field policyField = existingHandler.getClass().getDeclaredField("policyCallback");
                    policyField.setAccessible(true);
                    policy = (CookiePolicy) policyField.get(existingHandler);
                } catch (Exception e) {
                    CnCLogger.Log.w("Could not extract cookie policy from existing CookieManager");
                }
            }
            // Installs a process-wide default, replacing any handler that was set before.
            CookieHandler.setDefault(new CookieManager(cookieStore, policy));
        } catch (SecurityException e) {
            CnCLogger.Log.w("Cookies unavailable due to security exception");
        }
    }

    private static SSLSocketFactory sharedSSLSocketFactory = null;
    private static X509TrustManager sharedTrustManager = null;

    /**
     * Built lazily on first use. Later changes to the keystore need an explicit refresh.
     */
    public static SSLSocketFactory getSharedSSLSocketFactory() {
        if (sharedSSLSocketFactory == null) {
            refreshSharedSSLSocketFactory();
        }
        return sharedSSLSocketFactory;
    }

    /**
     * Checks the factory rather than the trust manager, because the same refresh sets both. If the
     * keystore route failed, the trust manager keeps its earlier value, which may be null.
     */
    public static X509TrustManager getSharedX509TrustManager() {
        if (sharedSSLSocketFactory == null) {
            refreshSharedSSLSocketFactory();
        }
        return sharedTrustManager;
    }

    /**
     * Rebuild the shared socket factory from the SDK keystore, falling back to the platform default on failure.
     */
    public static synchronized void refreshSharedSSLSocketFactory() {
        SocketFactory factory;
        try {
            VirtuosoDIAssetHelper helper = getDIAssetHelper();
            helper.getAppContext();
            String authority = helper.getAuthority();
            String rootPath = null;
            try {
                // A registry failure leaves the root path null, and it is passed on as null.
                rootPath = helper.getRegistryInstance().get(EXTRA_ROOT_KEYSTORE_DIR);
            } catch (Exception e) {
                CnCLogger.Log.w("Could not retrieve root security path for SSL");
            }
            VSInternalExtension extension = new VSInternalExtension(rootPath, authority);
            TrustManager[] trustManagers = extension.getTrustManagerFactory().getTrustManagers();
            // The first X509TrustManager wins. With none present, the previous trust manager is
            // kept.
            if (trustManagers.length > 0) {
                for (int i = 0; i < trustManagers.length; i++) {
                    if (trustManagers[i] instanceof X509TrustManager) {
                        sharedTrustManager = (X509TrustManager) trustManagers[i];
                        break;
                    }
                }
            }
            factory = extension.getSSLSocketFactory();
        } catch (Exception e) {
            CnCLogger.Log.e("problem loading socket factory for common use", e);
            factory = SSLSocketFactory.getDefault();
        }
        sharedSSLSocketFactory = (SSLSocketFactory) factory;
    }

    /**
     * Restrict the connection specs to allow TLS 1.2 on API levels 16 to 21.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        int sdk = Build.VERSION.SDK_INT;
        // API 16 to 21 inclusive. Other versions are returned unchanged.
        if (sdk >= 16 && sdk < 22) {
            try {
                ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2).build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(tls12);
                // The TLS 1.2 spec is listed first so it is preferred. The compatible spec follows
                // as a fallback.
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                // Setting connectionSpecs replaces OkHttp's list. Without CLEARTEXT, plain http
                // URLs would be refused.
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(specs);
            } catch (Exception e) {
                CnCLogger.Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }
        return client;
    }

    public static boolean runningOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static final class Parser {
        public static HttpURLConnection getConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only HTTPS connections get the shared socket factory; plain HTTP connections are
            // returned untouched.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CommonUtil.getSharedSSLSocketFactory());
            }
            return connection;
        }
    }

    public final static class DownloadCallbackType {
    	private DownloadCallbackType() {} 

    	//!protocol status reflects a queue status change.
    	public final static int STATUS_CHANGE = 0;
    	//!protocol status reflects a download starting. 
    	public final static int DOWNLOAD_START = 1; 
    	//!protocol status reflects a progress update for a single file entry. 
    	public final static int PROGRESS_UPDATE = 2;
    	//!protocol status reflects a change in download completion status for a single file entry  {@link FileDownloadCompletion}. 
    	public final static int DOWNLOAD_END = 3; 
    	//!protocol status reflects a change in the queue only. 
    	public final static int DOWNLOAD_QUEUE_CHANGE = 4;  
    	//!protocol status reflects a full listing of the queue. 
    	public final static int FULL_LIST_CHANGE = 6;
    	//!protocol status reflects a sub listing of the queue. 
    	public final static int LIST_FILES = 7;
        public final static int LIST_FILES_ITERATIVELY = 8;
    	//!settings changed
        public final static int SETTINGS_CHANGED = 9;
        // ! Sent to the client when an asset with a specified uuid has been updated.
        public final static int ITEM_UPDATE = 10;
        // ! Collections changed
        public final static int COLLECTIONS_CHANGED = 11;
        // ! Collections deleted
        public final static int COLLECTIONS_DELETED = 12;
        // ! Collection progress
        public final static int COLLECTION_PROGRESS = 13;
        // ! Collection complete
        public final static int COLLECTION_COMPLETE = 14;        
		public final static int SEGMENT_COMPLETE = 15;
		// ! Item download removed
		public final static int ITEM_DOWNLOAD_REMOVED = 16;
		/**
		 * Sent to the client when an asset with a specified uuid has just been deleted.
		 */
		public final static int FILE_DELETED = 17;
		/**
		 * Sent to the client when an asset with a specified uuid has just expired.
		 */
		public final static int FILE_EXPIRED = 18;
		/**
		 * Called when a file has an error
		 */
		public final static int FILE_WITH_ERROR = 19;
		/**
		 * Sent to the client when an unregistration from the backplane is complete
		 */
		public final static int DEVICE_UNREGISTRATION = 20;
		/**
		 * Sent to the client when a registration with the backplane is complete
		 */
		public final static int DEVICE_REGISTERED = 21;
		/**
		 * Sent to client with listing of registered devices
		 */
		public final static int DEVICE_LISTING = 22;
		/**
		 * Sent to client when a device nickname has been updated
		 */
		public final static int DEVICE_NICKNAME = 23;
		/**
		 * Sent to client when a device enable/disable request has been made
		 */
		public final static int DEVICE_ENABLE = 24;
        /**
         * Sent when a device has completed a sync or failed 
         */
        public final static int DEVICE_SETTINGS_SYNC_TO = 25;
        /**
         * Sent to client when a device has completed a sync or failed for sync_from operation
         */
        public final static int DEVICE_SETTINGS_SYNC_FROM = 26;
        /**
         * Sent to client when a device has completed a clear settings or failed for clear_settings operation
         */
        public final static int DEVICE_SETTINGS_CLEAR = 27;
        /**
		 * Sent to client when a backplane device settings listing request is complete
		 */
		public final static int DEVICE_SETTINGS_GET = 28;
		/**
		 * Sent to client when invalid credentials has occurred during a backplane operation
		 */
		public final static int INVALID_CREDENTIALS = 29;
		/**
		 * Sent to client on sync complete
		 */
		public final static int SYNC_COMPLETE = 30;
		/**
		 * Sent to the client when the service receives a remote kill command
		 */
		public final static int REMOTE_KILL = 31;
		/**
		 * Sent to the client for events.
		 */
		public final static int EVENTS = 32;
		/**
		 * Sent to the client when a subscribe operaton has completed.
		 */
		public final static int SUBSCRIBE = 33;
		/**
		 * Sent to the client when an unsubscribe operation has completed.
		 */
		public final static int UNSUBSCRIBE = 34;
		/**
		 * Sent to the client when a subscription operation has completed.
		 */
		public final static int SUBSCRIPTIONS = 35;
		/**
		 * Sent to the client when a backplane validation has completed.
		 */
        public final static int VALIDATED = 36;
        /**
         * Sent to client when the progress of download is update but as part of a paused queue item or from a blocked queue state
         */
        public final static int PROGRESS_UPDATE_PAUSED = 37;
    }

	/**
	 * Simple utility class to hold common constants for broadcast intents being send from the sdk.
	 *
	 */
	public final static class Broadcasts {

        /**
         * Caches the matching receivers per intent filter hash, so the package manager is queried
         * once for each action, type and data combination. Extras are not part of the hash.
         */
        private static final ConcurrentHashMap<Integer, Set<ComponentName>> componentsByFilter = new ConcurrentHashMap<>();
        private static final Object registrationLock = new Object();

        /**
         * Send a broadcast to the supplied receivers.
         * @param action the android event to send
         * @param receiverClass optional additional receivers to register as targets for this event
         */
        @SafeVarargs
        public static void sendBroadcast(String action, Class<? extends BroadcastReceiver>... receiverClass) {
            sendBroadcast(action, null, receiverClass);
        }

    	/**
    	 * Send a broadcast with a payload.
    	 * @param action the android event to send
    	 * @param aExtras the payload for the event
         * @param receiverClass optional additional receivers to register as targets for this event
    	 */
		@SafeVarargs
		public static void sendBroadcast(String action, Bundle aExtras, Class<? extends BroadcastReceiver>... receiverClass) {
			sendBroadcast(action, aExtras, null, receiverClass);
		}

		/**
		 * Send a broadcast with a payload and data type.
		 * @param action the android event to send
		 * @param aExtras the payload for the event
		 * @param aDataType the mime type of the payload
		 * @param receiverClass optional additional receivers to register as targets for this event
		 */
		@SafeVarargs
		public static void sendBroadcast(String action, Bundle aExtras, String aDataType, Class<? extends BroadcastReceiver>... receiverClass) {
			sendBroadcast(action, aExtras, aDataType, false, null, receiverClass);
		}

		/**
		 * Send a broadcast with context.
		 * @param action the android event to send
		 * @param aExtras the payload for the event
		 * @param aContext the context to use for sending the event
		 * @param receiverClass optional additional receivers to register as targets for this event
		 */
		@SafeVarargs
		public static void sendBroadcastWithContext(String action, Bundle aExtras, Context aContext, Class<? extends BroadcastReceiver>... receiverClass) {
			sendBroadcast(action, aExtras, null, false, aContext, receiverClass);
        }

        /**
         * Send a broadcast event to the local broadcast manager. Any receiver registered for the local broadcast
         * should be registered with {@link Broadcasts#registerLocalReceiver(BroadcastReceiver, IntentFilter)} or the broadcast will never be delivered.
         * @param action the android event to send
         * @see #registerLocalReceiver(BroadcastReceiver, IntentFilter)
         * @see #unregisterLocalReceiver(BroadcastReceiver)
         * @see #sendBroadcast(String, Bundle, String, boolean, Context, Class...)
         */
        public static void sendLocalBroadcast(String action) {
            // (Class) null passes a one-element array holding null rather than a null array. The
            // local path never reads it.
            sendBroadcast(action, null,null, true, null, (Class) null);
        }

        /**
         * Send a broadcast event to the local broadcast manager. Any receiver registered for the local broadcast
         * should be registered with {@link Broadcasts#registerLocalReceiver(BroadcastReceiver, IntentFilter)} or the broadcast will never be delivered.
         * @param action the android event to send
         * @param aExtras the payload for the event
         * @see #registerLocalReceiver(BroadcastReceiver, IntentFilter)
         * @see #unregisterLocalReceiver(BroadcastReceiver)
         * @see #sendBroadcast(String, Bundle, String, boolean, Context, Class...)
         */
        public static void sendLocalBroadcast(String action, Bundle aExtras) {
            sendBroadcast(action, aExtras,null, true, null, (Class) null);
        }

        /**
         * Send a broadcast event to the local broadcast manager. Any receiver registered for the local broadcast
         * should be registered with {@link Broadcasts#registerLocalReceiver(BroadcastReceiver, IntentFilter)} or the broadcast will never be delivered.
         * @param action the android event to send
         * @param aExtras the payload for the event
         * @param aDataType the mime type of the payload
         * @see #registerLocalReceiver(BroadcastReceiver, IntentFilter)
         * @see #unregisterLocalReceiver(BroadcastReceiver)
         * @see #sendBroadcast(String, Bundle, String, boolean, Context, Class...)
         */
        public static void sendLocalBroadcast(String action, Bundle aExtras, String aDataType) {
            sendBroadcast(action, aExtras,aDataType, true, null, (Class) null);
        }

    	/**
    	 * Send a broadcast to all supplied component receivers with a payload.
    	 * @param action the android event to send
    	 * @param aExtras the payload for the event
    	 * @param aDataType the mime type of the payload
    	 * @param aIsLocal if set to true uses the local broadcast manager {@link #sendLocalBroadcast(String, Bundle, String)}
    	 * @param context will use the default application context {@link CommonUtil#getApplicationContext()} if context is null.
    	 * @param receiverClass optional additional receivers to register as targets for this event
    	 */
    	@SafeVarargs
    	public static void sendBroadcast(String action, Bundle aExtras, String aDataType, boolean aIsLocal, Context context, Class<? extends BroadcastReceiver>... receiverClass) {
            // A null context falls back to the stored application context. If that is also null, a
            // non-local broadcast is only logged.
            if (context == null) {
                context = CommonUtil.getApplicationContext();
            }
            Intent  anIntent = new Intent();
            anIntent.setAction(action);
    		if (aExtras != null) {
    			anIntent.putExtras(aExtras);
    		}
    		if (aDataType != null) {
    			anIntent.setType(aDataType);
    		}
            if (!aIsLocal) {
                if (context != null) {
                    // The filter hash covers action, data, type, class and categories but not
                    // extras. Intents that differ only in extras therefore share one cache entry.
                    int filterHashcode = anIntent.filterHashCode();
    				// Check if we have already broadcasted and and retrieved receivers, else query from package manager
    				Set<ComponentName> components;
    				// Fast path without the lock. The lock and second check below keep two threads
    				// from both querying and caching for the same filter.
    				if ((components = componentsByFilter.get(filterHashcode)) == null) {
    					String _package = context.getPackageName();
    					synchronized (registrationLock) {
    						//check if another thread has set the components map while we were waiting
    						if (componentsByFilter.containsKey(filterHashcode)) {
    							components = componentsByFilter.get(filterHashcode);
    						} else {
    							components = new HashSet<>();
    							// The query runs on the intent before the authority extra is
    							// added. Extras do not affect which receivers match, so the cache
    							// stays valid.
    							List<ResolveInfo> resolvedReceivers = context.getPackageManager().queryBroadcastReceivers(anIntent, 0);
    							if (resolvedReceivers != null) {
    								for (ResolveInfo resolveInfo : resolvedReceivers) {
    									// Only receivers of this package are kept, and each is
    									// later sent an explicit intent with its component set.
    									if (resolveInfo.activityInfo.applicationInfo.packageName.equals(_package)) {
    										components.add(new ComponentName(
    												resolveInfo.activityInfo.applicationInfo.packageName,
    												resolveInfo.activityInfo.name));
    									}
    								}
    							}
    							// putIfAbsent keeps the first stored set if another path has
    							// already cached one for this hash.
    							componentsByFilter.putIfAbsent(filterHashcode, components);
    						}
    					}
    				}

    				// add any supplied class targets
    				if (receiverClass != null) {
    					// Supplied classes are added to the cached set itself, so they also
    					// receive later broadcasts with the same filter.
    					for (int i = 0; i < receiverClass.length; i++) {
    						if (receiverClass[i] != null) {
                                components.add(new ComponentName(context, receiverClass[i]));
                            }
                        }
                    }

    				// Nothing is sent when neither the manifest nor the caller gives a receiver.
    				if (components.isEmpty()) {
    					if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
    						CnCLogger.Log.d("Could not send broadcast for action: " + action + " - no receivers found");
    					}
    					return;
    				}

    				// Add the authority to the extras
                    String authority = CommonUtil.getAuthority(context);
                    // The authority extra is set on the template before copying, so every targeted
                    // intent carries it.
                    if (authority != null) {
                        anIntent.putExtra(Broadcasts.INTENT_EXTRA_AUTHORITY, authority);
                    }
                        
    				for (ComponentName component : components) {
                        // Each receiver gets its own copy of the intent with its component set,
                        // making every send explicit.
                        context.sendBroadcast(new Intent(anIntent).setComponent(component));
                    }
                } else {
                    CnCLogger.Log.w(Broadcasts.class.getName(), "Could not send broadcast with null context");
                }
            } else {
                // Local broadcasts skip the receiver cache and the authority extra. They reach
                // only receivers registered through registerLocalReceiver.
                LocalBroadcastManager.getInstance(context).sendBroadcast(anIntent);
            }
    	}

        /**
         * Register a {@link android.content.BroadcastReceiver} to receive broadcasts based on an {@link android.content.IntentFilter}.
         * @param aReceiver the android BroadcastReceiver
         * @param aIntent the intent filter identifying events to receive
         * @see #unregisterReceiver(BroadcastReceiver)
         */
        public static void registerReceiver(BroadcastReceiver aReceiver, IntentFilter aIntent) {
            registerAny(aReceiver, aIntent, false);
        }

        /**
         * Register a {@link android.content.BroadcastReceiver} to receive only local broadcasts based on an {@link android.content.IntentFilter}.
         * @param aReceiver the android BroadcastReceiver
         * @param aIntent the intent filter identifying events to receive
         * @see #unregisterLocalReceiver(BroadcastReceiver)
         * @see #unregisterReceiver(BroadcastReceiver)
         */
        public static void registerLocalReceiver(BroadcastReceiver aReceiver, IntentFilter aIntent) {
            registerAny(aReceiver, aIntent, true);
        }

        /**
         * Unregister a {@link BroadcastReceiver} from receiving broadcasts.
         * @param aReceiver the android BroadcastReceiver
         * @see #registerReceiver(BroadcastReceiver, IntentFilter)
         */
        public static void unregisterReceiver(BroadcastReceiver aReceiver) {
            unregisterAny(aReceiver, false);
        }

        /**
         * Unregister a {@link BroadcastReceiver} from receiving local broadcasts.
         * @param aReceiver the android BroadcastReceiver
         * @see #registerLocalReceiver(BroadcastReceiver, IntentFilter)
         */
        public static void unregisterLocalReceiver(BroadcastReceiver aReceiver) {
            unregisterAny(aReceiver, true);
        }

        /**
         * Always uses the stored application context, so the receiver must have been registered
         * through registerAny with that same context.
         */
        private static void unregisterAny(BroadcastReceiver aReceiver, boolean local) {
            try {
                Context context = CommonUtil.getApplicationContext();
                if (local) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(aReceiver);
                } else {
                    // An IllegalArgumentException from a receiver that was never registered is
                    // swallowed, so unregistering twice is allowed.
                    context.unregisterReceiver(aReceiver);
                }
            } catch (IllegalArgumentException ex) {
                //Receiver was not registered
            }
        }

        /**
         * Registers on the stored application context. That context must be set before the call.
         */
        private static void registerAny(BroadcastReceiver aReceiver, IntentFilter aIntent, boolean local) {
            Context context = CommonUtil.getApplicationContext();
            if (local) {
                LocalBroadcastManager.getInstance(context).registerReceiver(aReceiver, aIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The app's own broadcasts only.
                context.registerReceiver(aReceiver, aIntent, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(aReceiver, aIntent);
            }
        }

    	/*
    	 * Action to send to the SDK service to force the client to start.
         */
        public static final String INTENT_START_SERVICE =            "virtuoso.intent.action.START_SERVICE";
		/**
		 * Intent extra holding the authority of the sending client.
		 */
		public static final String INTENT_EXTRA_AUTHORITY = "virtuoso.intent.extra.AUTHORITY";
        /**
         * Action to send from the SDK service to client to indicate it has new data. 
         * An intent extra is sent with this intent of type int that indicates the type of 
         * update {@link DownloadCallbackType}.
		 */    
        public static final String INTENT_DOWNLOAD_UPDATE =   "virtuoso.intent.action.DOWNLOAD_UPDATE";
        /**
         * Broadcast action sent by the SDK service to the client whenever a host name cannot be resolved.
         */
        public static final String ACTION_UNKNOWN_HOST =        "virtuoso.intent.action.UNKNOWN_HOST";
        
        public static final String ACTION_WIFI_MONITOR_ALARM = "virtuoso.intent.action.WIFI_MONITOR_ALARM";
        
        public static final String ACTION_RESET_WIFI = "virtuoso.intent.action.WIFI_RESET";
        /**
         * Broadcast action sent when a setting is updated.
         */
        public static final String INTENT_SETTING_CHANGED =        "virtuoso.intent.action.SETTING_CHANGED";
        /**
         * Broadcast action sent when the change of settings fails.
         */
        public static final String INTENT_SETTING_ERROR =        "virtuoso.intent.action.SETTINGS_ERROR";
        /**
         * Broadcast action sent when a segment completes.
         */
        public static final String INTENT_SEGMENT_COMPLETE_CALLBACK = "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK";
        /**
         * Broadcast action to send to client to notify of new notification rate
         */
        public static final String INTENT_NOTIFICATION_UPDATE = "virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE";
        
        /**
         * Broadcast action sent when a change to the base download path has completed successfully.
         */
         public static final String INTENT_DESTINATION_PATH_CHANGED = "virtuoso.intent.action.DESTINATION_PATH_CHANGED";
        /**
         * Broadcast action sent when a critical component of the SDK fails to start.
         */
         public static final String ACTION_SERVICE_STARTUP_FAILED = "virtuoso.intent.action.SEVICE_STARTUP_FAILED";
        

        /* Internal Use */
        /* @ignore */
         public static final String ACTION_HTTP_SERVER_DOWNLOADED_FILE =   "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE";
         /*
          * @ignore
          * Broadcast action to tell the client if the current device is already registered.
          */
           public static final String ACTION_BACKPLANE_ALREADY_REGISTERED =   "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY";

           /*
            * @ignore
            * Broadcast action communicate back plane registration complete
            */
         public static final String ACTION_BACKPLANE_REGISTRATION_COMPLETE =   "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE";

         /*
          * @ignore
          * Broadcast action to communicate back plane unregistration complete
          */
        public static final String ACTION_BACKPLANE_UNREGISTRATION_COMPLETE =   "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE";
           
         /*
          * @ignore
          * Broadcast action to communicate back plane validation complete
          */
        public static final String ACTION_BACKPLANE_VALIDATION_COMPLETE =   "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE";

        /**
         * Broadcast action sent to the Sdk Client to perform a backplane subscribe operation
         */          
        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIBE =   "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE";
        /**
         * Broadcast action sent to the Sdk Client to perform a backplane unsubscribe operation
         */          
        public static final String ACTION_SUBSCRIPTIONS_UNSUBSCRIBE =   "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE";
        /**
         * Broadcast action sent to the Sdk Client when the backplane subscriptions have been updated
         */            
        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS =   "virtuoso.intent.action._SUBSCRIPTIONS";
        /**
         * Broadcast action sent to perform a backplane subscribe operation if subscriptions are enabled
         */
        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIBE_REQUEST = "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST";
        /**
         * Broadcast action sent to perform a backplane unsubscribe operation if subscriptions are enabled
         */
        public static final String ACTION_SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST = "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST";
        /**
         * Broadcast action sent to perform a backplane subscription list if subscriptions are enabled
         */
        public static final String ACTION_SUBSCRIPTIONS_SUBSCRIPTIONS_REQUEST =   "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST";
        /*
         * @ignore
         * Broadcast action for processing deferred subscriptions
         */
        public static final String ACTION_PROCESS_DEFERRED_SUBSCRIPTIONS =  "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS";
        /*
         * @ignore
         * Broadcast action to notify that the settings have been updated from the backplane
         */
        public static final String ACTION_BACKPLANE_UPDATED =  "virtuoso.intent.action.BACKPLANE_UPDATED";
        /*
         * @ignore
         * Broadcast action to notify that the settings have been synced from the server
         */
        public static final String ACTION_BACKPLANE_SYNC_COMPLETE =  "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE";
        /*
         * @ignore
         * Broadcast action to notify a failed backplane request
         */
        public static final String ACTION_BACKPLANE_REQUEST_FAILURE =  "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE";
        /*
         * @ignore
         * Broadcast action to notify a device has renamed itself
         */
        public static final String ACTION_BACKPLANE_DEVICE_NICKNAME_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";
        /*
         * @ignore
         * Broadcast action to notify a device has changed its enable download status
         */
        public static final String ACTION_BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";
        /*
         * @ignore
         * Broadcast action to notify a device is now unregistered
         */
        public static final String ACTION_BACKPLANE_DEVICE_UNREGISTERED = "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"; 

        /*
         * @ignore
         * Action sent up to the Backplane to indicate it should sync with the server
         */
        public static final String ACTION_BACKPLANE_SYNC_DEVICE =  "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE";
        /*
         * @ignore
         * Broadcast for a remote wipe
         */
        public static final String ACTION_BACKPLANE_REMOTE_WIPE = "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE";

        // Internal broadcast for sending the logging values
        public static final String CONFIGURE_VIRTUOSO_SERVICE_LOGGING_INTERNAL = "virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING";
        
        /**
         * Broadcast action sent when an asset is deleted
         */
        public static final String ACTION_ASSET_DELETED = "virtuoso.intent.action.ASSET_DELETED";

        /**
         * Broadcast action sent when an asset in the queue expires
         */
        public static final String ACTION_ASSET_EXPIRED = "virtuoso.intent.action.ASSET_EXPIRED";

        /**
         * Broadcast action sent when an asset requires a call to request a new license
         */
        public static final String ACTION_ASSET_LICENSE_UPDATE = "virtuoso.intent.action.ASSET_LICENSE_UPDATE";

        /**
         * Broadcast sent when the general status of the sdk changes.
         */
        public static final String ACTION_ENGINE_STATUS_UPDATE = "virtuoso.intent.action.ENGINE_STATUS_UPDATE";

        /**
         * Broadcast sent when a remote kill command has been received
         */
        public static final String ACTION_REMOTE_KILL = "virtuoso.intent.action.REMOTE_KILL";

        /**
         * Broadcast sent when the device has been deregistered.
         */
        public static final String ACTION_DEREGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_UNREGISTRATION";

        /**
         * Broadcast sent when the device has been registered.
         */
        public static final String ACTION_REGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_REGISTRATION";

        /**
         * Broadcast request to disable downloads
         */
        public static final String ACTION_DISABLE_DOWNLOAD_REQUEST = "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";

        /**
         * Broadcast request to enable downloads
         */
        public static final String ACTION_ENABLE_DOWNLOAD_REQUEST = "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST";

        /**
         * Broadcast request to change the name of the device
         */
        public static final String ACTION_NAME_CHANGE_REQUEST = "virtuoso.intent.action.NAME_CHANGE_REQUEST";

        /*
        * Broadcast request to de-register the device from the backplane
        */
        public static final String ACTION_BACKPLANE_DEREGISTER_REQUEST = "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST";

        /*
        * Broadcast request to start up the backplane
        */
        public static final String ACTION_BACKPLANE_STARTUP_REQUEST = "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST";

        /*
        * Broadcast sent when the service has started.
        */
        public static final String ACTION_SERVICE_STARTED = "virtuosos.intent.action.SERVICE_STARTED";

        /**
         * Broadcast request to de-register a specific device
         */
        public static final String ACTION_DEREGISTER_DEVICE_REQUEST = "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST";

        /**
         * Broadcast request to update the external device identifier
         */
        public static final String ACTION_EXTERNAL_ID_CHANGE_REQUEST = "virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST";

        private Broadcasts() {}
    }

    /**
     * Simple reference class to why a file has transitioned to one of the end of download states.
     * These values are part of the payloads for the notifications sent out by the SDK. 
     *
     */
	public final static class FileDownloadCompletion {
        private FileDownloadCompletion() {}

		//! simple reference for if an intent finds this value and result of completion is initial, flushing or finished queue
	    public final static int INTERNAL_COMPLETION_CODE_START = 0x200;

		/*
		 * public completion values start here
		 */
		//! 0 download finished okay
		public final static int COMPLETE = 0;
		
		//! 1 download is blocked from occuring as we are on cellular and no cellular agreement has been made
		public final static int BLOCKED_CELL = 1;
		
		//! 2 download paused via API 
		public final static int BLOCKED_PAUSED = 2;
		
		//! 3 battery level too low
		public final static int BLOCKED_BATTERY = 3;
		
		//! 4 insufficient headroom as calculated by the SDK
		public final static int BLOCKED_HEADROOM = 4;
		
		//! 5 destination storage is full
		public final static int BLOCKED_STORAGE = 5;
		
		//! 6 http server error
		public final static int BLOCKED_ERROR_HTTP = 6;
		
		//! 7 network error from SDK
		public final static int BLOCKED_ERROR_NETWORK = 7;
		
		//! 8 problem reading/writing a file / storage area
		public final static int BLOCKED_ERROR_FILE = 8;
		
		//! 9 media type error
		public final static int BLOCKED_ERROR_MIME = 9;
		
		//! 10 file size is different from that provider on first download
		public final static int BLOCKED_ERROR_SIZE = 10;
		
		//! 12 error -internal problems require download restart.
		public final static int BLOCKED_ERROR_MAX_ERRORS = 12;
		
		//! 13 error as a result of the server returning an expired status code or client checking expiration 
		public final static int BLOCKED_ERROR_EXPIRED = 13;
		
		//! 14 unknown blocked error - download is blocked
		public final static int BLOCKED_UNKNOWN = 14;
		
		//! 15 priority update
		public final static int PRIORITY_CHANGE = 15;
		
		//! 16 download removed
		public final static int FILE_REMOVED = 16;
		
		//! 17 file is expired
		public final static int FILE_EXPIRED = 17;
		
		//! 18 download blocked on authentication
		public final static int BLOCKED_AUTHENTICATION = 18;

        //! 19 the maximum number of downloaded assets for this device has been exceeded
        public final static int BLOCKED_MAX_DOWNLOADED_ASSETS = 19;

        //! 20 the maximum number of asset downloads for the user has been exceeded
        public final static int BLOCKED_MAX_ACCOUNT_DOWNLOADS = 20;

        //! 21 the maximum number of downloads of the asset for the user has been exceeded
        public final static int BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS = 21;

        //! 22 The file completion reason for when the download is awaiting permission to continue
        public final static int BLOCKED_AWAITING_PERMISSION = 22;

        //! 23 the operation is blocked due to external policy settings
        public final static int BLOCKED_EXTERNAL_POLICY = 23;

        //! 24 the maximum copies of a single asset have been exceeded
        public final static int BLOCKED_MAX_ACCOUNT_ASSET_COPIES = 24;

        //! 25 The filesystem is unavailable
        public final static int BLOCKED_FILESYSTEM = 25;

        //! 26 File permissions block
        public final static int BLOCKED_FILE_PERMISSION = 26;

        //! 27 external simultaneous downloads block
        public final static int BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS = 27;

		/**
		 * Return a 'pretty print' string describing a download completion reason code.
		 * This method is not localised.
		 * @param aReason the completion status as documented by the FileDownloadCompletion static fields.
		 * @return a friendly value string describing it.
		 */
        public static String FriendlyReason(int aReason) {
        	// Some returned names differ from the constant names, for example
        	// BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS returns "BLOCKED_TEMP_404". Code that
        	// matches on these strings must use the returned text. Internal codes from 0x201 (513)
        	// to 0x208 (520) sit above INTERNAL_COMPLETION_CODE_START (0x200 = 512), clear of the
        	// public range 0 to 27.
        	switch (aReason) {
        	case COMPLETE: return "COMPLETE";
        	case BLOCKED_CELL: return "BLOCKED_CELL";	
        	case BLOCKED_PAUSED: return "BLOCKED_PAUSED";	
        	case BLOCKED_BATTERY: return "BLOCKED_BATTERY";	
        	case BLOCKED_HEADROOM: return "BLOCKED_HEADROOM";	
        	case BLOCKED_STORAGE: return "BLOCKED_STORAGE";	
        	case BLOCKED_ERROR_HTTP: return "BLOCKED_ERROR_HTTP";	
        	case BLOCKED_ERROR_NETWORK: return "BLOCKED_ERROR_NETWORK";
        	case BLOCKED_ERROR_FILE: return "BLOCKED_ERROR_FILE";
        	case BLOCKED_ERROR_MIME: return "BLOCKED_ERROR_MIME";	
        	case BLOCKED_ERROR_SIZE: return "BLOCKED_ERROR_SIZE";	
        	case BLOCKED_ERROR_MAX_ERRORS: return "BLOCKED_ERROR_MAX_ERRORS";	
        	case BLOCKED_ERROR_EXPIRED: return "BLOCKED_ERROR_EXPIRED";	
        	case BLOCKED_UNKNOWN: return "BLOCKED_UNKNOWN";	
        	case PRIORITY_CHANGE: return "PRIORITY_CHANGE";
        	case FILE_REMOVED: return "FILE_REMOVED";
        	case FILE_EXPIRED: return "FILE_EXPIRED";
        	case INTERNAL_ERROR_RETRY_416: return "INTERNAL_ERROR_RETRY_416";
        	case INTERNAL_ERROR_SANITY_CHECK_FAILURE: return "INTERNAL_ERROR_SANITY_CHECK_FAILURE";
        	case INTERNAL_FILE_REMOVED_REMOTELY: return "INTERNAL_FILE_REMOVED_REMOTELY";
        	case INTERNAL_ERROR_THROUGHPUT_DROP: return "INTERNAL_ERROR_THROUGHPUT_DROP";
        	case INTERNAL_FLUSHNG_DOWNLOADS: return "INTERNAL_FLUSHNG_DOWNLOADS";
            case INTERNAL_REPETITIVE_NETWORK_ON_ASSET: return "BLOCKED_ERROR_REPETITIVE_NETWORK";
            case INTERNAL_RESET_DOWNLOADS: return "INTERNAL_RESET_DOWNLOADS";
            case INTERNAL_ERROR_EXTERNAL_POLICY: return "INTERNAL_EXTERNAL_POLICY_ERROR";
            case BLOCKED_AUTHENTICATION: return "BLOCKED_AUTHENTICATION";
            case BLOCKED_MAX_DOWNLOADED_ASSETS: return "BLOCKED_MAX_DOWNLOADED_ASSETS";
            case BLOCKED_MAX_ACCOUNT_DOWNLOADS: return "BLOCKED_MAX_ACCOUNT_DOWNLOADS";
            case BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS: return "BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS";
            case BLOCKED_AWAITING_PERMISSION: return "BLOCKED_AWAITING_PERMISSION";
            case BLOCKED_EXTERNAL_POLICY: return "BLOCKED_EXTERNAL_POLICY";
            case BLOCKED_MAX_ACCOUNT_ASSET_COPIES: return "BLOCKED_ASSET_COPIES";
            case BLOCKED_FILESYSTEM: return "BLOCKED_FILESYSTEM_UNAVAILABLE";
            case BLOCKED_FILE_PERMISSION: return "BLOCKED_FILE_PERMISSIONS";
            case BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS: return "BLOCKED_TEMP_404";
        	}
        	// Any unlisted value throws, including 11, which has no constant.
        	throw new IllegalArgumentException("not a valid completion reason : " + aReason);
        }

        /**
         * Map a blocking completion reason to the engine blocked reason flag.
         */
        public static int EngineBlockedReason(int completion) {
            // Returns single-bit flags (1, 2, 4, 8, 16, 32) so callers can OR several reasons
            // together.
            switch (completion) {
                case FileDownloadCompletion.BLOCKED_CELL:
                case FileDownloadCompletion.BLOCKED_ERROR_HTTP:
                case FileDownloadCompletion.BLOCKED_ERROR_NETWORK:
                case FileDownloadCompletion.INTERNAL_REPETITIVE_NETWORK_ON_ASSET:
                case FileDownloadCompletion.BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS:
                    return 2;
                case FileDownloadCompletion.BLOCKED_BATTERY:
                    return 1;
                case FileDownloadCompletion.BLOCKED_HEADROOM:
                case FileDownloadCompletion.BLOCKED_STORAGE:
                    return 4;
                case FileDownloadCompletion.BLOCKED_MAX_DOWNLOADED_ASSETS:
                case FileDownloadCompletion.BLOCKED_MAX_ACCOUNT_DOWNLOADS:
                case FileDownloadCompletion.BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS:
                case FileDownloadCompletion.BLOCKED_AWAITING_PERMISSION:
                case FileDownloadCompletion.BLOCKED_EXTERNAL_POLICY:
                case FileDownloadCompletion.BLOCKED_MAX_ACCOUNT_ASSET_COPIES:
                case FileDownloadCompletion.INTERNAL_ERROR_EXTERNAL_POLICY:
                    return 32;
                case FileDownloadCompletion.BLOCKED_FILESYSTEM:
                    return 8;
                case FileDownloadCompletion.BLOCKED_FILE_PERMISSION:
                    return 16;
                default:
                    // Non-blocking reasons such as COMPLETE or FILE_REMOVED throw, so callers must
                    // pass only blocked states.
                    throw new IllegalArgumentException("not a valid blocked completion reason : " + completion);
            }
        }
                
        
        /*
         * internal only values
         */
        
        
		//! simple reference for if an intent finds this value and result of completion is HTTP 416 range
        public final static int INTERNAL_ERROR_RETRY_416 = 0x201;
		//! simple reference for if an intent finds this value and result of completion is a failed client sanity check
        public final static int INTERNAL_ERROR_SANITY_CHECK_FAILURE = 0x202;
		//! simple reference for if an intent finds this value and result of completion is the file being remotely removed
        public final static int INTERNAL_FILE_REMOVED_REMOTELY = 0x203;
		//! simple reference for if an intent finds this value and result of completion is a throughput drop
        public final static int INTERNAL_ERROR_THROUGHPUT_DROP = 0x204;
		//! simple reference for when the queue has stopped downloading to flush downloads
        public final static int INTERNAL_FLUSHNG_DOWNLOADS = 0x205;

        //! simple reference for when an asset has repetitive network issues
        public final static int INTERNAL_REPETITIVE_NETWORK_ON_ASSET = 0x206;

        //! simple reference for when downloads are reset
        public final static int INTERNAL_RESET_DOWNLOADS = 0x207;

        //! The generic error for external policy.
        public final static int INTERNAL_ERROR_EXTERNAL_POLICY = 0x208;

		public final static String EXTRA_INTERNAL_FILE_REMOVED_REMOTELY = "INTERNAL_FILE_REMOVED_REMOTE";
    }


    /**
     * The root directories created by the SDK.
     *
     */
    final public static class Directory {
        private Directory(){}

        public final static String ROOT = "virtuoso";
        public final static String FILL_DISK_ROOT= "fdr";
        public final static String SAVE_ROOT= "savedVirtuosoMedia";
        public final static String MEDIA_ROOT = "media";
        public final static String IMAGE_SHARE = "images";
        public final static String KEYSTORE_ROOT= "ks";
        public final static String AD_MEDIA_ROOT= "admedia";
        public static final String NOMEDIA_FILENAME = ".nomedia";

        private static String lastSettingsPath = null;
        private static long lastSettingsPathTime = 0;

        /**
         * Creates missing ancestors first, one level at a time. Returns true when the path already
         * exists, including as a plain file, and false for null.
         */
        public static boolean mkdirs(File path) {
            if(path == null) return false;

            boolean created = false;
            boolean parent_created = false;

            if (!path.exists()){
                // Recursion stops at the first ancestor that exists. A parent that cannot be made
                // stops the child from being made.
                parent_created = mkdirs(path.getParentFile());
                if(parent_created) {created = path.mkdir();}
            } else { created = true; }
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("mkdir of %s resulted in created: %s && parent_created: %s", path.getAbsolutePath(), created, parent_created);
            return created;
        }

        public static boolean mkdirs(String path) {
            File pathFile = new File(path);
            return mkdirs(pathFile);
        }

    	/**
    	 * For debugging purposes returns the path as supplied by the current build settings.
    	 * @param context
    	 * @param settingsPath
    	 * @param settingsIsAbsolute
    	 * @return a reference to the path to use as storage root, or an empty string.
    	 */
    	public static String getExpectedROOTPath(Context context, final String settingsPath, final boolean settingsIsAbsolute) {
            String intermediate = "";
            File candidate = resolveStorageFile(context, settingsPath, settingsIsAbsolute, ROOT);
            if (candidate != null) {
            	intermediate= candidate.getAbsolutePath();
            }
    		return intermediate;
    	}

        /**
         * Create the ROOT folder used by all internal SDK processes.
         * @see #ROOT
         *
         * @param context
         * @param aPreferencePath
         * @param settingsIsAbsolutePath
         */
        public static boolean createRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
        	boolean intermediate = true;
            File candidate = buildRootFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT);
            if (candidate == null) {
                CnCLogger.Log.e("Retrieving ROOT path failed. ");
                return false;
            }
            if (!candidate.exists()) {
                if (mkdirs(candidate) == false) {
                    // mkdirs can fail when another thread created the folder first, so existence
                    // is checked again before treating it as failure.
                    intermediate =  candidate.exists();
                    if (intermediate == false) {
                    	// The settings error broadcast is sent only for absolute paths, since only
                    	// those come from the caller's settings.
                    	if (settingsIsAbsolutePath) {
                    		scheduleSettingsErrorBroadcast(context, aPreferencePath);
                    	}
                    }
                }
            }
            return intermediate;
        }

    	public static boolean createFillDiskRoot(Context context, String aPreferencePath, boolean isAbsolutePath) {
            File candidate = buildRootFile(context, aPreferencePath, isAbsolutePath, FILL_DISK_ROOT);

            if (candidate == null) {
            	return false;
            }
            if (!candidate.exists()) {
            	return mkdirs(candidate);
            } else {
            	return true;
            }
    	}

    	public static String getFillDiskRoot(final Context context, final String settingsPath, final boolean settingsIsAbsolute) {
    		String retVal = "";
            // Created first because resolveStorageFile does not create folders.
            createFillDiskRoot(context, settingsPath, settingsIsAbsolute);
            File candidate = resolveStorageFile(context, settingsPath, settingsIsAbsolute, FILL_DISK_ROOT);
            if (candidate != null) {
            	retVal = candidate.getAbsolutePath();
            }
        	return retVal;
    	}

        public static boolean createMediaRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            // The trailing slash is normalised away when the File is built.
            File candidate = buildRootFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT + "/" + MEDIA_ROOT + "/");
            if (candidate == null) {
                CnCLogger.Log.w("Could not create Media root with settingsPath " + aPreferencePath + " and absolute " + settingsIsAbsolutePath + " as null path generated");
                return false;
            }

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Attempting to create Media root '%s' .", candidate.getAbsolutePath());
            if (!candidate.exists()) {
                if (mkdirs(candidate) == false) {
                    CnCLogger.Log.e("Did not create directorys ");
                    // Another creator may have won the race, so an existing folder still counts as
                    // success.
                    if (candidate.exists()) {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("DIRECTORY Media Root created");
                        return true;
                    }
                    return false;
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("DIRECTORY admedia root created okay");
                return true;
            } else {
            	if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("DIRECTORY Media Root exists");
            }
            return true;
        }

        /**
         * Create the ad media root folder.
         *
         * @param context
         * @param aPreferencePath
         * @param settingsIsAbsolutePath
         */
        public static boolean createAdMediaRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            // ad media sits under media, which sits under root. mkdirs creates any missing levels.
            File candidate = buildRootFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT + "/" + MEDIA_ROOT + "/" + AD_MEDIA_ROOT + "/");
            if (candidate == null) {
                CnCLogger.Log.w("Could not create Ad Media root with settingsPath " + aPreferencePath + " and absolute " + settingsIsAbsolutePath + " as null path generated");
                return false;
            }

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Attempting to create AdMedia root '%s' .", candidate.getAbsolutePath());
            if (!candidate.exists()) {
                if (mkdirs(candidate) == false) {
                    CnCLogger.Log.e("Did not create directorys ");
                    if (candidate.exists()) {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("DIRECTORY AdMedia Root created");
                        return true;
                    }
                    return false;
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("DIRECTORY media root created okay");
            } else {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("DIRECTORY AdMedia Root exists");
            }
            return true;
        }

    	/**
    	 * For debugging purposes returns the keystore path as supplied by the current build settings.
    	 * @param context
    	 * @param settingsPath
    	 * @param settingsIsAbsolute
    	 * @return a reference to the keystore path, or an empty string.
    	 */
    	public static String getExpectedKSPath(Context context, String settingsPath, boolean settingsIsAbsolute) {
            String intermediate = "";
            File candidate = resolveStorageFile(context, settingsPath, settingsIsAbsolute, ROOT + "/" + KEYSTORE_ROOT);
            if (candidate != null) {
            	intermediate= candidate.getAbsolutePath();
            }
    		return intermediate;
    	}

    	/**
        * Return the ks root folder as used by the SDK.
        * @param context
        * @param aPreferencePath
        * @param settingsIsAbsolutePath
        * @return the absolute path, or an empty string if it does not exist
        */
        public static String getKeystoreRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            // Returns an empty string when storage is unusable or the folder does not exist yet.
            // It never creates the folder.
            File candidate = resolveStorageFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT + "/" + KEYSTORE_ROOT);
            if (candidate == null || !candidate.exists()) {
                return "";
            }
            return candidate.getAbsolutePath();
        }

        /**
         * Create the keystore root folder.
         *
         * @param context
         * @param aPreferencePath
         * @param settingsIsAbsolutePath
         * @return the absolute path, or null on failure
         */
        public static String createKeyStoreRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            // see if can create root folder first
            if (!Directory.createRoot(context, aPreferencePath, settingsIsAbsolutePath)) {
                // Root is created first so a failure there is reported against the root folder.
                return null;
            }

            File candidate = buildRootFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT + "/" + KEYSTORE_ROOT + "/");

            if (candidate == null) {
                return null;
            }

            if (!candidate.exists()) {
                if (mkdirs(candidate) == false) {
                	// Null is returned for any failure. The error broadcast is sent only for
                	// absolute settings paths.
                	if (settingsIsAbsolutePath) {
                		scheduleSettingsErrorBroadcast(context, aPreferencePath);
                	}
                    return null;
                }
            }
            return candidate.getAbsolutePath();
        }

        /**
         * For debugging purposes returns the media path as supplied by the current build settings.
         * @param context
         * @param settingsPath
         * @param settingsIsAbsolute
         * @return a reference to the media path, or an empty string.
         */
        public static String getExpectedMediaPath(Context context, String settingsPath, boolean settingsIsAbsolute) {
            String retVal = "";
            File candidate = resolveStorageFile(context, settingsPath, settingsIsAbsolute, ROOT + "/" + MEDIA_ROOT);
            if (candidate != null) {
            	retVal = candidate.getAbsolutePath();
            }
            return retVal;
        }

        /**
        * Return the admedia root folder as used by the SDK.
        * @param context
        * @param preferencePath
        * @param settingsIsAbsoluteMedia
        * @return the absolute path, or an empty string if it does not exist
        */
        public static String getAdMediaRoot(Context context, String preferencePath, boolean settingsIsAbsoluteMedia) {
            File candidate = resolveStorageFile(context, preferencePath, settingsIsAbsoluteMedia, ROOT + "/" + MEDIA_ROOT + "/" + AD_MEDIA_ROOT);
            if (candidate == null || !candidate.exists()) {
                return "";
            }
            return candidate.getAbsolutePath();
        }
        
        public static boolean createNoMediaFile(Context context, String preferencePath, boolean settingsIsAbsolute) {
        	
            StringBuilder s = new StringBuilder();
            // An empty root means storage is not mounted or not writable, so the file is not
            // attempted.
            String root = getRoot(context, preferencePath, settingsIsAbsolute);
            if (TextUtils.isEmpty(root)) {
                return false;
            }
            s.append(root);
        	s.append("/");
        	s.append(NOMEDIA_FILENAME);
        	File file = new File(s.toString());
        	if (!file.exists()) {
        		try {
					return file.createNewFile();
				} catch (IOException e) {
					return false;
				}
        	}
        	return true;
        }
        
        /**
        * Return the ROOT folder as used by the SDK.
        * @param context
        * @param aPreferencePath
        * @param settingsIsAbsolutePath
        * @return the absolute path, or an empty string
        */
        public static String getRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            File root = resolveStorageFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT);
            if (root != null) {
                return root.getAbsolutePath();
            }
            return "";
        }
        /**
         * Return the MEDIA root folder as used by the SDK.
         * @param context
         * @param aPreferencePath
         * @param settingsIsAbsolutePath
         * @return the absolute path, or an empty string if it does not exist
         */
        public static String getMediaRoot(Context context, String aPreferencePath, boolean settingsIsAbsolutePath) {
            File candidate = resolveStorageFile(context, aPreferencePath, settingsIsAbsolutePath, ROOT + "/" + MEDIA_ROOT);
            if (candidate == null || !candidate.exists()) {
                return "";
            }
            return candidate.getAbsolutePath();
        }

        /**
         * Returns null when storage is not mounted or not writable. It does not create anything.
         */
        private static File resolveStorageFile(Context aContext, String aPreferencePath, boolean settingsIsAbsolutePath, String aSubName) {
            File result = null;
            ExternalStorageInfo storage = ExternalStorageInfo.getInstance();
            if (settingsIsAbsolutePath) {
                // For absolute settings this changes the path held by the shared
                // ExternalStorageInfo, which affects its other users.
                storage.setExternalStoragePath(aPreferencePath);
            }
            storage.update();
            if (!storage.isMounted()) {
                CnCLogger.Log.w("Issue Retrieving ROOT path . media not mounted. ");
                return result;
            }
            if (!storage.isWritable(aContext)) {
                CnCLogger.Log.w("Issue Retrieving ROOT path . media not writable. ");
                return result;
            }
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("Storage is okay");
            result = buildRootFile(aContext, aPreferencePath, settingsIsAbsolutePath, aSubName);
            return result;
        }



        /**
         * Builds the path without checking storage. For example, "/data/x" with "virtuoso/ks/"
         * becomes "/data/x/virtuoso/ks//", which File normalises to "/data/x/virtuoso/ks".
         */
        private static File buildRootFile(Context context, String aPreferencePath, boolean settingsIsAbsolutePath, String aSubName) {
            StringBuilder s = new StringBuilder();
            File file = null;
            if (settingsIsAbsolutePath) {
                if (TextUtils.isEmpty(aPreferencePath)) {
                    CnCLogger.Log.e("getExternalPath set for absolute path but is null");
                    return null;
                }
                // Ensures a separator before the sub name. The extra slash this can leave is
                // removed by File.
                if (!aPreferencePath.endsWith("/")) {
                    aPreferencePath += "/";
                }
                file = new File(aPreferencePath);
            } else {
                if (context == null) {
                    CnCLogger.Log.e("getExternalPath: context is null");
                    return null;
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Trying to use external cache");

                // Relative settings always use the app's external files folder, and the preference
                // path is ignored.
                file = context.getExternalFilesDir(null);
                if (file == null) {
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("getExternalFilesDir no access to root..");
                    return null;
                }
            }

            if (file == null) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("External Storage not available will return null");
                return null;
            }
            s.append(file.getAbsolutePath());
            s.append("/");
            if (aSubName != null) {
                s.append(aSubName);
                s.append("/");
            }

            final String path = s.toString();
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Attempt to use path " + path);
            return new File(path);
        }

        public static String getAppRootDirectoryOrNull(Context aContext) {
            final String path = null;
            // The "/" is ignored because the path is not absolute; the app's external files folder
            // is used.
            File root = resolveStorageFile(aContext, "/", false, ROOT);
            if (root != null) return root.getAbsolutePath();
            return path;
        }

    	/**
    	 * A missing path or an empty string gives 0. A folder is summed recursively, and a file
    	 * gives its length.
    	 */
    	public static double getSize(String path) {
    		if (TextUtils.isEmpty(path)) return 0;
    		double size = 0;
    		File f = new File(path);
    		if (f.exists()) {
    			if (f.isDirectory())
    				size = getDirSize(f);
    			else 
    				size = f.length();
    		}
    		return size;
    	}

    	/**
    	 * Counts only plain files at every depth. The folder entries themselves add nothing.
    	 */
    	public static double getDirSize(File aDir) {
    		double size = 0;
    		File[] files = aDir.listFiles();
    		for (File file:files) {
    			if (file.isFile()) {
    				if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
    					CnCLogger.Log.d(file.getName() + " " + file.length());
    				}
    				size += file.length();
    			} else {
    				size += getDirSize(file);
    			}
    		}
    		return size;
    	}

    	/**
    	 * True only for an absolute path whose first component matches in both forms and exists
    	 * under the first filesystem root. For example, "/data/x" requires "/data" to exist.
    	 * Relative or empty paths give false.
    	 */
    	public static boolean isAbsolutePath(String aPath) {
    		if (TextUtils.isEmpty(aPath)) return false;
    		boolean result = false;
    		try {
    			File path = new File(aPath);
    			boolean absolute = path.isAbsolute();
    			if (!absolute) return false;
    			String absPath = path.getAbsolutePath();
    			// Splits after the leading separator, so the first element is the top-level folder
    			// name.
    			String[] pathComponents = aPath.substring(1).split(File.separator);
    			String[] upperCaseComponents = absPath.substring(1).split(File.separator);

    			if (pathComponents.length <= 0) return false;
    			String root = pathComponents[0];
    			if (root.length()<= 0) return false;
    			if (upperCaseComponents.length <= 0) return false;
    			String upperRoot = upperCaseComponents[0];
    			if (!root.contentEquals(upperRoot)) return false;

    			// Only the first filesystem root is checked.
    			path = new File(File.listRoots()[0] + root);
    			boolean v = path.exists();
    			if (v) result = true;
    		} catch (NullPointerException e) {
    			if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
    				CnCLogger.Log.d("NPE while testing for absolute path");
    			result = false;
    		}
    		return result;
    	}

    	/**
    	 * Sends the settings error broadcast for a storage path that could not be created, after a
    	 * two-second delay on the shared looper thread.
    	 */
    	private static void scheduleSettingsErrorBroadcast(final Context context, final String prefPath) {
    		// skip if the same path was already reported within the last 6 minutes
    		if (lastSettingsPath != null && lastSettingsPath.contentEquals(prefPath)) {
    			// 1000 * 60 * 6 is 360,000 ms. A different path always resets the window and is
    			// reported straight away.
    			if ((System.currentTimeMillis() - lastSettingsPathTime) <= (1000 * 60 * 6)) {
    				return;
    			}
    		}
			// Recorded before posting, so a second failure for the same path within the window is
			// dropped even if the first broadcast has not gone out yet.
			lastSettingsPath = prefPath;
			lastSettingsPathTime = System.currentTimeMillis();

    		// 2,000 ms delay before the broadcast is sent.
    		int nDelay = 1000 * 2;
    		// add to handler queue
    		FutureTask<Void> f = new FutureTask<Void>(new Callable<Void>() {
    			@Override
    			public Void call() throws Exception {
    				//first sees if they have permissions
    				if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
		    			String aClient = CommonUtil.getAuthority(context);
		    			Bundle aErrorData = new Bundle();
		    			aErrorData.putString("com.briridor.virtuososdk.client.pckg", aClient);
		    			// Flag 0x10 is used when write permission to external storage is denied.
		    			aErrorData.putInt(CommonUtil.EXTRA_SETTING_FLAGS_CHANGED, 0x10);
		    			CommonUtil.Broadcasts.sendBroadcast(aClient + "." + CommonUtil.Broadcasts.INTENT_SETTING_ERROR, aErrorData, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class );
    				} else {
		    			String aClient = CommonUtil.getAuthority(context);
		    			Bundle aErrorData = new Bundle();
		    			aErrorData.putString("com.briridor.virtuososdk.client.pckg", aClient);
		    			// Flag 0x8 is used when the permission is held but the path still failed.
		    			aErrorData.putInt(CommonUtil.EXTRA_SETTING_FLAGS_CHANGED, 0x8);
		    			CommonUtil.Broadcasts.sendBroadcast(aClient + "." + CommonUtil.Broadcasts.INTENT_SETTING_ERROR, aErrorData, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class );
    				}
        			return null;
    			}
        	});

    		// The FutureTask wraps the Callable so it can be posted as a Runnable. Its result is
    		// never read.
    		looperThread.handler.postDelayed(f, nDelay);
    	}
    }

    public static final class NetworkHelpers {
        private NetworkHelpers() {}

        public static boolean networkStatusOK(Context aContext, boolean cellularDataQuotaOK) {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("checking networkStatusOK");
            }
            NetworkInfo activeNetwork = ((ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork == null) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d(" no network info");
                }
                return false;
            }
            // Mobile networks are refused when the cell quota is used up. Wi-Fi ignores the quota.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && !cellularDataQuotaOK) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d(" network not okay type is mobile but no cell quota ");
                }
                return false;
            }
            // Tests availability, not connection, so a network that is still connecting may pass.
            return activeNetwork.isAvailable();
        }

        public static boolean isConnected(Context aContext) {
            ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return false;
            }
            // Also true while the network is still connecting.
            return activeNetwork.isConnectedOrConnecting();
        }

        public static boolean isCell(Context aContext) {
            ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return false;
            }
            return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        public static void logNetwork(Context aContext) {
            if (aContext == null) {
                CnCLogger.Log.e("cannot log network invalid context of null");
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("cannot log network invalid ConnectivityManager of null");
                }
            } else {
                IConnectivityMonitor.INetworkInfo networkInfo = VirtuosoNetworkInfo.wrapNetworkInfo(connectivityManager.getActiveNetworkInfo());
                if (networkInfo == null) {
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("cannot log network invalid NetworkInfo of null");
                    }
                } else {
                    dump(networkInfo);
                }
            }
            dump((WifiManager) aContext.getSystemService(Context.WIFI_SERVICE));
        }

        /**
         * Returns the Wi-Fi IPv4 address as dotted text, or "localhost" when it cannot be formed.
         */
        public static String wifiIpAddress(Context aContext) {
            int ipAddress = ((WifiManager) aContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // The platform gives the address with its first octet in the low byte. Reversing on
            // little-endian hosts puts it in network order for InetAddress.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }
            // toByteArray drops leading zero bytes, so an address of 0, as when not connected,
            // gives one byte. getByAddress rejects that and the fallback below is used.
            byte[] ipBytes = BigInteger.valueOf(ipAddress).toByteArray();
            String hostAddress;
            try {
                hostAddress = InetAddress.getByAddress(ipBytes).getHostAddress();
            } catch (UnknownHostException e) {
                CnCLogger.Log.e("WIFIIP Unable to get host address.");
                hostAddress = "localhost";
            }
            return hostAddress;
        }

        /**
         * Wi-Fi always counts. Mobile counts only for the subtypes accepted by is3g.
         */
        public static boolean isStreamable(NetworkInfo netInfo) {
            return netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || netInfo.getType() == ConnectivityManager.TYPE_MOBILE && is3g(netInfo.getSubtype()));
        }

        // UMTS, 1xRTT, EVDO_0, EVDO_A, HSDPA, HSPA, HSUPA and EVDO_B network subtypes
        public static boolean is3g(int netSubType) {
            return netSubType == 3 || netSubType == 7 || netSubType == 5 || netSubType == 6 || netSubType == 8
                    || netSubType == 10 || netSubType == 9 || netSubType == 12;
        }

        public static void dump(IConnectivityMonitor.INetworkInfo nInfo) {
            if (nInfo == null) {
                CnCLogger.Log.w("NetworkInfo is null: There is no connection");
                return;
            }
            if (!CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                return;
            }
            CnCLogger.Log.d("isAvailable: " + nInfo.isAvailable());
            CnCLogger.Log.d("isConnected: " + nInfo.isConnected());
            CnCLogger.Log.d("isConnectedOrConnecting: " + nInfo.isConnectedOrConnecting());
            CnCLogger.Log.d("getState: " + nInfo.getState());
            CnCLogger.Log.d("getDetailedState: " + nInfo.getDetailedState());
            CnCLogger.Log.d("getTypeName: " + nInfo.getTypeName());
        }

        public static void dump(WifiManager theMan) {
            try {
                if (theMan == null) {
                    CnCLogger.Log.w("WifiManager is null: There is no WIFI");
                    return;
                }
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("isWifiEnabled: " + theMan.isWifiEnabled());
                    CnCLogger.Log.d("getWifiState: " + wifiStateToString(theMan.getWifiState()));
                    CnCLogger.Log.d("getConnectionInfo: " + theMan.getConnectionInfo());
                }
            } catch (Exception ex) {
                CnCLogger.Log.e("Caught exception having a dump: " + ex);
            }
        }

        public static String wifiStateToString(int state) {
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLING:
                    return "WIFI_STATE_DISABLING";
                case WifiManager.WIFI_STATE_DISABLED:
                    return "WIFI_STATE_DISABLED";
                case WifiManager.WIFI_STATE_ENABLING:
                    return "WIFI_STATE_ENABLING";
                case WifiManager.WIFI_STATE_ENABLED:
                    return "WIFI_STATE_ENABLED";
                default:
                    return "WIFI_STATE_UNKNOWN";
            }
        }
    }

    /*
     * Constants for intents, extras and registry keys.
     */
    
    static public final String INTENT_BOOT =            "android.intent.action.BOOT_COMPLETED";
    static public final String INTENT_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    /**
     * Action sent from the Virtuoso service to it's client to indicate a binding to the parser may be made if needed.
     */
    static public final String INTENT_PARSER_BINDING =        "android.intent.action.OBSERVE_PARSER";
    
    /*
     * Extra key in intent sent from SDK service containing progress update type
     */
    static public final String EXTRA_DOWNLOAD_UPDATE_TYPE =  "download_update_type";
    /*
     * Extra key in intent sent from SDK service containing progress update data
     */
    static public final String EXTRA_DOWNLOAD_UPDATE_DATA =  "download_update_data";
    /*
     * Extra key in intent sent from SDK service containing file data
     */
    static public final String EXTRA_DOWNLOAD_FILE_DATA =  "download_file_data";
    /*
     * Extra key in intent sent from SDK service containing download failure reason
     */
    static public final String EXTRA_FAILURE_REASON =  "failure_reason";
    /*
     * Extra key in intent sent from SDK service containing download failure reason code
     */
    static public final String EXTRA_FAILURE_REASON_CODE =  "failure_reason_code";
    /*
     * Extra key in intent sent from SDK service containing license failure data
     */
    static public final String LICENSE_FAILURE_REAON =  "license_failure_reason";
    
    /*
     * Extra key in server comm intent sent from SDK service containing type of backplane callback
     */
    static public final String EXTRA_BACKPLANE_CB_TYPE =  "backplane_callback_type";    

    /*
     * Extra key in server comm intent sent from SDK service containing results of a server API call
     */
    static public final String EXTRA_API_FAILURE =  "did_fail";    
    /*
     * Extra key in server comm intent sent from SDK service containing the event
     */
    static public final String EXTRA_EVENT =  "virtuoso_event";    
    /*
     * Extra key in server comm intent sent from SDK service containing a UUID
     */
    static public final String EXTRA_UUID =  "uuid";
    
    /*
     * Extra key in server comm intent sent from SDK service containing The GCM registration ID
     */
    static public final String EXTRA_GCM_REGISTRATION_ID =  "gcm_registration_id";
    
    /*
     * Extra key in intent sent from SDK service containing the feed id associated with a download callback
     */
    static public final String EXTRA_FEED =  "virtuoso_feed";    
    /*
     * Extra key in client service comm intent sent from SDK service to signal a file download success or fail
     */
    static public final String EXTRA_SUCCESS =  "download_success";
    /*
     * Extra key in client service comm intent sent from SDK service containing file id associated with a download update
     */
    static public final String EXTRA_FILE =  "virtuoso_file";
    /**
     * Extra key containing name of a collection being operated on
     */
    static public final String EXTRA_FILE_COLLECTION_IDENTIFIER =  "virtuoso_collection";
    /**
     * Extra key containing the content being added or removed from a collection
     */
    static public final String EXTRA_FILE_COLLECTION_CONTENT =  "virtuoso_collection_content";
    /**
     * Extra key for adding collection content to the queue
     */
    static public final String EXTRA_FILE_COLLECTION_MANAGE_ADD_TO_Q =  "virtuoso_collection_content_add_to_queue";
    /**
     * Extra key for forcing idle on a new item after a deletion during idle
     */
    static public final String EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE =  "forceIdleOnNewItemAfterDeleteDuringIdle";
    /*
     * Setting key containing current max size of downloadable file
     */
    static public final String EXTRA_MAX_DOWNLOAD_SIZE =    "max_download_size";
    /*
     * Setting key containing current max size of downloadable file on a cellular network.
     */
    static public final String EXTRA_MAX_DOWNLOAD_SIZE_CELLULAR = "max_download_size_cellular";
    /*
     * Key for type of bearer from client intent (wifi or cellular)
     */
    static public final String EXTRA_BEARER = "bearer";
    
    /* Key for the bearer action */
    static public final String EXTRA_BEARER_ACTION = "bearer_action";
    /*
     * Key for actual data usage (bytes) from client
     */
    static public final String EXTRA_BEARER_DATA_USAGE = "bearer_data_usage";
    /*
     * Extra key in client service comm intent containing current external storage usage
     */
    static public final String EXTRA_STORAGE_USAGE = "storage_usage";
    /*
     * Extra key in client service comm intent containing next value of external storage usage
     */
    static public final String EXTRA_NEXT_STORAGE_USAGE = "next_storage_usage";
    /*
     * Extra key in client service comm intent containing manage files action
     */
    static public final String EXTRA_MANAGE_FILES_ACTION = "manage_files_action";
    /*
     * Extra key in client service comm intent containing current index for manage files list action from service
     */
    static public final String EXTRA_MANAGE_FILES_INDEX = "manage_files_index";
    /*
     * Extra key in client service comm intent containing total size for manage files list action from service
     */
    static public final String EXTRA_MANAGE_FILES_LIST_SIZE = "manage_files_list_size";
    
    
    /*
     * Extra key in client service comm intent containing Virtuoso File Listing 
     */
    static public final String EXTRA_FILE_LISTING =  "virtuoso_files";    
    
    /*
     * Extra key in client settings comm intent containing settings update headroom value
     */
    static public final String EXTRA_HEADROOM =  "headroom";
    /*
     * Extra key in client settings comm intent containing settings update storage ceiling 
     */
    static public final String EXTRA_MAX_STORAGE =  "max_storage";
    /*
     * Extra key in client settings comm intent containing settings update cellular data quota 
     */
    static public final String EXTRA_CELL_QUOTA =  "cell_data_quota";

    /*
     * Extra key in client settings comm intent containing settings update battery threshold 
     */
    static public final String EXTRA_BATTERY_THRESHOLD =  "battery_threshold";
    
    /*
     * Extra key in client settings comm intent containing settings update destination path
     */
    static public final String EXTRA_DESTINATION_PATH =  "destination_path";

    /**
     * Extra key for the root destination path
     */
    static public final String EXTRA_BASE_DESTINATION_PATH =  "root_destination_path";
    
    /*
     * Extra key in client settings comm intent containing settings update overridden headroom value
     */
     static public final String EXTRA_OVERRIDDEN_HEADROOM =  "headroom_override";
    /*
     * Extra key in client settings comm intent containing settings update overridden storage ceiling 
     */
    static public final String EXTRA_OVERRIDDEN_MAX_STORAGE =  "max_storage_override";
    /*
     * Extra key in client settings comm intent containing settings update overridden cellular data quota 
     */
    static public final String EXTRA_OVERRIDDEN_CELL_QUOTA =  "cell_data_quota_override";

    /*
     * Extra key in client settings comm intent containing settings update overridden battery threshold 
     */
    static public final String EXTRA_OVERRIDDEN_BATTERY_THRESHOLD =  "battery_threshold_override";
    
    /*
     * Extra key in client settings comm intent containing settings update overridden destination path
     */
    static public final String EXTRA_OVERRIDDEN_DESTINATION_PATH =  "destination_path_override";
        
	/**
	 * Extra key in client settings comm containing the state of the downloader after initialisation
	 */
	static public final String EXTRA_DOWNLOADER_INIT_STATE =  "downloader_init_state";
    
    /*
     * Progress update throttle setting
     */
    static public final String EXTRA_THROTTLE_DOWNLOAD =  "throttle_download";

    /*
     * backplane registration keys
     */
    static public final String REGISTRATION_STATUS =  "registration_status";
    static public final String REGISTRATION_URL =  "registration_url";
    static public final String REGISTRATION_USER =  "registration_user";
    static public final String REGISTRATION_GROUP =  "registration_group";

    /**
     * the time of the last authentication call
     */
    public static final String LAST_AUTHENTICATION = "last_authentication";

    /**
     * Registry stored value for the cellular quota start date.
     */
    public static final String CELL_QUOTA_START = "cell_quota_start_date";

    /**
     * Registry stored value for the cellular quota used.
     */
    public static final String CELL_QUOTA_USED = "cell_quota_used";

    /**
     * Key in registry for the last time the local storage was accessed
     */
    public static final String LAST_USED_PRIVATE = "lprivate";

    /**
     * Key in registry for the last time public storage was accessed
     */
    public static final String LAST_USED_PUBLIC = "lpublic";

    /**
     * Key in registry for the last time a sync occurred with the backplane
     */
    public static final String LAST_SYNC = "lsync";

    /**
     * Registry key for integrity set flag
     */
    public static final String INTEGRITY_CHECK_RESET = "reset_integrity";

    /*
     * Backplane/http client keys for setting a configuration in code
     */
    /**
     * registry key for configured headers
     */
    public static final String CLIENT_CONFIGURED_HEADERS = "client_configuration_headers";
    /**
     * registry key for configured socket timeout
     */
    public static final String CLIENT_CONFIGURED_SOCKET_TIMEOUT = "client_configuration_socket_to";
    /**
     * registry key for configured connection timeout
     */
    public static final String CLIENT_CONFIGURED_CONNECTION_TIMEOUT = "client_configuration_conn_to";
    /**
     * registry key for configured segment notification rate
     */
    public static final String CLIENT_CONFIGURED_SEGMENT_RATE = "client_configuration_segment_rate";
    public static final String DEFAULT_CONFIGURED_SEGMENT_RATE = "default_configuration_segment_rate";

    /*
     * key to downloaded segment size
     */
    static public final String EXTRA_DOWNLOADED_FILE_SIZE =  "virtuoso_file_segment_size";
    /**
     * key to a file group from sdk service to sdk client
     */
    static public final String EXTRA_FILE_GROUP = "virtuoso_file_group";
    static public final String EXTRA_FILE_COMPLETE = "virtuoso_file_complete";
    /*
     * key to a segment id from sdk service to sdk client
     */
    static public final String EXTRA_SEGMENT_ID = "virtuoso_file_segment";
    
    /*
     * key to file status
     */
    static public final String EXTRA_FILE_STATUS =  "virtuoso_file_status";
    /*
     * key for expected size of file
     */
    static public final String EXTRA_FILE_EXPECTED =  "virtuoso_file_expected";
    /*
     * key for current size of file
     */
    static public final String EXTRA_FILE_CURRENT =  "virtuoso_file_current";
    /*
     * Extra key in client service comm intent containing file count in queue
     */
    static public final String EXTRA_FILE_COUNT = "virtuoso_file_count";
    /*
     * Extra key in client service comm intent containing file id in queue
     */
    static public final String EXTRA_FILE_ID = "virtuoso_file_id";
    /*
     * Extra key in client service comm intent containing file uuid
     */
    static public final String EXTRA_FILE_UUID = "virtuoso_file_uuid";
    /*
     * Extra key in client service comm intent containing result of a deletion
     */
    static public final String EXTRA_FILE_DELETE_RESULT = "file_delete_result";
    /*
     * Extra key in client service comm intent containing reason for deletion
     */
    static public final String EXTRA_FILE_DELETE_REASON = "delete_reason";
    /*
     * Extra key in client service comm intent containing array of deleted assets
     */
    static public final String EXTRA_DELETE_ASSET_ARRAY = "delete_asset_arr";
    /*
     * Extra key in client service comm intent containing deleted asset
     */
    static public final String EXTRA_DELETE_ASSET = "delete_asset";
    
    /*
     * Extra key in client service comm intent containing license key value.
     */
    public static final String EXTRA_LICENSE_KEY = "license_key";
    /*
     * Extra key in client service comm intent containing license signature.
     */
	public static final String EXTRA_LICENSE_SIG = "license_signature";
	
	/*
	 * Extra key for the download enabled state
	 */
	public static final String EXTRA_DOWNLOAD_ENABLED = "download_enabled";
	
	/*
	 * Key for boolean value indicating whether a remote wipe was remote
	 */
	public static final String EXTRA_REMOTE = "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote";
	
	//  SDK Service Communication fields for backplane
	/**
	 * key for array of backplane devices in a data exchange between service and client
	 */
    public static final String EXTRA_BACKPLANE_DEVICE_ARRAY = "backplane_device_array";
    /**
     * key for a backplane device in a data exchange between service and client
     */
    public static final String EXTRA_BACKPLANE_DEVICE = "backplane_device";
    /**
     * key for array of backplane device settings in a data exchange between service and client
     */
    public static final String EXTRA_BACKPLANE_DEVICE_DATA_ARRAY = "backplane_device_data_array";
    /**
     * key for a backplane device settings in a data exchange between service and client
     */
    public static final String EXTRA_BACKPLANE_DEVICE_DATA = "backplane_device_data";
    public static final String EXTRA_ROOT_KEYSTORE_DIR = "root_keystore_dir_path";
    /**
     * key for setting flags
     */
    public static final String EXTRA_SETTING_FLAGS_CHANGED = "flags";

    /**
     * key for an engine status value
     */
    public static final String EXTRA_ENGINE_STATUS = "engineStatus";
    public static final String EXTRA_NICK_NAME = "nickname";
    public static final String EXTRA_EXTERNAL_DEVICE_ID = "external_device_id";

    /*
     * service scheduled sync keys
     */
    /**
     * key to send the backplane a force sync request
     */
    public static final String EXTRA_FORCE_BACKPLANE_SYNC = "force_backplane_sync";
    /**
     * key for a reminder backplane sync
     */
    public static final String EXTRA_REMINDER_BACKPLANE_SYNC = "reminder_backplane_sync";

    //! key to a boolean value if intent is for parsing
    public static final String EXTRA_PARSING = "manifest_parsing";
    public static final String EXTRA_TO_PARSE = "asset_params";

    /**
     * Default progress update intervals
     */
    public final static long DEFAULT_PROGRESS_UPDATE_TIME_INTERVAL = 3000; // once per 3 seconds
    public final static int DEFAULT_PROGRESS_UPDATE_PERCENT_INTERVAL = 1;  // percent change
    
    /** Number of segments to download before sending a notification. */
    public final static int DEFAULT_SEGMENT_NOTIFICATION_RATE = 10;
    
    /**
     * The default maximum number of non concurrent downloads.
     */
    final public static int DEFAULT_MAX_NON_CONCURRENT_DOWNLOAD = 8;
    
    /**
     * Reference class for maths with double values.  contains compare methods which deal with the inaccuracies which can happen with floating point mathematics.
     *
     */
    public static class DoubleCompare {
        private DoubleCompare() {}
        public static final double EPSILON =  0.00001;
        /**
         * Uses an absolute tolerance of 0.00001, not a relative one. For example, 1.000005 equals
         * 1.0.
         */
        public static boolean equals(double first, double second) {
        	if (first == second) return true;
        	return (Math.abs(first-second) < EPSILON);
        }
        public static boolean equals(double first, double second, double test) {
        	if (first == second) return true;
        	return (Math.abs(first-second) < test);
        }
        public static boolean greaterThan(double first, double second) {
        	return greaterThan(first, second, EPSILON);
        }
        public static boolean greaterThan(double first, double second, double test) {
        	// Strict: the gap must exceed the tolerance. So 1.000005 is neither greater nor less
        	// than 1.0, only equal.
        	return ((first-second) > test);
        }
        public static boolean lessThan(double first, double second) {
        	return lessThan(first, second, EPSILON);
        }
        public static boolean lessThan(double first, double second, double test) {
        	return ((second-first) > test);
        }
        
    }

    final public static class FileHelpers {
        private FileHelpers() {}
        /**
         * False for folders, empty paths and paths that cannot be checked because of a
         * SecurityException.
         */
        public static boolean fileExists(String file) {
        	if (TextUtils.isEmpty(file)) return false;
        	boolean exists = false;
        	try {
	        	File fileDescriptor = new File(file);
	        	exists = fileDescriptor.exists();
	        	if (exists) {
	        		exists = !fileDescriptor.isDirectory(); 
	        	}
        	} catch (SecurityException ss) {
        		if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        			CnCLogger.Log.d("This exception was caught and handled gracefully and is logged only for tracking.", ss);
        		exists = false;
        	}
        	return exists;
        }

        /**
         * Returns the size in bytes of the file passed as a parameter
         * @param filePath The absolute path to the file
         * @return File size (0 if not found to exist)
         */
        public static long getFileSize(String filePath) {
            if (null == filePath || filePath.length() == 0) return 0;
            return getFileSize(new File(filePath));
        }

        /**
         * Returns the size in bytes of the file passed as a parameter
         * @param f A {@link java.io.File} object
         * @return File size (0 if not found to exist)
         */
        public static long getFileSize(File f) {
            // A missing file gives 0, the same as an empty file.
            if (!f.exists())
                return 0;
            return f.length();
        }
    }
    
    /**
     * Bearer action for data usage
     */
    public static final class BearerAction {
    	private BearerAction() {}
    	public final static int UPLOAD = 0;
    	public final static int DOWNLOAD = 1;
    }
    
    public static final class FileAction {
    	private FileAction() {}
    	public final static int ADD = 0;
    	public final static int ADD_TO_COLLECTION = 1;
    	public final static int MOVE = 2;
    	public final static int REMOVE = 3;
    	public final static int LIST_QUEUED = 4;
    	public final static int LIST_DOWNLOADED = 5;
    	public final static int LIST_ALL = 6;
    	public final static int REMOVE_ALL_FROM_QUEUE = 7;
        public final static int REMOVE_ALL = 8;
        public final static int EXPIRE = 9;
        public final static int UPDATE = 10;
	}
    
    /**
     * Feature flags.
     */
    public final static class Feature {
    	private Feature() {};
    	
    	/**
    	 * Single-bit values so features can be combined with OR. NONE is the empty set.
    	 */
    	public final static int NONE = 0;
    	public final static int BLOCK_QUEUE_ON_ERROR = 1;
        public final static int DISABLE_BACKPLANE = 2;
        public final static int INTERNAL_ENABLE_BACKPLANE = 4;
    }
    
    //List of responses for communicating with the Subscriptions server
    public final static class SubscriptionsResponseCode {
    	private SubscriptionsResponseCode() {}
    	
    	public static final int INVALID_EVENT_SYNTAX = -9;
    	public static final int NOSUCH_EVENT = -8;
    	public static final int INVALID_DEVICE_SETTINGS = -7;
    	public static final int DEVICE_DOWNLOAD_LIMIT_REACHED = -6;
    	public static final int UNREGISTERED_DEVICE = -5;
    	public static final int DEVICE_EXISTS = -4;
    	public static final int INVALID_CREDENTIALS = -3;
    	public static final int INVALID_REQUEST = -2;
    	public static final int INTERNAL_ERROR = -1;
    	public static final int SUCCESS = 0;
    	public static final int API_FAILURE = 1;
    	public static final int INVALID_RESPONSE_CODE = -10000;
    	
    }

    /**
     * List of response codes communicating with the backplane server. 
     */
    public final static class BackplaneResponseCode {
    	private BackplaneResponseCode() {}
    	
    	public static final int MAXIMUM_LIMIT_REACHED = -11;
    	public static final int INVALID_EVENT_SYNTAX = -9; 
    	public static final int NOSUCH_EVENT = -8; 
    	public static final int INVALID_DEVICE_SETTINGS = -7;
    	public static final int DEVICE_DOWNLOAD_LIMIT_REACHED = -6;
    	public static final int UNREGISTERED_DEVICE = -5;
    	public static final int DEVICE_EXISTS = -4;
    	public static final int INVALID_CREDENTIALS = -3; 
    	public static final int INVALID_REQUEST = -2;
    	public static final int INTERNAL_ERROR = -1;
    	public static final int SUCCESS = 0;
    	public static final int API_FAILURE = 1;
    	public static final int INVALID_LICENSE = 5;
    	public static final int INVALID_RESPONSE_CODE = -10000;

        public static final int DOWNLOAD_DENIED_ACCOUNT = -61;
        public static final int DOWNLOAD_DENIED_ASSET = -62;
        public static final int DOWNLOAD_DENIED_EXTERNAL_POLICY_FAIL = -63;
        public static final int DOWNLOAD_DENIED_COPIES_PER_ASSET = -64;
        public static final int DOWNLOAD_DENIED_EXTERNAL_POLICY = -300;
        public static final int DOWNLOAD_DENIED_MAX_PER_DEVICE = -301;
    }
    
    /**
     * An implementation of AtomicDouble using AtomicLong as backing storage.
     *
     */
    public static class AtomicDouble extends Number implements Serializable {
		/**
		 * Stores the double's raw bits in an AtomicLong so the value can be updated lock-free.
		 */
		private static final long serialVersionUID = 3237917533316037535L;
		private AtomicLong bits;

        public AtomicDouble(double initialValue) {
            this(Double.doubleToRawLongBits(initialValue));
        }

        public AtomicDouble() {
           this(0.0d);
        }
        
     	/**
     	 * An int or long argument picks this constructor and is taken as raw bits, not as a
     	 * number. new AtomicDouble(1) does not hold 1.0.
     	 */
     	public AtomicDouble(long bits) {
     		this.bits = new AtomicLong(bits);
     	}

        public final double get() {
            return Double.longBitsToDouble(bits.get());
        }

        public final void set(double newValue) {
        	bits.set(Double.doubleToRawLongBits(newValue));
        }

        public final void setRawLongBits(long rawLongBits) {
            bits.set(rawLongBits);
        }

        public final double getAndSet(double newValue) {
            long next = Double.doubleToRawLongBits(newValue);
            return Double.longBitsToDouble(bits.getAndSet(next));
        }

        public final boolean compareAndSet(double expect, double update) {
            // Compares bit patterns, so 0.0 and -0.0 do not match. A NaN matches only the same NaN
            // bits.
            return bits.compareAndSet(Double.doubleToRawLongBits(expect),
                                      Double.doubleToRawLongBits(update));
        }

        public final boolean weakCompareAndSet(long expect, long update) {
            return bits.weakCompareAndSet(Double.doubleToRawLongBits(expect),
                                      Double.doubleToRawLongBits(update));
        }

        public final double getAndIncrement() {
            // Retries the compare-and-set until no other thread changed the value in between.
            while (true) {
                double current = get();
                double next = current + 1.0;
                if (compareAndSet(current, next))
                    return current;
            }
        }

        public final double getAndDecrement() {
            while (true) {
                double current = get();
                double next = current - 1.0;
                if (compareAndSet(current, next))
                    return current;
            }
        }

        public final double getAndAdd(double delta) {
            while (true) {
                double current = get();
                double next = current + delta;
                if (compareAndSet(current, next))
                    return current;
            }
        }

        public final double incrementAndGet() {
            for (;;) {
                double current = get();
                double next = current + 1.0;
                if (compareAndSet(current, next))
                    return next;
            }
        }

        public final double decrementAndGet() {
            for (;;) {
                double current = get();
                double next = current - 1.0;
                if (compareAndSet(current, next))
                    return next;
            }
        }

        public final double addAndGet(double delta) {
            for (;;) {
                double current = get();
                double next = current + delta;
                if (compareAndSet(current, next))
                    return next;
            }
        }
        
        
        public final double compareSetGet(double expect, double update) {
        	// Returns the current value whether or not the swap happened. Compare the result with
        	// update to learn which.
        	bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
        	return get();
        }
        
        public final double setAndGet(double newValue) {
        	while (!compareAndSet(get(), newValue));
        	return newValue;
        }

        @Override
        public String toString() {
            return Double.toString(get());
        }

        @Override
        public int intValue() {
            return (int)get();
        }

        @Override
        public long longValue() {
            return (long)get();
        }
        
        public long rawLongBits() {
        	return bits.get();
        }

        @Override
        public float floatValue() {
            return (float)get();
        }

        @Override
        public double doubleValue() {
            return get();
        }
	}

    /**
     * Log levels mapped to java.util.logging levels, each carrying an android log priority.
     */
    public static final class CnCLogLevel extends Level {
        /**
         * The first value is the java.util.logging level and the second the Android priority, 2 to
         * 7 for VERBOSE to ASSERT. DEBUG uses CONFIG (700), so FINE and FINER also map to DEBUG.
         */
        public static final CnCLogLevel VERBOSE = new CnCLogLevel("VERBOSE", Level.FINEST.intValue(), 2);
        public static final CnCLogLevel DEBUG = new CnCLogLevel("DEBUG", Level.CONFIG.intValue(), 3);
        public static final CnCLogLevel INFO = new CnCLogLevel("INFO", Level.INFO.intValue(), 4);
        public static final CnCLogLevel WARN = new CnCLogLevel("WARN", Level.WARNING.intValue(), 5);
        public static final CnCLogLevel ERROR = new CnCLogLevel("ERROR", Level.SEVERE.intValue(), 6);
        /**
         * 1100, between SEVERE (1000) and ALWAYS.
         */
        public static final CnCLogLevel ASSERT = new CnCLogLevel("ASSERT", Level.SEVERE.intValue() + 100, 7);
        /**
         * One below Integer.MAX_VALUE, so it ranks above every level except OFF.
         */
        public static final CnCLogLevel ALWAYS = new CnCLogLevel("ALWAYS", 2147483646, 0);
        public static final CnCLogLevel OFF = new CnCLogLevel("OFF", Level.OFF.intValue(), 0);
        /**
         * Transient, so a deserialized level has priority 0 and androidValue falls back to 5.
         */
        private transient int androidPriority = 0;

        CnCLogLevel(String name, int value, int androidPriority) {
            super(name, value);
            this.androidPriority = androidPriority;
        }

        /**
         * Returns the raw priority with no fallback, so ALWAYS and OFF give 0 here.
         */
        public static final int androidLevel(Level level) {
            return fromInt(level.intValue()).androidPriority;
        }

        public static final CnCLogLevel fromLevel(Level level) {
            return fromInt(level.intValue());
        }

        /**
         * Values fall into the first level at or above them. For example, 750 maps to INFO and 950
         * to ERROR.
         */
        public static final CnCLogLevel fromInt(int value) {
            if (value <= VERBOSE.intValue()) {
                return VERBOSE;
            }
            if (value <= DEBUG.intValue()) {
                return DEBUG;
            }
            if (value <= INFO.intValue()) {
                return INFO;
            }
            if (value <= WARN.intValue()) {
                return WARN;
            }
            if (value <= ERROR.intValue()) {
                return ERROR;
            }
            if (value <= ASSERT.intValue()) {
                return ASSERT;
            }
            // Only the exact OFF value maps to OFF. Anything else above ASSERT maps to ALWAYS.
            if (value == OFF.intValue()) {
                return OFF;
            }
            return ALWAYS;
        }

        // falls back to the warn priority when none is set
        public final int androidValue() {
            // ALWAYS and OFF carry priority 0 and so log at 5.
            if (androidPriority > 0) {
                return androidPriority;
            }
            return 5;
        }
    }
    
    public static final class VirtuosoPushMessaging {
    	private VirtuosoPushMessaging() {};
    	
    	public static final String PUSH_SERVICE_TYPE = "push_service_type";
    	public static final String EXTRA_SUBSCRIPTION_SYNC = "subscription_sync";
    	public static final String EXTRA_ANALYTICS_SYNC = "analytics_sync";
    	public static final String EXTRA_DOWNLOAD_AVAILABLE = "download_available";
	}

    public static final class DeviceUidUtils {
    	private DeviceUidUtils() {}
    	
    	private static final String VIRTUOSO_UUID_KEY = "virtuoso_device_uuid_key";
    	private static final String FAILSAFE_ANDROID_ID = "9774d56d682e549c";
    	
    	/**
    	 * Returns the stored id only. This may be null before getOrSetUid has run.
    	 */
    	public static String getUid(Context aContext) {
    		return readStoredUid(aContext);
    	}
    	
    	/**
    	 * The stored id wins. Otherwise the platform ANDROID_ID is used, and a random UUID when
    	 * that is unusable. The chosen id is stored so later calls return the same value.
    	 */
    	public static String getOrSetUid(Context aContext) {
    		String uid = readStoredUid(aContext);
    		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO)) {
    			CnCLogger.Log.i("Stored uid is: " + uid);
    		}
            if (TextUtils.isEmpty(uid)) {
            	uid = readAndroidId(aContext);
            	if (TextUtils.isEmpty(uid)) {
            		uid = generateFailsafeId();
            	}
            	// Stored only when newly chosen, so an existing id is never replaced.
            	storeUid(aContext, uid);
            }
    		return uid;
    	}
    	
    	// private
    	private static String readAndroidId(final Context aContext) {
    		String id = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);

    		// An empty id, or one equal to FAILSAFE_ANDROID_ID, is discarded so a generated id is
    		// used instead.
    		if (TextUtils.isEmpty(id) || id.equals(FAILSAFE_ANDROID_ID)) {
    			// unusable id, a failsafe id is generated instead
    			CnCLogger.Log.w("Problem with manufacturer's Android ID: " + id);
                id = null;
    		}
    		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO)) {
            	CnCLogger.Log.i("getAndroidId(): android id is: "+id);
    		}
    		return id;
    	}
    	
        private static String generateFailsafeId() {
        	String uuid = UUID.randomUUID().toString();
        	if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO)) {
	   	        CnCLogger.Log.i("getAndroidId(): client produced failsafe ID of: "+uuid);
        	}
	        return uuid;
        }
        
        
    	private static String readStoredUid(Context aContext) {
    		return PreferenceManager.getDefaultSharedPreferences(aContext).getString(VIRTUOSO_UUID_KEY, null);
    	}
    	
    	private static void storeUid(Context aContext, String androidId) {
    		// commit writes synchronously, so the id is on disk before this returns.
    		PreferenceManager.getDefaultSharedPreferences(aContext).edit().putString(VIRTUOSO_UUID_KEY, androidId).commit();
    	}
    }

    /*
     * Single looper thread used for posting one-off tasks.
     */
    private static class LooperThread extends Thread {

        /**
         * Set on the looper thread inside run. It stays null until the looper is prepared, and
         * callers wait on the condition for it.
         */
        private Handler handler;
        private CnCReentrantLock lock;
        private CnCReentrantLock.AwaitableCondition condition;
        /**
         * Guards start so the thread is started once. A second Thread.start would throw
         * IllegalThreadStateException.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);

        private static class LooperThreadHolder {
            /**
             * Holder idiom: the instance is created when the holder class is first used, and class
             * loading makes that creation happen once.
             */
            static final LooperThread instance = new LooperThread();
        }

        /**
         * The condition is complete only once the handler exists, so await returns only after run
         * has built it.
         */
        private LooperThread() {
            super();
            lock = new CnCReentrantLock();
            // if the looper is not done yet, then the handler will be null
            condition = lock.newCondition(new CnCReentrantLock.Predicate() {
                @Override
                public boolean complete(Object object) {
                    return handler != null;
                }
            });
        }

        private void lockThread() {
            lock.lock();
        }

        private void unlockThread() {
            lock.unlock();
        }

        /**
         * Takes the lock before starting so the signal from run cannot fire between start and
         * await and be missed.
         */
        private void startAndWait() {
            try {
                lockThread();
                start();
                // Waits until the handler is non-null. An interrupt ends the wait early, and the
                // post that follows may then find no handler.
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                unlockThread();
            }
        }

        private boolean postRunnable(Runnable runnable) {
            return handler.post(runnable);
        }

        /**
         * Posts to the shared looper, starting it and waiting for its handler first when needed.
         */
        static public void post(Runnable runnable) {
            final LooperThread thread = LooperThreadHolder.instance;
            // A null handler means the looper is not ready yet, so the caller blocks until it is.
            if (thread.handler == null) {
                thread.startAndWait();
            }
            thread.postRunnable(runnable);
        }

        static void postDelayed(Runnable runnable, long delayMillis) {
            final LooperThread thread = LooperThreadHolder.instance;
            if (thread.handler == null) {
                thread.startAndWait();
            }
            thread.handler.postDelayed(runnable, delayMillis);
        }


        @Override
        public void run() {
            try {
                // Looper.prepare must run before the Handler is built, because a Handler made with
                // no arguments binds to the current thread's looper.
                Looper.prepare();

                try {
                    lockThread();
                    // Created under the lock, so a thread waiting in startAndWait sees the handler
                    // once it is woken.
                    handler = new Handler();
                } finally {
                    // Signals in the finally block so waiters are released even if building the
                    // Handler throws.
                    condition.signalAll();
                    unlockThread();
                }
                // Blocks for the life of the thread and runs every posted task in order, one at a
                // time.
                Looper.loop();
            } catch (Throwable e) {
                CnCLogger.Log.e("Looper died", e);
            }
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("Looper finished");
            }
        }

        @Override
        public synchronized void start() {
            // Makes start idempotent; only the first call actually starts the thread.
            if (started.compareAndSet(false, true)) {
                super.start();
            }
        }
    }

    public static final class LicenseValues {
        /**
         * Fields start at -1 or null, meaning not yet filled in by verify.
         */
        private String version = null;
        private long expiryDate = -1;
        private long expiryDays = -1;
        private int error = -1;
        private final Common.LicenseError licenseState;
        /**
         * The license state is bound to this object at construction and rebound on each setError,
         * so it always reflects the latest error code.
         */
        LicenseValues() {
            licenseState = new Common.LicenseError();
            licenseState.setError(this);
        }
        
        LicenseValues setVersion(String arg) { version = arg; return this; }
        LicenseValues setExpiryDate(long arg) { expiryDate = arg; return this; }
        LicenseValues setExpiryDays(long arg) { expiryDays = arg; return this; }
        /**
         * Changing the error must go through this setter so the license state follows it.
         */
        LicenseValues setError(int arg) { error = arg; licenseState.setError(this); return this; }


        public int getError() { return error; }
        public Common.LicenseError getLicenseState() { return licenseState; }
        public String getVersion() { return version; }
        public long getExpiryDate() { return expiryDate; }
        public long getExpiryDays() { return expiryDays; } 
    }
    
    public static final class LicenseVerifier {
        private final IInternalBackplaneSettings backplaneSettings;
        private final IRegistryInstance registry;
    	private final IVirtuosoClock clock;

        /**
         * The settings, registry and clock are taken from the DI helper once, when the verifier is
         * built. The clock is reloaded again on each check in verify.
         */
        public LicenseVerifier() {
            VirtuosoDIAssetHelper diHelper = CommonUtil.getDIAssetHelper();
            backplaneSettings = diHelper.getBackplaneSettings();
            registry = diHelper.getRegistryInstance();
            clock = diHelper.getClock().reloadIfNeeded();
    	}

        /**
         * Reads the install time in seconds from the "ids" registry entry, stored as
         * "<seconds>:<hex hash>". Returns -1 when the entry is empty, lacks exactly one colon,
         * fails the hash check, or the seconds are not a number.
         */
        private long installDateFromIds() {
            String ids = registry.get("ids");

            if (TextUtils.isEmpty(ids)) return -1;

            // A value with no colon or with more than one colon is rejected here, before any
            // hashing.
            String[] result = ids.split(":");
            if (result.length != 2 ) {
                return -1;
            }

            // check the stored hash of the install time
            String initString = result[0] + "briridor" + result[0];
            // If SHA-256 is unavailable the expected hash stays "0", so only a stored hash of "0"
            // would match.
            String timeCheck = "0";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.reset();
                // The hash is the SHA-256 of the seconds text, a fixed marker and the seconds text
                // again, written as unsigned hex. BigInteger.toString(16) drops leading zeros, so
                // whatever writes the entry must format it the same way or the match fails.
                timeCheck = new BigInteger(1,md.digest(initString.getBytes())).toString(16);
            } catch (NoSuchAlgorithmException e) {
                CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids validation");
            }
            // The time is parsed only after the hash matches, so an entry edited by hand without
            // updating its hash reads as -1.
            if (!result[1].equals(timeCheck)) {
                return -1;
            }

            long retValue = -1;
            try {
                // The value is parsed as a long, so the stored seconds must be plain decimal
                // digits with no sign or spaces.
                retValue = Long.parseLong(result[0]);
            } catch (NumberFormatException e) {
                CnCLogger.Log.e("Caught NumberFormatException whilst retrieving ids");
            }
            return retValue;

        }
        /**
         * A snapshot of the install date and whether it passed the hash check.
         */
        public class InstallDateValues  {
            public boolean verified = false;
            public long installDate = 0;
            /**
             * The argument is not read. The date is looked up again, and verified is true only for
             * a positive install time.
             */
            private InstallDateValues(long unused) {
                long temp = installDateFromIds();
                installDate = temp;
                verified = temp > 0;
            }
        }
        public InstallDateValues installDatevalues() {
            return new InstallDateValues(installDateFromIds());
        }

    	/**
    	 * Runs the license checks in a fixed order and returns at the first failure. Codes: 4 no
    	 * key or signature, 3 no public or private key, 1 signature mismatch, 2 exception while
    	 * signing, 5 unreadable license JSON, 6 SDK version above max_sdk, 10 untrusted clock, 7
    	 * past expire_date, 9 install date unreadable, 8 expired relative to install date, 0
    	 * valid. The returned LicenseValues always has an error set, so its license state matches
    	 * the code.
    	 */
    	public LicenseValues verify() {
            LicenseValues values = new LicenseValues();
            final String key = backplaneSettings.getLicenseKey();
            final String sig = backplaneSettings.getLicenseSignature();

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(sig)) {
                final String pub = backplaneSettings.getPublicKey();
                final String priv = backplaneSettings.getPrivateKey();
                if (pub != null && priv != null) {
                   // The signed text is the license key followed by the public key, in that order.
                   // Swapping them or adding a separator changes the HMAC, and every stored
                   // signature would then fail with code 1.
                   final String combined = key + pub;
                    try {
                        // The HMAC uses the private key as the secret over the NO_WRAP Base64 of
                        // the combined text. The result is lowercase hex and must equal the stored
                        // signature exactly, so case and line breaks matter.
                        String testSig = CommonUtil.encodeHmacSHA256(priv, Base64.encodeToString(combined.getBytes(), Base64.NO_WRAP));
                        if (!testSig.equals(sig)) {
                            // signature mismatch
                            return values.setError(1);
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.e("Caught " + e.getClass().getSimpleName() + " during license validation");

                        return values.setError(2);
                    }

                    // The license key is itself NO_WRAP Base64 of a JSON object. It must hold
                    // max_sdk, expire_date and expire_days, and a missing field throws
                    // JSONException, which gives code 5.
                    String decodedValue = new String(Base64.decode(key, Base64.NO_WRAP));
                    final String maxsdk;
                    final long expire_date;
                    final long expire_days;
                    try {
                        final JSONObject parsed = new JSONObject(decodedValue);
                        maxsdk = parsed.getString("max_sdk");
                        expire_date =  parsed.getLong("expire_date");
                        expire_days =  parsed.getLong("expire_days");
                        values.setVersion(maxsdk);
                        values.setExpiryDate(expire_date);
                        values.setExpiryDays(expire_days);

                        // A max_sdk of "0.0" means no version limit, and the version checks are
                        // skipped entirely.
                        if (!maxsdk.equals("0.0")) {
                            // compare to VirtuosoSDK.VERSION
                            String[] sdkVerParts = VirtuosoSDK.VERSION.split("\\.");
                            String[] allowedParts = maxsdk.split("\\.");

                            // This block and the next one only log the comparison. The pass or
                            // fail decision for the version is made in the block further down.
                            if (allowedParts.length >= 1 && sdkVerParts.length >= 1) {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Has Major. allowed: " + allowedParts[0] + " current " + sdkVerParts[0]);
                                }

                                if (allowedParts[0].compareTo(sdkVerParts[0]) < 0) {
                                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Allowed Major is Less");
                                    }
                                } else {
                                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Allowed Major OK");
                                    }
                                }
                            }

                            if (allowedParts.length >= 2 && sdkVerParts.length >= 2) {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Has Minor. allowed: " + allowedParts[1] + " current " + sdkVerParts[1]);
                                }
                                if (allowedParts[1].compareTo(sdkVerParts[1]) < 0) {
                                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Allowed Minor is Less");
                                    }
                                } else {
                                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Allowed Minor OK");
                                    }
                                }
                            }

                            // Version rule as coded: the license fails with 6 when the allowed
                            // major part compares below the current one. When the major part
                            // passes and both strings have a minor part, the license also fails if
                            // the allowed minor compares below the current minor. A string with
                            // only a major part is judged on the major part alone.
                            if ((allowedParts.length < 1) ||
                                    (sdkVerParts.length < 1) ||
                                    (allowedParts[0].compareTo(sdkVerParts[0]) >= 0)) {
                                if (allowedParts.length >= 2 && sdkVerParts.length >= 2) {
                                    if (!(allowedParts[1].compareTo(sdkVerParts[1]) >= 0)) {
                                        CnCLogger.Log.e("License sdk version failed " + maxsdk + " < " +VirtuosoSDK.VERSION);
                                        return values.setError(6);
                                    }
                                }
                            }  else {
                                CnCLogger.Log.e("License sdk version failed " + maxsdk + " < " +VirtuosoSDK.VERSION);
                                return values.setError(6);
                            }
                        }

                        // The clock is checked before any expiry test, so an untrusted clock gives
                        // 10 even for a license that would otherwise have expired.
                        if (!clock.reloadIfNeeded().trusted()) {
                            // clock not trusted
                            return values.setError(10);
                        }

                        // Both expiry checks use this one reading in seconds, so expire_date in
                        // the license must also be in seconds.
                        long currentSecs = clock.reloadIfNeeded().timeInSeconds();
                        // An expire_date of zero or less turns off the fixed-date check.
                        if (expire_date > 0 && currentSecs > expire_date) {
                            // license expired
                            return values.setError(7);
                        }

                        // An expire_days of zero or less turns off the install-relative check. For
                        // example, 30 days gives 30 * 86,400 = 2,592,000 seconds. The license
                        // fails with 8 once the current time minus 2,592,000 is later than the
                        // install time.
                        if (expire_days > 0 ) {
                            final long fixedExpiry =
                                    expire_days * 24 * 60 * 60; // expire_days * 1 day in seconds

                            // The install date comes from the "ids" registry entry. Any value
                            // below zero, including a failed hash match, gives code 9 rather than
                            // 8.
                            long installDate = installDateFromIds();

                            if (installDate < 0) {
                                // install id invalid
                                return values.setError(9);
                            } else if ((currentSecs - fixedExpiry) > installDate) {
                                // expired relative to install date
                                return values.setError(8);
                            }
                        }
                    } catch (JSONException e) {
                        // corrupted license data
                        return values.setError(5);
                    }
                    // Reached only when every check above has passed.
                    return values.setError(0);
                } else {
                    // keys missing
                    return values.setError(3);
                }
            } else {
                // no credentials
                return values.setError(4);
            }
        }
    }
}

package com.briridor.virtuososdk.interfaces.toolkit;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.briridor.virtuoso.net.security.VSClientExtension;
import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.R;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.INetworkCapabilities;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalQueue;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.service.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URL;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class contains utility functionality for moving data in and out of the SDK cache.
 */
public class VirtuosoContentBox {
    
    public static Context iApplicationContext;
    
    VirtuosoContextComponent mVirtuosoContextComponent;
    
    @Inject
    IRegistryInstance iRegistry;
    
    @Inject
    Backplane iBackplane;
    
    @Inject
    IVirtuosoClock iClock;
    
    @Inject
    IEventInstance iEventInstance;
    
    @Inject
    IInternalSettings iSettings;
    
    @Inject
    @Named("AppAuthority")
    String iCurrentAuthority;
    
    @Inject
    ClientStorageInfo iClientStorageInfo;
    
    @Inject
    IInternalAssetManager mAssetManager;
    
    @Inject
    IPushTokenManager mPushManager;
    
    private ClientMessageReceivedHandler iApiReceiver;
    private VirtuosoQueueContentObserver mQueueContentObserver;

    private VSClientExtension mVirtuosoSecurity = null;
    private String mKeyStoreRoot; //will set async

    private final Object iBackplaneLock = new Object();
    private final Object iSubscriptionsLock = new Object();
    private final Object iEngineLock = new Object();
    private final Object iQueueLock = new Object();
    private final Object iConnectivityLock = new Object();

    /**
     * Copy-on-write lists let dispatch loops iterate over a snapshot. The per-list locks order
     * add, remove and clear against the locked dispatch loops.
     */
    private List<Observers.IQueueObserver> iQueueObservers = new CopyOnWriteArrayList<Observers.IQueueObserver>();
    private List<Observers.IEngineObserver> iEngineObservers = new CopyOnWriteArrayList<Observers.IEngineObserver>();
    private List<Observers.IBackplaneObserver> iBackplaneObservers = new CopyOnWriteArrayList<Observers.IBackplaneObserver>();
    private List<Observers.ISubscriptionObserver> iSubscriptionsObservers = new CopyOnWriteArrayList<Observers.ISubscriptionObserver>();
    private List<Observers.IConnectivityObserver> iConnectivityObservers = new CopyOnWriteArrayList<Observers.IConnectivityObserver>();
    
    /**
     * This is -1 until the first ENGINE_STATUS_UPDATE arrives. It is static and outlives any
     * single instance.
     */
    private static int mEngineStatus = -1;

    @Inject
    IConnectivityMonitor mConnectivityMonitor;
    
    @Inject
    IBatteryMonitor iBatteryMonitor;
    
    private static boolean HlsProxyServiceSupported = false;
    private static HttpProxyServiceImpl HttpProxyService = null;

    private static final BroadcastReceiverMessageHandler ClientMessageHandler = new BroadcastReceiverMessageHandler();

    /**
     * Listens for changes to the time and time zone.
     */
    public static final class SystemBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if (action == null) {
                CnCLogger.Log.e("VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }

            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("VirtuosoService-SystemApiReceiver got action ["+action+"]");
                }
                // This receiver can run before any VirtuosoContentBox exists in the process, so
                // the application context is set here before the DI helper is used.
                if (CommonUtil.getApplicationContext() == null) {
                    CommonUtil.setApplicationContext(context.getApplicationContext());
                }
                //notify the clock
                CommonUtil.getDIAssetHelper().getClock().timeChanged();
            }
        }
    }

    /**
     *
     * @param aContext your application context
     */
    public VirtuosoContentBox(Context aContext) {
        Log.w("cncsdk.init", "VirtuosoSDK version: " + aContext.getString(R.string.release_full_version) + " build date: " + aContext.getString(R.string.release_build_date));
        if (aContext == null) {
            CnCLogger.Log.e("context invalid");
            throw new IllegalArgumentException("Context is invalid");
        }

        // Static: the most recently constructed instance sets the context used by the static proxy
        // helpers and the receivers.
        iApplicationContext = aContext.getApplicationContext();
        
        CommonUtil.setApplicationContext(iApplicationContext);
        mVirtuosoContextComponent = CommonUtil.getDIContextComponent();
        mVirtuosoContextComponent.inject(this);

        // feature flag bits: 1 = block on error, 2 = backplane disabled
        int startupFeatureFlags = 0;
        boolean isBackplaneDisabled = false;
        try {
            CommonUtil.ManifestSettingsHelper settings = CommonUtil.getSettingsHelper();
            HlsProxyServiceSupported = settings.httpProxyEnabled;
            if (settings.blockOnErrorEnabled) {
                startupFeatureFlags |= 1;
            }
            isBackplaneDisabled = settings.bpDisabled;
            if (isBackplaneDisabled) {
                startupFeatureFlags |= 2;
            }
        } catch (Exception e) {
            // Any failure reading the manifest settings aborts construction.
            throw new RuntimeException("cannot retrieve authority", e);
        }

        // The authority is injected. An empty value means the manifest metadata is missing.
        if (TextUtils.isEmpty(iCurrentAuthority)) {
            throw new RuntimeException("cannot retrieve authority. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        final int startupFlags = startupFeatureFlags;
        iRegistry.addObserver(new IRegistryInstance.RegistryLoadedObserver() {
            @Override
            public void registryLoaded() {
                mKeyStoreRoot = CommonUtil.Directory.createKeyStoreRoot(iApplicationContext, iSettings.getDestinationPath(),iSettings.destinationPathIsAbsolute());
                String basePath = iRegistry.GetRegistryBaseDestinationPath(iApplicationContext, iSettings);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Base Destination Path set to " + basePath);
                }
                //persist keystore root if not stored yet
                if (TextUtils.isEmpty(iRegistry.get("root_keystore_dir_path"))) {
                    iRegistry.set("root_keystore_dir_path", mKeyStoreRoot);
                }
                //set startup feature flags
                if (TextUtils.isEmpty(iRegistry.get("sdkfeatureflags"))) {
                    // On first launch nothing is stored yet, so the manifest flags are persisted
                    // unchanged.
                    VirtuosoContentBox.this.setFeatureFlag(startupFlags);
                } else {
                    // The stored flags are a decimal int string. The merge runs only when they
                    // differ from the manifest flags, so a matching value is left as it is and
                    // setFeatureFlag is not called.
                    String ffStr = iRegistry.get("sdkfeatureflags");
                    int ff = 0;
                    if (!TextUtils.isEmpty(ffStr)) {
                        ff = Integer.parseInt(ffStr);
                    }
                    if (ff != startupFlags) {
                        int clearFlags = 0;
                        // Bit 2 is cleared when the manifest no longer asks for it but the stored
                        // value has it, or when the stored value carries bits 2 and 4 together.
                        // Bit 1 is cleared only when the manifest dropped it. Stored bits other
                        // than 1 and 2 are never cleared, so bit 4 always survives the merge.
                        if ((startupFlags & 2) == 0 && (ff & 2) > 0 ||
                                ((ff & 2) > 0 && (ff & 4) > 0)) {
                            clearFlags |= 2;
                        }
                        if ((startupFlags & 1) == 0 && (ff & 1) > 0) {
                            clearFlags |= 1;
                        }
                        int setFlags = 0;
                        // When the manifest asks for bit 2 but the stored value has bit 4, bit 2
                        // is held back from the startup flags ORed in below.
                        if ((startupFlags & 2) > 0 && (ff & 4) > 0) {
                            setFlags |= 2;
                        }
                        // Worked: stored 6 with startup 2 gives clear 2 and set 2, so 6 & ~2 = 4,
                        // then 4 | (2 & ~2) = 4. Stored 3 with startup 0 gives 0. Stored 0 with
                        // startup 3 gives 3. Stored 4 with startup 2 stays 4.
                        ff = ff & ~clearFlags;
                        ff = ff | (startupFlags & ~setFlags);
                        setFeatureFlag(ff);
                    }
                }
            }
        });

        // hasStartedService is static, so only the first instance in the process checks for the
        // service and sends the start broadcast. A SEVICE_STARTUP_FAILED message clears it so a
        // later instance tries again.
        if (!hasStartedService) {
            hasStartedService = checkServiceRunning();
            if (!hasStartedService) {
                hasStartedService = true;

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    ComponentName cn = new ComponentName(iApplicationContext, VirtuosoService.class);
                    CnCLogger.Log.d("Component Logging");
                    CnCLogger.Log.d("Component CN "  + cn.getClassName());
                    CnCLogger.Log.d("Component PN "  + cn.getPackageName());
                    CnCLogger.Log.d("Component SCN " + cn.getShortClassName());
                    CnCLogger.Log.d("Component FSS " + cn.flattenToShortString());
                    CnCLogger.Log.d("Component FS "  + cn.flattenToString());
                    CnCLogger.Log.d("Component SS "  + cn.toShortString());
                }
                //Broadcast to the app's service starter class to start VirtuosoService
                CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.START_SERVICE", CommonUtil.appsServiceStarterClass(iApplicationContext));
            }
        }
        iApiReceiver = new ClientMessageReceivedHandler(iCurrentAuthority);
        
        mQueueContentObserver = new VirtuosoQueueContentObserver();
        
        Handler handler = new Handler(Looper.getMainLooper());
        // The launch event is posted on the main looper 15000 ms (15 s) after construction.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Common.Events.appInternalAppLaunchEvent(aContext.getApplicationContext());
            }
        },15000);
    }

    /**
     * Change Feature flags.  Gets the toolkit to set the flags and update any subsystems
     * that need to know about it.
     * @param aFlags the feature flags to persist
     */
    private void setFeatureFlag(int aFlags) {
        //persist
        iRegistry.set("sdkfeatureflags", ""+aFlags);
        // Download enablement is touched only when the saved backplane-disabled state disagrees
        // with bit 2 of the new flags. With bit 2 set, downloads are enabled outright. Without it,
        // they stay enabled only if the authentication status is non-zero and downloads were
        // already enabled.
        if (iBackplane.backplaneSettings().getBackplaneFeatureDisabled() != ((aFlags & 2) == 2)) {
            boolean bpDisabled = ((aFlags & 2) == 2);
            boolean downloadEna = bpDisabled || (iBackplane.backplaneSettings().getAuthenticationStatus() != 0
                    && iBackplane.backplaneSettings().getDownloadEnabled());
            iBackplane.backplaneSettings().setDownloadEnabled(downloadEna).save();
        }
    }

    /**
     * Returns the proxy service base, checking the http proxy if none is available yet.
     *
     * @return the proxy service base, or null if none is available
     */
    public static String getProxyServiceBase() {
        // This returns the value read before the check, so the call that starts the proxy still
        // returns null. Callers need to ask again later.
        String proxy = CommonUtil.getProxy();
        if (proxy == null) {
            checkHttpProxy();
        }
        return proxy;
    }

    /**
     * Registers the message handler with the ClientMessageHandler and the queue content observer. Called from onResume.
     */
    private void registerApiReceiver(){
        
        // Every action here must match, character for character, a string compared in
        // handleMessage, including the SEVICE_STARTUP_FAILED and _SUBSCRIPTIONS spellings. The
        // notification group is built from the bare authority and the rest from the prefix with
        // its trailing dot.
        iApiReceiver.registerIntent(new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_EXPIRED"), 
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ENGINE_STATUS_UPDATE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DESTINATION_PATH_CHANGED"), 
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SETTINGS_ERROR"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ASSET_LICENSE_UPDATE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_UPDATED"), 
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"), 
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.REMOTE_KILL"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DEVICE_UNREGISTRATION"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.DEVICE_REGISTRATION"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"),
                
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_COMPLETE"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_START"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_UPDATE"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOAD_STOPPED"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_DOWNLOADS_PAUSED"),
                new Intent(iApiReceiver.mAuthority + ".NOTIFICATION_MANIFEST_PARSE_FAILED"),
                
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action._SUBSCRIPTIONS"),
                new Intent(iApiReceiver.mActionPrefix + "virtuoso.intent.action.SEVICE_STARTUP_FAILED")

        );

        ClientMessageHandler.registerMessageHandler(iApiReceiver);

        mQueueContentObserver.register();
    }
    
    /**
     * Unregisters the queue content observer and the message handler from the ClientMessageHandler. Called from onPause.
     */
    private void unregisterApiReciever() {
        
        try {
            // Caught so that an onPause with no prior onResume still unregisters the message
            // handler.
            mQueueContentObserver.unregister();

        } catch (Exception e) {
            CnCLogger.Log.w("Exception on unregister co. Was onResume called?",e);
        }

        ClientMessageHandler.unregisterMessageHandler(iApiReceiver);
    }
    
    /**
     * Each list is cleared under the lock its dispatch loop holds, so clearing waits for a running
     * dispatch to finish.
     */
    private void clearObserversAndUnregisterCallbackHandlers() {

        synchronized(iQueueLock){
            iQueueObservers.clear();
        }
        synchronized(iEngineLock){
            iEngineObservers.clear();
        }
        synchronized(iBackplaneLock){
            iBackplaneObservers.clear();
        }
        synchronized(iSubscriptionsLock) {
        	iSubscriptionsObservers.clear();        
        }
        synchronized(iConnectivityLock) {
            iConnectivityObservers.clear();
        }
    }

    /**
     * Adds an Observer that will receive callbacks for changes to the download queue
     * 
     * @param obs The observer object to attach
     */
    private void addQueueObserver(Observers.IQueueObserver obs)
    {
        if (obs == null) {
            return;
        }
        synchronized(iQueueLock){
            // Duplicates are skipped, so an observer is called once per event however often it is
            // added.
            if (!iQueueObservers.contains(obs)) {
                iQueueObservers.add(obs);
            }
        }
    }
    
    /**
     * Adds an Observer that will receive callbacks for changes to the download engine
     * 
     * @param obs The observer object to attach
     */
    private void addEngineObserver(Observers.IEngineObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iEngineLock){
            if (!iEngineObservers.contains(obs)) {
                iEngineObservers.add(obs);
            }
        }
    }
    
    /**
     * Adds an Observer that will receive callbacks for backplane messages.
     * 
     * @param obs The observer object to attach
     */
    private void addBackplaneObserver(Observers.IBackplaneObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iBackplaneLock){
            if (!iBackplaneObservers.contains(obs)) {
                iBackplaneObservers.add(obs);
            }
        }
    }
    
    /**
     * Adds an Observer that will be notified of subscription status changes for subscribe, unsubscribe etc calls
     * 
     * @param obs The observer object to attach
     */
    private void addSubscriptionsObserver(Observers.ISubscriptionObserver obs)
    {
        if (obs == null) {
            return;
        }
        synchronized(iSubscriptionsLock){
            if (!iSubscriptionsObservers.contains(obs)) {
                iSubscriptionsObservers.add(obs);
            }
        }
    }

    /**
     * Adds an {@link com.briridor.virtuososdk.client.Observers.IConnectivityObserver} for network state callbacks.
     *
     * @param obs The observer object to attach
     */
    private void addConnectivityObserver(Observers.IConnectivityObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iConnectivityLock){
            if (!iConnectivityObservers.contains(obs)) {
                iConnectivityObservers.add(obs);
                // The monitor callback is attached when the list goes from empty to one entry.
                // Removing observers does not detach it. Only onPause removes it, after which the
                // next add attaches it again.
                if(iConnectivityObservers.size() == 1){
                    mConnectivityMonitor.addObserver(iConnectivityChangeObserver);
                }
            }

        }
    }

    /**
     * Removes a listener for changes to the Download Queue.
     * 
     * @param obs The observer object to detach
     */
    private void removeQueueObserver(Observers.IQueueObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iQueueLock){
            iQueueObservers.remove(obs);
        }
    }
    
    /**
     * Removes a listener for changes to the Download Engine.
     * 
     * @param obs The observer object to detach
     */
    private void removeEngineObserver(Observers.IEngineObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iEngineLock){
            iEngineObservers.remove(obs);
        }
    }
    
    /**
     * Removes a listener for changes to the Backplane
     * 
     * @param obs The observer object to detach
     */
    private void removeBackplaneObserver(Observers.IBackplaneObserver obs){
        if (obs == null) {
            return;
        }
        synchronized(iBackplaneLock){
            iBackplaneObservers.remove(obs);
        }
    }
    
    /**
     * Removes a Observer that will be notified of subscription status changes for subscribe, unsubscribe etc calls
     * 
     * @param obs The observer object to detach
     */
    private void removeSubscriptionsObserver(Observers.ISubscriptionObserver obs)
    {
        if (obs == null) {
            return;
        }
        synchronized(iSubscriptionsLock){
            iSubscriptionsObservers.remove(obs);
        }
    }
    

    /**
    *  Removes an {@link com.briridor.virtuososdk.client.Observers.IConnectivityObserver} for network state callbacks.
    *
    * @param obs The observer object to detach
    */
    private void removeConnectivityObserver(Observers.IConnectivityObserver obs)
    {
       if (obs == null) {
           return;
       }
       synchronized(iConnectivityLock) {
           iConnectivityObservers.remove(obs);
       }
    }



    /**
     * Take action to clear any user data off the device that was previously stored for a different
     * user.
     */
    private void performUserSwitch() {
        mAssetManager.deleteAll(true);
        // Assets are deleted first. Then the backplane settings are reset with status -2, and the
        // cell quota counter is zeroed.
        iBackplane.backplaneSettings().reset().setAuthenticationStatus(-2).save();
        iRegistry.set("cell_quota_used", "0");
    }

    /**
     * Perform tasks required on device on a key change
     */
    private void performKeySwitch() { 
        iEventInstance.deleteAllEvents();
    }
    
    private boolean checkServiceRunning() {
        try {
            ActivityManager manager = ((ActivityManager)iApplicationContext.getSystemService(Context.ACTIVITY_SERVICE));
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Any running service whose class name ends with "VirtuosoService" counts. On an
                // exception this returns false, so the start broadcast is sent.
                if(info.service.getClassName().endsWith("VirtuosoService")) {
                    return true;
                }
    
            }
        } catch (Exception e) {
            CnCLogger.Log.w("Exception handled while trying to check for service process running: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Synchronized and static so that creating, checking and releasing the shared proxy never
     * interleave. Nothing is created unless the manifest enabled the HTTP proxy.
     */
    private synchronized static void checkHttpProxy() {
        if (HlsProxyServiceSupported) {
            if (HttpProxyService == null) {
                HttpProxyService = new HttpProxyServiceImpl();
            }
            HttpProxyService.checkService(iApplicationContext);
        }
    }

    private synchronized static void releaseHttpProxy() {
        if (HttpProxyService != null) {
            HttpProxyService.release(iApplicationContext);
            HttpProxyService = null;
        }
    }

    private static boolean hasStartedService = false;

    private final class ClientMessageReceivedHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        final String mActionPrefix;
        final String mAuthority;
        
        ClientMessageReceivedHandler(String authority) {
            // Starts with no intents. The full list is registered in registerApiReceiver, called
            // from onResume.
            super(iApplicationContext, ClientMessageReceiver.class, new Intent[0]);
            mActionPrefix = authority + ".";
            mAuthority = authority;
        }
        
        @Override
        public void handleMessage(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                // Both registered groups start with the authority plus a dot, so this check drops
                // only broadcasts for another authority.
                if (!action.startsWith(mActionPrefix)) {
                    CnCLogger.Log.e(ClientMessageReceivedHandler.class.getName(), "invalid broadcast received");
                    return;
                }
                Bundle extras = intent.getExtras();
                // Missing extras become an empty Bundle, so the getInt and getBoolean reads below
                // fall back to 0 and false.
                if (extras == null) {
                    extras = new Bundle();
                }

                String actionS = "";
                boolean hasStopReason = false;
                int stopReason = 0;
                if (action.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_START") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED") ||
                        action.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED") ||
                        action.endsWith(".NOTIFICATION_MANIFEST_PARSE_FAILED")) {
                    if (extras.containsKey("notification_download_stop_reason")) {
                        hasStopReason = true;
                        stopReason = extras.getInt("notification_download_stop_reason");
                    }
                    // Notification actions keep their leading dot. With authority "a.b",
                    // "a.b.NOTIFICATION_DOWNLOAD_START" becomes ".NOTIFICATION_DOWNLOAD_START",
                    // and the comparisons below expect that dot.
                    actionS = action.substring(mAuthority.length());
                } else {
                    // The prefix includes the dot, so "a.b.virtuoso.intent.action.ASSET_DELETED"
                    // becomes "virtuoso.intent.action.ASSET_DELETED".
                    actionS = action.substring(mActionPrefix.length());
                }

                // Settings have changed
                if (actionS.equals("virtuoso.intent.action.SETTING_CHANGED")) {
                    // A zero or negative flags value, which includes a missing key, notifies
                    // nobody.
                    int flags = extras.getInt("flags");
                    if(flags > 0) {
                        synchronized(iEngineLock) {
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                o.settingChanged(flags);
                            }
                        }
                    }
                } else if (actionS.equals("virtuoso.intent.action.SETTINGS_ERROR")) {
                    int flags = extras.getInt("flags");
                    if(flags > 0) {
                        synchronized(iEngineLock) {
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                o.settingsError(flags);
                            }
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action.DESTINATION_PATH_CHANGED")) {
                    //print to logs the new destination path
                    String basePath = iRegistry.GetRegistryBaseDestinationPath(iApplicationContext, iSettings);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Base Destination Path set to " + basePath);
                    }
                    //persist the new keystore root
                    mKeyStoreRoot = CommonUtil.Directory.createKeyStoreRoot(iApplicationContext, iSettings.getDestinationPath(),iSettings.destinationPathIsAbsolute());
                    iRegistry.set("root_keystore_dir_path", mKeyStoreRoot);
                    mVirtuosoSecurity = null;    //the security structure is recreated on demand with the new keystore root

                } else if(actionS.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
                    int flags = extras.getInt("flags");
                    // Given flags > 0, this passes when any of the low eight bits is set. A value
                    // carrying only higher bits, such as 0x100, notifies nobody, while 0x101 is
                    // delivered with all its bits.
                    if(flags > 0 && (
                            (flags & 0x20) > 0 ||
                            (flags & 8) > 0 ||
                            (flags & 4) > 0 ||
                            (flags & 2) > 0 ||
                            (flags & 1) > 0 ||
                            (flags & 0x80) > 0 ||
                            (flags & 0x40) > 0 ||
                            (flags & 0x10) > 0)
                    ){
                        synchronized(iEngineLock) {
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                o.backplaneSettingChanged(extras.getInt("flags"));
                            }
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action.ASSET_DELETED")) {
                    synchronized(iEngineLock){
                        String asset = extras.getString("assetId");
                        String feed = extras.getString("uuid");
                        for(Observers.IEngineObserver o: iEngineObservers) {
                            o.assetDeleted(feed, asset);
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action.ASSET_EXPIRED")) {
                    synchronized(iEngineLock){
                        IIdentifier file = null;
                        // An _id extra takes precedence over the parcelled asset. If neither
                        // yields an asset, observers are not called.
                        if(extras.containsKey("_id")) {
                            file = mAssetManager.get(extras.getInt("_id"));
                        }else {
                            file = extras.getParcelable("notification_file");
                        }
                        if(file != null) {
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                o.assetExpired(file);
                            }
                        }
                    }
                } else if (actionS.equals("virtuoso.intent.action.ASSET_LICENSE_UPDATE")) {
                    IIdentifier file;
                    if (extras.containsKey("_id")) {
                        file = mAssetManager.get(extras.getInt("_id"));
                    } else {
                        file = extras.getParcelable("notification_file");
                    }
                    boolean failed = extras.getBoolean("did_fail");
                    if(file != null) {
                        synchronized(iEngineLock) {
                        for(Observers.IEngineObserver o: iEngineObservers) {
                            // Each observer's exception is caught so the remaining observers still
                            // receive the license result.
                            try {
                                o.assetLicenseRetrieved(file, failed);
                            } catch (Exception e) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Exception thrown in EngineObserver::assetLicenseRetrieved " + e.getMessage());
                                }
                            }
                        }
                        }
                    }
                }
                // Download Manager Callbacks
                else if (actionS.equals(".NOTIFICATION_DOWNLOAD_COMPLETE")) {
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized(iQueueLock){
                        for(Observers.IQueueObserver o: iQueueObservers) {
                            o.engineCompletedDownloadingAsset(file);
                        }
                    }
                } else if (actionS.equals(".NOTIFICATION_DOWNLOAD_START")) {
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized(iQueueLock){
                        for(Observers.IQueueObserver o: iQueueObservers) {
                            o.engineStartedDownloadingAsset(file);
                        }
                    }
                } else if (actionS.equals(".NOTIFICATION_DOWNLOAD_STOPPED")) {
                    IAsset file = extras.getParcelable("notification_file");
                    // Only the listed stop reason codes reach observers, and they arrive as
                    // errors. A stop with any other code, with no code, or without an asset is not
                    // reported.
                    if(file != null && hasStopReason && (
                            stopReason == 8 ||
                                    stopReason == 10 ||
                                    stopReason == 9 ||
                                    stopReason == 6 ||
                                    stopReason == 12 ||
                                    stopReason == 14 ||
                                    stopReason == 22 ||
                                    stopReason == 20 ||
                                    stopReason == 21 ||
                                    stopReason == 19 ||
                                    stopReason == 24 ||
                                    stopReason == 23 ||
                                    stopReason == 27
                                    )){
                        synchronized(iQueueLock){
                            for(Observers.IQueueObserver o: iQueueObservers) {
                                o.engineEncounteredErrorDownloadingAsset(file);
                            }
                        }                  
                    }
                } else if (actionS.equals(".NOTIFICATION_DOWNLOAD_UPDATE")) {
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized(iQueueLock){
                        for(Observers.IQueueObserver o: iQueueObservers) {
                            o.enginePerformedProgressUpdateDuringDownload(file);
                        }
                    }
                } else if (actionS.equals(".NOTIFICATION_DOWNLOADS_PAUSED")) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.v("Intent notification downloads paused");
                    }
                } else if (actionS.equals(".NOTIFICATION_MANIFEST_PARSE_FAILED")) {
                    // Here notification_file is read as a String, not as a parcelled asset.
                    String file = extras.getString("notification_file", null);
                    if (file != null) {
                        for(Observers.IQueueObserver o: iQueueObservers) {
                            o.engineEncounteredErrorParsingAsset(file);
                        }
                    }

                } 
                else if (actionS.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE")) {
                    if(extras.containsKey("engineStatus")) {
                        int status = extras.getInt("engineStatus");
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Received status " +status +" current Status " +mEngineStatus);
                        }
                        synchronized(iEngineLock) {
                            // mEngineStatus is static, so the last status is shared by every
                            // instance in the process. A repeated status is logged but is still
                            // delivered to observers.
                            if(mEngineStatus != status) {
                                mEngineStatus = status;
                            } else {
                                CnCLogger.Log.w("!!!!Received status change for same state!!!!");                                                              
                            }
                            
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("downloadEngineStatusDidChange sent to observer");                                    
                                }
                                o.engineStatusChanged(mEngineStatus);
                            }
                        }           
                    }
                }
                //Backplane services callbacks
                else if (actionS.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") ||
                        actionS.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION") ||
                        actionS.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE") ||
                        actionS.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE") ||
                        actionS.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE") ||
                        actionS.equals("virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED") ||
                        actionS.equals("virtuoso.intent.action.DEVICE_REGISTRATION"))
                {
                    int backplane_callback_type;
                    int error_code = extras.getInt("failure_reason_code");
                    // A success always reports result 0. failure_reason_code is mapped only when
                    // did_fail is set.
                    int result = !extras.getBoolean("did_fail") ? 
                            0:  CommonUtil.backplaneResponseCodeToResult(error_code);
                    backplane_callback_type = extras.getInt("backplane_callback_type");
                    String reason = extras.getString("failure_reason", null);

                    synchronized(iBackplaneLock){
                        for(Observers.IBackplaneObserver o: iBackplaneObservers) {
                            o.requestComplete(backplane_callback_type, result, reason);
                        }
                    }
                }
                else if (actionS.equals("virtuoso.intent.action.REMOTE_KILL")) {
                    // Every observer gets callback type 1 before any observer gets type 0, both
                    // with result 0 and no reason.
                    synchronized(iBackplaneLock){
                        for(Observers.IBackplaneObserver o: iBackplaneObservers) {
                            o.requestComplete(1, 0, null);
                        }
                        for(Observers.IBackplaneObserver o: iBackplaneObservers) {
                            o.requestComplete(0, 0, null);
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")){
                    synchronized(iSubscriptionsLock){
                        // The error code is read only on failure. uuid stays empty when the key is
                        // absent.
                        int errorCode = extras.getBoolean("did_fail") ?  extras.getInt("failure_reason_code") : 0;
                        String uuid = "";
                        if(extras.containsKey("uuid")){
                        	uuid = extras.getString("uuid");
                        }
                        for(Observers.ISubscriptionObserver o: iSubscriptionsObservers) {
                            o.onSubscribe(errorCode, uuid);
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")){
                    synchronized(iSubscriptionsLock){
                        int errorCode = extras.getBoolean("did_fail") ?  extras.getInt("failure_reason_code") : 0;
                        String uuid = "";
                        if(extras.containsKey("uuid")){
                            uuid = extras.getString("uuid");
                        }
                        for(Observers.ISubscriptionObserver o: iSubscriptionsObservers) {
                            o.onUnsubscribe(errorCode, uuid);
                        }
                    }
                } else if(actionS.equals("virtuoso.intent.action._SUBSCRIPTIONS")){
                    synchronized(iSubscriptionsLock){
                        int errorCode = extras.getBoolean("did_fail") ?  extras.getInt("failure_reason_code") : 0;
                        String uuidList = "";
                        if(extras.containsKey("uuid")){
                            uuidList = extras.getString("uuid");
                        }
                        List<String> uuids = new ArrayList<String>();
                        if(uuidList!=null && uuidList.length()>0){
                            try {
                                // A malformed list throws from the JSONArray constructor before
                                // any entry is added, so observers then receive an empty array
                                // with the same error code. A missing or empty string also gives
                                // an empty array.
                                JSONArray jArray = new JSONArray(uuidList);
                                for (int i = 0; i < jArray.length(); i++) {
                                    uuids.add(jArray.get(i).toString());
                                }
                            } catch (JSONException e) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Exception while parsing subscription list ", e);
                                }
                            }
                        }
                        for(Observers.ISubscriptionObserver o: iSubscriptionsObservers) {
                            o.onSubscriptions(errorCode, uuids.toArray(new String[0]));
                        }
                    }
                } else if (actionS.equals("virtuoso.intent.action.SEVICE_STARTUP_FAILED")) {
                    //clear this flag so that the service will be started again
                    //on a retry.
                    hasStartedService = false;
                    if(extras.containsKey("failure_reason")) {
                        String failure_reason = extras.getString("failure_reason");
                        synchronized(iEngineLock) {
                            for(Observers.IEngineObserver o: iEngineObservers) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("engineDidNotStart sent to observer");
                                }
                                o.engineDidNotStart(failure_reason);
                            }
                        }
                    }
                } else {
                    CnCLogger.Log.w(ClientMessageReceivedHandler.class.getName(), "Unhandled action " + mActionPrefix + actionS);
                }

            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d(ClientMessageReceivedHandler.class.getName(), "no action");                    
                }
            }
        }
        
    }

    /**
     * @return the current {@link IKeyStore}.
     * @throws KeyStoreException 
     */
    public IKeyStore keyStore() throws KeyStoreException {
        // Built lazily from mKeyStoreRoot, which is set once the registry has loaded. A
        // destination path change nulls it, so the next call rebuilds it with the new root.
        if (mVirtuosoSecurity == null) {
            mVirtuosoSecurity = new VSClientExtension(mKeyStoreRoot, iCurrentAuthority);
        }
        return mVirtuosoSecurity;
    }

    /**
     * Gets a reference to the {@link ISettings} used to configure the library.
     * 
     * @return The {@link ISettings} object.
     */
    public ISettings getSettings(){
        return iSettings;
    }

    /**
     * Gets the backplane.
     * 
     * @return An {@link IBackplane} object.
     */
    public IBackplane getBackplane(){
        return iBackplane;
    }

    /**
     * This allows access to the internal database of Assets.
     * 
     * @return An {@link IAssetManager} object.
     */
    public IAssetManager getAssetManager() {
        return mAssetManager;
    }
    
    /**
     * Gets a new service interface for the application context.
     * 
     * @return An {@link IService} object.
     */
    public IService getService()
    {
        return new ServiceImpl(iApplicationContext);
    }
    
    /**
    * Receives client messages and hands them to the ClientMessageHandler.
    */
   public static final class ClientMessageReceiver extends BroadcastReceiver {

       public ClientMessageReceiver() {
           if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
               CnCLogger.Log.d("Instantiatiating");
           }
       }

       @Override
       public void onReceive(Context context, Intent intent) {
           if (intent == null) {
               if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                   CnCLogger.Log.d("received message, intent is null - returning");
               }
               return;
           }

           if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
               CnCLogger.Log.v("received message");
           }
           // goAsync keeps the broadcast alive after onReceive returns, until the pending result
           // is finished.
           ClientMessageHandler.onReceive(context, intent, goAsync());
       }
   }

    /**
     * Pause. Removes the battery and connectivity monitor observers, unregisters the message
     * handlers, clears all observers, releases the http proxy and pauses the clock.
     */
    public void onPause()
    {
       // Failures are only logged so the rest of onPause still runs.
       try {
            iBatteryMonitor.removeObserver(iBatteryObserver);
        } catch (Exception e) {
            CnCLogger.Log.w("Exception on unregister api. Was onResume called?",e);
        }
       try {
           mConnectivityMonitor.removeObserver(iConnectivityChangeObserver);
       } catch (Exception e){
           // ignored: the observer may not have been attached
       }
        unregisterApiReciever();
        // onPause drops every observer, so clients must add theirs again after onResume.
        clearObserversAndUnregisterCallbackHandlers();

        releaseHttpProxy();
        iClock.onPause();
    }

    /**
     * Resume. Resumes the clock, refreshes settings, registers the message handlers,
     * checks the http proxy and requests a backplane sync.
     */
    public void onResume()
    {
        // The clock resumes first here, and onPause pauses it last.
        iClock.onResume();
        iBatteryMonitor.addObserver(iBatteryObserver);
        iSettings.refresh();
        ((IInternalBackplaneSettings) iBackplane.getSettings()).refresh();
        
        // Handlers are registered before the sync request below is broadcast, so a response
        // broadcast already finds a handler in place.
        registerApiReceiver();
        checkHttpProxy();

        Bundle data = new Bundle();
        data.putBoolean("reminder_backplane_sync", true);
        CommonUtil.Broadcasts.sendBroadcast(iCurrentAuthority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE",data,VirtuosoService.ServiceMessageReceiver.class);

    }
    
    /**
     * Generic observer add
     * 
     * @param obs The Observer to attach
     */
    public void addObserver(Observers.IObserver obs)
    {
        // The checks are independent, so an object that implements several observer interfaces
        // joins every matching list.
        if(obs instanceof Observers.IQueueObserver)
            addQueueObserver((Observers.IQueueObserver) obs);
        if(obs instanceof Observers.IEngineObserver)
            addEngineObserver((Observers.IEngineObserver) obs);
        if(obs instanceof Observers.IBackplaneObserver)
            addBackplaneObserver((Observers.IBackplaneObserver) obs);
        if(obs instanceof Observers.ISubscriptionObserver)
            addSubscriptionsObserver((Observers.ISubscriptionObserver) obs);
        if(obs instanceof Observers.IConnectivityObserver)
            addConnectivityObserver((Observers.IConnectivityObserver) obs);
    }

    /**
     * Generic observer removal
     * 
     * @param obs The Observer to remove
     */
    public void removeObserver(Observers.IObserver obs)
    {
        if(obs instanceof Observers.IQueueObserver)
            removeQueueObserver((Observers.IQueueObserver) obs);
        if(obs instanceof Observers.IEngineObserver)
            removeEngineObserver((Observers.IEngineObserver) obs);
        if(obs instanceof Observers.IBackplaneObserver)
            removeBackplaneObserver((Observers.IBackplaneObserver) obs);
        if(obs instanceof Observers.ISubscriptionObserver)
            removeSubscriptionsObserver((Observers.ISubscriptionObserver) obs);
        if(obs instanceof Observers.IConnectivityObserver)
            removeConnectivityObserver((Observers.IConnectivityObserver) obs);
    }

    /**
     * Configure the download throttle.
     *
     * @param pc the download throttle value
     */
    public void throttleDownload(int pc) {
        iSettings.setDownloadThrottle(pc).save();
    }

    /**
     * Get the current download throttle setting.
     */
    public int getThrottleDownload() {
        return iSettings.getDownloadThrottle();
    }

    /**
     * Return whether power status allows downloading activity. Considers both battery threshold
     * and recharging status
     * @return true if not blocked because of power status
     */
    public boolean powerStatusOK() {
        int batteryLimit = iSettings.getBatteryThresholdAsInt();
        int batLevel = iBatteryMonitor.getLevel();
        boolean isBatteryHighEnough = true;
        boolean isOnDefaultMode = batteryLimit == 0;
        boolean isDisabled = batteryLimit < 0;
        boolean isCharging;
        boolean isLevelAboveCharging;
        boolean batteryOverLimit;

        // A negative threshold always blocks and zero never blocks. Otherwise downloading is
        // allowed while charging at level 10 or higher, or once the level reaches the threshold
        // capped at 100. Worked: threshold 150 with level 100 passes; threshold 50 with level 30
        // blocks unless charging; charging at level 5 still blocks.
        if(isDisabled){
            isBatteryHighEnough = false;
        }else if (!isOnDefaultMode){
            isCharging = iBatteryMonitor.isCharging();
            isLevelAboveCharging = batLevel >= 10;
            batteryOverLimit = Math.min(100, batteryLimit) <= batLevel;
            isBatteryHighEnough = ((isCharging && isLevelAboveCharging) || batteryOverLimit);
        }
        return isBatteryHighEnough;
    }
    /**
     * Return whether network status allows downloading of assets.
     * 
     * @return true if not blocked by network status
     */
    public boolean networkStatusOK(){
        return CommonUtil.NetworkHelpers.networkStatusOK(iApplicationContext, cellularDataQuotaOK());
    }
    
    /**
     * Return whether disk status allows downloading of assets
     * @return true if not blocked by disk status
     */
    public boolean diskStatusOK(){
        // Without storage info, the disk check passes.
        return (iClientStorageInfo == null) || CommonUtil.diskStatusIsOkay(iClientStorageInfo);
    }

    /**
     * Return if download limits allow more downloads at this time. This checks the backplane
     * to see if a download limit is in place and whether it has been reached.
     * @return true if not blocked because of limits
     */
    public boolean downloadLimitOK() {
        boolean ok = false;
        long limit = iBackplane.getSettings().getMaxPermittedDownloads();
        // A limit of zero or less means there is no download limit.
        if (limit > 0) {
            long downloaded = 0;
            Cursor cursor = null;
            try {
                cursor = mAssetManager.getDownloaded().getCursor();
                // If the count query fails, downloaded stays 0 and the count check passes.
                downloaded = cursor.getCount(); 
            } catch (Exception e) {
                CnCLogger.Log.w("Query issue getting downloaded asset count", e);
            } finally {
                if (cursor != null) 
                    cursor.close();
            }
            ok = downloaded < limit;
        } else {
            ok = true;
        }
        
        if (ok) {
            // Even under the count, a next queued item with status 13 blocks. The cast assumes the
            // queue hands back IAsset items.
            IIdentifier next = mAssetManager.getDownloadQueue().getNextDownload();
            if (next != null && ((IAsset)next).getDownloadStatus() == 13) {
                //next download is blocked by the download limit
                ok = false;
            }
        }
        return ok;
    }
    
    /**
     * Return whether cellular data quota status allows downloading of assets.
     * @return true if not blocked by cell quota status
     */
    public boolean cellularDataQuotaOK() {
        return CommonUtil.cellularDataQuotaOK(iSettings, iRegistry);        
    }

    /**
     * Return whether the write permission needed for an absolute destination path is granted.
     * @return true if not blocked by absolute storage preference or no storage disk permission
     */
    public boolean diskPermissionOK() {
        // Only an absolute destination path needs the external storage write permission.
        if(iSettings.destinationPathIsAbsolute()) {
            int hasPerm = ContextCompat.checkSelfPermission(iApplicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return (hasPerm != PackageManager.PERMISSION_DENIED);
        }
        return true;
    }
    /**
     * Evaluates each blocking condition and reports each failing one with its
     * Common.EngineBlockedReason bit, as CommonUtil.FileDownloadCompletion.EngineBlockedReason maps
     * the same cause.
     * 
     * @return the blocked reason bits, 0 if nothing blocks
     */
    public int getBlockedReasonFlags(){
        int flags = 0;
        if (!powerStatusOK()) flags |= Common.EngineBlockedReason.POWER;
        if (!networkStatusOK()) flags |= Common.EngineBlockedReason.NETWORK;
        if (!cellularDataQuotaOK()) flags |= Common.EngineBlockedReason.NETWORK;
        if (!downloadLimitOK()) flags |= Common.EngineBlockedReason.PERMISSIONS;
        if (!diskStatusOK()) {
            // Unmounted storage is the unavailable disk; mounted storage that fails is full.
            flags |= Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? Common.EngineBlockedReason.DISK_FULL : Common.EngineBlockedReason.DISK_UNAVAILABLE;
        }
        
        if(iSettings.destinationPathIsAbsolute()){
            if (TextUtils.isEmpty(CommonUtil.Directory.getExpectedMediaPath(iApplicationContext, iSettings.getDestinationPath(),iSettings.destinationPathIsAbsolute())))
                flags |= Common.EngineBlockedReason.DISK_UNAVAILABLE;
            if (iApplicationContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                flags |= Common.EngineBlockedReason.DISK_PERMISSION;
        } 
        return flags;
    }

    /**
     * @return the cellular data used in megabytes.
     */
    public double utilizedCellularDataQuota(){
        return CommonUtil.toMbytes(CommonUtil.usedCellQuota(iRegistry));
    }
    
    /**
     * @return the storage used by the SDK in megabytes. 
     */
    public double storageUsed(){
        return mAssetManager.usedMBStorage();
    }

    /**
     * @return the space available for use by the SDK in megabytes, or -1 if the storage
     * information is not available.
     */
    public double allowableStorageRemaining() {
        if(iClientStorageInfo == null) {
            return -1;
        }
        // update refreshes the storage figures before the available space is read.
        iClientStorageInfo.update();
        return CommonUtil.toMbytes(iClientStorageInfo.getAvailable());
    }

    /**
     * The current time reported by the SDK clock.
     * @return current time in milliseconds. 
     */
    public long getCurrentVirtuosoTime() {
        return iClock.reloadIfNeeded().time();
    }
    
    /**
     * Whether the current Virtuoso time is trusted or not.
     * @return true if trusted, false if not.
     */
    public boolean currentVirtuosoTimeIsTrusted() {
        return iClock.reloadIfNeeded().trusted();
    }

    /**
     * Sets up the backplane for the given user and starts it.
     * 
     * @param aBackplaneUrl Backplane base url.
     * @param aUser The user id to assign this device
     * @param aExternalDeviceID additional device id value to associate with the download device in the backplane
     * @param publicKey the public key to use
     * @param privateKey the private key to use
     * @param PushRegistrationObserver an observer that will notify you when device push registration failure occurs
     */
    public void startupWithBackplane(URL aBackplaneUrl, String aUser, String aExternalDeviceID,
                                     String publicKey, String privateKey,
                                     IPushRegistrationObserver PushRegistrationObserver) {
        if (aBackplaneUrl == null) {
            throw new IllegalArgumentException("Startup requires a backplane URL");
        }
        if(TextUtils.isEmpty(aUser)) {
            throw new IllegalArgumentException("Startup requires a user id");
        }
        
        boolean clearDownloadStatus = false;
        boolean reregister = false;
        boolean backplaneOnly = false;
        boolean storeKeys = false;
        int status = iBackplane.getAuthenticationStatus();
        if(status != 0) {
            String oldid = iBackplane.backplaneSettings().getUserId();
            String oldpublic = iBackplane.backplaneSettings().getPublicKey();
            String oldprivate = iBackplane.backplaneSettings().getPrivateKey();
            
            // Status 4 is the value shutdown() writes. Starting again cancels that shutdown,
            // checks the license and clears the download status.
            if(status == 4) {
                iBackplane.backplaneSettings().cancelShutdown().save();
                CommonUtil.getApplicationContext();
                if (Common.verifyLicense().getError() != 0) {
                    //license invalid
                    iBackplane.backplaneSettings().setInvalidLicense().save();
                }
                clearDownloadStatus = true;
            }
            //new user id
            if (!TextUtils.isEmpty(oldid) && (TextUtils.isEmpty(aUser) || !aUser.equals(oldid))) {
                backplaneOnly = true;
            } 
            
            if(backplaneOnly && (!TextUtils.isEmpty(oldpublic) || !TextUtils.isEmpty(oldprivate)) ) {
                boolean wipe = TextUtils.isEmpty(publicKey) || !publicKey.equals(oldpublic);
                wipe = wipe || (TextUtils.isEmpty(privateKey) || !privateKey.equals(oldprivate));
                if(wipe) {
                    reregister = true;
                    storeKeys = true;
                }
            }
        } else {
            // With status 0, the keys are compared against the copies kept in the registry, not
            // the backplane settings. New keys that are empty or different force re-registration.
            clearDownloadStatus = true;
            String oldpublic = iRegistry.get("lpublic");
            String oldprivate = iRegistry.get("lprivate");
            
            if(!TextUtils.isEmpty(oldpublic) || !TextUtils.isEmpty(oldprivate)) {
                boolean wipe = TextUtils.isEmpty(publicKey) || !publicKey.equals(oldpublic);
                wipe = wipe || (TextUtils.isEmpty(privateKey) || !privateKey.equals(oldprivate));
                if(wipe) {
                    reregister = true;
                    storeKeys = true;
                }
            }else {
                //no stored keys yet, store the given ones
                storeKeys = true;
            }
        }

        // This is the early exit. With status 1 and the same user, nothing is saved and startup is
        // not called. New keys for the same user are ignored here, because this branch compares
        // keys only on a user switch.
        if(status == 1 && !reregister && !backplaneOnly) {
            //already authenticated and no keys or user changed
            return;
        }
        
        // A user switch deletes every asset and resets the backplane settings before the new
        // values are saved below.
        if(backplaneOnly) {
            performUserSwitch();
            clearDownloadStatus = true;
        }
        // Events are deleted only when both the user and the keys change. A key change alone at
        // status 0 keeps them.
        if(reregister && backplaneOnly) {
            performKeySwitch();
        }
        
         // Settings are saved before startup so the backplane starts with the new URL, user and
         // keys.
         iBackplane.backplaneSettings().setURL(aBackplaneUrl).setExternalDeviceId(aExternalDeviceID).setUserId(aUser).
                    setPrivateKey(privateKey).setPublicKey(publicKey).setStartupTime().save();

        boolean ok = true;
        try {
            iBackplane.startup(clearDownloadStatus);

        } catch (BackplaneException e) {
            CnCLogger.Log.e("Exception on Start", e);
            ok = false;
        }

        // Keys go into the registry only after a startup that did not throw. A failed start
        // therefore leaves the old keys as the basis for the next comparison.
        if(ok && storeKeys) {
            iRegistry.set("lprivate", privateKey);
            iRegistry.set("lpublic", publicKey);
        }

        // Push registration runs whether or not startup succeeded.
        mPushManager.register(PushRegistrationObserver);
    }

    /**
     * Starts a shutdown by setting the backplane authentication status to shutting down.
     */
    public void shutdown() {
        iBackplane.backplaneSettings().setAuthenticationStatus(4).save();
    }
    
    /**
     * Change the maxItems value for an existing feed subscription
     * 
     * @param uuid Uuid of the feed to set
     * @param maxItems the number of items to keep
     */
    public void setFeedMaxItems(String uuid, int maxItems){
        // An empty uuid, an unknown feed or a feed not yet saved (isNew) throws
        // IllegalArgumentException. The other feed getters and setters apply the same rule.
        if(TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew())  throw new IllegalArgumentException("invalid feed");
        feed.setMaxItems(maxItems);
        mAssetManager.getFeeds().save(feed);
    }
    
    /**
     * Get the current maxItems value for the feed.
     * 
 	 * @param uuid  The uuid for the feed.
     * @return The current maxItems value
     */
    public int getFeedMaxItems(String uuid){
        if(TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew())  throw new IllegalArgumentException("invalid feed");
        return feed.getMaxItems();
    }
    
    /**
     * Change the canDelete behavior for feed subscription
     * 
     * @param uuid Uuid of the feed to set
     * @param canDelete A setting to permit deleting old feed assets
     */
    public void setFeedCanDelete(String uuid, boolean canDelete) {
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        feed.setAutoDelete(canDelete);
        mAssetManager.getFeeds().save(feed);
    }
    
    /**
     * Get the current canDelete value for the feed.
     * 
     * @param uuid Uuid of the feed to query
     */
    public boolean getFeedCanDelete(String uuid) {
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        return feed.getAutoDelete();
    }
    
    /**
     * Change the maxBitRate value for an existing feed subscription
     * 
     * @param uuid Uuid of the feed to set
     * @param maxBitRate the bitrate for download preference
     */
    public void setFeedMaxBitRate(String uuid, int maxBitRate){
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        feed.setMaxBitRate(maxBitRate);
        mAssetManager.getFeeds().save(feed);
    }
    
    /**
     * Get the current maxBitRate value for the feed.
     * 
     * @param uuid Uuid of the feed to query
     */
    public int getFeedMaxBitRate(String uuid){
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        return feed.getMaxBitRate();
    }

    /**
     * Change the downloadInSequence value for an existing feed subscription
     *
     * @param uuid Uuid of the feed to set
     * @param downloadInSequence A flag for determining if segments should be downloaded in sequence
     */
    public void setFeedDownloadInSequence(String uuid, boolean downloadInSequence){
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        feed.setDownloadInSequence(downloadInSequence);
        mAssetManager.getFeeds().save(feed);
    }

    /**
     * Get the current downloadInSequence value for the feed.
     *
     * @param uuid Uuid of the feed to query
     */
    public boolean getFeedDownloadInSequence(String uuid){
        if (TextUtils.isEmpty(uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed == null || feed.isNew()) throw new IllegalArgumentException("invalid feed");
        return feed.getDownloadInSequence();
    }

    /**
     * Subscribe to an existing feed. If the feed is already subscribed, this method can be used
     * to update the subscription properties. Does nothing if the feed does not exist.
     * 
     * @param auth Authority string.
     * @param uuid The uuid for the feed as provided by the host application.
     * @param maxItems the number of items to keep.
     * @param canDelete A setting to permit deleting old feed assets.
     * @param maxBitRate the bitrate for download preference.
     * @param downloadSequentially A flag for determining if segments should be downloaded in sequence
     * @param contentType Content type
     */
    public void subscribe(String auth, String uuid, int maxItems, boolean canDelete, int maxBitRate, boolean downloadSequentially, String contentType){
        // There is no uuid check here, and an unknown feed sends nothing. The changed fields are
        // not saved locally. They travel only in the broadcast.
        VirtuosoFeed feed = mAssetManager.getFeeds().get(uuid);
        if (feed != null) {
            feed.setMaxItems(maxItems);
            feed.setMaxBitRate(maxBitRate);
            feed.setAutoDelete(canDelete);
            feed.setFeedType(contentType);
            feed.setDownloadInSequence(downloadSequentially);

            Bundle data = new Bundle();
            data.putString("com.briridor.virtuososdk.client.pckg", auth);
            data.putParcelable("virtuoso_feed", feed);
            CommonUtil.Broadcasts.sendBroadcast(auth + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST",data,VirtuosoService.ServiceMessageReceiver.class);
        }
    }

    /**
     * Subscribe to an existing feed using the current authority. If the feed is already
     * subscribed, this method can be used to update the subscription properties.
     * 
     * @param uuid The uuid for the feed as provided by the host application.
     * @param maxItems the number of items to keep.
     * @param canDelete A setting to permit deleting old feed assets.
     * @param maxBitRate the bitrate for download preference.
     * @param downloadSequentially A flag for determining if segments should be downloaded in sequence.
     * @param contentType Content type
     */
    public void subscribe(String uuid, int maxItems, boolean canDelete, int maxBitRate, boolean downloadSequentially, String contentType){
        subscribe(iCurrentAuthority, uuid, maxItems, canDelete, maxBitRate, downloadSequentially, contentType);
    }
    
    /**
     * Unsubscribe from a feed.
     * 
     * @param auth Authority string.
     * @param uuid The uuid for the feed as provided by the host application.
     */
    public void unsubscribe(String auth, String uuid) {
        // No local feed check is made, so the request goes out for any uuid.
        Bundle data = new Bundle();
        data.putString("feedUuid", uuid);
        data.putString("com.briridor.virtuososdk.client.pckg", auth);
        CommonUtil.Broadcasts.sendBroadcast(auth + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST",data,VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Unsubscribe from a feed using the current authority.
     * 
     * @param uuid The uuid for the feed as provided by the host application.
     */
    public void unsubscribe(String uuid) {
        unsubscribe(iCurrentAuthority, uuid);
    }

    /**
     * Associates the specified asset with the given feed.
     * 
     * @param feed_uuid The feed Uuid
     * @param aId The values _id for the asset
     */
    public void registerItem(String feed_uuid, int aId) {
        if (TextUtils.isEmpty(feed_uuid)) throw new IllegalArgumentException("invalid feed");
        VirtuosoFeed feed = mAssetManager.getFeeds().get(feed_uuid);
        if (feed==null || feed.isNew()) throw new IllegalArgumentException("invalid feed");

        mAssetManager.getManagedFeedFiles().manageAsset(feed_uuid, aId);        
    }
    
    /**
     * Query the registered handler for a subscription callback for subscription current
     * status.
     * 
     * @param auth Authority string.
     */
    public void subscriptions(String auth) {
        Bundle data = new Bundle();
        data.putString("com.briridor.virtuososdk.client.pckg", auth);
        CommonUtil.Broadcasts.sendBroadcast(auth + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST", data, VirtuosoService.ServiceMessageReceiver.class);
    }
    
    /**
     * Query the registered handler for a subscription callback for subscription current
     * status.
     */
    public void subscriptions() {
        subscriptions(iCurrentAuthority);
    }

    private class VirtuosoQueueContentObserver extends ContentObserver {

        VirtuosoQueueContentObserver()
        {
            // A null Handler makes onChange run on the thread that delivers the notification, not
            // the main thread. Queue observers may therefore be called off the main thread.
            super( null );
        }

        @Override
        public void onChange(boolean aSelfChange, Uri aUri) {
            synchronized(iQueueLock){
                Iterator<Observers.IQueueObserver> elem = iQueueObservers.iterator();
                while (elem.hasNext())
                {
                    Observers.IQueueObserver o = elem.next();
                    o.engineUpdatedQueue();
                }    
            }
        }

        @Override
        public void onChange(boolean aSelfChange) {
            onChange(aSelfChange, null);
        }

        void register()
        {
            ContentResolver cr = iApplicationContext.getContentResolver();
            // Passing true also delivers changes to URIs below the queue URI.
            cr.registerContentObserver(((IInternalQueue)mAssetManager.getQueue()).CONTENT_Q_OBS_URI(), true, this);
        }

        void unregister()
        {
            ContentResolver cr = iApplicationContext.getContentResolver();
            cr.unregisterContentObserver(this);
        }
    }

    private BatteryMonitor.IBatteryObserver iBatteryObserver = new BatteryMonitor.IBatteryObserver() {

        @Override
        public void onBatteryLevelChanged(int level) {
        }

        @Override
        public void onPowerDisconnected() {
        }

        @Override
        public void onPowerConnected() {
        }
    };

    private IConnectivityMonitor.IOnConnectivityChangeObserver iConnectivityChangeObserver = new IConnectivityMonitor.IOnConnectivityChangeObserver() {

        // This starts false, so a first DISCONNECTED report counts as "changed" (2) rather than
        // "lost" (1), and a first CONNECTED report counts as "available" (0).
        private boolean previousStateConnected = false;
        /**
        * Called on connectivity change
        *
        * @param activeNetworkInfo the active network info
        * @param isDisconnected whether there is no connectivity
        */
        @Override
        public void onConnectivityChange(IConnectivityMonitor.INetworkInfo activeNetworkInfo, boolean isDisconnected) {
            NetworkInfo.State state = null;

            // Only the CONNECTED and DISCONNECTED states produce an observer event. Other states,
            // or missing network info, only update the clock below.
            if (activeNetworkInfo != null && (((state = activeNetworkInfo.getState()) == NetworkInfo.State.CONNECTED) ||
                    state == NetworkInfo.State.DISCONNECTED)){
                int type = activeNetworkInfo.getType();
                // event: 0 available, 1 lost, 2 changed
                int event;
                // The last capability is true only when the info reports the network both
                // connected and available.
                INetworkCapabilities capabilities = new NetworkCapabilities(type == ConnectivityManager.TYPE_MOBILE,
                                                                            type == ConnectivityManager.TYPE_WIFI,
                                                                            type == ConnectivityManager.TYPE_VPN,
                                                                            activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable());
                // A report in the same state as the previous one is "changed". A switch to
                // CONNECTED is "available", and a switch to DISCONNECTED is "lost".
                if ( state == NetworkInfo.State.CONNECTED && previousStateConnected || state == NetworkInfo.State.DISCONNECTED && !previousStateConnected){
                    event = 2;
                }else if(state == NetworkInfo.State.CONNECTED){
                    event = 0;
                    previousStateConnected = true;
                }else {
                    event = 1;
                    previousStateConnected = false;
                }

                updateConnectivityObservers(event, capabilities);
            }

            // This runs for every callback. The clock counts as connected only when not
            // disconnected and the network info is present and available.
            iClock.setConnected(!isDisconnected && activeNetworkInfo != null && activeNetworkInfo.isAvailable());
        }
    };

    /**
     * Notifies the connectivity observers of a network event.
     * @param event 0 for available, 1 for lost, 2 for changed capabilities
     * @param capabilities the {@link INetworkCapabilities} of the current network
     */

    void updateConnectivityObservers(final int event, final INetworkCapabilities capabilities) {

        synchronized(iConnectivityLock){
            for(Observers.IConnectivityObserver o: iConnectivityObservers) {
                // Event values other than 0, 1 and 2 reach no observer.
                switch (event){
                    case 0:
                        o.onAvailable(capabilities);
                        break;
                    case 2:
                        o.onCapabilitiesChanged(capabilities);
                        break;
                    case 1:
                        o.onLost(capabilities);
                        break;
                }

            }
        }
    }
}

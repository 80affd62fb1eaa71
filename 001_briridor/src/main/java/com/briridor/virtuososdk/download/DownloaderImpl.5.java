package com.briridor.virtuososdk.download;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, IDownloaderControl, RejectedExecutionHandler {

    /**
     * While set, checkPermissions blocks with 5 and a regained connection does not resume
     * downloading.
     */
    private boolean mPaused = false;
    /**
     * Expiry time is in seconds, compared against the clock's timeInSeconds.
     */
    long expiryTime = 0;

    private IConnectivityMonitor.INetworkInfo mNetworkInfo = null;

    private long networkChangeTime = 0;

    private DownloaderInterfaces.DownloadProvider mDLAdapter;

    private IBatteryMonitor mBatteryMonitor;

    private IInternalBackplaneSettings backplaneSettings;

    ExecutorService executor;

    CnCThreadPoolExecutor threadPool;
    ExecutorService backgroundExecutor;

    VirtuosoEngineStatus engineStatus = null;

    private final Object syncLock = new Object();

    private static class DownloadThreadRef {
        public DownloadThread thread;
        public DownloaderImpl downloader;
    }
    
    private Bundle extras = new Bundle();
    
    /**
     * Client configuration headers, also handed to the current download thread
     */

    private Bundle pendingBundle = null;

    /**
     * internal state bundle holds any state data that the engine has sent, e.g.:
     * <ul>
     * <li>enable_download_cell (boolean) - used to indicate to the engine that downloads are allowed over cellular networks</li>
     * </ul>
     */    
    private Bundle stateBundle = new Bundle();

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    
    private CnCReentrantLock lock;
    
    private static class ByteCounter{
        boolean active = false;
        long totalBytes = 0;
        int count = 0;
        /**
         * Only addBytes is synchronized. active and count are read and written without locking.
         */
        public synchronized void addBytes(long size){
        	totalBytes += size;
        }
    }

    private static class EncryptionHelper {

        static {
            "0123456789ABCDEF".toCharArray();
        }

        private static class KeyParams {
            String seed;
            byte[] salt;
        }

        protected static byte[] encrypt(KeyParams keys, byte[] message) throws Exception {
            return encryptAes(deriveKey(keys.seed.toCharArray(), keys.salt), message);
        }

        protected static KeyParams loadKeyParams(IRegistryInstance instance) {
            KeyParams keys = new KeyParams();
            keys.seed = loadSeed(instance);
            keys.salt = loadSalt(instance);
            return keys;
        }

        /**
         * The stored salt is Base64 without padding. A missing or empty value throws instead of
         * returning an empty salt.
         */
        private static byte[] loadSalt(IRegistryInstance instance) {
            String salt = instance.get("simpleWidgetTextLength");
            if (!TextUtils.isEmpty(salt)) {
                return Base64.decode(salt, Base64.NO_PADDING);
            }
            throw new RuntimeException("Invalid Salt");
        }

        /**
         * A missing or empty seed throws RuntimeException.
         */
        private static String loadSeed(IRegistryInstance instance) {
            String seed = instance.get("simpleWidgetLineLength");
            if (!TextUtils.isEmpty(seed)) {
                return seed;
            }
            throw new RuntimeException("Invalid Seed");
        }

        /**
         * Key length in bits is the salt length times 8, so a 16-byte salt yields a 128-bit AES
         * key. It uses 1000 iterations.
         */
        private static byte[] deriveKey(char[] passphraseOrPin, byte[] salt) throws Exception {
            int iterations = 1000;
            int keyLength = salt.length * 8;
            PBEKeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt,
                    iterations, keyLength);
            SecretKeyFactory keyFactory = getKeyFactory();

            try {
                return keyFactory.generateSecret(keySpec).getEncoded();
            } catch (InvalidKeySpecException e) {
                CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Tries the three factory names in order, and the first one available wins. If none is
         * available, the last NoSuchAlgorithmException is rethrown.
         */
        private static SecretKeyFactory getKeyFactory() throws Exception {
            SecretKeyFactory wrapKeyFactory = null;
            //try PBKDF2WithHmacSHA1
            try {
                wrapKeyFactory = SecretKeyFactory
                        .getInstance("PBKDF2WithHmacSHA1");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("PBKDF2WithHmacSHA1");
                }
            } catch (NoSuchAlgorithmException e) {
                //try PBEWITHHMACSHA1
                try {
                    wrapKeyFactory = SecretKeyFactory
                            .getInstance("PBEWITHHMACSHA1");
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.v("PBEWITHHMACSHA1");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    //try PBEWITHHMACSHA
                    try {
                        wrapKeyFactory = SecretKeyFactory
                                .getInstance("PBEWITHHMACSHA");
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                            CnCLogger.Log.v("PBEWITHHMACSHA");
                        }
                    } catch (NoSuchAlgorithmException exc) {
                        CnCLogger.Log.e("Exhausted algorithm attempts");
                        throw exc;
                    }
                }
            }
            return wrapKeyFactory;
        }

        private static byte[] encryptAes(byte[] raw, byte[] clear) throws Exception {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        }

    }

    /**
     * Non-interruptible tasks always count as complete. An interruptible task waits while it
     * supersedes any listed dependency.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate<DownloadTask> {

        private List<DownloadTask> dependencies;

        public DependencyPredicate(List<DownloadTask> deps){
            dependencies = deps;
        }

        @Override
        public boolean complete(DownloadTask ctxt) {

            if(ctxt.isInterruptible()){
                for(DownloadTask dep: dependencies){
                    if(ctxt.supersedes(dep)){
                        CnCLogger.Log.dev("Dependancy : " + dep + " not yet complete for " +ctxt );
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + ctxt + "completed " );

            }

            return true;
        }

    }

    /**
     * If windowLimit is given, it is a window in milliseconds. The first sample after the window
     * fills clears both counters and drops that sample's bytes. The default Long.MAX_VALUE never
     * resets. markStart must run before the first addBytes, or the first interval is measured from
     * a lastSampleTime of 0.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput{
        
        private long lastSampleTime = 0;
        private long elapsedMillis = 0;
        private long windowLimit = Long.MAX_VALUE;
        
        ThroughputMeter(long windowLim){
            windowLimit = windowLim;
        }
        ThroughputMeter(){

        }
        public void markStart(){
            lastSampleTime = (new Date()).getTime();
        }
        public synchronized void addBytes(long byteCount){
            long now = (new Date()).getTime();
            if (elapsedMillis < windowLimit){
                elapsedMillis += (now - lastSampleTime);
                totalBytes += byteCount;
            }else{
                elapsedMillis = 0;
                totalBytes = 0;
            }
            lastSampleTime = now;
        }

        /**
         * throughput in megabits per second (131072 bytes per megabit)
         */
        @Override
        public double mbs(){
            long elapsed = elapsedMillis;
            long elapsedSeconds = elapsed/1000;
            double result = 0;
            if (elapsed > 0){
                result = totalBytes/131072.0/elapsedSeconds;
            }
            return result;
        }
        
        public void reset(){
            elapsedMillis = 0;
            totalBytes = 0;
        }
        
        private double totalBytes = 0;

    }
    
    /**
     * Checks whether downloading may proceed.
     * @return 0 if downloads are allowed, otherwise the code of the blocking reason
     */
    int checkPermissions() {
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.v("CHECKING PERMISSIONS");
        if(engineStatus.status() == 6) return 6;

        if(!backplaneSettings.hasValidDownloadSession() && !backplaneSettings.getBackplaneFeatureDisabled()){
            Common.LicenseError licenseState = new CommonUtil.LicenseVerifier().verify().getLicenseState();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Blocked authentication. Licence check " + licenseState);
            return 6;
        }
        
        if(engineStatus.status() == 2 || mPaused) return 5;

        // Reaching expiry does not block downloading here. It only marks the adapter expired. An
        // expiryTime of 0 is at or before any clock reading, so every check then marks it.
        if (expiryTime <= CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().timeInSeconds()) {
            this.mDLAdapter.SetExpired();
        }
        
        //check the connection and if connectivity has changed - update it
        IConnectivityMonitor.INetworkInfo info = CommonUtil.getDIAssetHelper().getConnectivityMonitor().getUpdatedNetworkInfo(state.context);
        if(info != null  && (mNetworkInfo == null ||
                        mNetworkInfo.getType() != info.getType() || mNetworkInfo.isConnected() != info.isConnected())){// network info if we've changed connection type from wifi to 3G for example
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("Resetting network info from permissions check");
            }
            onConnectivityChange(info, !info.isAvailable());
        }
        else if(info == null && mNetworkInfo != null){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("Resetting network info to NULL from permissions check");
            }
            onConnectivityChange(null, true);    
        }

        // Null network info counts as not mobile, so it falls to the wifi flag and then to the
        // no-network block below.
        boolean currentNetworkMobile = (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

        if(currentNetworkMobile){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                CnCLogger.Log.d("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
            }
            // The release runs whether the quota or the enable_download_cell flag blocks, so a
            // unit reserved before a false flag is returned. A missing flag defaults to allowed.
            if(!reserveCellQuota(1) || !stateBundle.getBoolean("enable_download_cell", true)){   
                releaseCellReservation(1);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because of cellular considerations");
                    CnCLogger.Log.i("c[ " + state.name + "] " + String.format(Locale.US,"Allowed Cell: %1$,.2f Current Usage: %2$,.2f", state.lastSpeed,state.cellUsed));
                }
                return 1;
            }
        }else{
            if(!stateBundle.getBoolean("enable_download_wifi", true)){
                return 7;
            }
        }
        
        
        if(mNetworkInfo != null && mNetworkInfo.isAvailable()){
                
            if(!storageOkay(1)) {
                releaseStorageReservation(1);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because storage not available");
                }
                return 4;
            }
            // The one-unit storage reservation is released right after a passing check as well, so
            // this only tests for space and holds nothing.
            releaseStorageReservation(1);
            if(!downloadsOkay()){
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download because download limit reached");
                }
                return 8;
            }
            // A missing battery_threshold reads as -1 and blocks with 2. A threshold of 0 turns
            // the battery check off, and values above 100 are treated as 100.
            int batteryThreshold = extras.getInt("battery_threshold", -1);
            if(batteryThreshold >= 0){
                if(batteryThreshold > 0){
                    // Values from the engine's state bundle take precedence over the battery
                    // monitor's readings. An unknown level below 0 is treated as full.
                    int batteryLevel = stateBundle.getInt("battery_level", mBatteryMonitor.getLevel());
                    if(batteryLevel < 0) {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                            CnCLogger.Log.i("c[ " + state.name + "] battery level not known, Setting as if full");
                        }
                        batteryLevel = 100;
                    }

                    batteryThreshold = Math.min(100, batteryThreshold);
                    boolean batteryCharging = stateBundle.getBoolean("battery_charging", mBatteryMonitor.isCharging());
                    // The threshold applies only when not charging or when the level is below 10.
                    // For example, threshold 20 and level 15 blocks when not charging but passes
                    // when charging. Level 5 blocks even while charging.
                    if(!batteryCharging || batteryLevel < 10){
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                            CnCLogger.Log.i("c[ " + state.name + "] battery level (" + batteryLevel + ") setting (" + batteryThreshold + ") charging = " +  batteryCharging);
                        }
                        if(batteryThreshold > batteryLevel){
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                CnCLogger.Log.i("c[ " + state.name + "] Blocking download because battery level (" + batteryLevel + ") < setting (" + batteryThreshold + ")");
                            }
                            return 2;
                        }
                    }
                }
            }else{
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.i("c[ " + state.name + "] Blocking download for battery because we could not get the setting from the bundle!!");
                }
                return 2;
            }
        }
        else {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                CnCLogger.Log.i("c[ " + state.name + "] Blocking download because of no network");
            }
            return 7;
        }
        return 0;
        
    }
    
    private DownloadState state;
    
    /**
     * Checks whether quotaChange more units fit in the storage quota and always reserves them in
     * state.averageSpeed, which is used here as the total of outstanding reservations. The allowed
     * quota is re-read from the adapter only when more than 30 seconds have passed since the last
     * refresh or the cached check fails. Runs under state.lock. Any exception returns false
     * without reserving.
     */
    public boolean storageOkay(int quotaChange){
        state.lock.lock();
        try{
	        try{
	        	long duration = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - state.startTime);
	        	double change = quotaChange;
	        	// Used plus change plus outstanding reservations must fit in the allowed quota,
	        	// for example allowed 100, used 40, reserved 0.5, change 1 gives 100 >= 41.5,
	        	// which is true.
	        	boolean result = (state.allowedStorage >= (state.storageUsed+change)+state.averageSpeed);
	        	if(duration > 30 || !result){
		        	CnCLogger.Log.dev("Previous allowed storage: " + Double.toString(state.allowedStorage));
		        	CnCLogger.Log.dev("Previous current storage: " + Double.toString(state.storageUsed));
		        	CnCLogger.Log.dev("Previous available storage: " + Double.toString((state.allowedStorage-state.storageUsed)));
		        
		        	double oldAllowed = state.allowedStorage;
		        	state.startTime = System.nanoTime();
		            state.allowedStorage = mDLAdapter.getAllowedStorageQuota(this);
		        	// A shrinking quota lowers usage by the amount it shrank, clamped at zero, for
		        	// example old 100, new 80, used 30 gives used 10. A growing quota resets usage
		        	// to 0.
		        	if(state.allowedStorage <= oldAllowed) {
		        		state.storageUsed-=(oldAllowed-state.allowedStorage);
		        		if(state.storageUsed < 0) state.storageUsed = 0;
		        	}else  state.storageUsed = 0;
		        	
		        	CnCLogger.Log.dev("New allowed storage: " + Double.toString(state.allowedStorage));
		        	CnCLogger.Log.dev("New current storage: " + Double.toString(state.storageUsed));
		        	CnCLogger.Log.dev("New available storage: " + Double.toString((state.allowedStorage-state.storageUsed)));
		        	result = (state.allowedStorage >= (state.storageUsed+change)+state.averageSpeed);
	        	}
	        	// reserve the requested change
	        	state.averageSpeed+=change;
	        	return result;
	        }catch(Exception ex){
	        	if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
	                CnCLogger.Log.d("Issue in storageokay: " + ex.getMessage());
	            }
	        	return false;
	        }
        }finally{
            state.lock.unlock();
        }
        
    }
    
    /*
        remaining storage quota
    */
    double availableStorage(){
        double toreturn = 0;
        state.lock.lock();
        try{
        	toreturn = state.allowedStorage - state.storageUsed;
        	// Outstanding reservations count as used, so the result can be negative.
        	return toreturn - state.averageSpeed;
        }finally{
            state.lock.unlock();
        }
    }
    
    /**
     * Only the first caller proceeds, because cancelled is set to true here and never cleared in
     * this method. Later callers get false at once. The first caller waits up to 10 seconds, in
     * 100 ms steps, for all reservations to drop to zero. Interrupts are swallowed so the wait
     * continues.
     */
    boolean waitForStorageRelease(){
        //allow only one manager to waitforrelease at a time
        if(!state.cancelled.getAndSet(true)){
        	state.lock.lock();
	        try{
	        	long endTime = System.currentTimeMillis() + 10000L; 
	        	while(CommonUtil.DoubleCompare.greaterThan(state.averageSpeed,0.0) && System.currentTimeMillis()<endTime){
	        		try{
	        			//try for timeout
	        			state.condition.await(100, TimeUnit.MILLISECONDS);
	        		}catch (InterruptedException ex) {
	                    // keep waiting until the reservations clear or the timeout passes
	                }
	        	}
	        	return !CommonUtil.DoubleCompare.greaterThan(state.averageSpeed,0.0);
	        }finally{
	            state.lock.unlock();
	        }
        }
        else return false;
        
    }
    

    /**
     * A limit of 0 or less means unlimited and skips the query. Otherwise the downloaded-asset
     * cursor is closed even if counting throws.
     */
    public boolean downloadsOkay(){
        boolean toreturn = false;
        long downloadsLimit = backplaneSettings.getMaxPermittedDownloads();
        long downloadedCount = 0;
        if(downloadsLimit > 0){
        
	        Cursor downloadedFilesList = null;
	        try{
	            downloadedFilesList = state.assetManager.getDownloaded().getCursor();
	
	            downloadedCount =  downloadedFilesList.getCount();
	        }finally{
	            if (downloadedFilesList != null)
	                downloadedFilesList.close();
	        }
	        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){ 
                    CnCLogger.Log.d("c[ " + state.name + " ] Current Downloads[" + Long.toString(downloadedCount) + "] Allowed Downloads[" + Long.toString(downloadsLimit) + "]");
            }
	        toreturn = downloadedCount < downloadsLimit;
        }else{
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){ 
                CnCLogger.Log.d("c[ " + state.name + " ] Current Downloads[" + Long.toString(downloadedCount) + "] Allowed Downloads[" + "unlimited" + "]");
        }
        	toreturn = true;
        }
        
        return toreturn;
    }

    /**
     * When engine status is not 0, downloading resumes only if every permission check passes. When
     * status is 0, the running thread is asked to stop. onBatteryLevelChanged follows the same
     * rule.
     */
    @Override
    public void onPowerConnected() {
        if(engineStatus.status() != 0){
            if(checkPermissions() == 0) {
                InternalResume();
            }
        }
        else if(downloadThread.get() != null){
            downloadThread.get().requestStop();
        }
    }

    @Override
    public void onPowerDisconnected() {
    
    }

    @Override
    public void onBatteryLevelChanged(int level) {

        if(engineStatus.status() != 0){
            if(checkPermissions() == 0) {
                InternalResume();
            }
        }
        else if(downloadThread.get() != null){
            downloadThread.get().requestStop();
        }

    }
    
    /**
     * mNetworkInfo still holds the previous network until the end of this method, so the type
     * comparison below sees old against new. A type change while downloading kills the current
     * download with 519. A new connection while not downloading schedules a delayed resume, unless
     * paused.
     */
    @Override
    public void onConnectivityChange(IConnectivityMonitor.INetworkInfo info, boolean killed) {
        CommonUtil.NetworkHelpers.dump(info);
        CommonUtil.NetworkHelpers.dump((WifiManager) CommonUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        if(info != null && info.getState() == NetworkInfo.State.CONNECTED){
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                CnCLogger.Log.i("c[ " + state.name + "] " + "onConnectivityChange(): Network gained - current status " + engineStatus.status());
            }
            if(!mPaused ){
                 if(engineStatus.status() != 0){
                     delayedInternalResume();
                 }else {
                     DownloadThread thr = downloadThread.get();
                     if(thr != null){
                         try{
                             if(info != null && mNetworkInfo != null && info.getType() != mNetworkInfo.getType()){
                                 if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                     CnCLogger.Log.i("c[ " + state.name + "] " + "onConnectivityChange(): Network type change causing download restart");
                                 }
                                 thr.killDownload(519, this);
                             }
                         }catch(Exception ex){
                             CnCLogger.Log.e("Unhandled exception in downloader connectivity change");
                         }
                         
                         
                     }else{
                         CnCLogger.Log.e("DOWNLOAD status but no download thread");
                     }
                 }
             }
        }
        
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("c[ " + state.name + "] " + "onConnectivityChange(): current connection type is: " + ((mNetworkInfo != null)?mNetworkInfo.getType():"unknown"));
        }
        
        // This is stored after the restart decision and also when info is null or not connected.
        mNetworkInfo = info;
        networkChangeTime = System.currentTimeMillis();

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("c[ " + state.name + "] " + "onConnectivityChange(): new connection type is: " + ((mNetworkInfo != null)?mNetworkInfo.getType():"unknown"));
        }
    }
    
    /**
     * set device type headers specific from client
     */
    @Override
    public void setClientConfiguration(Bundle bundle, int connectionTimeout, int socketTimeout) {
    	pendingBundle = bundle;
    	if (downloadThread.get() != null) {
    		
    		try {
    	    	downloadThread.get().setExtras(pendingBundle);
    	    	
          	} catch (Exception e) {
          		CnCLogger.Log.dev("Could not set headers on current download thread");
          	}
    	}
    }

    static class DownloadThread extends Thread {
        private AtomicInteger status = new AtomicInteger();
        private CountDownLatch latch;
        private IEngVAsset asset;
        private DownloaderImpl downloader;
    }

}

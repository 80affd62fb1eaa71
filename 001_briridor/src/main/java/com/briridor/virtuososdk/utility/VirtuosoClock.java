package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.backplane.HeartbeatRequest;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * In general we always fall back to system time.
 * On device if we cannot sync time, we need to store time so we can ensure next time we boot we know how far we need to adjust things
 * Supports different ways of syncing (NTP, an alternative HTTP time server and the heartbeat server time),
 * so we can get an accurate time.
 * Server time is also tracked so it can be used as a fallback when no network time is available.
 */
@Singleton
public final class VirtuosoClock implements IVirtuosoClock {

	protected static final int HTTP_SOCKET_TIMEOUT = 20000;
	protected static final int HTTP_CONNECTION_TIMEOUT = 20000;
	protected static final String ALTERNATIVE_TIME_SERVER = "https://www.google.com";
	private static SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
	// use atomic reference so we don't obtain lock before checking it is not already running.
	// we still set it from multiple threads and use a compare and set when clearing it
	// to ensure we are in sync
	private final AtomicReference<ConnectivityTask> pendingConnectivityCheck;
	private final AtomicReference<SyncTask> pendingSyncTask;

	private long networkTime = 0;
	private long networkElapsed = 0;
	
	private long storedSystemTime = 0;

	private long serverTime = 0;
	private long serverElapsed = 0;
	
	private long lastSyncElapsed = 0;

	private final SntpClient sntpClient;
	private final AtomicBoolean connected;
	private final IRegistryInstance registry;
	/**
	 * Context used to obtain the connectivity manager when checking connectivity
	 */
	private final Context context;
	HandlerThread updateThread;

	private ConnectivityTask lastConnectivityCheck;

	private SyncTask lastSyncTask;

	private AtomicInteger failedConnectionChecks = new AtomicInteger(0);
	private Handler handler;

	AtomicInteger refCount = new AtomicInteger(0);

	private boolean resyncRequired = false;

	private final Object lock = new Object();
	@Inject
    public VirtuosoClock(@Named("ApplicationContext") Context context, IRegistryInstance registry)
	{
        connected = new AtomicBoolean(false);
		this.context = context;
		this.registry = registry;

		pendingConnectivityCheck = new AtomicReference<ConnectivityTask>(null);
		pendingSyncTask = new AtomicReference<SyncTask>(null);
		
		sntpClient = new SntpClient();
		restoreTime();

        // capture the network state. If we are connected perform sync checks
		startConnectivityCheck();
	}

	private void startConnectivityCheck()
	{
		// schedule connectivity check to see if device is connected
		// if it is then consider clock sync due and try a sync to set time
		// this allows us to trap very small connectivity windows rather than 
		// constantly polling and draining the battery.
		
		// we need to guarantee at least one check soon
		scheduleConnectivityCheck(2); 
	}

	private synchronized void scheduleConnectivityCheck(long delaySeconds)
	{
		if(pendingConnectivityCheck.get() == null && isConnectivityCheckDue() && handler != null)
		{
			ConnectivityTask connectivityCheck = new ConnectivityTask();
			if(pendingConnectivityCheck.compareAndSet(null, connectivityCheck))
			{
				lastConnectivityCheck = connectivityCheck;
				// cannot have a sync delay that is too short or we might keep postponing sync if we change state
				handler.postDelayed(connectivityCheck, (delaySeconds < 2 ? 2 : delaySeconds) * 1000l);
			}
		}
	}
		
	private void scheduleSyncNow()
	{
		scheduleSync(1);
	}
	
	// do not call externally this is to ensure the sync task 
	// is called during clock internal operation
	private synchronized void scheduleSync(long delaySeconds)
	{
		if(pendingSyncTask.get() != null && syncTaskStale())
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("time sync stale - reseting");
			pendingSyncTask.set(null);
		}
		if(pendingSyncTask.get() == null && handler != null)
		{
			SyncTask syncTask = new SyncTask();
			if(pendingSyncTask.compareAndSet(null, syncTask))
			{
				lastSyncTask = syncTask;
				handler.postDelayed(syncTask, delaySeconds * 1000);
				lastSyncElapsed = SystemClock.elapsedRealtime();
			}
		}
	}
	
	private long toSeconds(long milliseconds)
	{
		return milliseconds /1000;
	}
	
	private void setTimes(long storedSystemTime, long networkTime, long networkElapsed, long serverTime, long serverElapsed, boolean persist) {
		
		synchronized (lock) {
			// on a full reload we consider the sync request completed, because we 
			// have now obtained times from network sources. 
			// we do however initialise the clock and need to do this early thats
			// the only situation in which this class calls setTimes() with persist = false
			// so we dont want to use this as a marker
			if(persist) {
				resyncRequired = false;
			}
			this.networkElapsed = networkElapsed;
			this.networkTime = networkTime;
			this.storedSystemTime = storedSystemTime;
			this.serverTime = serverTime;
			this.serverElapsed = serverElapsed;
		}		
		if(persist) {
			persistTimes(storedSystemTime, networkTime, networkElapsed, serverTime, serverElapsed);
		}
	}
	
	private void persistTimes(long systemTimeStamp, long networkTimeStamp, long referenceTimeStamp, long serverTimeStamp, long serverRefTimeStamp) {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Storing s:" + systemTimeStamp + " n:" + networkTimeStamp + " r:" + referenceTimeStamp + "svr:" + serverTimeStamp + " sref::" +serverRefTimeStamp);
		}
		StringBuilder builder = new StringBuilder();
		builder.append(systemTimeStamp).append(":").append(networkTimeStamp).append(":").append(referenceTimeStamp)
		.append(":").append(serverTimeStamp).append(":").append(serverRefTimeStamp);
		String time =  builder.toString();
		time += ":" + computeSignature(time);
		registry.set("stime", time);
	}
	
	private String computeSignature(String unsigned) { 
		String signature = "0";
		try {
			String encodedString = Base64.encodeToString(unsigned.getBytes(), Base64.NO_WRAP);
			MessageDigest m;
			m = MessageDigest.getInstance("SHA-256");
			m.reset();
			BigInteger bi = new BigInteger(1, m.digest(encodedString.getBytes()));
			signature= bi.toString(16);
		} catch (NoSuchAlgorithmException e) {
			CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids validation");
		}
		return signature;
	}


	
	/**
	 * Restores the times persisted in the registry, adjusting them if the device has rebooted.
	 */
	private void restoreTime() { 
		if(!registry.isLoaded()) {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Cannot set time, registry unavailable");
			}
			return;
		}
		
		String time = registry.get("stime");
		long storedNetworkTime = 0;
		long storedNetworkElapsed = 0;
		long storedServerTime = 0;
		long storedServerElapsed = 0;
		long storedSystemTimeSt = 0;
		if(!TextUtils.isEmpty(time))
		{
			String[] values = time.split(":");
			if(values.length != 4 && values.length != 6) {
				CnCLogger.Log.w("cannot set time insufficient values " + values.length);
				return;
			}
			else {
				try{
					// extract the segment to be signed
					int end = time.lastIndexOf(":");
					String unsigned = time.substring(0, end);
					String signature = computeSignature(unsigned);

					if(!signature.equals(values[values.length-1])) {
						CnCLogger.Log.e("Invalid Signature - cannot trust");
						return;
					}
					
					storedSystemTimeSt = Long.parseLong(values[0]);
					storedNetworkTime = Long.parseLong(values[1]);
					storedNetworkElapsed = Long.parseLong(values[2]);
					if(values.length == 6) {
						storedServerTime = Long.parseLong(values[3]);
						storedServerElapsed = Long.parseLong(values[4]);
					}
					long e = SystemClock.elapsedRealtime();
					long n = System.currentTimeMillis();

					// system time if less than when we last synced then may have problems
					if(n >= storedSystemTimeSt)
					{
						// elapsed time rebased to 0 on device reboot, so this indicates device rebooted
						if(e < storedNetworkElapsed)
						{
							if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								CnCLogger.Log.d("Adjusting Time on Reboot.");
							
							
							long diff  = n - storedSystemTimeSt;
							storedNetworkTime += diff;
							storedSystemTimeSt += diff;
							
							if(storedServerTime > 0)
							{
								storedServerTime += diff;
								
								// we reboot elapsed to 0 but we restore a levelised
								// server time so we can clock up from that
								storedServerElapsed = e;
							}
							
							// indicate we shouldnt trust network time
							resyncRequired = true;
							
							// network time is now referenced against the current elapsed time
							storedNetworkElapsed = e;
						}

						setTimes(storedSystemTimeSt, storedNetworkTime, storedNetworkElapsed, storedServerTime, storedServerElapsed, false);
					}
					else
					{
						CnCLogger.Log.e("Invalid system time {system:" + storedSystemTimeSt +",now:" + n +"}");
						if(n < storedNetworkTime)
							CnCLogger.Log.e("Invalid now time {network:" + storedNetworkTime +",now:" + n +"}");
						if(n < storedServerTime)
							CnCLogger.Log.e("Invalid now time {server:" + storedServerTime +",now:" + n +"}");
						
						CnCLogger.Log.e("Not init");
						resyncRequired = true;
					}
				} catch (NumberFormatException e) {
					CnCLogger.Log.e("cannot init time NumberFormatException:  " + time);
				}
			}
		} 
	}
	
	
	//region Public Methods
	
	/**
	 * Starts the update thread on the first reference and schedules a connectivity check.
	 */
	@Override
	public synchronized void onResume()
	{
		
		CnCLogger.Log.d("Resuming clock");
		
		if(refCount.incrementAndGet() == 1) {

			updateThread =  new HandlerThread("VirtuosoClockUpdates");
			try {
				updateThread.start();
			} catch (IllegalStateException e) {
				CnCLogger.Log.a("Failed to start message handler thread on downloader." + " Nothing will download");
			}
			
			handler = new Handler(updateThread.getLooper());
			startConnectivityCheck();
		}
	}

	/**
	 * When the last reference is released, removes pending tasks and stops the update thread.
	 */
	@Override
	public synchronized void onPause()
	{

		CnCLogger.Log.d("Pausing clock");
		
		
		int count = refCount.decrementAndGet();
		if(count < 0) {
			CnCLogger.Log.e("Clock reference count out of sync at value " + count);
			refCount.compareAndSet(count, 0);
		}

		if(count == 0) {
			
			handler.removeCallbacksAndMessages(null);
			handler = null;
			updateThread.quit();
		}
	}

	@Override
	public void setConnected(boolean updatedConnected)
	{
		connected.set(updatedConnected);


		pendingConnectivityCheck.compareAndSet(lastConnectivityCheck, null);
		

		if(updatedConnected) {
			// successfully connected reset failed count
			// so we can start the process again
			failedConnectionChecks.set(0);
		}
		
		if(updatedConnected && isSyncDue())
		{
			scheduleSyncNow();
		}
		else if(failedConnectionChecks.incrementAndGet() < 4){
			// we will check every 5 seconds for 15 seconds regardless of sync due state
			scheduleConnectivityCheck(5);
		}
	}

	@Override
	public long timeInSeconds() {
		return toSeconds(time());
	}
	
	@Override
	public void timeChanged() {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("timeChanged");
		synchronized (lock) {
			// if we have no times at all then a time change is irrelevant we havent got a baseline to adjust.
			if(networkTime > 0 || serverTime > 0)
			{
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("timeChanged - storing new system time");
				long n = System.currentTimeMillis();
				updateAndPersist(n, networkTime, networkElapsed, serverTime, serverElapsed);
			}
		}
	}

	//endregion

	//region Public Methods
	@Override
	public VirtuosoClock reloadIfNeeded()
	{
		// if sync task is stale, reset
		if(pendingSyncTask.get() != null && syncTaskStale())
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("time sync stale - reseting in reload");
			pendingSyncTask.set(null);
			scheduleSyncNow();
		}
		
		// if we are missing either time then attempt a restore
		if(networkTime <= 0 || serverTime <= 0) {
			restoreTime();
			
			if(networkTime <= 0) {
				// ensure we check for user to come back online
				failedConnectionChecks.set(0);
				scheduleConnectivityCheck(4);
			}
		}

		return this;
	}
	

	
	@Override
	public VirtuosoClock forceReload() {
		resyncRequired  = true;
		reloadIfNeeded();
		return this;
	}
	
	@Override
	public long time()
	{
		synchronized (lock) {
			if(networkTime > 0)
			{
				return networkTime + SystemClock.elapsedRealtime() - networkElapsed;
			}
			else if (serverTime > 0) {
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Using server time");
				return serverTime + SystemClock.elapsedRealtime() - serverElapsed;
			} 
		}
		
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Using System time");
		return System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock#trusted()
	 */
	@Override
	public boolean trusted()
	{
		boolean trusted = (networkTime > 0 || (serverTime > 0 && !resyncRequired));
		
		
		if(networkTime <= 0) {
			scheduleConnectivityCheck(5);
		}
		return trusted;
	}


	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock#server(long, long, long, long)
	 */
	@Override
	public void server(long originateTimestamp, long receiveTimestamp, long deviceReferenceTimestamp, long transmitTimestamp){

		long roundTripTimeStamp = (transmitTimestamp - originateTimestamp) + (transmitTimestamp - receiveTimestamp);
		long offset = roundTripTimeStamp / 2;

		long serverTime = receiveTimestamp + offset;
		
		serverTime += SystemClock.elapsedRealtime() - deviceReferenceTimestamp;

		long now = System.currentTimeMillis();
		// keep network time as is, and store the adjusted server time
		updateAndPersist(now, networkTime, networkElapsed, serverTime, deviceReferenceTimestamp);
	}
	
	public void setSecondarySourceTime(long originateTimestamp, long receiveTimestamp, long deviceReferenceTimestamp, long transmitTimestamp) {

		long roundTripTimeStamp = (transmitTimestamp - originateTimestamp) + (transmitTimestamp - receiveTimestamp);
		long offset = roundTripTimeStamp / 2;

		long networkTime = receiveTimestamp + offset;
		
		networkTime += SystemClock.elapsedRealtime() - deviceReferenceTimestamp;

		long now = System.currentTimeMillis();
		// NOTE: Important we use the existing server reference which isnt adjusted for this source.
		updateAndPersist(now, networkTime, deviceReferenceTimestamp, serverTime, serverElapsed);
	}
	//endregion

	//region Private Methods
	void updateAndPersist(long systemTimeAtOffset, long offset, long elapsedReferenceAtOffset, long offsetServer, long elapsedReferenceAtOffsetServer)
	{
		setTimes(systemTimeAtOffset, offset, elapsedReferenceAtOffset, offsetServer, elapsedReferenceAtOffsetServer, true);
	}

	boolean isSyncDue() {
		boolean sync = false;
		
		synchronized (lock) {
			long disptime = System.currentTimeMillis();
			
			// its a reboot if s less than recorded s
			// its a reboot if r less than timestamp n
			long s = storedSystemTime;
			
			// time may be negative, but only when we have gone years into the past
			// in this event we should consider a resync as necessary
			long r = SystemClock.elapsedRealtime();
			long n = networkElapsed;
			long timestamp = networkTime;
			
			sync =  resyncRequired || timestamp == 0 || s == 0 || n == 0  || 								// sync if we have no times
					disptime < s || disptime - s > 24 * 60 * 60 * 1000	||  								// sync if system time is < then stored or more than a day out of synch 
					r < n || r - n > 24 * 60 * 60 * 1000; 													
		}
		
		return sync;
	}

	// used to determine whether a connectivity check is needed
	boolean isConnectivityCheckDue()
	{
		long disptime = System.currentTimeMillis();
		
		// its a reboot if s less than recorded s
		// its a reboot if r less than timestamp n
		long s = storedSystemTime;
		
		long timestamp = networkTime;
		
		// time may be negative, but only when we have gone years into the past
		// in this event we should consider a resync as necessary
		long r = SystemClock.elapsedRealtime();
		long n = networkElapsed;
		synchronized (lock) {
			return  resyncRequired || timestamp == 0 || s == 0 || n == 0  || 								// sync if we have no times
					disptime < s || 																		// sync if system time is < then stored
					r < n || r - n > 5 * 60 * 1000; 														// sync if its been more than 5 mins since sync - then we'll check connectivity
		}
	}


	public boolean syncTaskStale()
	{
		return SystemClock.elapsedRealtime() - lastSyncElapsed > 4 * 30000;
	}

	boolean syncFromHttpServer(String urlServer) {
		boolean result = false;
		
		Response response = null;
    	long originateTime = 0;
    	long originateTicks = 0;
    	long receiveTime = 0;
    	long receiveTicks = 0;
		try {
			// client
			OkHttpClient client = CommonUtil.enableTls12OnPreLollipop(new OkHttpClient.Builder()
					.connectTimeout(HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
					.readTimeout(HTTP_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
					.sslSocketFactory(CommonUtil.getSharedSSLSocketFactory(),
							CommonUtil.getSharedX509TrustManager()))
					.build();

            // create request
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(urlServer).head();
			Request request = requestBuilder.build();

			originateTime = System.currentTimeMillis();
			originateTicks = SystemClock.elapsedRealtime();

			response = client.newCall(request).execute();
			receiveTicks = SystemClock.elapsedRealtime();
			receiveTime = originateTime + (receiveTicks - originateTicks);

			int code = response.code();
			if(code != HttpURLConnection.HTTP_OK)
			{
				CnCLogger.Log.w("Alternative time FAILURE: " + code);
			}
		}
		catch(Exception e)
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Could not complete heartbeat api request: " + e.getMessage());
		}
		
		if (response != null) {
			String remoteTime = response.header("date");
			if (remoteTime != null) {
				long received = parseServerTimestamp(remoteTime);
				if (received > 0) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Updating virtuoso clock from external server time");
					setSecondarySourceTime(originateTime, receiveTime, receiveTicks, received);
					result = true;
				}
			}
		}
		return result;
	}


    protected synchronized long parseServerTimestamp(String serverTimestamp) {
        long stamp = 0;
        try {
            stamp = httpDateFormat.parse(serverTimestamp).getTime();
        } catch (ParseException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Invalid date parsed in heartbeat header: " + serverTimestamp + " : " + e.getMessage());
        }
        return stamp;
    }

    //endregion

	/**
	 * Whenever we are connected, and the sync is due for an update we attempt to perform an NTP request to get the
	 * Network time. If that fails we try the alternative time server and then the heartbeat request,
	 * rescheduling the sync if none of them succeeds.
	 * The task clears itself when complete.
	 */
	private class SyncTask implements Runnable {
		/**
		 * retain outer instance so we can inform connected value updates during run
		 */
		final VirtuosoClock owner;
		
		private SyncTask() {
			owner = VirtuosoClock.this;
		}
		
		@Override
		public void run()
		{
			if (!owner.connected.get() || !owner.isSyncDue()) {
				CnCLogger.Log.w("Not connected or sync not needed");
				
				// if we are not connected we will monitor connectivity at intervals
				// this allows us to repond to periods of very short connectivity
				if (!owner.connected.get()) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d("Not connected scheduling connection check");
					owner.failedConnectionChecks.set(0);
					owner.scheduleConnectivityCheck(5);
				}


			}
			else if(owner.sntpClient.requestTime("pool.ntp.org",30000))
			{
				/* we have a time source - compare it against the system time
				 * and record the network time against the elapsed reference.
				 */
				long n = System.currentTimeMillis();
				long r = SystemClock.elapsedRealtime();
				long rs = owner.sntpClient.getNtpTicks();
				long np = owner.sntpClient.getNtpTime() + r - rs;
				long offset = n - np;

				// Notify if time is off by more than 10 min
				if (offset > 10 * 60 * 1000) {
					CnCLogger.Log.w("system time is out by more than 10 min: " + offset / (60 * 1000) + ", system: " + new Date(n) + ", internal: " + new Date(np));
				}

				CnCLogger.Log.dev("requestComplete"
						+ " s: " + n
						+ " n: " + np
						+ " r: " + rs
						+ " e: " + r
						+ " diff sn: " + offset
						+ " diff er: " + (r - rs)
						+ " adjusted s: " + (n - r + rs)
						);

				owner.updateAndPersist(System.currentTimeMillis(), 
						owner.sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - owner.sntpClient.getNtpTicks(), 
						owner.sntpClient.getNtpTicks(), 
						owner.serverTime, 
						owner.serverElapsed);

			} else if(owner.syncFromHttpServer(ALTERNATIVE_TIME_SERVER)) {

				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
					CnCLogger.Log.i("Fetched clock time succesfully from alternate time server");

			} else if(!new HeartbeatRequest().execute(owner)) {
				CnCLogger.Log.w("Could not update Network time reschedule to try in 4 seconds");
				owner.scheduleSync(4);
			}
			
			owner.pendingSyncTask.compareAndSet(owner.lastSyncTask, null);
		}
	}

	/**
	 * Checks for connectivity and updates the clock's connected state.
	 * Performed periodically to ensure that we respond 
	 * to short periods of connectivity. 
	 */
	private class ConnectivityTask implements Runnable {
		
		/**
		 * retain outer instance
		 */
		final VirtuosoClock owner;
		
		private ConnectivityTask() {
			owner = VirtuosoClock.this;
		}
		
		@Override
		public void run()
		{
			// we will check our network status at this time
			boolean isConnected  = false;

			final ConnectivityManager connectivityMgr = (ConnectivityManager) owner.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityMgr != null)
			{
				final NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
				isConnected = (activeNetwork != null && activeNetwork.isAvailable());	
			}
			// this will update the owner isconnected state, and then start a sync if one due
			owner.setConnected(isConnected);
		}
	}
}

/*
 * Relays connectivity-change broadcasts to registered observers, registering itself as a receiver
 * when an observer is added to an empty list and unregistering when removal empties it. Each
 * broadcast is passed on as wrapped network info plus the no-connectivity flag. The observer list
 * is guarded by synchronized methods. getUpdatedNetworkInfo instead queries the active network
 * directly.
 */
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Implementation class for the connectivity monitoring utility.
 * Listens for connectivity change broadcasts while observers are registered
 * and forwards them to those observers.
 */
@Singleton
public final class ConnectivityMonitor extends BroadcastReceiver implements IConnectivityMonitor  {

	private Context appContext;
	/**
	 * Registration follows this list: the receiver is registered when addObserver finds it empty.
	 */
	private List<IOnConnectivityChangeObserver> observers = null;
	
	@Inject
	public ConnectivityMonitor(
			@Named("ApplicationContext") Context context
			) {
    	observers = new ArrayList<>();
		appContext = context;
	}
	
	/**
	 * Runs under the instance lock, so add and remove calls wait until every callback has
	 * returned.
	 */
	private synchronized void notifyObservers(INetworkInfo info, boolean noConnectivity) {
		for(IOnConnectivityChangeObserver obs : observers) {
			if(obs!=null) {
				obs.onConnectivityChange(info, noConnectivity);
			}
		}		
	}
	
	@Override
	public synchronized void addObserver(IOnConnectivityChangeObserver aObserver) {	
		if(observers.isEmpty()) {
			appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// Null and duplicate observers are ignored, so each observer receives one callback per
		// broadcast.
		if(aObserver!=null && !observers.contains(aObserver))
			observers.add(aObserver);
	}
	
	@Override
	public synchronized void removeObserver(IOnConnectivityChangeObserver aObserver) {
		observers.remove(aObserver);
		if(observers.isEmpty()) {
			try{
				// Wrapped because unregistering a receiver that is not registered throws; that
				// exception is only logged.
				appContext.unregisterReceiver(this);
			}catch (Exception e) {
				CnCLogger.Log.i("Issue in releasing Connectivity monitor");
			}
		}
	}
	
	@Override
	public void release() {
		// Clears every observer and unregisters in one step.
		try{
			observers.clear();
			appContext.unregisterReceiver(this);
		}catch (Exception e) {
			CnCLogger.Log.i("Issue in releasing Connectivity monitor");
		}
	}
	
	@Override
	protected void finalize()throws Throwable{
		observers.clear();
		super.finalize();
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// Defaults to false when the broadcast carries no such extra.
			boolean noconn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			INetworkInfo info = VirtuosoNetworkInfo.wrapNetworkInfo((NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Monitor Connectivity " + info.getState().name() + " type: " + 
								info.getType() + " connected: "+info.isConnected()+ " available: "+info.isAvailable());
			notifyObservers(info,noconn);
		}
	}

	@Override
	public INetworkInfo getUpdatedNetworkInfo(Context context) {
		// Reads the current active network via the application context rather than relying on the
		// last broadcast; returns null if the service cannot be obtained.
		ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) return null; // this is a problem, no connectivity manager exists
		return VirtuosoNetworkInfo.wrapNetworkInfo(connMgr.getActiveNetworkInfo());
	}


	
}

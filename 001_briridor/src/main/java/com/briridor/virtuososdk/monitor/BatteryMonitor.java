/*
 * Keeps the battery level as a percentage, the charge status and the plug source, all set by
 * update() from a battery intent. The first addObserver registers this receiver for battery and
 * power broadcasts. From then on onReceive keeps the state current and notifies a copy of the
 * observers outside the lock. Removing the last observer, or calling release(), unregisters it.
 * While no receiver is registered, each getter reads the sticky battery broadcast first, so the
 * values are current without observers.
 */
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Battery level and charging state. Listens to the battery and power broadcasts while observers
 * are registered, and reads the sticky battery broadcast when asked without one.
 */
@Singleton
public final class BatteryMonitor extends BroadcastReceiver implements IBatteryMonitor {

	/** Told when the battery level or the power connection changes. */
	public interface IBatteryObserver {
		void onBatteryLevelChanged(int level);
		void onPowerConnected();
		void onPowerDisconnected();
	}

	private final Context appContext;
	private final List<IBatteryObserver> observers = new ArrayList<>();
	private boolean registered;
	private boolean init;
	/**
	 * -1 means unknown until a broadcast carries a valid level and scale.
	 */
	private int level = -1;
	private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private int plugged;

	@Inject
	public BatteryMonitor(@Named("ApplicationContext") Context context) {
		appContext = context;
	}

	private synchronized void update(Intent battery) {
		if (battery == null) {
			return;
		}
		int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Scales to a percentage: raw 37 of scale 50 gives 74. A negative raw value or a scale of
		// zero or less gives -1.
		level = (raw < 0 || scale <= 0) ? -1 : (raw * 100) / scale;
		status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		init = true;
	}

	/** Reads the sticky battery broadcast unless the receiver keeps the state current. */
	private void refresh() {
		if (!registered) {
			// A null receiver returns the current sticky battery intent without registering
			// anything; a null result leaves the state unchanged.
			update(appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		}
	}

	@Override
	public synchronized void addObserver(IBatteryObserver observer) {
		if (!registered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// Registering returns the sticky battery intent too, so the state is filled at once
			// rather than at the next broadcast.
			update(appContext.registerReceiver(this, filter));
			registered = true;
		}
		// The receiver registers even when the observer is null; null and duplicate observers are
		// not added.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public synchronized void removeObserver(IBatteryObserver observer) {
		observers.remove(observer);
		if (observers.isEmpty()) {
			// Once released, the next addObserver registers the receiver again.
			release();
		}
	}

	@Override
	public synchronized void release() {
		observers.clear();
		if (registered) {
			// Cleared before unregistering, so the getters fall back to sticky reads even if
			// unregisterReceiver throws.
			registered = false;
			try {
				appContext.unregisterReceiver(this);
			} catch (Exception e) {
				CnCLogger.Log.i("Issue in releasing Battery monitor");
			}
		}
	}

	@Override
	public synchronized boolean isInit() {
		return init;
	}

	@Override
	public boolean isCharging() {
		refresh();
		synchronized (this) {
			// Any nonzero plug value counts, including the -1 set on POWER_CONNECTED, as do the
			// charging and full statuses.
			return plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		}
	}

	@Override
	public int getLevel() {
		refresh();
		synchronized (this) {
			return level;
		}
	}

	@Override
	public int getStatus() {
		refresh();
		synchronized (this) {
			return status;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		List<IBatteryObserver> current;
		synchronized (this) {
			// Copied under the lock so observers run without it and may add or remove observers
			// during the callback.
			current = new ArrayList<>(observers);
		}
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int before;
			synchronized (this) {
				before = level;
			}
			update(intent);
			// Only a change in the percentage notifies, so battery broadcasts that repeat the same
			// level stay silent.
			int now = getLevel();
			if (now != before) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Monitor battery level " + now);
				for (IBatteryObserver o : current) {
					o.onBatteryLevelChanged(now);
				}
			}
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			synchronized (this) {
				// The power-connected broadcast carries no plug type, so -1 marks plugged in from
				// an unknown source until the next battery broadcast sets the real value.
				if (plugged == 0) plugged = -1;
			}
			for (IBatteryObserver o : current) {
				o.onPowerConnected();
			}
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			synchronized (this) {
				plugged = 0;
				// Turning charging into discharging makes isCharging false at once, but a full
				// status stays, so isCharging stays true until the next battery broadcast.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) status = BatteryManager.BATTERY_STATUS_DISCHARGING;
			}
			for (IBatteryObserver o : current) {
				o.onPowerDisconnected();
			}
		}
	}
}

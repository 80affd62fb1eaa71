package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches whether the network works again after a host could not be resolved. The downloader
 * sends virtuoso.intent.action.UNKNOWN_HOST to this receiver (declared in the manifest); the
 * shared instance then checks the active network, and again every 30 seconds while it is down,
 * and tells its observers whether the network is okay. A WIFI_RESET local broadcast starts a
 * check as well.
 */
public class LocalWifiMonitor extends BroadcastReceiver {

    public interface IWifiCheckObserver {
        void isOkay(boolean isOkay);
    }

    static final long RECHECK_MILLIS = 30000L;

    private static LocalWifiMonitor instance;

    private final CopyOnWriteArraySet<IWifiCheckObserver> observers = new CopyOnWriteArraySet<>();
    private HandlerThread thread;
    private Handler handler;
    private final Runnable check = this::check;

    public static synchronized LocalWifiMonitor instance() {
        if (instance == null) {
            instance = new LocalWifiMonitor();
            instance.thread = new HandlerThread("LocalWifiMonitor");
            instance.thread.start();
            instance.handler = new Handler(instance.thread.getLooper());
            CommonUtil.Broadcasts.registerLocalReceiver(instance, new IntentFilter(CommonUtil.Broadcasts.ACTION_RESET_WIFI));
        }
        return instance;
    }

    /** Drops the checks still pending; the next unknown host starts afresh. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.handler.removeCallbacks(instance.check);
        }
    }

    public void addObserver(IWifiCheckObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(IWifiCheckObserver observer) {
        observers.remove(observer);
    }

    public void release() {
        synchronized (LocalWifiMonitor.class) {
            if (instance == this) {
                instance = null;
            }
        }
        observers.clear();
        if (handler != null) {
            handler.removeCallbacks(check);
            thread.quitSafely();
            CommonUtil.Broadcasts.unregisterLocalReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the system makes a new receiver for a manifest broadcast: the shared instance checks
        LocalWifiMonitor monitor = instance();
        monitor.handler.removeCallbacks(monitor.check);
        monitor.handler.post(monitor.check);
    }

    private void check() {
        boolean ok = false;
        Context context = CommonUtil.getApplicationContext();
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            ok = info != null && info.isConnected();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("local network check: " + (ok ? "okay" : "not okay"));
        }
        for (IWifiCheckObserver observer : observers) {
            observer.isOkay(ok);
        }
        if (!ok) {
            handler.postDelayed(check, RECHECK_MILLIS);
        }
    }
}

package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Connectivity monitor interface.
 * This describes connectivity change observers and a wrapper for network information.
 */
public interface IConnectivityMonitor {

    /**
     * Interface mirroring {@link android.net.NetworkInfo}, which doesn't implement an
     * interface of its own.
     */
    interface INetworkInfo {

        boolean isAvailable();

        boolean isConnected();

        boolean isConnectedOrConnecting();

        int getType();

        NetworkInfo.State getState();

        NetworkInfo.DetailedState getDetailedState();

        String getTypeName();
    }

    /**
     * Receives each connectivity change together with whether the app is in the foreground.
     */
    interface IOnConnectivityChangeObserver {

        void onConnectivityChange(INetworkInfo networkInfo, boolean isInForeground);
    }

    void release();

    /**
     * Callers must handle a null result, since wrapNetworkInfo turns missing network information
     * into null.
     */
    INetworkInfo getUpdatedNetworkInfo(Context applicationContext);

    void addObserver(IOnConnectivityChangeObserver observer);

    void removeObserver(IOnConnectivityChangeObserver observer);
}

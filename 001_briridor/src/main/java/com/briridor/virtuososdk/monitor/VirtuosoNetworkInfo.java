/*
 * Adapts an Android NetworkInfo to the INetworkInfo interface so callers can depend on an
 * interface rather than the platform class; each getter forwards straight to the wrapped object.
 */
package com.briridor.virtuososdk.monitor;

import android.net.NetworkInfo;

import androidx.annotation.Nullable;

public class VirtuosoNetworkInfo implements IConnectivityMonitor.INetworkInfo {
    /**
     * Set only in the constructor and read by every getter on each call, so results reflect the
     * wrapped object at call time.
     */
    private NetworkInfo networkInfo;

    public VirtuosoNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * Gives null rather than a wrapper when given null, so callers must check the result before
     * calling any getter.
     */
    public static IConnectivityMonitor.INetworkInfo wrapNetworkInfo(@Nullable NetworkInfo networkInfo) {
        IConnectivityMonitor.INetworkInfo networkInfoWrapped = null;
        if (networkInfo != null) {
            networkInfoWrapped = new VirtuosoNetworkInfo(networkInfo);
        }
        return networkInfoWrapped;
    }

    @Override
    public boolean isAvailable() {
        return networkInfo.isAvailable();
    }

    @Override
    public boolean isConnected() {
        return networkInfo.isConnected();
    }

    @Override
    public boolean isConnectedOrConnecting() {
        return networkInfo.isConnectedOrConnecting();
    }

    @Override
    public int getType() {
        return networkInfo.getType();
    }

    @Override
    public NetworkInfo.State getState() {
        return networkInfo.getState();
    }

    @Override
    public NetworkInfo.DetailedState getDetailedState() {
        return networkInfo.getDetailedState();
    }

    @Override
    public String getTypeName() {
        return networkInfo.getTypeName();
    }
}

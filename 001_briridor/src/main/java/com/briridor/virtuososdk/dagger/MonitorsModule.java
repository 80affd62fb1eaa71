/*
 * Binds the connectivity and battery monitor interfaces to their concrete classes as singletons,
 * so injecting either interface yields one shared instance.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

import dagger.Binds;
import dagger.Module;

import javax.inject.Singleton;

@Module
public abstract class MonitorsModule {

    /**
     * Dagger must be able to construct ConnectivityMonitor itself for this binding to resolve.
     */
    @Binds
    @Singleton
    public abstract IConnectivityMonitor bindConnectivityMonitor(ConnectivityMonitor connectivityMonitor);

    @Binds
    @Singleton
    public abstract IBatteryMonitor bindBatteryMonitor(BatteryMonitor batteryMonitor);
}

/*
 * Contract for reading battery charging state, level and status, managing observers, and releasing
 * the monitor.
 */
package com.briridor.virtuososdk.monitor;

public interface IBatteryMonitor {

    void release();

    boolean isInit();

    boolean isCharging();

    int getLevel();

    int getStatus();

    void addObserver(BatteryMonitor.IBatteryObserver observer);

    void removeObserver(BatteryMonitor.IBatteryObserver observer);
}

/*
 * Dagger factory whose get() builds a new BatteryMonitor from the provided context on every call,
 * so any single-instance rule must come from where the factory is used.
 */
package com.briridor.virtuososdk.monitor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatteryMonitor_Factory implements Factory<BatteryMonitor> {
  private final Provider<Context> contextProvider;

  public BatteryMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryMonitor get() {
    return new BatteryMonitor(contextProvider.get());
  }

  public static BatteryMonitor_Factory create(Provider<Context> contextProvider) {
    return new BatteryMonitor_Factory(contextProvider);
  }
}

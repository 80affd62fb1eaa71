/*
 * Dagger factory whose get() constructs a new ConnectivityMonitor from the provided context on
 * every call; create() only wraps the provider and builds nothing until get().
 */
package com.briridor.virtuososdk.monitor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectivityMonitor_Factory implements Factory<ConnectivityMonitor> {
  private final Provider<Context> contextProvider;

  public ConnectivityMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityMonitor get() {
    return new ConnectivityMonitor(contextProvider.get());
  }

  public static ConnectivityMonitor_Factory create(Provider<Context> contextProvider) {
    return new ConnectivityMonitor_Factory(contextProvider);
  }
}

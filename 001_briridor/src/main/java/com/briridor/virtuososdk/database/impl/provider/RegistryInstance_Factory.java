/*
 * Builds RegistryInstance objects for Dagger: get() reads the application Context and authority
 * string from its two providers and hands them to the RegistryInstance constructor.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegistryInstance_Factory implements Factory<RegistryInstance> {
  private final Provider<Context> appContextProvider;
  private final Provider<String> aAuthorityProvider;

  public RegistryInstance_Factory(Provider<Context> appContextProvider,
      Provider<String> aAuthorityProvider) {
    this.appContextProvider = appContextProvider;
    this.aAuthorityProvider = aAuthorityProvider;
  }

  @Override
  public RegistryInstance get() {
    // Each call builds a new instance with its own worker thread; the constructor blocks until
    // that thread has started the first registry load, and waits at most 100 ms on the main
    // thread.
    return newRegistryInstance(appContextProvider.get(), aAuthorityProvider.get());
  }

  public static RegistryInstance_Factory create(Provider<Context> appContextProvider,
      Provider<String> aAuthorityProvider) {
    return new RegistryInstance_Factory(appContextProvider, aAuthorityProvider);
  }

  public static RegistryInstance newRegistryInstance(Context appContext, String aAuthority) {
    return new RegistryInstance(appContext, aAuthority);
  }
}

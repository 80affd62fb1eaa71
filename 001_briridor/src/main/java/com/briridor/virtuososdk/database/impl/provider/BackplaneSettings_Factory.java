/*
 * Dagger factory that builds BackplaneSettings from a context, an authority string and an
 * IVirtuosoClock. get() asks each provider for its value on every call and constructs a new
 * instance each time. The static methods build a factory or an instance directly from explicit
 * arguments.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackplaneSettings_Factory implements Factory<BackplaneSettings> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  public BackplaneSettings_Factory(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = aContextProvider;
    this.authorityProvider = aAuthorityProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public BackplaneSettings get() {
    // Providers are called in constructor argument order, and no instance is cached between calls.
    return new BackplaneSettings(
        contextProvider.get(), authorityProvider.get(), clockProvider.get());
  }

  public static BackplaneSettings_Factory create(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IVirtuosoClock> clockProvider) {
    return new BackplaneSettings_Factory(aContextProvider, aAuthorityProvider, clockProvider);
  }

  /** Proxies {@link BackplaneSettings#BackplaneSettings(Context, String, IVirtuosoClock)}. */
  public static BackplaneSettings newBackplaneSettings(
      Context aContext, String aAuthority, IVirtuosoClock clock) {
    // Builds directly from the given values, bypassing the providers.
    return new BackplaneSettings(aContext, aAuthority, clock);
  }
}

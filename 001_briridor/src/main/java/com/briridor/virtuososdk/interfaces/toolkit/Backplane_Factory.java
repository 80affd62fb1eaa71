/*
 * Builds Backplane instances for Dagger from three providers, calling each provider once per get()
 * and creating a new Backplane every time. create only stores the providers, and newBackplane
 * builds directly from ready values.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Backplane_Factory implements Factory<Backplane> {
  private final Provider<Context> aContextProvider;

  private final Provider<String> aAuthorityProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  public Backplane_Factory(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider) {
    this.aContextProvider = aContextProvider;
    this.aAuthorityProvider = aAuthorityProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
  }

  @Override
  public Backplane get() {
    // Arguments are passed by position, so the order must stay context, authority, settings to
    // match the Backplane constructor's parameters.
    return new Backplane(
        aContextProvider.get(),
        aAuthorityProvider.get(),
        backplaneSettingsProvider.get());
  }

  public static Backplane_Factory create(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider) {
    return new Backplane_Factory(aContextProvider, aAuthorityProvider, backplaneSettingsProvider);
  }

  public static Backplane newBackplane(
      Context aContext, String aAuthority, IInternalBackplaneSettings backplaneSettings) {
    return new Backplane(aContext, aAuthority, backplaneSettings);
  }
}

/*
 * Supplies Settings objects for Dagger: get() takes a Context, an authority string and a
 * RegistryInstance from three providers, in that order, and passes them to the Settings
 * constructor.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> aContextProvider;

  private final Provider<String> aAuthorityProvider;

  private final Provider<RegistryInstance> registryInstanceProvider;

  public Settings_Factory(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<RegistryInstance> registryInstanceProvider) {
    this.aContextProvider = aContextProvider;
    this.aAuthorityProvider = aAuthorityProvider;
    this.registryInstanceProvider = registryInstanceProvider;
  }

  @Override
  public Settings get() {
    // All three providers are queried on every call, so whether Settings objects share one
    // RegistryInstance depends on what registryInstanceProvider returns, not on this factory.
    return newSettings(aContextProvider.get(), aAuthorityProvider.get(), registryInstanceProvider.get());
  }

  public static Settings_Factory create(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<RegistryInstance> registryInstanceProvider) {
    return new Settings_Factory(aContextProvider, aAuthorityProvider, registryInstanceProvider);
  }

  public static Settings newSettings(
      Context aContext, String aAuthority, RegistryInstance registryInstance) {
    return new Settings(aContext, aAuthority, registryInstance);
  }
}

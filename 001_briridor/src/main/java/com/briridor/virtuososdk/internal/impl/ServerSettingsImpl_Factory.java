/*
 * Supplies ServerSettingsImpl objects to Dagger from two providers, an application Context and an
 * authority String, which get() resolves and hands to newInstance for construction.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class ServerSettingsImpl_Factory implements Factory<ServerSettingsImpl> {
  private final Provider<Context> appContextProvider;

  private final Provider<String> authorityProvider;

  public ServerSettingsImpl_Factory(Provider<Context> appContextProvider,
      Provider<String> authorityProvider) {
    this.appContextProvider = appContextProvider;
    this.authorityProvider = authorityProvider;
  }

  @Override
  public ServerSettingsImpl get() {
    // Both providers are queried on every call, context before authority, and a fresh object is
    // built each time, because nothing here caches the result.
    return newInstance(appContextProvider.get(), authorityProvider.get());
  }

  public static ServerSettingsImpl_Factory create(Provider<Context> appContextProvider,
      Provider<String> authorityProvider) {
    return new ServerSettingsImpl_Factory(appContextProvider, authorityProvider);
  }

  /**
   * Builds from values the caller already holds, without going through either provider.
   */
  public static ServerSettingsImpl newInstance(Context appContext, String authority) {
    return new ServerSettingsImpl(appContext, authority);
  }
}

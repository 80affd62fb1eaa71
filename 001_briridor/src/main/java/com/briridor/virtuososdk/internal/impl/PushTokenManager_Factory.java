/*
 * Builds PushTokenManager instances for dependency injection, resolving the context and backplane
 * settings from their providers each time get is called.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PushTokenManager_Factory implements Factory<PushTokenManager> {
  private final Provider<Context> contextProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  public PushTokenManager_Factory(
      Provider<Context> contextProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider) {
    this.contextProvider = contextProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
  }

  /**
   * Each call resolves both providers and constructs a fresh PushTokenManager.
   */
  @Override
  public PushTokenManager get() {
    return new PushTokenManager(
        contextProvider.get(),
        backplaneSettingsProvider.get());
  }

  /**
   * Only wraps the providers; nothing is resolved until get is called.
   */
  public static PushTokenManager_Factory create(
      Provider<Context> contextProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider) {
    return new PushTokenManager_Factory(contextProvider, backplaneSettingsProvider);
  }

  /**
   * Bypasses the providers and builds directly from the given values.
   */
  public static PushTokenManager newInstance(
      Context context,
      IInternalBackplaneSettings backplaneSettings) {
    return new PushTokenManager(context, backplaneSettings);
  }
}

/*
 * Dagger factory for PushTokenManager. get resolves both providers on every call and builds a new
 * instance, so the factory itself keeps no instance. create wraps the providers, and
 * newPushTokenManager calls the constructor directly.
 */
package com.briridor.virtuososdk.subscriptions;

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

  @Override
  public PushTokenManager get() {
    // Both providers are resolved afresh on each get.
    return newPushTokenManager(contextProvider.get(), backplaneSettingsProvider.get());
  }

  public static PushTokenManager_Factory create(
      Provider<Context> contextProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider) {
    return new PushTokenManager_Factory(contextProvider, backplaneSettingsProvider);
  }

  public static PushTokenManager newPushTokenManager(Context context,
      IInternalBackplaneSettings backplaneSettings) {
    return new PushTokenManager(context, backplaneSettings);
  }
}

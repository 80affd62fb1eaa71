/*
 * Supplies SyncManager instances for dependency injection. It keeps one provider per constructor
 * argument, and on each get it pulls a value from every provider and passes them to the
 * constructor in parameter order.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncManager_Factory implements Factory<SyncManager> {
  /**
   * Provider of the Context passed as the first constructor argument; the other provider fields
   * follow the constructor's parameter order.
   */
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IEventInstance> eventInstanceProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  public SyncManager_Factory(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.eventInstanceProvider = eventInstanceProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Only wraps the seven providers; no value is read from them until get is called.
   */
  public static SyncManager_Factory create(Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    return new SyncManager_Factory(contextProvider, authorityProvider, backplaneSettingsProvider, registryInstanceProvider, eventInstanceProvider, assetManagerProvider, clockProvider);
  }

  /**
   * Builds a SyncManager directly from ready values without the providers; each call starts a new
   * lock thread through the constructor.
   */
  public static SyncManager newInstance(Context context, String authority,
      IInternalBackplaneSettings backplaneSettings, IRegistryInstance registryInstance,
      IEventInstance eventInstance, IInternalAssetManager assetManager, IVirtuosoClock clock) {
    return new SyncManager(context, authority, backplaneSettings, registryInstance, eventInstance, assetManager, clock);
  }

  /**
   * Each call reads every provider again and creates a new SyncManager, so one factory can yield
   * many managers.
   */
  @Override
  public SyncManager get() {
    return newInstance(contextProvider.get(), authorityProvider.get(), backplaneSettingsProvider.get(), registryInstanceProvider.get(), eventInstanceProvider.get(), assetManagerProvider.get(), clockProvider.get());
  }
}

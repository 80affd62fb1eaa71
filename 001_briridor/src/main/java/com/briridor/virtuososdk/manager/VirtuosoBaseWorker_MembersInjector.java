/*
 * Fills the injectable fields of a VirtuosoBaseWorker from Dagger providers. An instance is built
 * through create or the constructor with one Provider per field. injectMembers asks each provider
 * for a value and passes it to a matching static inject method, which assigns the field directly.
 * The static methods can also be called one at a time to set a single field. Because the class is
 * in the same package as VirtuosoBaseWorker, it can write the worker's protected fields without
 * reflection.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoBaseWorker_MembersInjector implements MembersInjector<VirtuosoBaseWorker> {
  /**
   * There is one provider for each injected field of the worker. get() is called on every provider
   * each time injectMembers runs, so whether a worker receives a shared or a fresh object depends
   * on that provider's binding.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IManifestParseManager> manifestParseManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  /**
   * Only stores the providers; no dependency is resolved until injectMembers is called.
   */
  public VirtuosoBaseWorker_MembersInjector(Provider<Context> appContextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IManifestParseManager> manifestParseManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    this.appContextProvider = appContextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.manifestParseManagerProvider = manifestParseManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Static factory equivalent to the constructor, taking the providers in the same order.
   */
  public static MembersInjector<VirtuosoBaseWorker> create(Provider<Context> appContextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IManifestParseManager> manifestParseManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoBaseWorker_MembersInjector(appContextProvider, authorityProvider, settingsProvider, assetManagerProvider, backplaneSettingsProvider, registryInstanceProvider, manifestParseManagerProvider, clockProvider);
  }

  /**
   * Fields are assigned in a fixed order, context and authority first and clock last. If a
   * provider throws, the fields after it are not assigned.
   */
  @Override
  public void injectMembers(VirtuosoBaseWorker instance) {
    injectAppContext(instance, appContextProvider.get());
    injectAuthority(instance, authorityProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectAssetManager(instance, assetManagerProvider.get());
    injectBackplaneSettings(instance, backplaneSettingsProvider.get());
    injectRegistryInstance(instance, registryInstanceProvider.get());
    injectManifestParseManager(instance, manifestParseManagerProvider.get());
    injectClock(instance, clockProvider.get());
  }

  /**
   * Each static setter overwrites its field unconditionally with whatever value it is given, null
   * included.
   */
  public static void injectAppContext(VirtuosoBaseWorker instance, Context appContext) {
    instance.appContext = appContext;
  }

  public static void injectAuthority(VirtuosoBaseWorker instance, String authority) {
    instance.authority = authority;
  }

  public static void injectSettings(VirtuosoBaseWorker instance, IInternalSettings settings) {
    instance.settings = settings;
  }

  public static void injectAssetManager(VirtuosoBaseWorker instance,
      IInternalAssetManager assetManager) {
    instance.assetManager = assetManager;
  }

  public static void injectBackplaneSettings(VirtuosoBaseWorker instance,
      IInternalBackplaneSettings backplaneSettings) {
    instance.backplaneSettings = backplaneSettings;
  }

  public static void injectRegistryInstance(VirtuosoBaseWorker instance,
      IRegistryInstance registryInstance) {
    instance.registryInstance = registryInstance;
  }

  public static void injectManifestParseManager(VirtuosoBaseWorker instance,
      IManifestParseManager manifestParseManager) {
    instance.manifestParseManager = manifestParseManager;
  }

  /**
   * This is the last field set by injectMembers, after every other dependency is in place.
   */
  public static void injectClock(VirtuosoBaseWorker instance, IVirtuosoClock clock) {
    instance.clock = clock;
  }
}

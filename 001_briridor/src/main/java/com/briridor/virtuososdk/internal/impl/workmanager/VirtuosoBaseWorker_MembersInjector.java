/*
 * Fills the dependency fields of a VirtuosoBaseWorker for Dagger. It keeps one Provider per
 * dependency, and injectMembers asks each provider for a value and writes it straight into the
 * matching field of the worker. Each of the nine static inject methods does one such assignment,
 * so code that already holds a value can set a single field without going through a provider. The
 * worker must already exist, because its fields are written after construction rather than passed
 * in.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IFileManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoBaseWorker_MembersInjector implements MembersInjector<VirtuosoBaseWorker> {
  private final Provider<Context> appContextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IManifestParseManager> manifestParseManagerProvider;

  private final Provider<IFileManager> fileManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  /**
   * Only stores each provider and calls none of them. No value is fetched until injectMembers
   * runs, so a provider that fails or yields null is not noticed here.
   */
  public VirtuosoBaseWorker_MembersInjector(Provider<Context> appContextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IManifestParseManager> manifestParseManagerProvider,
      Provider<IFileManager> fileManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    this.appContextProvider = appContextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.manifestParseManagerProvider = manifestParseManagerProvider;
    this.fileManagerProvider = fileManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Forwards the nine providers to the constructor in the same order. Each call returns a new
   * injector.
   */
  public static MembersInjector<VirtuosoBaseWorker> create(Provider<Context> appContextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IManifestParseManager> manifestParseManagerProvider,
      Provider<IFileManager> fileManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoBaseWorker_MembersInjector(appContextProvider, authorityProvider, settingsProvider, assetManagerProvider, backplaneSettingsProvider, registryInstanceProvider, manifestParseManagerProvider, fileManagerProvider, clockProvider);
  }

  /**
   * Calls get() on every provider once per injected worker, so whether two workers share a
   * settings object, clock and so on depends on how each provider is bound, not on this class. A
   * null from a provider is stored as is. An exception from a provider stops the remaining
   * assignments, which leaves the worker only partly injected.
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
    injectFileManager(instance, fileManagerProvider.get());
    injectClock(instance, clockProvider.get());
  }

  /**
   * Writes the worker's field directly, which compiles only while those fields stay visible to
   * this package. Making them private would break each inject method here.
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

  public static void injectFileManager(VirtuosoBaseWorker instance, IFileManager fileManager) {
    instance.fileManager = fileManager;
  }

  public static void injectClock(VirtuosoBaseWorker instance, IVirtuosoClock clock) {
    instance.clock = clock;
  }
}

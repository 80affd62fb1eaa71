/*
 * Fills ten dependency fields of a VirtuosoService object, following Dagger's MembersInjector
 * contract. A caller builds the injector through create, passing one javax.inject Provider per
 * dependency, then calls injectMembers on each service object. That method asks every provider for
 * a value and hands it to a matching static setter, which writes straight into the service's
 * field. The static setters also work on their own, so a single field can be set without building
 * an injector.
 */
package com.briridor.virtuososdk.service;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VirtuosoService_MembersInjector implements MembersInjector<VirtuosoService> {
  // Providers are held rather than values, so nothing is fetched until injectMembers runs and each
  // call gets whatever the provider returns at that moment.
  private final Provider<IConnectivityMonitor> connectivityMonitorProvider;

  private final Provider<IBatteryMonitor> batteryMonitorProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<ClientStorageInfo> storageInfoProvider;

  private final Provider<IRegistryInstance> registryProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IEventInstance> eventInstanceProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IParsingManager> parsingManagerProvider;

  // Stores the providers without checking them. A null provider is accepted here and only fails
  // with a NullPointerException when injectMembers calls get on it.
  public VirtuosoService_MembersInjector(
      Provider<IConnectivityMonitor> connectivityMonitorProvider,
      Provider<IBatteryMonitor> batteryMonitorProvider,
      Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider,
      Provider<ClientStorageInfo> storageInfoProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IParsingManager> parsingManagerProvider) {
    this.connectivityMonitorProvider = connectivityMonitorProvider;
    this.batteryMonitorProvider = batteryMonitorProvider;
    this.clockProvider = clockProvider;
    this.settingsProvider = settingsProvider;
    this.storageInfoProvider = storageInfoProvider;
    this.registryProvider = registryProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.eventInstanceProvider = eventInstanceProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.parsingManagerProvider = parsingManagerProvider;
  }

  // Forwards to the constructor with the same argument order. Every parameter has a distinct
  // Provider type, so passing two providers in swapped positions does not compile.
  public static MembersInjector<VirtuosoService> create(
      Provider<IConnectivityMonitor> connectivityMonitorProvider,
      Provider<IBatteryMonitor> batteryMonitorProvider, Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider, Provider<ClientStorageInfo> storageInfoProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IParsingManager> parsingManagerProvider) {
    return new VirtuosoService_MembersInjector(connectivityMonitorProvider, batteryMonitorProvider, clockProvider, settingsProvider, storageInfoProvider, registryProvider, assetManagerProvider, eventInstanceProvider, backplaneSettingsProvider, parsingManagerProvider);
  }

  // Each provider is read just before its field is written, in this fixed order. If a get call
  // throws, the fields set before it stay set and the rest keep their earlier values. For example,
  // a failure in clockProvider leaves connectivityMonitor and batteryMonitor assigned and the
  // other eight untouched.
  @Override
  public void injectMembers(VirtuosoService instance) {
    injectMConnectivityMonitor(instance, connectivityMonitorProvider.get());
    injectMBatteryMonitor(instance, batteryMonitorProvider.get());
    injectMClock(instance, clockProvider.get());
    injectMSettings(instance, settingsProvider.get());
    injectMStorageInfo(instance, storageInfoProvider.get());
    injectMRegistry(instance, registryProvider.get());
    injectMAssetManager(instance, assetManagerProvider.get());
    injectMEventInstance(instance, eventInstanceProvider.get());
    injectMBackplaneSettings(instance, backplaneSettingsProvider.get());
    injectMParsingManager(instance, parsingManagerProvider.get());
  }

  // Each static setter assigns the field directly, so the matching VirtuosoService field must be
  // reachable from this package. Renaming or retyping that field means changing its setter too.
  // The value is stored as given, null included.
  public static void injectMConnectivityMonitor(VirtuosoService instance,
      IConnectivityMonitor connectivityMonitor) {
    instance.connectivityMonitor = connectivityMonitor;
  }

  public static void injectMBatteryMonitor(VirtuosoService instance,
      IBatteryMonitor batteryMonitor) {
    instance.batteryMonitor = batteryMonitor;
  }

  public static void injectMClock(VirtuosoService instance, IVirtuosoClock clock) {
    instance.clock = clock;
  }

  public static void injectMSettings(VirtuosoService instance, IInternalSettings settings) {
    instance.settings = settings;
  }

  // Like the other setters, this overwrites any value the field already held, so calling it again
  // after injectMembers replaces the injected object.
  public static void injectMStorageInfo(VirtuosoService instance, ClientStorageInfo storageInfo) {
    instance.storageInfo = storageInfo;
  }

  public static void injectMRegistry(VirtuosoService instance, IRegistryInstance registry) {
    instance.registry = registry;
  }

  public static void injectMAssetManager(VirtuosoService instance, IInternalAssetManager assetManager) {
    instance.assetManager = assetManager;
  }

  public static void injectMEventInstance(VirtuosoService instance, IEventInstance eventInstance) {
    instance.eventInstance = eventInstance;
  }

  public static void injectMBackplaneSettings(VirtuosoService instance,
      IInternalBackplaneSettings backplaneSettings) {
    instance.backplaneSettings = backplaneSettings;
  }

  // This is the final step of injectMembers. Once it returns without an exception, all ten fields
  // hold values obtained from their providers in this pass.
  public static void injectMParsingManager(VirtuosoService instance, IParsingManager parsingManager) {
    instance.parsingManager = parsingManager;
  }
}

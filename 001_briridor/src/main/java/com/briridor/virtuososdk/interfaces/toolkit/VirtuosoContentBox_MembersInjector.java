/*
 * Wires eleven dependencies into an existing VirtuosoContentBox for Dagger. One Provider per
 * dependency is captured at construction, either directly or through create, and no value is
 * resolved at that point. When injectMembers runs, it asks each Provider for a value and passes it
 * to the matching static inject method, which writes it straight into the box's field. The
 * injector never builds the box itself; it only fills fields of an instance it is given.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoContentBox_MembersInjector implements MembersInjector<VirtuosoContentBox> {
  /**
   * A plain String provider; which string it yields is decided by the binding Dagger supplies for
   * this field, not by anything in this class.
   */
  private final Provider<String> iCurrentAuthorityProvider;

  private final Provider<IRegistryInstance> iRegistryProvider;

  private final Provider<Backplane> iBackplaneProvider;

  private final Provider<IVirtuosoClock> iClockProvider;

  private final Provider<IEventInstance> iEventInstanceProvider;

  private final Provider<IInternalSettings> iSettingsProvider;

  private final Provider<ClientStorageInfo> iClientStorageInfoProvider;

  private final Provider<IInternalAssetManager> mAssetManagerProvider;

  private final Provider<IPushTokenManager> mPushManagerProvider;

  private final Provider<IConnectivityMonitor> mConnectivityMonitorProvider;

  private final Provider<IBatteryMonitor> iBatteryMonitorProvider;

  /**
   * Only stores the providers and calls no get, so a dependency that cannot yet be built causes no
   * failure until injectMembers runs.
   */
  public VirtuosoContentBox_MembersInjector(
      Provider<String> iCurrentAuthorityProvider,
      Provider<IRegistryInstance> iRegistryProvider,
      Provider<Backplane> iBackplaneProvider,
      Provider<IVirtuosoClock> iClockProvider,
      Provider<IEventInstance> iEventInstanceProvider,
      Provider<IInternalSettings> iSettingsProvider,
      Provider<ClientStorageInfo> iClientStorageInfoProvider,
      Provider<IInternalAssetManager> mAssetManagerProvider,
      Provider<IPushTokenManager> mPushManagerProvider,
      Provider<IConnectivityMonitor> mConnectivityMonitorProvider,
      Provider<IBatteryMonitor> iBatteryMonitorProvider) {
    this.iCurrentAuthorityProvider = iCurrentAuthorityProvider;
    this.iRegistryProvider = iRegistryProvider;
    this.iBackplaneProvider = iBackplaneProvider;
    this.iClockProvider = iClockProvider;
    this.iEventInstanceProvider = iEventInstanceProvider;
    this.iSettingsProvider = iSettingsProvider;
    this.iClientStorageInfoProvider = iClientStorageInfoProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
    this.mPushManagerProvider = mPushManagerProvider;
    this.mConnectivityMonitorProvider = mConnectivityMonitorProvider;
    this.iBatteryMonitorProvider = iBatteryMonitorProvider;
  }

  /**
   * Static factory taking the same arguments in the same order as the constructor. All eleven
   * provider types differ, so passing them in the wrong order fails to compile rather than wiring
   * a provider to the wrong field.
   */
  public static MembersInjector<VirtuosoContentBox> create(
      Provider<String> iCurrentAuthorityProvider,
      Provider<IRegistryInstance> iRegistryProvider,
      Provider<Backplane> iBackplaneProvider,
      Provider<IVirtuosoClock> iClockProvider,
      Provider<IEventInstance> iEventInstanceProvider,
      Provider<IInternalSettings> iSettingsProvider,
      Provider<ClientStorageInfo> iClientStorageInfoProvider,
      Provider<IInternalAssetManager> mAssetManagerProvider,
      Provider<IPushTokenManager> mPushManagerProvider,
      Provider<IConnectivityMonitor> mConnectivityMonitorProvider,
      Provider<IBatteryMonitor> iBatteryMonitorProvider) {
    return new VirtuosoContentBox_MembersInjector(iCurrentAuthorityProvider, iRegistryProvider, iBackplaneProvider, iClockProvider, iEventInstanceProvider, iSettingsProvider, iClientStorageInfoProvider, mAssetManagerProvider, mPushManagerProvider, mConnectivityMonitorProvider, iBatteryMonitorProvider);
  }

  /**
   * Calls get on every provider each time it runs, in field order, so injecting the same box twice
   * may assign new objects or the same ones depending on each provider's scope. No value is
   * null-checked before assignment. If a get throws, fields assigned earlier in this sequence keep
   * their new values and the later ones keep whatever they held before.
   */
  @Override
  public void injectMembers(VirtuosoContentBox instance) {
    injectICurrentAuthority(instance, iCurrentAuthorityProvider.get());
    injectIRegistry(instance, iRegistryProvider.get());
    injectIBackplane(instance, iBackplaneProvider.get());
    injectIClock(instance, iClockProvider.get());
    injectIEventInstance(instance, iEventInstanceProvider.get());
    injectISettings(instance, iSettingsProvider.get());
    injectIClientStorageInfo(instance, iClientStorageInfoProvider.get());
    injectMAssetManager(instance, mAssetManagerProvider.get());
    injectMPushManager(instance, mPushManagerProvider.get());
    injectMConnectivityMonitor(instance, mConnectivityMonitorProvider.get());
    injectIBatteryMonitor(instance, iBatteryMonitorProvider.get());
  }

  /**
   * Each static inject method assigns its field directly, so the target field must be visible from
   * this package; calling one on its own sets only that field and leaves the rest untouched.
   */
  public static void injectICurrentAuthority(VirtuosoContentBox instance, String iCurrentAuthority) {
    instance.iCurrentAuthority = iCurrentAuthority;
  }

  public static void injectIRegistry(VirtuosoContentBox instance, IRegistryInstance iRegistry) {
    instance.iRegistry = iRegistry;
  }

  public static void injectIBackplane(VirtuosoContentBox instance, Backplane iBackplane) {
    instance.iBackplane = iBackplane;
  }

  public static void injectIClock(VirtuosoContentBox instance, IVirtuosoClock iClock) {
    instance.iClock = iClock;
  }

  public static void injectIEventInstance(VirtuosoContentBox instance,
      IEventInstance iEventInstance) {
    instance.iEventInstance = iEventInstance;
  }

  public static void injectISettings(VirtuosoContentBox instance,
      IInternalSettings iSettings) {
    instance.iSettings = iSettings;
  }

  public static void injectIClientStorageInfo(VirtuosoContentBox instance,
      ClientStorageInfo iClientStorageInfo) {
    instance.iClientStorageInfo = iClientStorageInfo;
  }

  public static void injectMAssetManager(VirtuosoContentBox instance,
      IInternalAssetManager mAssetManager) {
    instance.mAssetManager = mAssetManager;
  }

  public static void injectMPushManager(VirtuosoContentBox instance,
      IPushTokenManager mPushManager) {
    instance.mPushManager = mPushManager;
  }

  public static void injectMConnectivityMonitor(VirtuosoContentBox instance,
      IConnectivityMonitor mConnectivityMonitor) {
    instance.mConnectivityMonitor = mConnectivityMonitor;
  }

  /**
   * Last step of injectMembers, so the battery monitor is the final field to be filled; code in
   * the box that reads any injected field must run only after injection has completed.
   */
  public static void injectIBatteryMonitor(VirtuosoContentBox instance,
      IBatteryMonitor iBatteryMonitor) {
    instance.iBatteryMonitor = iBatteryMonitor;
  }
}

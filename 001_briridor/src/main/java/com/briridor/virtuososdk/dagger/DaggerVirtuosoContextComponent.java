/*
 * Wires the SDK object graph from a single ContextModule and fills the fields of services,
 * workers, the content box and helper objects on request. A Builder supplies the module, and
 * initialize chains the providers, handing each factory the providers it depends on; most are
 * wrapped in DoubleCheck, so one instance is created lazily and then reused. The inject methods
 * pull values from these providers and pass them to per-class member injectors. Helper methods
 * such as getAssets build fresh, unshared objects on each call. Every object ultimately depends on
 * the application context and authority held by the ContextModule.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings_Factory;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.EventInstance_Factory;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance_Factory;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.database.impl.provider.Settings_Factory;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.Assets_Factory;
import com.briridor.virtuososdk.interfaces.toolkit.Backplane;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoAdManager;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoAdManager_Factory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox_MembersInjector;
import com.briridor.virtuososdk.internal.impl.InternalAdsParserManager;
import com.briridor.virtuososdk.internal.impl.InternalAdsParserManager_Factory;
import com.briridor.virtuososdk.internal.impl.ParsingServiceManager;
import com.briridor.virtuososdk.internal.impl.ParsingServiceManager_Factory;
import com.briridor.virtuososdk.internal.impl.SyncManager;
import com.briridor.virtuososdk.internal.impl.SyncManager_Factory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.manager.ParsingManager;
import com.briridor.virtuososdk.manager.ParsingManager_Factory;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker_MembersInjector;
import com.briridor.virtuososdk.manifestparsing.ManifestParseManager;
import com.briridor.virtuososdk.manifestparsing.ManifestParseManager_Factory;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.BatteryMonitor_Factory;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor_Factory;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.service.ClientHTTPServiceRequestHandlerImpl_Factory;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService_MembersInjector;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService_MembersInjector;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.subscriptions.PushTokenManager_Factory;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.VirtuosoClock_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerVirtuosoContextComponent implements VirtuosoContextComponent {
  /**
   * Provider fields are written once in initialize and only read afterwards; those assigned
   * through DoubleCheck return the same instance on every get(), while the rest build a new object
   * each time.
   */
  private Provider<String> getAppAuthorityProvider;

  private Provider<Context> getAppContextProvider;

  private Provider<RegistryInstance> registryInstanceProvider;

  private Provider<IRegistryInstance> bindIRegistryProvider;

  private Provider<VirtuosoClock> virtuosoClockProvider;

  private Provider<BackplaneSettings> backplaneSettingsProvider;

  private Provider<EventInstance> eventInstanceProvider;

  private Provider<IEventInstance> bindIEventInstanceProvider;

  private Provider<Settings> settingsProvider;

  private Provider<ParsingServiceManager> parsingServiceManagerProvider;

  private Provider<VirtuosoAdManager> virtuosoAdManagerProvider;

  private Provider<PushTokenManager> pushTokenManagerProvider;

  private Provider<ConnectivityMonitor> connectivityMonitorProvider;

  private Provider<BatteryMonitor> batteryMonitorProvider;

  private Provider<Assets> assetsProvider;

  private Provider<InternalAdsParserManager> internalAdsParserManagerProvider;

  private Provider<ManifestParseManager> manifestParseManagerProvider;

  private Provider<ParsingManager> parsingManagerProvider;

  private Provider<SyncManager> syncManagerProvider;


  /**
   * Private, so a component can only be created through Builder, which guarantees a non-null
   * ContextModule before initialize runs.
   */
  private DaggerVirtuosoContextComponent(ContextModule contextModuleParam) {

    initialize(contextModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory captures the provider fields it is given at the moment of the
   * call, so a provider must be assigned before any later line passes it on, or a null would be
   * captured. Raw Provider casts let a provider typed to one class go where a factory declares
   * another type parameter, and the unchecked warnings they raise are suppressed.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ContextModule contextModuleParam) {
    // DoubleCheck memoizes the module call, so provideAppAuthority runs at most once per component
    // even though the module also caches its own value.
    this.getAppAuthorityProvider =
        DoubleCheck.provider(ContextModule_GetAppAuthorityFactory.create(contextModuleParam));
    this.getAppContextProvider =
        DoubleCheck.provider(ContextModule_GetAppContextFactory.create(contextModuleParam));
    // Left unscoped, so each get() on this provider builds a new RegistryInstance.
    this.registryInstanceProvider =
        RegistryInstance_Factory.create(getAppContextProvider, getAppAuthorityProvider);
    // The IRegistryInstance binding wraps the unscoped factory in DoubleCheck, so every consumer
    // of bindIRegistryProvider shares one RegistryInstance.
    this.bindIRegistryProvider = DoubleCheck.provider((Provider) registryInstanceProvider);
    // The clock needs the shared registry, and backplane settings need the clock, which is why
    // these three are assigned in this order.
    this.virtuosoClockProvider =
        DoubleCheck.provider(
            VirtuosoClock_Factory.create(getAppContextProvider, bindIRegistryProvider));
    this.backplaneSettingsProvider =
        DoubleCheck.provider(
            BackplaneSettings_Factory.create(
                getAppContextProvider, getAppAuthorityProvider, (Provider) virtuosoClockProvider));
    // Same pattern as the registry: an unscoped EventInstance factory that is memoized only
    // through the IEventInstance binding on the next line.
    this.eventInstanceProvider =
        EventInstance_Factory.create(
            getAppContextProvider,
            getAppAuthorityProvider,
            (Provider) backplaneSettingsProvider,
            bindIRegistryProvider);
    this.bindIEventInstanceProvider = DoubleCheck.provider((Provider) eventInstanceProvider);
    // Settings is handed the unscoped registryInstanceProvider rather than the memoized
    // bindIRegistryProvider.
    this.settingsProvider =
        DoubleCheck.provider(
            Settings_Factory.create(
                getAppContextProvider, getAppAuthorityProvider, registryInstanceProvider));
    this.parsingServiceManagerProvider =
        DoubleCheck.provider(ParsingServiceManager_Factory.create(getAppContextProvider));
    this.virtuosoAdManagerProvider =
        DoubleCheck.provider(
            VirtuosoAdManager_Factory.create(getAppContextProvider, getAppAuthorityProvider));
    this.pushTokenManagerProvider =
        DoubleCheck.provider(
            PushTokenManager_Factory.create(getAppContextProvider, (Provider) backplaneSettingsProvider));
    this.connectivityMonitorProvider =
        DoubleCheck.provider(ConnectivityMonitor_Factory.create(getAppContextProvider));
    this.batteryMonitorProvider =
        DoubleCheck.provider(BatteryMonitor_Factory.create(getAppContextProvider));
    // Assets stays unscoped, so the manifest parse and sync managers built below receive a
    // provider that yields a new Assets on each get().
    this.assetsProvider =
        Assets_Factory.create(
            getAppContextProvider,
            getAppAuthorityProvider,
            (Provider) settingsProvider,
            (Provider) backplaneSettingsProvider,
            bindIRegistryProvider,
            bindIEventInstanceProvider,
            (Provider) parsingServiceManagerProvider,
            (Provider) virtuosoAdManagerProvider);
    this.internalAdsParserManagerProvider =
        DoubleCheck.provider(InternalAdsParserManager_Factory.create(getAppContextProvider));
    // Manifest parsing needs settings, assets and the ad parser. The parsing manager then depends
    // on manifest parsing, and sync draws on the backplane, registry, event, assets and clock
    // providers, all of which are assigned above.
    this.manifestParseManagerProvider =
        DoubleCheck.provider(
            ManifestParseManager_Factory.create(
                getAppContextProvider,
                getAppAuthorityProvider,
                (Provider) settingsProvider,
                (Provider) assetsProvider,
                (Provider) internalAdsParserManagerProvider));
    this.parsingManagerProvider =
        DoubleCheck.provider(
            ParsingManager_Factory.create(
                getAppContextProvider, getAppAuthorityProvider, (Provider) manifestParseManagerProvider));
    this.syncManagerProvider =
        DoubleCheck.provider(
            SyncManager_Factory.create(
                getAppContextProvider,
                getAppAuthorityProvider,
                (Provider) backplaneSettingsProvider,
                bindIRegistryProvider,
                bindIEventInstanceProvider,
                (Provider) assetsProvider,
                (Provider) virtuosoClockProvider));
  }

  /**
   * Backplane, storage info and the asset manager are built fresh for each call through the helper
   * methods; every other value comes from a memoized provider and is shared.
   */
  private VirtuosoContentBox injectVirtuosoContentBox(VirtuosoContentBox instance) {
    VirtuosoContentBox_MembersInjector.injectICurrentAuthority(
        instance, getAppAuthorityProvider.get());
    VirtuosoContentBox_MembersInjector.injectIRegistry(instance, bindIRegistryProvider.get());
    VirtuosoContentBox_MembersInjector.injectIBackplane(instance, backplaneProvider());
    VirtuosoContentBox_MembersInjector.injectIClock(instance, virtuosoClockProvider.get());
    VirtuosoContentBox_MembersInjector.injectIEventInstance(
        instance, bindIEventInstanceProvider.get());
    VirtuosoContentBox_MembersInjector.injectISettings(instance, settingsProvider.get());
    // clientStorageInfoProvider calls getAssets itself, so the storage info and the asset manager
    // injected just below hold two distinct Assets objects.
    VirtuosoContentBox_MembersInjector.injectIClientStorageInfo(
        instance, clientStorageInfoProvider());
    VirtuosoContentBox_MembersInjector.injectMAssetManager(instance, getAssets());
    // The casts narrow the concrete results of these providers to the interface types that the
    // member injector takes.
    VirtuosoContentBox_MembersInjector.injectMPushManager(
        instance, (IPushTokenManager) pushTokenManagerProvider.get());
    VirtuosoContentBox_MembersInjector.injectMConnectivityMonitor(
        instance, (IConnectivityMonitor) connectivityMonitorProvider.get());
    VirtuosoContentBox_MembersInjector.injectIBatteryMonitor(
        instance, (IBatteryMonitor) batteryMonitorProvider.get());
    return instance;
  }

  /**
   * Each call builds one new Assets for the asset manager and one new ClientStorageInfo, which
   * builds another Assets; all other values are shared singletons from the memoized providers.
   */
  private VirtuosoService injectVirtuosoService(VirtuosoService instance) {
    VirtuosoService_MembersInjector.injectMConnectivityMonitor(instance, connectivityMonitorProvider.get());
    VirtuosoService_MembersInjector.injectMBatteryMonitor(instance, batteryMonitorProvider.get());
    VirtuosoService_MembersInjector.injectMClock(instance, virtuosoClockProvider.get());
    VirtuosoService_MembersInjector.injectMSettings(instance, settingsProvider.get());
    VirtuosoService_MembersInjector.injectMStorageInfo(instance, clientStorageInfoProvider());
    VirtuosoService_MembersInjector.injectMRegistry(instance, bindIRegistryProvider.get());
    VirtuosoService_MembersInjector.injectMAssetManager(instance, getAssets());
    VirtuosoService_MembersInjector.injectMEventInstance(instance, bindIEventInstanceProvider.get());
    VirtuosoService_MembersInjector.injectMBackplaneSettings(
        instance, (IInternalBackplaneSettings) backplaneSettingsProvider.get());
    VirtuosoService_MembersInjector.injectMParsingManager(instance, parsingManagerProvider.get());
    return instance;
  }

  /**
   * The two request handler fields each get their own handler object, because
   * clientHTTPServiceRequestHandlerImplProvider builds a new one, with a new Assets, on every
   * call.
   */
  private VirtuosoClientHTTPService injectVirtuosoClientHTTPService(
      VirtuosoClientHTTPService instance) {
    VirtuosoClientHTTPService_MembersInjector.injectMContext(instance, getAppContextProvider.get());
    VirtuosoClientHTTPService_MembersInjector.injectIServiceRequestHandler(
        instance, clientHTTPServiceRequestHandlerImplProvider());
    VirtuosoClientHTTPService_MembersInjector.injectIServicePublicRequestHandler(
        instance, clientHTTPServiceRequestHandlerImplProvider());
    return instance;
  }

  /**
   * Every injected worker shares the one memoized manifest parse manager and clock, but receives a
   * fresh Assets per injection.
   */
  private VirtuosoBaseWorker injectVirtuosoBaseWorker(VirtuosoBaseWorker instance) {
    VirtuosoBaseWorker_MembersInjector.injectAppContext(instance, getAppContextProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectAuthority(instance, getAppAuthorityProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectSettings(instance, settingsProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectAssetManager(instance, getAssets());
    VirtuosoBaseWorker_MembersInjector.injectBackplaneSettings(
        instance, (IInternalBackplaneSettings) backplaneSettingsProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectRegistryInstance(
        instance, bindIRegistryProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectManifestParseManager(
        instance, manifestParseManagerProvider.get());
    VirtuosoBaseWorker_MembersInjector.injectClock(instance, virtuosoClockProvider.get());
    return instance;
  }

  /**
   * The asset helper takes the widest set of dependencies, including the sync manager, whose first
   * get() here constructs it and then its memoized dependencies on demand.
   */
  private VirtuosoDIAssetHelper injectVirtuosoDIAssetHelper(VirtuosoDIAssetHelper instance) {
    VirtuosoDIAssetHelper_MembersInjector.injectAuthority(instance, getAppAuthorityProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectContext(instance, getAppContextProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectClock(instance, virtuosoClockProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectSettings(instance, settingsProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectBackplaneSettings(
        instance, (IInternalBackplaneSettings) backplaneSettingsProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectRegistryInstance(
        instance, bindIRegistryProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectEventInstance(
        instance, bindIEventInstanceProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectAssetManager(instance, getAssets());
    VirtuosoDIAssetHelper_MembersInjector.injectPushTokenManager(
        instance, (IPushTokenManager) pushTokenManagerProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectAdManager(
        instance, (IEngVAdManager) virtuosoAdManagerProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectConnectivityMonitor(
        instance, (IConnectivityMonitor) connectivityMonitorProvider.get());
    VirtuosoDIAssetHelper_MembersInjector.injectSyncManager(instance, syncManagerProvider.get());
    return instance;
  }

  /**
   * Only the shared clock is injected into the clock helper.
   */
  private VirtuosoDIClockHelper injectVirtuosoDIClockHelper(VirtuosoDIClockHelper instance) {
    VirtuosoDIClockHelper_MembersInjector.injectClock(instance, virtuosoClockProvider.get());
    return instance;
  }

  /**
   * Builds a new Assets on every call from the shared context, authority, settings, backplane
   * settings, registry, event instance, parsing service and ad manager.
   */
  private Assets getAssets() {
    return new Assets(
        getAppContextProvider.get(),
        getAppAuthorityProvider.get(),
        settingsProvider.get(),
        backplaneSettingsProvider.get(),
        bindIRegistryProvider.get(),
        bindIEventInstanceProvider.get(),
        parsingServiceManagerProvider.get(),
        virtuosoAdManagerProvider.get());
  }

  /**
   * Each call creates a new Backplane over the shared context, authority and backplane settings.
   */
  private Backplane backplaneProvider() {
    return new Backplane(
        getAppContextProvider.get(),
        getAppAuthorityProvider.get(),
        backplaneSettingsProvider.get());
  }

  /**
   * Each call returns a fresh ClientStorageInfo, which in turn gets its own Assets through
   * getAssets.
   */
  private ClientStorageInfo clientStorageInfoProvider() {
    return new ClientStorageInfo(
        getAppAuthorityProvider.get(),
        getAppContextProvider.get(),
        bindIRegistryProvider.get(),
        settingsProvider.get(),
        getAssets());
  }

  /**
   * Returns the handler typed as Object; each call yields a distinct instance built with a new
   * Assets and the shared clock, settings, registry, event instance and ad manager.
   */
  private Object clientHTTPServiceRequestHandlerImplProvider() {
    return ClientHTTPServiceRequestHandlerImpl_Factory.newClientHTTPServiceRequestHandlerImpl(
        getAssets(),
        getAppContextProvider.get(),
        virtuosoClockProvider.get(),
        settingsProvider.get(),
        bindIRegistryProvider.get(),
        bindIEventInstanceProvider.get(),
        virtuosoAdManagerProvider.get());
  }

  /**
   * Each public overload delegates to the matching private injector, which fills the members of
   * the passed instance in place; the returned reference is ignored.
   */
  @Override
  public void inject(VirtuosoContentBox virtuosoContentBox) {
    injectVirtuosoContentBox(virtuosoContentBox);
  }

  @Override
  public void inject(VirtuosoService virtuosoService) {
    injectVirtuosoService(virtuosoService);
  }

  @Override
  public void inject(VirtuosoClientHTTPService virtuosoClientHTTPService) {
    injectVirtuosoClientHTTPService(virtuosoClientHTTPService);
  }

  @Override
  public void inject(VirtuosoBaseWorker virtuosoBaseWorker) {
    injectVirtuosoBaseWorker(virtuosoBaseWorker);
  }

  /**
   * SubscriptionsManager has one injected field, assigned directly here from the memoized parsing
   * service manager rather than through a member injector.
   */
  @Override
  public void inject(SubscriptionsManager subscriptionsManager) {
    subscriptionsManager.parsingServiceManager = parsingServiceManagerProvider.get();
  }

  @Override
  public void inject(VirtuosoDIAssetHelper instance) {
    injectVirtuosoDIAssetHelper(instance);
  }

  @Override
  public void inject(VirtuosoDIClockHelper instance) {
    injectVirtuosoDIClockHelper(instance);
  }

  /**
   * Collects the one required module; build() fails if contextModule was never called.
   */
  public static final class Builder {
    private ContextModule contextModule;

    private Builder() {}

    public Builder contextModule(ContextModule contextModule) {
      // Rejects a null module at once with a NullPointerException, so the later requirement check
      // only catches a module that was never set.
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public VirtuosoContextComponent build() {
      // Throws IllegalStateException when no module was supplied, before any provider is created.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      return new DaggerVirtuosoContextComponent(contextModule);
    }
  }
}

/*
 * Fills the twelve @Inject fields of a VirtuosoDIAssetHelper from twelve providers held by this
 * injector. create or the constructor stores one provider per field. injectMembers then asks each
 * provider for a value and writes it straight into the helper's package-private field through the
 * static inject methods, so this class must stay in the helper's package. The providers decide
 * whether a value is shared or new, so a singleton-scoped provider hands every helper the same
 * object.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoDIAssetHelper_MembersInjector implements MembersInjector<VirtuosoDIAssetHelper> {

    /**
     * One provider per injected field. The authority and context providers must be the ones bound
     * under "AppAuthority" and "ApplicationContext": this class does not check qualifiers and
     * would otherwise fill the helper with the wrong String or Context.
     */
    private final Provider<String> authorityProvider;
    private final Provider<Context> contextProvider;
    private final Provider<IVirtuosoClock> clockProvider;
    private final Provider<IInternalSettings> settingsProvider;
    private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;
    private final Provider<IRegistryInstance> registryInstanceProvider;
    private final Provider<IEventInstance> eventInstanceProvider;
    private final Provider<IInternalAssetManager> assetManagerProvider;
    private final Provider<IPushTokenManager> pushTokenManagerProvider;
    private final Provider<IEngVAdManager> adManagerProvider;
    private final Provider<IConnectivityMonitor> connectivityMonitorProvider;
    /**
     * The providers are final and set once, so an injector always uses the providers it was built
     * with. Swapping an implementation means building a new injector.
     */
    private final Provider<ISyncManager> syncManagerProvider;

    /**
     * Only stores the providers. No provider's get runs until injectMembers, so building the
     * injector creates none of the services.
     */
    public VirtuosoDIAssetHelper_MembersInjector(Provider<String> authorityProvider,
                                                 Provider<Context> contextProvider,
                                                 Provider<IVirtuosoClock> clockProvider,
                                                 Provider<IInternalSettings> settingsProvider,
                                                 Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
                                                 Provider<IRegistryInstance> registryInstanceProvider,
                                                 Provider<IEventInstance> eventInstanceProvider,
                                                 Provider<IInternalAssetManager> assetManagerProvider,
                                                 Provider<IPushTokenManager> pushTokenManagerProvider,
                                                 Provider<IEngVAdManager> adManagerProvider,
                                                 Provider<IConnectivityMonitor> connectivityMonitorProvider,
                                                 Provider<ISyncManager> syncManagerProvider) {
        this.authorityProvider = authorityProvider;
        this.contextProvider = contextProvider;
        this.clockProvider = clockProvider;
        this.settingsProvider = settingsProvider;
        this.backplaneSettingsProvider = backplaneSettingsProvider;
        this.registryInstanceProvider = registryInstanceProvider;
        this.eventInstanceProvider = eventInstanceProvider;
        this.assetManagerProvider = assetManagerProvider;
        this.pushTokenManagerProvider = pushTokenManagerProvider;
        this.adManagerProvider = adManagerProvider;
        this.connectivityMonitorProvider = connectivityMonitorProvider;
        this.syncManagerProvider = syncManagerProvider;
    }

    /**
     * Static factory that returns the injector typed as MembersInjector. Its arguments are in the
     * constructor's order, and it does nothing beyond calling the constructor.
     */
    public static MembersInjector<VirtuosoDIAssetHelper> create(
            Provider<String> authorityProvider,
            Provider<Context> contextProvider,
            Provider<IVirtuosoClock> clockProvider,
            Provider<IInternalSettings> settingsProvider,
            Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
            Provider<IRegistryInstance> registryInstanceProvider,
            Provider<IEventInstance> eventInstanceProvider,
            Provider<IInternalAssetManager> assetManagerProvider,
            Provider<IPushTokenManager> pushTokenManagerProvider,
            Provider<IEngVAdManager> adManagerProvider,
            Provider<IConnectivityMonitor> connectivityMonitorProvider,
            Provider<ISyncManager> syncManagerProvider) {
        return new VirtuosoDIAssetHelper_MembersInjector(authorityProvider,
                contextProvider, clockProvider, settingsProvider, backplaneSettingsProvider,
                registryInstanceProvider, eventInstanceProvider, assetManagerProvider, pushTokenManagerProvider,
                adManagerProvider, connectivityMonitorProvider, syncManagerProvider);
    }

    /**
     * Each static inject method assigns one field with no null check. A null value is stored as is
     * and only shows up when a caller uses the getter's result. Each method can also be called
     * alone to set a single field.
     */
    public static void injectAuthority(VirtuosoDIAssetHelper instance, String authority) {
        instance.authority = authority;
    }

    /**
     * The parameter is named context, but the helper's field is appContext, so this field receives
     * the ApplicationContext binding.
     */
    public static void injectContext(VirtuosoDIAssetHelper instance, Context context) {
        instance.appContext = context;
    }

    public static void injectClock(VirtuosoDIAssetHelper instance, IVirtuosoClock clock) {
        instance.clock = clock;
    }

    public static void injectSettings(VirtuosoDIAssetHelper instance, IInternalSettings settings) {
        instance.settings = settings;
    }

    public static void injectBackplaneSettings(VirtuosoDIAssetHelper instance, IInternalBackplaneSettings backplaneSettings) {
        instance.backplaneSettings = backplaneSettings;
    }

    public static void injectRegistryInstance(VirtuosoDIAssetHelper instance, IRegistryInstance registryInstance) {
        instance.registryInstance = registryInstance;
    }

    public static void injectEventInstance(VirtuosoDIAssetHelper instance, IEventInstance eventInstance) {
        instance.eventInstance = eventInstance;
    }

    public static void injectAssetManager(VirtuosoDIAssetHelper instance, IInternalAssetManager assetManager) {
        instance.assetManager = assetManager;
    }

    public static void injectPushTokenManager(VirtuosoDIAssetHelper instance, IPushTokenManager pushTokenManager) {
        instance.pushTokenManager = pushTokenManager;
    }

    public static void injectAdManager(VirtuosoDIAssetHelper instance, IEngVAdManager adManager) {
        instance.adManager = adManager;
    }

    /**
     * Declared before injectConnectivityMonitor, but declaration order has no effect;
     * injectMembers fixes the order of assignment.
     */
    public static void injectSyncManager(VirtuosoDIAssetHelper instance, ISyncManager syncManager) {
        instance.syncManager = syncManager;
    }

    public static void injectConnectivityMonitor(VirtuosoDIAssetHelper instance, IConnectivityMonitor connectivityMonitor) {
        instance.connectivityMonitor = connectivityMonitor;
    }

    @Override
    public void injectMembers(VirtuosoDIAssetHelper instance) {
        injectAuthority(instance, authorityProvider.get());
        injectContext(instance, contextProvider.get());
        injectClock(instance, clockProvider.get());
        injectSettings(instance, settingsProvider.get());
        injectBackplaneSettings(instance, backplaneSettingsProvider.get());
        injectRegistryInstance(instance, registryInstanceProvider.get());
        injectEventInstance(instance, eventInstanceProvider.get());
        // getPlaylistManager later casts the result of the asset manager stored here. The provider
        // must therefore supply an object whose playlist manager implements the internal
        // interface.
        injectAssetManager(instance, assetManagerProvider.get());
        injectPushTokenManager(instance, pushTokenManagerProvider.get());
        injectAdManager(instance, adManagerProvider.get());
        injectConnectivityMonitor(instance, connectivityMonitorProvider.get());
        injectSyncManager(instance, syncManagerProvider.get());
    }
}

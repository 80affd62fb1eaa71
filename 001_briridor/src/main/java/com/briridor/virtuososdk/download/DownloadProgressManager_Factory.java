/*
 * Builds DownloadProgressManager instances for Dagger from eight injected providers. The
 * constructor keeps one Provider per dependency. get resolves them all at call time and passes the
 * values in constructor order to newInstance, which calls the DownloadProgressManager constructor
 * directly. create is the static entry point that wraps the same providers.
 */
package com.briridor.virtuososdk.download;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no instance of its own: every get call resolves all eight providers again and constructs a
 * new DownloadProgressManager.
 */
public final class DownloadProgressManager_Factory implements Factory<DownloadProgressManager> {
    private final Provider<Context> contextProvider;
    /**
     * Supplied through a Provider of String, so whatever String the binding resolves for this slot
     * is passed on as the authority argument.
     */
    private final Provider<String> authorityProvider;
    private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;
    private final Provider<IRegistryInstance> registryInstanceProvider;
    private final Provider<IEventInstance> eventInstanceProvider;
    private final Provider<IVirtuosoClock> clockProvider;
    private final Provider<IInternalAssetManager> assetManagerProvider;
    private final Provider<IInternalPlaylistManager> playlistManagerProvider;

    /**
     * Only stores the providers; nothing is resolved until get is called, so a provider that fails
     * surfaces at get time, not here.
     */
    public DownloadProgressManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalBackplaneSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IEventInstance> eventInstanceProvider, Provider<IVirtuosoClock> clockProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider) {
        this.contextProvider = contextProvider;
        this.authorityProvider = authorityProvider;
        this.backplaneSettingsProvider = backplaneSettingsProvider;
        this.registryInstanceProvider = registryInstanceProvider;
        this.eventInstanceProvider = eventInstanceProvider;
        this.clockProvider = clockProvider;
        this.assetManagerProvider = assetManagerProvider;
        this.playlistManagerProvider = playlistManagerProvider;
    }

    @Override
    public DownloadProgressManager get() {
        // Providers are resolved left to right, and the argument order must match newInstance
        // exactly because the values are passed by position.
        return newInstance(contextProvider.get(), authorityProvider.get(), backplaneSettingsProvider.get(), registryInstanceProvider.get(), eventInstanceProvider.get(), clockProvider.get(), assetManagerProvider.get(), playlistManagerProvider.get());
    }

    /**
     * Equivalent to calling the constructor; it exists as the static creation point for this
     * factory.
     */
    public static DownloadProgressManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalBackplaneSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IEventInstance> eventInstanceProvider, Provider<IVirtuosoClock> clockProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider) {
        return new DownloadProgressManager_Factory(contextProvider, authorityProvider, backplaneSettingsProvider, registryInstanceProvider, eventInstanceProvider, clockProvider, assetManagerProvider, playlistManagerProvider);
    }

    /**
     * Takes already-resolved values, so it can build a DownloadProgressManager without any
     * Provider involved.
     */
    public static DownloadProgressManager newInstance(Context context, String authority, IInternalBackplaneSettings backplaneSettings, IRegistryInstance registryInstance, IEventInstance eventInstance, IVirtuosoClock clock, IInternalAssetManager assetManager, IInternalPlaylistManager playlistManager) {
        return new DownloadProgressManager(context, authority, backplaneSettings, registryInstance, eventInstance, clock, assetManager, playlistManager);
    }
}

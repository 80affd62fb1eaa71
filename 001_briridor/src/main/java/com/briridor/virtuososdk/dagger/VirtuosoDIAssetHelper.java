/*
 * Gives code that cannot use injection itself one object that holds the SDK's shared services. The
 * constructor has the DI component fill every @Inject field, and the getters hand those instances
 * back. The playlist manager and event repository are not stored; each call derives them from the
 * injected asset manager and event store.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.subscriptions.IPushTokenManager;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;
import javax.inject.Named;

public class VirtuosoDIAssetHelper {

    @Inject
    @Named("AppAuthority")
    String authority;

    @Inject
    @Named("ApplicationContext")
    Context appContext;

    @Inject
    IVirtuosoClock clock;

    @Inject
    IInternalSettings settings;

    @Inject
    IInternalBackplaneSettings backplaneSettings;

    @Inject
    IRegistryInstance registryInstance;

    @Inject
    IEventInstance eventInstance;

    @Inject
    IInternalAssetManager assetManager;

    @Inject
    IPushTokenManager pushTokenManager;

    @Inject
    IEngVAdManager adManager;

    @Inject
    IConnectivityMonitor connectivityMonitor;

    @Inject
    ISyncManager syncManager;

    /**
     * Fields are assigned during construction, so the getters return injected values as soon as
     * the object exists. The component comes from CommonUtil rather than a parameter, so callers
     * can create the helper with plain new.
     */
    public VirtuosoDIAssetHelper(){
        CommonUtil.getDIContextComponent().inject(this);
    }

    public Context getAppContext(){
        return appContext;
    }

    public String getAuthority() {
        return authority;
    }

    public IVirtuosoClock getClock() {
        return clock;
    }

    public IInternalSettings getSettings(){
        return settings;
    }

    public IInternalBackplaneSettings getBackplaneSettings(){
        return backplaneSettings;
    }

    public IRegistryInstance getRegistryInstance(){
        return registryInstance;
    }

    public IEventInstance getEventInstance(){
        return eventInstance;
    }

    public IInternalAssetManager getAssetManager(){
        return assetManager;
    }

    /** The asset manager's playlist manager, with the engine's calls. */
    public IInternalPlaylistManager getPlaylistManager(){
        // Casts the asset manager's result on every call. If the returned object does not
        // implement IInternalPlaylistManager, this throws ClassCastException.
        return (IInternalPlaylistManager) assetManager.getPlaylistManager();
    }

    public IPushTokenManager getPushTokenManager(){
        return pushTokenManager;
    }

    public IEngVAdManager getAdManager(){
        return adManager;
    }

    public IConnectivityMonitor getConnectivityMonitor(){
        return connectivityMonitor;
    }

    /**
     * The analytics event repository over the injected event store.
     */
    public IEventRepository getEventRepository(){
        // Builds a fresh repository on every call, so two calls give two distinct objects. Callers
        // that need one shared instance must keep the result.
        return new IEventRepository.EventRepository(appContext, eventInstance);
    }

    public ISyncManager getSyncManager(){
        return syncManager;
    }

}

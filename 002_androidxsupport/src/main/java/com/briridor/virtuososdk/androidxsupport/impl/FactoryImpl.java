package com.briridor.virtuososdk.androidxsupport.impl;

public class FactoryImpl {
    /**
     * Lifecycle observer being used by object
     */
    private static VirtuosoLifecycleObserver lifecycleObserverInstance = null;
    /**
     * Allow multiple live data objects to observe against a single shared Virtuoso Service
     */
    private ServiceManager serviceManager;
    private BackgroundHandlerManager backgroundHandlerManager = null;

    /**
     * The given observer becomes lifecycleObserverInstance, and its Virtuoso backs the service manager.
     */
    public FactoryImpl(VirtuosoLifecycleObserver lifecycleObserver){
        lifecycleObserverInstance = lifecycleObserver;
        serviceManager = new ServiceManager(lifecycleObserverInstance.getVirtuoso());
    }

}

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
     * lifecycleObserverInstance must already hold an observer before construction, because the
     * Virtuoso is read from it here.
     */
    public FactoryImpl(){
        serviceManager = new ServiceManager(lifecycleObserverInstance.getVirtuoso());
    }

}

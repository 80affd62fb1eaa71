package com.briridor.virtuososdk.androidxsupport.impl;

import com.briridor.virtuososdk.client.IService;

/**
 * Simple interface to offer service access.
 */
public interface VirtuosoServiceProvider {

    /**
     * Attach an observer to the service.
     * @param observer to attach to service for callbacks.
     */
    void attachService(ServiceManager.VirtuosoServiceObserver observer);

    /**
     * Detach an observer
     * @param observer to detach.
     */
    void detachService(ServiceManager.VirtuosoServiceObserver observer);

    /**
     * Get the service currently managed by the provider.
     * @return the currently managed service.
     */
    IService getService();
}

/*
 * Registry-loaded callback: when SubscriptionsManager.getSince reports zero or less for the
 * service's registry, it starts a new thread running SubscriptionsSeedTask, so the seeding runs
 * off the calling thread.
 */
package com.briridor.virtuososdk.service;

import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;

class SubscriptionsSeedObserver implements IRegistryInstance.RegistryLoadedObserver {

    final VirtuosoService service;

    SubscriptionsSeedObserver(VirtuosoService aService) {
        service = aService;
    }

    @Override
    public void registryLoaded() {
        if (SubscriptionsManager.getSince(service.registry) <= 0) {
            new Thread(new SubscriptionsSeedTask(this)).start();
        }
    }
}

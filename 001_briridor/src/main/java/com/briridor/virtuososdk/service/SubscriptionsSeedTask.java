/*
 * Runnable started by SubscriptionsSeedObserver that asks SubscriptionsWorker to check
 * subscription seeding for the service held by that observer.
 */
package com.briridor.virtuososdk.service;

import com.briridor.virtuososdk.subscriptions.SubscriptionsWorker;

class SubscriptionsSeedTask implements Runnable {

    final SubscriptionsSeedObserver observer;

    SubscriptionsSeedTask(SubscriptionsSeedObserver aObserver) {
        observer = aObserver;
    }

    @Override
    public void run() {
        SubscriptionsWorker.checkSubscriptionsSeeded(observer.service);
    }
}

/*
 * Declares the singleton component that assembles the seven listed modules. It fills @Inject
 * fields on SDK objects that Dagger does not construct, such as services, workers and the two DI
 * helper classes, when they are passed to the matching inject method.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { ContextModule.class, ClockModule.class, SettingsModule.class, AssetsModule.class, PushModule.class, ManagersModule.class, MonitorsModule.class})
public interface VirtuosoContextComponent {

    void inject(VirtuosoContentBox virtuosoContentBox);

    void inject(VirtuosoService virtuosoService);

    void inject(VirtuosoClientHTTPService virtuosoClientHTTPService);

    void inject(VirtuosoBaseWorker virtuosoSWorker);

    void inject(SubscriptionsManager virtuosoSubscriptionsManager);

    void inject(VirtuosoDIAssetHelper virtuosoAssetHelper);

    void inject(VirtuosoDIClockHelper virtuosoClockHelper);

}

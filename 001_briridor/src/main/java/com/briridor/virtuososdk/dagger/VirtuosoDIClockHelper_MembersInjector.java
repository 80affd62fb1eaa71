/*
 * Fills the clock field of a VirtuosoDIClockHelper from a single clock provider. It writes the
 * field directly, so the field must be visible from this package.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoDIClockHelper_MembersInjector implements MembersInjector<VirtuosoDIClockHelper> {

    private final Provider<IVirtuosoClock> clockProvider;

    public VirtuosoDIClockHelper_MembersInjector(Provider<IVirtuosoClock> clockProvider) {
        this.clockProvider = clockProvider;
    }

    public static MembersInjector<VirtuosoDIClockHelper> create(
            Provider<IVirtuosoClock> clockProvider) {
        return new VirtuosoDIClockHelper_MembersInjector(clockProvider);
    }

    public static void injectClock(VirtuosoDIClockHelper instance, IVirtuosoClock clock) {
        instance.clock = clock;
    }

    @Override
    public void injectMembers(VirtuosoDIClockHelper instance) {
        // get runs on every injectMembers call, so whether helpers share one clock depends on the
        // provider's scope.
        injectClock(instance, clockProvider.get());
    }
}

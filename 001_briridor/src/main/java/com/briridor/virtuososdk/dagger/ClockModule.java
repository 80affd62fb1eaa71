package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.VirtuosoClock;

import dagger.Binds;
import dagger.Module;

import javax.inject.Singleton;

/**
 * Dagger module to aid dependency injection of the VirtuosoClock.
 */
@Module
public abstract class ClockModule {
    /**
     * Scoped binding, so every IVirtuosoClock request in a component gets the same VirtuosoClock
     * instance.
     */
    @Singleton
    @Binds
    public abstract IVirtuosoClock bindVirtuosoClock(VirtuosoClock clock);
}

/*
 * Tells Dagger which concrete settings, registry and event classes stand behind the SDK's
 * interfaces, so code that asks for one of these interfaces receives the class named beside it.
 * Settings and BackplaneSettings each back two interfaces, a public one and an internal one.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.Binds;
import dagger.Module;

import javax.inject.Singleton;

@Module 
public abstract class SettingsModule {

    @Binds
    @Singleton
    public abstract ISettings bindISettings(Settings settings);

    @Binds
    @Singleton
    public abstract IInternalSettings bindIInternalSettings(Settings settings);

    @Binds
    @Singleton
    public abstract IBackplaneSettings bindIBackplaneSettings(BackplaneSettings backplaneSettings);

    @Binds
    @Singleton
    public abstract IInternalBackplaneSettings bindIInternalBackplaneSettings(BackplaneSettings backplaneSettings);

    @Binds
    @Singleton
    public abstract IRegistryInstance bindIRegistryInstance(RegistryInstance registryInstance);

    @Binds
    @Singleton
    public abstract IEventInstance bindIEventInstance(EventInstance eventInstance);

}

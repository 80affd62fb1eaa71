/*
 * Builds EventInstance objects for Dagger injection. Each get call pulls the context, authority,
 * backplane settings and registry from their providers at that moment and passes them to the
 * EventInstance constructor. create wraps four providers in a factory, while newEventInstance
 * builds an instance straight from plain values.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventInstance_Factory implements Factory<EventInstance> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  public EventInstance_Factory(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
  }

  @Override
  public EventInstance get() {
    // A new EventInstance is constructed on every call, and the providers are read in constructor
    // argument order.
    return new EventInstance(
        contextProvider.get(),
        authorityProvider.get(),
        backplaneSettingsProvider.get(),
        registryInstanceProvider.get());
  }

  public static EventInstance_Factory create(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider) {
    // Holds the providers without calling them; their values are first read when get is called.
    return new EventInstance_Factory(
        contextProvider, authorityProvider, backplaneSettingsProvider, registryInstanceProvider);
  }

  public static EventInstance newEventInstance(
      Context context,
      String authority,
      IInternalBackplaneSettings backplaneSettings,
      IRegistryInstance registryInstance) {
    // Skips the providers entirely and passes the given values to the constructor.
    return new EventInstance(context, authority, backplaneSettings, registryInstance);
  }
}

/*
 * Builds VirtuosoClock instances for dependency injection: get() takes a context and a registry
 * from the two providers and passes them to the constructor, while the static create and
 * newVirtuosoClock methods build the factory or the clock directly.
 */
package com.briridor.virtuososdk.utility;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoClock_Factory implements Factory<VirtuosoClock> {
  private final Provider<Context> contextProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  public VirtuosoClock_Factory(
      Provider<Context> contextProvider, Provider<IRegistryInstance> registryInstanceProvider) {
    this.contextProvider = contextProvider;
    this.registryInstanceProvider = registryInstanceProvider;
  }

  @Override
  public VirtuosoClock get() {
    // Each call builds a new clock whose constructor restores persisted times from the registry at
    // once; if the registry is not yet loaded, those times stay zero.
    return new VirtuosoClock(contextProvider.get(), registryInstanceProvider.get());
  }

  public static VirtuosoClock_Factory create(
      Provider<Context> contextProvider, Provider<IRegistryInstance> registryInstanceProvider) {
    return new VirtuosoClock_Factory(contextProvider, registryInstanceProvider);
  }

  public static VirtuosoClock newVirtuosoClock(
      Context context, IRegistryInstance registry) {
    return new VirtuosoClock(context, registry);
  }
}

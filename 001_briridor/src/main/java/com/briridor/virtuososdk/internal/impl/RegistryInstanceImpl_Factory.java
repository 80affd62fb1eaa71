/*
 * Supplies RegistryInstanceImpl objects to Dagger: get() takes a Context from the injected
 * provider and passes it to newInstance, which calls the constructor.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class RegistryInstanceImpl_Factory implements Factory<RegistryInstanceImpl> {
  private final Provider<Context> appContextProvider;

  public RegistryInstanceImpl_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public RegistryInstanceImpl get() {
    // The provider is queried on every call and a new instance is built each time, because this
    // class keeps no cached result.
    return newInstance(appContextProvider.get());
  }

  public static RegistryInstanceImpl_Factory create(Provider<Context> appContextProvider) {
    return new RegistryInstanceImpl_Factory(appContextProvider);
  }

  public static RegistryInstanceImpl newInstance(Context appContext) {
    return new RegistryInstanceImpl(appContext);
  }
}

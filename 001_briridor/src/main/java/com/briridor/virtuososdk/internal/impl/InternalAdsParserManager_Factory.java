/*
 * Dagger factory for InternalAdsParserManager. get() reads the application context from the
 * provider and builds a new manager on every call. The static create and
 * newInternalAdsParserManager methods build the factory or the manager directly.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InternalAdsParserManager_Factory implements Factory<InternalAdsParserManager> {
  private final Provider<Context> contextProvider;

  public InternalAdsParserManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InternalAdsParserManager get() {
    return newInternalAdsParserManager(contextProvider.get());
  }

  public static InternalAdsParserManager_Factory create(Provider<Context> contextProvider) {
    return new InternalAdsParserManager_Factory(contextProvider);
  }

  public static InternalAdsParserManager newInternalAdsParserManager(Context context) {
    return new InternalAdsParserManager(context);
  }
}

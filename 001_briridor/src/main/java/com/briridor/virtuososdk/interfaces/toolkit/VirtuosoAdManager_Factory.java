/*
 * Dagger factory for VirtuosoAdManager. It holds providers for the context and the authority and
 * builds a new manager on every get(), reading both providers each time. The static create and
 * newVirtuosoAdManager methods build a factory or a manager directly.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoAdManager_Factory implements Factory<VirtuosoAdManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  public VirtuosoAdManager_Factory(Provider<Context> contextProvider,
      Provider<String> authorityProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
  }

  @Override
  public VirtuosoAdManager get() {
    // No caching here, so each call constructs a fresh manager even though the class is annotated
    // @Singleton.
    return new VirtuosoAdManager(contextProvider.get(), authorityProvider.get());
  }

  public static VirtuosoAdManager_Factory create(Provider<Context> contextProvider,
      Provider<String> authorityProvider) {
    return new VirtuosoAdManager_Factory(contextProvider, authorityProvider);
  }

  public static VirtuosoAdManager newVirtuosoAdManager(Context ctx, String authority) {
    return new VirtuosoAdManager(ctx, authority);
  }
}

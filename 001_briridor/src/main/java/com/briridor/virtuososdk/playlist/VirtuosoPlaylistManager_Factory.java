/*
 * Dagger factory for VirtuosoPlaylistManager. get() asks the two providers for a context and an
 * authority string and calls the injected constructor. The static helpers either wrap a pair of
 * providers in a new factory or build a manager straight from plain arguments.
 */
package com.briridor.virtuososdk.playlist;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoPlaylistManager_Factory implements Factory<VirtuosoPlaylistManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  public VirtuosoPlaylistManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
  }

  @Override
  public VirtuosoPlaylistManager get() {
    return new VirtuosoPlaylistManager(contextProvider.get(), authorityProvider.get());
  }

  public static VirtuosoPlaylistManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider) {
    return new VirtuosoPlaylistManager_Factory(contextProvider, authorityProvider);
  }

  /**
   * Skips the providers and takes the context and the authority string directly.
   */
  public static VirtuosoPlaylistManager newVirtuosoPlaylistManager(Context context, String authority) {
    return new VirtuosoPlaylistManager(context, authority);
  }
}

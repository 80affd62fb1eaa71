/*
 * Dagger factory that builds VirtuosoPlaylistManager from four providers for the context, the
 * authority string, the parsing service manager and the clock. get() pulls a fresh value from each
 * provider on every call and passes them to the constructor through newInstance.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoPlaylistManager_Factory implements Factory<VirtuosoPlaylistManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IParsingServiceManager> parsingServiceManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  public VirtuosoPlaylistManager_Factory(Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IParsingServiceManager> parsingServiceManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.parsingServiceManagerProvider = parsingServiceManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Each call asks every provider again, so whether the instances are shared depends on how those
   * providers are scoped.
   */
  @Override
  public VirtuosoPlaylistManager get() {
    return newInstance(contextProvider.get(), authorityProvider.get(), parsingServiceManagerProvider.get(), clockProvider.get());
  }

  public static VirtuosoPlaylistManager_Factory create(Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IParsingServiceManager> parsingServiceManagerProvider,
      Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoPlaylistManager_Factory(contextProvider, authorityProvider, parsingServiceManagerProvider, clockProvider);
  }

  /**
   * Static constructor path that takes the values directly, without any providers.
   */
  public static VirtuosoPlaylistManager newInstance(Context context, String authority,
      IParsingServiceManager parsingServiceManager, IVirtuosoClock clock) {
    return new VirtuosoPlaylistManager(context, authority, parsingServiceManager, clock);
  }
}

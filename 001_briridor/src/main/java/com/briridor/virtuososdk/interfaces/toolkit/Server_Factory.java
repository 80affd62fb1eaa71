/*
 * Supplies Server instances to Dagger by pulling a Context, an authority String and server
 * settings from three providers and passing them to the Server constructor. The create method
 * builds the factory, and get resolves the providers and constructs a Server. newInstance performs
 * that construction directly, without providers. The qualifier metadata records a
 * javax.inject.Named qualifier on one of the dependencies.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class Server_Factory implements Factory<Server> {
  private final Provider<Context> aContextProvider;

  // Supplies the String handed to Server as its authority argument.
  private final Provider<String> aAuthorityProvider;

  private final Provider<IInternalServerSettings> serverSettingsProvider;

  public Server_Factory(Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalServerSettings> serverSettingsProvider) {
    this.aContextProvider = aContextProvider;
    this.aAuthorityProvider = aAuthorityProvider;
    this.serverSettingsProvider = serverSettingsProvider;
  }

  @Override
  public Server get() {
    // Each call reads all three providers and constructs a new Server, so the factory itself
    // caches no instance. The arguments are evaluated left to right: context, authority, then
    // settings.
    return newInstance(aContextProvider.get(), aAuthorityProvider.get(), serverSettingsProvider.get());
  }

  // Only stores the providers; none of them is invoked until get is called.
  public static Server_Factory create(Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalServerSettings> serverSettingsProvider) {
    return new Server_Factory(aContextProvider, aAuthorityProvider, serverSettingsProvider);
  }

  // Static entry that builds a Server from values already resolved, bypassing the providers.
  public static Server newInstance(Context aContext, String aAuthority,
      IInternalServerSettings serverSettings) {
    return new Server(aContext, aAuthority, serverSettings);
  }
}

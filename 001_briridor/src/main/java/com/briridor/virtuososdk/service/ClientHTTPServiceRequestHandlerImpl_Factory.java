/*
 * Dependency-injection factory that builds ProxyRequestDispatcher objects. It stores one Provider
 * for each of the dispatcher's seven constructor arguments. get() asks every provider for a value
 * and passes the results, in constructor order, to the static
 * newClientHTTPServiceRequestHandlerImpl, which calls the ProxyRequestDispatcher constructor.
 * create() is the static way to build the factory itself.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientHTTPServiceRequestHandlerImpl_Factory implements Factory<ProxyRequestDispatcher> {
  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IEventInstance> eventInstanceProvider;

  private final Provider<IEngVAdManager> adManagerProvider;

  public ClientHTTPServiceRequestHandlerImpl_Factory(
      Provider<IInternalAssetManager> aAssetManagerProvider,
      Provider<Context> aContextProvider, Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IEngVAdManager> adManagerProvider) {
    this.assetManagerProvider = aAssetManagerProvider;
    this.contextProvider = aContextProvider;
    this.clockProvider = clockProvider;
    this.settingsProvider = settingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.eventInstanceProvider = eventInstanceProvider;
    this.adManagerProvider = adManagerProvider;
  }

  /**
   * Each call fetches fresh values from all seven providers and constructs a new dispatcher, so
   * any sharing of instances is left to the providers or to a wrapper around this factory.
   */
  @Override
  public ProxyRequestDispatcher get() {
    return newClientHTTPServiceRequestHandlerImpl(assetManagerProvider.get(), contextProvider.get(), clockProvider.get(), settingsProvider.get(), registryInstanceProvider.get(), eventInstanceProvider.get(), adManagerProvider.get());
  }

  /**
   * Equivalent to calling the constructor; the providers are stored as given and are not queried
   * until get() is called.
   */
  public static ClientHTTPServiceRequestHandlerImpl_Factory create(
      Provider<IInternalAssetManager> aAssetManagerProvider,
      Provider<Context> aContextProvider, Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IEngVAdManager> adManagerProvider) {
    return new ClientHTTPServiceRequestHandlerImpl_Factory(aAssetManagerProvider, aContextProvider, clockProvider, settingsProvider, registryInstanceProvider, eventInstanceProvider, adManagerProvider);
  }

  /**
   * Builds a dispatcher from dependencies that are already resolved, without going through any
   * Provider, passing them straight to the ProxyRequestDispatcher constructor in the same order.
   */
  public static ProxyRequestDispatcher newClientHTTPServiceRequestHandlerImpl(
      IInternalAssetManager aAssetManager, Context aContext, IVirtuosoClock clock,
      IInternalSettings settings, IRegistryInstance registryInstance,
      IEventInstance eventInstance, IEngVAdManager adManager) {
    return new ProxyRequestDispatcher(aAssetManager, aContext, clock, settings, registryInstance, eventInstance, adManager);
  }
}

/*
 * Builds Assets instances for Dagger. The constructor stores eight providers, and each get() call
 * pulls one value from every provider in the declared order and passes them to a new Assets. The
 * static create method only wraps the same providers. newAssets skips providers entirely and takes
 * ready-made values, for callers that already hold the dependencies.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Assets_Factory implements Factory<Assets> {
  /**
   * Supplies the Context as the first Assets constructor argument. The order of the providers must
   * match the Assets constructor's parameter order, because get() passes the values by position.
   */
  private final Provider<Context> aContextProvider;

  private final Provider<String> aAuthorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalBackplaneSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IEventInstance> eventInstanceProvider;

  private final Provider<IParsingServiceManager> parsingServiceManagerProvider;

  private final Provider<IEngVAdManager> adManagerProvider;

  public Assets_Factory(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalSettings> settingsProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IParsingServiceManager> parsingServiceManagerProvider,
      Provider<IEngVAdManager> adManagerProvider) {
    this.aContextProvider = aContextProvider;
    this.aAuthorityProvider = aAuthorityProvider;
    this.settingsProvider = settingsProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.eventInstanceProvider = eventInstanceProvider;
    this.parsingServiceManagerProvider = parsingServiceManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public Assets get() {
    // Nothing is cached: every call invokes each provider's get() once and constructs a fresh
    // Assets. Whether two Assets share a dependency therefore depends only on how each provider is
    // scoped.
    return new Assets(
        aContextProvider.get(),
        aAuthorityProvider.get(),
        settingsProvider.get(),
        backplaneSettingsProvider.get(),
        registryInstanceProvider.get(),
        eventInstanceProvider.get(),
        parsingServiceManagerProvider.get(),
        adManagerProvider.get());
  }

  /**
   * Only stores the providers; no provider is called until get() runs, so creating the factory has
   * no side effects on the dependencies.
   */
  public static Assets_Factory create(
      Provider<Context> aContextProvider,
      Provider<String> aAuthorityProvider,
      Provider<IInternalSettings> settingsProvider,
      Provider<IInternalBackplaneSettings> backplaneSettingsProvider,
      Provider<IRegistryInstance> registryInstanceProvider,
      Provider<IEventInstance> eventInstanceProvider,
      Provider<IParsingServiceManager> parsingServiceManagerProvider,
      Provider<IEngVAdManager> adManagerProvider) {
    return new Assets_Factory(aContextProvider, aAuthorityProvider, settingsProvider, backplaneSettingsProvider, registryInstanceProvider, eventInstanceProvider, parsingServiceManagerProvider, adManagerProvider);
  }

  public static Assets newAssets(
      Context aContext,
      String aAuthority,
      IInternalSettings settings,
      IInternalBackplaneSettings backplaneSettings,
      IRegistryInstance registryInstance,
      IEventInstance eventInstance,
      IParsingServiceManager parsingServiceManager,
      IEngVAdManager adManager) {
    // Direct construction with no provider lookups; the arguments go to Assets in exactly this
    // order.
    return new Assets(aContext, aAuthority, settings, backplaneSettings, registryInstance, eventInstance, parsingServiceManager, adManager);
  }
}

/*
 * Dagger factory that builds ManifestParseManager instances from five providers. get() resolves
 * each provider in the order context, authority, settings, asset manager and ad manager, then
 * passes the values to the constructor. Each call therefore creates a new manager unless the
 * component scopes it. create() wraps the providers, and newManifestParseManager builds a manager
 * directly from values that are already resolved.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManifestParseManager_Factory implements Factory<ManifestParseManager> {
  /**
   * Providers are held instead of values, so nothing is resolved until get() is called.
   */
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IEngVAdParserManager> adManagerProvider;

  public ManifestParseManager_Factory(Provider<Context> contextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEngVAdParserManager> adManagerProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.adManagerProvider = adManagerProvider;
  }

  @Override
  public ManifestParseManager get() {
    // Every get() call builds a new ManifestParseManager. Any sharing comes from how the factory
    // is wrapped, not from this class.
    return newManifestParseManager(contextProvider.get(), authorityProvider.get(), settingsProvider.get(), assetManagerProvider.get(), adManagerProvider.get());
  }

  public static ManifestParseManager_Factory create(Provider<Context> contextProvider,
      Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEngVAdParserManager> adManagerProvider) {
    return new ManifestParseManager_Factory(contextProvider, authorityProvider, settingsProvider, assetManagerProvider, adManagerProvider);
  }

  public static ManifestParseManager newManifestParseManager(Context context, String authority,
      IInternalSettings settings, IInternalAssetManager assetManager,
      IEngVAdParserManager adManager) {
    // Static so that callers already holding the values can construct the manager without
    // providers.
    return new ManifestParseManager(context, authority, settings, assetManager, adManager);
  }
}

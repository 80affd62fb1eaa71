/*
 * Dagger factory that creates a ParsingManager from three providers: the application context, the
 * authority string and the manifest parse manager. Each get() call takes a fresh value from every
 * provider and constructs a new manager. Any single-instance scoping is not enforced here. The
 * static create and newParsingManager methods offer the same construction without first holding a
 * factory.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingManager_Factory implements Factory<ParsingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IManifestParseManager> parseManagerProvider;

  public ParsingManager_Factory(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IManifestParseManager> parseManagerProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.parseManagerProvider = parseManagerProvider;
  }

  @Override
  public ParsingManager get() {
    return new ParsingManager(
        contextProvider.get(), authorityProvider.get(), parseManagerProvider.get());
  }

  public static ParsingManager_Factory create(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IManifestParseManager> parseManagerProvider) {
    return new ParsingManager_Factory(contextProvider, authorityProvider, parseManagerProvider);
  }

  public static ParsingManager newParsingManager(
      Context context, String authority, IManifestParseManager parseManager) {
    return new ParsingManager(context, authority, parseManager);
  }
}

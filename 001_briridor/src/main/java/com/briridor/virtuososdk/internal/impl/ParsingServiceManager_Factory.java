/*
 * Supplies ParsingServiceManager instances for dependency injection. get builds a new manager from
 * the context provider on every call, create wraps a provider in a factory, and
 * newParsingServiceManager builds one directly from a context.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingServiceManager_Factory implements Factory<ParsingServiceManager> {
  private final Provider<Context> contextProvider;

  public ParsingServiceManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ParsingServiceManager get() {
    return new ParsingServiceManager(contextProvider.get());
  }

  public static ParsingServiceManager_Factory create(Provider<Context> contextProvider) {
    return new ParsingServiceManager_Factory(contextProvider);
  }

  public static ParsingServiceManager newParsingServiceManager(Context context) {
    return new ParsingServiceManager(context);
  }
}

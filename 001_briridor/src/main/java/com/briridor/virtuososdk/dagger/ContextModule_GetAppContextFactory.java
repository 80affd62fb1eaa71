/*
 * Adapts ContextModule's application context method to a Factory<Context>: both get() and the
 * static proxy call provideApplicationContext and throw a NullPointerException with the given
 * message if the module holds a null context.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_GetAppContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_GetAppContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return proxyGetAppContext(module);
  }

  public static ContextModule_GetAppContextFactory create(ContextModule module) {
    return new ContextModule_GetAppContextFactory(module);
  }

  public static Context proxyGetAppContext(ContextModule instance) {
    return Preconditions.checkNotNull(
        instance.provideApplicationContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Adapts ContextModule's authority method to a Factory<String>: both get() and the static proxy
 * call provideAppAuthority and throw a NullPointerException with the given message if it returns
 * null, so callers never receive a null authority.
 */
package com.briridor.virtuososdk.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_GetAppAuthorityFactory implements Factory<String> {
  private final ContextModule module;

  public ContextModule_GetAppAuthorityFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return proxyGetAppAuthority(module);
  }

  public static ContextModule_GetAppAuthorityFactory create(ContextModule module) {
    return new ContextModule_GetAppAuthorityFactory(module);
  }

  public static String proxyGetAppAuthority(ContextModule instance) {
    return Preconditions.checkNotNull(
        instance.provideAppAuthority(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Supplies an IVirtuosoClock to Dagger by delegating to ClockModule. Each get() pulls a Context
 * from the provider and passes it with the stored module to the static providesVirtuosoClock,
 * which is also callable directly and rejects a null result.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class ClockModule_ProvidesVirtuosoClockFactory implements Factory<IVirtuosoClock> {
  private final ClockModule module;

  private final Provider<Context> contextProvider;

  public ClockModule_ProvidesVirtuosoClockFactory(ClockModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IVirtuosoClock get() {
    // Nothing is cached here, so every call reads the Context provider and asks the module again.
    return providesVirtuosoClock(module, contextProvider.get());
  }

  public static ClockModule_ProvidesVirtuosoClockFactory create(ClockModule module,
      Provider<Context> contextProvider) {
    return new ClockModule_ProvidesVirtuosoClockFactory(module, contextProvider);
  }

  public static IVirtuosoClock providesVirtuosoClock(ClockModule instance, Context context) {
    // If the module method returns null, Dagger's precondition check throws instead of handing
    // null to the injection site.
    return Preconditions.checkNotNullFromProvides(instance.providesVirtuosoClock(context));
  }
}

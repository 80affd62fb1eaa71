/*
 * Supplies an IEventRepository to the Dagger graph by asking the held EventsModule to build one
 * from a Context taken from the provider. The static helper wraps the module call in a null check,
 * so a module method that returns null fails at injection time rather than later.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Scope and qualifier are recorded only as metadata, and get itself caches nothing, so each call
 * asks the module again.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class EventsModule_ProvidesIEventRepositoryFactory implements Factory<IEventRepository> {
  private final EventsModule module;

  private final Provider<Context> contextProvider;

  public EventsModule_ProvidesIEventRepositoryFactory(EventsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IEventRepository get() {
    // The Context is pulled from its provider on each call, not stored.
    return providesIEventRepository(module, contextProvider.get());
  }

  public static EventsModule_ProvidesIEventRepositoryFactory create(EventsModule module,
      Provider<Context> contextProvider) {
    return new EventsModule_ProvidesIEventRepositoryFactory(module, contextProvider);
  }

  public static IEventRepository providesIEventRepository(EventsModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.providesIEventRepository(context));
  }
}

/*
 * Dagger factory that builds a FileManager from a context, an authority string and an event
 * instance, each taken from its own provider. The providers are stored at construction, and get
 * reads all three again on every call, so each call yields a separate FileManager.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileManager_Factory implements Factory<FileManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IEventInstance> eventProvider;

  public FileManager_Factory(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IEventInstance> eventProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.eventProvider = eventProvider;
  }

  @Override
  public FileManager get() {
    return newInstance(
        contextProvider.get(),
        authorityProvider.get(),
        eventProvider.get());
  }

  public static FileManager_Factory create(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<IEventInstance> eventProvider) {
    return new FileManager_Factory(contextProvider, authorityProvider, eventProvider);
  }

  /**
   * Builds from plain values with no providers; get goes through here, so both routes construct a
   * FileManager the same way.
   */
  public static FileManager newInstance(Context context, String authority, IEventInstance event) {
    return new FileManager(context, authority, event);
  }
}

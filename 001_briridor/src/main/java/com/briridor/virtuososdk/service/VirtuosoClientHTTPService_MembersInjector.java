/*
 * Dagger MembersInjector that sets the service's injected fields from two providers: one for the
 * context and one shared by both request dispatcher fields. injectMembers calls get() once per
 * field, so the two dispatcher fields hold the same object only if that provider returns the same
 * one each time.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoClientHTTPService_MembersInjector implements MembersInjector<VirtuosoClientHTTPService> {
  private final Provider<Context> contextProvider;

  private final Provider<ProxyRequestDispatcher> requestHandlerProvider;

  public VirtuosoClientHTTPService_MembersInjector(
      Provider<Context> mContextProvider, Provider<ProxyRequestDispatcher> iServicePublicRequestHandlerAndIServiceRequestHandlerProvider) {
    this.contextProvider = mContextProvider;
    this.requestHandlerProvider = iServicePublicRequestHandlerAndIServiceRequestHandlerProvider;
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<VirtuosoClientHTTPService> create(
      Provider<Context> mContextProvider, Provider<ProxyRequestDispatcher> iServicePublicRequestHandlerAndIServiceRequestHandlerProvider) {
    return new VirtuosoClientHTTPService_MembersInjector(
        mContextProvider, iServicePublicRequestHandlerAndIServiceRequestHandlerProvider);
  }

  @Override
  public void injectMembers(VirtuosoClientHTTPService instance) {
    injectMContext(instance, contextProvider.get());
    injectIServiceRequestHandler(instance, requestHandlerProvider.get());
    injectIServicePublicRequestHandler(instance, requestHandlerProvider.get());
  }

  /**
   * Writing the package-private field directly only compiles because this class is in the
   * service's package.
   */
  public static void injectMContext(VirtuosoClientHTTPService instance, Context mContext) {
    instance.appContext = mContext;
  }

  /**
   * Takes Object and casts, so passing anything other than a ProxyRequestDispatcher throws
   * ClassCastException.
   */
  public static void injectIServiceRequestHandler(VirtuosoClientHTTPService instance, Object iServiceRequestHandler) {
    instance.requestHandler = (ProxyRequestDispatcher) iServiceRequestHandler;
  }

  public static void injectIServicePublicRequestHandler(VirtuosoClientHTTPService instance, Object iServicePublicRequestHandler) {
    instance.publicRequestHandler = (ProxyRequestDispatcher) iServicePublicRequestHandler;
  }
}

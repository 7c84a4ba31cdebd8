/*
 * Gives singleton services the current Jetty request and response through injected providers, and
 * builds the application's RequestContext from the current request.
 */
package com.lanlafen.mi.n6platform.excel.restserver;

import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Allows injection of current request info.
 */
@Singleton
public class RequestProvider {

  /**
   * Each getter calls get() anew instead of keeping a value, so what comes back follows the
   * provider binding at the moment of the call.
   */
  private final Provider<Request> requestProvider;
  private final Provider<Response> responseProvider;

  @Inject
  public RequestProvider(Provider<Request> requestProvider, Provider<Response> responseProvider) {
    this.requestProvider = requestProvider;
    this.responseProvider = responseProvider;
  }

  public Request getRequest() {
    return requestProvider.get();
  }

  public Response getResponse() {
    return responseProvider.get();
  }

  public RequestContext getRequestContext() {
    return RequestContext.fetchFromRequest(requestProvider.get());
  }
}

/*
 * JAX-RS request filter that stops any request whose underlying Jetty request carries no context,
 * answering it with 400 Bad Request before it reaches a resource method.
 */
package com.lanlafen.mi.n6platform.excel.auth;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Request;

/**
 * Priority 2000 equals the standard USER priority, so this filter runs after request filters with
 * lower values such as authentication ones at 1000.
 */
@Priority(2000)
@Provider
public class RequestInterceptor implements ContainerRequestFilter {

    private final jakarta.inject.Provider<Request> requestProvider;

    @Inject
    public RequestInterceptor(jakarta.inject.Provider<Request> requestProvider) {
        this.requestProvider = requestProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // The provider is asked on every call, so it returns the Jetty request for the request
        // currently being filtered rather than one captured at construction.
        Request request = requestProvider.get();
        if (request.getContext() == null) {
            // Aborting ends filter processing, so the resource method never runs and the client
            // gets the 400 response with no body.
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
        }
    }
}

/*
 * Each of the five verb methods only returns notImplemented(), so neither the captured path nor
 * any request body changes the reply. Verbs other than these five are not covered here.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;

import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Catch-all endpoints under /v2 that declare that the requested endpoint isn't implemented
 * on this server. Every verb returns the same 501 error for any subpath.
 */

@Singleton
@Path(ApiPaths.VERSION_PREFIX)
public class ForwardedEndpointsService {

    /**
     * Built anew for every request: a Response entity can be written only once.
     */
    private static Response notImplemented() {
        // The content type is set on the response itself, so the fixed string goes out labelled as
        // JSON.
        return Response.status(Response.Status.NOT_IMPLEMENTED)
                .entity("{\"error\":\"Not implemented on this server\"}")
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * The regex .+ lets the parameter span slashes, so a nested path such as a/b/c matches. It
     * needs at least one character, so these methods do not match the bare prefix itself.
     */
    @GET
    @Path("{any: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forwardGet(@PathParam("any") String path) {
        return notImplemented();
    }

    /**
     * POST, PUT and PATCH declare JSON input, so requests sent with another content type do not
     * match those methods.
     */
    @POST
    @Path("{any: .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response forwardPost(@PathParam("any") String path, String body) {
        return notImplemented();
    }

    @PUT
    @Path("{any: .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response forwardPut(@PathParam("any") String path, String body) {
        return notImplemented();
    }

    @DELETE
    @Path("{any: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forwardDelete(@PathParam("any") String path) {
        return notImplemented();
    }

    @PATCH
    @Path("{any: .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response forwardPatch(@PathParam("any") String path, String body) {
        return notImplemented();
    }
}

/*
 * Answers a plain-text GET on the version prefix, and on its heartbeat subpath, with the same
 * fixed health string and status 200.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;

import jakarta.inject.Singleton;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Singleton
@Produces("text/plain")
@Path(ApiPaths.VERSION_PREFIX)
public class HealthService {

  public static final String HEALTH_RESPONSE = "\uD83D\uDC96";

  @GET
  public Response health() {
    return healthyResponse();
  }
  @GET
  @Path(ApiPaths.HEARTBEAT)
  public Response heartbeat() {
    return healthyResponse();
  }

  /**
   * The constant is written as Unicode escapes beyond ASCII, so the charset is stated explicitly
   * to fix the bytes sent.
   */
  private Response healthyResponse() {
    return Response.ok(HEALTH_RESPONSE, MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build();
  }
}

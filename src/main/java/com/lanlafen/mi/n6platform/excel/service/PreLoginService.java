/*
 * Serves one JSON POST endpoint that passes the raw body and per-request context to the pre-login
 * handler, then returns client identifiers from its result. The success body nests an environment
 * name from the server info provider, plus the clid and okta_client_id handler entries, under
 * resp.client_id, next to a domains list that is always empty. Any exception raised while handling
 * or building the body goes, with the partial result, to the inherited failure response builder.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.util.basic.StringUtils;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.PreLoginHandler;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.restserver.RequestProvider;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@Path(ApiPaths.WHITE_LIST_DOMAINS)
@Singleton
@SuppressWarnings("java:S1192")
public class PreLoginService extends BaseService {

  private final PreLoginHandler handler;
  private final ServerInfoProvider serverInfoProvider;

  @Inject
  public PreLoginService(
      PreLoginHandler handler,
      RequestProvider requestProvider,
      ServerInfoProvider serverInfoProvider,
      ObjectMapper objectMapper,
      LogManager logManager) {
    super(requestProvider, objectMapper, logManager);
    this.handler = handler;
    this.serverInfoProvider = serverInfoProvider;
  }

  @POST
  @Consumes("application/json")
  @Produces("application/json")
  public Response fetchPreLoginData(String inputRequest) {
    RequestContext requestContext = requestProvider.getRequestContext();
    Response.Status status = Response.Status.OK;
    Map<String, Object> result = new HashMap<>();
    String error = "";

    // Building the response inside the try also routes exceptions from reading the environment or
    // serialising to generateFailureResponse; result holds the handler output, or stays empty if
    // the handler threw.
    try {
      result = handler.handle(inputRequest, requestContext);
      Response.ResponseBuilder responseBuilder =
          Response.status(status).entity(generateResponse(result, error, requestContext));
      return responseBuilder.build();

    } catch (Exception e) {
      return generateFailureResponse(result, e, requestContext);
    }
  }

  @Override
  public String generateResponse(
      Map<String, Object> result, String error, RequestContext requestContext) {
    // Only a non-blank error yields an error-only body; fetchPreLoginData always passes an empty
    // string, so from there this branch is skipped.
    if (StringUtils.isNotBlank(error)) {
      Map<String, Object> errorResponse = new HashMap<>();
      errorResponse.put("error", error);
      try {
        return objectMapper.writeValueAsString(errorResponse);
      } catch (JsonProcessingException e) {
        return "{'error': 'unable to fetch Client Id'}";
      }
    }

    String env = serverInfoProvider.getEnvironment().get();
    Map<String, Object> response = new HashMap<>();
    Map<String, Object> output = new HashMap<>();
    Map<String, Object> clientIdMap = new HashMap<>();

    // The environment name is lower-cased, so PROD becomes prod; a null environment is stored as
    // null and serialises as JSON null.
    clientIdMap.put("env", Objects.nonNull(env) ? env.toLowerCase() : null);
    // A key missing from the handler result gives a null value, so the field still appears in the
    // JSON.
    clientIdMap.put("clid", result.get("clid"));
    clientIdMap.put("okta_client_id", result.get("okta_client_id"));
    output.put("domains", Collections.emptyList());
    output.put("client_id", clientIdMap);
    // Resulting shape: {resp: {domains: [], client_id: {env, clid, okta_client_id}}}.
    response.put("resp", output);

    try {
      return objectMapper.writeValueAsString(response);
    } catch (JsonProcessingException e) {
      // On serialisation failure a fixed error string is returned instead of throwing.
      return "{'error': 'unable to fetch Client Id'}";
    }
  }
}

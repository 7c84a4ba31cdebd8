/*
 * Exposes JSON POST endpoints for binding (login) and logout, each passing the raw request body
 * and the per-request context from the request provider to one shared login handler. Token and
 * user values from the handler's result map are copied into response headers, while the body is a
 * small JSON status object built here. A handler failure becomes a 500 status with the exception
 * message in the body instead of escaping the method.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.ExtraParamResponse;
import com.lanlafen.mi.n6platform.excel.handlers.LoginHandler;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.restserver.RequestProvider;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * As a singleton, one instance serves every request, so per-request data is read from the request
 * provider on each call rather than kept in fields.
 */
@Path(ApiPaths.LOGIN_BASE)
@Singleton
@SuppressWarnings({ "java:S112", "java:S1192", "java:S6539", "java:S1149", "java:S6539" })
public class LoginService extends BaseService {
  private final LoginHandler handler;

  @Inject
  public LoginService(
      LoginHandler handler,
      RequestProvider requestProvider,
      ObjectMapper objectMapper,
      LogManager logManager) {
    super(requestProvider, objectMapper, logManager);
    this.handler = handler;
  }

  @Path(ApiPaths.BIND)
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  public Response login(String bindRequestJson) {

    RequestContext requestContext = requestProvider.getRequestContext();

    Response.Status status = Response.Status.OK;
    String error = "";
    // Starts empty so the header lookups below still work when the handler throws; each header
    // then gets a null value, which in Jakarta REST removes that header rather than setting it.
    Map<String, Object> bindResp = new HashMap<>();

    try {

      bindResp = handler.handle(bindRequestJson, requestContext);

    } catch (Exception e) {
      // Any exception, checked or not, becomes a 500; a null message serialises as a JSON null
      // error field.
      status = Response.Status.INTERNAL_SERVER_ERROR;
      error = e.getMessage();
    }

    // login_result is true exactly when the status is OK, and unrecoverable is always false from
    // here; the API key, refresh token, id token and user headers are copied by name from the
    // handler map.
    Response.ResponseBuilder responseBuilder =
        Response.status(status)
            .entity(loginResponse(status == Response.Status.OK, error, false))
            .header(RequestContext.AUTH_API_KEY_ATTRIBUTE_NAME, bindResp.get(RequestContext.AUTH_API_KEY_ATTRIBUTE_NAME))
            .header(RequestContext.REFRESH_TOKEN_ATTRIBUTE_NAME, bindResp.get(RequestContext.REFRESH_TOKEN_ATTRIBUTE_NAME))
            .header(RequestContext.ID_TOKEN_ATTRIBUTE_NAME, bindResp.get(RequestContext.ID_TOKEN_ATTRIBUTE_NAME))
            .header(RequestContext.USER_ATTRIBUTE_NAME, bindResp.get(RequestContext.USER_ATTRIBUTE_NAME));

    return responseBuilder.build();
  }

  // Builds the login body from the flags plus an extra block of static ExtraParamResponse values,
  // with live_namespaces nested one level deeper under a namespaces key. A serialisation failure
  // is rethrown as ExcelBaseException, which escapes login because this is called outside its try
  // block.
  private String loginResponse(boolean status, String error, boolean unrecoverable) {

    Map<String, Object> loginResponse = new HashMap<>();
    loginResponse.put("login_result", status);
    loginResponse.put("error", error);
    loginResponse.put(
        "extra",
        Map.of(
            "default_entity_map", ExtraParamResponse.default_entity_map,
            "live_namespaces", Map.of("namespaces", ExtraParamResponse.live_namespaces),
            "no_cbu_namespaces", ExtraParamResponse.no_cbu_namespaces));
    loginResponse.put("unrecoverable", unrecoverable);

    try {
      return objectMapper.writeValueAsString(loginResponse);
    } catch (JsonProcessingException e) {
      throw new ExcelBaseException(e);
    }
  }

  @POST
  @Path(ApiPaths.LOGOUT)
  @Consumes("application/json")
  @Produces("application/json")
  public Response logout(String logoutRequestJson) {

    RequestContext requestContext = requestProvider.getRequestContext();
    // Set before the handler call so the shared handler receives a logout request type; login does
    // not set a type here.
    requestContext.setRequestType("logout");
    Response.Status status = Response.Status.OK;
    String error = "";
    boolean logoutSuccess = true;

    Map<String, Object> logoutResp = new HashMap<>();
    try {

      logoutResp = handler.handle(logoutRequestJson, requestContext);

    } catch (Exception e) {
      status = Response.Status.INTERNAL_SERVER_ERROR;
      error = e.getMessage();
      logoutSuccess = false;
    }

    // Unlike login, the body has no extra or unrecoverable fields, and only the user header is
    // returned (null after a failure).
    Map<String, Object> logoutResponse = new HashMap<>();
    logoutResponse.put("logout_result", logoutSuccess);
    logoutResponse.put("error", error);

    try {
      String resp = objectMapper.writeValueAsString(logoutResponse);
      Response.ResponseBuilder responseBuilder =
          Response.status(status)
              .entity(resp)
              .header(RequestContext.USER_ATTRIBUTE_NAME, logoutResp.get(RequestContext.USER_ATTRIBUTE_NAME));

      return responseBuilder.build();
    } catch (JsonProcessingException e) {
      throw new ExcelBaseException(e);
    }
  }

  // Neither endpoint here calls this; both build their own JSON bodies, so it returns an empty
  // string.
  @Override
  public String generateResponse(
      Map<String, Object> result, String error, RequestContext requestContext) {
    return "";
  }
}

/*
 * Serves the namespace cursor POST. The body is parsed into a NamespaceCursorRequest, validated,
 * and passed with the current RequestContext to GetLastCursorHandler. Unlike the other data
 * services, generateResponse converts the handler's map with HandlerBase.getStringLongMap and
 * wraps it under "resp" beside a "dt" timestamp in seconds; on failure it writes only the error
 * text. Exceptions are logged under the OTHER formula and mapped to a status by BaseService.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.util.basic.StringUtils;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.GetLastCursorHandler;
import com.lanlafen.mi.n6platform.excel.handlers.HandlerBase;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.requests.incoming.NamespaceCursorRequest;
import com.lanlafen.mi.n6platform.excel.restserver.RequestProvider;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

@Singleton
@Path(ApiPaths.NAMESPACE_CURSORS)
public class GetLastCursorService extends BaseService {

    private final GetLastCursorHandler handler;

    @Inject
    public GetLastCursorService(GetLastCursorHandler handler,
                                RequestProvider requestProvider,
                                ObjectMapper objectMapper,
                                LogManager logManager) {
        super(requestProvider, objectMapper, logManager);
        this.handler = handler;
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchNamespaceCursors(String inputRequest
    ) {
        // Taken outside the try, so a failure building the context is not caught here.
        RequestContext requestContext = requestProvider.getRequestContext();
        Response.Status status = Response.Status.OK;
        Map<String, Object> result = new HashMap<>();
        String error = "";

        try {
            // Parse and validate input
            NamespaceCursorRequest cursorRequest = objectMapper.readValue(inputRequest, NamespaceCursorRequest.class);
            String validationError = validateRequest(cursorRequest);
            if (validationError != null) {
                return Response.status(Response.Status.BAD_REQUEST).entity(validationError).build();
            }

            // Call handler
            result = handler.handle(cursorRequest, requestContext);

            // Generate and return response
            Response.ResponseBuilder responseBuilder = Response.status(status)
                    .entity(generateResponse(result, error, requestContext));
            return responseBuilder.build();
        } catch (Exception e) {
            logManager.logApplicationError(ExcelAddinFormulae.OTHER, "Exception in GetLastCursorService while processing request", e, requestContext.toLogInfo());
            return generateFailureResponse(result, e, requestContext);
        }
    }

    @Override
    public String generateResponse(Map<String, Object> result, String error, RequestContext requestContext) {
        // A non-blank error only arrives from generateFailureResponse as the exception message or
        // class name. That text becomes the whole body as {"error": ...}, so the short message the
        // base class put into result is not sent from here.
        if (StringUtils.isNotBlank(error)) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("error", error);
            try {
                return objectMapper.writeValueAsString(errorResponse);
            } catch (JsonProcessingException e) {
                return "{'error': 'unable to fetch namespace cursor/s'}";
            }
        }

        // The success body always has exactly the two keys resp and dt.
        Map<String, Object> response = new HashMap<>();
        Map<String, Long> output = HandlerBase.getStringLongMap(result);
        response.put("resp", output);
        // Seconds since the epoch by integer division, minus 10; for example, 5,000,999 ms gives
        // 5,000 - 10 = 4,990.
        response.put("dt", (System.currentTimeMillis() / 1000) - 10);

        try {
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException e) {
            return "{'error': 'unable to parse namespace cursor/s data as json'}";
        }
    }
}

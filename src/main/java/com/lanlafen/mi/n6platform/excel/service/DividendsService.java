/*
 * Serves the dividends POST. The JSON body is parsed into a DividendsRequest and checked against
 * its constraints, and the parsed object is passed with the current RequestContext to
 * DividendsHandler. A successful handler map is written as the 200 body, while a rejected request
 * returns 400 with the violation text. Any exception is logged under the dividends formula and
 * handed to the base class for status mapping, which calls generateResponse back for the body.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.util.basic.StringUtils;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.DividendsHandler;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.requests.incoming.DividendsRequest;
import com.lanlafen.mi.n6platform.excel.restserver.RequestProvider;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

@Singleton
@Path(ApiPaths.DIVIDENDS)
public class DividendsService extends BaseService {

    private final DividendsHandler handler;

    @Inject
    public DividendsService(DividendsHandler handler,
                            RequestProvider requestProvider,
                            ObjectMapper objectMapper,
                            LogManager logManager) {
        super(requestProvider, objectMapper, logManager);
        this.handler = handler;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchDividendsData(String inputRequest) {
        LocalDateTime requestStartTime = LocalDateTime.now();
        // Obtained outside the try, so errors while reading the request context propagate rather
        // than being mapped.
        RequestContext requestContext = requestProvider.getRequestContext();

        Response.Status status = Response.Status.OK;
        // Left empty when the handler throws, which lets generateFailureResponse put the mapped
        // short message in its place.
        Map<String, Object> result = new HashMap<>();
        String error = "";

        try {
            // Parse and validate input
            DividendsRequest dividendsRequest = objectMapper.readValue(inputRequest, DividendsRequest.class);
            String validationError = validateRequest(dividendsRequest);
            if (validationError != null) {
                return Response.status(Response.Status.BAD_REQUEST).entity(validationError).build();
            }

            // Call handler
            result = handler.handle(dividendsRequest, requestContext);

            // Generate and return response
            Response.ResponseBuilder responseBuilder = Response.status(status)
                    .entity(generateResponse(result, error, requestContext));

            return responseBuilder.build();
        } catch (Exception e) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMDIVIDENDS, "Exception in DividendsService while processing request", e, requestContext.toLogInfo());
            return generateFailureResponse(result, e, requestContext);
        }
    }


    @Override
    public String generateResponse(Map<String, Object> result, String error, RequestContext requestContext) {
        // On success error is "", so this branch runs only for failures, which the catch block has
        // already logged once.
        if (StringUtils.isNotBlank(error)) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMDIVIDENDS, "Dividends response generated with error", new ExcelBaseException(error), requestContext.toLogInfo());
        }

        try {
            // The error text is not added to the body; failures show only the short message the
            // base class placed in result.
            return objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            return "{'error': 'unable to parse dividends data as json'}";
        }
    }
}

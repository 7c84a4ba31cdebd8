/*
 * Serves the fixed income POST endpoint. It parses the body into a FixedIncomeRequest and returns
 * 400 with the violation text when constraints fail. Otherwise it passes the parsed request and
 * the current RequestContext to FixedIncomeHandler and returns the handler's map as JSON with
 * status 200. Exceptions are logged under the fixed income formula and mapped to an HTTP status by
 * BaseService, which uses generateResponse below to write the body.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.util.basic.StringUtils;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.FixedIncomeHandler;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.requests.incoming.FixedIncomeRequest;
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
@Path(ApiPaths.FIXED_INCOME)
public class FixedIncomeService extends BaseService {
    private final FixedIncomeHandler handler;

    @Inject
    public FixedIncomeService(FixedIncomeHandler handler,
                               RequestProvider requestProvider,
                               ObjectMapper objectMapper,
                               LogManager logManager) {
        super(requestProvider, objectMapper, logManager);
        this.handler = handler;
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchFixedIncomeData(String inputRequest
    ) {
        // Read before the try block, so a failure here is not turned into a mapped error response.
        RequestContext requestContext = requestProvider.getRequestContext();
        Response.Status status = Response.Status.OK;
        // Holds the handler's output; if the handler throws it is still empty, so the error
        // response body becomes the base class's short message.
        Map<String, Object> result = new HashMap<>();
        String error = "";

        try {
            // Parse and validate input
            FixedIncomeRequest fixedIncomeRequest = objectMapper.readValue(inputRequest, FixedIncomeRequest.class);
            String validationError = validateRequest(fixedIncomeRequest);
            if (validationError != null) {
                return Response.status(Response.Status.BAD_REQUEST).entity(validationError).build();
            }

            // Call handler
            result = handler.handle(fixedIncomeRequest,requestContext);


            // Generate and return response
            Response.ResponseBuilder responseBuilder = Response.status(status)
                    .entity(generateResponse(result, error, requestContext));
            return responseBuilder.build();

        } catch (Exception e) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "Exception in FixedIncomeService while processing request", e, requestContext.toLogInfo());
            return generateFailureResponse(result, e, requestContext);
        }
    }

    @Override
    public String generateResponse(Map<String, Object> result, String error, RequestContext requestContext) {
        // Only failure responses reach this with a non-blank error, so each failure is logged here
        // as well as in the catch block.
        if (StringUtils.isNotBlank(error)) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMFI, "FixedIncome response generated with error", new ExcelBaseException(error), requestContext.toLogInfo());
        }

        try {
            // Writes just the result map; the exception text passed as error is logged, not
            // returned.
            return objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            return "{'error': 'unable to parse fixedIncome data as json'}";
        }
    }
}

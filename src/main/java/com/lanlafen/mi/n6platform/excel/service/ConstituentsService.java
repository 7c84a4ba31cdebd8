/*
 * Handles the constituents POST. The raw JSON body is parsed into a ConstituentsRequest only to
 * check its constraints, and then the original string goes to ConstituentsHandler together with
 * the current RequestContext. The handler's map is written back as JSON with status 200. Any
 * exception is logged and turned into an error response by the base class, which calls back into
 * generateResponse for the body.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.util.basic.StringUtils;
import com.lanlafen.mi.n6platform.excel.common.constants.ApiPaths;
import com.lanlafen.mi.n6platform.excel.common.constants.ExcelAddinFormulae;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ExcelBaseException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.ConstituentsHandler;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.requests.incoming.ConstituentsRequest;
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
@Path(ApiPaths.CONSTITUENTS_RANGE)
public class ConstituentsService extends BaseService {
    private final ConstituentsHandler handler;

    @Inject
    public ConstituentsService(ConstituentsHandler handler,
                               RequestProvider requestProvider,
                               ObjectMapper objectMapper,
                               LogManager logManager) {
        super(requestProvider, objectMapper, logManager);
        this.handler = handler;
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchConstituentsData(String inputRequest
    ) {
        // Fetched before the try, so a failure while building the context escapes this method
        // instead of becoming a mapped error response.
        RequestContext requestContext = requestProvider.getRequestContext();
        Response.Status status = Response.Status.OK;
        // Stays empty unless the handler returns, so on most failures generateFailureResponse
        // replaces it with {"error": <short message>}.
        Map<String, Object> result = new HashMap<>();
        String error = "";

        try {
            // Parse and validate input
            ConstituentsRequest constituentsRequest = objectMapper.readValue(inputRequest, ConstituentsRequest.class);
            String validationError = validateRequest(constituentsRequest);
            if (validationError != null) {
                // Constraint violations return 400 with the plain violation text and are not
                // logged.
                return Response.status(Response.Status.BAD_REQUEST).entity(validationError).build();
            }

            // Call handler
            result = handler.handle(inputRequest, requestContext);


            // Generate and return response
            Response.ResponseBuilder responseBuilder = Response.status(status)
                    .entity(generateResponse(result, error, requestContext));
            return responseBuilder.build();

        } catch (Exception e) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMCONSTITUENTS, "Exception in ConstituentsService while processing request", e, requestContext.toLogInfo());
            return generateFailureResponse(result, e, requestContext);
        }
    }

    @Override
    public String generateResponse(Map<String, Object> result, String error, RequestContext requestContext) {
        // On the success path error is always blank, so this logs only when called from
        // generateFailureResponse, after the catch block has already logged the exception.
        if (StringUtils.isNotBlank(error)) {
            logManager.logApplicationError(ExcelAddinFormulae.IHSMCONSTITUENTS, "Constituents response generated with error", new ExcelBaseException(error), requestContext.toLogInfo());
        }

        try {
            // Only the result map is serialized; the error text itself never appears in the body.
            return objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            return "{'error': 'unable to parse constituent data as json'}";
        }
    }
}

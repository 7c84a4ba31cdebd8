package com.lanlafen.mi.n6platform.excel.restserver;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

/**
 * Maps what no resource handled. A WebApplicationException, such as a 404 or 405 from Jersey,
 * keeps its own response; anything else is logged and answers 500 with a JSON error.
 */
@Slf4j
@Provider
public class ServerExceptionMapper implements ExceptionMapper<Throwable> {

    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof WebApplicationException webApplicationException) {
            return webApplicationException.getResponse();
        }
        log.error("Unhandled exception in REST resource", exception);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity("{\"error\":\">ServerError<\"}")
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}

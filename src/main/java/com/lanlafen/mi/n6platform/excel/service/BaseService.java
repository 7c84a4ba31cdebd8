/*
 * Shared base for the JSON data endpoints. It holds the validator, request access, mapper and
 * logger that subclasses use, checks parsed requests against their Bean Validation constraints,
 * and turns a caught exception into an HTTP error response. The services built on it parse and
 * validate the body, call their handler, and on any exception pass the partial result and the
 * exception to generateFailureResponse. That method picks the status and hands the body back to
 * the subclass's generateResponse.
 */
package com.lanlafen.mi.n6platform.excel.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlafen.mi.n6platform.excel.common.exceptions.FieldNotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.FormulaNotSupportedException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidApiKeyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidInputException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidParamsException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.LimitExceededException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotConfiguredException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ServiceUnavailableException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamTimeoutException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamUnreachableException;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.handlers.RequestContext;
import com.lanlafen.mi.n6platform.excel.restserver.RequestProvider;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 *  class implementing base methods
 */
public abstract class BaseService {
    
    protected final Validator validator;
    protected final RequestProvider requestProvider;
    protected final ObjectMapper objectMapper;
    protected final LogManager logManager;

    protected BaseService(RequestProvider requestProvider, ObjectMapper objectMapper, LogManager logManager) {
        // Each subclass instance builds its own default validator factory here, so constraint
        // annotations on the request classes are read by whatever Bean Validation provider is on
        // the classpath.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        this.validator = factory.getValidator();
        this.requestProvider = requestProvider;
        this.objectMapper = objectMapper;
        this.logManager = logManager;
    }


    /**
     * Returns null when the object has no violations; otherwise it returns one "path: message; "
     * entry per violation. For example, a single violation on ids with message "must not be empty"
     * yields "ids: must not be empty; ". Entry order follows the set's iteration and is not fixed.
     */
    protected <T> String validateRequest(T request) {
        Set<ConstraintViolation<T>> violations = validator.validate(request);
        if (!violations.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            for (ConstraintViolation<T> violation : violations) {
                errorMessage.append(violation.getPropertyPath())
                        .append(": ")
                        .append(violation.getMessage())
                        .append("; ");
            }
            return errorMessage.toString();
        }
        return null;
    }

    /**
     * The checks run top to bottom with instanceof, so the first branch matched by the exception's
     * class or a superclass decides the status and short message. A subclass of a listed type
     * therefore gets that type's mapping.
     */
    public Response generateFailureResponse(Map<String, Object> result, Exception e, RequestContext requestContext) {
        Response.Status httpStatus;
        String message;
        if (e instanceof InvalidApiKeyException) {
            httpStatus = Response.Status.UNAUTHORIZED;
            message = "Invalid API Key";
        } else if (e instanceof InvalidParamsException || e instanceof InvalidInputException) {
            httpStatus = Response.Status.BAD_REQUEST;
            message = "PleaseCheckInput";
        } else if (e instanceof LimitExceededException) {
            httpStatus = Response.Status.TOO_MANY_REQUESTS;
            message = "Limit Exceeded";
        } else if (e instanceof NotEntitledException || e instanceof FieldNotEntitledException) {
            httpStatus = Response.Status.FORBIDDEN;
            message = "NotEntitled";
        } else if (e instanceof FormulaNotSupportedException) {
            httpStatus = Response.Status.INTERNAL_SERVER_ERROR;
            message = "Unsupported Formula";
        } else if (e instanceof UpstreamTimeoutException) {
            httpStatus = Response.Status.GATEWAY_TIMEOUT;
            message = "UpstreamTimeout";
        } else if (e instanceof NotConfiguredException) {
            httpStatus = Response.Status.NOT_IMPLEMENTED;
            message = "NotImplemented";
        } else if (e instanceof UpstreamUnreachableException) {
            httpStatus = Response.Status.BAD_GATEWAY;
            message = "UpstreamUnreachable";
        } else if (e instanceof ServiceUnavailableException) {
            httpStatus = Response.Status.SERVICE_UNAVAILABLE;
            message = "ServiceUnavailable";
        } else {
            httpStatus = Response.Status.INTERNAL_SERVER_ERROR;
            message = ">ServerError<";
        }

        // The short message is used only when the caller has no result to return. For example, a
        // LimitExceededException with an empty map gives status 429 and result {"error": "Limit
        // Exceeded"}. Map.of makes that replacement map immutable.
        if (Objects.isNull(result) || result.isEmpty()) {
            result = Map.of("error", message);
        }

        // The detailed text passed on is the exception message, or the simple class name when
        // there is none, such as "NullPointerException". Each subclass decides whether that text
        // reaches the body.
        String errorMessage = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
        Response.ResponseBuilder responseBuilder = Response.status(httpStatus)
                .entity(generateResponse(result, errorMessage, requestContext));
        return responseBuilder.build();
    }
    /**
     * Implementations turn the result map into the response body string; error is blank on success
     * and carries the exception text on failure.
     */
    public abstract String generateResponse(Map<String, Object> result, String error, RequestContext requestContext);

}

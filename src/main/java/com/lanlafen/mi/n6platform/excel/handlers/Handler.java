/*
 * Declares the handler contract: validate input, populate input, and handle a request into a
 * response map.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import java.util.Map;

public interface Handler {

    void validateInput(Object requestBody, RequestContext requestContext);

    void populateInput(Object requestBody, RequestContext requestContext);

    Map<String, Object> handle(Object requestBody, RequestContext requestContext) throws Exception;
}

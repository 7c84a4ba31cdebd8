/*
 * Subtype of ExcelBaseException with the usual four constructors, which pass any message and cause
 * on to the parent and keep nothing else.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class InvalidApiKeyException extends ExcelBaseException {

    public InvalidApiKeyException() {
    }

    public InvalidApiKeyException(String message) {
        super(message);
    }

    public InvalidApiKeyException(Exception exception) {
        super(exception);
    }

    public InvalidApiKeyException(String message, Exception exception) {
        super(message, exception);
    }

}

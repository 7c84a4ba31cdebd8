/*
 * Unchecked ExcelBaseException subtype whose four constructors pass message and cause straight to
 * the parent, adding no state of its own.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class ConsumerApiException extends ExcelBaseException {

    public ConsumerApiException() {
    }

    public ConsumerApiException(String message) {
        super(message);
    }

    public ConsumerApiException(Exception e) {
        super(e);
    }

    public ConsumerApiException(String message, Exception e) {
        super(message, e);
    }
}

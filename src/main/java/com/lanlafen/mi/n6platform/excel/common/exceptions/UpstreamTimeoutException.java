/*
 * Unchecked ExcelBaseException subclass whose constructors forward an optional message and an
 * optional cause, so callers can catch it separately by type.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class UpstreamTimeoutException extends ExcelBaseException {

    public UpstreamTimeoutException() {
    }

    public UpstreamTimeoutException(String message) {
        super(message);
    }

    public UpstreamTimeoutException(Exception exception) {
        super(exception);
    }

    public UpstreamTimeoutException(String message, Exception exception) {
        super(message, exception);
    }
}

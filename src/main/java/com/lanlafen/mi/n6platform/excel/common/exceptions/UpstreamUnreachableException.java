/*
 * Extends ExcelBaseException with four delegating constructors for message, cause, both, or
 * neither; no further state or behaviour is added here.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class UpstreamUnreachableException extends ExcelBaseException {

    public UpstreamUnreachableException() {
    }

    public UpstreamUnreachableException(String message) {
        super(message);
    }

    public UpstreamUnreachableException(Exception exception) {
        super(exception);
    }

    public UpstreamUnreachableException(String message, Exception exception) {
        super(message, exception);
    }
}

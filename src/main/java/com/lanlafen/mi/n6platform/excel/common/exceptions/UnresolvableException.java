/*
 * Runtime exception under ExcelBaseException carrying no data of its own; every constructor passes
 * its message and cause directly to the superclass.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class UnresolvableException extends ExcelBaseException {

    public UnresolvableException() {
    }

    public UnresolvableException(String message) {
        super(message);
    }

    public UnresolvableException(Exception exception) {
        super(exception);
    }

    public UnresolvableException(String message, Exception exception) {
        super(message, exception);
    }
}

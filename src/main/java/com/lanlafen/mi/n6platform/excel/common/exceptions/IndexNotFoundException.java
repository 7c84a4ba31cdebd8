/*
 * Runtime exception extending ExcelBaseException, so it can be caught through that common parent;
 * its constructors only forward message and cause.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class IndexNotFoundException extends ExcelBaseException {

    public IndexNotFoundException() {
    }

    public IndexNotFoundException(String message) {
        super(message);
    }

    public IndexNotFoundException(Exception exception) {
        super(exception);
    }

    public IndexNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}

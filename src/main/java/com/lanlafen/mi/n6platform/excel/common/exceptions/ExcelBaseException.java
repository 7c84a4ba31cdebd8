/*
 * Common unchecked parent for the add-in's error types; its constructors forward message and cause
 * to RuntimeException, so callers need not declare it.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class ExcelBaseException extends RuntimeException {

    public ExcelBaseException() {
    }

    public ExcelBaseException(String message) {
        super(message);
    }

    public ExcelBaseException(Exception exception) {
        super(exception);
    }

    public ExcelBaseException(String message, Exception exception) {
        super(message, exception);
    }
}

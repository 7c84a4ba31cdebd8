package com.lanlafen.mi.n6platform.excel.common.exceptions;

/**
 * Thrown when a user is not entitled to view a particular field
 *
 */
public class FieldNotEntitledException extends ExcelBaseException {

    /**
     * Without arguments, message and cause both stay null, as in RuntimeException.
     */
    public FieldNotEntitledException() {
    }

    public FieldNotEntitledException(String message) {
        super(message);
    }

    public FieldNotEntitledException(Exception exception) {
        super(exception);
    }

    public FieldNotEntitledException(String message, Exception exception) {
        super(message, exception);
    }
}

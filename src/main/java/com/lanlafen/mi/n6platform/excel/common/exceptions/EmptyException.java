/*
 * Runtime error type built on ExcelBaseException; each constructor forwards its message and cause
 * unchanged, and the class adds no fields.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class EmptyException extends ExcelBaseException {

    public EmptyException() {
    }

    public EmptyException(String message) {
        super(message);
    }

    public EmptyException(Exception e) {
        super(e);
    }

    public EmptyException(String message, Exception e) {
        super(message, e);
    }
}

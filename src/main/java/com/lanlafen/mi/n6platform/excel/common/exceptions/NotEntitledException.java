/*
 * ExcelBaseException subtype whose four constructors delegate message and cause to the parent,
 * leaving the class distinguishable by type only.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class NotEntitledException extends ExcelBaseException {

    public NotEntitledException() {
    }

    public NotEntitledException(String message) {
        super(message);
    }

    public NotEntitledException(Exception exception) {
        super(exception);
    }

    public NotEntitledException(String message, Exception exception) {
        super(message, exception);
    }
}

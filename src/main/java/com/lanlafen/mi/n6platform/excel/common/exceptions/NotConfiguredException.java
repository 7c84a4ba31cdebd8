/*
 * Extends ExcelBaseException without adding state; its constructors accept nothing, a message, a
 * cause, or both, and pass them to the parent.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class NotConfiguredException extends ExcelBaseException {

    public NotConfiguredException() {
    }

    public NotConfiguredException(String message) {
        super(message);
    }

    public NotConfiguredException(Exception exception) {
        super(exception);
    }

    public NotConfiguredException(String message, Exception exception) {
        super(message, exception);
    }
}

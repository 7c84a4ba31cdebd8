/*
 * Plain ExcelBaseException subtype: four constructors covering none, message, cause, or both, each
 * delegating directly to the parent with no extra state.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class LimitExceededException extends ExcelBaseException {

    public LimitExceededException() {
    }

    public LimitExceededException(String message) {
        super(message);
    }

    public LimitExceededException(Exception exception) {
        super(exception);
    }

    public LimitExceededException(String message, Exception exception) {
        super(message, exception);
    }
}

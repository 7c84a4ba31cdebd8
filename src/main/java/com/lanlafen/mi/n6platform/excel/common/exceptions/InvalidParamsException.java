/*
 * ExcelBaseException subclass that stores nothing itself; the no-argument, message, cause and
 * message-plus-cause constructors all delegate to the parent.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class InvalidParamsException extends ExcelBaseException {

    public InvalidParamsException() {
    }

    public InvalidParamsException(String message) {
        super(message);
    }

    public InvalidParamsException(Exception exception) {
        super(exception);
    }

    public InvalidParamsException(String message, Exception exception) {
        super(message, exception);
    }

}

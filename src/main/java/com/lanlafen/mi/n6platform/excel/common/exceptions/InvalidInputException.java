/*
 * Subclass of ExcelBaseException that carries only a message, which its constructor passes to the
 * parent.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class InvalidInputException extends ExcelBaseException {

    public InvalidInputException(String message) {
        super(message);
    }
}

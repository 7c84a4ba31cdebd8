/*
 * Unchecked error type derived from ExcelBaseException; each of its four constructors hands the
 * message, the cause or both to the parent without adding state.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class FormulaNotSupportedException extends ExcelBaseException {

    public FormulaNotSupportedException() {
    }

    public FormulaNotSupportedException(String message) {
        super(message);
    }

    public FormulaNotSupportedException(Exception exception) {
        super(exception);
    }

    public FormulaNotSupportedException(String message, Exception exception) {
        super(message, exception);
    }
}

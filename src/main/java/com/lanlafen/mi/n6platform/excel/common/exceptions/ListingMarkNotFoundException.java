/*
 * Runtime error extending ExcelBaseException; it adds no fields, and every constructor hands its
 * message and wrapped cause to the superclass unchanged.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class ListingMarkNotFoundException extends ExcelBaseException {

    public ListingMarkNotFoundException() {
    }

    public ListingMarkNotFoundException(String message) {
        super(message);
    }

    public ListingMarkNotFoundException(Exception exception) {
        super(exception);
    }

    public ListingMarkNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}

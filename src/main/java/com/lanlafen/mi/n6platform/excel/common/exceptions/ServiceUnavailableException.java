/*
 * Subclass of ExcelBaseException whose single constructor passes its message straight to the
 * parent.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class ServiceUnavailableException extends ExcelBaseException {

    public ServiceUnavailableException(String message) {
        super(message);
    }
}

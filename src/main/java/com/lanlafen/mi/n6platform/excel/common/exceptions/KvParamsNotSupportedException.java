/*
 * Unchecked exception under ExcelBaseException whose constructors simply relay an optional message
 * and an optional cause to the parent class, adding no fields.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class KvParamsNotSupportedException extends ExcelBaseException {

    public KvParamsNotSupportedException() {
    }

    public KvParamsNotSupportedException(String message) {
        super(message);
    }

    public KvParamsNotSupportedException(Exception exception) {
        super(exception);
    }

    public KvParamsNotSupportedException(String message, Exception exception) {
        super(message, exception);
    }
}

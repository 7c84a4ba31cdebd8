/*
 * Unchecked subclass of ExcelBaseException that defines only constructors, each forwarding the
 * given message and cause upward, so it differs from its parent in type alone.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

public class NamespaceNotSupportedException extends ExcelBaseException {

    public NamespaceNotSupportedException() {
    }

    public NamespaceNotSupportedException(String message) {
        super(message);
    }

    public NamespaceNotSupportedException(Exception exception) {
        super(exception);
    }

    public NamespaceNotSupportedException(String message, Exception exception) {
        super(message, exception);
    }
}

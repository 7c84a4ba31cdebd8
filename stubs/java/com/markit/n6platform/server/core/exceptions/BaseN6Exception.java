// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.exceptions;

/**
 * Base of the platform's typed exceptions.
 */
public class BaseN6Exception extends RuntimeException {
    public BaseN6Exception(String type, Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * Whether the platform should open an incident for it.
     */
    public boolean raiseIncident() {
        return true;
    }
}

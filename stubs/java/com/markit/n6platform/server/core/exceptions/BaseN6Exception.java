// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.exceptions;

/**
 * Base of the platform's typed exceptions.
 */
public class BaseN6Exception extends RuntimeException {
    private final String type;

    public BaseN6Exception(String type, Throwable cause, String message) {
        super(message, cause);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Whether the platform should open an incident for it.
     */
    public boolean raiseIncident() {
        return true;
    }
}

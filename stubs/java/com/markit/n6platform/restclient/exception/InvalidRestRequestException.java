// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.exception;

/**
 * The request could not be sent.
 */
public class InvalidRestRequestException extends Exception {
    public InvalidRestRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}

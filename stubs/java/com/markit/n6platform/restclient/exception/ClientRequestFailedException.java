// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.exception;

/**
 * The data API answered, but not with success.
 */
public class ClientRequestFailedException extends Exception {
    public ClientRequestFailedException(String message) {
        super(message);
    }
}

// Stand-in for the sign-in library: no identity provider is rebuilt (see README, "Stand-ins").
package com.lanlafen.authn.exception;

public class InvalidUsernamePassword extends RuntimeException {
    public InvalidUsernamePassword(String message) {
        super(message);
    }
}

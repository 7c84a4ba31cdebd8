/*
 * Carries an authentication failure together with an AuthFailure reason, which callers read
 * through getReason. Code that already knows the reason passes it in directly, while wrapping a
 * thrown library error lets resolveError choose the reason from the cause's type. Every instance
 * gives the same fixed type string to the base class and reports that no incident should be
 * raised.
 */
package com.lanlafen.mi.n6platform.excel.common.exceptions;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.markit.n6platform.server.core.exceptions.BaseN6Exception;
import com.lanlafen.authn.exception.InvalidClientCredentials;
import com.lanlafen.authn.exception.InvalidIssuerException;
import com.lanlafen.authn.exception.InvalidRefreshToken;
import com.lanlafen.authn.exception.InvalidUsernamePassword;
import com.lanlafen.authn.exception.UserNotAssignedToApplication;
import com.lanlafen.mi.n6platform.excel.n6restclient.AuthFailure;

public class ExcelAuthException extends BaseN6Exception {
	/**
	 * Constructor being called from the code. 
	 */
	public ExcelAuthException(String message, AuthFailure authFailure) {
		this(null, message, authFailure);
	}

	/**
	 * Mapping other exceptions to EntitleAuthException exception .
	 */
	public ExcelAuthException(Throwable cause, String message) {
		// The reason is resolved from the cause before delegating; a null cause fails every
		// instanceof test and maps to INTERNAL_ERROR.
		this(cause, message, resolveError(cause));
	}

	public ExcelAuthException(Throwable cause, String message, AuthFailure error) {
		super("EntitleAuthException", cause, message);
		this.error = error;
	}

	private static AuthFailure resolveError(final Throwable cause) {
		if (cause instanceof InvalidUsernamePassword || cause instanceof InvalidClientCredentials || cause instanceof InvalidRefreshToken ) {
			return AuthFailure.INVALID_CREDENTIALS;
		} else if (cause instanceof  UserNotAssignedToApplication) {
			return AuthFailure.NOT_ENTITLED;
		} else if (cause instanceof TokenExpiredException) {
			return AuthFailure.TOKEN_EXPIRED;
		} else if (cause instanceof JWTVerificationException || cause instanceof InvalidIssuerException) {
			return AuthFailure.INVALID_TOKEN;
		}
		return AuthFailure.INTERNAL_ERROR;
	}

	@Override
	public boolean raiseIncident() {
		return false;
	}

	public AuthFailure getReason() {
		return error;
	}

	private final AuthFailure error;
}

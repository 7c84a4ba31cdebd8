/*
 * Six constants with no fields or methods of their own.
 */
package com.lanlafen.mi.n6platform.excel.n6restclient;

/**
 * Auth Failure categories
 * 
 */
public enum AuthFailure {
	INVALID_CREDENTIALS, INVALID_USER, NOT_ENTITLED, TOKEN_EXPIRED, INVALID_TOKEN, INTERNAL_ERROR
}

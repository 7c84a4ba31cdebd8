// Stand-in for the sign-in library: no identity provider is rebuilt (see README, "Stand-ins").
package com.lanlafen.authn;

public record ExchangeResponse(String accessToken, String idToken, String refreshToken) {
}

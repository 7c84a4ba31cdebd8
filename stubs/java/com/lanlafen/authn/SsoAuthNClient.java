// Stand-in for the sign-in library: no identity provider is rebuilt (see README, "Stand-ins").
package com.lanlafen.authn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.lanlafen.authn.exception.InvalidRefreshToken;
import com.lanlafen.authn.exception.InvalidUsernamePassword;
import com.markit.n6platform.cloud.secrets.LocalSecrets;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues real JWTs, signed with HMAC by the client secret. An authorization code is one that the
 * secret "sso-identity-provider" lists under "authCodes" with its user; a refresh token is accepted only while it
 * is one this client issued and has not revoked.
 */
public class SsoAuthNClient {
    public static final String IDENTITY_PROVIDER_SECRET = "sso-identity-provider";
    private static final Duration ACCESS_TOKEN_LIFETIME = Duration.ofHours(1);
    private final ClientCredentials credentials;
    private final Algorithm algorithm;
    private final Set<String> liveRefreshTokens = ConcurrentHashMap.newKeySet();

    SsoAuthNClient(ClientCredentials credentials) {
        this.credentials = credentials;
        this.algorithm = Algorithm.HMAC256(credentials.clientSecret());
    }

    @SuppressWarnings("unchecked")
    public ExchangeResponse exchangeAuthorizationCode(String redirectUri, String code) {
        Map<String, String> authCodes = (Map<String, String>) LocalSecrets.get(IDENTITY_PROVIDER_SECRET).get("authCodes");
        String user = authCodes == null ? null : authCodes.get(code);
        if (user == null) {
            throw new InvalidUsernamePassword("Unknown authorization code");
        }
        return issue(user);
    }

    public ExchangeResponse exchangeRefreshToken(String refreshToken) {
        if (refreshToken == null || !liveRefreshTokens.contains(refreshToken)) {
            throw new InvalidRefreshToken("Unknown or revoked refresh token");
        }
        DecodedJWT decoded;
        try {
            decoded = jwtVerifier().verify(refreshToken);
        } catch (JWTVerificationException e) {
            throw new InvalidRefreshToken("Invalid refresh token: " + e.getMessage());
        }
        return issue(decoded.getSubject());
    }

    /**
     * Refresh tokens stop working at once; access tokens are JWTs and stay valid until they expire.
     */
    public void revoke(String token) {
        liveRefreshTokens.remove(token);
    }

    public JWTVerifier jwtVerifier() {
        return JWT.require(algorithm).withIssuer(credentials.issuer()).build();
    }

    private ExchangeResponse issue(String user) {
        Instant now = Instant.now();
        String accessToken = token(user, "access", now.plus(ACCESS_TOKEN_LIFETIME));
        String idToken = token(user, "id", now.plus(ACCESS_TOKEN_LIFETIME));
        String refreshToken = token(user, "refresh", now.plus(Duration.ofDays(30)));
        liveRefreshTokens.add(refreshToken);
        return new ExchangeResponse(accessToken, idToken, refreshToken);
    }

    private String token(String user, String use, Instant expiresAt) {
        return JWT.create()
                .withIssuer(credentials.issuer())
                .withSubject(user)
                .withAudience(credentials.clientId())
                .withClaim("use", use)
                .withJWTId(UUID.randomUUID().toString())
                .withIssuedAt(Instant.now())
                .withExpiresAt(expiresAt)
                .sign(algorithm);
    }
}

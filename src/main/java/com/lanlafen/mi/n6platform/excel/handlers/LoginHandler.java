/*
 * Handles the SSO login endpoint in three modes, all read from a JSON body: a manual logout that
 * revokes tokens, a manual login that exchanges an authorization code, and an auto-login that
 * exchanges a refresh token. Every exchange goes through the client from OktaClientProvider, and
 * the user name is taken from the verified access token. After a successful exchange, the access
 * token is set on the RequestContext and cached in Redis under the request's sid, and the tokens
 * and user are returned.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.util.basic.Strings;
import com.lanlafen.authn.ExchangeResponse;
import com.lanlafen.authn.SsoAuthNClient;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.common.logging.LogManager;
import com.lanlafen.mi.n6platform.excel.common.utils.CommonUtils;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.n6restclient.OktaClientProvider;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;
import com.lanlafen.mi.n6platform.excel.requests.incoming.LoginRequest;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@Singleton
public class LoginHandler extends HandlerBase {
    private final OktaClientProvider oktaClientProvider;
    private final LogManager logManager;
    /**
     * Redirect URI sent with the authorization-code exchange; it is read through get() on each
     * call.
     */
    private final StringConfig redirectUri;

    @Inject
    public LoginHandler(OktaClientProvider oktaClientProvider, RedisCacheManger redisCacheManger, LogManager logManager, ApiClient apiClient, @ModuleProperty(value = "Excel.authn.sso.client.okta.redirectUri") StringConfig redirectUri) {
        super(redisCacheManger, apiClient);
        this.oktaClientProvider = oktaClientProvider;
        this.logManager = logManager;
        this.redirectUri = redirectUri;
    }

    @Override
    protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception{
        ExchangeResponse exchangeResponse;
        String accessToken = null;
        String refreshToken = null;
        String idToken = null;
        String user = null;
        String logLine;
        populateInput(requestBody, requestContext);
        try {
            LoginRequest loginRequest = objectMapper.readValue((String) requestBody, LoginRequest.class);
            SsoAuthNClient oktaClient = oktaClientProvider.getExternalOktaClient();
            // Logout needs all three conditions: request type "logout", a refresh token in the
            // body and an API key on the context. Otherwise the request falls through to the login
            // branches. Both the context's access token and the refresh token are revoked before
            // the cached entry is removed.
            if ("logout".equals(requestContext.getRequestType()) && Objects.nonNull(loginRequest.getRefresh_token()) && Objects.nonNull(requestContext.getAuthApikey())) {
                // This is a manual logout request
                user = loginRequest.getUsername();
                logManager.logLoginInfo("Manual logout requested for user: " + user, null);
                oktaClient.revoke(requestContext.getAuthApikey());
                oktaClient.revoke(loginRequest.getRefresh_token());
                logManager.logLoginInfo("Manual logout successful for user: " + user, null);
                requestContext.getMapOfHttpFields().put(RequestContext.USER_ATTRIBUTE_NAME, user); //NOSONAR
                // The sid has its "Token " prefix removed so the deleted subkey matches the one
                // written at login.
                redisCacheManger.deleteSubKey(GlobalConstants.API_KEYS_HASHMAP_NAME, requestContext.getSid().replaceFirst("Token ", ""));
                Map<String, Object> logoutResult = new HashMap<>();
                logoutResult.put(RequestContext.USER_ATTRIBUTE_NAME, user);
                return logoutResult;
            }

            // When both an authorization code and a refresh token are given, the code wins. When
            // neither is given, nothing is exchanged and every value in the result, user included,
            // is null.
            if (Strings.isNotBlank(loginRequest.getAuthcode()) || Strings.isNotBlank(loginRequest.getRefresh_token())) {
                if (Strings.isNotBlank(loginRequest.getAuthcode())) {
                    logManager.logLoginInfo("Manual login initiated for user with sid: " + requestContext.getSid().replaceFirst("Token ", ""), null);
                    exchangeResponse = oktaClient.exchangeAuthorizationCode(redirectUri.get(), loginRequest.getAuthcode());
                    logLine = "Manual login successful for: ";
                } else {
                    logManager.logLoginInfo("AutoLogin initiated for user with sid: " + requestContext.getSid().replaceFirst("Token ", ""), null);
                    exchangeResponse = oktaClient.exchangeRefreshToken(loginRequest.getRefresh_token());
                    logLine = "Autologin successful for: ";
                }
                accessToken = exchangeResponse.accessToken();
                // The user comes from the verified access token, not from the request body as in
                // the logout branch.
                user = getUserFromToken(oktaClient, accessToken);
                idToken = exchangeResponse.idToken();
                refreshToken = exchangeResponse.refreshToken();

                logManager.logLoginInfo(logLine + user, null);
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged; handle() in HandlerBase then surfaces the first
            // known exception type found in its cause chain.
            logManager.logLoginError("Exception in LoginHandler while processing request",e, requestContext.toLogInfo());
            throw e;
        }
        // The token is stored as a MessagePack blob with keys apikey, u and dt (the current
        // instant in ISO-8601), under the same prefix-stripped sid that logout deletes.
        if (Objects.nonNull(accessToken)) {
            requestContext.setAuthApikey(accessToken);
            Map<String, String> userToken = new HashMap<>();
            userToken.put("apikey", accessToken);
            userToken.put("u", user);
            userToken.put("dt", Instant.now().toString());
            byte[] msgPack = CommonUtils.createMsgPack(userToken);
            redisCacheManger.setValue(GlobalConstants.API_KEYS_HASHMAP_NAME, requestContext.getSid().replaceFirst("Token ", ""), msgPack);
        }

        requestContext.getMapOfHttpFields().put(RequestContext.USER_ATTRIBUTE_NAME, user); //NOSONAR

        Map<String, Object> loginResult = new HashMap<>();
        loginResult.put(RequestContext.AUTH_API_KEY_ATTRIBUTE_NAME, accessToken);
        loginResult.put(RequestContext.REFRESH_TOKEN_ATTRIBUTE_NAME, refreshToken);
        loginResult.put(RequestContext.ID_TOKEN_ATTRIBUTE_NAME, idToken);
        loginResult.put(RequestContext.USER_ATTRIBUTE_NAME, user);

        return loginResult;
    }

    /**
     * Verifies the token with the client's JWT verifier, which throws if verification fails, and
     * returns its sub claim. A blank token yields null.
     */
    private String getUserFromToken(SsoAuthNClient oktaClient, String token) {
        if (Strings.isNotBlank(token)) {
            DecodedJWT decodedJWT =  oktaClient.jwtVerifier().verify(token);
            Map<String,Claim> claims = decodedJWT.getClaims();
            return claims.get("sub").asString();
        }
        return null;
    }
}

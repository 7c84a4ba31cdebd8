/*
 * Returns the Okta SSO client id for the pre-login step. The id is read from Redis when cached;
 * otherwise it is loaded from an AWS secret named by the configured template and cached for 24
 * hours.
 */
package com.lanlafen.mi.n6platform.excel.handlers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.lanlafen.authn.ClientCredentials;
import com.lanlafen.mi.n6platform.excel.common.constants.GlobalConstants;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.rediscache.RedisCacheManger;

import java.time.LocalDate;
import java.util.Map;

@Singleton
public class PreLoginHandler extends HandlerBase {
    private final StringConfig oktaSsoClientSecretTemplate;

    @Inject
    public PreLoginHandler(RedisCacheManger redisCacheManger, ApiClient apiClient, @ModuleProperty(value = "Excel.authn.sso.client.okta.secretTemplate") StringConfig oktaSsoClientSecretTemplate) {
        super(redisCacheManger, apiClient);
        this.oktaSsoClientSecretTemplate = oktaSsoClientSecretTemplate;
    }

    @Override
    protected Map<String, Object> doHandle(Object requestBody, RequestContext requestContext) throws Exception {
        populateInput(requestBody, requestContext);

        // The key ends with the current local date, so each day uses a fresh key and the first
        // request of that day reads the secret. The 24-hour TTL lets older keys expire.
        String oktaRedisKey = GlobalConstants.OKTA_CLIENT_ID + LocalDate.now();
        String oktaClientId = "";
        //fetch okta client id from redis
        if (redisCacheManger.containsKey(oktaRedisKey) && redisCacheManger.getValue(oktaRedisKey) != null) {
            oktaClientId = redisCacheManger.getValue(oktaRedisKey);
        } else {
            // fetch okta client id from aws secret and set to redis
            oktaClientId = ClientCredentials.fromAwsSecret(oktaSsoClientSecretTemplate.get()).clientId();
            //24h in seconds
            redisCacheManger.setValueWithTtl(oktaRedisKey, 24L * 60 * 60, oktaClientId);
        }


        // Map.of builds an immutable single-entry result and throws on a null client id.
        return Map.of("okta_client_id", oktaClientId);
    }
}

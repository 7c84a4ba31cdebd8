/*
 * Supplies one shared Okta SSO client for calls that need external authentication. The constructor
 * reads the environment once and chooses how the client will be built. The client itself is not
 * created here: a supplier is stored in a SingleItemCache, and getExternalOktaClient asks that
 * cache for it. The secret template is read inside the supplier, so its value is taken when the
 * client is built, not when the branch is chosen.
 */
package com.lanlafen.mi.n6platform.excel.n6restclient;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.util.cache.SingleItemCache;
import com.lanlafen.authn.AuthNClient;
import com.lanlafen.authn.ClientCredentials;
import com.lanlafen.authn.SsoAuthNClient;

@Singleton
public class OktaClientProvider {

    private final ServerInfoProvider serverInfoProvider;
    private final StringConfig oktaSsoClientSecretTemplate;
    /**
     * Not final, because initializeExternalOktaClient replaces it with a new cache each time it
     * runs.
     */
    private SingleItemCache<SsoAuthNClient> externalOktaClient;

    @Inject
    public OktaClientProvider(@ModuleProperty("Excel.authn.sso.client.okta.secretTemplate") StringConfig oktaSsoClientSecretTemplate,
                              ServerInfoProvider serverInfoProvider) {
        this.oktaSsoClientSecretTemplate = oktaSsoClientSecretTemplate;
        this.serverInfoProvider = serverInfoProvider;
        initializeExternalOktaClient();
    }

    /**
     * "prod" and "uat" match in any case, so "PROD" builds credentials from the template plus the
     * environment name. Any other value, such as "dev", reads the secret from the template value
     * alone and uses the UAT client builder.
     */
    public void initializeExternalOktaClient() {
        String env = serverInfoProvider.getEnvironment().get();
        boolean useOktaProdEnv = env.equalsIgnoreCase("prod") || env.equalsIgnoreCase("uat");
        if (useOktaProdEnv) {
            externalOktaClient = new SingleItemCache<>(() -> AuthNClient.buildExternalSsoClient(ClientCredentials.fromAwsSecretTemplate(this.oktaSsoClientSecretTemplate.get(), env)).build());
        } else {
            externalOktaClient = new SingleItemCache<>(() -> AuthNClient.buildExternalSsoClientUat(ClientCredentials.fromAwsSecret(this.oktaSsoClientSecretTemplate.get())).build());
        }
    }

    public SsoAuthNClient getExternalOktaClient() {
        return externalOktaClient.get();
    }
}

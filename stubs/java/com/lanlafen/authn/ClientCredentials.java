// Stand-in for the sign-in library: no identity provider is rebuilt (see README, "Stand-ins").
package com.lanlafen.authn;

import com.markit.n6platform.cloud.secrets.LocalSecrets;

import java.util.Map;

/**
 * An application's sign-in client, read from the local secrets file that stands in for the cloud
 * secret store.
 */
public record ClientCredentials(String clientId, String clientSecret, String issuer) {

    public static ClientCredentials fromAwsSecret(String secretName) {
        Map<String, Object> secret = LocalSecrets.get(secretName);
        return new ClientCredentials((String) secret.get("clientId"), (String) secret.get("clientSecret"),
                (String) secret.get("issuer"));
    }

    /**
     * The template names one secret per environment, with "{env}" standing for the environment.
     */
    public static ClientCredentials fromAwsSecretTemplate(String secretTemplate, String env) {
        return fromAwsSecret(secretTemplate.replace("{env}", env.toLowerCase()));
    }
}

// Stand-in for the server platform's secret-store credentials (see README, "Stand-ins").
package com.markit.n6platform.server.core.config.types;

import com.markit.n6platform.cloud.secrets.LocalSecrets;

import java.util.Map;

/**
 * The value names a secret; its username and password are read from the local secrets file.
 */
public class SecretsCredentialConfig extends ConfigValue<String> {

    public SecretsCredentialConfig(String secretName) {
        super(secretName);
    }

    public SecretsCredentials getSecretsCredentials() {
        Map<String, Object> secret = LocalSecrets.get(get());
        return new SecretsCredentials((String) secret.get("username"), (String) secret.get("password"));
    }

    public record SecretsCredentials(String username, String password) {
        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}

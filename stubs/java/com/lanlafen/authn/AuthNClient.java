// Stand-in for the sign-in library: no identity provider is rebuilt (see README, "Stand-ins").
package com.lanlafen.authn;

public final class AuthNClient {
    private AuthNClient() {
    }

    public static Builder buildExternalSsoClient(ClientCredentials credentials) {
        return new Builder(credentials);
    }

    public static Builder buildExternalSsoClientUat(ClientCredentials credentials) {
        return new Builder(credentials);
    }

    public static class Builder {
        private final ClientCredentials credentials;

        Builder(ClientCredentials credentials) {
            this.credentials = credentials;
        }

        public SsoAuthNClient build() {
            return new SsoAuthNClient(credentials);
        }
    }
}

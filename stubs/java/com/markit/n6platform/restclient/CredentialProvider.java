// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient;

public record CredentialProvider(String username, String password) {

    public static CredentialProvider from(String username, String password) {
        return new CredentialProvider(username, password);
    }
}

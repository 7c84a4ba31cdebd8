// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.publish.internal;

import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.ManagedHttpClient;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

/**
 * Logs in to the data API with the credentials over the given client and returns the API key.
 */
public class ApiKeyProvider {
    private final ManagedHttpClient httpClient;
    private final RetrievalRequestExecutor executor;
    private final CredentialProvider credentials;

    public ApiKeyProvider(ManagedHttpClient httpClient, String url, CredentialProvider credentials,
                          Object proxy, int timeoutMillis, boolean cache) {
        this.httpClient = httpClient;
        this.executor = new RetrievalRequestExecutor(RetrievalClientConfig.newConfig(url, credentials).build());
        this.credentials = credentials;
    }

    public String get() {
        try {
            return executor.login(httpClient, credentials);
        } catch (Exception e) {
            throw new IllegalStateException("Could not get an API key", e);
        }
    }
}

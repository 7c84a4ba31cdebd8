// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.wrapper;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;

/**
 * The shared retrieval client for the data API URL of the settings. Requests made through it carry
 * the caller's own API key, so it does not log in.
 */
@Singleton
public class ApiRetrievalClient {
    private final N6RetrievalRestClient retrievalClient;

    @Inject
    public ApiRetrievalClient(@ModuleProperty("RestClient.n6api.restUrl") StringConfig restUrl) {
        this.retrievalClient = N6RetrievalRestClient.newInstance(
                RetrievalClientConfig.newConfig(restUrl.get(), CredentialProvider.from(null, null)).build());
    }

    public N6RetrievalRestClient getRetrievalClient() {
        return retrievalClient;
    }
}

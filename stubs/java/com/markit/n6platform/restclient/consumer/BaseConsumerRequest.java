// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.consumer;

import com.markit.n6platform.restclient.HttpContentResponse;
import com.markit.n6platform.restclient.ManagedHttpClient;
import com.markit.n6platform.restclient.exception.InvalidRestRequestException;
import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;

import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data request for one namespace and entity: GET {url}/{kind}/{namespace}/{entity} with its
 * params as query parameters (a list repeats the name) and the API key. invoke returns the body
 * whatever the status.
 */
public abstract class BaseConsumerRequest<T extends BaseConsumerRequest<T>> {
    private final String kind;
    private final String namespace;
    private final String entity;
    private final RetrievalRequestExecutor executor;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private String apiKey;
    private Duration readTimeout = RetrievalRequestExecutor.DEFAULT_TIMEOUT;

    protected BaseConsumerRequest(String kind, String namespace, String entity, RetrievalClientConfig clientConfig,
                                  RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        this.kind = kind;
        this.namespace = namespace;
        this.entity = entity;
        this.executor = executor;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * Sets a parameter; null removes it, and a collection sends each element.
     */
    protected void param(String name, Object value) {
        if (value == null) {
            params.remove(name);
        } else if (value instanceof Collection<?> values) {
            params.put(name, values.stream().map(String::valueOf).toList());
        } else {
            params.put(name, List.of(String.valueOf(value)));
        }
    }

    public T apiKey(String apiKey) {
        this.apiKey = apiKey;
        return self();
    }

    public T readTimeout(int timeoutInMilliSeconds) {
        this.readTimeout = Duration.ofMillis(timeoutInMilliSeconds);
        return self();
    }

    public HttpContentResponse invoke(ManagedHttpClient httpClient, Map<String, String> headers)
            throws InvalidRestRequestException {
        return executor.get(httpClient, "/" + kind + "/" + namespace + "/" + entity, params, apiKey, readTimeout);
    }
}

// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.retrieval;

import com.markit.n6platform.restclient.HttpContentResponse;
import com.markit.n6platform.restclient.exception.ClientRequestFailedException;
import com.markit.n6platform.restclient.exception.InvalidRestRequestException;
import com.markit.n6platform.restclient.exception.ResponseAnalyzer;
import com.markit.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.markit.n6platform.restclient.retry.RetryPolicy;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Client of the data API's metadata and streams. start logs in with the configured credentials,
 * trying again as the retry policy says, and keeps the API key for the calls that follow.
 */
public class N6RetrievalRestClient {
    private final RetrievalClientConfig clientConfig;
    private final RetrievalRequestExecutor executor;
    private final ResponseAnalyzer responseAnalyzer = new ResponseAnalyzer();
    private volatile String apiKey;

    private N6RetrievalRestClient(RetrievalClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        this.executor = new RetrievalRequestExecutor(clientConfig);
    }

    public static N6RetrievalRestClient newInstance(RetrievalClientConfig config) {
        return new N6RetrievalRestClient(config);
    }

    public void start() throws Exception {
        executor.getHttpClient().start();
        RetryPolicy retry = clientConfig.retryPolicy();
        for (int attempt = 0; ; attempt++) {
            try {
                apiKey = executor.login(executor.getHttpClient(), clientConfig.credentials());
                return;
            } catch (Exception e) {
                if (attempt >= retry.retries()) {
                    throw e;
                }
                Thread.sleep(retry.delay().toMillis());
            }
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public RetrievalClientConfig getClientConfig() {
        return clientConfig;
    }

    public RetrievalRequestExecutor getExecutor() {
        return executor;
    }

    public ResponseAnalyzer getResponseAnalyzer() {
        return responseAnalyzer;
    }

    /**
     * JSON list of the namespaces, each as {"namespace": name}.
     */
    public String getMeta() throws ClientRequestFailedException, InvalidRestRequestException {
        return call("/meta", Map.of()).contentAsString();
    }

    /**
     * JSON list of a namespace's types, each as {"name", "type"} with type Entity or Struct.
     */
    public String getMeta(String namespace) throws ClientRequestFailedException, InvalidRestRequestException {
        return call("/meta/" + namespace, Map.of()).contentAsString();
    }

    /**
     * JSON list of a type's fields, each as {"name", "type", "tags"}.
     */
    public String getTypeMeta(String namespace, String type) throws ClientRequestFailedException, InvalidRestRequestException {
        return call("/meta/" + namespace + "/" + type, Map.of()).contentAsString();
    }

    /**
     * The namespace's dictionary as {"types": [{"name", "fields": [...]}]}, for one version or the
     * current one when version is null.
     */
    public String getDictionary(String namespace, String version) throws ClientRequestFailedException, InvalidRestRequestException {
        return call("/dictionary/" + namespace, version == null ? Map.of() : Map.of("version", List.of(version)))
                .contentAsString();
    }

    public StreamRequest stream(String namespace) {
        return new StreamRequest(namespace, Map.of());
    }

    private HttpContentResponse call(String path, Map<String, List<String>> params)
            throws ClientRequestFailedException, InvalidRestRequestException {
        HttpContentResponse response = executor.get(executor.getHttpClient(), path, params, apiKey,
                RetrievalRequestExecutor.DEFAULT_TIMEOUT);
        responseAnalyzer.check(response);
        return response;
    }

    /**
     * A read of a namespace's stream.
     */
    public class StreamRequest {
        private final String namespace;
        private final Map<String, List<String>> params;

        StreamRequest(String namespace, Map<String, List<String>> params) {
            this.namespace = namespace;
            this.params = params;
        }

        /**
         * Only the head of the stream: its latest cursor.
         */
        public StreamRequest first() {
            return new StreamRequest(namespace, Map.of("limit", List.of("1")));
        }

        public InputStream getResult() throws ClientRequestFailedException, InvalidRestRequestException {
            return call("/stream/" + namespace, params).contentAsStream();
        }
    }
}

// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient.retrieval.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.markit.n6platform.restclient.CredentialProvider;
import com.markit.n6platform.restclient.HttpContentResponse;
import com.markit.n6platform.restclient.ManagedHttpClient;
import com.markit.n6platform.restclient.exception.ClientRequestFailedException;
import com.markit.n6platform.restclient.exception.InvalidRestRequestException;
import com.markit.n6platform.restclient.retrieval.RetrievalClientConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Sends data API requests for one client configuration over its own HTTP client.
 */
public class RetrievalRequestExecutor {
    public static final String API_KEY_HEADER = "X-Api-Key";
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(20);
    private final RetrievalClientConfig config;
    private final ManagedHttpClient httpClient = new ManagedHttpClient();

    public RetrievalRequestExecutor(RetrievalClientConfig config) {
        this.config = config;
    }

    public ManagedHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The base URL plus the path; each parameter value becomes its own query parameter, so a list
     * repeats the name.
     */
    public URI uri(String path, Map<String, List<String>> params) {
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        params.forEach((name, values) -> values.forEach(value -> query.add(encode(name) + "=" + encode(value))));
        return URI.create(config.url() + path + query);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public HttpContentResponse get(ManagedHttpClient client, String path, Map<String, List<String>> params,
                                   String apiKey, Duration timeout) throws InvalidRestRequestException {
        try {
            return client.send("GET", uri(path, params), null,
                    apiKey == null ? Map.of() : Map.of(API_KEY_HEADER, apiKey), timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InvalidRestRequestException("Interrupted while calling " + path, e);
        } catch (Exception e) {
            throw new InvalidRestRequestException("Failed to call " + path, e);
        }
    }

    /**
     * Logs in with the credentials and returns the API key the data API issued.
     */
    public String login(ManagedHttpClient client, CredentialProvider credentials)
            throws InvalidRestRequestException, ClientRequestFailedException {
        HttpContentResponse response;
        try {
            String body = new ObjectMapper().writeValueAsString(
                    Map.of("username", credentials.username(), "password", credentials.password()));
            response = client.send("POST", uri("/login", Map.of()), body, Map.of(), DEFAULT_TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InvalidRestRequestException("Interrupted while logging in", e);
        } catch (Exception e) {
            throw new InvalidRestRequestException("Failed to log in", e);
        }
        if (response.status() != 200) {
            throw new ClientRequestFailedException("Login refused (" + response.status() + "): " + response.contentAsString());
        }
        try {
            return (String) new ObjectMapper().readValue(response.content(), Map.class).get("apiKey");
        } catch (Exception e) {
            throw new ClientRequestFailedException("Unreadable login answer: " + response.contentAsString());
        }
    }
}

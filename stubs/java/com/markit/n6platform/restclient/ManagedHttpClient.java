// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;

/**
 * An HTTP client that must be started before use. It returns every response, whatever its status;
 * only I/O failures and time-outs throw, a read time-out as SocketTimeoutException.
 */
public class ManagedHttpClient {
    private volatile HttpClient client;

    public synchronized void start() {
        if (client == null) {
            client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        }
    }

    public synchronized void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public HttpContentResponse send(String method, URI uri, String jsonBody, Map<String, String> headers,
                                    Duration timeout) throws IOException, InterruptedException {
        HttpClient current = client;
        if (current == null) {
            throw new IllegalStateException("HTTP client is not started");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(timeout)
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) {
            request.header("Content-Type", "application/json");
        }
        if (headers != null) {
            headers.forEach(request::header);
        }
        HttpResponse<byte[]> response;
        try {
            response = current.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (HttpConnectTimeoutException e) {
            throw new ConnectException("Connect timed out: " + uri);
        } catch (HttpTimeoutException e) {
            throw new SocketTimeoutException("Read timed out after " + timeout + ": " + uri);
        }
        return new HttpContentResponse(response.statusCode(), response.body());
    }
}

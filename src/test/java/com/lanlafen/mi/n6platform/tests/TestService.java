/*
 * Launches the module once per JVM and gives the tests the means to reach it. injector() starts
 * the data API server on a free port, publishes its URL and the REST port as system properties
 * before Launcher.launch, clears Redis keys and waits for the heartbeat. Every request helper goes
 * through uri(), which calls injector() first. So whichever test sends the first request starts
 * everything, and later calls reuse the same injector, ports and HttpClient. accessToken() caches
 * the access token of a single bind, and setting() looks up a module setting by its key in the
 * same injector.
 */
package com.lanlafen.mi.n6platform.tests;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.lanlafen.mi.n6platform.excel.ExcelConfiguration;
import com.markit.n6platform.dataapi.DataApiServer;
import com.markit.n6platform.server.Launcher;
import com.markit.n6platform.server.core.config.ModuleProperty;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import redis.clients.jedis.JedisPooled;

/**
 * The module as the launcher assembles it, started once per test run as the first node, on a free
 * port, against the local Redis and the data API stand-in of stubs/ on another free port. The keys
 * the jobs write are cleared first, so each run shows the jobs filling them.
 */
final class TestService {
    /**
     * Null until the first injector() call finishes launching; port and dataApiPort are set in
     * that same call and stay fixed afterwards.
     */
    private static Injector injector;
    private static int port;
    private static int dataApiPort;
    /**
     * Filled by the first accessToken() call and reused for the rest of the run.
     */
    private static String accessToken;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    private TestService() {
    }

    /**
     * Synchronized so that concurrent first calls cannot start two data API servers or launch the
     * module twice.
     */
    static synchronized Injector injector() throws Exception {
        if (injector == null) {
            dataApiPort = freePort();
            new DataApiServer(new File("stubs/data-api.json")).start(dataApiPort);
            // Both properties point at the data API server and are set before Launcher.launch, so
            // they are in place when the module is assembled.
            System.setProperty("Excel.consumer.api.endpoint", dataApiUrl());
            System.setProperty("RestClient.n6api.restUrl", dataApiUrl());
            JedisPooled redis = new JedisPooled("127.0.0.1", 6379);
            redis.del("e6_lookup_unique_id", "_dicts_def", "_metadata_dict");
            // KEYS returns every name matching the pattern, and each is then deleted one by one.
            redis.keys("_ns_cursor_*").forEach(redis::del);
            redis.close();
            port = freePort();
            System.setProperty("Excel.rest.port", String.valueOf(port));
            System.setProperty("Excel.forward.rules", "[{\"endpoint\": \"v2/kept_local\", \"namespaces\": null}]");
            injector = Launcher.launch(new ExcelConfiguration());
            // Returns only after /v2/heartbeat answers, so callers can send requests right away.
            awaitAnswer(port);
        }
        return injector;
    }

    static String dataApiUrl() {
        return "http://localhost:" + dataApiPort;
    }

    /**
     * An access token of the sign-in stand-in, from a bind with an authorization code.
     */
    static synchronized String accessToken() throws Exception {
        if (accessToken == null) {
            // One bind with code-alice under the session id test-sid; every later call returns
            // that token without binding again.
            accessToken = post("/v2/bind", "{\"authcode\":\"code-alice\"}", "X-IHSMEX6-Authorization", "Token test-sid")
                    .headers().firstValue("X-IHSMEX6-AuthApikey").orElseThrow();
        }
        return accessToken;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed on return so the caller can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls /v2/heartbeat every 100 ms for up to 20 seconds. Any HTTP answer counts, whatever its
     * status, since only an IOException such as a refused connection is retried. After the
     * deadline the last IOException is rethrown.
     */
    static void awaitAnswer(int onPort) throws Exception {
        Instant deadline = Instant.now().plusSeconds(20);
        while (true) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + onPort + "/v2/heartbeat")).build(),
                        HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                if (Instant.now().isAfter(deadline)) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The module setting of that type under that key, as the module's classes get it injected.
     */
    static <T> T setting(Class<T> type, String key) throws Exception {
        // Guice matches a key's annotation by equals and hashCode, so this instance must agree
        // with the @ModuleProperty(key) on the binding, or the lookup misses it.
        ModuleProperty annotation = new ModuleProperty() {
            public String value() {
                return key;
            }

            public Class<? extends Annotation> annotationType() {
                return ModuleProperty.class;
            }

            public boolean equals(Object other) {
                // Equal to any ModuleProperty with the same value, which is the equality rule for
                // an annotation whose only member is value.
                return other instanceof ModuleProperty property && property.value().equals(key);
            }

            public int hashCode() {
                // The Annotation contract's hash for a single member: (127 times the member name's
                // hash) XOR the value's hash.
                return (127 * "value".hashCode()) ^ key.hashCode();
            }
        };
        return injector().getInstance(Key.get(type, annotation));
    }

    static URI uri(String path) throws Exception {
        // Called for its effect only: it starts the service if needed and sets port.
        injector();
        return URI.create("http://localhost:" + port + path);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String json, String... headers) throws Exception {
        // Posts wait up to 30 seconds for an answer; get sets no timeout.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
        // Builder.headers takes name and value pairs and rejects an empty array as well as an odd
        // count, so it is called only when pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}

/*
 * Checks that, with Excel.forward.enabled on, the service forwards /v2 requests to the configured
 * base URL with the prefix rewritten to /v1. The method, query, headers and body pass through, and
 * the backend's status, headers and body come back to the caller. A local HttpServer records every
 * request it receives. Both settings belong to the shared running service, so they are switched
 * before each test and restored after it.
 */
package com.lanlafen.mi.n6platform.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.markit.n6platform.server.core.config.types.StringConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Forwarding of /v2 paths to a backend on this machine, switched on for each test.
 */
class ForwardingTest {
    /**
     * What the backend received, as method, URI, X-Test header and body. It is a concurrent list
     * because server threads append while the test reads.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer backend;
    private StringConfig enabled;
    private StringConfig baseUrl;
    private String originalBaseUrl;

    @BeforeEach
    void startBackendAndForwarding() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
            // Echoes the path it got, so the rewritten prefix is visible. The 202 status and
            // X-Backend header show the backend's reply being relayed.
            byte[] reply = ("{\"backend\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Backend", "yes");
            exchange.sendResponseHeaders(202, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        backend.start();
        enabled = TestService.setting(StringConfig.class, "Excel.forward.enabled");
        baseUrl = TestService.setting(StringConfig.class, "Excel.forward.baseUrl");
        // Saved so the shared setting can be put back afterwards.
        originalBaseUrl = baseUrl.get();
        baseUrl.set("http://localhost:" + backend.getAddress().getPort());
        // The URL is set before forwarding is switched on, so no request can go to the old URL.
        enabled.set("true");
    }

    @AfterEach
    void stopForwarding() {
        // Forwarding is switched off before the URL is restored, the reverse of the setup order.
        enabled.set("false");
        baseUrl.set(originalBaseUrl);
        backend.stop(0);
    }

    @Test
    void getAndPostReachTheBackendUnderV1() throws Exception {
        // A GET with a repeated query parameter; both a=1 and a=2 must reach the backend
        // unchanged.
        HttpResponse<String> get = TestService.HTTP.send(HttpRequest.newBuilder(TestService.uri("/v2/some/path?a=1&a=2"))
                .header("X-Test", "get-header").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(202, get.statusCode());
        assertEquals("{\"backend\":\"/v1/some/path\"}", get.body());
        assertEquals("yes", get.headers().firstValue("X-Backend").orElse(null));

        HttpResponse<String> post = TestService.post("/v2/other_path", "{\"x\":1}", "X-Test", "post-header");
        assertEquals(202, post.statusCode());
        // The GET has an empty body, hence the trailing space in its entry.
        assertEquals(List.of("GET /v1/some/path?a=1&a=2 get-header ", "POST /v1/other_path post-header {\"x\":1}"), received);
    }

    @Test
    void ruledAndUnsafePathsStayLocal() throws Exception {
        // kept_local is answered by the service's own 501 and is never forwarded.
        assertEquals(501, TestService.post("/v2/kept_local", "{}").statusCode());
        // An encoded slash, an encoded dot-dot segment and an encoded NUL. Any status other than
        // the backend's 202 passes, and the list checked below proves none reached it.
        for (String unsafe : new String[]{"/v2/a%2fb", "/v2/a/%2e%2e/b", "/v2/a%00b"}) {
            HttpResponse<String> response = TestService.post(unsafe, "{}");
            assertTrue(response.statusCode() != 202, unsafe + " answered " + response.statusCode());
        }
        assertEquals(List.of(), received);
    }

    @Test
    void unreachableBackendAnswers502() throws Exception {
        // A port from freePort, where the backend is not listening, makes the forward fail. The
        // service then answers 502 with its own JSON.
        baseUrl.set("http://localhost:" + TestService.freePort());
        HttpResponse<String> response = TestService.post("/v2/anything", "{}");
        assertEquals(502, response.statusCode());
        assertEquals("{\"error\": \"ForwardedReqFailed\"}", response.body());
    }
}

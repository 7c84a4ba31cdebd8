/*
 * Checks how ApiClient turns upstream replies into data or into typed exceptions, using a local
 * JDK HttpServer that answers every request from a queue of bodies. Each test fills the queue
 * before calling the client, and a counter records how many requests arrived so that retries can
 * be counted. A fresh server and a client bound to its port are built before each test, and the
 * server is stopped after it.
 */
package com.lanlafen.mi.n6platform.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanlafen.mi.n6platform.excel.common.exceptions.ConsumerApiException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidApiKeyException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.InvalidParamsException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotConfiguredException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.NotEntitledException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.ServiceUnavailableException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamTimeoutException;
import com.lanlafen.mi.n6platform.excel.common.exceptions.UpstreamUnreachableException;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.n6restclient.HttpClientProvider;
import com.markit.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ApiClient's mapping of the data API's answers, against an upstream that answers as told.
 */
class ApiClientRulesTest {
    /**
     * Reply bodies, in order. The handler polls only while more than one is queued, so the last
     * body is repeated for every later request, retries included.
     */
    private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Requests the upstream has received. The retry test reads and resets it.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private HttpServer upstream;
    private ApiClient apiClient;

    @BeforeEach
    void startUpstream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the client URL.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            calls.incrementAndGet();
            // With two or more answers queued, one is consumed. The final one is only peeked, so
            // it keeps answering.
            String answer = answers.size() > 1 ? answers.poll() : answers.peek();
            // A body starting with "sleep" delays the reply by 1000 ms, well past the 300 ms read
            // timeout that call sets.
            if (answer.startsWith("sleep")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Every reply carries status 400. The retry test still expects data from a body
            // holding "latest", so the outcome here rests on the body.
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        apiClient = apiClientFor("http://localhost:" + upstream.getAddress().getPort());
    }

    @AfterEach
    void stopUpstream() {
        // Stops at once, with no grace delay for exchanges in progress.
        upstream.stop(0);
    }

    /**
     * The HTTP-facing config and the retrieval client both point at the same URL. The
     * HttpClientProvider comes from the shared service injector.
     */
    private static ApiClient apiClientFor(String url) throws Exception {
        HttpClientProvider httpClientProvider = TestService.injector().getInstance(HttpClientProvider.class);
        return new ApiClient(httpClientProvider, new StringConfig(url), new ApiRetrievalClient(new StringConfig(url)));
    }

    private List<Map<String, Object>> call(ApiClient client) {
        // Latest records of sppd, type Price, with a 300 ms read timeout and a fixed key.
        return client.callApi(client.getLatestRequest("sppd", "Price").readTimeout(300), "key");
    }

    /**
     * Replaces the queue with a single answer, so every attempt gets it, and returns the class of
     * whatever the call throws.
     */
    private Class<? extends Exception> failureOf(String answer) {
        answers.clear();
        answers.add(answer);
        return assertThrows(Exception.class, () -> call(apiClient)).getClass();
    }

    @Test
    void errorCodesMapToTheirExceptions() {
        assertEquals(InvalidApiKeyException.class, failureOf("{\"errorCode\":\"INVALID_API_KEY\"}"));
        // Three distinct error codes all map to NotEntitledException.
        for (String code : new String[]{"NOT_ENTITLED", "NAMESPACE_DOES_NOT_EXIST", "INVALID_TYPE"}) {
            assertEquals(NotEntitledException.class, failureOf("{\"errorCode\":\"" + code + "\"}"));
        }
        assertEquals(UpstreamTimeoutException.class, failureOf("{\"errorCode\":\"EXPENSIVE_REQUESTS\"}"));
        // INVALID_PARAMETER_VALUE is split on its message: the asOfDateTime one maps to
        // NotConfiguredException and any other to InvalidParamsException.
        assertEquals(NotConfiguredException.class,
                failureOf("{\"errorCode\":\"INVALID_PARAMETER_VALUE\",\"errorMessage\":\"asOfDateTime too old\"}"));
        assertEquals(InvalidParamsException.class,
                failureOf("{\"errorCode\":\"INVALID_PARAMETER_VALUE\",\"errorMessage\":\"limit\"}"));
        // An unknown code, a non-JSON body and a JSON body whose latest is null all fall back to
        // ConsumerApiException.
        assertEquals(ConsumerApiException.class, failureOf("{\"errorCode\":\"SOMETHING_ELSE\"}"));
        assertEquals(ConsumerApiException.class, failureOf("<html>busy</html>"));
        assertEquals(ConsumerApiException.class, failureOf("{\"latest\":null}"));
    }

    @Test
    void tooManyRequestsIsTriedTwiceMore() {
        // Two throttled replies are consumed, then the data reply stays. Three requests in all
        // means two retries after the first attempt.
        answers.add("{\"errorCode\":\"TOO_MANY_REQUESTS\"}");
        answers.add("{\"errorCode\":\"TOO_MANY_REQUESTS\"}");
        answers.add("{\"latest\":[{\"id\":\"a\"}]}");
        assertEquals(List.of(Map.of("id", "a")), call(apiClient));
        assertEquals(3, calls.get());

        calls.set(0);
        answers.clear();
        // The lone queued answer repeats, so all three attempts are throttled and the client gives
        // up with ServiceUnavailableException.
        answers.add("{\"errorCode\":\"TOO_MANY_REQUESTS\"}");
        assertThrows(ServiceUnavailableException.class, () -> call(apiClient));
        assertEquals(3, calls.get());
    }

    @Test
    void timeoutsAndUnreachableUpstreamMapToTheirExceptions() throws Exception {
        // The sleeping reply outlasts the 300 ms read timeout.
        assertEquals(UpstreamTimeoutException.class, failureOf("sleep, then {\"latest\":[]}"));
        // A client aimed at a port from freePort, where no server is started, must map the
        // connection failure to UpstreamUnreachableException.
        ApiClient unreachable = apiClientFor("http://localhost:" + TestService.freePort());
        assertThrows(UpstreamUnreachableException.class, () -> call(unreachable));
    }
}

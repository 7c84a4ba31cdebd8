/*
 * Exercises the service as TestService starts it, over real HTTP. It covers the health answers,
 * the 501 reply for unknown /v2 paths, the static page's security headers, the refusal of foreign
 * Host headers, the error log line for a failing formula, and a restart when the port setting
 * changes. Tests that alter shared state, System.err or the port setting, restore it in finally
 * blocks.
 */
package com.lanlafen.mi.n6platform.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.markit.n6platform.server.core.config.types.IntegerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Start, health, the 501 catch-all, static files with their headers and the content logs, through
 * the module as the launcher assembles it.
 */
class ServiceStartTest {

    @Test
    void heartbeatAndRootAnswerTheHeart() throws Exception {
        // The bare /v2 root and /v2/heartbeat both answer 200 with the same fixed body.
        for (String path : new String[]{"/v2", "/v2/heartbeat"}) {
            HttpResponse<String> response = TestService.get(path);
            assertEquals(200, response.statusCode());
            assertEquals("\uD83D\uDC96", response.body());
        }
    }

    @Test
    void unknownV2PathAnswers501JsonEveryTime() throws Exception {
        // Sent twice to show the 501 reply stays the same after the first miss.
        for (int i = 0; i < 2; i++) {
            HttpResponse<String> response = TestService.post("/v2/no_such_formula", "{}");
            assertEquals(501, response.statusCode());
            assertEquals("{\"error\":\"Not implemented on this server\"}", response.body());
        }
    }

    @Test
    void placeholderPageComesWithSecurityHeaders() throws Exception {
        HttpResponse<String> response = TestService.get("/index.html");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<html>"));
        // Framing and MIME sniffing must be forbidden. Only the frame-ancestors part of the CSP is
        // checked.
        assertEquals("DENY", response.headers().firstValue("X-Frame-Options").orElse(null));
        assertEquals("nosniff", response.headers().firstValue("X-Content-Type-Options").orElse(null));
        assertTrue(response.headers().firstValue("Content-Security-Policy").orElse("").contains("frame-ancestors 'none'"));
    }

    @Test
    void foreignHostHeaderIsRefused() throws Exception {
        URI uri = TestService.uri("/index.html");
        // Hosts that merely resemble or extend localhost. A raw socket is used because
        // java.net.http does not let a request set its own Host header.
        for (String host : new String[]{"elsewhere.example", "localhost.elsewhere.example", "addin.elsewhere.example"}) {
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                OutputStream out = socket.getOutputStream();
                out.write(("GET /index.html HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                // ISO-8859-1 maps every byte to one char, so any reply decodes. Connection: close
                // lets readAllBytes end when the server closes the socket.
                String reply = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                // Each foreign host must get a 500 with none of the page content.
                assertTrue(reply.startsWith("HTTP/1.1 500"), host + ": " + reply);
                assertTrue(!reply.contains("<html>\n<head><meta charset=\"utf-8\"><title>Excel add-in"), reply);
            }
        }
    }

    @Test
    void formulaErrorReachesItsContentLog() throws Exception {
        // Starts the service before System.err is swapped, so the capture holds only the request's
        // output.
        TestService.injector();
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            // A body that is not JSON makes the formula fail with 500.
            HttpResponse<String> response = TestService.post("/v2/get_fixed_income", "not json");
            assertEquals(500, response.statusCode());
            // The log is written on the logger's own thread.
            for (int i = 0; i < 50 && !captured.toString(StandardCharsets.UTF_8).contains("FixedIncomeService"); i++) {
                // Polls up to 50 times at 100 ms, about 5 s, until the service name shows in the
                // capture.
                Thread.sleep(100);
            }
        } finally {
            // System.err is restored even when the request or an assertion fails.
            System.setErr(original);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        // The line must carry the content logger's name and the failing service's message.
        assertTrue(output.contains("exceladdin.IHSMFI.ApplicationErrorLog"), output);
        assertTrue(output.contains("Exception in FixedIncomeService while processing request"), output);
    }

    @Test
    void portChangeRestartsTheServer() throws Exception {
        // Changing this live setting is expected to restart the server on the new port.
        IntegerConfig restPort = TestService.setting(IntegerConfig.class, "Excel.rest.port");
        int oldPort = restPort.get();
        int newPort = TestService.freePort();
        try {
            restPort.set(newPort);
            // Waits until the new port answers before sending the heartbeat.
            TestService.awaitAnswer(newPort);
            HttpResponse<String> response = TestService.HTTP.send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + newPort + "/v2/heartbeat")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
        } finally {
            // Restores the old port and waits for it, so later tests find the server where
            // TestService expects it.
            restPort.set(oldPort);
            TestService.awaitAnswer(oldPort);
        }
    }
}

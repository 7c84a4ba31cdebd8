package com.lanlafen.mi.n6platform.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlafen.mi.n6platform.excel.rediscache.ExcelJedis;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import redis.clients.jedis.JedisPooled;

/**
 * Pre-login, bind and logout through the running service and the sign-in stand-in.
 */
class SignInTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Going through the injector also launches the service if no earlier test has, so Redis is
     * read through the module's own ExcelJedis binding.
     */
    private static JedisPooled redis() throws Exception {
        return TestService.injector().getInstance(ExcelJedis.class).getResource();
    }

    /**
     * The session id travels as "Token <sid>" in the authorization header, and storedSession reads
     * the resulting session back under that same sid.
     */
    private static HttpResponse<String> bind(String sid, String body) throws Exception {
        return TestService.post("/v2/bind", body, "X-IHSMEX6-Authorization", "Token " + sid);
    }

    private static Map<String, String> storedSession(String sid) throws Exception {
        // The field is read as bytes because the stored value is MessagePack, not text; null means
        // nothing was stored for this sid.
        byte[] packed = redis().hget("_apk".getBytes(StandardCharsets.UTF_8), sid.getBytes(StandardCharsets.UTF_8));
        if (packed == null) {
            return null;
        }
        Map<String, String> session = new HashMap<>();
        // Expects a MessagePack map whose keys and values are all strings; any other entry makes
        // unpackString throw, and the test fails.
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(packed)) {
            int size = unpacker.unpackMapHeader();
            for (int i = 0; i < size; i++) {
                session.put(unpacker.unpackString(), unpacker.unpackString());
            }
        }
        return session;
    }

    @Test
    void preLoginCachesTheClientIdForADay() throws Exception {
        // The key is _okta_client_id_ followed by today's ISO date, so there is one cache entry
        // per day; deleting it first makes the first call compute and store the id.
        String key = "_okta_client_id_" + LocalDate.now();
        redis().del(key);
        HttpResponse<String> first = TestService.post("/v2/get_white_list_domains", "{}");
        assertEquals(200, first.statusCode());
        Map<?, ?> clientId = (Map<?, ?>) ((Map<?, ?>) JSON.readValue(first.body(), Map.class).get("resp")).get("client_id");
        assertEquals("excel-addin-local", clientId.get("okta_client_id"));
        assertEquals("dev", clientId.get("env"));
        long ttl = redis().ttl(key);
        // One day is 86400 seconds; the lower bound of 86000 leaves 400 seconds for the time that
        // passes between the write and this check.
        assertTrue(ttl > 86_000 && ttl <= 86_400, "ttl " + ttl);

        // A marker written straight into the key must come back in the second answer, which shows
        // the service reads the cached value instead of computing it again.
        redis().set(key, "cached-id");
        HttpResponse<String> second = TestService.post("/v2/get_white_list_domains", "{}");
        assertTrue(second.body().contains("\"okta_client_id\":\"cached-id\""), second.body());
        // Removes the marker so that later calls on the same day do not receive it.
        redis().del(key);
    }

    @Test
    void bindWithCodeThenRefreshTokenStoresTheSession() throws Exception {
        HttpResponse<String> byCode = bind("sid-code", "{\"authcode\":\"code-alice\"}");
        assertEquals(200, byCode.statusCode());
        assertEquals(Boolean.TRUE, JSON.readValue(byCode.body(), Map.class).get("login_result"));
        // orElseThrow fails the test if a token header is missing.
        String accessToken = byCode.headers().firstValue("X-IHSMEX6-AuthApikey").orElseThrow();
        String refreshToken = byCode.headers().firstValue("X-IHSMEX6-REFTOKEN").orElseThrow();
        assertNotNull(byCode.headers().firstValue("X-IHSMEX6-IDTOKEN").orElse(null));
        assertEquals("alice@example.com", byCode.headers().firstValue("X-IHSMEX6-USER").orElse(null));
        // The stored session holds the issued access token as apikey and the user as u; dt is only
        // checked to be present.
        Map<String, String> session = storedSession("sid-code");
        assertEquals(accessToken, session.get("apikey"));
        assertEquals("alice@example.com", session.get("u"));
        assertNotNull(session.get("dt"));

        // The refresh token of the first bind, sent under a new session id, must sign the same
        // user in and store the newly issued access token under that id.
        HttpResponse<String> byRefresh = bind("sid-refresh", "{\"refresh_token\":\"" + refreshToken + "\"}");
        assertEquals(200, byRefresh.statusCode());
        assertEquals("alice@example.com", byRefresh.headers().firstValue("X-IHSMEX6-USER").orElse(null));
        assertEquals(byRefresh.headers().firstValue("X-IHSMEX6-AuthApikey").orElseThrow(),
                storedSession("sid-refresh").get("apikey"));
    }

    @Test
    void refusedCodeOrRefreshTokenAnswers500WithoutTokens() throws Exception {
        // One authorization code the sign-in client does not know and one refresh token it never
        // issued; both must be refused the same way.
        for (String body : new String[]{"{\"authcode\":\"no-such-code\"}", "{\"refresh_token\":\"not-a-token\"}"}) {
            HttpResponse<String> response = bind("sid-refused", body);
            assertEquals(500, response.statusCode());
            assertEquals(Boolean.FALSE, JSON.readValue(response.body(), Map.class).get("login_result"));
            assertFalse(response.headers().firstValue("X-IHSMEX6-AuthApikey").isPresent());
            assertFalse(response.headers().firstValue("X-IHSMEX6-REFTOKEN").isPresent());
        }
        // Both refusals used the same session id, and neither may leave a session behind.
        assertNull(storedSession("sid-refused"));
    }

    @Test
    void logoutRevokesTheTokensAndDropsTheSession() throws Exception {
        HttpResponse<String> login = bind("sid-logout", "{\"authcode\":\"code-bob\"}");
        String accessToken = login.headers().firstValue("X-IHSMEX6-AuthApikey").orElseThrow();
        String refreshToken = login.headers().firstValue("X-IHSMEX6-REFTOKEN").orElseThrow();

        // Logout takes the refresh token and user name in the body, and the session id and access
        // token in headers.
        HttpResponse<String> logout = TestService.post("/v2/logout",
                "{\"refresh_token\":\"" + refreshToken + "\",\"username\":\"bob@example.com\"}",
                "X-IHSMEX6-Authorization", "Token sid-logout", "X-IHSMEX6-AuthApikey", accessToken);
        assertEquals(200, logout.statusCode());
        assertEquals(Boolean.TRUE, JSON.readValue(logout.body(), Map.class).get("logout_result"));
        assertNull(storedSession("sid-logout"));

        // The logout revoked this refresh token, so binding with it is now refused just like a
        // token that was never issued.
        assertEquals(500, bind("sid-logout", "{\"refresh_token\":\"" + refreshToken + "\"}").statusCode());
    }
}

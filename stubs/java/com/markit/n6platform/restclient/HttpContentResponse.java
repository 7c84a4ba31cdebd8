// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Status and body of one HTTP response.
 */
public record HttpContentResponse(int status, byte[] content) {

    public InputStream contentAsStream() {
        return new ByteArrayInputStream(content);
    }

    public String contentAsString() {
        return new String(content, StandardCharsets.UTF_8);
    }
}

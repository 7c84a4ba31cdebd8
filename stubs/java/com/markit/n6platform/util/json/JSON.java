// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.util.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public final class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSON() {
    }

    /**
     * Objects become maps and arrays lists.
     */
    public static Object parse(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }

    public static Map<String, Object> parseMap(String json) throws IOException {
        return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
    }
}

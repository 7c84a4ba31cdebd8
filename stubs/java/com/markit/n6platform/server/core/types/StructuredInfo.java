// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structured details of a log entry or incident.
 */
public class StructuredInfo {
    private final Map<String, Object> values;

    StructuredInfo(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<String, Object> jsonObjectAsMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

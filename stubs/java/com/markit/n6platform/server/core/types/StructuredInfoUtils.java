// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.types;

import java.util.Map;

public final class StructuredInfoUtils {
    private StructuredInfoUtils() {
    }

    /**
     * A copy of the map; null for a null map.
     */
    public static StructuredInfo fromMap(Map<String, ?> map) {
        return map == null ? null : new StructuredInfo(Map.copyOf(map));
    }
}

// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.webconsole.checks;

import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.types.BooleanConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The enabled monitor checks by name.
 */
@Singleton
public class MonitorCheckRegistry {
    private final Map<String, ErrorTrackerCheck> checks = new ConcurrentHashMap<>();

    public void registerCheck(ErrorTrackerCheck check, BooleanConfig enabled, Class<?> owner) {
        if (Boolean.TRUE.equals(enabled.get())) {
            checks.put(check.getName(), check);
        }
    }

    public ErrorTrackerCheck getCheck(String name) {
        return checks.get(name);
    }
}
